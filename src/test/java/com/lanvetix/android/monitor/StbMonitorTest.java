/*
 * Sends system broadcasts through the application context and checks what the manifest-registered
 * receivers log and how they change the framework state. Boot, HDMI and time-zone intents each go
 * through broadcast, so every assertion runs only after the main looper has delivered the intent
 * to all receivers.
 */
package com.lanvetix.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvetix.cw.usp.USPFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StbMonitorTest {

    private static void broadcast(Intent intent) {
        // Sending only queues the intent on the paused main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs every matching receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manifestReceiverLogsBootAndHdmiAndSuspendsWhileUnplugged() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, ShadowLog.getLogsForTag("STBLifecycle").size());

        // An HDMI state of false suspends the framework and true resumes it.
        broadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        assertEquals("suspended", USPFramework.singleton().getState().getUSPState());
        broadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        assertEquals("resumed", USPFramework.singleton().getState().getUSPState());
        // The expected count of 2 matches the two HDMI broadcasts, each logged with a "usp" field.
        assertEquals(2, ShadowLog.getLogsForTag("HDMIEvent").stream().filter(l -> l.msg.contains("\"usp\"")).count());

        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The monitor logs the bare action string, so the match uses equals, not contains.
        assertTrue(ShadowLog.getLogsForTag("StbMonitor").stream().anyMatch(l -> l.msg.equals(Intent.ACTION_TIMEZONE_CHANGED)));
    }
}
