/*
 * Wraps a heater's Bluetooth LE connection behind the device interface the rest of the app uses.
 * Almost every call is passed straight to the inner DeviceConnection. When the connection reports
 * status 3, the heater's step, timer and switch components are looked up and kept; status 5 drops
 * them again. Between those two points, the setters and getters act on the kept components, and
 * are no-ops or return 0 outside them. onEvent turns the connection's events into the codes the
 * registered listener expects, so setListener must be called before the connection produces
 * events.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.core.callback.Callback;
import com.zalrirel.android.ble.core.device.BleDevice;
import com.zalrirel.android.ble.core.device.gatt.Characteristic;
import com.zalrirel.android.ble.core.device.gatt.Descriptor;
import com.zalrirel.android.ble.core.profile.common.DeviceProfile;
import com.zalrirel.android.ble.core.profile.common.Payload;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.ble.devices.connection.DeviceConnection;
import com.zalrirel.android.ble.devices.connection.profile.ProfileBase;
import com.zalrirel.android.ble.devices.component.ComponentSet;
import com.zalrirel.android.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class Heater2Device extends BaseDevice implements BleDevice.DeviceListener {

	/**
	 * Package-private so that Heater3Device can put its own connection here; it must be assigned
	 * before initFromResources runs, because the label is built from getAddress(), which reads
	 * this connection.
	 */
	DeviceConnection connection;
	/**
	 * Bound by loadHeaterComponents and cleared by clearHeaterComponents; null whenever the
	 * connection is not at status 3.
	 */
	private DeviceConnection.HeatStep heatStep;
	private ComponentSet.TimerSetting timerSetting;
	private DeviceConnection.HeatSwitch heatSwitch;

	/**
	 * Bounds of the accepted timer, in minutes, read from integer resources; setTimerSeconds
	 * multiplies them by 60.
	 */
	private int minMinutes;
	private int maxMinutes;
	private DeviceListener listener;
	private String label;
	/**
	 * Level last passed to updateState; null means no level has been seen since the components
	 * were last cleared.
	 */
	private Integer lastState;

	/**
	 * Lets Heater3Device construct itself and then assign its own connection.
	 */
	Heater2Device() {}

	Heater2Device(Context context, BluetoothDevice device, int state, boolean waitingBond,
				  Looper looper, boolean obtainCallback) {
		connection = new Heater2Impl(context, device, state, waitingBond, looper, obtainCallback);
		initFromResources(context);
	}

	Heater2Device(Context context, String name, String address, int lastPower, boolean autoConnect,
				  Looper looper, boolean obtainCallback) {
		connection = new Heater2Impl(context, name, address, looper, obtainCallback);
		connection.setAutoConnect(autoConnect);
		initFromResources(context);
	}

	/**
	 * Resources are found by name at run time through getIdentifier, so they must exist in the
	 * calling package. The label is only built once, because of the null check.
	 */
	void initFromResources(Context context) {
		if (label == null) {
			label = "Heater2[" + getAddress() + "]";
		}
		minMinutes = context.getResources().getInteger(context.getResources().getIdentifier(
				"heater2_countdown_minutes_min_value", "integer", context.getPackageName()));
		maxMinutes = context.getResources().getInteger(context.getResources().getIdentifier(
				"heater2_countdown_minutes_max_value", "integer", context.getPackageName()));
	}

	/**
	 * Only components with id 0 are kept. If two components of the same type both have id 0, the
	 * later one in the list wins. The timer is taken from the chosen step, so timerSetting and
	 * heatStep are set together.
	 */
	private void loadHeaterComponents() {
		List<ComponentSet.Component> components = connection.getComponents();
		for (ComponentSet.Component component : components) {
			if (component instanceof DeviceConnection.HeatStep && component.getId() == 0) {
				heatStep = (DeviceConnection.HeatStep)component;
				timerSetting = (ComponentSet.TimerSetting)heatStep.getTimer();
			} else if (component instanceof DeviceConnection.HeatSwitch && component.getId() == 0) {
				heatSwitch = (DeviceConnection.HeatSwitch)component;
			}
		}
	}

	/**
	 * Resetting lastState makes the next level after a reconnect count as a first level, which
	 * sends the timer again.
	 */
	private void clearHeaterComponents() {
		heatStep =  null;
		timerSetting = null;
		heatSwitch = null;
		lastState = null;
	}

	// Re-sends the timer setting on the first level and whenever the level changes between zero and non-zero.
	private void updateState(int state) {
		// For example, levels 0, 2, 3, 0 send the timer on 0 (first seen), on 2 (zero to non-zero)
		// and on the last 0 (non-zero to zero), but not on 3. The short-circuit on null keeps
		// lastState from being unboxed while it is empty.
		if (lastState == null || lastState == 0 && state != 0
				|| lastState != 0 && state == 0) {
			connection.sendCommand(timerSetting.toMessage());
		}

		lastState = state;
	}

	/**
	 * Connection for the second heater profile: it supplies the label, profile, level, step and
	 * slot lists and the component layout that the connection builds from.
	 */
	public static class Heater2Impl extends DeviceConnection {

		private String label;

		public Heater2Impl(Context context, BluetoothDevice device, int state, boolean waitingBond,
						   Looper looper, boolean obtainCallback) {
			super(context, device, state, waitingBond, looper, obtainCallback);
			initLabel();
		}

		public Heater2Impl(Context context, String name, String address, Looper looper, boolean obtainCallback) {
			super(context, name, address, looper, obtainCallback);
			initLabel();
		}

		private void initLabel() {
			if (label == null) {
				label = "Heater2[" + getAddress() + "]";
			}
		}

		@Override
		protected String getLabel() {
			return label;
		}

		@Override
		protected DeviceProfile getProfile() {
			return new W31xProfile();
		}

		/**
		 * Yields 0 to componentCount − 1 when the heater has a timer, and an empty list otherwise;
		 * getSteps does the same with slotCount.
		 */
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
		 * Builds, in order: the main switch, two extra switches if the heater has extra heat, the
		 * main step, a setting item if it has a timer, and a second step for extra-heat heaters
		 * with firmware 7 or later.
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

		/**
		 * One slot per component index when a timer exists, e.g. componentCount 3 gives slots
		 * (0,0,0), (1,1,1) and (2,2,2).
		 */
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

	@Override
	public void release() {
		connection.release();
	}

	@Override
	public void discover() {
		connection.discover();
	}

	@Override
	public void connect() {
		connection.connect();
	}

	@Override
	public void pause() {
		connection.pause();
	}

	@Override
	public void retry() {
		connection.retry();
	}

	@Override
	public void setKey(String key) {
		connection.setKey(key);
	}

	@Override
	public void setMode(int mode) {
		connection.setMode(mode);
	}

	/**
	 * Reads the field into a local once, so a concurrent clear between the null check and the call
	 * cannot cause a failure; before status 3, the call does nothing. setHeatLevel follows the
	 * same pattern.
	 */
	@Override
	public void setHeatSwitch(boolean on) {
		DeviceConnection.HeatSwitch currentSwitch = heatSwitch;
		if (currentSwitch != null) {
			currentSwitch.setOn(on);
		}
	}

	@Override
	public void setHeatLevel(int level) {
		DeviceConnection.HeatStep currentStep = heatStep;
		if (currentStep != null) {
			currentStep.setValue(level);
		}
	}

	@Override
	public void setTimerSeconds(int seconds) {
		AppLog.d(label, "setHeaterTimerSeconds(" + seconds + ")");
		ComponentSet.TimerSetting currentTimer = timerSetting;
		if (currentTimer != null) {
			// The bounds are inclusive. With resources of 1 and 120 minutes, 60 to 7200 seconds
			// are stored; 30 or 7201 sends flag 20703 on the connection instead and leaves the
			// timer unchanged.
			if (seconds < minMinutes * 60 || seconds > maxMinutes * 60) {
				connection.sendFlag(20703, false);
			} else {
				currentTimer.set(seconds, 0);
			}
		}
	}

	@Override
	public void close() {
		connection.disconnect();
	}

	@Override
	public void sendFlag(int flag, boolean immediate) {
		throw new RuntimeException();
	}

	@Override
	public void sendEvent(int event, Object data) {
		throw new RuntimeException();
	}

	@Override
	public String getAddress() {
		return connection.getAddress();
	}

	@Override
	public BleDevice.DeviceListener getListener() {
		throw new RuntimeException();
	}

	@Override
	public Handler getHandler() {
		throw new RuntimeException();
	}

	@Override
	public Context getContext() {
		throw new RuntimeException();
	}

	@Override
	public Callback getCallback() {
		throw new RuntimeException();
	}

	@Override
	public void setCallback(Callback callback) {
		connection.setCallback(callback);
	}

	/**
	 * Keeps the outer listener and puts this wrapper between it and the connection, so that every
	 * connection event passes through onEvent first.
	 */
	@Override
	public void setListener(DeviceListener listener) {
		this.listener = listener;
		connection.setListener(this);
	}

	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	public void onRead(Characteristic characteristic, Descriptor descriptor) {
		throw new RuntimeException();
	}

	@Override
	public void onWrite(Characteristic characteristic, Descriptor descriptor, int status) {
		throw new RuntimeException();
	}

	@Override
	public void onNotify(Characteristic characteristic, Payload payload) {
		throw new RuntimeException();
	}

	@Override
	public synchronized void handleMessage(Message msg) {
		throw new RuntimeException();
	}

	// Forwards the connection's events to the listener, translating the heater-specific ones.
	@Override
	public void onEvent(BleDevice source, int event, Object data) {
		// Compared by identity: only events from this wrapper's own connection are handled.
		if (source != connection) {
			return;
		}

		switch (event) {
			// The component binding is updated before the status is forwarded, so a listener that
			// reacts to status 3 already sees the loaded step, timer and switch.
			case 10000:
				int status = (Integer)data;
				switch (status) {
					case 3:
						loadHeaterComponents();
						break;
					case 5:
						clearHeaterComponents();
						break;
					default:
						break;
				}
				listener.onEvent(this, 10000, data);
				break;
			// data is the component that changed, found by identity.
			case 10200:
				DeviceConnection.HeatStep currentStep = heatStep;
				int heatValue;
				// A change to the step is reported as 10701 with its current value, and then
				// updateState checks whether the timer needs re-sending.
				if (data == currentStep) {
					heatValue = currentStep.getValue();
					listener.onEvent(this, 10701, heatValue);
				} else if (data == heatSwitch) {
					if (isSwitchable()) {
						listener.onEvent(this, 10706, heatSwitch.isOn());
					}
					break;
				} else if (currentStep == null) {
					// No step is bound before status 3 or after status 5.
					break;
				} else {
					// Any other component change reports both the step value and the switch (when
					// switchable), then forwards the original event as well.
					heatValue = currentStep.getValue();
					listener.onEvent(this, 10701, heatValue);
					if (isSwitchable()) {
						listener.onEvent(this, 10706, heatSwitch.isOn());
					}
					listener.onEvent(this, event, data);
				}

				updateState(heatValue);
				break;
			// The timer value is multiplied by 1000 before it is sent, e.g. 600 is reported as
			// 600000 under 10702; with no timer bound, nothing is sent.
			case 10207:
				ComponentSet.TimerSetting currentTimer = timerSetting;
				if (currentTimer != null) {
					listener.onEvent(this, 10702, currentTimer.value * 1000);
				}
				break;
			// Forwarded as 10704 only while the connection reports heating now; otherwise the
			// event is dropped.
			case 10600:
				if (isHeatingUp()) {
					listener.onEvent(this, 10704, data);
				}
				break;
			case 10601:
				listener.onEvent(this, 10703, data);
				break;
			case 10602:
				listener.onEvent(this, 10700, data);
				break;
			default:
				listener.onEvent(this, event, data);
				break;
		}
	}

	@Override
	public void setSecret(String secret) {
		connection.setSecret(secret);
	}

	@Override
	public void setToken(String token) {
		connection.setToken(token);
	}

	@Override
	public String getToken() {
		return connection.getToken();
	}

	@Override
	public void setPaired(boolean paired) {
		connection.setPaired(paired);
	}

	@Override
	public String getPassword() {
		return connection.getPassword();
	}

	@Override
	public int getState() {
		return connection.getState();
	}

	@Override
	public boolean isReady() {
		return connection.getState() == 3;
	}

	@Override
	public boolean isAutoConnect() {
		return connection.isAutoConnect();
	}

	@Override
	public boolean isBusy() {
		return connection.isTimerOn();
	}

	@Override
	public boolean isHeating() {
		int state = connection.getState();
		return state == 1 || state == 2
				|| state == 3 || state == 5;
	}

	@Override
	public boolean isSwitchOn() {
		DeviceConnection.HeatSwitch currentSwitch = heatSwitch;
		return currentSwitch != null && currentSwitch.isOn();
	}

	@Override
	public boolean isHeatingUp() {
		return connection.isHeatingNow();
	}

	@Override
	public boolean isSwitchable() {
		return connection.isSwitchable();
	}

	@Override
	public boolean isTimerRunning() {
		return connection.isBusyWriting();
	}

	@Override
	public boolean isPowered() {
		return connection.isPairing();
	}

	@Override
	public boolean isOffline() {
		return connection.isScanning();
	}

	@Override
	public boolean isLocked() {
		return connection.isBonding();
	}

	@Override
	public boolean isBonded() {
		return connection.isBonded();
	}

	@Override
	public void setEnabled(boolean enabled) {
		connection.setEnabled(enabled);
	}

	@Override
	public void setStatus(int status) {
		connection.setStatus(status);
	}

	@Override
	public void setNotify(boolean notify) {
		connection.setNotify(notify);
	}

	@Override
	public void setScan(boolean scan) {
		connection.setScan(scan);
	}

	@Override
	public void setRetry(boolean retry) {
		connection.setRetry(retry);
	}

	@Override
	public void resume() {
		connection.resume();
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setAutoConnect(boolean autoConnect) {
		connection.setAutoConnect(autoConnect);
	}

	@Override
	public void setValues(String values, String timestamp) {
		connection.setValues(values, timestamp);
	}

	@Override
	public int getRssi() {
		return connection.getRssi();
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public int getLastPower() {
		return 100;
	}

    @Override
    public void setName(String name) {
        connection.setName(name);
    }

    @Override
	public int getComponentCount() {
		return connection.getComponentCount();
	}

	@Override
	public int getHeatLevel() {
		DeviceConnection.HeatStep currentStep = heatStep;
		return currentStep != null ? currentStep.getValue() : 0;
	}

	@Override
	public int getTimerSeconds() {
		ComponentSet.TimerSetting currentTimer = timerSetting;
		return currentTimer != null ? currentTimer.value : 0;
	}

	@Override
	public int getMaxMinutes() {
		return maxMinutes;
	}

	@Override
	public DeviceProfile getDeviceProfile() {
		return connection.getDeviceProfile();
	}

	@Override
	public Characteristic getReadCharacteristic() {
		throw new RuntimeException();
	}

	@Override
	public Characteristic getWriteCharacteristic() {
		throw new RuntimeException();
	}

	@Override
	public Characteristic getNotifyCharacteristic() {
		throw new RuntimeException();
	}

	/**
	 * Gives access to the inner connection; isHeater3Device relies on this to read the profile
	 * type.
	 */
	public DeviceConnection getConnection() {
		return connection;
	}

    @Override
    public void onScan(BluetoothDevice device, int state) {
        connection.onScan(device, state);
    }

    @Override
    public String getModel() {
        return connection.getModel();
    }

	@Override
	public int getProductType() {
		return connection.getProductType();
	}

	@Override
	public boolean isBluetoothControlEnabled() {
		return connection.isBluetoothControlEnabled();
	}

	@Override
	public void setBluetoothControlEnabled(boolean enabled) {
		connection.setBluetoothControlEnabled(enabled);
	}

	@Override
	public void reconnect() {
		connection.reconnect();
	}

	@Override
	public void updateFirmware(byte[] image) {
		connection.updateFirmware(image);
	}

	@Override
	public void updateFirmwareFromUri(Uri uri) {
		connection.updateFirmwareFromUri(uri);
	}

	@Override
	public void cancelFirmwareUpdate() {
		connection.cancelFirmwareUpdate();
	}

	/**
	 * Profile that matches a device when the first and third filter fields are non-empty (regex
	 * ".+") and the middle field equals the fixed string.
	 */
	public static class W31xProfile extends ProfileBase {

		@Override
		protected String getProfileName() {
			return "W31xProfile";
		}

		@Override
		protected List<DeviceProfile.Filter> getFilters() {
			List<DeviceProfile.Filter> filters = new ArrayList<>();
			filters.add(new DeviceProfile.Filter(".+", "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
			return filters;
		}
	}
}
