/*
 * Working replacement of the BLE library com.clj.fastble, which no package registry here serves.
 * Written from the calls that BleUtils makes, over android.bluetooth; only those members exist.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
