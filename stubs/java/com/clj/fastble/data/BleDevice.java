/*
 * Working replacement of the BLE library com.clj.fastble, which no package registry here serves.
 * Written from the calls that BleUtils makes, over android.bluetooth; only those members exist.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
