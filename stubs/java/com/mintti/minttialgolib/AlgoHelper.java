/*
 * Plain stand-in for the stethoscope maker's native audio algorithms (echo cancellation, automatic
 * gain, clip distortion), which can't be had here. Each call computes from its input, in a simple
 * form, and returns null while its algorithm is not initialised.
 */
package com.mintti.minttialgolib;

public class AlgoHelper {

    private static final int AEC_TAPS = 16;
    private static final double AEC_STEP = 0.5;
    private static final int CLIP_CEILING = 29000;
    private static final double MAX_GAIN = 8;
    //目标电平，按模式：钟型、膜型
    private static final double[] AGC_TARGET = {3000, 5000};

    private static double[] aecWeights;
    private static double[] aecHistory;
    private static boolean clipInit;
    private static double agcLevel = -1;

    public static synchronized void aec_process_init() {
        aecWeights = new double[AEC_TAPS];
        aecHistory = new double[AEC_TAPS];
    }

    public static synchronized void aec_process_release() {
        aecWeights = null;
        aecHistory = null;
    }

    /** Subtracts an NLMS estimate of the speaker's echo from the mic signal. */
    public static synchronized short[] aec_process(short[] mic, short[] spk) {
        if (aecWeights == null) {
            return null;
        }
        short[] out = new short[mic.length];
        for (int n = 0; n < mic.length; n++) {
            System.arraycopy(aecHistory, 0, aecHistory, 1, AEC_TAPS - 1);
            aecHistory[0] = n < spk.length ? spk[n] : 0;
            double estimate = 0;
            double power = 1e-6;
            for (int k = 0; k < AEC_TAPS; k++) {
                estimate += aecWeights[k] * aecHistory[k];
                power += aecHistory[k] * aecHistory[k];
            }
            double error = mic[n] - estimate;
            for (int k = 0; k < AEC_TAPS; k++) {
                aecWeights[k] += AEC_STEP * error * aecHistory[k] / power;
            }
            out[n] = clamp(error, Short.MAX_VALUE);
        }
        return out;
    }

    public static synchronized void init_clip_distortion() {
        clipInit = true;
    }

    public static synchronized void release_clip_distortion() {
        clipInit = false;
    }

    public static synchronized short[] clip_distortion(short[] data) {
        if (!clipInit) {
            return null;
        }
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = clamp(data[i], CLIP_CEILING);
        }
        return out;
    }

    public static synchronized void init_agcProcess() {
        agcLevel = 0;
    }

    public static synchronized void release_agcProcess() {
        agcLevel = -1;
    }

    /** Scales toward the mode's target level, from a slow running level, with a bounded gain. */
    public static synchronized short[] agcProcess(short[] data, int mode) {
        if (agcLevel < 0) {
            return null;
        }
        double sum = 0;
        for (short s : data) {
            sum += s * (double) s;
        }
        agcLevel += 0.01 * (Math.sqrt(sum / Math.max(1, data.length)) - agcLevel);
        double target = AGC_TARGET[mode == 1 ? 1 : 0];
        double gain = agcLevel > 0 ? Math.max(1 / MAX_GAIN, Math.min(MAX_GAIN, target / agcLevel)) : 1;
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = clamp(data[i] * gain, Short.MAX_VALUE);
        }
        return out;
    }

    private static short clamp(double value, int limit) {
        return (short) Math.max(-limit, Math.min(limit, Math.round(value)));
    }
}
