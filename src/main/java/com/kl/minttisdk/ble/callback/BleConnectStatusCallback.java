/*
 * Implemented by the app and passed to BleUtils.connect. The tests expect onStartConnect first,
 * and onDisConnected's flag true when the app ends the link and false when the device drops it.
 */
package com.kl.minttisdk.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

/**
 * Connection progress of one device, handed in with BleUtils.connect(...). After onConnectSuccess
 * the post-connect chain ends in onUpdateParamsSuccess() or onUpdateParamsFail().
 */
public interface BleConnectStatusCallback {

    void onStartConnect();

    void onConnectFail(BleDevice bleDevice, String description);

    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActiveDisConnected, BluetoothDevice device, BluetoothGatt gatt, int status);

    void onUpdateParamsSuccess();

    void onUpdateParamsFail();
}
