/*
 * Device contract used by the service and the screens: identity, state, auto-connect, connection
 * control and firmware update, with events reported to one listener.
 */
package com.zalrirel.android.ble.core.device;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;

/**
 * A Bluetooth LE device as the service and the screens see it.
 */
public interface BleDevice {

    interface DeviceListener {
        /**
         * Each device has one listener. BaseService sets itself as that listener and forwards
         * every event to the registry.
         */
        void onEvent(BleDevice source, int event, Object data);
    }

    String getId();

    String getName();

    String getAddress();

    int getState();

    int getProductType();

    boolean isAutoConnect();

    void setAutoConnect(boolean autoConnect);

    void setScan(boolean scan);

    void setListener(DeviceListener listener);

    void onScan(BluetoothDevice device, int state);

    void resume();

    void reconnect();

    void release();

    void updateFirmware(byte[] image);

    void updateFirmwareFromUri(Uri uri);

    void cancelFirmwareUpdate();
}
