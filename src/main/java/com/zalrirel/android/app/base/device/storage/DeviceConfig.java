package com.zalrirel.android.app.base.device.storage;

/**
 * What a device keeps across restarts; each product defines its own record.
 */
public interface DeviceConfig {
}
