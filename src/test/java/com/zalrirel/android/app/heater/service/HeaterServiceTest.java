/*
 * Runs HeaterService over StandInHeater devices and the heater database, and checks the device
 * registry and the saved rows. A scan creates one device class per profile and saves a row with
 * its type. A heater seen under another profile replaces an idle device but not a connected one.
 * Saved rows recreate devices with their name, last power and auto-connect, and a rename is saved.
 * tearDown checks that destroying the service empties the registry, whose map the tests share.
 */
package com.zalrirel.android.app.heater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrirel.android.app.base.core.service.DeviceRegistry;
import com.zalrirel.android.app.base.device.storage.DeviceConfig;
import com.zalrirel.android.app.heater.service.storage.HeaterData;
import com.zalrirel.android.app.heater.service.storage.HeaterData.HeaterType;
import com.zalrirel.android.app.heater.service.storage.HeaterDatabase;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeaterServiceTest {
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    /**
     * A database on the same application as the service, used to seed rows before create and to
     * read them afterwards.
     */
    private final HeaterDatabase db = new HeaterDatabase(RuntimeEnvironment.getApplication());
    private final Map<String, BleDevice> devices = DeviceRegistry.getDevices();
    private ServiceController<HeaterService> service;

    @After
    public void tearDown() {
        service.destroy();
        assertTrue(devices.isEmpty());
    }

    private void create() {
        service = Robolectric.buildService(HeaterService.class).create();
        // create followed by idle lets the scan and the connects finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, HeaterData> rows() {
        Map<String, HeaterData> rows = new HashMap<>();
        // Every row here is a HeaterData keyed by address, so a second row with the same address
        // would replace the first.
        for (DeviceConfig config : db.loadAll()) rows.put(((HeaterData) config).address, (HeaterData) config);
        return rows;
    }

    @Test
    public void scanGivesOneDeviceClassPerProfileAndSavesIt() {
        new StandInHeater(1, A).advertise();
        new StandInHeater(2, B).advertise();
        new StandInHeater(3, C).advertise();
        create();

        assertEquals(BaseDevice.class, devices.get(A).getClass());
        assertEquals(Heater2Device.class, devices.get(B).getClass());
        assertEquals(Heater3Device.class, devices.get(C).getClass());
        for (BleDevice device : devices.values()) assertEquals(3, device.getState());
        Map<String, HeaterData> rows = rows();
        assertEquals(HeaterType.DEFAULT, rows.get(A).type);
        assertEquals(HeaterType.HEATER_2, rows.get(B).type);
        assertEquals(HeaterType.HEATER_3, rows.get(C).type);
        // Each device found by the scan is saved with auto-connect on.
        assertTrue(rows.get(A).autoConnect && rows.get(B).autoConnect && rows.get(C).autoConnect);
    }

    @Test
    public void otherProfileReplacesAnIdleDeviceButNotABusyOne() {
        // The arguments are name, address, type name, last power and auto-connect, as the third
        // test reads them back.
        db.save(new HeaterData("idle", A, "DEFAULT", 40, false));
        db.save(new HeaterData("busy", B, "DEFAULT", 40, true));
        // B is created but never advertised, yet its saved row with auto-connect brings it to
        // state 3.
        new StandInHeater(1, B);
        create();
        BleDevice busy = devices.get(B);
        assertEquals(3, busy.getState());
        // A gets auto-connect so the test can check that its replacement keeps it.
        devices.get(A).setAutoConnect(true);

        // Both addresses now show profile 2. Idle A is replaced by a Heater2Device and its row
        // updated, while connected B keeps the same object and its DEFAULT row.
        new StandInHeater(2, A).advertise();
        new StandInHeater(2, B).advertise();
        shadowOf(Looper.getMainLooper()).idle();

        BleDevice replaced = devices.get(A);
        assertEquals(Heater2Device.class, replaced.getClass());
        assertTrue(replaced.isAutoConnect());
        assertEquals(3, replaced.getState());
        assertEquals(HeaterType.HEATER_2, rows().get(A).type);
        assertSame(busy, devices.get(B));
        assertEquals(HeaterType.DEFAULT, rows().get(B).type);
    }

    @Test
    public void savedRowsComeBackAndARenameIsSavedAgain() {
        db.save(new HeaterData("one", A, "DEFAULT", 40, true));
        db.save(new HeaterData("two", B, "HEATER_2", 100, false));
        db.save(new HeaterData("three", C, "HEATER_3", 100, true));
        create();

        BaseDevice one = (BaseDevice) devices.get(A);
        assertEquals(BaseDevice.class, one.getClass());
        assertEquals("one", one.getName());
        assertEquals(40, one.getLastPower());
        assertTrue(one.isAutoConnect());
        assertEquals(Heater2Device.class, devices.get(B).getClass());
        assertEquals("two", devices.get(B).getName());
        assertFalse(devices.get(B).isAutoConnect());
        assertEquals(Heater3Device.class, devices.get(C).getClass());
        assertTrue(devices.get(C).isAutoConnect());

        ((Heater3Device) devices.get(C)).setName("renamed");
        assertEquals("renamed", rows().get(C).name);
        assertEquals(HeaterType.HEATER_3, rows().get(C).type);
    }
}
