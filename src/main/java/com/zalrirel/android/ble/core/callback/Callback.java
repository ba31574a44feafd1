/*
 * Turns platform GATT callbacks into state machine messages for one device. The message code says
 * which callback fired, arg1 carries the status, arg2 the new connection state, and obj the gatt
 * or a Characteristic holding the delivered value. With obtainCallback set, the message is queued
 * to the device handler and runs later on its looper. Without it, the device handles the message
 * at once on the callback's thread.
 */
package com.zalrirel.android.ble.core.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;

import com.zalrirel.android.ble.core.device.gatt.Characteristic;
import com.zalrirel.android.ble.core.device.gatt.Descriptor;
import com.zalrirel.android.ble.devices.basic.BaseDevice;

/**
 * A device's BluetoothGattCallback: each callback becomes a Message for the device's state
 * machine, posted to its handler when obtainCallback is set, else handled at once.
 */
public class Callback extends BluetoothGattCallback {
    /**
     * BaseDevice's states switch on these codes. BaseDevice's own request codes are 1 and 2, so
     * the two sets stay apart.
     */
    public static final int MSG_CONNECTION = 101;
    public static final int MSG_DISCOVERED = 102;
    public static final int MSG_READ = 103;
    public static final int MSG_WRITE = 104;
    public static final int MSG_DESCRIPTOR_WRITE = 105;
    public static final int MSG_NOTIFY = 106;

    private final BaseDevice device;
    private final boolean obtainCallback;

    public Callback(BaseDevice device, boolean obtainCallback) {
        this.device = device;
        this.obtainCallback = obtainCallback;
    }

    private void hand(int what, int arg1, int arg2, Object obj) {
        if (obtainCallback) {
            // The message comes from the pool, and sendToTarget queues it on the handler's looper.
            device.getHandler().obtainMessage(what, arg1, arg2, obj).sendToTarget();
        } else {
            // The direct path uses a pooled message with no target and recycles it after
            // handleMessage returns, so the device must not keep the message.
            Message message = Message.obtain(null, what, arg1, arg2, obj);
            device.handleMessage(message);
            message.recycle();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        hand(MSG_CONNECTION, status, newState, gatt);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        hand(MSG_DISCOVERED, status, 0, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Newer platform versions pass the value separately; wrapping it in a Characteristic keeps
        // it with the message.
        hand(MSG_READ, status, 0, new Characteristic(characteristic, value));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The older overload forwards the characteristic's current value, so both platform paths
        // produce the same message.
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The value wrapped is the one the characteristic holds now, which writeNext set to the
        // frame just written.
        hand(MSG_WRITE, status, 0, new Characteristic(characteristic, characteristic.getValue()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the type matters: a Descriptor tells the device that this was the notification
        // setup write.
        hand(MSG_DESCRIPTOR_WRITE, status, 0, new Descriptor());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications carry no status, so arg1 is 0.
        hand(MSG_NOTIFY, 0, 0, new Characteristic(characteristic, value));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
