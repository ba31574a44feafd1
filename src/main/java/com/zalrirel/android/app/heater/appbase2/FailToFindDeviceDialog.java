/*
 * Shows three checks that a device search depends on: whether the Bluetooth adapter is enabled,
 * whether location permission is granted, and whether a location provider is on. Each check
 * appears as on/off text, green when on, with a warning view shown when off. When off, Bluetooth
 * and permission are shown in red and the location service in orange. All three are read once,
 * when the view is created, and are not re-read while the dialog stays open. The cancel action
 * only dismisses.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

/**
 * 找不到设备的对话框。
 */

public class FailToFindDeviceDialog extends BaseDialogFragment implements View.OnClickListener
{
	@Override
	protected String getDialogTag()
	{
		return "DialogFailToFindDevice";
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.action_cancel)
		{
			dismiss();
		}
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.dialog_fail_to_find_device, container, false);
		contentView.findViewById(R.id.action_cancel).setOnClickListener(this);
		TextView bluetoothState = contentView.findViewById(R.id.bluetooth_state);
		View bluetoothWarning = contentView.findViewById(R.id.bluetooth_warning);
		// If a check is on, its warning is GONE rather than INVISIBLE, so it takes no space in the
		// layout.
		if (isBluetoothEnabled(getContext()))
		{
			bluetoothState.setText(R.string.on);
			bluetoothState.setTextColor(Color.GREEN);
			bluetoothWarning.setVisibility(View.GONE);
		}
		else
		{
			bluetoothState.setText(R.string.off);
			bluetoothState.setTextColor(Color.RED);
			bluetoothWarning.setVisibility(View.VISIBLE);
		}
		TextView locationPermissionState = contentView.findViewById(R.id.location_permission_state);
		View locationPermissionWarning = contentView.findViewById(R.id.location_permission_warning);
		if (isLocationPermissionGranted())
		{
			locationPermissionState.setText(R.string.on);
			locationPermissionState.setTextColor(Color.GREEN);
			locationPermissionWarning.setVisibility(View.GONE);
		}
		else
		{
			locationPermissionState.setText(R.string.off);
			locationPermissionState.setTextColor(Color.RED);
			locationPermissionWarning.setVisibility(View.VISIBLE);
		}
		TextView locationServiceState = contentView.findViewById(R.id.location_service_state);
		View locationServiceWarning = contentView.findViewById(R.id.location_service_warning);
		if (isLocationServiceEnabled())
		{
			locationServiceState.setText(R.string.on);
			locationServiceState.setTextColor(Color.GREEN);
			locationServiceWarning.setVisibility(View.GONE);
		}
		else
		{
			locationServiceState.setText(R.string.off);
			// The location service uses the app's orange resource instead of red, unlike the other
			// two checks.
			locationServiceState.setTextColor(getResources().getColor(R.color.orange));
			locationServiceWarning.setVisibility(View.VISIBLE);
		}
		return contentView;
	}

	private boolean isBluetoothEnabled(final Context context)
	{
		// The state comes from the system BluetoothManager's default adapter.
		BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter.isEnabled();
	}

	private boolean isLocationPermissionGranted()
	{
		// Below API 23 there are no runtime permissions; location is granted at install, so it
		// counts as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		// From API 23 to 28, only coarse location is checked; from API 29 on, only fine location.
		// For example, on API 28 a granted coarse permission shows "on", but on API 29 the same
		// grant shows "off".
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
			ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED :
			ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isLocationServiceEnabled()
	{
		LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		// Either the network or the GPS provider being enabled is enough; only both off shows
		// "off".
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
			locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
