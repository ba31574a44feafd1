/*
 * Turns a command and its data into a framed Payload and back again; decode returns null for any
 * frame that fails a check, so callers must test for null.
 */
package com.zalrirel.android.ble.devices.connection.profile;

import com.zalrirel.android.ble.core.profile.common.DeviceProfile;
import com.zalrirel.android.ble.core.profile.common.Payload;

import java.util.Arrays;

/**
 * The first frame format: 0xA5, command, length, data, then the low byte of the sum of all bytes
 * before it.
 */
public abstract class ProfileBase extends DeviceProfile {

    @Override
    public Payload encode(int command, byte[] data) {
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = (byte) 0xA5;
        bytes[1] = (byte) command;
        bytes[2] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 3, data.length);
        // For command 0x03 with data 01 02 the frame is A5 03 02 01 02 AD, since 165 + 3 + 2 + 1 +
        // 2 = 173 = 0xAD.
        bytes[bytes.length - 1] = sum(bytes, bytes.length - 1);
        return new Payload(command, data, bytes);
    }

    @Override
    public Payload decode(byte[] bytes) {
        // Rejects a missing or short frame, a wrong start byte, a length byte that differs from
        // the data size, or a bad checksum.
        if (bytes == null || bytes.length < 4 || bytes[0] != (byte) 0xA5
                || (bytes[2] & 0xFF) != bytes.length - 4 || sum(bytes, bytes.length - 1) != bytes[bytes.length - 1]) {
            return null;
        }
        return new Payload(bytes[1] & 0xFF, Arrays.copyOfRange(bytes, 3, bytes.length - 1), bytes);
    }

    private static byte sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }
}
