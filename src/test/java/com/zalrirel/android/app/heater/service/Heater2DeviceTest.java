/*
 * Drives Heater2Device, made by HeaterService.createDevice, against StandInHeater devices of
 * profiles 2 and 3, recording each listener event and its data in two parallel lists. The tests
 * cover setup at ready and reset on close, and events for level, switch, timer, temperature and
 * other readings. They also cover when the timer is resent, the profile 3 device and its profile
 * type, and a heater with another vendor string never becoming available.
 */
package com.zalrirel.android.app.heater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.zalrirel.android.ble.devices.connection.profile.Profile2Uuids;
import com.zalrirel.android.ble.devices.connection.v3.profile.Profile3Uuids;
import com.zalrirel.android.stubs.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class Heater2DeviceTest {
	/**
	 * events and data share indices, so last() finds an event's latest data through the index of
	 * its last occurrence.
	 */
	private final List<Integer> events = new ArrayList<>();
	private final List<Object> data = new ArrayList<>();
	private StandInHeater heater;
	private Heater2Device device;

	private void connect(int profile, UUID uuid) {
		connect(profile, uuid, "CHANGZHOU-SOUND-DRAGON-FW");
	}

	private void connect(int profile, UUID uuid, String vendor) {
		// The address ends in the profile number, so profile 2 gives AA:BB:CC:00:00:02.
		heater = new StandInHeater(profile, "AA:BB:CC:00:00:0" + profile);
		heater.vendor = vendor;
		HeaterService service = Robolectric.buildService(HeaterService.class).get();
		device = (Heater2Device) service.createDevice(RuntimeEnvironment.getApplication(), uuid, heater.device,
				BluetoothDevice.BOND_NONE, false, Looper.getMainLooper(), true);
		device.setListener((source, event, value) -> {
			events.add(event);
			data.add(value);
		});
		device.connect();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object last(int event) {
		int i = events.lastIndexOf(event);
		// null when the event never came.
		return i < 0 ? null : data.get(i);
	}

	@Test
	public void componentsAreBoundAtReadyAndClearedAtDisconnected() {
		connect(2, Profile2Uuids.SERVICE_UUID);
		assertEquals(3, device.getState());
		device.setHeatSwitch(true);
		device.setHeatLevel(2);
		idle();
		assertEquals(2, heater.register(1));
		assertTrue(device.isSwitchOn());
		assertEquals(2, device.getHeatLevel());
		// By ready, the heater holds three slots and has received command 0x11.
		assertEquals(3, heater.slots.size());
		assertTrue(heater.commands.contains(0x11));
		device.close();
		idle();
		// After close, the state is 5 and the level and switch read back as 0 and off.
		assertEquals(5, device.getState());
		assertEquals(0, device.getHeatLevel());
		assertFalse(device.isSwitchOn());
	}

	@Test
	public void levelAndSwitchComeBackAsEvents() {
		connect(2, Profile2Uuids.SERVICE_UUID);
		device.setHeatLevel(1);
		device.setHeatSwitch(true);
		idle();
		assertEquals(1, last(10701));
		// Event 10701 carries the level and 10706 the switch.
		assertEquals(true, last(10706));
		// With setEnabled(false), the switch still reaches the heater but no 10706 event is sent.
		device.setEnabled(false);
		events.clear();
		device.setHeatSwitch(false);
		idle();
		assertEquals(0, heater.register(0) & 1);
		assertFalse(events.contains(10706));
	}

	@Test
	public void timerIsResentOnlyWhenTheLevelCrossesZero() {
		connect(2, Profile2Uuids.SERVICE_UUID);
		// Counting command 0x05 after each step, levels 1, 2, 0, 1 give 1, 1, 2, 3: the move from
		// 1 to 2 sends nothing, while moves to or from zero each send it.
		int[] expected = {1, 1, 2, 3};
		int[] levels = {1, 2, 0, 1};
		for (int i = 0; i < levels.length; i++) {
			device.setHeatLevel(levels[i]);
			idle();
			assertEquals("after level " + levels[i], expected[i], Collections.frequency(heater.commands, 0x05));
		}
	}

	@Test
	public void timerInRangeReachesTheHeaterAndOutOfRangeIsFlagged() {
		connect(2, Profile2Uuids.SERVICE_UUID);
		device.setTimerSeconds(90);
		idle();
		assertEquals(90, heater.register(2));
		// Event 10702 carries milliseconds, so 90 s gives 90000; 7201 s is refused with event
		// 20703 and leaves both the heater and the getter at 90.
		assertEquals(90000, last(10702));
		assertEquals(90, device.getTimerSeconds());
		device.setTimerSeconds(7201);
		idle();
		assertTrue(events.contains(20703));
		assertEquals(90, heater.register(2));
		assertEquals(90, device.getTimerSeconds());
	}

	@Test
	public void temperatureIsForwardedOnlyWhileHeatingUp() {
		connect(2, Profile2Uuids.SERVICE_UUID);
		// A 0x86 reading before heating gives no 10704; after switching on at level 2, the next
		// reading does.
		heater.report(0x86, 40);
		idle();
		assertFalse(events.contains(10704));
		device.setHeatSwitch(true);
		device.setHeatLevel(2);
		idle();
		heater.report(0x86, 41);
		heater.report(0x87, 5);
		// The two bytes of 0x88 are read high first, so 0x01, 0x2C gives 300 as event 10700; 0x87
		// with 5 comes out as 10703.
		heater.report(0x88, 0x01, 0x2C);
		idle();
		assertEquals(41, last(10704));
		assertEquals(5, last(10703));
		assertEquals(300, last(10700));
	}

	@Test
	public void heater3SpeaksTheSecondFormatAndFollowsTheProfileType() {
		// The profile 3 service UUID yields a Heater3Device, which the cast shows is also a
		// Heater2Device.
		connect(3, Profile3Uuids.SERVICE_UUID);
		assertTrue(device instanceof Heater3Device);
		device.setHeatLevel(2);
		idle();
		assertEquals(2, heater.register(1));
		assertEquals(2, last(10701));
		assertTrue(Heater3Device.isHeater3Device(device));
		// A new profile type shows only after a reconnect: with type 2, the device is ready again
		// but no longer counts as a Heater3Device.
		heater.profileType = 2;
		device.close();
		idle();
		device.connect();
		idle();
		assertEquals(3, device.getState());
		assertFalse(Heater3Device.isHeater3Device(device));
	}

	@Test
	public void heaterOfAnotherVendorIsNotMadeReady() {
		// data.contains(3) looks at every event's data, so no event of any kind may carry 3, the
		// ready state included.
		connect(2, Profile2Uuids.SERVICE_UUID, "OTHER");
		assertFalse(data.contains(3));
		assertFalse(device.isAvailable());
	}
}
