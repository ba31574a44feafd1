package com.zalrirel.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the real heater device: it plays the heater on the other end of Robolectric's
 * Bluetooth shadows (it is not part of the app). One class serves the three profiles: 1 (basic,
 * service fff0, frame format A), 2 (ffe0, format A) and 3 (ffd0, format B). It advertises through
 * the LE scanner shadow, accepts the GATT connection, offers its profile's service, answers each
 * frame written to it from its own state (registers, firmware version, update mode) and notifies
 * what it holds. The constructor installs it on the device, so the app can connect at once.
 */
public class StandInHeater {
	public static final UUID CCC = uuid(0x2902);

	public final int profile;
	public final String address;
	public final BluetoothDevice device;

	/** What the heater reports of itself in its INFO frame (read whenever the app reads). */
	public String name, model, vendor = "CHANGZHOU-SOUND-DRAGON-FW", version = "1.0";
	public int productType, firmwareVersion = 7, componentCount = 3, slotCount = 1, audioType = 1, profileType = 1;
	public boolean timer = true, extraHeat = true, updateMode;
	public int rssi = -60;

	/** What the app sent: every command byte in order, and the slots (id -> {level, step}). */
	public final List<Integer> commands = new ArrayList<>();
	public final Map<Integer, int[]> slots = new TreeMap<>();

	private final int[] regs = new int[7];
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic writeChar, notifyChar;
	private boolean connected, notifying, restart;
	private byte[] image;
	private int received;

	public StandInHeater(int profile, String address) {
		if (profile < 1 || profile > 3)
			throw new IllegalArgumentException("profile " + profile);
		this.profile = profile;
		this.address = address;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		name = "Heater-" + address.substring(address.length() - 2);
		model = "HT-" + profile;
		productType = profile == 1 ? 1 : 3;
		regs[6] = 60;
		install();
	}

	public static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** 0xfff0, 0xffe0 or 0xffd0; the characteristics are base + 1 (write), + 2 (notify), + 3 (read). */
	public UUID serviceUuid() {
		return uuid(base());
	}

