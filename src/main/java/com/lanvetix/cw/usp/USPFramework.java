/*
 * Connects the launcher's main activity to its web app view and to the device settings around it.
 * init() runs once: it saves the activity, app view, window manager and system control manager in
 * static fields, registers screen, Bluetooth and sensor listeners, and sets the screen dream and
 * HDMI CEC. Most static methods read those fields afterwards, so they depend on init() having run.
 * Suspended and resumed events from the shared USPState reach the one instance made by
 * singleton(), which posts hide or show work to the front of the main thread's queue. The web
 * app's URL and name are kept in app preferences, with config defaults as fallback, and
 * runWebkitApp() loads the app either directly or through a WebkitAppLoader.
 */
package com.lanvetix.cw.usp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemProperties;
import android.util.Log;
import android.util.LogPrinter;
import android.view.View;
import android.view.WindowManager;

import com.droidlogic.app.SystemControlManager;
import com.lanvetix.android.logger.events.USPLogSimpleTextLine;
import com.lanvetix.android.monitor.Sensors;
import com.lanvetix.android.ota_server.OTA_Client;
import com.lanvetix.android.settings.USPGlobalSettingsHelper;
import com.lanvetix.android.system.BluetoothWatchdog;
import com.lanvetix.android.system.ScreenReceiver;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.player.USPPlayerInterface;
import com.lanvetix.cw.bridge.system.USPAppJsInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.ota.UpdateChecker;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.USP_ServiceManager;
import com.lanvetix.cw.usp.webkit.WebkitAppLoader;
import com.lanvetix.cw.usp.webkit.WebkitAppLoaderErrorDlg;
import com.lanvetix.cw.util.ScreenDream;
import com.lanvetix.cw.util.USPJSONObject;
import com.lanvetix.cw.webapp.AppView;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The listener methods run on the single instance that the constructor registers with USPState;
 * every other member is static.
 */
public class USPFramework implements USPStateListener {
    /**
     * Filled on the first singleton() call by a plain null check.
     */
    private static USPFramework mUSPFramework = null;

    /**
     * Global settings key that initHDMICec() writes with the configured CEC value.
     */
    private static final String mHDMICecKey = "hdmi_control_enabled";
    /**
     * Preference key that initHDMICec() writes once it has applied the configured CEC value; its
     * presence means that step is done.
     */
    private static final String mHDMICecKeyFirstBoot = "hdmi_control_enabled_on_boot";

    public static final String TAG = "USPFramework";

    /**
     * Older preference key; getWebkitAppUrl() copies its value to the per-flavor key and then
     * removes it.
     */
    private final static String webkit_url_prefs_key = "webkit_url";
    private static final String webkit_url_prefs_key_per_flavor = "webkit_url_supernova_atv_prd";

    private static final String webkit_app_name_prefs_key_per_flavor = "webkit_app_name_supernova_atv_prd";

    /**
     * Cached app name; an empty string means it has not been resolved yet, and getWebkitAppName()
     * then fills it from preferences or the config.
     */
    private static String webkitAppName = "";
    /**
     * Set at the very start of init(), so a second call is refused even if the first one threw
     * partway through.
     */
    private static boolean initDone = false;

    private static USPState mUSPState;
    public static BroadcastReceiver mScreenReceiver = new ScreenReceiver();

    private static boolean mNetworkAvailableState = false;
    /**
     * Gates every call into the web app's JS interface; while it is false, the notify and network
     * methods only log or do nothing. It is set from outside through setmXWalkReady().
     */
    private static boolean mXWalkReady = false;

    private static SystemControlManager mSystemControlManager;

    private static AppView mAppView = null;
    private static MainActivity mMainActivity = null;
    private static USP_ServiceManager mServiceManager;
    private static WebkitAppLoader mWebkitAppLoader;

    private static WindowManager mWindowManager;

    /**
     * Registers this instance as a USPState listener, so each construction adds another listener;
     * singleton() builds it only once.
     */
    USPFramework() {
        mUSPState = getState(this);
    }

