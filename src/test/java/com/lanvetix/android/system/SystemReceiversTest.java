/*
 * Starts a Launcher whose Bluetooth adapter begins off and waits for the Bluetooth watchdog's
 * recovery shell commands. It then reports the adapter on to end recovery and toggles the screen
 * to check the media restart. Shell activity comes from SystemViewsTest.shellCommands, and each
 * phase counts only lines past a size remembered earlier.
 */
package com.lanvetix.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lanvetix.cw.launcher.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
    /** The shell commands run since the stand-ins' log had the given number of lines. */
    private static List<String> commandsSince(int lines) {
        try {
            List<String> all = SystemViewsTest.shellCommands();
            // lines is a count from an earlier call: with 12 lines logged before, entries from
            // index 12 on are returned. The list is a copy so callers can removeIf without
            // touching the list that was read.
            return new ArrayList<>(all.subList(lines, all.size()));
        } catch (Exception e) {
            // Checked exceptions from reading the log are wrapped so this helper can be called
            // inside the lambdas given to AndroidHost.runUntil.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void screenChangesAndAnOffBluetoothAdapterAreHandledThroughTheShell() throws Exception {
        // The size at start excludes commands logged by earlier tests.
        int before = commandsSince(0).size();
        // The box's Bluetooth adapter is off when the launcher starts.
        Launcher launcher = new Launcher("{\"system\":{\"restart_media_on_screen_on\":true}}").launch();
        assertTrue(launcher.awaitStarted());

        // Recovery alternates every 10 s: kill the service, then disable it, each followed by enable.
        assertTrue(AndroidHost.runUntil(() -> commandsSince(before).contains("su -c service call bluetooth_manager 8"), 30000));
        // The 30 s limit leaves room for the third command, which comes a cycle after the first
        // pair.
        List<String> recovery = commandsSince(before);
        // Lines without the su prefix are dropped, so only the recovery commands remain, in the
        // order issued.
        recovery.removeIf(command -> !command.startsWith("su "));
        assertEquals(List.of("su -c killall com.android.bluetooth", "su -c service call bluetooth_manager 6",
                "su -c service call bluetooth_manager 8", "su -c service call bluetooth_manager 6"),
                recovery.subList(0, 4));
        // Reporting STATE_ON ends recovery, and the watchdog logs which method brought the adapter
        // back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(AndroidHost.runUntil(() -> ShadowLog.getLogsForTag("USPBluetoothWatchdog").stream().anyMatch(
                l -> l.msg.equals("Stop bluetooth service recovery. Recovered by: RECOVERY_METHOD_DISABLE_ENABLE_SERVICE")), 5000));
        int afterRecovery = commandsSince(0).size();
        AndroidHost.run(2000);
        // A further 2 s of running adds no shell lines, which shows the watchdog stopped cycling.
        assertEquals(afterRecovery, commandsSince(0).size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // wasScreenOn is a static flag on the receiver, so the test polls it after delivery rather
        // than reading it once.
        assertTrue(AndroidHost.runUntil(() -> !ScreenReceiver.wasScreenOn, 2000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The restart_media_on_screen_on flag in the launch config leads screen-on to restart
        // media, and only lines logged after recovery are searched.
        assertTrue(AndroidHost.runUntil(() -> ScreenReceiver.wasScreenOn
                && commandsSince(afterRecovery).contains("setprop ctl.restart media"), 5000));
        assertFalse(ShadowLog.getLogsForTag("USPAndroidSystemService").isEmpty());
    }
}
