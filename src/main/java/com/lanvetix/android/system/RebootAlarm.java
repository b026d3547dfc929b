/*
 * Reboots the device at a time of day. setAlarm schedules a one-shot, exact RTC_WAKEUP alarm whose
 * PendingIntent broadcasts back to this receiver, and onReceive then runs the shell command
 * "reboot".
 */
package com.lanvetix.android.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvetix.cw.usp.actions.handling.shell.USPActionShellExec;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RebootAlarm extends BroadcastReceiver{
    private static final String TAG = "RebootAlarm";

    @Override
    public void onReceive(Context con, Intent intent) {
        USPActionShellExec shellExec = new USPActionShellExec();
        shellExec.execute("reboot", false);
    }

    public void setAlarm(Context context, String time) {
        try {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, RebootAlarm.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

            // Accepts hours 0–23 with one or two digits and two-digit minutes, so "7:05" and
            // "23:59" pass, while "24:00" and "7:5" fail.
            final Pattern TIME_24H_PATTERN = Pattern.compile( "^(0[0-9]|1[0-9]|2[0-3]|[0-9]):[0-5][0-9]$");
            final Matcher matcher = TIME_24H_PATTERN.matcher(time);
            if(matcher.matches() && !time.equals("null")){
                Calendar calendar = Calendar.getInstance();
                String[] rebootAt = time.split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(rebootAt[0]));
                calendar.set(Calendar.MINUTE,Integer.valueOf(rebootAt[1]));
                Calendar currentTime = Calendar.getInstance();
                // A time already past today moves to tomorrow: at 22:00, "06:30" is set for 06:30
                // the next day. Seconds and milliseconds keep their current values.
                if(currentTime.after(calendar)){
                    calendar.add(Calendar.DATE, 1);
                }
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }else {
                Log.e(TAG, "Invalid value reboot_at"+time);
            }
            // The literal "null" fails the pattern, so it is first logged as invalid and then
            // cancels any pending alarm. The alarm is matched by the same receiver intent and
            // request code 0.
            if(time.equals("null")){
                am.cancel(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