    /**
     * The appended part always starts with "?", so the input URL must not already carry a query.
     * Values are concatenated without URL encoding.
     */
    public static String addUSPIdentificationDataToURL(String url) {
        String deviceModel = getDeviceModel();
        String firmware_version = getFirmwareVersion();

        String newUrl = url +
                "?uuid=" + App.getUUID() +
                "&model=" + deviceModel +
                "&version=" + firmware_version +
                "&serial_no=" + App.getSerialNo() +
                "&wifi_mac=" + App.getWifiMac() +
                "&ethernet_mac=" + App.getEthernetMac() +
                "&android_secure_id=" + App.getAndroidSecureId() +
                "&launcher_id=com.example.launcher" +
                "&launcher_version_name=v2.3-1-2683fc09-supernova_atv" +
                "&launcher_version_code=3385" +
                "&launcher_build_type=release" +
                "&launcher_flavor=supernova_atv_prd" +
                "&launcher_debug=false";
        return newUrl;
    }

    private static USPJSONObject previousConf = new USPJSONObject();
    private static USPJSONObject currentConf = null;

    public static void applyConfig(USPJSONObject conf) {
        // A new empty JSONArray is passed as the fallback when either object has no "apps" entry.
        JSONArray previousAppsConf = previousConf.getJSONArray("apps", new JSONArray());
        JSONArray currentAppsConf = conf.getJSONArray("apps", new JSONArray());

        previousAppsConf.equals(currentAppsConf);
    }

    public static void bootWebkitApp() {
        // The reason string tells runWebkitApp() why the app is being loaded; here it is "boot",
        // while reload and switch pass their own reasons.
        runWebkitApp("boot");
    }

    public static void checkAndApplyConfigUpdates() {
        // The config service URL gets the same device identification parameters that
        // addUSPIdentificationDataToURL() adds elsewhere.
        String apiURL = USPFramework.addUSPIdentificationDataToURL(USPConfig.getConfig().getConfigService().getUrl());
        String jsonResponse = "";
        try {
            Log.i(TAG, "USP config check url: " + apiURL);
            OTA_Client.netDoGet2(apiURL);
            // the fetched response is not used, a fixed sample configuration is parsed instead
            jsonResponse = "{\"firmware\": {\"cur_ver\": \"20190315160801\",\"info\": \"20190315160801 OTA upgrade\",\"filesize\": \"527562218\",\"md5\": \"baa92ac2a688779cb31ee41e1b74a6ea\",\"packageurl\": \"https://ota.tvprovider.example/version/supernova/stg/to-20190315160801/p212-ota-full.zip\",\"Isupdate\": \"true\",\"upgrade_method\": \"0\"},\"configuration\": {\"ota_update_url\": \"https://ota.tvprovider.example/check_upgrade.php\",\"default_webkit_app_name\": \"Sample TV+\"},\"apps\": [{\"id\":2,\"package_id\":\"com.example.drminfo\",\"package_url\":\"DRM_Info_v1.1.0.180914_apkpure.com.apk\",\"title\":\"DRM Info\",\"version_code\":1923,\"version_name\":\"v1.1.0.180914\",\"md5\":\"9698282b4930eca1d48cd1ae31c534b1\"}]}";
            new USPJSONObject(jsonResponse);
        } catch (JSONException e) {
            // Any JSONException from the try block is only logged, with the bare service URL
            // rather than the one carrying identification parameters.
            Log.e(TAG, "Got invalid JSON config response from " + USPConfig.getConfig().getConfigService().getUrl());
        }
    }

    public static AppView getAppView() {
        // Like the other getters here, this logs a wtf message and returns null when called before
        // init().
        if (mAppView == null) {
            Log.wtf(TAG, "USPFramework NOT initialized!");
        }

        return mAppView;
    }

    public static String getDeviceModel() {
        // A null or empty hardware property falls back to Build.MODEL.
        String hw_device_model = SystemProperties.get("ro.sdmc.hw.model", null);

        if (hw_device_model == null || hw_device_model.isEmpty()) {
            hw_device_model = Build.MODEL;
        }

        return hw_device_model;
    }

    /**
     * Returns the first non-empty value in this order: the vendor property (API 28 and later
     * only), ro.build.version.time, ro.sdmc.firmware.ver, then Build.VERSION.INCREMENTAL. For
     * example, on API 27 the vendor property is never read.
     */
    public static String getFirmwareVersion() {
        String firmware_version = null;

        // Android 9 (aka Pie) API 28
        // Starting from Android 9 we can fetch the version from Android properties
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            firmware_version = SystemProperties.get("ro.vendor.ms.incremental", null);

            if (firmware_version != null && !firmware_version.isEmpty()) {
                return firmware_version;
            }
        }

        firmware_version = SystemProperties.get("ro.build.version.time", null);

