/*
 * Receives the firmware characteristic's text requested through BleUtils.readFirmInfo.
 */
package com.kl.minttisdk.ble.callback;

public interface FirmInfoCallback {

    void onFirmInfoRead(String firmInfo);
}
