/*
 * BleScanner forwards each LE result here, and scanRecord is null when a result carries no record.
 */
package com.kl.minttisdk.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanResultCallback {

    //每个扫描到的广播
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    //扫描无法开始或系统报告失败
    void onScanFailed(int errorCode);
}
