/*
 * Builds and checks frames of the form 0x5A, length, command, data, checksum, where the checksum
 * is the XOR of every byte before it. encode wraps a command and its data into such a frame.
 * decode accepts only a frame whose header, length byte and checksum all agree, and returns the
 * command and data it carries.
 */
package com.zalrirel.android.ble.devices.connection.v3.profile;

import com.zalrirel.android.ble.core.profile.common.DeviceProfile;
import com.zalrirel.android.ble.core.profile.common.Payload;

import java.util.Arrays;

/**
 * The second frame format: 0x5A, length, command, data, then the XOR of all bytes before it.
 */
public abstract class Profile3Base extends DeviceProfile {

    @Override
    public Payload encode(int command, byte[] data) {
        // The four extra bytes are header, length, command and checksum, so two data bytes give a
        // six-byte frame.
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = 0x5A;
        // The length fits in one byte, so it holds data.length modulo 256.
        bytes[1] = (byte) data.length;
        bytes[2] = (byte) command;
        System.arraycopy(data, 0, bytes, 3, data.length);
        // The XOR covers bytes 0 through length-2, which leaves the checksum slot itself out of
        // its own sum.
        bytes[bytes.length - 1] = xor(bytes, bytes.length - 1);
        return new Payload(command, data, bytes);
    }

    @Override
    public Payload decode(byte[] bytes) {
        // Returns null for null input, a frame under four bytes, a wrong header, a length byte
        // that disagrees with the frame size, or a bad checksum.
        if (bytes == null || bytes.length < 4 || bytes[0] != 0x5A
                || (bytes[1] & 0xFF) != bytes.length - 4 || xor(bytes, bytes.length - 1) != bytes[bytes.length - 1]) {
            return null;
        }
        // The command is read unsigned, and the data runs from byte 3 up to the checksum but not
        // including it.
        return new Payload(bytes[2] & 0xFF, Arrays.copyOfRange(bytes, 3, bytes.length - 1), bytes);
    }

    private static byte xor(byte[] bytes, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= bytes[i];
        }
        return x;
    }
}
