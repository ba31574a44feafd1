/*
 * Holds the basic heater profile's service UUID and its write, notify and read characteristic
 * UUIDs as shared constants; the private constructor keeps the class from being instantiated.
 */
package com.zalrirel.android.ble.devices.basic.profile;

import java.util.UUID;

/**
 * The basic heater profile: its service and characteristics.
 */
public final class ProfileUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    private ProfileUuids() {}
}
