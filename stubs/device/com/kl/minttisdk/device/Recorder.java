/*
 * Helper beside the stand-in stethoscope, for the example and the tests: an app's callbacks that
 * record (and may print) what the SDK reports. Audio is counted in samples, not recorded.
 */
package com.kl.minttisdk.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.kl.minttisdk.ble.callback.BleConnectStatusCallback;
import com.kl.minttisdk.ble.callback.BleDataCallback;
import com.kl.minttisdk.ble.callback.FirmInfoCallback;
import com.kl.minttisdk.ble.callback.ScanResultCallback;
import com.kl.minttisdk.ble.constant.EchoMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the SDK's scan, connection, data and firmware callbacks for tests and the example.
 * Each non-audio callback appends a text event to a thread-safe list, and also prints it when
 * print is true, and has() matches those events by prefix. The audio callbacks only add their
 * array lengths to mic, spk and result, and found keeps the last scanned device.
 */
public class Recorder implements ScanResultCallback, BleConnectStatusCallback, BleDataCallback, FirmInfoCallback {

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final AtomicInteger mic = new AtomicInteger();
    public final AtomicInteger spk = new AtomicInteger();
    public final AtomicInteger result = new AtomicInteger();
    public volatile BluetoothDevice found;
    private final boolean print;

    public Recorder(boolean print) {
        this.print = print;
    }

    /** Whether an event starting with this text was reported. */
    public boolean has(String event) {
        return events.stream().anyMatch(e -> e.startsWith(event));
    }

    private void event(String event) {
        events.add(event);
        if (print) {
            System.out.println(event);
        }
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        found = device;
        event("onScanResult " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
    }

    @Override
    public void onScanFailed(int errorCode) {
        event("onScanFailed " + errorCode);
    }

    @Override
    public void onStartConnect() {
        event("onStartConnect");
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, String description) {
        event("onConnectFail " + description);
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        event("onConnectSuccess " + bleDevice.getDevice().getAddress());
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BluetoothDevice device, BluetoothGatt gatt, int status) {
        event("onDisConnected " + isActiveDisConnected);
    }

    @Override
    public void onUpdateParamsSuccess() {
        event("onUpdateParamsSuccess");
    }

    @Override
    public void onUpdateParamsFail() {
        event("onUpdateParamsFail");
    }

    @Override
    public void onError(String message) {
        event("onError " + message);
    }

    @Override
    public void onPowerNotify(int power) {
        event("onPowerNotify " + power);
    }

    @Override
    public void onModeSwitch(EchoMode echoMode) {
        event("onModeSwitch " + echoMode);
    }

    @Override
    public void onResultData(short[] data) {
        result.addAndGet(data.length);
    }

    @Override
    public void onSpkData(short[] data) {
        spk.addAndGet(data.length);
    }

    @Override
    public void onMicData(short[] data) {
        mic.addAndGet(data.length);
    }

    @Override
    public void onHeartRate(int heartRate) {
        event("onHeartRate " + heartRate);
    }

    @Override
    public void onFirmInfoRead(String firmInfo) {
        event("onFirmInfoRead " + firmInfo);
    }
}
