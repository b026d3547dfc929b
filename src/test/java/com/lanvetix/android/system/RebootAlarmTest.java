/*
 * Checks that RebootAlarm turns an "H:MM" text into one exact alarm within the next day, clears it
 * for the text "null", and runs reboot through the shell when it fires. Also checks that the shell
 * exec action reports its command, output and exit code. Shell calls are read from
 * target/stubs-bin.log, which grows by one line per command run.
 */
package com.lanvetix.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lanvetix.cw.usp.actions.handling.shell.USPActionShellExec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RebootAlarmTest {

    @Test
    public void setsTheNextExactRebootAlarmCancelsOnNullAndRebootsWhenItFires() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        new RebootAlarm().setAlarm(context, "3:30");

        Calendar when = Calendar.getInstance();
        // The trigger time is read back in the default time zone, so for "3:30" the next 03:30
        // local time is expected.
        when.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(3, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        assertTrue(when.getTimeInMillis() > System.currentTimeMillis());
        // 24 * 3600 * 1000L is 86,400,000 ms, and the L keeps the product in long arithmetic.
        assertTrue(when.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600 * 1000L);

        new RebootAlarm().setAlarm(context, "24:00");
        // Exactly one alarm remains after "24:00", so that text adds no second alarm beside the
        // 3:30 one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        new RebootAlarm().setAlarm(context, "null");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        Path calls = Path.of("target", "stubs-bin.log");
        // The log may already hold lines from earlier tests, so only bytes past its current size
        // count.
        long before = Files.exists(calls) ? Files.size(calls) : 0;
        new RebootAlarm().onReceive(context, new Intent(context, RebootAlarm.class));
        // The command can be written after onReceive returns, so the loop polls up to 50 times,
        // 100 ms apart (about 5 s), until the log grows.
        for (int i = 0; i < 50 && (!Files.exists(calls) || Files.size(calls) == before); i++) {
            Thread.sleep(100);
        }
        // The substring from the old size drops earlier entries, and trim removes the trailing
        // newline.
        assertEquals("reboot", new String(Files.readAllBytes(calls)).substring((int) before).trim());
    }

    @Test
    public void shellExecRunsTheCommandByNameAndLogsItsOutputAndCode() {
        // execute returns the command's exit code, which is 0 here.
        assertEquals(0, new USPActionShellExec().execute("su -c id", true));
        // ShadowLog is reset between tests, so entry 0 is the log line from this call.
        String logged = ShadowLog.getLogsForTag("USPLogShellExec").get(0).msg;
        assertTrue(logged, logged.contains("\"command\":\"su -c id\"") && logged.contains("\"output\":\"[stub] su -c id\"")
                && logged.contains("\"result_code\":0"));
    }
}
