package com.zalrirel.android.ble.core.device.gatt;

/**
 * A written GATT descriptor as a callback hands it on; the device only tells it from a
 * characteristic write.
 */
public class Descriptor {
}
