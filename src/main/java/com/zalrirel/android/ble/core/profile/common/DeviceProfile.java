/*
 * Base for frame formats: subclasses supply a name, the filters, and the encoding and decoding of
 * frames. accepts() checks the identity a device reports against those filters.
 */
package com.zalrirel.android.ble.core.profile.common;

import java.util.List;

/**
 * How a device family frames its commands and reports, and which devices it accepts: a device is
 * accepted when one filter matches the model, vendor and version it reports at connection.
 */
public abstract class DeviceProfile {

    public static class Filter {
        private final String model;
        private final String vendor;
        private final String version;

        public Filter(String model, String vendor, String version) {
            this.model = model;
            this.vendor = vendor;
            this.version = version;
        }

        boolean matches(String model, String vendor, String version) {
            // Each field is a regular expression that must match the whole string. ".*" takes
            // anything, "M2" only exactly M2, and "M.*" any model starting with M. A null argument
            // throws.
            return model.matches(this.model) && vendor.matches(this.vendor) && version.matches(this.version);
        }
    }

    protected abstract String getProfileName();

    protected abstract List<Filter> getFilters();

    /** The frame that carries the command and its data. */
    public abstract Payload encode(int command, byte[] data);

    /** The command and data of a frame, or null when the frame is broken. */
    public abstract Payload decode(byte[] bytes);

    public boolean accepts(String model, String vendor, String version) {
        // Returns true at the first matching filter; an empty filter list accepts nothing.
        for (Filter filter : getFilters()) {
            if (filter.matches(model, vendor, version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Log lines such as BaseDevice's rejection message show the profile by this name.
        return getProfileName();
    }
}
