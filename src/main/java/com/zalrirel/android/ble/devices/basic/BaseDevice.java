/*
 * Drives one heater's Bluetooth LE link as a message-driven state machine and keeps the heater's
 * reported registers. Messages come from the public calls and from Callback. A connection runs:
 * open GATT, discover services, find the write, notify and read characteristics, write the
 * notification descriptor, read and check the info frame, read registers 0 to 3, and enter ready
 * once all have answered. Outgoing frames pass through a queue so that only one GATT write is
 * outstanding at a time. Firmware images go out in chunks paced by the heater's acknowledgements.
 */
package com.zalrirel.android.ble.devices.basic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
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
import com.zalrirel.android.ble.devices.basic.profile.ProfileUuids;
import com.zalrirel.android.ble.devices.connection.profile.ProfileBase;
import com.zalrirel.android.log.AppLog;
import com.zalrirel.android.statemachine.State;
import com.zalrirel.android.statemachine.StateMachine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * A heater of the basic profile over GATT. Its connection runs through the states 0 idle, 1 link
 * lost, 2 connecting, 3 ready, 4 disconnecting and 5 disconnected; each change is sent as event
 * 10000. At connection it reads what the heater reports of itself, then its registers.
 */
public class BaseDevice extends StateMachine implements BleDevice {
    /**
     * Codes of the device's own requests. Callback's codes start at 101, so the two sets stay
     * apart.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_CLOSE = 2;
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Image bytes per firmware frame. Each frame also carries a 2-byte offset, so it holds up to
     * 14 data bytes.
     */
    private static final int CHUNK = 12;

    private Context context;
    private BluetoothDevice device;
    private String address;
    private String name;
    /**
     * Set from the info frame at connection; FirmwareStore builds its file name from it.
     */
    private String model = "";
    private int productType;
    /**
     * Last non-zero heat level. It is passed in by the saved-device constructor, so it survives
     * across restarts.
     */
    private int lastPower;
    private boolean autoConnect;
    private int bondState;
    private boolean waitingBond;
    private Callback callback;
    private DeviceListener listener;
    private DeviceProfile profile;
    private BluetoothGatt gatt;
    private Characteristic readCharacteristic;
    private Characteristic writeCharacteristic;
    private Characteristic notifyCharacteristic;
    /**
     * Encoded frames waiting to go out. writing stays true while one GATT write has not yet had
     * its callback.
     */
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    private boolean writing;
    /**
     * Register addresses asked for in setUp and not yet reported. While connecting, the device
     * moves to ready when this set becomes empty.
     */
    private final Set<Integer> pendingReads = new HashSet<>();
    private boolean connected;
    /**
     * Set from bit 0x04 of the info frame's fifth byte; updateFirmware only sends an image while
     * it is set.
     */
    private boolean updateMode;
    private byte[] image;
    /**
     * Count of image bytes already sent, which is also the offset of the next chunk.
     */
    private int sent;

    private boolean switchOn;
    private int heatLevel;
    private int timerSeconds;
    private boolean bluetoothControl;

    private boolean scan;
    private boolean enabled = true;
    private boolean notify = true;
    private boolean retry = true;
    private boolean paired;
    private int status;
    private int mode;
    private int rssi;
    private String key;
    private String secret;
    private String token;
    private String values;
    private String timestamp;

