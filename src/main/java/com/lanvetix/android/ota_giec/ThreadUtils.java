/*
 * Interrupts the given thread, and does nothing when it is null.
 */
package com.lanvetix.android.ota_giec;

public class ThreadUtils {
    public static void stop(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
