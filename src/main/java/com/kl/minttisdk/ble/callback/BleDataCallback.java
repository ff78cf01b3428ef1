/*
 * Receives what BleUtils reports once connected. The tests expect the three audio methods to get
 * decoded sample arrays per packet, and onHeartRate to get beats a minute.
 */
package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.constant.EchoMode;

/**
 * Data of the connected stethoscope, set with BleUtils.setBleDataCallback(...).
 */
public interface BleDataCallback {

    void onError(String message);

    //电量，电量特征值的第一个字节
    void onPowerNotify(int power);

    void onModeSwitch(EchoMode echoMode);

    //回声消除与自动增益后的数据
    void onResultData(short[] data);

    void onSpkData(short[] data);

    void onMicData(short[] data);

    void onHeartRate(int heartRate);
}
