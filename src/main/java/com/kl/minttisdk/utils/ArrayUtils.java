/*
 * Unpacks little-endian pairs: {0x34, 0x12} gives 0x1234, {-1, -1} gives -1, and an odd last byte
 * is dropped.
 */
package com.kl.minttisdk.utils;

public class ArrayUtils {

    /**
     * 16 位小端采样，每两个字节一个
     */
    public static short[] byte2ShortArray(byte[] data) {
        short[] out = new short[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return out;
    }
}
