package com.zalrirel.android.ble.core.device.gatt;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * A GATT descriptor as a callback hands it on.
 */
public class Descriptor {
    private final BluetoothGattDescriptor descriptor;

    public Descriptor(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }
}
