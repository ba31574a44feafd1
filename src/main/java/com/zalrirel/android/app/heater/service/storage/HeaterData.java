/*
 * Holds one heater's saved settings as an immutable record that the storage layer builds from
 * database rows and writes back; toString gives a one-line form for log messages.
 */
package com.zalrirel.android.app.heater.service.storage;

import com.zalrirel.android.app.base.device.storage.DeviceConfig;

public class HeaterData implements DeviceConfig {
    public enum HeaterType {
        DEFAULT,
        HEATER_2,
        HEATER_3
    }

    public final String name; // 设备名称
    public final String address; // 设备MAC地址
    public final HeaterType type; // Heater 的型号
    public final int lastPower; // 上一次加热功率
    public final boolean autoConnect; // 是否自动连接

    public HeaterData(String name, String address, String type, int lastPower, boolean autoConnect) {
        this.name = name;
        this.address = address;
        // valueOf needs the exact, case-sensitive constant name, so a stored "heater_2" throws
        // IllegalArgumentException and a null type throws NullPointerException.
        this.type = HeaterType.valueOf(type);
        this.lastPower = lastPower;
        this.autoConnect = autoConnect;
    }

    @Override
    public String toString() {
        return "HeaterData(" + name + ", " + address + ", " + type + ", " + lastPower + ", " + autoConnect + ")";
    }
}
