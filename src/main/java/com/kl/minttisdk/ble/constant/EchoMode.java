/*
 * HandleRawData passes getMode() to AlgoHelper.agcProcess, so the gain follows the chosen mode.
 */
package com.kl.minttisdk.ble.constant;

/**
 * 听诊模式，getMode() 为设备模式特征值上的取值
 */
public enum EchoMode {
    //钟型
    MODE_BELL_ECHO(0),
    //膜型
    MODE_DIAPHRAGM_ECHO(1);

    private final int mode;

    EchoMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
