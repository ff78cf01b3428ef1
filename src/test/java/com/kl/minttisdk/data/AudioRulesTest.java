/*
 * Checks the decoders and the heart-rate rule directly on arrays, without Bluetooth. Fixed bytes
 * are compared with known samples, and synthetic heartbeats are fed in 60-sample chunks, the
 * microphone part of one streamed packet.
 */
package com.kl.minttisdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kl.minttisdk.device.StandInStethoscope;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio formats and the heart-rate rule, outside Robolectric so the decoder starts fresh. */
public class AudioRulesTest {

    @Test
    public void packetFormatsDecode() {
        assertArrayEquals(new short[]{0x1234, -1}, ArrayUtils.byte2ShortArray(new byte[]{0x34, 0x12, -1, -1}));
        // IMA ADPCM, low nibble first: codes 7, 4 from the start, then 12, 8 with the state carried on.
        DecodeAudioDataUtils decoder = DecodeAudioDataUtils.getInstance();
        assertArrayEquals(new short[]{11, 29}, decoder.decodeMicData(new byte[]{0x47}));
        // Decoding carries on from predictor 29 and index 10. Code 12 subtracts 2 + 19 = 21 to
        // give 8, then code 8 subtracts 2 to give 6.
        assertArrayEquals(new short[]{8, 6}, decoder.decodeMicData(new byte[]{(byte) 0x8c}));
        // The speaker stream keeps its own state, so the same byte decodes as the microphone's
        // first one did.
        assertArrayEquals(new short[]{11, 29}, decoder.decodeSpkData(new byte[]{0x47}));
    }

    @Test
    public void heartRateAtTwoRatesAndNoneInSilence() {
        for (int bpm : new int[]{60, 100}) {
            List<Integer> rates = rates(StandInStethoscope.heartbeat(bpm, 6));
            // Six seconds give rates at 4, 5 and 6 s. At least two must appear, each within 3 of
            // the true rate.
            assertTrue(bpm + ": " + rates, rates.size() >= 2);
            for (int rate : rates) {
                assertEquals(bpm, rate, 3);
            }
        }
        // Silence leaves every window's r[0] at 0, so no rate is reported.
        assertTrue(rates(new short[6 * HandleHeartRate.SAMPLE_RATE]).isEmpty());
    }

    private static List<Integer> rates(short[] samples) {
        List<Integer> rates = new ArrayList<>();
        HandleHeartRate handler = new HandleHeartRate(rates::add);
        handler.startHandleHr();
        for (int i = 0; i < samples.length; i += 60) {
            handler.handleHeartRate(Arrays.copyOfRange(samples, i, i + 60));
        }
        return rates;
    }
}
