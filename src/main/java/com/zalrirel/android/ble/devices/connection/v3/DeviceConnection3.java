/*
 * Changes only the service the component heater connects on: getProfileUuids answers with the
 * third profile's UUIDs, while layout, setup, register handling and command framing stay with
 * DeviceConnection.
 */
package com.zalrirel.android.ble.devices.connection.v3;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.devices.connection.DeviceConnection;
import com.zalrirel.android.ble.devices.connection.v3.profile.Profile3Uuids;

import java.util.UUID;

/**
 * The component connection on the third profile's service; its profile speaks the second frame
 * format.
 */
public abstract class DeviceConnection3 extends DeviceConnection {

    public DeviceConnection3(Context context, BluetoothDevice device, int state, boolean waitingBond, Looper looper,
                             boolean obtainCallback) {
        super(context, device, state, waitingBond, looper, obtainCallback);
    }

    public DeviceConnection3(Context context, String name, String address, Looper looper, boolean obtainCallback) {
        // This is the name-and-address form; DeviceConnection passes state 0 and no bond wait on
        // to the parent.
        super(context, name, address, looper, obtainCallback);
    }

    @Override
    protected UUID[] getProfileUuids() {
        // Kept in the parent's order: service, write, notify, read.
        return new UUID[] {Profile3Uuids.SERVICE_UUID, Profile3Uuids.WRITE_UUID, Profile3Uuids.NOTIFY_UUID,
                Profile3Uuids.READ_UUID};
    }
}
