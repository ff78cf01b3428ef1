/*
 * Test helper beside the stand-in stethoscope: BleUtils' work thread waits for callbacks that run
 * on the main looper, and its delayed posts run only as Robolectric's clock moves.
 */
package com.kl.minttisdk.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class MainLooperIdler {

    private static final long STEP = 10;

    /** Idles the main looper in short steps until the condition holds or the time has passed. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited <= maxMillis; waited += STEP) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    public static void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }
}
