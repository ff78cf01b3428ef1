/*
 * Keeps one predictor and step index per stream in the singleton. Each packet decodes into twice
 * as many samples, and the state carries on so consecutive packets join up. The shared static
 * decode is synchronized on the class, so the two streams never update their state at the same
 * moment.
 */
package com.kl.minttisdk.utils;

/**
 * Decodes the device's 4-bit IMA ADPCM audio, two samples a byte, low nibble first. The speaker
 * and microphone streams each keep their predictor and step index from one packet to the next.
 */
public class DecodeAudioDataUtils {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
            31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209,
            230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
            1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
            5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
            20350, 22385, 24623, 27086, 29794, 32767};

    private static final DecodeAudioDataUtils instance = new DecodeAudioDataUtils();

    //解码状态：预测值、步长索引
    private final int[] spkState = new int[2];
    private final int[] micState = new int[2];

    public static DecodeAudioDataUtils getInstance() {
        return instance;
    }

    public short[] decodeSpkData(byte[] data) {
        return decode(data, spkState);
    }

    public short[] decodeMicData(byte[] data) {
        return decode(data, micState);
    }

    /**
     * A worked case from state {0, 0}. Code 7 uses step 7: diff is 0 + 7 + 3 + 1 = 11, the
     * predictor becomes 11 and the index 0 + 8 = 8. Code 4 then uses step 16: diff is 2 + 16 = 18,
     * the predictor becomes 29 and the index 10.
     */
    private static synchronized short[] decode(byte[] data, int[] state) {
        short[] out = new short[data.length * 2];
        for (int i = 0; i < out.length; i++) {
            int code = (data[i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0x0f;
            int step = STEP_TABLE[state[1]];
            int diff = step >> 3;
            if ((code & 4) != 0) {
                diff += step;
            }
            if ((code & 2) != 0) {
                diff += step >> 1;
            }
            if ((code & 1) != 0) {
                diff += step >> 2;
            }
            // The 8 bit is the sign. The predictor is clamped to the 16-bit range so the cast
            // below cannot wrap.
            state[0] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                    (code & 8) != 0 ? state[0] - diff : state[0] + diff));
            // The index is clamped to the table, so codes with a -1 entry at index 0 leave it at
            // 0.
            state[1] = Math.max(0, Math.min(STEP_TABLE.length - 1, state[1] + INDEX_TABLE[code]));
            out[i] = (short) state[0];
        }
        return out;
    }
}
