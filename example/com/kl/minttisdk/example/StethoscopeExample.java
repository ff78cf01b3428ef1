/*
 * Drives the whole app-side flow in one JUnit test under Robolectric, with Recorder as the app's
 * callbacks and StandInStethoscope as the peripheral. Every SDK call is followed by idleUntil or
 * idleFor, which move the main looper's clock so that posted work and delayed packets run. The
 * calls keep the order the SDK needs: init before scanning, connecting only after a scan result,
 * the data callback set before reads, audio notification on before packets are streamed, and
 * release last.
 */
package com.kl.minttisdk.example;

import static com.kl.minttisdk.device.MainLooperIdler.idleFor;
import static com.kl.minttisdk.device.MainLooperIdler.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.kl.minttisdk.ble.BleUtils;
import com.kl.minttisdk.ble.constant.EchoMode;
import com.kl.minttisdk.device.Recorder;
import com.kl.minttisdk.device.StandInStethoscope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, against the stand-in stethoscope: scan, connect, battery, firmware,
 * mode, ten seconds of heartbeat audio, disconnect. Each callback prints what it brought.
 */
@RunWith(RobolectricTestRunner.class)
public class StethoscopeExample {

    @Test
    public void run() {
        // The host's part: a phone with Bluetooth LE, switched on, and the stethoscope nearby.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        StandInStethoscope stethoscope = new StandInStethoscope("C0:FF:EE:00:00:01", "stethoscope", "firmware 1.2.0", 87);

        Recorder app = new Recorder(true);
        BleUtils ble = BleUtils.getInstance();
        ble.init(application);
        ble.startScan(app);
        stethoscope.advertise(-58);
        // advertise reports to the scan already running, and the wait ends once Recorder has
        // stored the device.
        idleUntil(() -> app.found != null, 2000);

        ble.connect(ble.convertBleDevice(app.found), app);
        idleUntil(() -> app.has("onUpdateParamsSuccess"), 20000);
        System.out.println("connected: " + ble.isConnected() + ", scanning: " + ble.isScanning());

        ble.setBleDataCallback(app);
        ble.readDevicePower();
        ble.readFirmInfo(app);
        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        idleFor(500);

        // Notification goes on 200 ms before the stream, because StandInStethoscope sends only
        // what the client has enabled.
        ble.enableAudioDataNotify();
        idleFor(200);
        stethoscope.streamHeartbeat(72, 10);
        // The packets are posted across 10 s of looper time, and the extra half second lets the
        // last one run.
        idleFor(10500);
        ble.disableAudioDataNotify();
        System.out.println("audio samples: mic " + app.mic + ", speaker " + app.spk + ", processed " + app.result);
        System.out.println("heart rate the stethoscope received: " + stethoscope.getReceivedHeartRate());

        ble.disconnect();
        idleUntil(() -> app.has("onDisConnected"), 2000);
        ble.release();
    }
}
