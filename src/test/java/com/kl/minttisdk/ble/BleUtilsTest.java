/*
 * Exercises BleUtils through its public calls under Robolectric, with a fresh Recorder and
 * StandInStethoscope for each test. It pins down the SDK's visible rules: which callbacks come and
 * in what order, when scanning ends, which inputs are ignored, and how audio and heart rate flow.
 * Most tests wait for a callback with idleUntil, and that timeout is the longest the SDK may take.
 */
package com.kl.minttisdk.ble;

import static com.kl.minttisdk.device.MainLooperIdler.idleFor;
import static com.kl.minttisdk.device.MainLooperIdler.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.clj.fastble.data.BleDevice;
import com.kl.minttisdk.ble.constant.EchoMode;
import com.kl.minttisdk.device.Recorder;
import com.kl.minttisdk.device.StandInStethoscope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each feature of BleUtils against the stand-in stethoscope, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    private static final String MAC = "C0:FF:EE:00:00:02";
    private final BleUtils ble = BleUtils.getInstance();
    private final Recorder app = new Recorder(false);
    private StandInStethoscope stethoscope;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        stethoscope = new StandInStethoscope(MAC, "stethoscope", "firmware 1.2.0", 87);
        ble.init(application);
        ble.setBleDataCallback(app);
    }

    @After
    public void tearDown() {
        // This runs after every test, so each setUp's init follows a release.
        ble.release();
    }

    private void connect() {
        // Connects without scanning. Waiting for onUpdateParamsSuccess means the whole setup chain
        // has finished before the test goes on.
        ble.connect(ble.convertBleDevice(stethoscope.getDevice()), app);
        assertTrue(idleUntil(() -> app.has("onUpdateParamsSuccess"), 5000));
    }

    @Test
    public void bluetoothStateFollowsEnableAndDisable() {
        assertTrue(ble.isSupportBle());
        ble.disableBluetooth();
        assertFalse(ble.isBluetoothEnabled());
        ble.enableBluetooth();
        assertTrue(ble.isBluetoothEnabled());
    }

    @Test
    public void scanReportsTheStethoscopeAndEndsByItselfOrWhenStopped() {
        ble.startScan(app);
        stethoscope.advertise(-60);
        // Checked with no idling, so the scan result must already have reached the Recorder when
        // advertise returns.
        assertEquals(MAC, app.found.getAddress());
        assertTrue(ble.isScanning());
        // The scan must still be running just before DEFAULT_SCAN_TIME and must have ended just
        // after it, with no stopScan called.
        idleFor(BleUtils.DEFAULT_SCAN_TIME - 100);
        assertTrue(ble.isScanning());
        idleFor(200);
        assertFalse(ble.isScanning());

        ble.startScan(app);
        ble.stopScan();
        assertFalse(ble.isScanning());
    }

    @Test
    public void scanWithBluetoothOffFails() {
        ble.disableBluetooth();
        ble.startScan(app);
        // Checked without idling, so the failure must come during startScan itself and leave no
        // scan marked running.
        assertTrue(app.has("onScanFailed"));
        assertFalse(ble.isScanning());
    }

    @Test
    public void connectByMacRunsTheSetupChainAndStopsTheScan() {
        ble.startScan(app);
        ble.connect(MAC, app);
        assertTrue(idleUntil(() -> app.has("onUpdateParamsSuccess"), 5000));
        // The list must match exactly: connecting by MAC needs no scan result, and nothing else is
        // reported during setup.
        assertEquals("[onStartConnect, onConnectSuccess " + MAC + ", onUpdateParamsSuccess]", app.events.toString());
        assertTrue(ble.isConnected(MAC));
        assertTrue(ble.isConnected(ble.getBleDevice()));
        assertFalse(ble.isScanning());
    }

    @Test
    public void emptyMacOrNullDeviceConnectsNothing() {
        ble.connect("", app);
        ble.connect((BleDevice) null, app);
        // After a second with no callback at all, the empty MAC and the null device have produced
        // neither onStartConnect nor onConnectFail.
        idleFor(1000);
        assertTrue(app.events.isEmpty());
    }

    @Test
    public void connectWithNoAnswerFails() {
        stethoscope.setAnswering(false);
        ble.connect(ble.convertBleDevice(stethoscope.getDevice()), app);
        // Passes only if BleUtils gives up on its own within 16 s, since the unanswered connection
        // never comes up.
        assertTrue(idleUntil(() -> app.has("onConnectFail"), 16000));
        assertFalse(ble.isConnected(MAC));
    }

    @Test
    public void parametersAreReadAgainUntilTheDeviceIsReady() {
        // The parameters read as not ready for 1 s. No success by 800 ms, then success within the
        // next second, means they are read again rather than failing on the first value.
        stethoscope.readyAfter(1000);
        ble.connect(MAC, app);
        idleFor(800);
        assertFalse(app.has("onUpdateParamsSuccess"));
        assertTrue(idleUntil(() -> app.has("onUpdateParamsSuccess"), 1000));
    }

    @Test
    public void readOfAMissingCharacteristicReportsAnError() {
        stethoscope.remove(StandInStethoscope.PARAMS);
        ble.connect(MAC, app);
        assertTrue(idleUntil(() -> app.has("onUpdateParamsFail"), 5000));
        // The error text has to include the missing characteristic's UUID prefix.
        assertTrue(app.has("onError read: characteristic 00000004"));
    }

    @Test
    public void disconnectByTheAppOrByTheDeviceOrDestroy() {
        connect();
        ble.disconnect();
        // The flag tells the two ends apart: true after disconnect or destroy by the app, false
        // when the device drops the link.
        assertTrue(idleUntil(() -> app.has("onDisConnected true"), 1000));
        assertFalse(ble.isConnected());

        // Cleared before each reconnect so that has() cannot match an event from the round before.
        app.events.clear();
        connect();
        stethoscope.dropLink();
        assertTrue(idleUntil(() -> app.has("onDisConnected false"), 1000));

        app.events.clear();
        connect();
        ble.destroy();
        assertTrue(idleUntil(() -> app.has("onDisConnected true"), 1000));
    }

    @Test
    public void batteryIsReadAndNotified() {
        connect();
        ble.readDevicePower();
        assertTrue(idleUntil(() -> app.has("onPowerNotify 87"), 1000));
        stethoscope.setBattery(40);
        // 87 comes from a read. 40 arrives with no read after setBattery, so the battery
        // notification must be on by then.
        assertTrue(idleUntil(() -> app.has("onPowerNotify 40"), 1000));
    }

    @Test
    public void modeSwitchIsNotifiedBack() {
        connect();
        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        assertTrue(idleUntil(() -> app.has("onModeSwitch MODE_DIAPHRAGM_ECHO"), 1000));
    }

    @Test
    public void firmwareInfoIsRead() {
        connect();
        ble.readFirmInfo(app);
        assertTrue(idleUntil(() -> app.has("onFirmInfoRead firmware 1.2.0"), 1000));
    }

    @Test
    public void audioPacketsAreDecodedAndProcessedUntilDisabled() {
        connect();
        ble.enableAudioDataNotify();
        // The idle lets the notification be switched on before packets are sent.
        idleFor(100);
        stethoscope.sendAudio(new byte[150]);
        stethoscope.sendAudio(new byte[180]);
        // From a 150-byte and a 180-byte packet, the microphone must get 60 then 180 samples, and
        // the speaker and processed streams 240 each in all.
        assertTrue(idleUntil(() -> app.mic.get() == 60 + 180, 1000));
        assertEquals(240, app.spk.get());
        assertEquals(240, app.result.get());

        ble.disableAudioDataNotify();
        idleFor(100);
        stethoscope.sendAudio(new byte[150]);
        idleFor(100);
        assertEquals(240, app.mic.get());
    }

    @Test
    public void heartRateIsReportedAndWrittenToTheDevice() {
        connect();
        ble.enableAudioDataNotify();
        idleFor(100);
        stethoscope.streamHeartbeat(60, 5);
        assertTrue(idleUntil(() -> app.has("onHeartRate"), 6000));
        // Takes the number after the 12-character "onHeartRate " prefix of the first such event.
        int rate = Integer.parseInt(app.events.stream().filter(e -> e.startsWith("onHeartRate")).findFirst().get().substring(12));
        assertEquals(60, rate, 3);
        // The same rate must be written to the device's heart-rate characteristic within 100 ms.
        assertTrue(idleUntil(() -> stethoscope.getReceivedHeartRate() == rate, 100));

        ble.disconnect();
        app.events.clear();
        connect();
        ble.enableAudioDataNotify();
        idleFor(100);
        stethoscope.streamHeartbeat(100, 5);
        // After a disconnect and a reconnect, reporting must work again, and the written rate must
        // follow the new 100 a minute.
        assertTrue(idleUntil(() -> stethoscope.getReceivedHeartRate() > 90, 6000));
    }

    @Test
    public void disableWaitsForThePacketInHand() {
        Recorder slow = new Recorder(false) {
            @Override
            public void onResultData(short[] data) {
                super.onResultData(data);
                // Busy, as disabling interrupts a sleep.
                for (long end = System.nanoTime() + 100_000_000L; System.nanoTime() < end; ) {
                }
            }
        };
        ble.setBleDataCallback(slow);
        connect();
        ble.enableAudioDataNotify();
        idleFor(100);
        stethoscope.sendAudio(new byte[150]);
        // idleUntil sees 60 while onResultData is still spinning on the thread that delivers
        // audio. Disabling at that moment must still let the rest of that packet's callbacks run.
        assertTrue(idleUntil(() -> slow.result.get() == 60, 1000));
        ble.disableAudioDataNotify();
        assertTrue(idleUntil(() -> slow.mic.get() == 60, 1000));
    }

    @Test
    public void releaseStopsFurtherOperations() {
        connect();
        ble.release();
        ble.readDevicePower();
        idleFor(500);
        // No power report within half a second: after release, the read brings nothing back.
        assertFalse(app.has("onPowerNotify"));
    }
}