        if (firmware_version != null && !firmware_version.isEmpty()) {
            return firmware_version;
        }

        // check the "ro.sdmc.firmware.ver" property too
        firmware_version = SystemProperties.get("ro.sdmc.firmware.ver", null);

        if (firmware_version != null && !firmware_version.isEmpty()) {
            return firmware_version;
        }

        // fall back to the Android build.incremental property
        firmware_version = Build.VERSION.INCREMENTAL;

        return firmware_version;
    }

    public static SystemControlManager getSystemControlManager() {
        if (mSystemControlManager == null) {
            Log.wtf(TAG, "USPFramework NOT initialized!");
        }

        return mSystemControlManager;
    }

    private static Handler mUIThreadHandler;
    private static Looper mUIThreadLooper;
    private static LogPrinter logPrinter;

    /**
     * Caches the main looper on first use and creates the handler that runOnUiThreadTopPriority()
     * needs. It throws if init() has not yet set the main activity. Once the cache is filled, the
     * activity is not checked again.
     */
    private static Looper getUIThreadLooper() throws Exception {
        if (mUIThreadLooper == null) {
            if (mMainActivity == null) {
                throw new Exception("main activity not ready in USP framework");
            }

            mUIThreadLooper = Looper.getMainLooper();

            if (mUIThreadLooper == null) {
                throw new Exception("main looper not ready");
            }

            mUIThreadHandler = new Handler(mUIThreadLooper);
            logPrinter = new LogPrinter(Log.INFO, "Looper");
        }

        return mUIThreadLooper;
    }

    /**
     * Lookup order is the cached field, then preferences, then the config default. Once the name
     * is non-empty, preferences are not read again; only setWebkitAppName() changes the cache.
     */
    public static String getWebkitAppName() {
        if (webkitAppName.isEmpty()) {
            webkitAppName = App.getSelf().getAppPreferences().readString(webkit_app_name_prefs_key_per_flavor, "");
        }

        if (webkitAppName.isEmpty()) {
            webkitAppName = USPConfig.getConfig().getWebkitApp().getDefaultName();
        }

        return webkitAppName;
    }

    /**
     * First moves any value under the older key to the per-flavor key. It then reads the
     * per-flavor key, using the config default URL if that key is missing.
     */
    public static String getWebkitAppUrl() {
        String url = App.getSelf().getAppPreferences().readString(webkit_url_prefs_key, null);

        if (url != null) {
            setWebkitAppUrl(url);
            App.getSelf().getAppPreferences().remove(webkit_url_prefs_key);
        }

        url = App.getSelf().getAppPreferences().readString(webkit_url_prefs_key_per_flavor, USPConfig.getConfig().getWebkitApp().getDefaultUrl());

        if (USPConfig.getConfig().getWebkitApp().isAppendDeviceId()) {
            url += url.contains("?") ? "&" : "?";
            url += "device=" + App.getUUID();
        }

        // A null or empty result is logged but still returned to the caller.
        if (url == null) {
            Log.wtf(TAG, "url is null!");
            return url;
        }

        if (url.isEmpty()) {
            Log.wtf(TAG, "url is empty!");
            return url;
        }

        return url;
    }

    public static WindowManager getWindowManager() {
        if (mWindowManager == null) {
            Log.wtf(TAG, "USPFramework NOT initialized!");
        }

        return mWindowManager;
    }

    public static MainActivity getmMainActivity() {
        return mMainActivity;
    }

    public static void hidePlayer() {
        // Every step of the view, interface and player chain is checked for null, so this does
        // nothing before init() or when no player exists.
        if (mAppView == null) return;
        USPPlayerInterface USPPlayerInterface = mAppView.getUSPPlayerInterface();

        if (USPPlayerInterface != null) {
            MetaPlayer exoPlayer = USPPlayerInterface.getAutoDefaultPlayer();

            if (exoPlayer != null) {
                exoPlayer.getCurrentPlayerView().hide();
            }
        }
    }

    public static void hideWebKitAppView() {
        if (mAppView != null) {
            Log.i(TAG, "hideWebKitAppView: mAppView.setVisibility=View.INVISIBLE");
            mAppView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the shared USPState on the first call and null on any later call. The static fields
     * are assigned only after the receivers and sensors are registered.
     */
    public static USPState init(MainActivity mainActivity, AppView xWalkView) {
        if (isInitDone()) {
            Log.w(TAG, "Init already done!");
            return null;
        }

        initDone = true;
        // Makes the volume keys control the music stream while this activity is in front.
        mainActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (USPConfig.getConfig().getDebug().isStrictModeEnabled()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Both receivers are registered on the activity itself, so they are tied to its context.
        mainActivity.registerReceiver(mScreenReceiver, screenFilter);
        mainActivity.registerReceiver(new BluetoothWatchdog(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        SensorManager sensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensors sensors = new Sensors();
        // A single Sensors listener is registered for every sensor the device reports, at normal
        // delay.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            sensorManager.registerListener(sensors, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Loosens the calling thread's policy so that it may read from disk; the previous policy
        // that the call returns is dropped.
        StrictMode.allowThreadDiskReads();

        // getWindowManager(), getAppView() and getSystemControlManager() stop returning null from
        // this point on.
        mWindowManager = mainActivity.getWindowManager();
        mAppView = xWalkView;
        mMainActivity = mainActivity;
        mSystemControlManager = new SystemControlManager(mainActivity);

        mServiceManager = USP_ServiceManager.singleton();
        mServiceManager.USP_init();

        if (USPConfig.getConfig().getWebkitApp().isLoaderEnabled()) {
            // The dialog is created only when the loader is enabled; runWebkitApp() checks the
            // same flag before passing it to the loader factory.
            webkitAppLoaderErrorDlg = WebkitAppLoaderErrorDlg.getInstance(mMainActivity);
        }

        // enable the screen dream and make it the active one right away
        ScreenDream.setEnabled(mainActivity, true);
        ScreenDream.setActiveDream(mainActivity);

        // With force set to false, the configured CEC value is applied only on first boot, so a
        // user's later change survives restarts.
        initHDMICec(false);

        startUpdateCheckerBackgroundThread();

        return mUSPState;
    }

    /**
     * When force is true or the first-boot marker is missing, it writes the config value to global
     * settings and stores the marker. Otherwise it only logs the current setting, reading -1 if
     * the setting is absent.
     */
    public static void initHDMICec(boolean force) {
        boolean firstBootDone = App.getSelf().getAppPreferences().containsInteger(mHDMICecKeyFirstBoot);
        int hdmi_cec_enabled = USPConfig.getConfig().getHdmiCec().getEnabledValue();

        if (force || !firstBootDone) {
            USPLogSimpleTextLine.logWithIntParameters(TAG, "Setting HDMI CEC state to: " + hdmi_cec_enabled, Log.INFO, new int[]{hdmi_cec_enabled});
            USPGlobalSettingsHelper.setInt(mHDMICecKey, hdmi_cec_enabled);
            App.getSelf().getAppPreferences().storeBoolean(mHDMICecKeyFirstBoot, true);
        } else {
            int hdmi_cec_enabled_now = USPGlobalSettingsHelper.getInt(mHDMICecKey, -1);
            USPLogSimpleTextLine.logWithIntParameters(TAG, "HDMI CEC state is: " + hdmi_cec_enabled_now, Log.INFO, new int[]{hdmi_cec_enabled_now});
        }
    }

    public static boolean isDefaultWebkitAppUrl(String url) {
        // switchWebkitApp() uses this to decide whether to show the player or optionally stop it.
        return USPConfig.getConfig().getWebkitApp().getDefaultUrl().equals(url);
    }

    public static boolean isExoPlayerDefault() {
        // Compares the configured player type string exactly; isNativePlayerDefault() does the
        // same with "native".
        return USPConfig.getConfig().getPlayer().getDefaultPlayerType().equals("exo_player");
    }

    public static boolean isInitDone() {
        return initDone;
    }

    public static boolean isNativePlayerDefault() {
        return USPConfig.getConfig().getPlayer().getDefaultPlayerType().equals("native");
    }

    public static boolean ismXWalkReady() {
        return mXWalkReady;
    }

    /**
     * Resume order: the optional onShow hook, then the view's onResume(), then restore() on the JS
     * interface. This mirrors notifySuspendToWebKitApp() step for step in reverse.
     */
    public static void notifyResumeToWebKitApp() {
        if (ismXWalkReady()) {
            USPAppJsInterface appInterface = mAppView.getAppInterface();

            {
                try {
                    // getMethod() finds only public methods, inherited ones included. A missing
                    // onShow, or any exception it throws, is swallowed, so onResume() still runs.
                    mAppView.getClass().getMethod("onShow").invoke(mAppView);
                } catch (NoSuchMethodException e) {
                    ;
                } catch (IllegalAccessException e) {
                    ;
                } catch (InvocationTargetException e) {
                    ;
                }
            }

            Log.w(TAG, "Call appView::onResume");

            mAppView.onResume();

            if (appInterface != null) {
                appInterface.restore();
            } else {
                Log.w(TAG, "appInterface is null!");
            }

        } else {
            Log.d(TAG, "USPFramework.ismXWalkReady() is false!");
        }
    }

    public static void notifySuspendToWebKitApp() {
        if (ismXWalkReady()) {
            USPAppJsInterface appInterface = mAppView.getAppInterface();

            if (appInterface != null) {
                appInterface.suspend();
            }

            {
                try {
                    // Same optional reflective hook as onShow; any failure is ignored so that
                    // onPause() always follows.
                    mAppView.getClass().getMethod("onHide").invoke(mAppView);
                } catch (NoSuchMethodException e) {
                    ;
                } catch (IllegalAccessException e) {
                    ;
                } catch (InvocationTargetException e) {
                    ;
                }
            }
            Log.w(TAG, "Call appView::onPause");
            mAppView.onPause();
        } else {
            Log.d(TAG, "USPFramework.ismXWalkReady() is false!");
        }
    }

    public static void onNetworkAvailable() {
        // The flag is recorded even when the web app is not ready; only the JS notification
        // depends on readiness.
        mNetworkAvailableState = true;

        if (ismXWalkReady()) {
            USPAppJsInterface appInterface = mAppView.getAppInterface();

            if (appInterface != null) {
                appInterface.onNetworkAvailable();
            }
        }
    }

    public static void onNetworkUnavailable() {
        mNetworkAvailableState = false;

        if (ismXWalkReady()) {
            USPAppJsInterface appInterface = mAppView.getAppInterface();

            if (appInterface != null) {
                appInterface.onNetworkUnavailable();
            }
        }
    }

    public static void reloadFrameworkConfigurationParameters() {
        initHDMICec(true);
    }

    /**
     * The argument is ignored; the reload works on the view stored by init().
     */
    public static void reloadWebkitApp(AppView xWalkView) {
        runWebkitApp("reload");
    }

    public static void resumeWebKitApp() {
        try {
            // The runnable runs later on the main thread, ahead of messages already queued. An
            // exception here means the looper could not be prepared, usually because init() has
            // not run.
            runOnUiThreadTopPriority(new Runnable() {
                @Override
                public void run() {
                    showPlayer();
                    showWebKitAppView();
                    notifyResumeToWebKitApp();

                    // stop music player on android
                    AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                    // If other audio is playing, a stop command is broadcast to the music service
                    // so it does not play over the web app.
                    if (mAudioManager.isMusicActive()) {
                        Intent i = new Intent("com.android.music.musicservicecommand");
                        i.putExtra("command", "stop");
                        App.getContext().sendBroadcast(i);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "resumeWebKitApp - unable to run with runOnUiThreadTopPriority", ex);
        }
    }

    public static void runOnUiThreadTopPriority(Runnable runnable) throws Exception {
        // Called for its side effect: it creates mUIThreadHandler on first use, and the next line
        // needs that handler.
        getUIThreadLooper();
        mUIThreadHandler.postAtFrontOfQueue(runnable);
    }

    /**
     * Requires init(), since both paths use mAppView. With the loader disabled, the view loads the
     * app directly and the reason is unused.
     */
    private static void runWebkitApp(String reason) {
        if (!USPConfig.getConfig().getWebkitApp().isLoaderEnabled()) {
            mAppView.doLoadWebkitApp();

            return;
        }

        if (mWebkitAppLoader != null) {
            // The previous loader is stopped before a new one replaces it, so only one loader is
            // active at a time.
            mWebkitAppLoader.stopLoader();
        }

        mWebkitAppLoader = WebkitAppLoader.factory(mMainActivity, mAppView, webkitAppLoaderErrorDlg);
        mWebkitAppLoader.runWebkitApp(reason);
    }

    public static void setWebkitAppName(String name) {
        // A null name is ignored, leaving both the cache and the stored preference unchanged.
        if (name == null) return;
        webkitAppName = name;
        App.getSelf().getAppPreferences().storeString(webkit_app_name_prefs_key_per_flavor, name);
    }

    public static void setWebkitAppUrl(String url) {
        // Only the per-flavor key is written; getWebkitAppUrl() reads it back, adding the device
        // parameter if configured.
        App.getSelf().getAppPreferences().storeString(webkit_url_prefs_key_per_flavor, url);
    }

    public static void setmXWalkReady(boolean mXWalkReady) {
        USPFramework.mXWalkReady = mXWalkReady;
    }

    public static void showPlayer() {
        if (mAppView == null) return;
        USPPlayerInterface exoPlayerInterface = mAppView.getUSPPlayerInterface();

        if (exoPlayerInterface != null) {
            MetaPlayer exoPlayer = exoPlayerInterface.getAutoDefaultPlayer();

            if (exoPlayer != null) {
                exoPlayer.getCurrentPlayerView().show();
            }
        }
    }

    public static void showWebKitAppView() {
        if (mAppView != null) {
            Log.d(TAG, "mAppView.setVisibility=View.VISIBLE");
            mAppView.setVisibility(View.VISIBLE);
        } else {
            Log.w(TAG, "resumeWebKitApp: mAppView == null");
        }
    }

    public static USPFramework singleton() {
        // The constructor that runs here registers the instance with USPState, which is how resume
        // and suspend events arrive.
        if (mUSPFramework == null) {
            mUSPFramework = new USPFramework();
        }

        return mUSPFramework;
    }

    public static void startUpdateCheckerBackgroundThread() {
        UpdateChecker updateChecker = UpdateChecker.singleton();
    }

    public static void suspendWebKitApp() {
        // Suspend order: notify the web app while it is still visible, then hide the player and
        // the view. Resume does the reverse, showing first and notifying last.
        try {
            runOnUiThreadTopPriority(new Runnable() {
                @Override
                public void run() {
                    notifySuspendToWebKitApp();
                    hidePlayer();
                    hideWebKitAppView();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "suspendWebKitApp - unable to run with runOnUiThreadTopPriority", ex);
        }
    }

    public static void switchWebkitApp(String webkitAppUrl, String webkitAppName) {
        // URL and name are stored before the reload with reason "switch".
        setWebkitAppUrl(webkitAppUrl);
        setWebkitAppName(webkitAppName);

        runWebkitApp("switch");

        if (USPFramework.isDefaultWebkitAppUrl(webkitAppUrl)) {
            showPlayer();
        } else {
            if (USPConfig.getConfig().getPlayer().getAppSwitch().isStopPlayback()) {
                // we have opened external app, just hide player view and stop playing video
                USPPlayerInterface exoPlayerInterface = mAppView.getUSPPlayerInterface();

                if (exoPlayerInterface != null) {
                    MetaPlayer exoPlayer = exoPlayerInterface.getAutoDefaultPlayer();

                    if (exoPlayer != null) {
                        exoPlayer.getCurrentPlayer().stop();
                        // The player is hidden only when a player exists and has been stopped;
                        // with no player, nothing else happens.
                        hidePlayer();
                    }
                }
            }
        }
    }

    /**
     * Package-private; set by init() only when the loader is enabled and otherwise left null.
     */
    static WebkitAppLoaderErrorDlg webkitAppLoaderErrorDlg;

    @Override
    public void onUSPCreated() {

    }

    /**
     * Returns the shared state without registering any listener.
     */
    public USPState getState() {
        return getState(null);
    }

    @Override
    public void onUSPDestroyed() {

    }

    @Override
    public void onUSPPendingResume(int selectedProvider) {

    }

    @Override
    public void onUSPResumed() {
        // A resumed event posts the show-and-resume work to the main thread.
        resumeWebKitApp();
    }

    @Override
    public void onUSPStarted() {

    }

    @Override
    public void onUSPStopped() {

    }

    @Override
    public void onUSPSuspended() {
        // A suspended event posts the notify-and-hide work to the main thread.
        suspendWebKitApp();
    }

    /**
     * Fetches USPState.singleton() once and caches it, adding the listener only when it is
     * non-null; the constructor passes this instance.
     */
    private USPState getState(USPStateListener listener) {
        if (mUSPState == null) {
            mUSPState = USPState.singleton();
        }

        if (listener != null) {
            mUSPState.addListener(listener);
        }

        return mUSPState;
    }

    public static String getHDMICecKey() {
        return mHDMICecKey;
    }

    /**
     * Always false, so the TIF player is never reported as the default.
     */
    public static boolean isTIFPlayerDefault() {
        return false;
    }
}
