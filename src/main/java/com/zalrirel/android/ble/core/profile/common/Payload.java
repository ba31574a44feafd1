/*
 * Holds one frame: bytes is the whole frame as sent or received; command and data are the parts
 * the profile found in it.
 */
package com.zalrirel.android.ble.core.profile.common;

/**
 * The bytes of one frame, with the command and the data it carries.
 */
public class Payload {
    public final int command;
    public final byte[] data;
    public final byte[] bytes;

    public Payload(int command, byte[] data, byte[] bytes) {
        this.command = command;
        this.data = data;
        this.bytes = bytes;
    }
}
