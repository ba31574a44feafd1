/*
 * Looks up its target device once, in onCreate, from the registry's shared map by the id string in
 * its arguments. It then stays a registry listener from onCreate until onDestroy.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.ble.core.device.BleDevice;

/**
 * A dialog about one device: the device whose id is in the arguments under KEY_DEVICE_ID. It
 * follows the registry's devices while it lives.
 */
public abstract class DeviceDialogFragment extends BaseDialogFragment implements DeviceRegistry.Listener
{
	public static final String KEY_DEVICE_ID = "key.device_id";

	protected BleDevice targetDevice;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments must be set. targetDevice is null when no device is held under that id, and it
		// is not looked up again later.
		targetDevice = DeviceRegistry.getDevices().get(getArguments().getString(KEY_DEVICE_ID));
		DeviceRegistry.register(this);
	}

	@Override
	public void onDestroy()
	{
		DeviceRegistry.unregister(this);
		super.onDestroy();
	}
}
