/*
 * Lists the available registered devices of product type 3, each as a row with its name, a switch
 * for its Bluetooth-control flag and a matching description. onStart rebuilds the shared `devices`
 * list from DeviceRegistry, sorts it with DEVICE_COMPARATOR and refreshes the adapter. The device
 * callbacks then keep the list current. The inner adapter reads `devices` directly, so each change
 * to the list must be followed by notifyDataSetChanged for the rows to match. The adapter is
 * installed in onActivityCreated, before onStart and the callbacks cast getListAdapter() to it.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceListFragment;
import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.basic.BaseDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothControlFragment extends DeviceListFragment implements View.OnClickListener
{
	/**
	 * Backing list shared with the adapter; it holds only devices that passed the addDevice
	 * filter, with no duplicates.
	 */
	private List<BaseDevice> devices = new ArrayList<>();

	/**
	 * Returns true only when the list actually grew, which lets callers skip a needless refresh.
	 * New devices are appended unsorted; they are sorted only in onStart or on event 10003.
	 */
	private boolean addDevice(BaseDevice device)
	{
		if (device.getProductType() == 3 && device.isAvailable() && !devices.contains(device))
		{
			devices.add(device);
			return true;
		}
		return false;
	}

	@Override
	public void onDeviceAdded(BleDevice device)
	{}

	@Override
	public void onDeviceUpdated(final BleDevice device, final int event, final Object extra)
	{
		switch (event)
		{
		// Event 10003 re-sorts and then refreshes, and 10603 refreshes without changing the list.
		// Every other event except 10000 returns without a refresh.
		case 10003:
			Collections.sort(devices, DEVICE_COMPARATOR);
			break;
		case 10603:
			break;
		// device state
		case 10000:
			// An available type-3 device is added if not listed, and any other device is removed
			// if listed. A refresh happens only when the list actually changed.
			if (device.getProductType() == 3 && ((BaseDevice)device).isAvailable())
			{
				if (!addDevice((BaseDevice)device))
				{
					return;
				}
			}
			else
			{
				if (!devices.remove(device))
				{
					return;
				}
			}
			break;
		default:
			return;
		}
		((BluetoothControlAdapter)getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected String getFragmentTag()
	{
		return "FragmentBluetoothControl";
	}

	@Override
	public void onDeviceRemoved(BleDevice device)
	{
		// A refresh happens only if the device was actually listed.
		if (devices.remove(device))
		{
			((BluetoothControlAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before onStart, because onStart and the callbacks cast
		// getListAdapter() to this type.
		setListAdapter(new BluetoothControlAdapter(getActivity()));
	}

	@Override
	public void onClick(final View v)
	{
		// Only the back button has this fragment as its click listener; it leaves the screen by
		// popping the back stack.
		if (v.getId() == R.id.back)
		{
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_bluetooth_control, container, false);
		View backButton = view.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		TextView title = view.findViewById(R.id.title);
		title.setText(R.string.device_bluetooth_control);
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The list is cleared and rebuilt on each start, so changes that happened while stopped
		// are picked up; addDevice applies the same filter and duplicate check.
		devices.clear();
		for (BleDevice device : DeviceRegistry.getDevices().values())
		{
			addDevice((BaseDevice)device);
		}
		// Sorting once after all adds avoids sorting inside the loop.
		Collections.sort(devices, DEVICE_COMPARATOR);
		((BluetoothControlAdapter)getListAdapter()).notifyDataSetChanged();
	}

	private class BluetoothControlAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		BluetoothControlAdapter(Context context)
		{
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return devices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The item id is just the position, so ids change whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_bluetooth_control, parent, false);
			}
			TextView nameTextView = convertView.findViewById(R.id.name);
			Switch switchView = convertView.findViewById(R.id.bluetooth_control_switch);
			// The old listener is detached before setChecked so that reusing a recycled row does
			// not fire the previous row's listener and write this state into another device.
			switchView.setOnCheckedChangeListener(null);
			TextView desc = convertView.findViewById(R.id.desc_bluetooth_control);
			BaseDevice device = devices.get(position);
			nameTextView.setText(device.getName());
			switchView.setChecked(device.isBluetoothControlEnabled());
			switchView.setOnCheckedChangeListener(new DeviceSwitchListener(device));
			// The description follows the device's flag, not the switch, so after a toggle it
			// changes only on the next notifyDataSetChanged.
			desc.setText(device.isBluetoothControlEnabled() ?
							 R.string.desc_bluetooth_control_enabled : R.string.desc_bluetooth_control_disabled);
			return convertView;
		}

		/**
		 * A new listener is bound to the row's device at each getView, so a toggle always reaches
		 * the device shown in that row.
		 */
		private class DeviceSwitchListener implements CompoundButton.OnCheckedChangeListener
		{
			private BaseDevice device;

			DeviceSwitchListener(BaseDevice device)
			{
				this.device = device;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				device.setBluetoothControlEnabled(isChecked);
			}
		}
	}
}
