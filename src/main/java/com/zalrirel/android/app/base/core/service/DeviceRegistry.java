/*
 * Static holder shared by the service and the screens: a concurrent map of devices keyed by
 * address, and a list of listeners. Only classes in this package can broadcast to the listeners.
 */
package com.zalrirel.android.app.base.core.service;

import com.zalrirel.android.ble.core.device.BleDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices the service holds (address to device) and the screens that follow them.
 */
public final class DeviceRegistry {

    public interface Listener {
        void onDeviceAdded(BleDevice device);

        void onDeviceUpdated(BleDevice device, int event, Object extra);

        void onDeviceRemoved(BleDevice device);
    }

    /**
     * ConcurrentHashMap accepts no null keys or values, so a device without an address cannot be
     * stored.
     */
    private static final Map<String, BleDevice> DEVICES = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so each notify loop walks a snapshot and a listener may unregister itself
     * while being called.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private DeviceRegistry() {}

    public static Map<String, BleDevice> getDevices() {
        return DEVICES;
    }

    public static void register(Listener listener) {
        // Duplicates are found by equals, so a listener is called at most once per event.
        if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyAdded(BleDevice device) {
        for (Listener listener : LISTENERS) listener.onDeviceAdded(device);
    }

    static void notifyUpdated(BleDevice device, int event, Object extra) {
        for (Listener listener : LISTENERS) listener.onDeviceUpdated(device, event, extra);
    }

    static void notifyRemoved(BleDevice device) {
        for (Listener listener : LISTENERS) listener.onDeviceRemoved(device);
    }
}
