/*
 * Static store that is set up once through init with the application context. getFirmware then
 * reads the whole file for a device's model into memory.
 */
package com.zalrirel.android.app.base.firmware.store;

import android.content.Context;

import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.basic.BaseDevice;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The firmware images kept in the app's files, one per model: files/firmware/MODEL.bin.
 */
public final class FirmwareStore
{
	private static Context context;

	private FirmwareStore()
	{}

	public static void init(Context context)
	{
		// Only the application context is kept, so a static reference never holds on to an
		// activity.
		FirmwareStore.context = context.getApplicationContext();
	}

	/**
	 * Returns the image kept for the device's model, or null when there is none.
	 */
	public static byte[] getFirmware(BleDevice device)
	{
		// Only BaseDevice instances have a model; any other device, or a call before init, gets
		// null. For model X the path is files/firmware/X.bin.
		String model = device instanceof BaseDevice ? ((BaseDevice)device).getModel() : null;
		if (context == null || model == null)
		{
			return null;
		}
		File file = new File(context.getFilesDir(), "firmware/" + model + ".bin");
		if (!file.isFile())
		{
			return null;
		}
		// The array is sized from the file length. If fewer bytes can be read, readFully throws
		// and null is returned.
		byte[] image = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(image);
			return image;
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
