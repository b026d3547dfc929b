/*
 * Android launcher activity that hosts a web view and starts its framework once two gates are both
 * open: the web runtime is ready and a configuration has been fetched. The configuration service
 * and a ping monitor are set up in onCreate before the layout exists, and the fetch callback is
 * posted to the main thread, where loadMainComponents runs if both gates are open.
 * Network-available events start the background work: tasks, a websocket client that reconnects
 * with growing delays, a RabbitMQ client and the app store client. Lifecycle callbacks are
 * forwarded to a static USPState, and key events go through volume handling and a red-key counter
 * before reaching the page's JavaScript interface.
 */
package com.lanvetix.cw.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lanvetix.android.app_store.USPAppStore;
import com.lanvetix.android.logger.events.USPLogLauncherLifecycle;
import com.lanvetix.android.logger.events.USPLogLowMemoryEvent;
import com.lanvetix.android.logger.events.USPLogVolumeChangeEvent;
import com.lanvetix.android.logger.events.USPOnOffEvent;
import com.lanvetix.android.network.NetworkActivity;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.android.system.LauncherUpdateReceiver;
import com.lanvetix.cw.R;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.input.USPRemoteJSInterface;
import com.lanvetix.cw.rabbitmq.RabbitMQClient;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.USPState;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.ConfigurationServiceConnection;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;
import com.lanvetix.cw.usp.services.USP_ServiceManager;
import com.lanvetix.cw.usp.services.sensors.ping.USP_PingMonitor;
import com.lanvetix.cw.usp.tasks.TaskManager;
import com.lanvetix.cw.util.IMSDialogs;
import com.lanvetix.cw.util.MSDialogs;
import com.lanvetix.cw.webapp.AppView;
import com.lanvetix.cw.wsclients.ITestWSClient;
import com.lanvetix.cw.wsclients.TestWSClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.java_websocket.drafts.Draft_6455;

public class MainActivity extends Activity implements NetworkReceiver.ActiveNetworkStateListener, USP_ConfigurationService.IConfigurationFetchCallback {

    /**
     * Static and shared by every instance; onCreate sets it from the framework singleton and
     * loadMainComponents replaces it with the result of USPFramework.init, which may be null, so
     * every lifecycle callback null-checks it.
     */
    private static USPState mUSPState;
    /**
     * Static; set from the layout in onCreate. dispatchKeyEvent reads it guarded only by the
     * runtime-ready flag, not by a null check.
     */
    private static AppView mAppView;
    /**
     * Static, so at most one client is referenced across instances;
     * connectRabbitMQMessagingService stops it before replacing it.
     */
    private static RabbitMQClient rabbitMQClient;

    private static final String TAG = "MainActivity";

    /**
     * True between onPause and onResume.
     */
    private boolean isPaused;

    /**
     * Becomes true only as the last step of a loadMainComponents call that passed every check;
     * applyFetchedConfiguration uses it to choose a full load or a parameter reload.
     */
    public boolean mMainComponentsInitialized;
    /**
     * Refreshed from the system clock on every checkCurrentYear call.
     */
    private int mCurrentYear;
    /**
     * Static; set by startPingerBeforeConfig and never cleared here.
     */
    public static boolean mPingerStartedBeforeConfig;


    /**
     * Length of the rooted-device countdown in milliseconds; with the 1000 ms tick the button
     * label counts down once per second before the app exits.
     */
    private final int ROOTED_EMULATOR_APP_EXIT_INTERVAL = 10000;  //10 sec
    /**
     * Second gate of loadMainComponents; set only by applyFetchedConfiguration before the first
     * full load.
     */
    boolean mConfigurationReady = false;

    private USPAppStore mAppStore;
    private LauncherUpdateReceiver mLauncherUpdateReceiver;


    /**
     * The year is read here and read again by every checkCurrentYear call.
     */
    public MainActivity() {
        mAppStore = null;
        isPaused = false;
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        mMainComponentsInitialized = false;
    }


    private Context mContext;

    /**
     * Both listeners pass themselves back to MSDialogError, so each OK press shows the dialog
     * again with the same message.
     */
    private IMSDialogs intRepeatGenericError;
    private IMSDialogs intRepeatGenericNotification;

    /**
     * Replaced with a new client on every connect attempt.
     */
    private TestWSClient testWSClient;
    /**
     * Built once and reused across reconnects, so its backoff counter survives between attempts.
     */
    private ITestWSClient intTestWSClient;

