/*
 * Runs the heater Bluetooth service. It scans for three service UUIDs and creates a matching
 * device class for each: BaseDevice, Heater2Device or Heater3Device. Each device is saved as
 * HeaterData tagged with its type, and that tag is used to rebuild the same class from storage.
 * When a known address shows up under the opposite base or second-profile UUID, the old device is
 * swapped for a new one, but only while the old one is in state 0.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.ble.devices.basic.profile.ProfileUuids;
import com.zalrirel.android.ble.devices.connection.profile.Profile2Uuids;
import com.zalrirel.android.ble.devices.connection.v3.profile.Profile3Uuids;
import com.zalrirel.android.app.base.core.service.BaseService;
import com.zalrirel.android.app.base.device.storage.ConfigFactory;
import com.zalrirel.android.app.base.device.storage.DeviceConfig;
import com.zalrirel.android.app.heater.service.storage.HeaterData;
import com.zalrirel.android.app.heater.service.storage.HeaterDatabase;
import com.zalrirel.android.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeaterService extends BaseService {

	@Override
	protected String getServiceName() {
		return "HeaterService";
	}

	@Override
	protected ConfigFactory createConfigFactory(Context context) {
		return new HeaterDatabase(context);
	}

	/**
	 * Scanning covers all three profiles; createDevice must handle each UUID listed here.
	 */
	@Override
	protected List<UUID> getUuids() {
		List<UUID> uuids = new ArrayList<>();
		uuids.add(ProfileUuids.SERVICE_UUID);
		uuids.add(Profile2Uuids.SERVICE_UUID);
		uuids.add(Profile3Uuids.SERVICE_UUID);

		return uuids;
	}

    @Override
    public void onDeviceScanned(BluetoothDevice device, UUID uuid, int state) {
        AppLog.d("HeaterService", "onDeviceScanned(" + device.getAddress() + ", " + uuid + ", " + state + ")");
        // Heater3Device counts as a Heater2Device here, so a known version-3 heater seen under the
        // base UUID is also replaced. Scans under the third-profile UUID never trigger a
        // replacement.
        if (devices.containsKey(device.getAddress())) {
            BleDevice bleDevice = devices.get(device.getAddress());
            AppLog.d("HeaterService", "bleDevice=" + bleDevice);
            // The known device was seen under the other profile: replace it while it is idle.
            if ((bleDevice instanceof Heater2Device && ProfileUuids.SERVICE_UUID.equals(uuid))
                    || (!(bleDevice instanceof Heater2Device) && Profile2Uuids.SERVICE_UUID.equals(uuid))) {
                // The autoConnect setting is read before removal so that it can be carried over.
                // The new device is attached, scanned, registered under the same address and
                // announced, then resumed if it should connect.
                if (bleDevice.getState() == 0) {
                    boolean needConnect = bleDevice.isAutoConnect();
                    removeDevice(bleDevice);
                    BleDevice bleDeviceNew = createDevice(uuid, device, state);
                    bleDeviceNew.setAutoConnect(needConnect);
                    attachDevice(bleDeviceNew);
                    bleDeviceNew.setScan(true);
                    devices.put(bleDeviceNew.getAddress(), bleDeviceNew);
                    notifyDeviceAdded(bleDeviceNew);
                    AppLog.d("HeaterService", "replace device from " + bleDevice + " to " + bleDeviceNew);
                    if (needConnect) {
                        bleDeviceNew.resume();
                    }
                }
                // Returns even when the device is not idle, so a mismatched scan of a busy device
                // is dropped rather than passed to the base class.
                return;
            }
        }

        super.onDeviceScanned(device, uuid, state);
    }

    @Override
	public void onEvent(BleDevice source, int event, Object data) {
        switch (event) {
            // Event 10009 makes the service attach the source device; all other events go to the
            // base handler.
            case 10009:
                attachDevice(source);
                break;
            default:
                super.onEvent(source, event, data);
                break;
        }
	}

	@Override
	protected BleDevice createDevice(Context context, UUID uuid, BluetoothDevice device, int state, boolean waitingBond, Looper looper, boolean obtainCallback) {
		BleDevice bleDevice;
		// Maps the scanned UUID to a class; any UUID not in getUuids throws.
		if (ProfileUuids.SERVICE_UUID.equals(uuid)) {
			bleDevice = new BaseDevice(context, device, state, waitingBond, looper, obtainCallback);
		} else if (Profile2Uuids.SERVICE_UUID.equals(uuid)) {
			bleDevice = new Heater2Device(context, device, state, waitingBond, looper, obtainCallback);
		} else if (Profile3Uuids.SERVICE_UUID.equals(uuid)) {
			bleDevice = new Heater3Device(context, device, state, waitingBond, looper, obtainCallback);
		} else {
			throw new RuntimeException();
		}

		return bleDevice;
	}

	@Override
	protected DeviceConfig getConfig(BleDevice bleDevice) {
		HeaterData config;

		// Heater3Device must be tested before Heater2Device because it is a subclass; with the
		// order swapped, it would be saved as HEATER_2 and rebuilt as the wrong class. Both heater
		// types store a fixed power of 100.
		if (bleDevice instanceof Heater3Device) {
			config = new HeaterData(bleDevice.getName(), bleDevice.getAddress(),
					HeaterData.HeaterType.HEATER_3.toString(), 100, bleDevice.isAutoConnect());
		} else if(bleDevice instanceof Heater2Device) {
			config = new HeaterData(bleDevice.getName(), bleDevice.getAddress(),
					HeaterData.HeaterType.HEATER_2.toString(), 100, bleDevice.isAutoConnect());
		} else if(bleDevice instanceof BaseDevice) {
			BaseDevice device = (BaseDevice)bleDevice;
			config = new HeaterData(device.getName(), device.getAddress(),
					HeaterData.HeaterType.DEFAULT.toString(), device.getLastPower(),
					 device.isAutoConnect());
		} else {
			throw new RuntimeException();
		}

		return  config;
	}

	@Override
	protected BleDevice createDevice(Context context, DeviceConfig config, Looper looper, boolean obtainCallback) {
		HeaterData data = (HeaterData)config;

		// Reverses getConfig: the stored type picks the class, and the saved name, address and
		// autoConnect are passed on; an unknown type throws.
		switch (data.type) {
			case DEFAULT:
				return new BaseDevice(context, data.name, data.address, data.lastPower,
						data.autoConnect, looper, obtainCallback);
			case HEATER_2:
				return new Heater2Device(context, data.name, data.address, data.lastPower,
						data.autoConnect, looper, obtainCallback);
			case HEATER_3:
				return new Heater3Device(context, data.name, data.address, data.lastPower,
						data.autoConnect, looper, obtainCallback);
			default:
				throw new RuntimeException();
		}
	}
}