	/** Advertises once: kept for the app's next startScan and handed to the scans already running. */
	public ScanResult advertise() {
		shadowOf(device).setName(name);
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		adv.write(new byte[] {2, 0x01, 0x06}, 0, 3);
		int u = base();
		adv.write(new byte[] {3, 0x03, (byte) u, (byte) (u >> 8)}, 0, 4);
		adv.write(n.length + 1);
		adv.write(0x09);
		adv.write(n, 0, n.length);
		ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
				SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		scanner.addScanResult(r);
		for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
			if (p.scanCallback() == null)
				continue;
			boolean match = p.scanFilters().isEmpty();
			for (ScanFilter f : p.scanFilters())
				match |= f.matches(r);
			if (match)
				p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
		}
		return r;
	}

	/** Makes the heater answer connectGatt on its device (done by the constructor). */
	public void install() {
		shadowOf(device).setGattConnectionInterceptor(g -> {
			BluetoothGattService service = new BluetoothGattService(serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid(base() + 1),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(base() + 2),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			notify.addDescriptor(new BluetoothGattDescriptor(CCC,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			// the read characteristic always holds the current INFO frame
			BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid(base() + 3),
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
				// A plain BluetoothGattCharacteristic returns the bytes last given to setValue.
				// This one ignores any stored value and builds a fresh INFO frame from the current
				// fields on every getValue call.
				@Override
				public byte[] getValue() {
					return frame(0x81, info());
				}
			};
			service.addCharacteristic(write);
			service.addCharacteristic(notify);
			service.addCharacteristic(read);
			ShadowBluetoothGatt sg = shadowOf(g);
			sg.addDiscoverableService(service);
			sg.allowCharacteristicNotification(notify);
			gatt = g;
			app = sg.getGattCallback();
			writeChar = write;
			notifyChar = notify;
			sg.setGattCallback(new Link(g, app));
			sg.notifyConnection(address);
		});
	}

	/** The heater goes away: the app sees the link lost. */
	public void dropLink() {
		if (gatt != null)
			shadowOf(gatt).notifyDisconnection(address);
	}

	public boolean isConnected() {
		return connected;
	}

	public int register(int addr) {
		return regs[addr];
	}

	/** A change made on the heater itself (its own buttons): stored and reported as REG. */
	public void set(int addr, int value) {
		regs[addr] = value & 0xFFFF;
		reg(addr);
	}

	/** A spontaneous report, e.g. 0x86 temperature [t], 0x87 fault [code], 0x88 power [hi, lo]. */
	public void report(int cmd, int... data) {
		byte[] d = new byte[data.length];
		for (int i = 0; i < d.length; i++)
			d[i] = (byte) data[i];
		send(cmd, d);
	}

	private int base() {
		return 0xfff0 - 0x10 * (profile - 1);
	}

	private byte[] info() {
		int features = (timer ? 1 : 0) | (extraHeat ? 2 : 0) | (updateMode ? 4 : 0);
		byte[] text = (name + "\0" + model + "\0" + vendor + "\0" + version).getBytes(StandardCharsets.UTF_8);
		byte[] d = Arrays.copyOf(new byte[] {(byte) productType, (byte) firmwareVersion, (byte) componentCount,
				(byte) slotCount, (byte) features, (byte) audioType, (byte) profileType}, 7 + text.length);
		System.arraycopy(text, 0, d, 7, text.length);
		return d;
	}

	/** Format A: [A5, cmd, len, data, sum]; format B (profile 3): [5A, len, cmd, data, xor]. */
	private byte[] frame(int cmd, byte[] data) {
		int n = data.length;
		byte[] f = new byte[n + 4];
		boolean b = profile == 3;
		f[0] = (byte) (b ? 0x5A : 0xA5);
		f[b ? 2 : 1] = (byte) cmd;
		f[b ? 1 : 2] = (byte) n;
		System.arraycopy(data, 0, f, 3, n);
		int c = 0;
		for (int i = 0; i < n + 3; i++)
			c = b ? c ^ f[i] : c + f[i];
		f[n + 3] = (byte) c;
		return f;
	}

	private void send(int cmd, byte... data) {
		if (!connected || !notifying)
			return;
		byte[] f = frame(cmd, data);
		notifyChar.setValue(f);
		app.onCharacteristicChanged(gatt, notifyChar, f);
	}

	private void reg(int addr) {
		send(0x82, (byte) addr, (byte) (regs[addr] >> 8), (byte) regs[addr]);
	}

	/** Takes one written frame; a frame with a wrong length or check byte is ignored. */
	private void receive(byte[] f) {
		boolean b = profile == 3;
		if (f == null || f.length < 4 || (f[0] & 0xFF) != (b ? 0x5A : 0xA5))
			return;
		int n = f[b ? 1 : 2] & 0xFF, cmd = f[b ? 2 : 1] & 0xFF;
		if (f.length != n + 4 || !Arrays.equals(frame(cmd, Arrays.copyOfRange(f, 3, 3 + n)), f))
			return;
		int[] d = new int[n];
		for (int i = 0; i < n; i++)
			d[i] = f[3 + i] & 0xFF;
		commands.add(cmd);
		handle(cmd, d, Arrays.copyOfRange(f, 3, 3 + n));
	}

	private void handle(int cmd, int[] d, byte[] raw) {
		int n = d.length;
		switch (cmd) {
		case 0x02: // READ_REG [addr]
			if (n == 1 && d[0] < regs.length)
				reg(d[0]);
			break;
		case 0x03: // WRITE_REG [addr, hi, lo]
			if (n == 3 && d[0] < regs.length) {
				int v = d[1] << 8 | d[2];
				if (d[0] == 1)
					v = Math.min(v, profile == 1 ? 10 : componentCount - 1);
				regs[d[0]] = v;
				reg(d[0]);
			}
			break;
		case 0x04: // WRITE_BIT [addr, bit, on]
			if (n == 3 && d[0] < regs.length && d[1] < 16) {
				regs[d[0]] = d[2] != 0 ? regs[d[0]] | 1 << d[1] : regs[d[0]] & ~(1 << d[1]);
				reg(d[0]);
			}
			break;
		case 0x05: // TIMER [step, hi, lo]
			if (n == 3) {
				if (d[0] < slotCount)
					regs[2] = d[1] << 8 | d[2];
				reg(2);
			}
			break;
		case 0x06: // SLOT [id, level, step]
			if (n == 3)
				slots.put(d[0], new int[] {d[1], d[2]});
			break;
		case 0x11: // INDICATOR
			regs[5] = 1;
			reg(5);
			break;
		case 0x40: // ENTER_UPDATE: answer, then restart in update mode
			send(0xC0);
			updateMode = true;
			restart = true;
			break;
		case 0x41: { // BEGIN [size hi, size lo]
			int size = n == 2 ? d[0] << 8 | d[1] : 0;
			boolean ok = updateMode && size > 0;
			image = ok ? new byte[size] : null;
			received = 0;
			send(0xC1, (byte) (ok ? 1 : 0));
			break;
		}
		case 0x42: // DATA [offset hi, offset lo, bytes]: taken in order
			if (n >= 2 && image != null && (d[0] << 8 | d[1]) == received && received + n - 2 <= image.length) {
				System.arraycopy(raw, 2, image, received, n - 2);
				received += n - 2;
			}
			send(0xC2, (byte) (received >> 8), (byte) received);
			break;
		case 0x43: { // END [crc32 big-endian]
			boolean ok = false;
			if (n == 4 && image != null && received == image.length) {
				CRC32 crc = new CRC32();
				crc.update(image);
				ok = crc.getValue() == ((long) d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3]);
			}
			send(0xC3, (byte) (ok ? 1 : 0));
			if (ok) {
				firmwareVersion = image[0] & 0xFF;
				updateMode = false;
				image = null;
				restart = true;
			}
			break;
		}
		case 0x44: // ABORT
			image = null;
			received = 0;
			break;
		default:
			break;
		}
	}

	/** The app's callback as the shadow calls it: writes reach the heater first, all else passes. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGatt g;
		private final BluetoothGattCallback a;

		Link(BluetoothGatt g, BluetoothGattCallback a) {
			this.g = g;
			this.a = a;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (g == StandInHeater.this.gatt) {
				connected = newState == BluetoothProfile.STATE_CONNECTED;
				notifying = false;
			}
			a.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			boolean mine = g == StandInHeater.this.gatt && c == writeChar;
			if (mine)
				receive(c.getValue());
			a.onCharacteristicWrite(gatt, c, status);
			if (mine && restart) {
				restart = false;
				dropLink();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (g == StandInHeater.this.gatt && d.getCharacteristic() == notifyChar && CCC.equals(d.getUuid()))
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			a.onDescriptorWrite(gatt, d, status);
		}

		@Override public void onServicesDiscovered(BluetoothGatt gatt, int status) { a.onServicesDiscovered(gatt, status); }
		@Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) { a.onCharacteristicRead(gatt, c, value, status); }
	}
}
