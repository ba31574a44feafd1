/*
 * Base for device lists: it listens to the registry between onCreate and onDestroy, and offers a
 * name order for sorting the devices it shows.
 */
package com.zalrirel.android.app.base.app;

import android.app.ListFragment;
import android.os.Bundle;

import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.ble.core.device.BleDevice;

import java.util.Comparator;

/**
 * A framework list fragment of devices that follows the registry's devices while it lives.
 */
public abstract class DeviceListFragment extends ListFragment implements DeviceRegistry.Listener
{
	/**
	 * Orders devices by name; a device without a name comes first.
	 */
	protected static final Comparator<BleDevice> DEVICE_COMPARATOR = new Comparator<BleDevice>() {
		@Override
		public int compare(BleDevice a, BleDevice b)
		{
			String nameA = a.getName();
			String nameB = b.getName();
			if (nameA == null || nameB == null)
			{
				// Worked: (null, "a") gives -1, ("a", null) gives 1 and (null, null) gives 0. Two
				// names compare by String.compareTo, so case counts and "B" sorts before "a".
				return nameA == null ? (nameB == null ? 0 : -1) : 1;
			}
			return nameA.compareTo(nameB);
		}
	};

	protected abstract String getFragmentTag();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// register skips a listener already present, so a repeated registration cannot add this
		// fragment twice.
		DeviceRegistry.register(this);
	}

	@Override
	public void onDestroy()
	{
		DeviceRegistry.unregister(this);
		super.onDestroy();
	}
}
