/*
 * Serves a check_config reply that sets a 03:00 reboot, launches with that URL, and checks that
 * the next scheduled alarm falls at hour 3. It then shows the throttle: a network-ready event
 * within the minute sends nothing at first. The deferred check runs once 61 seconds of main-looper
 * time have passed, and after a further minute a new event asks again.
 */
package com.lanvetix.cw.usp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.lanvetix.cw.launcher.Launcher;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class CheckConfigTest {

    @Test
    public void checkConfigSetsTheRebootAlarmAndAsksAtMostOnceAMinute() throws Exception {
        StubHttpServer checkConfig = new StubHttpServer().route("/check_config",
                request -> StubHttpServer.Response.json("{\"configuration\":{\"log_lvl\":\"D\",\"reboot_at\":\"03:00\"}}")).start();
        Launcher launcher = new Launcher("{\"ota\":{\"check_config_url\":\"" + checkConfig.url("/check_config") + "\"}}").launch();
        AlarmManager alarms = (AlarmManager) launcher.activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set only after the check_config reply is handled, so the test polls for it
        // instead of reading it right after launch.
        assertTrue(AndroidHost.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 20000));
        Calendar reboot = Calendar.getInstance();
        reboot.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(3, reboot.get(Calendar.HOUR_OF_DAY));
        // Later checks count from this number, so it does not matter how many requests the launch
        // itself sent.
        int asked = checkConfig.requests.size();

        TaskManager.getInstance().onReadyForNetworkLoadingEvent();
        AndroidHost.run(2000);
        // Two seconds of running with no new request show the event fell inside the one-minute
        // window.
        assertEquals(asked, checkConfig.requests.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The check asked for within the minute runs once it is over.
        assertTrue(AndroidHost.runUntil(() -> checkConfig.requests.size() == asked + 1 && !TaskManager.getInstance().running, 10000));
        // Another minute passes, so the next event is outside the window and is sent straight
        // away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TaskManager.getInstance().onReadyForNetworkLoadingEvent();
        assertTrue(AndroidHost.runUntil(() -> checkConfig.requests.size() == asked + 2, 10000));
    }
}
