package com.lanvetix.cw.bridge.system;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.lanvetix.android.calendar.alarm.USPCalendarAlarm;
import com.lanvetix.android.logger.events.USPLogSimpleTextLine;
import com.lanvetix.android.settings.USPGlobalSettingsHelper;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;

/**
 * Java script interface for general system/platform/hardware support
 */
public class USPSystemJSInterface {

    private static final String TAG = "USPSystemJSInterface";

    protected Context mContext;
    protected MainActivity mMainActivity;
    protected AppView mAppView;

    protected USPCalendarAlarm mCalendarAlarms;

    /** Instantiate the interface and set the context. */
    public USPSystemJSInterface(MainActivity cntxt_a) {
        mMainActivity = cntxt_a;
        // The alarm helper is handed this interface when the helper is created.
        mCalendarAlarms = new USPCalendarAlarm(this);
    }

    /**
     * Get the device model string from a system property.
     *
     * @return the device model string
     */
    public String getDeviceModel() {
        // The hardware model property takes precedence, and Build.MODEL is used when it is unset
        // or empty.
        String ret = SystemProperties.get("ro.sdmc.hw.model", null);
        if (ret == null || ret.isEmpty()) {
            ret = Build.MODEL;
        }
        return ret;
    }


    public long getExternalStorageDirectoryFree() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is in bytes and computed as a long. For example, 1000 blocks of 4096 bytes
        // give 4,096,000.
        long free_size = availableBlocks * blockSize;
        return free_size;
    }

    public long getExternalStorageDirectoryInUse() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // Used space is total minus available, in bytes. For example, with 10,000 total blocks,
        // 1,000 available and a block size of 4096, this gives 36,864,000.
        long used_size = (totalBlocks * blockSize) - (availableBlocks * blockSize);
        return used_size;
    }

    public long getExternalStorageDirectorySpaceTotal() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long total_size = totalBlocks * blockSize;
        return total_size;
    }

    /**
     * get the total and used space of the external storage
     *
     * @return the string description of the total and used space
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getFileSystemInfo() {
        long total_size = getExternalStorageDirectorySpaceTotal();
        long used_size = getExternalStorageDirectoryInUse();
        // Both values are longs, so the JSON can be built by concatenation without escaping.
        String result = "{ \"total\": "+total_size+", \"used\" : "+used_size+" }";
        return result;
    }

    /**
     * get the system (Platform) version using SystemProperties or build info
     *
     * @return the string description of the firmware version
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getFirmwareVersion() {
        String ret = null;

        // The first non-empty value wins, in this order: the vendor incremental property (API 28
        // and up only), the build time, the firmware version, then Build.VERSION.INCREMENTAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SDK >= 28
            ret = SystemProperties.get("ro.vendor.ms.incremental", null);
            if (ret != null && !ret.isEmpty()) {
                return ret;
            }
        }

        ret = SystemProperties.get("ro.build.version.time", null);
        if (ret != null && !ret.isEmpty()) {
            return ret;
        }

        ret = SystemProperties.get("ro.sdmc.firmware.ver", null);
        if (ret != null && !ret.isEmpty()) {
            return ret;
        }

        ret = Build.VERSION.INCREMENTAL;
        return ret;
    }
    /**
     * Get the HDMI CEC state, or -1 if it cannot be read.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getHDMICEC() {
        // The method returns -1 when the setting cannot be found.
        int value = -1;
        try {
            value = USPGlobalSettingsHelper.getInt(USPFramework.getHDMICecKey());
        } catch (Settings.SettingNotFoundException e) {
            USPLogSimpleTextLine.log(TAG, "Cannot retrieve value for HDMI CEC: " + e.getMessage(), Log.ERROR);
        }
        return value;
    }

    /**
     * Get the free and used memory of the system.
     *
     * @return free and used RAM
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) mMainActivity.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        // Dividing by 1048576 converts bytes to MiB and drops the remainder. For example,
        // 3,221,225,472 bytes give 3072.
        long mem_free = mi.availMem / 1048576L;
        long mem_total = mi.totalMem / 1048576L;
        long mem_percent = mi.availMem / mi.totalMem;
        String ret = "{ \"total\": "+mem_total+", \"used\" : "+(mem_total - mem_free)+" }";
        return ret;
    }

    /**
     * get the device model version
     *
     * @return the device model version
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getModelCode() {
        return getDeviceModel();
    }

    /**
     * get the dimensions of the screen
     *
     * @return the string description of the screen size
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getScreenSize() {
        WindowManager wm = (WindowManager) mMainActivity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        String ret = "{ \"width\": "+size.x+", \"height\": "+size.y+" }";
        return ret;
    }

    /**
     * get the system (Platform) version
     *
     * @return the string description of the platform version
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get a string to identify the device.
     *
     * @return the string UUID
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUUID() {
        return App.getUUID();
    }



    public void notify_calendar_alarm(String a_alarm_desc) {
        Log.d(TAG, "notify_calendar_alarm to wekbit: " + a_alarm_desc);
        // the description is passed as a JSON value or a JavaScript string literal
        mAppView.load("javascript: window.crossWalkCalendarAlarm(" + toJsonLiteral(a_alarm_desc) + ")", null);
    }

    /**
     * Text that parses as a JSON object or array is passed through re-serialized. Anything else,
     * including numbers, booleans and invalid JSON, becomes a quoted string. For example, {"a":1}
     * stays {"a":1}, while 42 becomes "42" and abc becomes "abc". nextValue reads one value only,
     * so {"a":1} junk yields {"a":1}.
     */
    private static String toJsonLiteral(String a_value) {
        if (a_value != null) {
            try {
                Object value = new JSONTokener(a_value).nextValue();
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    return value.toString();
                }
            } catch (JSONException e) {
                // not a JSON object or array, passed as a string
            }
        }
        return JSONObject.quote(a_value);
    }

    /**
     * Like getHDMICEC and setHDMICEC, this carries the WebView annotation as well as Crosswalk's,
     * so both engines expose it.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean setAlarm(String a_body, int a_year, int a_month, int a_day, int a_hour, int a_minutes)
    {
        // All arguments are forwarded unchanged, so the month convention is decided by the alarm
        // helper.
        return mCalendarAlarms.setAlarm(a_body, a_year, a_month, a_day, a_hour, a_minutes);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setHDMICEC(int state) {
        USPLogSimpleTextLine.logWithIntParameters(TAG, "Setting HDMI CEC state to: " + state + ", as requested by user.", Log.INFO, new int[]{state});
        // The state is written both to global settings and to the app preferences under the same
        // key.
        USPGlobalSettingsHelper.setInt(USPFramework.getHDMICecKey(), state);
        App.getSelf().getAppPreferences().storeInteger(USPFramework.getHDMICecKey(), state);
    }

    /**
     * Returns the USPFramework build id
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getUSPFrameworkBuildNumber() {
        // This value and the version string below are fixed in code and not read from the system.
        return 3385;
    }

    /**
     * Returns the USPFramework version
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUSPFrameworkVersion() {
        return "v2.3-1-2683fc09-supernova_atv";
    }

    /**
     * Get an internal version identifier of the API.
     *
     * @return a string indicating the system type
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getVersion() {
        return "Android";
    }

}
