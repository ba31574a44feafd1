/*
 * Pairs a platform characteristic with the value array handed to the constructor. A handler
 * reading it later gets the value from that callback, not a fresh read of the platform object.
 */
package com.zalrirel.android.ble.core.device.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A GATT characteristic and the value that came with a callback.
 */
public class Characteristic {
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public Characteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        this.characteristic = characteristic;
        this.value = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getUuid() {
        // Delegates to the platform object, so the characteristic passed in must not be null.
        return characteristic.getUuid();
    }

    public byte[] getValue() {
        return value;
    }
}
