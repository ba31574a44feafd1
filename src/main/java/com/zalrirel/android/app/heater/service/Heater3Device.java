/*
 * Provides a third heater variant: it reuses all of Heater2Device's event handling, component
 * binding and delegation, but builds its connection on DeviceConnection3 with the W318 profile.
 * Its component, slot and command layout is the same as Heater2Impl's. isHeater3Device
 * additionally checks the profile type reported by the connection.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.core.profile.common.DeviceProfile;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.ble.devices.component.ComponentSet;
import com.zalrirel.android.ble.devices.connection.v3.DeviceConnection3;
import com.zalrirel.android.ble.devices.connection.v3.profile.Profile3Base;
import com.zalrirel.android.ble.devices.connection.DeviceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits every behaviour of Heater2Device; only the connection class differs.
 */
public class Heater3Device extends Heater2Device {

	/**
	 * The implicit call to Heater2Device's no-arg constructor leaves connection unset, so it is
	 * assigned here before initFromResources reads the address for the label.
	 */
	Heater3Device(Context context, BluetoothDevice device, int state, boolean waitingBond,
				  Looper looper, boolean obtainCallback) {
		connection = new Heater3Impl(context, device, state, waitingBond, looper, obtainCallback);
		initFromResources(context);
	}

	Heater3Device(Context context, String name, String address, int lastPower, boolean autoConnect,
				  Looper looper, boolean obtainCallback) {
		connection = new Heater3Impl(context, name, address, looper, obtainCallback);
		connection.setAutoConnect(autoConnect);
		initFromResources(context);
	}

	/**
	 * Same lists and components as Heater2Impl, but layered over the version-3 connection; the
	 * label prefix is "Heater3".
	 */
	public static class Heater3Impl extends DeviceConnection3 {

		private String label;

		Heater3Impl(Context context, BluetoothDevice device, int state, boolean waitingBond,
					Looper looper, boolean obtainCallback) {
			super(context, device, state, waitingBond, looper, obtainCallback);
			initLabel();
		}

		Heater3Impl(Context context, String name, String address, Looper looper, boolean obtainCallback) {
			super(context, name, address, looper, obtainCallback);
			initLabel();
		}

		private void initLabel() {
			if (label == null) {
				label = "Heater3[" + getAddress() + "]";
			}
		}

		@Override
		protected String getLabel() {
			return label;
		}

		@Override
		protected DeviceProfile getProfile() {
			return new W318Profile();
		}

		@Override
		protected List<Integer> getLevels() {
			List<Integer> levels = new ArrayList<>();
			if (hasTimer()) {
				for (int i = 0; i < componentCount; i++) {
					levels.add(i);
				}
			}

			return levels;
		}

		@Override
		protected List<Integer> getSteps() {
			List<Integer> steps = new ArrayList<>();
			if (hasTimer()) {
				for (int i = 0; i < slotCount; i++) {
					steps.add(i);
				}
			}

			return steps;
		}

		@Override
		protected List<Integer> getModes() {
			List<Integer> modes = new ArrayList<>();
			modes.add(0);
			return modes;
		}

		@Override
		protected List<Integer> getCodes() {
			return new ArrayList<>();
		}

		/**
		 * Same order as Heater2Impl: switches, step, optional setting item, and the extra step for
		 * firmware 7 or later with extra heat.
		 */
		@Override
		protected List<ComponentSet.Component> createComponents() {
			List<ComponentSet.Component> components = new ArrayList<>();
			components.add(new DeviceConnection.HeatSwitch(0, 0, 0));
			if (hasExtraHeat()) {
				components.add(new DeviceConnection.HeatSwitch(1, 0, 1));
				components.add(new DeviceConnection.HeatSwitch(2, 0, 2));
			}

			components.add(new DeviceConnection.HeatStep(0, 1, 0));
			if (hasTimer()) {
				components.add(new DeviceConnection.SettingItem(0, 2));
			}

			if (hasExtraHeat()) {
				if (firmwareVersion > 6) {
					components.add(new DeviceConnection.HeatStep(1, 6, -1));
				}
			}

			return components;
		}

		@Override
		protected List<ComponentSet.Slot> getSlots() {
			List<ComponentSet.Slot> slots = new ArrayList<>();
			if (hasTimer()) {
				for (int i = 0; i < componentCount; i++) {
					slots.add(new DeviceConnection.SlotItem(i, i, i));
				}
			}

			return slots;
		}

		@Override
		protected List<ComponentSet.Command> getCommands() {
			List<ComponentSet.Command> commands = new ArrayList<>();
			if (hasTimer()) {
				commands.add(new DeviceConnection.Indicator(0x11));
			}
			return commands;
		}
	}

	/**
	 * Same filter as W31xProfile, but built on Profile3Base.
	 */
	public static class W318Profile extends Profile3Base {

		@Override
		protected String getProfileName() {
			return "W318Profile";
		}

		@Override
		protected List<DeviceProfile.Filter> getFilters() {
			List<DeviceProfile.Filter> filters = new ArrayList<>();
			filters.add(new DeviceProfile.Filter(".+", "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
			return filters;
		}
	}

	/**
	 * True only for a Heater3Device whose connection reports profile type 1; any other device,
	 * including a plain Heater2Device, gives false.
	 */
	public static boolean isHeater3Device(BaseDevice device) {
		return device instanceof Heater3Device && ((Heater3Device)device).getConnection().getProfileType() == 1;
	}
}
