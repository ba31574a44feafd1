/*
 * Holds the component heater profile's service UUID and its write, notify and read characteristic
 * UUIDs; DeviceConnection returns them from getProfileUuids in that order.
 */
package com.zalrirel.android.ble.devices.connection.profile;

import java.util.UUID;

/**
 * The component heater profile: its service and characteristics.
 */
public final class Profile2Uuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    private Profile2Uuids() {}
}
