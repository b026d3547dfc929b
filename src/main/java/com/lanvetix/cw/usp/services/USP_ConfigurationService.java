/*
 * Fetches a JSON configuration from a server, applies it to the service settings and the service
 * manager, and downloads and installs the packages it lists when their versions differ from the
 * installed ones. A background loop thread polls static trigger flags once a second and calls
 * FetchConfiguration when one is set. Countdown timers on the main looper set these flags: a
 * one-second startup timer, a self-rescheduling daily timer, and a pulled request from
 * execute_update that is gated by a five-minute cooldown. A failed fetch runs a chain of host
 * pings and delayed retries, then falls back to the built-in default URL. The loop thread,
 * main-looper timers, OkHttp callback threads, the ping thread and download callbacks all share
 * these flags, and ConfigurationInit must run first because it starts both the loop and the timer
 * chain.
 */
package com.lanvetix.cw.usp.services;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogConfigurationServiceEvent;
import com.lanvetix.android.network.NetworkUtility;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.config.data.JSONConfigurationParser;
import com.lanvetix.cw.util.DNSResolver;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadEntry;
import net.lanvetix.download_manager.task.DownloadTask;
import net.lanvetix.download_manager.callback.DownloadCallback;
import net.lanvetix.download_manager.verify.NetworkUtils;
import net.lanvetix.download_manager.request.DownloadRequest;
import net.lanvetix.download_manager.service.DownloadManagerService;

/**
 * An Android started service; onStartCommand calls ConfigurationInit the first time it runs.
 */
public class USP_ConfigurationService extends Service {
    private static String TAG = "USP_ConfigurationService";
    private Thread mConfigurationThread;
    /**
     * Keeps the loop running. ConfigurationInit sets it, unbindService clears it, and
     * onStartCommand checks it so the service is set up only once.
     */
    public static boolean mRunning = false;
    /**
     * Sleep between loop passes in milliseconds, so a flag set by a timer is noticed within about
     * one second.
     */
    private int mThreadInterval = 1000;
    /**
     * This flag and the two below are triggers: ConfigurationUpdateCheck fetches when one is set
     * and clears all three together.
     */
    private static boolean mStartupUpdate = false;
    private static boolean mPeriodicUpdate = false;
    private static boolean mPullConfig = false;
    /**
     * Set at the start of FetchConfiguration and cleared right after it returns, which happens
     * once the HTTP call is enqueued rather than once the response arrives.
     */
    public static boolean mFetchConfigInProgress = true;
    private String mUpdateURL = null;
    /**
     * While true, ConfigurationUpdateCheck starts no fetch for any trigger. UpgradeLauncher sets
     * it when it begins a launcher install; setLauncherPrompt and an online periodic timer finish
     * can change it.
     */
    private static boolean mLauncherPrompt = false;
    /**
     * Set by setLauncherPrompt. It stops UpgradeLauncher's cancel path from starting an install
     * and is cleared at the next triggered check.
     */
    private static boolean mCanceledByUser = false;
    /**
     * True while a launcher download reports progress, so execute_update ignores forced updates
     * during that time.
     */
    private static boolean mPulledWaiting = false;
    /**
     * Substring that marks an entry's package id as the launcher.
     */
    private final String LAUNCHER_PKG_NAME_SPECIFICATION = "lanvetix.launcher";
    private int STARTUP_UPDATE_INTERVAL = 1000;
    /**
     * 86400000 ms is 24 hours between periodic fetches.
     */
    private int PERIODIC_UPDATE_INTERVAL = 86400000;
    /**
     * 1000 * 60 * 5 = 300000 ms, a five-minute window during which further pulled requests are
     * dropped.
     */
    private int MESSAGE_COOLDOWN = 1000 * 60 * 5;
    private int SERVER_FAILURE_RETRY_COOLDOWN = 1000 * 15;
    private final int PING_FAILURE_RETRY_COOLDOWN = 1000 * 5;
    /**
     * Limit shared by the ping counter and the fetch-retry counter.
     */
    private final int SERVER_FAILURE_MAX_RETRIES = 3;

