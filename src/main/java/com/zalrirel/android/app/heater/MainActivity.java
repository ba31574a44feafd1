/*
 * Starts the heater service on every creation; the platform keeps one instance only. The control
 * list is added only on first creation, because after recreation the fragment manager restores it.
 */
package com.zalrirel.android.app.heater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrirel.android.app.heater.appbase2.BluetoothControlFragment;
import com.zalrirel.android.app.heater.service.HeaterService;

/**
 * The launcher: starts the heater service and shows the Bluetooth control list.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, HeaterService.class));
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new BluetoothControlFragment())
				.commit();
		}
	}
}
