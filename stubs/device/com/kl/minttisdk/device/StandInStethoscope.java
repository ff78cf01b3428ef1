/*
 * Plain stand-in for the stethoscope, for the example and the tests: a simulated peripheral on
 * Robolectric's Bluetooth shadows, offering the device's GATT layout. It is not the device.
 */
package com.kl.minttisdk.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.kl.minttisdk.data.HandleHeartRate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Simulates the stethoscope as a peripheral on Robolectric's Bluetooth shadows. The constructor
 * builds a primary service and a battery service and hooks new GATT connections.
 * onNewGattConnection then swaps the client's callback for Device, which forwards every event to
 * the client and reacts to heart-rate and mode writes. Notifications reach the client only while
 * connected, and only after it has enabled the characteristic's client configuration descriptor.
 * Delayed work runs on the main looper as the test clock moves.
 */
public class StandInStethoscope {

    public static final UUID SERVICE = uuid("0001");
    public static final UUID AUDIO = uuid("0003");
    public static final UUID PARAMS = uuid("0004");
    public static final UUID HEART_RATE = uuid("0005");
    public static final UUID FIRMWARE = uuid("0007");
    public static final UUID MODE = uuid("0008");
    public static final UUID BATTERY_SERVICE = uuid("180f");
    public static final UUID BATTERY = uuid("2a19");
    private static final UUID CLIENT_CONFIG = uuid("2902");
    //设备参数就绪时读到的值
    private static final byte[] READY = {107, 111};
    private static final int SAMPLES_PER_PACKET = 60;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic audio;
    private final BluetoothGattCharacteristic params;
    private final BluetoothGattCharacteristic battery;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private boolean answering = true;
    private volatile int receivedHeartRate = -1;

    public StandInStethoscope(String address, String name, String firmware, int batteryLevel) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        audio = add(service, AUDIO, notify);
        params = add(service, PARAMS, read);
        params.setValue(READY);
        add(service, HEART_RATE, write);
        add(service, FIRMWARE, read).setValue(firmware.getBytes(StandardCharsets.UTF_8));
        add(service, MODE, write | notify);
        battery = add(batteryService, BATTERY, read | notify);
        battery.setValue(new byte[]{(byte) batteryLevel});
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Whether a connection to it is answered; one that is not never comes up. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The device's parameters read as not ready until this much time has passed. */
    public void readyAfter(long millis) {
        params.setValue(new byte[]{0, 0});
        main.postDelayed(() -> params.setValue(READY), millis);
    }

    /** A device whose firmware lacks this characteristic. */
    public void remove(UUID uuid) {
        service.getCharacteristics().remove(service.getCharacteristic(uuid));
        batteryService.getCharacteristics().remove(batteryService.getCharacteristic(uuid));
    }

    /** The last heart rate written to it, or -1. */
    public int getReceivedHeartRate() {
        return receivedHeartRate;
    }

    /** Reported by every running LE scan, and by those started later. */
    public void advertise(int rssi) {
        // The result is built with no ScanRecord, unlike a real advertisement, which arrives with
        // its advertised data. Running scans get it at once on the calling thread.
        ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void setBattery(int level) {
        battery.setValue(new byte[]{(byte) level});
        notifyClient(battery);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one raw packet on the audio characteristic, while its notification is on. */
    public void sendAudio(byte[] packet) {
        audio.setValue(packet);
        notifyClient(audio);
    }

    /**
     * Streams a heartbeat for the given time, in real-time 150-byte packets posted to the main
     * looper: 30 bytes of silent speaker data, then 60 microphone samples, 16-bit little-endian.
     */
    public void streamHeartbeat(int bpm, int seconds) {
        short[] samples = heartbeat(bpm, seconds);
        for (int p = 0; p + SAMPLES_PER_PACKET <= samples.length; p += SAMPLES_PER_PACKET) {
            byte[] packet = new byte[150];
            for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                packet[30 + 2 * i] = (byte) samples[p + i];
                packet[31 + 2 * i] = (byte) (samples[p + i] >> 8);
            }
            // Each packet is posted at its sample offset in milliseconds, so the second packet (p
            // = 60) goes out 60 * 1000 / SAMPLE_RATE ms after the first. The stream therefore
            // flows only as the main looper's clock is advanced.
            main.postDelayed(() -> sendAudio(packet), p * 1000L / HandleHeartRate.SAMPLE_RATE);
        }
    }

    /** Two short low-frequency thumps a beat, the second a third of a beat later and softer. */
    public static short[] heartbeat(int bpm, int seconds) {
        int rate = HandleHeartRate.SAMPLE_RATE;
        double period = rate * 60.0 / bpm;
        short[] samples = new short[seconds * rate];
        for (int i = 0; i < samples.length; i++) {
            double t = i % period;
            samples[i] = (short) (thump(t, rate) + 0.6 * thump(t - period / 3, rate));
        }
        return samples;
    }

    private static double thump(double t, int rate) {
        double length = 0.08 * rate;
        if (t < 0 || t >= length) {
            return 0;
        }
        return 8000 * Math.sin(2 * Math.PI * 50 * t / rate) * Math.sin(Math.PI * t / length);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Device());
        for (BluetoothGattService s : new BluetoothGattService[]{service, batteryService}) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        if (answering) {
            main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 50);
        }
    }

    /** Notifies the client, as a device does, only once it has turned the notification on. */
    private void notifyClient(BluetoothGattCharacteristic c) {
        BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
        if (client != null && shadowOf(gatt).isConnected()
                && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            client.onCharacteristicChanged(gatt, c, c.getValue().clone());
        }
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService s, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        return c;
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** The device side of the link: passes each event on to the client and acts on its writes. */
    private class Device extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            client.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            client.onCharacteristicWrite(g, c, status);
            // A write on a closed link never reaches the device.
            if (HEART_RATE.equals(c.getUuid()) && g == gatt && shadowOf(g).isConnected()) {
                receivedHeartRate = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (MODE.equals(c.getUuid())) {
                // A write to the mode characteristic is echoed back as a notification of the
                // characteristic's value 20 ms later, and only if the client has turned that
                // notification on.
                main.postDelayed(() -> notifyClient(c), 20);
            }
        }
    }
}