    private final DeviceState idle = new DeviceState(0);
    private final DeviceState linkLost = new DeviceState(1) {
        @Override
        public void enter() {
            closeGatt();
            // The reconnect is posted, not handled inline, so it runs after this enter has
            // finished and sent its state event. A released device, or one with retry off, stays
            // in state 1.
            if (autoConnect && retry && handler != null) {
                handler.obtainMessage(MSG_CONNECT).sendToTarget();
            }
            super.enter();
        }
    };
    private final DeviceState connecting = new DeviceState(2) {
        @Override
        public void enter() {
            // A device found while bonding waits here, and onScan opens the GATT once a later scan
            // reports the bond done. Devices that don't wait connect at once.
            if (!waitingBond || bondState == BluetoothDevice.BOND_BONDED) {
                openGatt();
            }
            super.enter();
        }

        @Override
        public void processMessage(Message message) {
            switch (message.what) {
                case MSG_CONNECT:
                    // The device is already connecting, so a repeated connect request is ignored.
                    break;
                case Callback.MSG_CONNECTION:
                    // arg2 is the new connection state; the status in arg1 is not looked at.
                    if (message.arg2 == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        discover();
                    } else {
                        connected = false;
                        transitionTo(linkLost);
                    }
                    break;
                case Callback.MSG_DISCOVERED:
                    // The discovery status is not checked; onDiscovered decides by whether the
                    // service is present.
                    onDiscovered();
                    break;
                default:
                    super.processMessage(message);
                    break;
            }
        }
    };
    private final DeviceState ready = new DeviceState(3);
    private final DeviceState disconnecting = new DeviceState(4) {
        @Override
        public void enter() {
            // Only a live link waits for a disconnect callback. Otherwise the move to 5 is posted,
            // so it happens after this enter returns.
            if (gatt != null && connected) {
                gatt.disconnect();
            } else {
                handler.post(() -> transitionTo(disconnected));
            }
            super.enter();
        }

        @Override
        public void processMessage(Message message) {
            // Every other message is dropped while disconnecting, including reads, writes,
            // notifications and connect requests.
            if (message.what == Callback.MSG_CONNECTION && message.arg2 == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                transitionTo(disconnected);
            }
        }
    };
    private final DeviceState disconnected = new DeviceState(5) {
        @Override
        public void enter() {
            // Closing releases the GATT client and clears the characteristics, so send() drops
            // commands from here on.
            closeGatt();
            super.enter();
        }
    };

    /**
     * A state of the connection; by default it connects on request from 0, 1 and 5, hands reads,
     * writes and notifications on, and takes a lost link to 1.
     */
    private class DeviceState implements State {
        final int id;

        DeviceState(int id) {
            this.id = id;
        }

        @Override
        public void enter() {
            // Event 10000 carries the id of the state just entered.
            sendEvent(10000, id);
        }

        @Override
        public void exit() {}

        @Override
        public void processMessage(Message message) {
            switch (message.what) {
                case MSG_CONNECT:
                    // Connect only starts from idle, link lost or disconnected; in ready it is
                    // ignored.
                    if (id == 0 || id == 1 || id == 5) {
                        transitionTo(connecting);
                    }
                    break;
                case MSG_CLOSE:
                    // Close acts only while connecting or ready; in any other state the link is
                    // already down or going down.
                    if (id == 2 || id == 3) {
                        transitionTo(disconnecting);
                    }
                    break;
                case Callback.MSG_CONNECTION:
                    // A dropped link while connecting or ready goes to link lost, which may
                    // reconnect.
                    if (message.arg2 == BluetoothProfile.STATE_DISCONNECTED && (id == 2 || id == 3)) {
                        connected = false;
                        transitionTo(linkLost);
                    }
                    break;
                case Callback.MSG_READ:
                    onRead((Characteristic) message.obj, null);
                    break;
                case Callback.MSG_WRITE:
                    onWrite((Characteristic) message.obj, null, message.arg1);
                    break;
                case Callback.MSG_DESCRIPTOR_WRITE:
                    onWrite(null, (Descriptor) message.obj, message.arg1);
                    break;
                case Callback.MSG_NOTIFY:
                    Characteristic characteristic = (Characteristic) message.obj;
                    // The profile decodes the notified value. A frame it cannot decode arrives as
                    // null, and onNotify drops it.
                    onNotify(characteristic, getDeviceProfile().decode(characteristic.getValue()));
                    break;
                default:
                    break;
            }
        }
    }

    /** Used by wrappers that forward every call; it has no handler. */
    protected BaseDevice() {}

