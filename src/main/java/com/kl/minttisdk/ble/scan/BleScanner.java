/*
 * Wraps the platform BluetoothLeScanner behind one process-wide instance built on the application
 * context. startScan always ends any earlier scan first. It then either reports failure straight
 * to the new callback, or records the callback, marks the scan running and posts a timeout on the
 * main looper. Results reach the callback until stopScan, the timeout or a scan failure clears it.
 * All state lives in mCallback, isScanning and the pending mStopRunnable, and stopScan is the one
 * place that undoes them.
 */
package com.kl.minttisdk.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kl.minttisdk.ble.BleUtils;
import com.kl.minttisdk.ble.callback.ScanResultCallback;

/**
 * BLE 扫描，一个进程一个实例。扫描在 BleUtils.DEFAULT_SCAN_TIME 后自动结束。
 */
public class BleScanner {

    private static BleScanner instance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mLeScanner;
    private ScanResultCallback mCallback;
    private boolean isScanning = false;

    /**
     * Held in a field so that removeCallbacks sees the very instance postDelayed queued. A fresh
     * this::stopScan would be a different object, and the queued timeout would stay.
     */
    private final Runnable mStopRunnable = this::stopScan;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mCallback != null) {
                mCallback.onScanResult(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Taken before stopScan, which clears mCallback, so that the failure still reaches the
            // caller.
            ScanResultCallback callback = mCallback;
            stopScan();
            if (callback != null) {
                callback.onScanFailed(errorCode);
            }
        }
    };

    private BleScanner(Context context) {
        // Only the application context is kept, so the singleton does not hold the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    public void startScan(ScanResultCallback callback) {
        stopScan();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing manager, a missing adapter or a switched-off adapter all leave mLeScanner null
        // and take the failure path.
        mLeScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (mLeScanner == null) {
            // The failure is reported synchronously. isScanning stays false and mCallback stays
            // unset, so a later stopScan does nothing.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        mCallback = callback;
        isScanning = true;
        mMainHandler.postDelayed(mStopRunnable, BleUtils.DEFAULT_SCAN_TIME);
        mLeScanner.startScan(mScanCallback);
    }

    public void stopScan() {
        // This runs even when no scan is on, so a timeout left over from an earlier scan can never
        // end a later one.
        mMainHandler.removeCallbacks(mStopRunnable);
        if (isScanning) {
            isScanning = false;
            mCallback = null;
            // Reached only after a successful start, since isScanning is set only once mLeScanner
            // is known to be non-null.
            mLeScanner.stopScan(mScanCallback);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }
}
