/*
 * Gathers the building blocks of a component heater: components that each mirror one heater
 * register and push their settings through a bound Sender, a timer setting, timer slots, and
 * commands whose int arguments are packed into bytes. A component sends nothing until bind gives
 * it a Sender, and update is the only way register reports reach it.
 */
package com.zalrirel.android.ble.devices.component;

/**
 * The parts a component heater is built from: components that mirror one register of the heater,
 * the timer setting, the timer slots and the commands sent to it.
 */
public final class ComponentSet {

    private ComponentSet() {}

    /** Where a component sends what it is set to. */
    public interface Sender {
        void sendCommand(Command command);
    }

    public abstract static class Component {
        protected final int id;
        protected final int address;
        protected Sender sender;

        protected Component(int id, int address) {
            this.id = id;
            this.address = address;
        }

        public int getId() {
            return id;
        }

        public int getAddress() {
            return address;
        }

        public void bind(Sender sender) {
            this.sender = sender;
        }

        protected void send(Command command) {
            // With no Sender bound yet, the command is dropped silently, not queued.
            if (sender != null) {
                sender.sendCommand(command);
            }
        }

        /** Takes the register value that the heater reports; true when the component changed. */
        public abstract boolean update(int registerValue);
    }

    /** The heater's countdown: value in seconds, set on one timer step. */
    public static class TimerSetting extends Component {
        public int value;
        private int step;

        public TimerSetting(int id, int address) {
            super(id, address);
        }

        public void set(int value, int step) {
            this.step = step;
            send(message(value));
        }

        public Command toMessage() {
            return message(value);
        }

        private Command message(int value) {
            // Data is the step, then the value's high and low byte: 300 seconds gives step, 0x01,
            // 0x2C. The step stays 0 until set stores one.
            return new Command(0x05, step, value >> 8, value);
        }

        @Override
        public boolean update(int registerValue) {
            // Only a register report changes value, so after set it keeps the old value until the
            // heater reports back.
            boolean changed = value != registerValue;
            value = registerValue;
            return changed;
        }
    }

    /** Binds a heat level to a timer step on the heater. */
    public static class Slot {
        protected final int id;
        protected final int level;
        protected final int step;

        public Slot(int id, int level, int step) {
            this.id = id;
            this.level = level;
            this.step = step;
        }

        public Command toMessage() {
            // Data is id, level and step, each cut to one byte by Command.
            return new Command(0x06, id, level, step);
        }
    }

    /** One command with its data bytes. */
    public static class Command {
        public final int code;
        public final byte[] data;

        public Command(int code, int... data) {
            this.code = code;
            this.data = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // Only the low 8 bits of each int survive, so 300 becomes 0x2C; callers split
                // wider values themselves with >> 8.
                this.data[i] = (byte) data[i];
            }
        }
    }
}