    public BaseDevice(Context context, BluetoothDevice device, int state, boolean waitingBond, Looper looper,
                      boolean obtainCallback) {
        super(looper);
        // Built from a scan: it keeps the platform device and its bond state, and auto-connect
        // stays false until the caller sets it.
        this.context = context;
        this.device = device;
        this.address = device.getAddress();
        this.name = device.getName();
        this.bondState = state;
        this.waitingBond = waitingBond;
        init(obtainCallback);
    }

    public BaseDevice(Context context, String name, String address, int lastPower, boolean autoConnect,
                      Looper looper, boolean obtainCallback) {
        super(looper);
        // Built from saved data: there is no platform device yet, so openGatt looks the address up
        // through the adapter. Bond state starts at 0 and waitingBond at false.
        this.context = context;
        this.name = name;
        this.address = address;
        this.lastPower = lastPower;
        this.autoConnect = autoConnect;
        init(obtainCallback);
    }

    private void init(boolean obtainCallback) {
        // No listener is set yet at this point; the service sets one later through setListener.
        callback = new Callback(this, obtainCallback);
        transitionTo(idle);
    }

    /** The basic profile: the first frame format, and any heater is accepted. */
    private static class BasicProfile extends ProfileBase {
        @Override
        protected String getProfileName() {
            return "BasicProfile";
        }

        @Override
        protected List<Filter> getFilters() {
            // Three ".*" patterns, so accepts() is true for any model, vendor and version.
            return Collections.singletonList(new Filter(".*", ".*", ".*"));
        }
    }

    protected DeviceProfile getProfile() {
        // getDeviceProfile calls this once and caches the result; a subclass returns its own
        // profile here.
        return new BasicProfile();
    }

    /** The service, write, notify and read characteristic UUIDs of the profile. */
    protected UUID[] getProfileUuids() {
        // The order is fixed: onDiscovered reads index 0 as the service, 1 as write, 2 as notify
        // and 3 as read, so an override must keep it.
        return new UUID[] {ProfileUuids.SERVICE_UUID, ProfileUuids.WRITE_UUID, ProfileUuids.NOTIFY_UUID,
                ProfileUuids.READ_UUID};
    }

    private void openGatt() {
        if (device == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                return;
            }
            // A saved device gets its platform object from its address here, once.
            device = adapter.getRemoteDevice(address);
        }
        // Frames left over from an earlier link are dropped, so none goes out on the new one.
        writes.clear();
        writing = false;
        // Connects directly (autoConnect false) over LE, with the callback built in init or set by
        // setCallback.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    private void closeGatt() {
        connected = false;
        writes.clear();
        writing = false;
        // With the characteristics cleared, send() drops commands and onRead ignores reads until
        // the next discovery.
        readCharacteristic = writeCharacteristic = notifyCharacteristic = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private void onDiscovered() {
        UUID[] uuids = getProfileUuids();
        BluetoothGattService service = gatt == null ? null : gatt.getService(uuids[0]);
        // All three characteristics must exist; otherwise close() takes the device from 2 to
        // disconnecting.
        if (service == null || service.getCharacteristic(uuids[1]) == null
                || service.getCharacteristic(uuids[2]) == null || service.getCharacteristic(uuids[3]) == null) {
            AppLog.info(getLabel(), "service " + uuids[0] + " not found");
            close();
            return;
        }
        writeCharacteristic = new Characteristic(service.getCharacteristic(uuids[1]), null);
        notifyCharacteristic = new Characteristic(service.getCharacteristic(uuids[2]), null);
        readCharacteristic = new Characteristic(service.getCharacteristic(uuids[3]), null);
        // Setup goes on in onWrite once this descriptor write comes back.
        enableNotification(notify);
    }

