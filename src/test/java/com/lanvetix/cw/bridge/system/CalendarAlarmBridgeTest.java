/*
 * Schedules calendar alarms through the app bridge and the player bridge, then fires them by hand.
 * It checks that each alarm's JSON body is passed to the page as a javascript: URL calling
 * window.crossWalkCalendarAlarm. Invalid or past dates are refused with false.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmBridgeTest {

    @Test
    public void alarmIsScheduledAndItsBodyReachesThePageWhenItFires() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();
        Calendar tomorrow = Calendar.getInstance();
        // Using tomorrow keeps the alarm in the future whatever time the test runs.
        tomorrow.add(Calendar.DATE, 1);

        // A date in 2020 is in the past and is refused.
        assertFalse(app.setAlarm("{\"title\":\"late\"}", 2020, 0, 1, 8, 0));
        // Month 13 is outside Calendar's zero-based 0 to 11 range and is refused.
        assertFalse(app.setAlarm("{\"title\":\"bad\"}", 2099, 13, 1, 8, 0));
        // Month is zero-based as in Calendar, and 20, 15 gives 20:15 tomorrow.
        assertTrue(app.setAlarm("{\"title\":\"News\"}", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH), 20, 15));

        AlarmManager alarms = (AlarmManager) launcher.activity.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm returns the earliest alarm, the only one at this point.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, when.get(Calendar.MINUTE));
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), when.get(Calendar.DAY_OF_MONTH));

        // The alarm was set with a listener, so calling onAlarm directly stands for the alarm
        // firing.
        alarm.onAlarmListener.onAlarm();
        // The body is inserted as given, after "javascript: ", into the call of
        // window.crossWalkCalendarAlarm.
        assertEquals("javascript: window.crossWalkCalendarAlarm({\"title\":\"News\"})", launcher.lastLoadedUrl());

        // The player bridge inherits the call; its alarm, set earlier in the day, fires first.
        assertTrue(((USPPlayerJS) launcher.playerInterface()).setAlarm("{\"title\":\"Film\"}", tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 19, 30));
        // 19:30 is earlier than 20:15, so peekNextScheduledAlarm now returns the player's alarm.
        shadowOf(alarms).peekNextScheduledAlarm().onAlarmListener.onAlarm();
        assertEquals("javascript: window.crossWalkCalendarAlarm({\"title\":\"Film\"})", launcher.lastLoadedUrl());
    }
}
