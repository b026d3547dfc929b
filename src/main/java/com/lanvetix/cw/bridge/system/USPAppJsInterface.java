/*
 * Exposes device, download and settings operations to the web app's JavaScript, and lets the
 * launcher push network and lifecycle events back into the page. Each exposed method carries both
 * the platform web view annotation and the Crosswalk one. The download methods share mDownloadTask
 * and mStopped: downloadFile resets them, download manager callbacks replace the task, and the
 * query, stop and delete methods read it. redownloadFile keeps the last Last-Modified header and
 * sends it back, so it starts downloadFile only on a changed file. List getters return JSON array
 * strings built by concatenation, and setters forward to output, display, alarm and settings
 * services, logging failures instead of throwing.
 */
package com.lanvetix.cw.bridge.system;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.droidlogic.app.DisplayPositionManager;
import com.droidlogic.app.OutputModeManager;
import com.lanvetix.android.logger.events.USPLogLauncherLifecycle;
import com.lanvetix.android.logger.events.USPLogSetting;
import com.lanvetix.android.logger.events.USPLogWebkitAppLoadEvent;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.DownloadManagerConnection;
import com.lanvetix.cw.util.IntentStarter;
import com.lanvetix.cw.util.MachineHelper;
import com.lanvetix.cw.util.PackageManagement;
import com.lanvetix.cw.webapp.AppView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.lanvetix.download_manager.task.DownloadTask;
import net.lanvetix.download_manager.callback.DownloadCallback;
import net.lanvetix.download_manager.request.DownloadRequest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xwalk.core.JavascriptInterface;

/**
 * CrossWalk JavascriptInterface with additional ATV functions which
 * can be called from JavaScript.
 */
public class USPAppJsInterface extends USPSystemJSInterface {
    // USP Framework and ATV specific and unspecific JS interface class

    private static final String TAG = "USPAppJsInterface";
    /**
     * Fallback package, checked whenever the configured settings app id is not installed.
     */
    private static final String SETTINGS_APP_PACKAGENAME = "com.lanvetix.settings";
    /**
     * Read once from the config when the class loads, so a later config change is not seen here.
     */
    private static final String SETTINGS_APP_ID = USPConfig.getConfig().getSettingsApp().getId();
    /**
     * Page-load states that the page reports through setLoadingStatus; getLoadingStatusString maps
     * each one to its name.
     */
    public static final int UNKNOWN = 0;
    public static final int INITIATED = 1;
    public static final int STARTED = 2;
    public static final int SUCCESS = 3;
    public static final int FAILURE = 4;

    /**
     * Static, so a status set through one instance is what getLoadingStatusString and isLoading
     * report for every instance.
     */
    private static int mLoadingStatus = UNKNOWN;
    private DisplayPositionManager mDisplayPositionManager;
    private OutputModeManager mOutputModeManager;
    /**
     * Parallel arrays: index i of mSoundOutputModes is the value passed to setDigitalMode, and the
     * same index of mSoundOutputModeNames is its label. getSoundOutputModes pairs them by index,
     * so both must keep the same length and order.
     */
    private String[] mSoundOutputModes = {"PCM", "HDMI passthrough", "SPDIF passthrough"};
    private String[] mSoundOutputModeNames = {"PCM", "HDMI", "S/PDIF"};

    /**
     * Latest state of the current download, replaced by each callback. It starts as an empty task
     * so the getters can read it before any download has begun.
     */
    private DownloadTask mDownloadTask = new DownloadTask();
    /**
     * Last-Modified value from the previous redownloadFile reply, sent back as If-Modified-Since;
     * empty means there is no earlier reply to compare against.
     */
    private String mLastModified = new String();
    /**
     * True before the first downloadFile and again after stopDownload; while it is true,
     * downloadFile starts from a fresh task and the delete methods are allowed.
     */
    private boolean mStopped = true;

    public USPAppJsInterface(
            Context c, MainActivity activity, AppView appView) {
        super(activity);
        mContext = c;
        mMainActivity = activity;
        mAppView = appView;
        // Both managers are created here. The null checks in the getters and setters below only
        // return defaults if these fields are unset.
        mOutputModeManager = new OutputModeManager(c);
        mDisplayPositionManager = new DisplayPositionManager(c);
    }