    private void enableNotification(boolean enable) {
        BluetoothGattCharacteristic characteristic = notifyCharacteristic.getCharacteristic();
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_UUID);
        if (descriptor != null) {
            // The notify flag picks enable or disable, but the descriptor is written either way,
            // so setup goes on in both cases.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /** Reads the heater's report of itself; returns false when the profile does not accept it. */
    protected boolean onInfo(byte[] data) {
        // Layout: byte 0 is the product type, byte 4 holds flags, and from byte 7 come texts
        // separated by NUL: name, model, vendor, version. Bytes reading Hall, NUL, M2, NUL, V,
        // NUL, 3 split into [Hall, M2, V, 3]. The -1 keeps trailing empty parts, so an empty last
        // field still counts.
        String[] texts = new String(data, 7, data.length - 7, StandardCharsets.UTF_8).split("\0", -1);
        // At least four parts are needed; the three after the name go to the profile's filters.
        if (texts.length < 4 || !getDeviceProfile().accepts(texts[1], texts[2], texts[3])) {
            AppLog.info(getLabel(), "not accepted by " + getDeviceProfile() + ": " + Arrays.toString(texts));
            return false;
        }
        productType = data[0] & 0xFF;
        updateMode = (data[4] & 0x04) != 0;
        model = texts[1];
        // An empty name part keeps the current name.
        if (!texts[0].isEmpty()) {
            setName(texts[0]);
        }
        return true;
    }

    /** Asks for what the heater holds; the device is ready when every register has come back. */
    protected void setUp() {
        // Asks for registers 0 (switch), 1 (heat level), 2 (timer) and 3 (Bluetooth control), each
        // in its own frame.
        readRegisters(0, 1, 2, 3);
    }

    protected void readRegisters(Integer... addresses) {
        // Addresses are recorded before any frame is sent, so an early report cannot empty the set
        // while other registers are still to be asked for.
        pendingReads.addAll(Arrays.asList(addresses));
        for (int address : addresses) {
            send(0x02, address);
        }
    }

    /** Takes a register value that the heater reports. */
    protected void onRegister(int address, int value) {
        switch (address) {
            case 0:
                // Only bit 0 counts: 3 gives on, 2 gives off.
                switchOn = (value & 1) != 0;
                break;
            case 1:
                heatLevel = value;
                // A level of 0 leaves lastPower alone. With lastPower 2, the levels 3, 0, 3 send
                // event 10009 only for the first 3.
                if (value > 0 && value != lastPower) {
                    lastPower = value;
                    sendEvent(10009, null);
                }
                break;
            case 2:
                timerSeconds = value;
                break;
            case 3:
                boolean on = value != 0;
                if (on != bluetoothControl) {
                    bluetoothControl = on;
                    // The change is only sent when ready, so the first read while connecting
                    // updates the value silently.
                    if (getState() == 3) {
                        sendEvent(10603, on);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Takes one report of the heater. */
    protected void onReport(int command, byte[] data) {
        switch (command) {
            case 0x82:
                // Frame data is an address byte, then a big-endian 16-bit value. 01 00 05 sets
                // register 1 to 5, and 02 0E 10 sets the timer to 3600.
                int address = data[0] & 0xFF;
                onRegister(address, (data[1] & 0xFF) << 8 | (data[2] & 0xFF));
                // remove() is true only for an awaited address, so repeated or unasked reports
                // don't count. The last awaited report while connecting makes the device ready.
                if (pendingReads.remove(address) && pendingReads.isEmpty() && getState() == 2) {
                    transitionTo(ready);
                }
                break;
            case 0x86:
                // The byte is signed, so 0xFF is sent as -1.
                sendEvent(10600, (int) data[0]);
                break;
            case 0x87:
                // The byte is unsigned, so 0xFF is sent as 255.
                sendEvent(10601, data[0] & 0xFF);
                break;
            case 0x88:
                // Two bytes, big-endian and unsigned: 01 2C gives 300.
                sendEvent(10602, (data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                break;
            case 0xC0:
                sendEvent(10212, null);
                break;
            case 0xC1:
            case 0xC2:
                // Acknowledgements are ignored when no transfer is running, including after a
                // cancel or a failure.
                if (image == null) {
                    break;
                }
                // 0xC1 answers the start. A 0 in its first byte refuses the transfer; any other
                // value starts the first chunk, without a progress event.
                if (data[0] == 0 && command == 0xC1) {
                    failUpdate();
                } else if (command == 0xC2 && sent >= image.length) {
                    CRC32 crc = new CRC32();
                    crc.update(image);
                    long value = crc.getValue();
                    send(0x43, (int) (value >> 24), (int) (value >> 16), (int) (value >> 8), (int) value);
                } else {
                    if (command == 0xC2) {
                        // Progress is the fraction sent. For a 30-byte image, acks report 12/30 =
                        // 0.4 and 24/30 = 0.8, then the last 6 bytes go, and the next ack sends
                        // the CRC.
                        sendEvent(10005, (float) sent / image.length);
                    }
                    sendChunk();
                }
                break;
            case 0xC3:
                if (image != null) {
                    // 0xC3 ends the transfer. image is cleared first so later acks are ignored; a
                    // 1 means success and reports progress 1.0.
                    image = null;
                    if (data[0] == 1) {
                        sendEvent(10005, 1f);
                    } else {
                        failUpdate();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void sendChunk() {
        // A 30-byte image with sent at 24 gives length 6, and data 0, 24 followed by the six
        // bytes.
        int length = Math.min(CHUNK, image.length - sent);
        int[] data = new int[length + 2];
        // The offset goes in two big-endian bytes; it always fits, because images over 0xFFFF
        // bytes are refused.
        data[0] = sent >> 8;
        data[1] = sent;
        for (int i = 0; i < length; i++) {
            data[i + 2] = image[sent + i];
        }
        // sent moves on before the write completes; the next ack decides whether more follows.
        sent += length;
        send(0x42, data);
    }

    private void failUpdate() {
        image = null;
        // The transfer state is dropped before event 10001 with 20002 is sent.
        sendEvent(10001, 20002);
    }

    /** Sends one command frame; frames wait for the write before them. */
    protected void send(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each int keeps only its low 8 bits: 300 becomes 44, and -1 becomes 0xFF.
            bytes[i] = (byte) data[i];
        }
        // Before discovery, or after close, there is no write characteristic, and the frame is
        // dropped rather than kept.
        if (writeCharacteristic == null) {
            AppLog.d(getLabel(), "not connected, command " + command + " dropped");
            return;
        }
        // The profile wraps command and data into a frame; only the frame bytes are queued.
        writes.add(getDeviceProfile().encode(command, bytes).bytes);
        if (!writing) {
            writeNext();
        }
    }

    private void writeNext() {
        byte[] bytes = writes.poll();
        // With no frame or no GATT the chain stops and writing goes false, so the next send starts
        // it again. A frame polled while there is no GATT is lost.
        writing = bytes != null && gatt != null;
        if (writing) {
            BluetoothGattCharacteristic characteristic = writeCharacteristic.getCharacteristic();
            characteristic.setValue(bytes);
            // Write with response, so onCharacteristicWrite comes back and onWrite sends the next
            // frame.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void onRead(Characteristic characteristic, Descriptor descriptor) {
        // Reads only count while connecting, and only from the read characteristic.
        if (getState() != 2 || readCharacteristic == null
                || !characteristic.getUuid().equals(readCharacteristic.getUuid())) {
            return;
        }
        Payload payload = getDeviceProfile().decode(characteristic.getValue());
        // The first read must be an 0x81 frame with at least 7 data bytes that the profile
        // accepts; otherwise the connection is closed.
        if (payload == null || payload.command != 0x81 || payload.data.length < 7 || !onInfo(payload.data)) {
            close();
            return;
        }
        setUp();
    }

    public void onWrite(Characteristic characteristic, Descriptor descriptor, int status) {
        if (descriptor != null) {
            // The notification setup write triggers the info read, which is the next setup step.
            if (getState() == 2 && readCharacteristic != null) {
                gatt.readCharacteristic(readCharacteristic.getCharacteristic());
            }
        } else if (writing) {
            writeNext();
        }
    }

    public void onNotify(Characteristic characteristic, Payload payload) {
        if (payload != null) {
            onReport(payload.command, payload.data);
        }
    }

    /**
     * Synchronized so that direct callers, such as connect, close and Callback's non-posting path,
     * run processMessage one at a time.
     */
    public synchronized void handleMessage(Message msg) {
        processMessage(msg);
    }

    public void connect() {
        // Handled at once on the caller's thread. The handler only becomes the message's target;
        // nothing is queued.
        handleMessage(Message.obtain(handler, MSG_CONNECT));
    }

    public void resume() {
        // Only auto-connect devices connect on resume; reconnect and retry always ask for a
        // connection.
        if (autoConnect) {
            connect();
        }
    }

    public void reconnect() {
        connect();
    }

    public void retry() {
        connect();
    }

    public void pause() {
        close();
    }

    public void close() {
        handleMessage(Message.obtain(handler, MSG_CLOSE));
    }

    public void disconnect() {
        close();
    }

    public void discover() {
        if (gatt != null && connected) {
            gatt.discoverServices();
        }
    }

    public void release() {
        // The listener goes first, so the state change that follows is not reported. With
        // autoConnect off, link lost will not reconnect.
        listener = null;
        autoConnect = false;
        if (gatt != null && connected) {
            gatt.disconnect();
        }
        closeGatt();
        transitionTo(idle);
    }

    public void onScan(BluetoothDevice device, int state) {
        // A scan refreshes the platform device and the bond state, and a new advertised name
        // replaces the old one.
        this.device = device;
        this.bondState = state;
        String scannedName = device.getName();
        if (scannedName != null && !scannedName.equals(name)) {
            setName(scannedName);
        }
        // A connect that waited for the bond, with no GATT yet, opens it now that the bond is
        // done.
        if (getState() == 2 && gatt == null && state == BluetoothDevice.BOND_BONDED) {
            openGatt();
        }
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public void updateFirmware(byte[] image) {
        // The length travels in two bytes, so an image must be 1 to 65535 bytes long. 1000 bytes
        // are announced as 0x03, 0xE8.
        if (image == null || image.length == 0 || image.length > 0xFFFF) {
            failUpdate();
        } else if (!updateMode) {
            // Outside update mode, 0x40 is sent and the image is not kept. updateMode is only read
            // from the info frame, so the call must be made again after a connection reports the
            // mode.
            send(0x40);
        } else {
            this.image = image;
            sent = 0;
            send(0x41, image.length >> 8, image.length);
        }
    }

    public void updateFirmwareFromUri(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A null stream, or a read of 0 bytes, ends the loop. An empty result then fails in
            // updateFirmware.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            updateFirmware(out.toByteArray());
        } catch (IOException e) {
            AppLog.info(getLabel(), "cannot read " + uri + ": " + e);
            failUpdate();
        }
    }

    public void cancelFirmwareUpdate() {
        if (image != null) {
            // image is cleared before 0x44 is sent, so acks arriving after the cancel are ignored.
            image = null;
            send(0x44);
        }
    }

    public void setHeatSwitch(boolean on) {
        // Command 0x04 with register 0 and a 16-bit value of 0 or 1.
        send(0x04, 0, 0, on ? 1 : 0);
    }

    public void setHeatLevel(int level) {
        // Command 0x03 writes a register: the address, then the value big-endian. Level 300 goes
        // as 1, 1, 44.
        send(0x03, 1, level >> 8, level);
    }

    public void setTimerSeconds(int seconds) {
        // The same register write for register 2. 3600 seconds goes as 2, 14, 16, and values above
        // 65535 lose their high bits.
        send(0x03, 2, seconds >> 8, seconds);
    }

    public void setBluetoothControlEnabled(boolean enabled) {
        send(0x03, 3, 0, enabled ? 1 : 0);
    }

    public boolean isBluetoothControlEnabled() {
        return bluetoothControl;
    }

    public void sendFlag(int flag, boolean immediate) {
        // When immediate is set, or there is no handler to post to, the event goes out on the
        // calling thread; otherwise it goes later on the handler's looper.
        if (immediate || handler == null) {
            sendEvent(flag, null);
        } else {
            handler.post(() -> sendEvent(flag, null));
        }
    }

    public void sendEvent(int event, Object data) {
        // The listener is read once into a local, so a release on another thread between the check
        // and the call cannot leave a null to call.
        DeviceListener current = listener;
        if (current != null) {
            current.onEvent(this, event, data);
        }
    }

    public void setName(String name) {
        // Null or unchanged names send nothing. A change sends 10003 with the name, then 10009.
        if (name != null && !name.equals(this.name)) {
            this.name = name;
            sendEvent(10003, name);
            sendEvent(10009, null);
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        if (this.autoConnect != autoConnect) {
            this.autoConnect = autoConnect;
            sendEvent(10009, null);
        }
    }

    public void setNotify(boolean notify) {
        // Only read at discovery, so a change applies from the next connection.
        this.notify = notify;
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRetry(boolean retry) {
        // Read in link lost, where false stops the automatic reconnect.
        this.retry = retry;
    }

    public void setValues(String values, String timestamp) {
        this.values = values;
        this.timestamp = timestamp;
    }

    public String getId() {
        return getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getModel() {
        return model;
    }

    protected String getLabel() {
        return "BaseDevice[" + address + "]";
    }

    public int getState() {
        // Returns 0 before any state is current.
        return currentState == null ? 0 : ((DeviceState) currentState).id;
    }

    public int getProductType() {
        return productType;
    }

    public int getLastPower() {
        return lastPower;
    }

    public int getHeatLevel() {
        return heatLevel;
    }

    public int getTimerSeconds() {
        return timerSeconds;
    }

    public int getMaxMinutes() {
        // The timer is a 16-bit count of seconds: 65535 / 60 gives 1092 minutes.
        return 0xFFFF / 60;
    }

    public int getComponentCount() {
        return 0;
    }

    public int getRssi() {
        return rssi;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return secret;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isAvailable() {
        return getState() == 3;
    }

    public boolean isReady() {
        return getState() == 3;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public boolean isHeating() {
        return switchOn && heatLevel > 0;
    }

    public boolean isHeatingUp() {
        return isHeating();
    }

    public boolean isBusy() {
        return timerSeconds > 0;
    }

    public boolean isTimerRunning() {
        return timerSeconds > 0;
    }

    public boolean isSwitchable() {
        return enabled;
    }

    public boolean isPowered() {
        return switchOn;
    }

    public boolean isOffline() {
        return getState() != 3;
    }

    public boolean isLocked() {
        return isBonding();
    }

    public boolean isBonding() {
        return bondState == BluetoothDevice.BOND_BONDING;
    }

    public boolean isBonded() {
        // The paired flag counts as bonded even when the platform says the device is not bonded.
        return paired || bondState == BluetoothDevice.BOND_BONDED;
    }

    public boolean isScanning() {
        return scan;
    }

    public boolean isBusyWriting() {
        return writing;
    }

    public DeviceProfile getDeviceProfile() {
        if (profile == null) {
            // Built on first use and kept, so getProfile runs once per device.
            profile = getProfile();
        }
        return profile;
    }

    public DeviceListener getListener() {
        return listener;
    }

    public Handler getHandler() {
        return handler;
    }

    public Context getContext() {
        return context;
    }

    public Callback getCallback() {
        return callback;
    }

    public Characteristic getReadCharacteristic() {
        return readCharacteristic;
    }

    public Characteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public Characteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
