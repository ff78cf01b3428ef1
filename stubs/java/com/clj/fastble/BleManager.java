/*
 * Working replacement of the BLE library com.clj.fastble, which no package registry here serves.
 * Written from the calls that BleUtils makes, over android.bluetooth; only those members exist.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Keeps one record per device being connected or connected. Every callback is posted to the main
 * looper; a read, write or notify that gets no answer within the operate timeout fails.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private Application context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean log = true;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
        bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isSupportBle() {
        return bluetoothAdapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return new BleDevice(device);
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(bluetoothAdapter.getRemoteDevice(mac)), callback);
    }

    /**
     * Unlike FastBle, whose connect returns the BluetoothGatt and calls onConnectFail at once when
     * Bluetooth is off, this stub returns nothing and makes no Bluetooth-enabled check before
     * connectGatt.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        Link link = new Link(device, callback);
        links.put(device.getDevice().getAddress(), link);
        mainHandler.post(callback::onStartConnect);
        link.gatt = device.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        mainHandler.postDelayed(() -> {
            if (!link.connected) {
                link.end(BluetoothGatt.GATT_FAILURE, "connect timeout");
            }
        }, connectOverTime);
    }

    public void disconnect(BleDevice device) {
        Link link = link(device);
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void destroy() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    public boolean isConnected(String mac) {
        Link link = mac == null ? null : links.get(mac);
        return link != null && link.connected;
    }

    public boolean isConnected(BleDevice device) {
        return device != null && isConnected(device.getDevice().getAddress());
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Link link = link(device);
        return link == null ? null : link.gatt;
    }

    public void read(BleDevice device, String service, String characteristic, BleReadCallback callback) {
        start("read", device, service, characteristic, callback, (link, c) -> link.gatt.readCharacteristic(c));
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        start("write", device, service, characteristic, callback, (link, c) -> link.gatt.writeCharacteristic(c,
                data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS);
    }

    public void notify(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        start("notify", device, service, characteristic, callback, (link, c) -> {
            BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
            if (config == null || !link.gatt.setCharacteristicNotification(c, true)) {
                return false;
            }
            link.notifications.put(c.getUuid(), callback);
            return link.gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        });
    }

    public void stopNotify(BleDevice device, String service, String characteristic) {
        Link link = connectedLink(device);
        BluetoothGattCharacteristic c = find(link, service, characteristic);
        if (c != null && link.notifications.remove(c.getUuid()) != null) {
            link.gatt.setCharacteristicNotification(c, false);
            link.gatt.writeDescriptor(c.getDescriptor(CLIENT_CONFIG), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /** Starts a request on a characteristic of a connected device; it fails at once where there is none. */
    private void start(String operation, BleDevice device, String service, String characteristic, Object callback,
                       BiPredicate<Link, BluetoothGattCharacteristic> request) {
        Link link = connectedLink(device);
        BluetoothGattCharacteristic c = find(link, service, characteristic);
        if (c == null) {
            fail(callback, operation + ": characteristic " + characteristic + " not found");
        } else {
            link.begin(operation, c, callback);
            if (!request.test(link, c)) {
                link.failPending(operation, c, callback, "not started");
            }
        }
    }

    private Link link(BleDevice device) {
        return device == null ? null : links.get(device.getDevice().getAddress());
    }

    private Link connectedLink(BleDevice device) {
        Link link = link(device);
        return link != null && link.connected ? link : null;
    }

    private static BluetoothGattCharacteristic find(Link link, String service, String characteristic) {
        BluetoothGattService s = link == null ? null : link.gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private void fail(Object callback, String description) {
        log(description);
        final BleException exception = new BleException(description);
        mainHandler.post(() -> {
            if (callback instanceof BleReadCallback) {
                ((BleReadCallback) callback).onReadFailure(exception);
            } else if (callback instanceof BleWriteCallback) {
                ((BleWriteCallback) callback).onWriteFailure(exception);
            } else {
                ((BleNotifyCallback) callback).onNotifyFailure(exception);
            }
        });
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    /** One device's connection, and the GATT callback that serves it. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<String, Object> pending = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> notifications = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean active;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        /** Records a pending operation, bounded by the operate timeout. */
        void begin(String operation, BluetoothGattCharacteristic c, Object operationCallback) {
            pending.put(operation + c.getUuid(), operationCallback);
            mainHandler.postDelayed(() -> failPending(operation, c, operationCallback, "timeout"), operateTimeout);
        }

        void failPending(String operation, BluetoothGattCharacteristic c, Object operationCallback, String why) {
            if (pending.remove(operation + c.getUuid(), operationCallback)) {
                BleManager.this.fail(operationCallback, operation + " of " + c.getUuid() + " failed: " + why);
            }
        }

        /** Completes a pending operation with the GATT status; returns its callback on success. */
        Object complete(String operation, BluetoothGattCharacteristic c, int status) {
            Object operationCallback = pending.get(operation + c.getUuid());
            if (operationCallback != null && status != BluetoothGatt.GATT_SUCCESS) {
                failPending(operation, c, operationCallback, "status " + status);
                return null;
            }
            return operationCallback != null && pending.remove(operation + c.getUuid(), operationCallback)
                    ? operationCallback : null;
        }

        /** Ends the link once: a connect attempt fails, or an established link is lost. */
        void end(int status, String why) {
            if (!links.remove(device.getDevice().getAddress(), this)) {
                return;
            }
            log(device.getDevice().getAddress() + ": " + why + ", status " + status);
            gatt.close();
            if (connected) {
                connected = false;
                mainHandler.post(() -> callback.onDisConnected(active, device, gatt, status));
            } else {
                mainHandler.post(() -> callback.onConnectFail(device, new BleException(why + ", status " + status)));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                end(status, connected ? "disconnected" : "connect failed");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(status, "service discovery failed");
            } else if (!connected && links.get(device.getDevice().getAddress()) == this) {
                connected = true;
                mainHandler.post(() -> callback.onConnectSuccess(device, g, status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            BleReadCallback read = (BleReadCallback) complete("read", c, status);
            if (read != null) {
                mainHandler.post(() -> read.onReadSuccess(value));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BleWriteCallback write = (BleWriteCallback) complete("write", c, status);
            if (write != null) {
                final byte[] written = c.getValue();
                // This stub always reports one packet of one. FastBle by default splits data
                // longer than 20 bytes into packets and calls onWriteSuccess once per packet, with
                // that packet's index, the packet count and the bytes just written.
                mainHandler.post(() -> write.onWriteSuccess(1, 1, written));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BleNotifyCallback notify = (BleNotifyCallback) complete("notify", d.getCharacteristic(), status);
            if (notify != null) {
                mainHandler.post(notify::onNotifySuccess);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            BleNotifyCallback notify = notifications.get(c.getUuid());
            if (notify != null) {
                mainHandler.post(() -> notify.onCharacteristicChanged(value));
            }
        }
    }
}
