/*
 * Feeds samples into a fixed four-second buffer between startHandleHr and stopHandleHr. Each time
 * the buffer fills, beatsPerMinute turns it into one rate, and the oldest second is dropped. The
 * buffer and its fill count are guarded by the object's lock, while the listener is called only
 * after that lock is released.
 */
package com.kl.minttisdk.data;

import com.kl.minttisdk.ble.callback.IHeartRateListener;

/**
 * Computes the heart rate from the processed audio: over a window of a few seconds, the period of
 * the sound's short-frame envelope is found by autocorrelation between 0.3 s and 1.5 s (40 to 200
 * beats a minute). The window then slides on by one second, so a steady beat is reported about
 * once a second; silence or sound with no clear period reports nothing.
 */
public class HandleHeartRate {

    //设备音频采样率
    public static final int SAMPLE_RATE = 4000;
    /**
     * 16000 samples, which with FRAME at 40 gives 400 envelope frames.
     */
    private static final int WINDOW = 4 * SAMPLE_RATE;
    //包络帧长 10 ms
    private static final int FRAME = SAMPLE_RATE / 100;
    /**
     * Lags are counted in envelope frames, so the rate is 6000 / lag: lag 30 gives 200 and lag 150
     * gives 40.
     */
    private static final int MIN_LAG = 30;
    private static final int MAX_LAG = 150;
    //周期峰值至少为零延迟自相关的比例
    private static final double MIN_CLARITY = 0.3;

    private final IHeartRateListener listener;
    private final short[] window = new short[WINDOW];
    private int size = 0;
    private boolean started = false;

    public HandleHeartRate(IHeartRateListener listener) {
        this.listener = listener;
    }

    public synchronized void startHandleHr() {
        // Samples left from an earlier run are dropped, so the first rate comes only after four
        // new seconds.
        size = 0;
        started = true;
    }

    public synchronized void stopHandleHr() {
        started = false;
        size = 0;
    }

    public void handleHeartRate(short[] data) {
        int heartRate = 0;
        synchronized (this) {
            if (!started) {
                return;
            }
            for (short sample : data) {
                window[size++] = sample;
                if (size == WINDOW) {
                    // If one call fills the buffer more than once, only the last rate computed in
                    // that call is reported.
                    heartRate = beatsPerMinute();
                    // Keeps the last three seconds at the front, so the next rate comes after
                    // another 4000 samples.
                    System.arraycopy(window, SAMPLE_RATE, window, 0, WINDOW - SAMPLE_RATE);
                    size = WINDOW - SAMPLE_RATE;
                }
            }
        }
        if (heartRate > 0) {
            listener.onHeartRate(heartRate);
        }
    }

    private int beatsPerMinute() {
        double[] envelope = new double[WINDOW / FRAME];
        double mean = 0;
        for (int i = 0; i < WINDOW; i++) {
            envelope[i / FRAME] += Math.abs(window[i]);
            mean += Math.abs(window[i]);
        }
        // The sum is divided by the frame count, so mean is the average frame sum and each frame
        // below becomes its deviation from it.
        mean /= envelope.length;
        for (int f = 0; f < envelope.length; f++) {
            envelope[f] -= mean;
        }
        double[] r = new double[MAX_LAG + 1];
        for (int lag = 0; lag < r.length; lag++) {
            for (int f = lag; f < envelope.length; f++) {
                r[lag] += envelope[f] * envelope[f - lag];
            }
        }
        // The strict > keeps the shortest lag when two lags tie.
        int best = MIN_LAG;
        for (int lag = MIN_LAG; lag <= MAX_LAG; lag++) {
            if (r[lag] > r[best]) {
                best = lag;
            }
        }
        // Silence leaves every frame at 0, so r[0] is 0. A period peak below 30% of the zero-lag
        // energy counts as no clear beat.
        if (r[0] <= 0 || r[best] < MIN_CLARITY * r[0]) {
            return 0;
        }
        // The result is 6000 / best. A beat of 1 s peaks at lag 100 and gives 60. At 72 a minute
        // the peak is lag 83, and 6000 / 83 rounds to 72.
        return Math.round(60f * SAMPLE_RATE / (best * FRAME));
    }
}