    /**
     * Preference key under which a non-default configuration URL is stored.
     */
    private static String m_update_url_keystore = "advanced_update_url";


    private CountDownTimer mStartupTimer;
    private CountDownTimer mPeriodicTimer;
    private CountDownTimer mMessageTimer;
    /**
     * Bundle from the last parse. It is nulled on failure and again after a complete configuration
     * has been applied.
     */
    public DownloadBundle mConfig = null;
    private boolean mMessageCooldownUpdate = false;
    private static OkHttpClient okHttpClient;
    private USPConfig mVariableConfigSettings = new USPConfig();
    private int mServerFailureRetryCount = 0;
    private int mPingFailureRetry = 0;
    private boolean mFallbackToOldServerURL = true;
    /**
     * One-shot flag: serverFailureFallback sets it so the next fetch keeps the fallback URL
     * instead of rereading preferences. FetchConfiguration clears it on every call.
     */
    private boolean mIgnoreURLConstruction = false;
    /**
     * Set when a fetch is skipped or fails while offline. The periodic timer watches it to fetch
     * early once the network is back.
     */
    private boolean mPeriodicUpdateDelayedOnNetworkDown = false;
    /**
     * Counted in one-second timer ticks, so the network must stay up for 15 consecutive seconds.
     */
    private final int NETWORK_RESTORE_INTERVAL = 15;
    /**
     * Cleared when a fetch starts and set once a successful HTTP response has been parsed.
     */
    public static boolean rabbitMQConnected = false;
    private static USP_ConfigurationService sInstance;

    /**
     * The running service, or null before it started.
     */
    public static USP_ConfigurationService getInstance() {
        return sInstance;
    }

    /**
     * Runs on mConfigurationThread until mRunning is false. Exceptions are logged and the loop
     * keeps going, so an interrupt does not stop it.
     */
    private void runConfigurationLoop() {
        while (mRunning) {
            try {
                // callees may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                // The check runs before the sleep, so the first check happens as soon as the
                // thread starts.
                ConfigurationUpdateCheck();
                Thread.sleep(mThreadInterval);
            } catch (InterruptedException e) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "Configuration thread interrupt exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IOException e) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "OKHttp IO thread, configuration interrupt exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Wraps the index lookup so the runnable posted from InstallPackages only has to capture the
     * bundle and the index.
     */
    private void upgradeLauncherAt(DownloadBundle config, int i) {
        UpgradeLauncher(config.getEntries().get(i));
    }

    /**
     * Must run on a looper thread. Its finish clears mMessageCooldownUpdate, which lets a pending
     * pulled request fire again.
     */
    private void startMessageCooldownTimer() {
        mMessageTimer = new CountDownTimer(MESSAGE_COOLDOWN, 1000) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < MESSAGE_COOLDOWN) {
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "[ RABBIT MESSAGE COOLDOWN TIMER ]: " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " sec");
                }
            }

