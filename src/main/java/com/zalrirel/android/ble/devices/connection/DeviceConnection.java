/*
 * Drives a heater whose controls are modelled as components. onInfo records layout bytes from the
 * heater's info report. setUp then takes the subclass's lists, binds every component to this
 * connection, links the timer and the allowed levels and steps into the components that use them,
 * sends the timer slots and start-up commands, and requests every register the components use plus
 * register 3. Register reports then flow through onRegister into every component on that address,
 * and every command a component sends leaves through sendCommand.
 */
package com.zalrirel.android.ble.devices.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.core.profile.common.DeviceProfile;
import com.zalrirel.android.ble.devices.basic.BaseDevice;
import com.zalrirel.android.ble.devices.component.ComponentSet;
import com.zalrirel.android.ble.devices.connection.profile.Profile2Uuids;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A heater built from components. At connection it takes its layout from the heater's report,
 * builds the components, hands the heater its timer slots and commands, and reads every component
 * before it is ready. A component's change raises 10200 with the component, the timer's 10207.
 */
public abstract class DeviceConnection extends BaseDevice implements ComponentSet.Sender {

    protected int componentCount;
    protected int slotCount;
    protected int firmwareVersion;
    private int features;
    private int audioType;
    private int profileType;
    /**
     * The lists start empty, so lookups and filters before setUp find nothing; setUp replaces them
     * with the lists the subclass returns and hands those same list objects on to components.
     */
    private List<ComponentSet.Component> components = new ArrayList<>();
    private List<Integer> levels = new ArrayList<>();
    private List<Integer> steps = new ArrayList<>();
    private List<Integer> modes = new ArrayList<>();
    private List<Integer> codes = new ArrayList<>();

    /** A switch: one bit of a register. */
    public static class HeatSwitch extends ComponentSet.Component {
        private final int bit;
        private boolean on;

        public HeatSwitch(int id, int address, int bit) {
            super(id, address);
            this.bit = bit;
        }

        public boolean isOn() {
            return on;
        }

        /**
         * Only sends command 0x04 with register, bit and 1 or 0; the on flag changes when the
         * register report comes back through update.
         */
        public void setOn(boolean on) {
            send(new ComponentSet.Command(0x04, address, bit, on ? 1 : 0));
        }

        @Override
        public boolean update(int registerValue) {
            // Example: bit 2 of register value 5 (binary 101) gives 5 >> 2 = 1, and 1 & 1 = 1, so
            // the switch is on.
            boolean now = (registerValue >> bit & 1) != 0;
            boolean changed = now != on;
            on = now;
            return changed;
        }
    }

    /** A step value in one register; a step with a timer slot is the heat level and has the timer. */
    public static class HeatStep extends ComponentSet.Component {
        private final int slot;
        private int value;
        private ComponentSet.TimerSetting timer;
        private List<Integer> levels = new ArrayList<>();

        public HeatStep(int id, int address, int slot) {
            super(id, address);
            this.slot = slot;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            // A step without a timer slot sends any value; a slotted step, once setUp has given it
            // a non-empty level list, sends only values in that list and drops the others without
            // notice.
            if (slot < 0 || levels.isEmpty() || levels.contains(value)) {
                send(new ComponentSet.Command(0x03, address, value >> 8, value));
            }
        }

        public ComponentSet.Component getTimer() {
            return timer;
        }

        @Override
        public boolean update(int registerValue) {
            boolean changed = value != registerValue;
            value = registerValue;
            return changed;
        }
    }

    /** The timer, set on one of the heater's timer steps. */
    public static class SettingItem extends ComponentSet.TimerSetting {
        private List<Integer> steps = new ArrayList<>();

        public SettingItem(int id, int address) {
            super(id, address);
        }

        @Override
        public void set(int value, int step) {
            // The steps list is empty until setUp assigns the connection's steps, so earlier calls
            // send nothing.
            if (steps.contains(step)) {
                super.set(value, step);
            }
        }
    }

    public static class SlotItem extends ComponentSet.Slot {
        public SlotItem(int id, int level, int step) {
            super(id, level, step);
        }
    }

    /** A command without data that the heater takes at connection. */
    public static class Indicator extends ComponentSet.Command {
        public Indicator(int code) {
            super(code);
        }
    }

    public DeviceConnection(Context context, BluetoothDevice device, int state, boolean waitingBond, Looper looper,
                            boolean obtainCallback) {
        super(context, device, state, waitingBond, looper, obtainCallback);
    }

    public DeviceConnection(Context context, String name, String address, Looper looper, boolean obtainCallback) {
        super(context, name, address, 0, false, looper, obtainCallback);
    }

    protected abstract String getLabel();

    protected abstract DeviceProfile getProfile();

    protected abstract List<Integer> getLevels();

    protected abstract List<Integer> getSteps();

    protected abstract List<Integer> getModes();

    protected abstract List<Integer> getCodes();

    protected abstract List<ComponentSet.Component> createComponents();

    protected abstract List<ComponentSet.Slot> getSlots();

    protected abstract List<ComponentSet.Command> getCommands();

    @Override
    protected UUID[] getProfileUuids() {
        return new UUID[] {Profile2Uuids.SERVICE_UUID, Profile2Uuids.WRITE_UUID, Profile2Uuids.NOTIFY_UUID,
                Profile2Uuids.READ_UUID};
    }

