/*
 * Runs as a started, unbound service that owns every device object. At creation it rebuilds the
 * saved devices from stored configs, then scans for advertisers of the product's service UUIDs and
 * turns each new address into a device that is saved, announced and connected. All devices live in
 * the registry's shared map, keyed by address. The service is each device's listener and forwards
 * its events to the registry listeners. onDestroy stops the scan and releases every device.
 */
package com.zalrirel.android.app.base.core.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zalrirel.android.app.base.device.storage.ConfigFactory;
import com.zalrirel.android.app.base.device.storage.DeviceConfig;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the product's devices: loads the saved ones, scans for new ones, saves them and tells the
 * screens (DeviceRegistry) of added, updated and removed devices.
 */
public abstract class BaseService extends Service implements BleDevice.DeviceListener {

    /**
     * This is the same map object the registry hands out, so screens read the devices the service
     * puts here.
     */
    protected final Map<String, BleDevice> devices = DeviceRegistry.getDevices();
    private ConfigFactory configFactory;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Advertisements that list no service UUIDs are dropped. Otherwise the first UUID, in
            // getUuids() order, that the advertisement lists decides which kind of device is
            // built.
            if (result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null) return;
            for (UUID uuid : getUuids()) {
                if (result.getScanRecord().getServiceUuids().contains(new ParcelUuid(uuid))) {
                    onDeviceScanned(result.getDevice(), uuid, result.getDevice().getBondState());
                    return;
                }
            }
        }
    };

    protected abstract String getServiceName();

    protected abstract ConfigFactory createConfigFactory(Context context);

    protected abstract List<UUID> getUuids();

    protected abstract BleDevice createDevice(Context context, UUID uuid, BluetoothDevice device, int state,
            boolean waitingBond, Looper looper, boolean obtainCallback);

    protected abstract DeviceConfig getConfig(BleDevice bleDevice);

    protected abstract BleDevice createDevice(Context context, DeviceConfig config, Looper looper, boolean obtainCallback);

    @Override
    public void onCreate() {
        super.onCreate();
        configFactory = createConfigFactory(this);
        for (DeviceConfig config : configFactory.loadAll()) {
            // Saved devices use the main looper with posted callbacks. attachDevice then writes
            // each config back right after it was loaded.
            BleDevice device = createDevice(this, config, Looper.getMainLooper(), true);
            devices.put(device.getAddress(), device);
            attachDevice(device);
            notifyDeviceAdded(device);
            // Only devices stored with auto-connect start connecting at once.
            if (device.isAutoConnect()) device.resume();
        }
        AppLog.info(getServiceName(), "onCreate: " + devices.size() + " saved devices");

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // With the adapter missing or off there is no scanner. Saved devices are still loaded, but
        // nothing in this class starts a scan later.
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            AppLog.info(getServiceName(), "Bluetooth is off: no scan");
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : getUuids()) {
            // There is one filter per product UUID, so the system reports an advertiser of any of
            // them. The callback checks again because it must know which UUID matched.
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        // The map is cleared directly, so registry listeners receive no onDeviceRemoved for these
        // devices.
        for (BleDevice device : devices.values()) device.release();
        devices.clear();
        AppLog.info(getServiceName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no interface, so the service is only started.
        return null;
    }

    public void onDeviceScanned(BluetoothDevice device, UUID uuid, int state) {
        // A known address only refreshes the existing device's platform object and bond state.
        if (devices.containsKey(device.getAddress())) {
            devices.get(device.getAddress()).onScan(device, state);
            return;
        }
        BleDevice bleDevice = createDevice(uuid, device, state);
        // New devices always auto-connect and are marked as found by scan. They are saved before
        // listeners hear of them, and resume() then starts the connection.
        bleDevice.setAutoConnect(true);
        bleDevice.setScan(true);
        devices.put(bleDevice.getAddress(), bleDevice);
        attachDevice(bleDevice);
        notifyDeviceAdded(bleDevice);
        AppLog.d(getServiceName(), "new device " + bleDevice);
        bleDevice.resume();
    }

    protected BleDevice createDevice(UUID uuid, BluetoothDevice device, int state) {
        // A device still bonding waits for the bond before its GATT is opened. BOND_BONDING gives
        // waitingBond true; BOND_BONDED or BOND_NONE give false.
        return createDevice(this, uuid, device, state, state == BluetoothDevice.BOND_BONDING,
                Looper.getMainLooper(), true);
    }

    protected void attachDevice(BleDevice device) {
        // The service becomes the device's listener and its config is written; this happens for
        // loaded and newly scanned devices alike.
        device.setListener(this);
        configFactory.save(getConfig(device));
    }

    protected void removeDevice(BleDevice device) {
        // The device leaves the shared map before listeners are told, and release also drops the
        // service as its listener, so no more events come from it.
        devices.remove(device.getAddress());
        device.release();
        configFactory.delete(getConfig(device));
        DeviceRegistry.notifyRemoved(device);
    }

    protected void notifyDeviceAdded(BleDevice device) {
        DeviceRegistry.notifyAdded(device);
    }

    @Override
    public void onEvent(BleDevice source, int event, Object data) {
        // Every device event, state changes included, reaches all registry listeners unchanged.
        DeviceRegistry.notifyUpdated(source, event, data);
    }
}
