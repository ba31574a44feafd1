package com.zalrirel.android.ble.devices.connection.v3.profile;

import java.util.UUID;

/**
 * The component heater profile with the second frame format: its service and characteristics.
 */
public final class Profile3Uuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");

    private Profile3Uuids() {}
}
