/*
 * Receives each rate HandleHeartRate computes, and only rates above zero.
 */
package com.kl.minttisdk.ble.callback;

public interface IHeartRateListener {

    //心率，每分钟次数
    void onHeartRate(int heartRate);
}
