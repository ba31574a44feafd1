/*
 * Drives a BaseDevice, made by HeaterService.createDevice for the basic profile, against a profile
 * 1 StandInHeater, with the main looper running the device's work. The listener splits event
 * 10000, whose data is the new state, from every other event. State 3 is where the device reports
 * itself available. The tests cover the first connect, heat and Bluetooth control calls,
 * reconnecting after a lost link, closing, and waiting for a bond.
 */
package com.zalrirel.android.app.heater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.ble.devices.basic.profile.ProfileUuids;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseDeviceTest {
	/**
	 * New state numbers from event 10000, in order.
	 */
	private final List<Integer> states = new ArrayList<>();
	/**
	 * Every other event, kept as {event, data}.
	 */
	private final List<Object[]> events = new ArrayList<>();
	private StandInHeater heater;
	private BaseDevice device;

	@Before
	public void connect() {
		heater = new StandInHeater(1, "AA:BB:CC:00:00:01");
		HeaterService service = Robolectric.buildService(HeaterService.class).get();
		// The basic profile's service UUID makes the service return a BaseDevice, which the cast
		// relies on.
		device = (BaseDevice) service.createDevice(RuntimeEnvironment.getApplication(), ProfileUuids.SERVICE_UUID,
				heater.device, BluetoothDevice.BOND_NONE, false, Looper.getMainLooper(), true);
		device.setListener((source, event, data) -> {
			if (event == 10000) states.add((Integer) data); else events.add(new Object[] {event, data});
		});
		// Every test starts after the connect sequence has run through the looper.
		device.connect();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean sent(int event) {
		for (Object[] e : events) if ((Integer) e[0] == event) return true;
		return false;
	}

	@Test
	public void connectsAndReadsWhatTheHeaterReports() {
		// A fresh connect passes through states 2 and 3 only, and the name, model and type come
		// from the heater.
		assertEquals(Arrays.asList(2, 3), states);
		assertEquals(3, device.getState());
		assertTrue(device.isAvailable());
		assertEquals("Heater-01", device.getName());
		assertEquals("HT-1", device.getModel());
		assertEquals(1, device.getProductType());
	}

	@Test
	public void heatCallsAndBluetoothControlReachTheHeaterAndComeBack() {
		device.setHeatSwitch(true);
		device.setHeatLevel(4);
		device.setTimerSeconds(600);
		idle();
		// Bit 0 of register 0 is the switch, register 1 the level and register 2 the timer in
		// seconds.
		assertEquals(1, heater.register(0) & 1);
		assertEquals(4, heater.register(1));
		assertEquals(600, heater.register(2));
		assertTrue(device.isSwitchOn());
		assertEquals(4, device.getHeatLevel());
		assertEquals(600, device.getTimerSeconds());
		// getLastPower keeps the last nonzero level: it stays 4 after the level is set to 0.
		assertEquals(4, device.getLastPower());
		assertTrue(sent(10009));
		device.setHeatLevel(0);
		idle();
		assertEquals(0, device.getHeatLevel());
		assertEquals(4, device.getLastPower());

		device.setBluetoothControlEnabled(true);
		// The getter stays false until the heater's reply arrives on idle, so the flag follows the
		// heater, not the call.
		assertFalse(device.isBluetoothControlEnabled());
		idle();
		assertEquals(1, heater.register(3));
		assertTrue(device.isBluetoothControlEnabled());
		assertTrue(sent(10603));
	}

	@Test
	public void lostLinkReconnectsWithAutoConnectAndCloseDisconnects() {
		device.setAutoConnect(true);
		states.clear();
		heater.dropLink();
		idle();
		// With auto-connect on, a dropped link goes through states 1, 2 and 3 again; close then
		// goes through 4 and 5 and leaves the heater disconnected.
		assertEquals(Arrays.asList(1, 2, 3), states);
		states.clear();
		device.close();
		idle();
		assertEquals(Arrays.asList(4, 5), states);
		assertFalse(heater.isConnected());
	}

	@Test
	public void waitsForTheBondBeforeConnecting() {
		StandInHeater other = new StandInHeater(1, "AA:BB:CC:00:00:02");
		BleDevice bonding = Robolectric.buildService(HeaterService.class).get().createDevice(RuntimeEnvironment.getApplication(), ProfileUuids.SERVICE_UUID,
				other.device, BluetoothDevice.BOND_BONDING, true, Looper.getMainLooper(), true);
		bonding.setAutoConnect(true);
		bonding.resume();
		idle();
		// While the bond is pending, the device waits in state 2 without opening a link; a scan
		// that reports BOND_BONDED lets it connect and reach 3.
		assertEquals(2, bonding.getState());
		assertFalse(other.isConnected());
		bonding.onScan(other.device, BluetoothDevice.BOND_BONDED);
		idle();
		assertEquals(3, bonding.getState());
	}
}