            public void onFinish() {
                mMessageCooldownUpdate = false;
            }
        }.start();
    }

    /**
     * A 24-hour countdown that ticks each second. Besides fetching on finish, it watches the
     * network so that a fetch delayed while offline runs soon after connectivity returns.
     */
    private void startPeriodicUpdateTimer() {
        mPeriodicTimer = new CountDownTimer(PERIODIC_UPDATE_INTERVAL, 1000) {
            // Number of consecutive online ticks counted while a fetch is delayed.
            int networkUpWait=0;
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < PERIODIC_UPDATE_INTERVAL) {
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "[ PERIODIC CONFIG UPDATE IN ]: " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " sec");
                }
                if (mPeriodicUpdateDelayedOnNetworkDown) {
                    if (NetworkUtility.isOnline(App.getContext())) {
                        networkUpWait++;
                        // For example, after an outage, 15 online ticks in a row reach the limit.
                        // The timer is then cancelled and onFinish is called directly, which flags
                        // a fetch and starts a fresh 24-hour countdown instead of waiting out the
                        // old one.
                        if (networkUpWait >= NETWORK_RESTORE_INTERVAL) {
                            USPLogConfigurationServiceEvent.log(Log.INFO, "[ PERIODIC UPDATE NOW ON NETWORK RESTORE ]: " + networkUpWait + " sec");
                            mPeriodicUpdateDelayedOnNetworkDown = false;
                            mPeriodicTimer.cancel(); // Reschedule timer on network restore ...
                            mPeriodicTimer.onFinish();
                        }
                    } else {
                        // Any offline tick resets the count, so short reconnects do not trigger a
                        // fetch.
                        networkUpWait=0;
                    }
                }
                // Any offline tick marks the next fetch as delayed, even if the countdown itself
                // is not yet due.
                if (!mPeriodicUpdateDelayedOnNetworkDown && !NetworkUtility.isOnline(App.getContext())) {
                    mPeriodicUpdateDelayedOnNetworkDown = true;
                }
            }

            public void onFinish() {
                // When offline at expiry, no fetch is flagged and only the delay marker is set, so
                // the early-fetch path in onTick handles it.
                if (!NetworkUtility.isOnline(App.getContext())) {
                    mPeriodicUpdateDelayedOnNetworkDown = true;
                    USPLogConfigurationServiceEvent.log(Log.INFO, "Device is offline, skip configuration fetch!");
                } else {
                    mPeriodicUpdate = true;
                    mLauncherPrompt = false;
                    mPeriodicUpdateDelayedOnNetworkDown = false;
                }
                // Every expiry, online or not, schedules the next 24-hour countdown through the
                // main looper.
                PeriodicTimer();
            }
        }.start();
    }

    /**
     * Flags one fetch about a second after startup, then starts the periodic timer chain.
     */
    private void startStartupUpdateTimer() {
        mStartupTimer = new CountDownTimer(STARTUP_UPDATE_INTERVAL, 1000) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < STARTUP_UPDATE_INTERVAL) {
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "[ CONFIG UPDATE IN ]: " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " sec");
                }
            }

            public void onFinish() {
                mStartupUpdate = true;
                PeriodicTimer();
            }
        }.start();
    }

    /**
     * After 15 seconds it counts one retry and fetches again on the main thread. A successful HTTP
     * status resets the count, and so does reaching the limit in serverFailureRetry.
     */
    private void startServerFailureRetryTimer() {
        new CountDownTimer(SERVER_FAILURE_RETRY_COOLDOWN, 1000) {
            public void onTick(long millisUntilFinished) {
                USPLogConfigurationServiceEvent.log(Log.DEBUG, "Configuration fetch retry in..." + (millisUntilFinished / 1000));
            }

            public void onFinish() {
                try {
                    // callees may throw IOException without declaring it
                    if (false) {
                        throw (IOException) null;
                    }
                    USPLogConfigurationServiceEvent.log(Log.INFO, "Configuration Fetch retry in session...");
                    mServerFailureRetryCount += 1;
                    USPLogConfigurationServiceEvent.log(Log.DEBUG, "Failure retry count: " + mServerFailureRetryCount);
                    FetchConfiguration();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on its own thread because the reachability check and the sleep block. A reachable host
     * goes on to a delayed fetch retry; an unreachable one is pinged again after 5 seconds. The
     * counter is reset only at the limit, so it counts every ping in a failure chain, reachable or
     * not.
     */
    private void pingServerAndRetry() {
        try {
            mPingFailureRetry += 1;
            // HttpUrl supplies the scheme's default port when the URL names none, for example 443
            // for https.
            int port = HttpUrl.get(mUpdateURL).port();
            boolean state = NetworkUtils.isHostReachable(HttpUrl.get(mUpdateURL).host(), port);
            USPLogConfigurationServiceEvent.log(Log.WARN, "Ping retry " + mPingFailureRetry + " for host: " + mUpdateURL + " port: " + port + " Host reachable: " + state);
            if (state) {
                serverFailureRetry();
            } else {
                Thread.sleep(PING_FAILURE_RETRY_COOLDOWN);
                serverPingRetry();
            }
        } catch (InterruptedException e) {
            USPLogConfigurationServiceEvent.log(Log.ERROR, "Ping thread failure: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * The default URL is never written, so preferences only ever hold an override.
     * FetchConfiguration reads the key and uses the default when it is absent.
     */
    public static void setAdvancedConfigURL_Keystore(String url) {
        if (!"https://ota.config.example/check_advanced_config".equals(url)) {
            App.getSelf().getAppPreferences().storeString(m_update_url_keystore, url);
            USPLogConfigurationServiceEvent.log(Log.INFO, "Storing new advanced config URL: " + url);
        }
    }

    /**
     * A single static listener, replaced by each setFetchCallbackListener call. It is notified on
     * every fetch outcome: DNS or network failure, a non-success status, and each branch of a
     * parsed response.
     */
    private static IConfigurationFetchCallback mFetchCallback;

    public interface IConfigurationFetchCallback {
        void onConfigurationFetchFinished();
    }

    public static void setFetchCallbackListener(IConfigurationFetchCallback callback) {
        mFetchCallback = callback;
    }

    /**
     * Also records a user cancellation, which blocks the launcher install started from a download
     * cancel until the next triggered check clears it.
     */
    public static void setLauncherPrompt(boolean isPrompt) {
        mLauncherPrompt = isPrompt;
        mCanceledByUser = true;
    }

    private static void setPullConfig(boolean isPull) {
        mPullConfig = isPull;
    }

    /**
     * Publishes the instance, then starts the loop thread and the startup timer. onStartCommand
     * calls it only while mRunning is false.
     */
    public void ConfigurationInit() {
        sInstance = this;
        mRunning = true;
        USP_ServiceManager.mConfigurationRunning = true;
        mConfigurationThread = new Thread(() -> runConfigurationLoop());
        if (mRunning) {
            mConfigurationThread.start();
        }
        // Timers are created through a main-looper post because CountDownTimer delivers its
        // callbacks through a Handler, which needs a looper; the loop thread has none.
        UpdateTimer();
    }

    public void ConfigurationUpdateCheck() {
        // Startup and periodic triggers always fetch. A pulled trigger fetches only outside the
        // cooldown and otherwise stays set until the cooldown ends or another trigger fires. A
        // pending launcher prompt blocks all three.
        if ((mStartupUpdate || mPeriodicUpdate || (mPullConfig && !mMessageCooldownUpdate)) && !mLauncherPrompt) {
            FetchConfiguration();
            mFetchConfigInProgress = false;
            // All flags are cleared after a single fetch, so triggers that arrive together cause
            // only one request.
            if (mPeriodicUpdate) {
                mPeriodicUpdate = false;
            }
            if (mStartupUpdate) {
                mStartupUpdate = false;
            }
            if (mPullConfig) {
                mPullConfig = false;
            }
            if (mCanceledByUser) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "Canceled by user!");
                mCanceledByUser = false;
            }
        }
    }

    /**
     * Chooses the URL, appends identification data, checks DNS and enqueues an asynchronous GET.
     * The result is handled by FetchConfigurationRequestSuccess or
     * FetchConfigurationRequestFailure on an OkHttp thread.
     */
    public void FetchConfiguration() {
        mFetchConfigInProgress = true;
        // A new client is built on every fetch and kept in the static field.
        okHttpClient = new OkHttpClient();
        if (!mIgnoreURLConstruction) {
            mUpdateURL = App.getSelf().getAppPreferences().readString(m_update_url_keystore, "https://ota.config.example/check_advanced_config");
        }
        mIgnoreURLConstruction = false;
        // The same decorated URL is built again for each of the two log lines below.
        Request request = new RequestHandler().getRequest(USPFramework.addUSPIdentificationDataToURL(mUpdateURL));

        Log.d(TAG, "Advanced Configuration update link: " + USPFramework.addUSPIdentificationDataToURL(mUpdateURL));
        USPLogConfigurationServiceEvent.log(Log.INFO, "Advanced Configuration update link: " + USPFramework.addUSPIdentificationDataToURL(mUpdateURL));
        rabbitMQConnected = false;
        String host = request.url().host();

        // A host that does not resolve goes straight to the failure handler on the calling thread,
        // and no HTTP call is made.
        if (!DNSResolver.resolveDNS(host)) {
            FetchConfigurationRequestFailure(new UnknownHostException(host));
            return;
        }

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FetchConfigurationRequestFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                FetchConfigurationRequestSuccess(call, response);
            }
        });
    }

    /**
     * Applies a null configuration, notifies the listener, and then either starts the ping-retry
     * chain when online or marks the fetch as delayed for the periodic timer's network-restore
     * path.
     */
    public void FetchConfigurationRequestFailure(IOException e)
    {
        Log.e(TAG, "Configuration fetch failed: " + e.getLocalizedMessage());
        USPLogConfigurationServiceEvent.log(Log.ERROR, "Configuration fetch failed: " + e.getLocalizedMessage());
        mConfig = null;
        mVariableConfigSettings.setConfigSettings(mConfig, null);
        USP_ServiceManager.singleton().ensureServicesStarted(mConfig);
        if (mFetchCallback != null) {
            mFetchCallback.onConfigurationFetchFinished();
        }

        if (NetworkUtility.isOnline(App.getContext())) {
            serverPingRetry();
        } else {
            mPeriodicUpdateDelayedOnNetworkDown = true;
            USPLogConfigurationServiceEvent.log(Log.INFO, "Device is offline, delay configuration fetch!");
        }
    }

    /**
     * A non-success status applies a null configuration and notifies the listener but schedules no
     * retry. A success status parses the body, installs the listed packages, and hands the service
     * configuration to the service manager.
     */
    public void FetchConfigurationRequestSuccess(Call call, Response response) throws IOException
    {
        if (!response.isSuccessful()) {
            Log.e(TAG, "Server request failed: " + response.message());
            USPLogConfigurationServiceEvent.log(Log.ERROR, "Server request failed: " + response.message());
            mConfig = null;
            mVariableConfigSettings.setConfigSettings(mConfig, null);
            USP_ServiceManager.singleton().ensureServicesStarted(mConfig);
            USPLogConfigurationServiceEvent.log(Log.ERROR, "JSON file, or configuration missing or not valid! HTTP message: " + response.message() + " - " + response.code());
            if (mFetchCallback != null) {
                mFetchCallback.onConfigurationFetchFinished();
            }

            return;
        }
        // Any successful status ends the current retry chain's fetch count.
        mServerFailureRetryCount = 0;

        // The body can be read only once, so it is kept as a string for both logging and parsing.
        String responseBodyString = response.body().string();

        USPLogConfigurationServiceEvent.log(Log.DEBUG, "Advanced Config JSONStringFetch response message: " + response.message());
        USPLogConfigurationServiceEvent.log(Log.DEBUG, "Advanced Config Response: " + responseBodyString);

        mConfig = JSONConfigurationParser.JSONParser(responseBodyString);
        mVariableConfigSettings.setConfigSettings(mConfig, null);
        // Set even when parsing yields null, because it follows the HTTP success rather than a
        // valid parse.
        rabbitMQConnected = true;
        if (mConfig == null || mConfig.getEntries() == null) {
            USPLogConfigurationServiceEvent.log(Log.WARN, "Missing apps object in JSON!");
        } else {
            InstallPackages(mConfig);
        }
        // Exactly one of the three branches runs, and each one calls ensureServicesStarted and
        // notifies the listener; only the last passes the parsed bundle.
        if (mConfig == null || mConfig.getTask() == null) {
            USPLogConfigurationServiceEvent.log(Log.WARN, "Missing configuration object in JSON!");
            USP_ServiceManager.singleton().ensureServicesStarted(null);
            if (mFetchCallback != null) {
                mFetchCallback.onConfigurationFetchFinished();
            }
        } else if (mConfig == null || mConfig.getTask().getConfig() == null) {
            USPLogConfigurationServiceEvent.log(Log.WARN, "Missing services in JSON configuration!");
            USP_ServiceManager.singleton().ensureServicesStarted(null);
            if (mFetchCallback != null) {
                mFetchCallback.onConfigurationFetchFinished();
            }
        }
        else
        {
            if (mConfig.getTask() != null) {
                USP_ServiceManager.singleton().ensureServicesStarted(mConfig);
            }
            if (mFetchCallback != null) {
                mFetchCallback.onConfigurationFetchFinished();
            }
            // InstallPackages reads mConfig through isInstalled, checkVersion and InstallApps, so
            // it has to run before this clear. The posted launcher upgrade uses the captured
            // bundle instead.
            mConfig = null;
        }
    }


    /**
     * Downloads the entry at index from mConfig. The tag is the package name's last dot-separated
     * segment, for example "c" for "a.b.c".
     */
    public void InstallApps(DownloadRequest request, int index) {
        final DownloadRequest downloadRequest = new DownloadRequest(mConfig.getEntries().get(index).getPackageUrl(), this.getPackageName().substring(this.getPackageName().lastIndexOf(".") + 1));
        DownloadManagerConnection.DownloadRequestExecute(downloadRequest, new DownloadCallback() {

            @Override
            public void onFailure(DownloadTask request) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "Failed to install app: " + request.url);
            }

            @Override
            public void onProgress(DownloadTask request) {
                USPLogConfigurationServiceEvent.log(Log.DEBUG, request.url + " Downloading package: " + request.percentText);
            }

            @Override
            public void onCancel(DownloadTask request) {
                // Before the installer starts, maxRetries is set from 0 to 1, so a repeated
                // callback for the same task cannot start a second install.
                if (request.taskId == downloadRequest.getTaskId() && request.notified == 1 && request.maxRetries == 0) {
                    request.maxRetries = 1;
                    DownloadManagerService.installer.getInstance(request, App.getContext()).startInstall();
                }
            }

            @Override
            public void onSuccess(DownloadTask request) {
                if (request.taskId == downloadRequest.getTaskId() && request.maxRetries == 0) {
                    USPLogConfigurationServiceEvent.log(Log.INFO, "Success! " + request.message + " apk:" + request.url + ", id: " + request.taskId);
                    request.maxRetries = 1;
                    DownloadManagerService.installer.getInstance(request, App.getContext()).startInstall();
                }
            }
        });
    }

    /**
     * Launcher entries are upgraded only when installed with a newer listed version and no prompt
     * is pending, and they are posted to the main thread. Other entries are downloaded when
     * missing or when checkVersion accepts the version.
     */
    public void InstallPackages(DownloadBundle config) {
        if (config == null) {
            return;
        }

        // The bundle is registered with the download connection before any request is issued.
        DownloadManagerConnection.setConfig(config);

        DownloadRequest[] requests = new DownloadRequest[config.getEntries().size()];

        for (int i = 0; i < config.getEntries().size(); i++) {
            DownloadEntry launcher = config.getEntries().get(i);

            if (launcher.getPackageId().contains(LAUNCHER_PKG_NAME_SPECIFICATION)) {

                if (isInstalled(i)) {
                    if (checkVersion(i)) {
                        if (mLauncherPrompt) {
                            // Returning here also skips every entry after the launcher in the
                            // bundle.
                            return;
                        }
                        // Effectively final copy of the index for the lambda.
                        int finalI1 = i;
                        Handler mainHandler = new Handler(this.getMainLooper());
                        Runnable myRunnable = () -> upgradeLauncherAt(config, finalI1);
                        mainHandler.post(myRunnable);
                    }
                }

            } else if (isInstalled(i)) {
                if (checkVersion(i)) {
                    InstallApps(requests[i], i);
                }
            } else {
                InstallApps(requests[i], i);
            }
        }
    }

    /**
     * The cooldown flag is set at once on the caller's thread, so a second execute_update is
     * refused even before the timer is created on the main looper.
     */
    public void MessageCooldownTimer() {
        mMessageCooldownUpdate = true;
        new Handler(Looper.getMainLooper()).post(() -> startMessageCooldownTimer());
    }

    public void PeriodicTimer() {
        new Handler(Looper.getMainLooper()).post(() -> startPeriodicUpdateTimer());
    }

    public void UpdateTimer() {
        new Handler(Looper.getMainLooper()).post(() -> startStartupUpdateTimer());
    }

    /**
     * Like InstallApps, but it also tracks mPulledWaiting. A launcher install from the cancel path
     * needs no pending prompt and no user cancellation, and it sets mLauncherPrompt, which holds
     * off further fetches.
     */
    public void UpgradeLauncher(DownloadEntry launcher) {
        final DownloadRequest request = new DownloadRequest(launcher.getPackageUrl(), this.getPackageName().substring(this.getPackageName().lastIndexOf(".") + 1));
        DownloadManagerConnection.DownloadRequestExecute(request, new DownloadCallback() {

            @Override
            public void onFailure(DownloadTask mDownload) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "Failed to update " + mDownload.url + ": " + mDownload.message);
                mPulledWaiting = false;
            }

            @Override
            public void onProgress(DownloadTask mDownload) {
                mPulledWaiting = true;
                USPLogConfigurationServiceEvent.log(Log.DEBUG, mDownload.url + " Downloading launcher: " + mDownload.percentText);
            }

            @Override
            public void onCancel(DownloadTask mDownload) {
                mPulledWaiting = false;
                if (mDownload.taskId == request.getTaskId() && mDownload.notified == 1
                        && !mLauncherPrompt && !mCanceledByUser && mDownload.maxRetries == 0) {
                    mDownload.maxRetries = 1;
                    mLauncherPrompt = true;
                    DownloadManagerService.installer.getInstance(mDownload, App.getContext()).startInstall();
                }
            }

            @Override
            public void onSuccess(DownloadTask mDownload) {
                mPulledWaiting = false;
                // The install starts only for this request's task and only if the entry is a
                // launcher.
                if (mDownload.taskId == request.getTaskId() && launcher.getPackageId().contains(LAUNCHER_PKG_NAME_SPECIFICATION)) {
                    if (!mLauncherPrompt) {
                        if (mDownload.maxRetries == 0) {
                            USPLogConfigurationServiceEvent.log(Log.INFO, "Success! " + mDownload.message + " apk:" + mDownload.url + ", id: " + mDownload.taskId);
                            mDownload.maxRetries = 1;
                            DownloadManagerService.installer.getInstance(mDownload, App.getContext()).startInstall();

                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the listed version code is higher and the version name differs. For
     * example, installed 5/"1.4" against listed 6/"1.5" gives true, but listed 6/"1.4" gives
     * false. A package that is not installed also gives true.
     */
    public boolean checkVersion(int i) {
        PackageManager packageManager = App.getContext().getPackageManager();
        DownloadEntry launcher = mConfig.getEntries().get(i);
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(launcher.getPackageId(), 0);

            if (packageInfo.versionCode == launcher.getVersionCode() && TextUtils.equals(packageInfo.versionName, launcher.getVersionName())) {
                USPLogConfigurationServiceEvent.log(Log.WARN, "JSON App Version Check: Did not pass, SAME VERSION DETECTED! Skipping install.");
                return false;
            } else if (packageInfo.versionCode > launcher.getVersionCode()) {
                USPLogConfigurationServiceEvent.log(Log.WARN, "JSON App Version Check: Did not pass, OLDER VERSION DETECTED! Cannot install package: " + launcher.getPackageId());
                return false;
            } else if (TextUtils.equals(packageInfo.versionName, launcher.getVersionName())) {
                USPLogConfigurationServiceEvent.log(Log.WARN, "JSON App Version Check: Did not pass, SAME VERSION NAME DETECTED! Cannot install package: " + launcher.getPackageId());
                return false;
            } else if (packageInfo.versionCode == launcher.getVersionCode()) {
                USPLogConfigurationServiceEvent.log(Log.WARN, "JSON App Version Check: Did not pass, SAME VERSION CODE DETECTED! Cannot install package: " + launcher.getPackageId());
                return false;
            } else {
                USPLogConfigurationServiceEvent.log(Log.INFO, "JSONApp Version Check: OK, DIFFERENT VERSION DETECTED!");
                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Ignored while a launcher download is in progress. Otherwise, outside the cooldown and with
     * no prompt pending, it flags a pulled fetch and starts the five-minute cooldown.
     */
    public void execute_update() {
        if (mPulledWaiting) {
            USPLogConfigurationServiceEvent.log(Log.INFO, "Skipping forced update since download already in progress or waiting for response.");
            return;
        }

        if (!mMessageCooldownUpdate && !mLauncherPrompt) {
            setPullConfig(true);
            MessageCooldownTimer();
        }
    }

    /**
     * Scans installed applications for an exact package-id match. Any exception in the lookup,
     * such as a null mConfig or an index out of range, is logged and gives false.
     */
    public boolean isInstalled(int i) {
        final PackageManager pm = App.getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            try {
                if (mConfig.getEntries().get(i).getPackageId().equals(packageInfo.packageName)) {
                    return true;
                }
            } catch (Exception Ex) {
                USPLogConfigurationServiceEvent.log(Log.INFO, "Info: Unable find the app");
                break;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start does not initialise again while the loop is running.
        if (!mRunning) {
            ConfigurationInit();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs at the end of a retry or ping chain. It switches to the default URL once; when the URL
     * is already the default it does nothing, so the chain stops until the next timer trigger.
     */
    public void serverFailureFallback() {
        if (mFallbackToOldServerURL && !"https://ota.config.example/check_advanced_config".equals(mUpdateURL)) {
            try {
                // callees may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                USPLogConfigurationServiceEvent.log(Log.WARN, "Server failure: Fallback to old URL and retry.");
                mUpdateURL = "https://ota.config.example/check_advanced_config";
                mIgnoreURLConstruction = true;
                FetchConfiguration();
            } catch (IOException e) {
                USPLogConfigurationServiceEvent.log(Log.ERROR, "Server connection retry resulted in error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, with a reachable host the counter goes 0, 1, 2 through three delayed retries. A
     * call at 3 resets it and falls back instead of scheduling another timer.
     */
    public void serverFailureRetry() {
        if (mServerFailureRetryCount >= SERVER_FAILURE_MAX_RETRIES) {
            USPLogConfigurationServiceEvent.log(Log.WARN, "Server failure gave up after 3 retries!");
            mServerFailureRetryCount = 0;
            serverFailureFallback();
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> startServerFailureRetryTimer());
    }

    public void serverPingRetry() {
        if (mPingFailureRetry >= SERVER_FAILURE_MAX_RETRIES) {
            USPLogConfigurationServiceEvent.log(Log.WARN, "Ping failure gave up after 3 retries!");
            mPingFailureRetry = 0;
            serverFailureFallback();
            return;
        }
        // A named thread keeps the blocking ping off the main looper and OkHttp threads.
        new Thread(() -> pingServerAndRetry(), "AdvancedConfigServerPingThread").start();
    }

    /**
     * Builds a GET request, the builder's default method, for the given URL and keeps the last URL
     * it was given.
     */
    public static class RequestHandler {
        private String mURL;

        public RequestHandler() {
        }

        public Request getRequest(String url) {
            mURL = url;
            Request.Builder aBuilder = new Request.Builder();
            aBuilder.url(mURL);
            Request request = aBuilder.build();
            return request;
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Clearing the flag ends the loop after its current pass and sleep.
        mRunning = false;
        super.unbindService(conn);
    }

}