    @Override
    protected boolean onInfo(byte[] data) {
        // The layout is read only after the parent accepts the report; bytes 1 to 6 are then taken
        // as unsigned values from 0 to 255.
        if (!super.onInfo(data)) {
            return false;
        }
        firmwareVersion = data[1] & 0xFF;
        componentCount = data[2] & 0xFF;
        slotCount = data[3] & 0xFF;
        features = data[4] & 0xFF;
        audioType = data[5] & 0xFF;
        profileType = data[6] & 0xFF;
        return true;
    }

    @Override
    protected void setUp() {
        levels = getLevels();
        steps = getSteps();
        modes = getModes();
        codes = getCodes();
        components = createComponents();
        // With several timer settings, the last in list order wins, because each match overwrites
        // timer.
        ComponentSet.TimerSetting timer = null;
        for (ComponentSet.Component component : components) {
            // Binding makes every later set call on a component reach sendCommand on this
            // connection.
            component.bind(this);
            if (component instanceof ComponentSet.TimerSetting) {
                timer = (ComponentSet.TimerSetting) component;
            }
            if (component instanceof SettingItem) {
                ((SettingItem) component).steps = steps;
            }
        }
        // LinkedHashSet drops repeated addresses, so a register shared by several switches is
        // requested once, and it keeps first-seen order for the read.
        Set<Integer> addresses = new LinkedHashSet<>();
        for (ComponentSet.Component component : components) {
            // Only slotted steps get the timer and the shared level list that limits setValue.
            if (component instanceof HeatStep && ((HeatStep) component).slot >= 0) {
                ((HeatStep) component).timer = timer;
                ((HeatStep) component).levels = levels;
            }
            addresses.add(component.getAddress());
        }
        // Slots go out as command 0x06, then the subclass's commands, both before the register
        // read is requested.
        for (ComponentSet.Slot slot : getSlots()) {
            sendCommand(slot.toMessage());
        }
        for (ComponentSet.Command command : getCommands()) {
            sendCommand(command);
        }
        // Register 3 is always requested, even with no component on it, because onRegister also
        // hands it to the parent. Adding it after the loop leaves the components' order unchanged.
        addresses.add(3);
        readRegisters(addresses.toArray(new Integer[0]));
    }

    @Override
    protected void onRegister(int address, int value) {
        if (address == 3) {
            super.onRegister(address, value);
        }
        for (ComponentSet.Component component : components) {
            // Every component on the address is updated, not just the first, so each switch bit of
            // a shared register stays current. An event is raised only when update reports a
            // change and getState() returns 3.
            if (component.getAddress() == address && component.update(value) && getState() == 3) {
                sendEvent(component instanceof ComponentSet.TimerSetting ? 10207 : 10200, component);
            }
        }
    }

    @Override
    protected void onReport(int command, byte[] data) {
        // A report passes unless its command is 0x87 and its first data byte is missing from
        // codes; an empty codes list lets every 0x87 report through. With codes [1, 2], an 0x87
        // report starting with 0x05 is dropped.
        if (command != 0x87 || codes.isEmpty() || codes.contains(data[0] & 0xFF)) {
            super.onReport(command, data);
        }
    }

    @Override
    public void sendCommand(ComponentSet.Command command) {
        int[] data = new int[command.data.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = command.data[i];
        }
        send(command.code, data);
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // The parent always sees the mode. Only modes in the subclass's list are also written with
        // command 0x03 to register 4, as the high byte and then the mode itself: 258 gives 4, 1,
        // 258.
        if (modes.contains(mode)) {
            send(0x03, 4, mode >> 8, mode);
        }
    }

    protected boolean hasTimer() {
        // Bit 0 of the features byte from onInfo; hasExtraHeat reads bit 1, so features 3 sets
        // both.
        return (features & 0x01) != 0;
    }

    protected boolean hasExtraHeat() {
        return (features & 0x02) != 0;
    }

    public List<ComponentSet.Component> getComponents() {
        // Returns the live list that setUp assigned, not a copy; before setUp it is empty.
        return components;
    }

    @Override
    public int getComponentCount() {
        return componentCount;
    }

    public int getProfileType() {
        return profileType;
    }

    public int getAudioType() {
        return audioType;
    }

    public boolean isTimerOn() {
        for (ComponentSet.Component component : components) {
            if (component instanceof ComponentSet.TimerSetting && ((ComponentSet.TimerSetting) component).value > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isHeatingNow() {
        // Needs switch id 0 on and step id 0 above zero. isOn and getStep take the first matching
        // component and answer false and 0 when none exists, as before setUp.
        return isOn(0) && getStep(0) > 0;
    }

    public boolean isPairing() {
        return isOn(2);
    }

    private boolean isOn(int id) {
        for (ComponentSet.Component component : components) {
            if (component instanceof HeatSwitch && component.getId() == id) {
                return ((HeatSwitch) component).isOn();
            }
        }
        return false;
    }

    private int getStep(int id) {
        for (ComponentSet.Component component : components) {
            if (component instanceof HeatStep && component.getId() == id) {
                return ((HeatStep) component).getValue();
            }
        }
        return 0;
    }
}
