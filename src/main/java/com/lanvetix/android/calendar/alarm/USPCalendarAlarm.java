package com.lanvetix.android.calendar.alarm;

import android.app.AlarmManager;
import android.util.Log;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.system.USPSystemJSInterface;

import java.util.Calendar;

/**
 * Calendar alarms set by the web app. When one fires, its body goes back to the page through
 * the JS interface that set it.
 */
public class USPCalendarAlarm {
    private static final String TAG = "USPCalendarAlarm";
    private final USPSystemJSInterface mJsInterface;

    public USPCalendarAlarm(USPSystemJSInterface jsInterface) {
        mJsInterface = jsInterface;
    }

    /**
     * Local time; the month counts from 0 (January), as in JavaScript's Date. False for an
     * invalid or past time.
     */
    public boolean setAlarm(String body, int year, int month, int day, int hour, int minutes) {
        Calendar when = Calendar.getInstance();
        when.setLenient(false);
        when.clear();
        when.set(year, month, day, hour, minutes, 0);
        long time;
        try {
            time = when.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid alarm time: " + e.getMessage());
            return false;
        }
        if (time <= System.currentTimeMillis()) {
            Log.w(TAG, "Alarm time is in the past: " + when.getTime());
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(AlarmManager.class);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, TAG, () -> mJsInterface.notify_calendar_alarm(body), null);
        Log.i(TAG, "Alarm set for " + when.getTime());
        return true;
    }
}
