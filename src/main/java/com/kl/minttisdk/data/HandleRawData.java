/*
 * Two steps over AlgoHelper: echo cancellation of microphone samples against speaker samples, then
 * clipping repair and gain for the chosen EchoMode. The singleton keeps no state of its own.
 */
package com.kl.minttisdk.data;

import com.kl.minttisdk.ble.constant.EchoMode;
import com.mintti.minttialgolib.AlgoHelper;

/**
 * Runs the audio algorithms of AlgoHelper on the decoded samples.
 */
public class HandleRawData {

    private static final HandleRawData instance = new HandleRawData();

    public static HandleRawData getInstance() {
        return instance;
    }

    //回声消除，mic 或 spk 缺失时返回 null
    public short[] aecProcessData(short[] mic, short[] spk) {
        if (mic == null || spk == null) {
            return null;
        }
        return AlgoHelper.aec_process(mic, spk);
    }

    //削波处理后按模式自动增益
    public short[] clipDistortionAndAutoGain(short[] data, EchoMode mode) {
        short[] clipped = AlgoHelper.clip_distortion(data);
        // A null from clip_distortion is returned as null and is never given to agcProcess.
        return clipped == null ? null : AlgoHelper.agcProcess(clipped, mode.getMode());
    }
}
