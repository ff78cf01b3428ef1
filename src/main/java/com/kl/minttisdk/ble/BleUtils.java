/*
 * Turns the FastBle manager into one shared device session that scans, connects, sets up
 * notifications, streams and processes sample packets, and writes computed heart rates back to the
 * device. Every GATT request goes onto one HandlerThread. Each queued task issues one request,
 * arms a 200 ms timeout on the main looper, and blocks on a shared lock until the request's
 * callback or the timeout releases it. After a connection succeeds, a chain runs in order: a
 * parameter read, then the battery-level notify, then the mode-switch notify, ending in
 * onUpdateParamsSuccess or onUpdateParamsFail. init must run before any other method, because it
 * creates the manager, the handlers and the lock.
 */
package com.kl.minttisdk.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.kl.minttisdk.ble.callback.BleConnectStatusCallback;
import com.kl.minttisdk.ble.callback.BleDataCallback;
import com.kl.minttisdk.ble.callback.FirmInfoCallback;
import com.kl.minttisdk.ble.callback.IHeartRateListener;
import com.kl.minttisdk.ble.callback.ScanResultCallback;
import com.kl.minttisdk.ble.constant.EchoMode;
import com.kl.minttisdk.ble.scan.BleScanner;
import com.kl.minttisdk.data.HandleHeartRate;
import com.kl.minttisdk.data.HandleRawData;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;
import com.mintti.minttialgolib.AlgoHelper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The instance is passed as the GATT callback to every FastBle connect call, so connection events
 * land in the overrides below. As a Handler.Callback it receives the timeout message from
 * mMainHandler.
 */
public class BleUtils extends BleGattCallback implements Handler.Callback {

    private final static String TAG = BleUtils.class.getSimpleName();
    public static final int DEFAULT_SCAN_TIME = 10000;
    /**
     * The what code of the timeout message. handleMessage and threadNotify both match on it.
     */
    public static final int MSG_TIME_OUT = 1;
    /**
     * Milliseconds. It bounds each queued GATT wait and also the executor drain in
     * disableAudioDataNotify.
     */
    public static final int TIME_OUT = 200;
    private Context mContext;

    //ble 管理类
    private BleManager mBleManager;
    //ble扫描类
    private BleScanner mBleScanner = null;
    //蓝牙适配器
    private BluetoothAdapter mAdapter = null;
    //蓝牙管理器
    private BluetoothManager mBluetoothManager = null;
    //ble扫描器
    private BluetoothLeScanner mLeScanner = null;
    //当前已连接设备
    private BleDevice mBleDevice = null;

    //当前呼吸音模式，默认铃音
    private EchoMode curEchoMode = EchoMode.MODE_BELL_ECHO;


    /**
     * Set only by the connect methods, and only when they get a non-null callback, so a later
     * connect with null keeps the earlier listener. It receives connection events and the result
     * of the setup chain.
     */
    private BleConnectStatusCallback mBleConnectStatusCallback;

    //需要传递给UI、使用层的的数据回调
    private BleDataCallback bleDataCallback;

    /**
     * Each use of the callback checks it for null when the use runs, so it can be set or replaced
     * at any time, including mid-stream.
     */
    public void setBleDataCallback(BleDataCallback bleDataCallback) {
        this.bleDataCallback = bleDataCallback;
    }

    /**
     * Created lazily on the first successful audio notify and reused in every later session,
     * keeping the listener it was built with.
     */
    private HandleHeartRate handleHeartRate;
    /**
     * True from algorithm init in enableAudioDataNotify until release in disableAudioDataNotify.
     * handleData drops packets while it is false, and disable only releases the algorithm state
     * when it is true.
     */
    private boolean isInit = false;

    @Override
    public void onStartConnect() {
        if (null != mBleConnectStatusCallback) {
            mBleConnectStatusCallback.onStartConnect();
        }
    }