    /**
     * Any value outside 0 to 4 keeps the initial "UNKNOWN"; for example, setLoadingStatus(7) is
     * reported as "UNKNOWN".
     */
    public static String getLoadingStatusString() {
        String statusStr = "UNKNOWN";
        switch (mLoadingStatus) {
            case UNKNOWN:
                statusStr = "UNKNOWN";
                break;
            case INITIATED:
                statusStr = "INITIATED";
                break;
            case STARTED:
                statusStr = "STARTED";
                break;
            case SUCCESS:
                statusStr = "SUCCESS";
                break;
            case FAILURE:
                statusStr = "FAILURE";
                break;
        }
        return statusStr;
    }


    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean appHasSystemSettings() {
        // True if either the configured id or the fallback package is installed, although both log
        // lines name only the configured id.
        if (PackageManagement.isPackageInstalled(SETTINGS_APP_ID) ||
                PackageManagement.isPackageInstalled(SETTINGS_APP_PACKAGENAME)) {
                    Log.d(TAG, SETTINGS_APP_ID + " is installed!");
            return true;
        }
            Log.d(TAG, SETTINGS_APP_ID + " is NOT Installed.");
            return false;
    }

    /**
     * Makes a blocking conditional GET on the calling thread and returns whether it requested a
     * download. On the first call mLastModified is empty, so any success reply triggers
     * downloadFile. Later calls send the stored date, and a 304 reply skips the download. An
     * IOException is printed and the method returns false.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean redownloadFile (String appUrl) {
        boolean fileModified = false;

        // A new client is built on every call, with 10-second connect and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        // response.header returns null when a reply lacks Last-Modified, so the value is reset to
        // empty before it is sent as a header or tested with isEmpty.
        if (mLastModified == null) mLastModified = "";

        Request request = new Request.Builder()
                .addHeader("If-Modified-Since", mLastModified)
                .addHeader("User-Agent", "OkHttp Webkit")
                .url(appUrl)
                .build();

        try  {
            Response response = client.newCall(request).execute();

            //Compare if new app is available
            if ( !mLastModified.isEmpty() &&
                response.networkResponse().code() == 304 ) {
                //Not modified
            } else {
                //Possibly modified
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                // The date is stored on every reply except a 304 to a known date, so the next call
                // asks only for changes made since this reply.
                mLastModified = response.header("Last-Modified");
            }

            Log.d(TAG, "Response code: " + response.code());
            // networkResponse is null when the reply was served entirely from cache, hence the
            // null check before reading its code.
            if( response.networkResponse() != null && response.networkResponse().code() == 304 ) { //Print intended last modified header
                Log.d(TAG, "FILE NOT MODIFIED SINCE: " + mLastModified);

            } else { //Download
                if ( response.isSuccessful() ) {
                    fileModified = true;
                    // The download itself runs asynchronously in the download manager, so true
                    // means only that a download was requested.
                    downloadFile(appUrl);
                }
            }
            // Close the response
            response.close();
            response.body().close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileModified;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void stopDownload () {
        // Acts only when the task has a URL, which arrives through a callback; before the first
        // callback nothing is stopped or deleted.
        if (mDownloadTask.url != null && !mDownloadTask.url.isEmpty()) {
            DownloadManagerConnection.StopDownload();
            // The last segment of the package name is the app name the download manager files
            // downloads under; for example, a.b.c gives c. downloadFile and both delete methods
            // derive it the same way, so they all address the same files.
            String appName = mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".") + 1);
            Log.e(TAG, "Delete file: " + mDownloadTask.url);
            DownloadManagerConnection.DeleteDownloadedFile(mDownloadTask.url, appName);
            // Marks the download as stopped, so the next downloadFile starts from a fresh task and
            // the delete methods proceed.
            mStopped = true;
        }
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void pauseDownload () {
        // Pause and resume act on the download manager directly and do not check or change
        // mDownloadTask.
        DownloadManagerConnection.PauseDownload();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void resumeDownload () {
        DownloadManagerConnection.ResumeDownload();
    }

    /**
     * Queues a request and returns at once; each callback stores its task so the getters report
     * the latest state. A fresh task is made only when the previous one has status 1 or was
     * stopped; otherwise the old task stays visible until the first callback arrives.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void downloadFile (String fileUrl) {
        if (mDownloadTask.status == 1 || mStopped) {
            mDownloadTask = new DownloadTask();
            mStopped = false;
        }
        Log.i(TAG, "JsInterface: Starting download request with URL: " + fileUrl);
        //Forms appId from the packageName
        String appName = mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".") + 1);
        DownloadManagerConnection.DownloadRequestExecute(new DownloadRequest(fileUrl, appName), new DownloadCallback() {
            @Override
            public void onCancel(DownloadTask task) {
                mDownloadTask = task;
                // On cancel, the status is forced to 1 when the task was notified or its retry
                // count is not 1. Status 1 is what later lets downloadFile reset and the delete
                // methods proceed.
                if (task.notified == 1 || task.retryCount != 1) {
                    task.status = 1;
                }
            }

            @Override
            public void onFailure(DownloadTask task) {
                Log.e(TAG, "Failed to download " + task.url + ": " + task.message + ", status: " + task.getStatusText());
                mDownloadTask = task;
            }

            @Override
            public void onProgress(DownloadTask task) {
                mDownloadTask = task;
            }

            @Override
            public void onSuccess(DownloadTask task) {
                mDownloadTask = task;
            }
        });
    }
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void deleteFile (String fileUrl) {
        // Deletes only when the last task has status 1 or the download was stopped.
        if (mDownloadTask.status == 1 || mStopped) {
            DownloadManagerConnection.DeleteDownloadedFile(fileUrl, mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".") + 1));
        }
    }
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void deleteAllFiles () {
        if (mDownloadTask.status == 1 || mStopped) {
            DownloadManagerConnection.DeleteAllDownloadedFiles(mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".") + 1));
        }
    }
   @android.webkit.JavascriptInterface
   @JavascriptInterface
    public String getFileLocation (){
        // Empty until a callback has supplied a file.
        return mDownloadTask.file != null ? mDownloadTask.file.toString() : "";
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public float downloadProgress(){
        // percent is a boxed value that stays null until progress arrives, so 0 is returned until
        // then.
        if (mDownloadTask.percent != null) {
            return mDownloadTask.percent;
        }
        return 0.0f;
    }
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String downloadProgressStr(){
        if (mDownloadTask.percentText != null) {
            return mDownloadTask.percentText;
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String downloadStatusNotification(){
        if (!mDownloadTask.getStatusText().isEmpty()) {
            return mDownloadTask.getStatusText();
        }
        return "";
    }


    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void open(String packageName) {
        // Returns null for a package with no launch activity, in which case nothing is opened and
        // nothing is logged.
        Intent i = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null != i) {
            mContext.startActivity(i);
        }
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void openNetworkSettings(String hideParam) {
        // No-op.
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getCurrentSoundOutputMode() {
        if (mOutputModeManager == null) {
            return "";
        }
        // The returned string comes from the manager; setSoundOutputMode takes one of the values
        // in mSoundOutputModes.
        return mOutputModeManager.getDigitalVoiceMode();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSoundOutputModes() {
        // Builds, for example, [{"name": "PCM", "value": "PCM"},{"name": "HDMI", "value": "HDMI
        // passthrough"},...], with commas only between entries.
        String output = "[";
        try {
            for( int i = 0; i < mSoundOutputModes.length; i++ ){
                output += "{\"name\": \"" + mSoundOutputModeNames[i] + "\", \"value\": \"" + mSoundOutputModes[i] + "\"}";
                if( i + 1 < mSoundOutputModes.length ){
                    output += ",";
                }
            }
        } catch( Exception e ){
            // On any exception, the entries built so far are still closed with "]", so the caller
            // always gets a bracketed string.
            Log.e(TAG, e.getMessage() + "");
        }
        output += "]";
        return output;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setSoundOutputMode(String soundOutputModes) {
        if (mOutputModeManager == null) {
            return;
        }
        mOutputModeManager.setDigitalMode(soundOutputModes);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getTimeZone() {
        try {
            return TimeZone.getDefault().getID();
        } catch( Exception e ){
            Log.e(TAG, e.getMessage() + "");
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getTimeZones() {
        String output = "[";
        try {
            // One object per available zone ID, each carrying only a name field.
            String[] timeZones = TimeZone.getAvailableIDs();
            for( int i = 0; i < timeZones.length; i++ ){
                output += "{\"name\": \"" + timeZones[i] + "\"}";
                if( i + 1 < timeZones.length ){
                    output += ",";
                }
            }
        } catch( Exception e ){
            Log.e(TAG, e.getMessage() + "");
        }
        output += "]";
        return output;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setTimeZone(String timeZone) {
        // AlarmManager.setTimeZone throws for an unknown ID, so the catch also skips the default
        // change below and both zones stay as they were.
        try {
            // The device's zone, kept over a restart, and this process's at once.
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
            TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        } catch( Exception e ){
            Log.e(TAG, e.getMessage() + "");
        }
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getOutputModes() {
        String output = "[";
        try {
            // The manager returns a comma-separated list, and each item becomes one name object.
            // Any exception, including a null manager, leaves "[]".
            String list = mOutputModeManager.getHdmiSupportList();
            String modes[] = list.split(",");
            for( int i = 0; i < modes.length; i++ ){
                output += "{\"name\": \"" + modes[i] + "\"}";
                if( i + 1 < modes.length ){
                    output += ",";
                }
            }
        } catch( Exception e ){
            Log.e(TAG, e.getMessage() + "");
        }
        output += "]";
        return output;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setOutputMode(String outputMode) {
        if (mOutputModeManager == null) {
            return;
        }
        try {
            Method m;
            // From Android O the call goes to setBestMode, and before O to setOutputMode. Both are
            // looked up by reflection, so a missing method only prints a trace and changes
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m = OutputModeManager.class.getDeclaredMethod("setBestMode", String.class);
            }  else {
                m = OutputModeManager.class.getDeclaredMethod("setOutputMode", String.class);
            }
            m.invoke(mOutputModeManager, outputMode);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getOutputMode() {
        if (mOutputModeManager == null) {
            return "";
        }
        return mOutputModeManager.getCurrentOutputMode();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getScreenTimeout() {
        // Values are in seconds and "-1" means off; the labels use localized strings, so the
        // 30-minute entry is "30" followed by the minutes unit, with value 1800.
        String output = "";
        String offValue = "-1";
        String off = mContext.getString(R.string.screen_dream_timeout_off);
        String minutes = mContext.getString(R.string.screen_dream_timeout_unit_minutes);
        output += "[";
        output += "{\"name\": \"" + off + "\", \"value\": \"" + offValue + "\"},";
        output += "{\"name\": \"30 " + minutes + "\", \"value\": \"1800\"},";
        output += "{\"name\": \"60 " + minutes + "\", \"value\": \"3600\"},";
        output += "{\"name\": \"90 " + minutes + "\", \"value\": \"5400\"},";
        output += "{\"name\": \"120 " + minutes + "\", \"value\": \"7200\"},";
        output += "{\"name\": \"150 " + minutes + "\", \"value\": \"9000\"},";
        output += "{\"name\": \"180 " + minutes + "\", \"value\": \"10800\"}";
        output += "]";

        return output;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setScreenTimeout(String screenTimeout) {
        int value;
        // "-1" becomes Integer.MAX_VALUE milliseconds, and anything else is seconds times 1000;
        // for example, "1800" gives 1800000 ms. Non-numeric input throws NumberFormatException out
        // of the method before the permission check.
        if (screenTimeout.equals("-1")) {
            value = Integer.MAX_VALUE;
        } else {
            value = Integer.parseInt(screenTimeout) * 1000; // 1000 is for sec to ms conversion
        }

        // Without this permission the call returns quietly, and no setting event is logged.
        if (ContextCompat.checkSelfPermission(App.getContext(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "setScreenTimeout: Failed! NO permission.");
            // Even though we cannot set settings the fuvction still succedes.
            return;
        }

        // The event is logged before the write, so it is recorded even when putInt then fails.
        USPLogSetting.log("screen_off_timeout", value, "ms");

        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    value);
        } catch( Exception e ){
            Log.e( TAG, e.getMessage() );
        }

    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void reload() {
        // Bridge calls arrive off the UI thread, so the reload is posted to it.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAppView != null) mAppView.reload();
            }
        });
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setLanguage( String locale ){
        if (locale == null || locale.isEmpty()) {
            return;
        }

        Log.d(TAG, "setLanguage "+locale);

        try {
            // The whole string becomes the language, so callers pass a bare code such as "de";
            // "en_US" would not be split into language and country.
            Locale l = new Locale(locale);
            // Both branches get the activity manager from ActivityManagerNative.getDefault, set
            // locale and userSetLocale on its current configuration, and push the result back with
            // updateConfiguration. From O on, the methods are looked up on the runtime classes of
            // the returned objects. Before O, they are looked up on ActivityManagerNative with
            // access forced. Any failure is logged and the language is left as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Class<?> _ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Object _am = _ActivityManagerNative.getMethod("getDefault").invoke(_ActivityManagerNative);

                Object _config = _am.getClass().getMethod("getConfiguration").invoke(_am);

                _config.getClass().getDeclaredField("locale").set(_config, l);
                _config.getClass().getDeclaredField("userSetLocale").setBoolean(_config, true);

                _am.getClass().getMethod("updateConfiguration", android.content.res.Configuration.class).invoke(_am, _config);
            } else {
                Class<?> _ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Method getDefault = _ActivityManagerNative.getMethod("getDefault");
                getDefault.setAccessible(true);
                Object _am = getDefault.invoke(_ActivityManagerNative);

                Method getConfiguration = _ActivityManagerNative.getMethod("getConfiguration");
                getConfiguration.setAccessible(true);
                Configuration config = (android.content.res.Configuration) getConfiguration.invoke(_am);
                config.getClass().getField("userSetLocale").setBoolean(config, true);
                config.locale = l;

                Method updateConfiguration = _ActivityManagerNative.getMethod("updateConfiguration", Configuration.class);
                updateConfiguration.setAccessible(true);
                updateConfiguration.invoke(_am, config);
            }
        } catch( Exception e ){
            Log.e(TAG, e.getMessage() + "");
        }
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setLoadingStatus(int mStatus) {
        // Any int is accepted; values outside the constants are logged as "UNKNOWN".
        mLoadingStatus = mStatus;
        USPLogWebkitAppLoadEvent.log("status", (USPAppJsInterface.getLoadingStatusString()), USPFramework.getWebkitAppUrl(), USPFramework.getWebkitAppName());
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public int getZoom() {
        if (mDisplayPositionManager == null) {
            // A default of 100 is returned when no manager exists.
            return 100;
        }
        Log.d(TAG, "getZoom " + mDisplayPositionManager.getCurrentRateValue());
        return mDisplayPositionManager.getCurrentRateValue();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void zoomScreenIn() {
        if (mDisplayPositionManager == null) {
            return;
        }
        Log.d(TAG, "zoomIn");
        mDisplayPositionManager.zoomIn();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void zoomScreenOut() {
        if (mDisplayPositionManager == null) {
            return;
        }
        Log.d(TAG, "zoomOut");
        mDisplayPositionManager.zoomOut();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getAppUrl() {
        // These getters read the config on every call rather than caching the value.
        return USPConfig.getConfig().getAppSettings().getAppUrl();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getApiUrl() {
        return USPConfig.getConfig().getAppSettings().getApiUrl();
    }


    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getAppId() {
        return USPConfig.getConfig().getAppSettings().getAppId();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getLogCollectorUrl() {
        return USPConfig.getConfig().getLogCollector().getUrl();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSomeBuildProps() {
        // A JSON array of eight prop_name and value pairs taken from the Build fields.
        String output = "[";
        output += "{\"prop_name\": \"MODEL\", \"value\": \""+Build.MODEL+"\"},";
        output += "{\"prop_name\": \"PRODUCT\", \"value\": \""+Build.PRODUCT+"\"},";
        output += "{\"prop_name\": \"DEVICE\", \"value\": \""+Build.DEVICE+"\"},";
        output += "{\"prop_name\": \"BRAND\", \"value\": \""+Build.BRAND+"\"},";
        output += "{\"prop_name\": \"FINGERPRINT\", \"value\": \""+Build.FINGERPRINT+"\"},";
        output += "{\"prop_name\": \"MANUFACTURER\", \"value\": \""+Build.MANUFACTURER+"\"},";
        output += "{\"prop_name\": \"HARDWARE\", \"value\": \""+Build.HARDWARE+"\"},";
        output += "{\"prop_name\": \"BOARD\", \"value\": \""+Build.BOARD+"\"}";
        output += "]";
        return output;
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getFullBuildProps() { return MachineHelper.getFullBuildPropsExperimental(); }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isDeviceRooted() {
        return MachineHelper.isDeviceRooted();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isDeviceEmulator() {
        return MachineHelper.isDeviceEmulator();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isRootedOrEmulator() {
        return MachineHelper.isRootedOrEmulator();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getDefaultScreenTimeout() {
        return USPConfig.getConfig().getScreen().getDefaultTimeout();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isWizardEnabled() {
        return USPConfig.getConfig().getAppSettings().isWizardEnabled();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isMenuEnabled() {
        return USPConfig.getConfig().getAppSettings().isMenuEnabled();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isFavoriteEnabled() {
        return USPConfig.getConfig().getAppSettings().isFavoriteEnabled();
    }

    /**
     * Fixed flavor string; stgSettingsAppVariant tests the same literal.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getFlavor(){ return "brightstar_atv_prd"; }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isATV() { return true; }
    
    /**
     * Not exposed to the page; true only while the status is STARTED.
     */
    public boolean isLoading() { return mLoadingStatus == STARTED; }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void exit(String reason) {
        // Emit log event
        USPLogLauncherLifecycle.logExit(reason);
        // The exit reason is logged before the task is finished and the process killed, because
        // nothing runs after killProcess.
        mMainActivity.finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Calls the page's network-available function on the main thread. When called from another
     * thread, the call is posted to the main looper instead.
     */
    public void onNetworkAvailable() {
        if(mAppView == null) {
            return;
        }
        if (Looper.getMainLooper().isCurrentThread()) {
            mAppView.load("javascript: window.crossWalkNetworkAvailable()", null);
            Log.i(TAG, "Notified network available to webkit");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mAppView.load("javascript: window.crossWalkNetworkAvailable()", null);
                    Log.i(TAG, "Notified network available to webkit");
                }
            });
        }
    }

    /**
     * Same routing as onNetworkAvailable, for the page's network-unavailable function.
     */
    public void onNetworkUnavailable() {
        if(mAppView == null) {
            return;
        }
        if (Looper.getMainLooper().isCurrentThread()) {
            Log.i(TAG, "Notified network unavailable to webkit");
            mAppView.load("javascript: window.crossWalkNetworkUnavailable()", null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mAppView.load("javascript: window.crossWalkNetworkUnavailable()", null);
                    Log.i(TAG, "Notified network unavailable to webkit");
                }
            });
        }
    }

    /**
     * Unlike the network callbacks, this does not switch threads; the script loads on whichever
     * thread calls it.
     */
    public void suspend() {
        if (mAppView != null) {
            mAppView.load("javascript: window.crossWalkSuspend()", null);
            Log.i(TAG, "Notified suspend to webkit");
        } else {
            Log.w(TAG, "Unable to notified suspend to webkit");
        }
    }

    /**
     * Runs on the caller's thread, like suspend.
     */
    public void restore() {
        if (mAppView != null) {
            mAppView.load("javascript: window.crossWalkRestore()", null);
            Log.i(TAG, "Notified restore to webkit");
        } else {
            Log.w(TAG, "Unable to notified restore to webkit");
        }
    }

    /**
     * Opens the configured id first, then the fallback package. If neither is installed, it tries
     * the staging variants and then openNetworkSettings, which does nothing here, so only the log
     * line results.
     */
    public void openSystemSettings() {
        if (PackageManagement.isPackageInstalled(SETTINGS_APP_ID) ||
                PackageManagement.isPackageInstalled(SETTINGS_APP_PACKAGENAME)) {

            if (PackageManagement.isPackageInstalled(SETTINGS_APP_ID)) {
                IntentStarter.openSettingsApp(SETTINGS_APP_ID, false, false);
            } else if (PackageManagement.isPackageInstalled(SETTINGS_APP_PACKAGENAME)) {
                IntentStarter.openSettingsApp(SETTINGS_APP_PACKAGENAME, false, false);
            }
        } else {
            //Check if it is a staging app variant
            if(stgSettingsAppVariant()){
                //STG variant found and tried to open
            } else {
                openNetworkSettings("false");
                Log.d(TAG, SETTINGS_APP_ID + " is NOT Installed. Running network settings.");
            }
        }

    }

    public boolean stgSettingsAppVariant() {
        // The variant is the fixed flavor string. Only a flavor containing "stg" tries the
        // configured id with "debug", then "release", appended, returning true when one of them is
        // opened.
        String LANVETIX_VARIANT = "brightstar_atv_prd".toLowerCase();
        if (LANVETIX_VARIANT.contains("stg")){
            if (PackageManagement.isPackageInstalled(SETTINGS_APP_ID+"debug")) {
                IntentStarter.openSettingsApp(SETTINGS_APP_ID+"debug", false, false);
            } else if (PackageManagement.isPackageInstalled(SETTINGS_APP_ID+"release")) {
                IntentStarter.openSettingsApp(SETTINGS_APP_ID+"release", false, false);
            } else {
                Log.d(TAG, "Settings app NOT found for STG!");
                return false;
            }
            return true;
        }
        return false;
    }


}
