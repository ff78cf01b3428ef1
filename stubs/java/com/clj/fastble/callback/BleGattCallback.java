/*
 * Working replacement of the BLE library com.clj.fastble, which no package registry here serves.
 * Written from the calls that BleUtils makes, over android.bluetooth; only those members exist.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/** Connection events of one device, delivered on the main looper. */
public abstract class BleGattCallback {

    /**
     * FastBle's BleGattCallback extends BluetoothGattCallback; this stub does not, so only these
     * four events reach it.
     */
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
