package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;

import com.zalrirel.android.app.base.app.DeviceDialogFragment;
import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.app.heater.MainActivity;
import com.zalrirel.android.app.heater.service.HeaterService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host of the device screens' tests: the service (over the stand-ins advertised before) and the launcher. */
abstract class HeaterScreens {
    ServiceController<HeaterService> service;
    ActivityController<MainActivity> controller;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity start() {
        service = Robolectric.buildService(HeaterService.class).create();
        idle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Opens a device dialog as its callers do: the device's id in the arguments (the looper not run). */
    <T extends DialogFragment> T open(T dialog, String deviceId, String tag) {
        Bundle arguments = new Bundle();
        arguments.putString(DeviceDialogFragment.KEY_DEVICE_ID, deviceId);
        dialog.setArguments(arguments);
        dialog.show(controller.get().getFragmentManager(), tag);
        return dialog;
    }

    @After
    public void tearDown() {
        controller.destroy();
        service.destroy();
        assertTrue(DeviceRegistry.getDevices().isEmpty());
    }
}
