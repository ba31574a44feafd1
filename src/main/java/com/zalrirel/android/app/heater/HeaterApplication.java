/*
 * Runs once per process before any activity or service. It turns on the log with its second flag
 * set and gives the firmware store a context; getFirmware returns null until this has run.
 */
package com.zalrirel.android.app.heater;

import android.app.Application;

import com.zalrirel.android.app.base.firmware.store.FirmwareStore;
import com.zalrirel.android.log.AppLog;

/**
 * Sets up the app's log (file logging on) and the firmware store once at start.
 */
public class HeaterApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppLog.init(this, true);
		FirmwareStore.init(this);
	}
}
