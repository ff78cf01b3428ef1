/*
 * Working replacement of the BLE library com.clj.fastble, which no package registry here serves.
 * Written from the calls that BleUtils makes, over android.bluetooth; only those members exist.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