    /**
     * Does nothing when RabbitMQ is disabled in the config. A new client is created and started
     * when none exists yet or when USP_ConfigurationService.rabbitMQConnected is set (a newly
     * fetched configuration); the old client is stopped first. Start failures are only logged.
     */
    public static void connectRabbitMQMessagingService() {

        if( USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().isEnabled())
        {

            if ( rabbitMQClient == null || USP_ConfigurationService.rabbitMQConnected )  {

                try {
                    // The old client is disconnected and its thread interrupted before the
                    // reference is overwritten, so two clients never stay connected at once.
                    if (rabbitMQClient != null) {
                        rabbitMQClient.disconnect();
                        rabbitMQClient.interrupt();
                    }
                    // Cleared before the new client is built, so later calls keep this client
                    // until a new configuration sets the flag again. If construction throws, the
                    // old, disconnected client stays referenced; a null reference is retried on
                    // the next call.
                    USP_ConfigurationService.rabbitMQConnected = false;
                    rabbitMQClient = new RabbitMQClient();
                    rabbitMQClient.start();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot connect to RabbitMQ!", e);
                }

            }
        }
    }

    /**
     * The listener is created only while intTestWSClient is null, so later calls do nothing;
     * reconnection is driven from onWSClose instead.
     */
    private void connectRealtimeMessagingService() {

        if( USPConfig.getConfig().getMessagingConfig().isRealtimeMessagingEnabled()) {

            if ( intTestWSClient == null ) {
            intTestWSClient = new ITestWSClient() {
                private static final String TAG = "USPAppSwitcher";

                // Backoff is in seconds: 1 at start, 128 at most.
                private static final int backoffOnReconnectMin = 1;
                private static final int backoffOnReconnectMax = 64 * 2;
                int backoffOnReconnect = backoffOnReconnectMin;

                @Override
                public void onWSOpen() {
                    Log.d(TAG, "Opened");
                    // A successful open resets the backoff, so the next drop waits 2 s again.
                    this.backoffOnReconnect = backoffOnReconnectMin;
                }

                @Override
                public void onWSClose(int code, String reason, boolean remote) {
                    Log.w(TAG, String.format("onClose received; Code: %d; Reason: %s; Remote: %s", code, reason, String.valueOf(remote)));
                    // The value doubles before each retry: 1 becomes 2, then 4, 8, … up to 128.
                    // Once it reaches 128 the check fails, so every later retry waits 128 s.
                    if(backoffOnReconnect < backoffOnReconnectMax){
                        backoffOnReconnect *= 2;
                    }
                    // Each close schedules exactly one new connect attempt on a fresh Timer.
                    postponeWebsocketConnect(backoffOnReconnect);
                }

                @Override
                public void onWSGetFragment(String fragment) {
                    Log.d(TAG, String.format("Received: %s", fragment));
                }

                @Override
                public void onWSGetException(Exception e) {
                    Log.d(TAG, String.format("Exception: %s", e.toString()));
                }

                // A null URL is ignored. A URL that java.net.URL rejects produces an error dialog
                // with code 0 and no switch. Any other URL is handed, with app_name unchecked, to
                // USPFramework.switchWebkitApp.
                @Override
                public void onWSGetURL(String url, String app_name) {
                    Log.i(TAG, String.format("onWSGetURL received: %s", url));
                    if (url == null) {
                        return;
                    }

                    try {
                        // Parsed only to validate; the URL constructor throws for a missing or
                        // unknown protocol, and the object is discarded.
                        URL validation = new URL(url);
                    } catch (MalformedURLException e) {
                        String errorMessage = String.format("onWSGetURL received a malformed URL: %s", e.getMessage());
                         Log.e(TAG, errorMessage);

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                new IMSDialogs() {
                                    @Override
                                    public void onOkClick(String message) {}
                                };
                                // The two placeholders in the string resource are replaced; the
                                // error code shown on this path is 0.
                                MSDialogs.MSDialogError(mContext, getString(R.string.dlg_message_error_generic_with_description)
                                        .replace("--ERROR_CODE--", String.valueOf(0))
                                        .replace("--ERROR_DESCRIPTION--", errorMessage), null);
                            }
                        });


                        return;
                    }

                    // runOnUiThread runs the switch on the main thread, at once if already there,
                    // otherwise by posting it.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            USPFramework.switchWebkitApp(url,app_name);
                        }
                    });
                }
            };

            // The first attempt is scheduled with no delay.
            postponeWebsocketConnect(0);
            }
        }
    }

    // Connects the websocket client after the given delay in seconds
    private void postponeWebsocketConnect(int delaySeconds) {
        // Each call makes its own Timer thread. The URL and UUID are read when the task runs, so a
        // configuration reload between scheduling and running is picked up.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    String uuid = App.getUUID();
                    // addProvider does nothing and returns -1 when a provider of that name is
                    // already installed, so repeated reconnects do not stack providers.
                    Security.addProvider(new BouncyCastleProvider());
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null arguments select the default key managers, trust managers and random
                    // source.
                    sslContext.init(null, null, null);
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    // The previous client reference is dropped here without being closed.
                    if (testWSClient != null) {
                        testWSClient = null;
                    }
                    testWSClient = new TestWSClient(new URI(USPConfig.getConfig().getMessagingConfig().getRealtimeMessagingUrl()), new Draft_6455(),
                            uuid, intTestWSClient);
                    // An unconnected SSL socket from the TLS factory is handed to the client,
                    // which connects it.
                    testWSClient.setSocket(socketFactory.createSocket());
                    testWSClient.setTcpNoDelay(true);
                    testWSClient.connect();
                } catch (URISyntaxException | NoSuchAlgorithmException | KeyManagementException | IOException e) {
                    // Failures are only logged; nothing here schedules a further attempt.
                    Log.e(TAG, String.format("%s, %s", e.toString(), e.getMessage()));
                }
            }
        }, delaySeconds * 1000);
    }

    /**
     * The window flag is checked first; otherwise the activity's manifest flags decide, and a
     * failed lookup returns false.
     */
    static public boolean hasHardwareAcceleration(Activity a) {
        Window w = a.getWindow();
        if (w != null) {
            if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        }

        try {
            ActivityInfo info = a.getPackageManager().getActivityInfo(a.getComponentName(), 0);
            return (info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Chrome", "getActivityInfo(self) should not fail");
            return false;
        }
    }

    private void runAppStoreClient() {
        startAppStoreClient();
    }

    /**
     * Counts consecutive red-key releases; dispatchKeyEvent opens settings at 7 and then resets
     * it.
     */
    int system_settings_helper_clicks = 0;

    /**
     * Pressing OK exits at once instead of waiting for the countdown.
     */
    private void onRootedDialogOk(DialogInterface dialog, int whichButton) {
        exitApp("Rooted device or emulator!");
    }

    /**
     * Runs from the OnShowListener because an AlertDialog's buttons can be fetched only after it
     * is shown. Each tick shows the remaining whole seconds, since integer division truncates; for
     * example 9400 ms shows "(9)". onFinish exits the app unless OK has already done so.
     */
    private void startRootedExitCountdown(final AlertDialog dialog, DialogInterface di) {
        final Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOK.setFocusable(true);
        btnOK.requestFocus();
        CountDownTimer counter = new CountDownTimer(ROOTED_EMULATOR_APP_EXIT_INTERVAL, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long counter = millisUntilFinished / 1000;
                Log.w(TAG, "Shutting down app in " + counter + "...");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getText(R.string.dlg_btn_ok) + " (" + counter + ")");

            }

            @Override
            public void onFinish() {
                exitApp("Rooted device or emulator!");
            }

        }.start();
    }

    /**
     * Returns true when the clock's year is at least 2024. Otherwise it returns false and starts a
     * 10 s timer that calls onNetworkAvailable(null), which calls this method again. For example,
     * a clock still in 1970 is retried every 10 s until it is set.
     */
    public boolean checkCurrentYear()
    {
        boolean lResult = false;
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);


        // Years below this are treated as an unset clock, as the log messages state.
        if(mCurrentYear < 2024)
        {
            CountDownTimer counter = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    long counter = millisUntilFinished / 1000;
                    Log.d(TAG, "Datetime check will be performed in: " + counter );
                }

                @Override
                public void onFinish() {
                    Log.e(TAG, "The date is NOT set, year is: " +  mCurrentYear + ", calling onNetworkAvailable." );

                    // The network argument is null because this is a retry rather than a real
                    // network event.
                    MainActivity.this.onNetworkAvailable( null );


                }

            }.start();
        }else
        {
            Log.i(TAG, "The date is set, year is: " +  mCurrentYear );
            lResult = true;
        }
        return lResult;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        int action = event.getAction();
        // Threshold for the red-key counter.
        int system_settings_helper_clicks_activator = 7;

        if (event.getAction() == KeyEvent.ACTION_UP )
        {
            // Seven consecutive key-up events of the red key open Android settings, but only with
            // debug enabled. Any other key-up resets the count, and key-down events do not touch
            // it.
            if( event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED && USPConfig.getConfig().getLauncherConfig().isDebugEnabled() ) {
                ++system_settings_helper_clicks;
                if ( system_settings_helper_clicks >= system_settings_helper_clicks_activator ){
                    startAndroidSettingsActivity();
                    system_settings_helper_clicks = 0;
                }
            }
            else {
                system_settings_helper_clicks = 0;
            }
        }


        // Volume keys act only on key-down and return true, so the system does not apply a second
        // adjustment. Each change logs the new music stream volume.
        if (action == KeyEvent.ACTION_DOWN) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                USPLogVolumeChangeEvent.log(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                USPLogVolumeChangeEvent.log(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
                USPLogVolumeChangeEvent.log(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            }
        }

        // Once the runtime is ready, events the page's JavaScript interface consumes stop here;
        // everything else goes to the default dispatch.
        if (USPFramework.ismXWalkReady()) {
            USPRemoteJSInterface remoteJS = mAppView.getRemoteJSInterface();
            if ((remoteJS != null) && (remoteJS.dispatchKeyEvent(event))) {
                return true;
            }

        } else {
            Log.w(TAG, "mAppView==null");
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The process is killed straight after the task removal is requested, so lifecycle callbacks
     * queued by finishAndRemoveTask might not run.
     */
    public void exitApp(String reason) {
        USPLogLauncherLifecycle.logExit(reason);
        finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Sets HTTP keep-alive on and http.maxConnections to 1, the per-destination keep-alive pool
     * limit of the Java HTTP stack. The settings go into both Android system properties and Java
     * system properties, with values logged before and after each change.
     */
    protected void initHttp() {
        Log.d(TAG, "SystemProperties.get http.keepAlive=" + SystemProperties.get("http.keepAlive"));
        System.setProperty("http.keepAlive","true");
        Log.d(TAG, "after System.setProperty.set http.keepAlive=" + SystemProperties.get("http.keepAlive"));
        Log.d(TAG, "SystemProperties.get http.maxConnections=" + SystemProperties.get("http.maxConnections"));
        SystemProperties.set("http.maxConnections", "1");
        Log.d(TAG, "after SystemProperties.set http.maxConnections=" + SystemProperties.get("http.maxConnections"));

        Log.d(TAG, "System.getProperty http.keepAlive=" + System.getProperty("http.keepAlive"));
        System.setProperty("http.keepAlive","true");
        Log.d(TAG, "after System.setProperty http.keepAlive=" + System.getProperty("http.keepAlive"));
        Log.d(TAG, "System.getProperty http.maxConnections=" + System.getProperty("http.maxConnections"));
        System.setProperty("http.maxConnections", "1");
        Log.d(TAG, "after System.setProperty http.maxConnections=" + System.getProperty("http.maxConnections"));


    }

    /**
     * Called after a configuration fetch and from onXWalkReady, so whichever of the two gates
     * opens last completes the load. Each early return leaves mMainComponentsInitialized false, so
     * the next fetched configuration attempts the full load again.
     */
    public void loadMainComponents()
    {
        Log.d(TAG, "Loading post configuration components!");

        if ( !USPFramework.ismXWalkReady()) {
            Log.w(TAG, "XWalkReady = false");
            return;
        }
        if ( !mConfigurationReady ) {
            Log.w(TAG, "USP ConfigurationReady = false");
            return;
        }


        // A null result from init aborts the load; the static field is then null and lifecycle
        // forwarding is skipped.
        mUSPState = USPFramework.init(this, mAppView);
        if ( mUSPState == null ) {
            return;
        }

        mAppView.initAfterAPIReady();

        mAppView.setVisibility(View.VISIBLE);
        mAppView.init(this);
        // NetworkReceiver callbacks reach this activity only from this point on.
        NetworkReceiver.get().addListener(this);

        // The configuration decides whether the system settings screen or the web app comes up
        // first.
        if( USPConfig.getConfig().getLauncherConfig().isStartSystemSettingsEnabled()) {

            Log.i(TAG, "startSystemSettingsActivity" );
            startSystemSettingsActivity();
        } else {

            USPFramework.bootWebkitApp();
        }

        mMainComponentsInitialized = true;

    }

    private void startRealtimeMessagingService() {
        connectRealtimeMessagingService();
    }

    // First fetched configuration loads the main components, later ones only reload the framework parameters
    private void applyFetchedConfiguration() {
        if (!mMainComponentsInitialized) {
            mConfigurationReady = true;
            loadMainComponents();
        } else {
            USPFramework.reloadFrameworkConfigurationParameters();
        }
    }

    @Override
    public void onConfigurationFetchFinished() {
        // Posted to the main thread so the flag checks and view work in applyFetchedConfiguration
        // run there, whatever thread the service calls back on.
        runOnUiThread(() -> applyFetchedConfiguration());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // When AppView extends the platform WebView, the runtime counts as ready at once;
        // otherwise onXWalkReady must open that gate.
        if( "WebView".equals( AppView.class.getSuperclass().getSimpleName() ) ) {
            USPFramework.setmXWalkReady(true);
        }

        // Pinging and the configuration service are wired before the layout is inflated, so
        // mAppView is still unset at this point.
        startPingerBeforeConfig();
        runConfigurationService();

        Thread.currentThread().setName("MainActivity");


        USPLogLauncherLifecycle.log("create");
        // Raises the main thread to the highest Java priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        mContext = this;

        intRepeatGenericError = new IMSDialogs() {
            @Override
            public void onOkClick(String message) {
                MSDialogs.MSDialogError(mContext, message, this);
            }
        };

        intRepeatGenericNotification = new IMSDialogs() {
            @Override
            public void onOkClick(String message) {
                MSDialogs.MSDialogError(mContext, message, this);
            }
        };


        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        // The download manager asks through these broadcasts before it updates or restarts the launcher.
        IntentFilter launcherUpdateFilter = new IntentFilter("net.lanvetix.download_manager.REQUEST_UPDATE");
        launcherUpdateFilter.addAction("net.lanvetix.download_manager.REQUEST_RESTART_DIALOG");
        // The receiver is kept in a field so onDestroy can unregister it.
        registerReceiver(mLauncherUpdateReceiver = new LauncherUpdateReceiver(), launcherUpdateFilter);

        mAppView = (AppView) findViewById(R.id.activity_webview);

        mAppView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The elevation lifts the web view above sibling views in the layout.
        mAppView.setZ(10000);
        mAppView.setBackgroundResource(android.R.color.transparent);
        // Initial state from the framework singleton; loadMainComponents later replaces it with
        // the result of USPFramework.init.
        mUSPState = USPFramework.singleton().getState();
        mUSPState.create();
    }

    /**
     * The dialog cannot be cancelled, so it ends only through OK or the countdown, and both exit
     * the app.
     */
    public void promptRootedOrEmulatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dlg_message_rooted_or_emulator);
        builder.setTitle(R.string.dlg_title_rooted_or_emulator);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.dlg_btn_ok, (dialog, which) -> onRootedDialogOk(dialog, which));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> startRootedExitCountdown(dialog, di));

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        USPLogLauncherLifecycle.log("destroy");
        // Both receivers are unregistered inside one try block, so an exception from the first
        // skips the second.
        try {
            if(USPFramework.mScreenReceiver != null) {
                unregisterReceiver(USPFramework.mScreenReceiver);
            }
            unregisterReceiver(mLauncherUpdateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Cannot unregister receiver! Exception: " + e.getMessage());
        }
        super.onDestroy();
        if (mUSPState != null) {
            mUSPState.destroy();
        }
        // The page's app interface is told to exit only when both the view and its interface
        // exist.
        if (mAppView != null && mAppView.getAppInterface() != null) {
            mAppView.getAppInterface().exit("onDestroy() called!");
        }
    }

    @Override
    public void onNetworkAvailable(Network network) {
        USPOnOffEvent.log("available","network",true);

        // Wires the configuration service again when it is not running.
        if( ! USP_ConfigurationService.mRunning )
        {
            runConfigurationService();

        }

        // Nothing below runs until the clock's year passes the check; checkCurrentYear retries
        // this method by itself.
        if( ! checkCurrentYear() ) return;



        // The shared AsyncTask pool runs the four jobs concurrently, with no order between them.
        // Repeated events repeat the task check, but the websocket and RabbitMQ clients restart
        // only under their own conditions.
        Executor singleton = AsyncTask.THREAD_POOL_EXECUTOR;
        singleton.execute(() -> {
            TaskManager.getInstance().startAndCheckConfigForTasks();
        });


        singleton.execute(() -> {
            startRealtimeMessagingService();
        });

        singleton.execute(() -> {
            connectRabbitMQMessagingService();
        });

        singleton.execute(() -> {
            runAppStoreClient();
        });

        // With network activity enabled, the framework is not notified here.
        if(!USPConfig.getConfig().getNetworkConfig().isNetworkActivityEnabled()) {
            USPFramework.onNetworkAvailable();
        }
    }

    @Override
    public void onNetworkUnavailable() {
        USPOnOffEvent.log("available","network",false);

        // The same setting picks the outcome: the network screen is shown or the framework is
        // notified, never both.
        if(USPConfig.getConfig().getNetworkConfig().isNetworkActivityEnabled()) {
            startNetworkActivity();
        }else{
            USPFramework.onNetworkUnavailable();
        }
    }

    @Override
    protected void onPause() {
        USPLogLauncherLifecycle.log("pause");
        super.onPause();
        // Suspend and resume pass TAG to the state object.
        isPaused = true;
        if (mUSPState != null) {
            mUSPState.suspend(TAG);
        }
    }

    @Override
    protected void onResume() {
        USPLogLauncherLifecycle.log("resume");
        super.onResume();
        isPaused = false;
        if (mUSPState != null) {
            mUSPState.resume(TAG);
        }
    }

    @Override
    protected void onStart() {
        USPLogLauncherLifecycle.log("start");
        super.onStart();
        if ( mUSPState != null ) {
            mUSPState.start();
        }
    }

    @Override
    protected void onStop() {
        USPLogLauncherLifecycle.log("stop");
        super.onStop();
        if ( mUSPState != null ) {
            mUSPState.stop();
        }
    }


    @Override
    public void onTrimMemory(int trimLevel) {
        // Only logs the trim level.
        USPLogLowMemoryEvent.log(trimLevel);
    }

    /**
     * Marks the runtime ready and attempts the load, which completes only if a configuration has
     * already arrived.
     */
    protected void onXWalkReady() {
        Log.i(TAG, "XWalkReady");
        USPFramework.setmXWalkReady(true);
        loadMainComponents();
    }

    /**
     * Called from onCreate and again from onNetworkAvailable whenever the service is not running;
     * each call registers a new connection object and sets this activity as the fetch callback.
     */
    public void runConfigurationService() {

        //Configure components to get USP config
        USP_ServiceManager.setServiceMap(new ConfigurationServiceConnection());
        USP_ConfigurationService.setFetchCallbackListener(this);

    }

    public void startAppStoreClient( ) {
    }

    /**
     * Starts pinging with the default ping configuration before any configuration is fetched, and
     * registers the monitor with the service manager.
     */
    public void startPingerBeforeConfig() {
        mPingerStartedBeforeConfig = true;
        USP_PingMonitor mPingMonitor = new USP_PingMonitor();
        USP_ServiceManager.setServiceMap(mPingMonitor);
        mPingMonitor.start(USPConfig.getDefaultPingConfiguration());
    }

    public void startAndroidSettingsActivity() {
        //Prepare Intent to open Settings
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        // The settings screen opens in its own task.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }

    public void startNetworkActivity() {
        startActivity(new Intent(this, NetworkActivity.class));
    }

    /**
     * Depends on mAppView's app interface; loadMainComponents calls it only after the view has
     * been initialised.
     */
    public void startSystemSettingsActivity() {
        mAppView.getAppInterface().openSystemSettings();
    }

    /**
     * Does nothing when the package has no launch intent and allowAndroidSettings is false.
     * Otherwise a missing launch intent is replaced by a market link. A launch intent then targets
     * packageName + ".MainActivity", e.g. x.y/x.y.MainActivity; the market link is left to the store.
     */
    public void startNewActivityOrSendToPlaystore(Context context, String packageName, boolean allowAndroidSettings) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if ( (intent != null) || allowAndroidSettings ) {
            if (intent == null) {
                // Bring user to the market
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
            }
            // A non-Activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final ComponentName cn = new ComponentName(packageName, packageName + ".MainActivity");
            if (intent.getData() == null) intent.setComponent(cn);
            context.startActivity(intent);
        }


    }
}