    /**
     * The listener gets the exception's description text, not the exception object.
     */
    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        if (null != mBleConnectStatusCallback) {
            mBleConnectStatusCallback.onConnectFail(bleDevice, exception.getDescription());
        }
    }

    /**
     * Forwards success, stores the device, then starts the setup chain and ends any scan still
     * running.
     */
    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        if (null != mBleConnectStatusCallback) {
            mBleConnectStatusCallback.onConnectSuccess(bleDevice, gatt, status);
        }
        // Must come before readUpdateParam, whose posted task reads mBleDevice only when it runs
        // 100 ms later.
        setBleDevice(bleDevice);
        readUpdateParam();
        if (isScanning()) {
            stopScan();
        }
    }

    /**
     * mBleDevice is not cleared here, so getBleDevice and isConnected() keep referring to the last
     * device.
     */
    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        if (null != mBleConnectStatusCallback) {
            mBleConnectStatusCallback.onDisConnected(isActiveDisConnected, device.getDevice(), gatt,
                    status);
        }
    }

    /**
     * Runs the queued GATT tasks one at a time on mWorkThread. mMainHandler delivers the timeout
     * message to handleMessage on the main looper.
     */
    private Handler mWorkHandler;
    private Handler mMainHandler;
    private HandlerThread mWorkThread;

    /**
     * First step of the setup chain. After 100 ms it reads characteristic 0004 of service 0001. A
     * reply that passes the byte check moves on to enablePowerNotify. Any other reply reposts this
     * method, so it retries every 100 ms until the check passes or a read fails. A failure reports
     * both onError and onUpdateParamsFail and ends the chain.
     */
    private void readUpdateParam() {
        mWorkHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 读取设备参数，未就绪则重新读取
                mBleManager.read(mBleDevice, "00000001-0000-1000-8000-00805f9b34fb",
                        "00000004-0000-1000-8000-00805f9b34fb", new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                threadNotify();
                                // Either byte matching its expected value is enough to accept the
                                // reply.
                                if (data[0] == 107 || data[1] == 111) {
                                    // Without a connect status listener, the chain stops here
                                    // after an accepted read.
                                    if (null != mBleConnectStatusCallback) {
                                        enablePowerNotify();
                                    }
                                } else {
                                    // The retry goes to the back of the work queue. The current
                                    // task is released by the threadNotify call above, so the
                                    // retry can run.
                                    readUpdateParam();
                                }
                            }

                            @Override
                            public void onReadFailure(final BleException exception) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError(exception.getDescription());
                                }
                                if (null != mBleConnectStatusCallback) {
                                    mBleConnectStatusCallback.onUpdateParamsFail();
                                }
                            }
                        });
                // The work thread stays blocked here until the read resolves or times out, so
                // every task queued behind it waits.
                sendTimeOut();
                threadWait();
            }
        }, 100);
    }

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class,
     * and class initialisation makes that creation thread-safe.
     */
    private static class BleHelperHolder {
        private static BleUtils bleHelper = new BleUtils();
    }

    public static BleUtils getInstance() {
        return BleHelperHolder.bleHelper;
    }

    /**
     * Sets a 15 s connect timeout and a 10 s timeout for each operation. getBluetoothLeScanner
     * returns null while Bluetooth is off, and getLeScanner retries that lookup later.
     */
    public void init(Application application) {
        mContext = application;
        mBleManager = BleManager.getInstance();
        mBleManager.init(application);
        mBleManager.enableLog(false)
                .setConnectOverTime(15000)
                .setOperateTimeout(10000);
        mBluetoothManager = mBleManager.getBluetoothManager();
        mAdapter = mBleManager.getBluetoothAdapter();
        mLeScanner = mAdapter.getBluetoothLeScanner();
        mBleScanner = BleScanner.getInstance(application);

        // 初始化数据
        lock = new Object();
        // A dedicated looper thread, so the blocking waits in the tasks never stall the main
        // thread.
        mWorkThread = new HandlerThread(TAG);
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
        // Passing this as the callback routes MSG_TIME_OUT to handleMessage on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * waitForResult
     */
    private Object lock;
    /**
     * sendTimeOut sets it to false before each wait, and threadNotify sets it to true. Because it
     * is the loop condition, a notify that lands between sendTimeOut and wait() is not lost, and
     * spurious wakeups go back to waiting.
     */
    private volatile boolean notified;

    /**
     * Blocks the work thread until threadNotify() is called by the operation's callback or by the
     * timeout message. Each work-thread task issues one GATT request, schedules the timeout, then
     * waits here, so requests run one at a time in posting order. If the callback fires before
     * the timeout is scheduled, its notify is lost and the 200 ms timeout is what releases the wait.
     */
    private void threadWait() {
        if (lock == null) {
            lock = new Object();
        }
        try {
            synchronized (lock) {
                while (!notified) {
                    lock.wait();
                }
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the pending timeout first means a timeout armed for this request cannot fire later
     * and release the next request's wait early.
     */
    private void threadNotify() {
        mMainHandler.removeMessages(MSG_TIME_OUT);
        // Before init has created the lock, the flag is not touched and nothing is notified.
        if (lock != null) {
            synchronized (lock) {
                notified = true;
                // A single notify is enough, since only the work thread ever waits on this lock.
                lock.notify();
            }
        }
    }

    /**
     * Must run after the request is issued and before threadWait. Without the reset, a true flag
     * left over from the previous request would let threadWait return at once.
     */
    private void sendTimeOut() {
        notified = false;
        mMainHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
    }

    /**
     * A timeout only releases the waiting task. It reports no error and does not cancel the GATT
     * operation. Every message is marked handled by returning true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TIME_OUT: {
                Log.d(TAG, "handleMessage: 蓝牙操作超时");
                threadNotify();
                break;
            }
        }
        return true;
    }


    public BluetoothAdapter getBluetoothdapter() {
        return mAdapter;
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public BluetoothGatt getBluetoothGatt(final BleDevice device) {
        return mBleManager.getBluetoothGatt(device);
    }

    /**
     * Looks up the GATT for the stored device, which is set on connect success or through
     * setBleDevice.
     */
    public BluetoothGatt getBluetoothGatt() {
        return mBleManager.getBluetoothGatt(mBleDevice);
    }

    /**
     * Looks the scanner up again when the one captured at init was null.
     */
    public BluetoothLeScanner getLeScanner() {
        if (mLeScanner == null) {
            mLeScanner = mAdapter.getBluetoothLeScanner();
        }
        return mLeScanner;
    }

    /**
     * 当前手机是否支持BLE蓝牙功能
     *
     * @return true支持false不支持
     */
    public boolean isSupportBle() {
        return mBleManager.isSupportBle();
    }

    /**
     * 蓝牙是否打开
     *
     * @return
     */
    public boolean isBluetoothEnabled() {
        return mBleManager.isBlueEnable();
    }

    /**
     * 打开蓝牙
     */
    public void enableBluetooth() {
        this.mBleManager.enableBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    public void disableBluetooth() {
        this.mBleManager.disableBluetooth();
    }

    /**
     * 开始扫描
     *
     * @param callback
     */
    public void startScan(final ScanResultCallback callback) {
        mBleScanner.startScan(callback);
    }


    /**
     * 停止扫描
     */
    public void stopScan() {
        // Both conditions must hold. The stop call goes through the BleScanner singleton obtained
        // with the stored context.
        if (mBleScanner.isScanning() && isBluetoothEnabled()) {
            BleScanner.getInstance(this.mContext).stopScan();
        }
    }

    /**
     * 是否正在扫描
     *
     * @return
     */
    public boolean isScanning() {
        return mBleScanner.isScanning();
    }

    /**
     * 将系统获取的bluetoothDevice转换成ble device
     *
     * @param bluetoothDevice
     * @return
     */
    public BleDevice convertBleDevice(final BluetoothDevice bluetoothDevice) {
        return mBleManager.convertBleDevice(bluetoothDevice);
    }

    public void setBleDevice(final BleDevice device) {
        this.mBleDevice = device;
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    /**
     * 连接
     * GATT 连接超时时间 mConnectOverTime = 15000ms
     *
     * @param device
     * @param callback
     */
    public void connect(final BleDevice device, final BleConnectStatusCallback callback) {
        // A null callback keeps the current listener, and a null device does nothing. Passing this
        // as the GATT callback is what starts the setup chain on success.
        if (null != callback) {
            mBleConnectStatusCallback = callback;
        }
        if (null != device) {
            mBleManager.connect(device, this);
        }
    }

    /**
     * 连接
     *
     * @param mac
     * @param callback
     */
    public void connect(final String mac, final BleConnectStatusCallback callback) {
        // TextUtils.isEmpty is true for both null and "", so either value skips the connect.
        if (null != callback) {
            mBleConnectStatusCallback = callback;
        }
        if (!TextUtils.isEmpty(mac)) {
            mBleManager.connect(mac, this);
        }
    }

    /**
     * 断开
     */
    public void disconnect() {
        // Only the stored device is disconnected, so a device connected by another path is not
        // affected.
        if (mBleDevice != null) {
            mBleManager.disconnect(mBleDevice);
        }
    }

    /**
     * Tears down only the FastBle manager. The work thread and the executor are stopped by
     * release.
     */
    public void destroy() {
        if (null != mBleManager) {
            mBleManager.destroy();
        }
    }

    /**
     * 是否连接
     *
     * @param mac
     * @return
     */
    public boolean isConnected(final String mac) {
        return mBleManager.isConnected(mac);
    }


    /**
     * 是否连接
     *
     * @param bleDevice
     * @return
     */
    public boolean isConnected(BleDevice bleDevice) {
        return mBleManager.isConnected(bleDevice);
    }

    /**
     * 当前设备是否连接
     *
     * @return
     */
    public boolean isConnected() {
        // Returns false when no device has been stored yet.
        if (mBleDevice != null) {
            return mBleManager.isConnected(mBleDevice);
        }
        return false;
    }

    /**
     * 使能电量notify
     */
    private void enablePowerNotify() {
        // Second step of the setup chain, on the standard Battery Service and Battery Level
        // characteristic. Success goes on to enableModeSwitchNotify, and failure reports
        // onUpdateParamsFail and onError. Later value changes deliver the first byte as the power
        // level.
        mWorkHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mBleManager.notify(mBleDevice,
                        "0000180f-0000-1000-8000-00805f9b34fb",
                        "00002a19-0000-1000-8000-00805f9b34fb",
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                                threadNotify();
                                enableModeSwitchNotify();

                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                threadNotify();
                                mBleConnectStatusCallback.onUpdateParamsFail();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("enablePowerNotify failed : " + exception.toString());
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                if (bleDataCallback != null) {
                                    bleDataCallback.onPowerNotify(data[0]);
                                }
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /**
     * 读取电量
     */
    public void readDevicePower() {
        // A one-shot read of the same battery level. The first byte is delivered through
        // onPowerNotify, just as a notify would be.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.read(mBleDevice, "0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb",
                        new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onPowerNotify(data[0]);
                                }
                            }

                            @Override
                            public void onReadFailure(final BleException exception) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("readDevicePower failed : " + exception.toString());
                                }
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /**
     * A single thread handles packets in arrival order, so the shared arrays below are touched by
     * one thread at a time. It is recreated by enableAudioDataNotify after a shutdown.
     */
    private ExecutorService handleExecutorService;

    /**
     * 使能音频数据
     */
    public void enableAudioDataNotify() {
        //初始化服务
        if (handleExecutorService == null || handleExecutorService.isShutdown()) {
            handleExecutorService = Executors.newSingleThreadExecutor();
        }
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The algorithm state is set up on the work thread, and isInit set, before the
                // notify request, so the first notified packet is already processed.
                AlgoHelper.aec_process_init();
                AlgoHelper.init_agcProcess();
                AlgoHelper.init_clip_distortion();
                isInit = true;
                mBleManager.notify(mBleDevice, "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb", new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                threadNotify();
                                // Started on each successful enable, and stopped again in
                                // disableAudioDataNotify.
                                if (handleHeartRate == null) {
                                    handleHeartRate = new HandleHeartRate(heartRateListener);
                                }
                                handleHeartRate.startHandleHr();
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("enableAudioDataNotify failed : " + exception.toString());
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                handleData(data);
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    //mic数组
    private byte[] micAudioArr = null;
    //spk数组
    private byte[] spkAudioArr = null;

    //解码spk数组
    private short[] decodeSpkArr = null;
    //解码mic数组
    private short[] decodeMicArr = null;

    //aec输出数组
    private short[] aecOut = null;
    //最终agc数据输出数组
    private short[] gainResultData = null;


    /**
     * Each packet is processed on the executor. A 150-byte packet splits as 30 bytes for
     * decodeSpkData and 120 bytes converted directly to shorts. A 180-byte packet splits as 90
     * bytes for decodeMicData, then 90 bytes for decodeSpkData. A packet of any other length
     * leaves the decoded arrays from the previous packet in place, and those are processed again.
     */
    private void handleData(final byte[] data) {
        if (handleExecutorService != null && !handleExecutorService.isShutdown()) {
            handleExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Drops packets with no data callback, and packets arriving before init or
                    // after release.
                    if (bleDataCallback != null && isInit) {
                        if (data.length == 150) {
                            spkAudioArr = new byte[30];
                            micAudioArr = new byte[120];
                            System.arraycopy(data, 0, spkAudioArr, 0, spkAudioArr.length);
                            System.arraycopy(data, 30, micAudioArr, 0, micAudioArr.length);
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                            decodeMicArr = ArrayUtils.byte2ShortArray(micAudioArr);
                        } else if (data.length == 180) {
                            micAudioArr = new byte[90];
                            spkAudioArr = new byte[90];
                            System.arraycopy(data, 0, micAudioArr, 0, micAudioArr.length);
                            System.arraycopy(data, 90, spkAudioArr, 0, spkAudioArr.length);
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                            decodeMicArr = DecodeAudioDataUtils.getInstance().decodeMicData(micAudioArr);
                        }

                        //回声消除算法输出数组
                        aecOut = HandleRawData.getInstance().aecProcessData(decodeMicArr, decodeSpkArr);

                        // When echo cancellation returns null, gain and heart rate are skipped,
                        // but the decoded arrays are still delivered below.
                        if (aecOut != null) {
                            //自动增益
                            gainResultData = HandleRawData.getInstance().clipDistortionAndAutoGain(aecOut, curEchoMode);
                            if (gainResultData != null) {
                                //计算心率
                                handleHeartRate.handleHeartRate(gainResultData);
                                //返回算法结果
                                bleDataCallback.onResultData(gainResultData);
                            }
                        }

                        // Delivered for every processed packet, whatever the algorithm output.
                        bleDataCallback.onSpkData(decodeSpkArr);
                        bleDataCallback.onMicData(decodeMicArr);
                    }
                }
            });
        }
    }


    /**
     * 关闭音频数据notify
     */
    public void disableAudioDataNotify() {
        if (handleExecutorService != null && !handleExecutorService.isShutdown()) {
            // Shutting down first discards queued packets, and the one in hand is waited for below,
            // so none of them runs after the algorithm state below is released.
            handleExecutorService.shutdownNow();
        }
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.stopNotify(mBleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb");
                // isInit is set only after enableAudioDataNotify created the executor, so the
                // executor exists inside this block. The wait is bounded by TIME_OUT.
                if (isInit) {
                    try {
                        handleExecutorService.awaitTermination(TIME_OUT, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AlgoHelper.aec_process_release();
                    AlgoHelper.release_clip_distortion();
                    AlgoHelper.release_agcProcess();
                    isInit = false;
                    micAudioArr = null;
                    spkAudioArr = null;
                    decodeSpkArr = null;
                    decodeMicArr = null;
                    aecOut = null;
                    gainResultData = null;
                }
                // Runs even when the algorithm was never initialised.
                if (handleHeartRate != null) {
                    handleHeartRate.stopHandleHr();
                }
            }
        }, 10);
    }

    /**
     * 使能设备模式切换notify
     */
    private void enableModeSwitchNotify() {
        if (mBleDevice == null) {
            return;
        }
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.notify(mBleDevice, "00000001-0000-1000-8000-00805f9b34fb",
                        "00000008-0000-1000-8000-00805f9b34fb", new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                Log.d(TAG, "enableModeSwitchNotifySuccess ");
                                threadNotify();
                                // Success here is the only path that reports
                                // onUpdateParamsSuccess.
                                mBleConnectStatusCallback.onUpdateParamsSuccess();
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                threadNotify();
                                mBleConnectStatusCallback.onUpdateParamsFail();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("enableModeSwitchNotify failed : " + exception.toString());
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                if (bleDataCallback != null) {
                                    if (data[0] == EchoMode.MODE_BELL_ECHO.getMode()) {
                                        bleDataCallback.onModeSwitch(EchoMode.MODE_BELL_ECHO);
                                        curEchoMode = EchoMode.MODE_BELL_ECHO; //记录当前模式
                                    } else if (data[0] == EchoMode.MODE_DIAPHRAGM_ECHO.getMode()) {
                                        bleDataCallback.onModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
                                        curEchoMode = EchoMode.MODE_DIAPHRAGM_ECHO; //记录当前模式
                                    }
                                }
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }


    /**
     * 切换呼吸音模式
     *
     * @param echoMode //模式
     */
    public void setEchoModeSwitch(final EchoMode echoMode) {
        // Writes the mode's getMode value as a single byte to the characteristic the mode-switch
        // notify listens on. curEchoMode is not changed here.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final byte[] data = {(byte) echoMode.getMode()};

                mBleManager.write(mBleDevice, "00000001-0000-1000-8000-00805f9b34fb",
                        "00000008-0000-1000-8000-00805f9b34fb", data,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                threadNotify();
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("setEchoModeSwitch failed : " + exception.toString());
                                }


                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /**
     * 获取版本号等信息
     */
    public void readFirmInfo(final FirmInfoCallback callback) {
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.read(mBleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000007-0000-1000-8000-00805f9b34fb",
                        new BleReadCallback() {

                            @Override
                            public void onReadSuccess(final byte[] data) {
                                threadNotify();
                                // new String(byte[]) decodes the bytes with the platform default
                                // charset.
                                callback.onFirmInfoRead(new String(data));
                            }

                            @Override
                            public void onReadFailure(final BleException exception) {
                                // A failed read is logged and reported through onError().
                                threadNotify();
                                Log.d(TAG, exception.getDescription());
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("readFirmInfo failed : " + exception.toString());
                                }
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /**
     * Each computed heart rate goes to the UI and is also written to the device. The int argument
     * selects the direct-write overload.
     */
    private IHeartRateListener heartRateListener = new IHeartRateListener() {
        @Override
        public void onHeartRate(final int heartRate) {
            if (bleDataCallback != null) {
                bleDataCallback.onHeartRate(heartRate);
            }
            writeHeartRate(heartRate);
        }
    };

    /**
     * 向设备写入心率
     *
     * @param data
     */
    private void writeHeartRate(final byte[] data) {
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.write(mBleDevice,
                        "00000001-0000-1000-8000-00805f9b34fb",
                        "00000005-0000-1000-8000-00805f9b34fb",
                        data,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                threadNotify();
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                threadNotify();
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /**
     * Cache for the int writeHeartRate. It holds the characteristic and the GATT it came from.
     */
    private BluetoothGattCharacteristic hrCharacteristic;
    private BluetoothGatt bluetoothGatt;

    /**
     * This write bypasses the work queue and its wait. It goes straight to the GATT as a write
     * without response. The characteristic and the GATT are looked up again whenever the GATT
     * changes, and nothing is written while there is none.
     */
    private void writeHeartRate(final int heartRate) {
        final BluetoothGatt gatt = getBluetoothGatt();
        // Looks the characteristic up again when the cache is empty or the connection's GATT has
        // changed since the last write.
        if (hrCharacteristic == null || bluetoothGatt != gatt) {
            hrCharacteristic = gatt == null ? null : gatt
                    .getService(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("00000005-0000-1000-8000-00805f9b34fb"));
        }

        // Stored after the comparison, so the next call compares against this GATT.
        bluetoothGatt = gatt;
        if (hrCharacteristic != null) {
            // FORMAT_UINT8 at offset 0 writes one byte. For example, a heart rate of 72 becomes
            // 0x48.
            hrCharacteristic.setValue(heartRate, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            hrCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(hrCharacteristic);
        }
    }

    private static byte[] stringToBytes(String hexString) {

        int len = hexString.length();
        byte[] bytes = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i += 2) {
            int size = Math.min(2, len - i);
            String segment = hexString.substring(i, i + size);
            bytes[i / 2] = (byte) Integer.parseInt(segment, 16);
        }
        return bytes;
    }

    /**
     * Stops heart rate handling, quits the work looper so queued GATT tasks no longer run, and
     * shuts down the executor. init must run again before any GATT method is used.
     */
    public void release() {
        if(handleHeartRate != null){
            handleHeartRate.stopHandleHr();
        }
        mMainHandler.removeCallbacks(null);
        mWorkHandler.removeCallbacks(null);
        mWorkHandler.getLooper().quit();
        if (handleExecutorService != null && !handleExecutorService.isShutdown()) {
            handleExecutorService.shutdownNow();
        }
    }
}
