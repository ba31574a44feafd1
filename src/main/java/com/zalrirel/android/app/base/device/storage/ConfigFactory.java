/*
 * Storage contract the service uses: load all configs at start, save one per attached device, and
 * delete one on removal.
 */
package com.zalrirel.android.app.base.device.storage;

import java.util.List;

/**
 * Loads, saves and deletes the saved device configs.
 */
public interface ConfigFactory {
    List<DeviceConfig> loadAll();

    void save(DeviceConfig config);

    void delete(DeviceConfig config);
}
