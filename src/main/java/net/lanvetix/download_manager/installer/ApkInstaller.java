/*
 * Checks a downloaded APK and installs it through a PackageInstaller session, reporting each
 * outcome on the task through DownloadManagerService.taskStore. startInstall runs the checks in
 * order (file exists, free space on the data partition, MD5 against the shared appConfig entry,
 * version against the installed copy) and returns early on the first failure. Launcher packages
 * are not installed at once: a request broadcast goes out, and updateResponseReceiver either
 * installs or starts a countdown that retries later. installApk streams the file into a session
 * and commits it; sessionCallback then runs checkInstallResult, which polls for the installed
 * package, reports the result and deletes the APK. startInstall must run first, because it sets
 * the packageInfo that the later steps read.
 */
package net.lanvetix.download_manager.installer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadEntry;
import net.lanvetix.download_manager.task.DownloadRegistry;
import net.lanvetix.download_manager.task.DownloadTask;
import net.lanvetix.download_manager.verify.Md5Utils;
import net.lanvetix.download_manager.service.DownloadManagerService;

public class ApkInstaller {

    private String logTag = "DownloadManager.Installer";
    /**
     * Taken from the "update" extra of the user's response. Once it is true, startInstall skips
     * the request broadcast and installs, and checkInstallResult judges failure by
     * installSuccessFlag instead of installSucceeded.
     */
    private boolean isLauncherUpdate = false;
    /**
     * Length in milliseconds of the countdown started when the user declines a launcher update;
     * onTick compares against it to skip logging a tick that reports the full length.
     */
    private int postponeMillis = 83000000;
    /**
     * Paired with postponeCountdown so that only one countdown is started per response; cleared
     * when a countdown is cancelled or finishes.
     */
    private boolean isCountdownRunning = false;

    // Underlying file reference
    private File apkFile;
    /**
     * Used for the package manager, receiver registration and broadcasts. The no-argument
     * constructor leaves it null, so such an instance cannot run these steps.
     */
    private Context context;
    /**
     * Parsed from the APK by startInstall, and null before that or when parsing fails.
     * hasEnoughSpace, installApk, isPackageInstalled and getInstalledPackageInfo all read its
     * packageName.
     */
    private PackageInfo packageInfo;
    /**
     * Static, so it is shared by every instance; set to true when the user declines a launcher
     * update.
     */
    public static boolean launcherUpdatePostponed;
    /**
     * Stays null with the no-argument constructor. Every taskStore report here is guarded by a
     * null check, but deleteInstallPackage reads its group directly.
     */
    private DownloadTask downloadTask = null;
    /**
     * Checksum carried by the task; checkMd5 requires it to match the config entry's value.
     */
    private String expectedMd5;
    /**
     * Result of the latest finished session as seen by sessionCallback. startInstall also sets it
     * to true ahead of time for a launcher update whose session has not yet finished.
     */
    private boolean installSucceeded = false;
    /**
     * True once sessionCallback.onFinished has run. cleanUp unregisters the callback only after
     * this, and startInstall schedules the launcher confirmation only while it is false.
     */
    private boolean sessionFinished = false;
    /**
     * Atomic copy of the session result, read by confirmLauncherInstall and by checkInstallResult
     * for launcher updates.
     */
    private AtomicBoolean installSuccessFlag = new AtomicBoolean();

    /**
     * Returned by getInstance when set; otherwise getInstance builds a new installer.
     */
    private ApkInstaller cachedInstance;
    /**
     * Sizes in whole megabytes, truncated, written by hasEnoughSpace and reused in the
     * startInstall error log; the actual comparison uses bytes.
     */
    private long neededSpaceMb;
    private long availableSpaceMb;

    /**
     * Static bundle shared by all instances; findAppConfigEntry searches its entries for the
     * expected MD5 of an APK.
     */
    public static DownloadBundle appConfig = new DownloadBundle();

    /**
     * Obtained in installApk. The callbacks and cleanUp use it, so they depend on installApk
     * having run first.
     */
    private PackageInstaller packageInstaller;

    // Broadcast for requesting update
    public static final String ACTION_UPDATE_RESPONSE = "net.lanvetix.download_manager.UPDATE_RESPONSE";
    /**
     * Broadcast sent by startInstall to ask whether a launcher update may proceed. The answer must
     * come back as ACTION_UPDATE_RESPONSE with a boolean "update" extra.
     */
    public static final String ACTION_REQUEST_UPDATE = "net.lanvetix.download_manager.REQUEST_UPDATE";
    /**
     * Action of the commit result intent for non-launcher packages, picked up by
     * installResultReceiver.
     */
    public static final String ACTION_INSTALL_COMPLETED = "net.lanvetix.download_manager.INSTALL_COMPLETED";
    /**
     * Broadcast sent by checkInstallResult after a successful launcher update.
     */
    public static final String ACTION_REQUEST_RESTART_DIALOG = "net.lanvetix.download_manager.REQUEST_RESTART_DIALOG";

    /**
     * Static, so a countdown started through one instance is seen, and cancelled, by the next
     * response handled on any instance.
     */
    public static CountDownTimer postponeCountdown;

    // A BroadcastReceiver that listens for intents of type ACTION_UPDATE_RESPONSE.
    // This is set for the launcher package only and waits for the user to accept the update or to
    // cancel.
    private final BroadcastReceiver updateResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_RESPONSE)) {
                DownloadManagerService.logger.log(Log.DEBUG, logTag, "--- UPDATE RESPONSE RECEIVED ---");
                // A response without the extra counts as a decline.
                isLauncherUpdate = intent.getBooleanExtra("update", false);
                if (isLauncherUpdate) {
                    DownloadManagerService.logger.log(Log.INFO, logTag, "--- Starting LAUNCHER UPDATE ---");
                    // With isLauncherUpdate now true, startInstall repeats the checks and then
                    // goes straight to installApk instead of asking again.
                    startInstall();
                } else  {
                    // A pending countdown is replaced by a new one.
                    if (postponeCountdown != null) {
                        postponeCountdown.cancel();
                        postponeCountdown = null;
                        isCountdownRunning = false;
                    }
                    launcherUpdatePostponed = true;
                    if(postponeCountdown == null && !isCountdownRunning) {
                        DownloadManagerService.logger.log(Log.DEBUG, logTag, "--- Launcher prompt countdown STARTED ---");
                        isCountdownRunning = true;
                        // Ticks once per second. When it finishes, startInstall runs again with
                        // isLauncherUpdate still false, so the checks repeat and the user is asked
                        // again.
                        postponeCountdown = new CountDownTimer(postponeMillis, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Skips the log line for a tick that reports the full duration.
                                if (millisUntilFinished < postponeMillis) {
                                    DownloadManagerService.logger.log(Log.DEBUG, logTag, "[ LAUNCHER NEXT INSTALL ATTEMPT TIMER ] : " +
                                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " sec");
                                }
                            }

                            @Override
                            public void onFinish() {
                                postponeCountdown.cancel();
                                postponeCountdown = null;
                                isCountdownRunning = false;
                                startInstall();
                            }
                        }.start();
                        DownloadManagerService.logger.log(Log.WARN, logTag, "Launcher update postponed by user.");
                        if(downloadTask != null) {
                            // Reports the postponement to taskStore as MSG_CANCEL, with the same
                            // text as the log line.
                            DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_CANCEL, "Launcher update postponed by user.", downloadTask.taskId);
                        }
                    }
                }
                // Unregisters after each response, so one answer is handled per request;
                // startInstall registers the receiver again before each new request.
                ApkInstaller.this.context.unregisterReceiver(updateResponseReceiver);
            }
        }
    };

    /**
     * Runs nine seconds after a launcher installApk whose session had not yet finished. If
     * sessionCallback has since reported failure, the flag is false and nothing more happens here,
     * since onFinished already ran checkInstallResult.
     */
    private void confirmLauncherInstall () {
        DownloadManagerService.logger.log(Log.DEBUG, logTag, "[Launcher install finished] IS INSTALL SUCCESSFUL: " + installSuccessFlag.get());
        if(installSuccessFlag.get()) {
            DownloadManagerService.logger.log(Log.DEBUG, logTag, "Start confirm-Launcher-install sequence...");
            checkInstallResult();
        }
    }

    /**
     * Registered in installApk on a Handler for the calling thread. Its onFinished stores the
     * result in both flags, runs checkInstallResult on that thread and then unregisters itself.
     */
    private PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int sessionId) { installSucceeded = false; sessionFinished = false;}
        @Override
        public void onFinished(int sessionId, boolean success) {
            if (success) {
                DownloadManagerService.logger.log(Log.DEBUG, logTag, "Installer session: SUCCEEDED!");
                installSucceeded = true;
                installSuccessFlag.set(installSucceeded);
            } else {
                DownloadManagerService.logger.log(Log.ERROR, logTag, "Installer session: FAILED!");
                installSucceeded = false;
                installSuccessFlag.set(installSucceeded);
            }
            sessionFinished = true;
            // Called before unregistering, so the poll of up to five seconds in checkInstallResult
            // runs on the callback's thread.
            checkInstallResult();
            packageInstaller.unregisterSessionCallback(sessionCallback);
        }
        @Override
        public void onBadgingChanged(int sessionId) {}
        @Override
        public void onActiveChanged(int sessionId, boolean active) {}
        @Override
        public void onProgressChanged(int sessionId, float progress) {}
    };

    /**
     * Receives the commit result intent chosen in installApk and only logs it; the task status is
     * reported through the sessionCallback path.
     */
    private final BroadcastReceiver installResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_INSTALL_COMPLETED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                packageInstaller.unregisterSessionCallback(sessionCallback);
                // A missing EXTRA_STATUS is treated as STATUS_FAILURE. Statuses outside the listed
                // cases, such as STATUS_PENDING_USER_ACTION, are not logged.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

                switch (status) {
                    case PackageInstaller.STATUS_SUCCESS:
                        // Package install succeeded.
                        DownloadManagerService.logger.log(Log.INFO, logTag, "INSTALL SUCCESS for " + packageName + " msg: " + message);
                        break;
                    case PackageInstaller.STATUS_FAILURE:
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                    case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    case PackageInstaller.STATUS_FAILURE_INVALID:
                    case PackageInstaller.STATUS_FAILURE_STORAGE:
                        DownloadManagerService.logger.log(Log.ERROR, logTag, "INSTALL FAILED for " + packageName + " reason: " + message);
                        break;
                }
            }
            // Unregisters after the first intent of any action, so only one result is handled per
            // registration.
            ApkInstaller.this.context.unregisterReceiver(installResultReceiver);
        }
    };


    /**
     * Compares the APK size against free bytes on the data partition; the megabyte fields are
     * truncated values kept for the logs. For example, a 52,428,800-byte file gives neededSpaceMb
     * 50, and it passes only if strictly more than 52,428,800 bytes are available.
     */
    private boolean hasEnoughSpace() {
        long fileSize = getApkSize();
        neededSpaceMb = fileSize / 1024 / 1024;

        // Space is measured on the data directory's partition, where packages are installed, not
        // on the APK's own location.
        String partition = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(partition);

        long blockSize = stat.getBlockSizeLong();
        long availableBytes = stat.getAvailableBlocksLong() * blockSize;
        availableSpaceMb = availableBytes / 1024 / 1024;

        DownloadManagerService.logger.log(Log.DEBUG, logTag, "Free space: " + availableSpaceMb + " MB, Needed space: " + neededSpaceMb + " MB");

        if (availableBytes > fileSize) {
            DownloadManagerService.logger.log(Log.DEBUG, logTag, "There is enough space to install the package: " +
                    packageInfo.packageName + " Available space: " + availableSpaceMb + " MB Needed space: " + neededSpaceMb + " MB");
            return true;
        }
        DownloadManagerService.logger.log(Log.ERROR, logTag, "There is NOT enough space to install the package: " +
                packageInfo.packageName + " Available space: " + availableSpaceMb + " MB Needed space: " + neededSpaceMb + " MB");
        return false;
    }

    private void deleteInstallPackage() {
        DownloadManagerService.logger.log(Log.INFO, logTag, "Deleting install package...path: " + downloadTask.group + "/" + apkFile.getName());
        // Removes the APK by name from the task's group directory through the download manager;
        // this needs downloadTask to be non-null.
        DownloadManagerService.manager.getInstance().deleteFileInDirectory(apkFile.getName(), downloadTask.group, context);
    }

    /**
     * Leaves the file, context and task null; methods that read apkFile or context cannot run on
     * such an instance.
     */
    public ApkInstaller() {

    }
    // Convenience constructor
    public ApkInstaller(DownloadTask task, Context context) {
        // Takes the expected checksum, file and context from the task; packageInfo stays null
        // until startInstall runs.
        this.expectedMd5 = task.md5;
        this.apkFile = task.file;
        this.context = context;
        this.downloadTask = task;
    }

    // Obtains the packageInfo of the Apk file to be installed
    public PackageInfo getApkPackageInfo() {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and
        // startInstall handles that case.
        return pm.getPackageArchiveInfo(apkFile.getPath(), 0);
    }

    /**
     * Returns cachedInstance when it is set, otherwise a new installer for the given task and
     * context.
     */
    public ApkInstaller getInstance(DownloadTask task, Context context)
    {
        if(cachedInstance == null) {
            return new ApkInstaller(task, context);
        } else {
            return cachedInstance;
        }
    }

    // obtains the size of the apk file
    public long getApkSize()
    {
        // Converts the length through a decimal string and Integer.parseInt, so the file must be
        // under 2 GiB; larger lengths throw NumberFormatException.
        return Integer.parseInt(String.valueOf(apkFile.length()));
    }

    // obtains the version code of the Apk file to be installed
    public int getApkVersionCode() {
        // Parses the archive again on each call; checkVersion uses this and getApkVersionName to
        // get the candidate's versions.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkFile.getPath(), 0);

        return info.versionCode;
    }

    // obtains the version name of the Apk file to be installed
    public String getApkVersionName() {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkFile.getPath(), 0);

        return info.versionName;
    }

    /**
     * Scans all installed applications for packageInfo's package name. If packageInfo is null, the
     * first entry throws and the catch handles it: the error is logged, MSG_ERROR is reported for
     * the task and false is returned. An empty list also gives false.
     */
    public boolean isPackageInstalled() {
        List<ApplicationInfo> applicationInfoList = context.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : applicationInfoList) {
            try {
                if (packageInfo.packageName.equals(applicationInfo.packageName)) {
                    return true;
                }
            } catch (Exception e) {
                DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Unable to load the file, file corrupt or not an apk archive: "
                        + apkFile.getName());
                if (downloadTask != null) {
                    DownloadManagerService.taskStore.updateProgress(DownloadRegistry.MSG_ERROR, downloadTask.taskId);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the APK. It unregisters sessionCallback only once a session has finished, because
     * before that packageInstaller may not have been set.
     */
    public void cleanUp() {
        deleteInstallPackage();
        if(sessionFinished) {
            packageInstaller.unregisterSessionCallback(sessionCallback);
        }
    }
    /**
     * Decides the task's final status. For a launcher update it trusts installSuccessFlag,
     * otherwise installSucceeded, and if that flag is false it reports MSG_ERROR. Otherwise it
     * polls isPackageInstalled up to five times, sleeping one second before each check, so it
     * blocks its thread for up to five seconds. Every path ends in cleanUp, which deletes the APK.
     */
    public void checkInstallResult() {
        // && binds tighter than ||, so each kind of update is judged only by its own flag.
        if(isLauncherUpdate && installSuccessFlag.get() == false ||
                !isLauncherUpdate && installSucceeded == false) {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Install failed for application: "
                    + apkFile.getName());
            if(downloadTask != null) {
                DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "<Error>: Install failed for application: "
                        + apkFile.getName(), downloadTask.taskId);
            }
            cleanUp();
            return;
        }
        try {
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1000);
                if (isPackageInstalled()) {
                    DownloadManagerService.logger.log(Log.INFO, logTag, "Install successful for: "
                            + apkFile.getName());
                    // MSG_COMPLETED is reported only when installSucceeded is also true.
                    if(downloadTask != null && installSucceeded) {
                        DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_COMPLETED, "Install successful for: "
                                + apkFile.getName(), downloadTask.taskId);
                    }
                    if(installSucceeded && isLauncherUpdate) {
                        DownloadManagerService.logger.log(Log.INFO, logTag, "LAUNCHER INSTALL COMPLETE: Request Restart Dialog..");
                        // Ask user whether to restart now or not
                        Intent restartIntent = new Intent(ACTION_REQUEST_RESTART_DIALOG);
                        context.sendBroadcast(restartIntent);
                    }
                    cleanUp();
                    return;
                }
            }
            // Reached when the package did not appear after five polls; reports MSG_ERROR through
            // updateProgress, then falls through to cleanUp.
            DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Installation failed! Could not install application: "
                    + apkFile.getName());
            // Mark the task as failed
            if (downloadTask != null) {
                DownloadManagerService.taskStore.updateProgress(DownloadRegistry.MSG_ERROR, downloadTask.taskId);
            }
        } catch (InterruptedException ie) {
            // An interrupted sleep skips the failure report but still reaches cleanUp below.
            ie.printStackTrace();
        }
        cleanUp();
    }

    // Initiates install and notifies the DownloadManager about failure or success
    public boolean installApk() {
        // Returns true once the session is committed; the install result arrives later through
        // sessionCallback and installResultReceiver. Without packageInfo, MSG_ERROR is reported
        // and nothing is committed.
        if(packageInfo == null) {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Install failed, no package found! Wrong package name: "
                    + apkFile.getName());
            if (downloadTask != null) {
                DownloadManagerService.taskStore.updateProgress(DownloadRegistry.MSG_ERROR, downloadTask.taskId);
            }
            return false;
        } else {
            try {
                // Kept in the field so the callbacks and cleanUp can unregister sessionCallback
                // later.
                packageInstaller = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(packageInfo.packageName);
                // Registered before createSession so onCreated also fires for this session and
                // resets the flags.
                packageInstaller.registerSessionCallback(sessionCallback, new Handler());

                int sessionId = packageInstaller.createSession(params);
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                DownloadManagerService.logger.log(Log.INFO, logTag, "Install for " + apkFile + " has started...");

                // The session entry is named after the package; a length of -1 means the size is
                // not declared up front.
                OutputStream out = session.openWrite(packageInfo.packageName, 0, -1);
                InputStream apkIn = new FileInputStream(apkFile);

                // Copies the APK into the session in 64 KiB chunks until read returns -1.
                byte[] buf = new byte[65536];
                int length;
                while ((length = apkIn.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                // Flushes the written bytes to storage before the streams close and the session is
                // committed.
                session.fsync(out);
                apkIn.close();
                out.close();

                IntentFilter pkgFilter = new IntentFilter();
                PendingIntent pendingIntent;

                // The launcher's install result is delivered as Intent.ACTION_PACKAGE_REPLACED.
                if (packageInfo.packageName.contains("lanvetix.launcher")) {
                    pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    DownloadManagerService.logger.log(Log.INFO, logTag, "Updating LAUNCHER...");
                    // Using sessionId as the request code keeps the pending intents of different
                    // sessions apart; the intent's action decides which filter
                    // installResultReceiver matches.
                    pendingIntent = PendingIntent.getBroadcast(context, sessionId, new Intent(Intent.ACTION_PACKAGE_REPLACED), 0);
                    session.commit(pendingIntent.getIntentSender());
                } else // All other packages
                {
                    // Non-launcher results use this package's own ACTION_INSTALL_COMPLETED action.
                    pkgFilter.addAction(ACTION_INSTALL_COMPLETED);
                    pendingIntent = PendingIntent.getBroadcast(context, sessionId, new Intent(ACTION_INSTALL_COMPLETED), 0);
                    session.commit(pendingIntent.getIntentSender());
                }
                // The receiver is registered after commit, with the filter matching the action
                // chosen above.
                context.registerReceiver(installResultReceiver, pkgFilter);
                DownloadManagerService.logger.log(Log.INFO, logTag, "...installing " + apkFile);
                session.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Install failed!");
                return false;
            }
        }
    }

    // Initiates the installation flow for the apk files
    public void startInstall() {
        // Runs the checks in order and stops at the first failure: file present, free space, MD5,
        // then version when the package is already installed. Only the MD5 and version failures
        // delete the APK. A null apkFile passes this first check.
        if (apkFile != null && !apkFile.exists()) {
            // Could not find the downloaded apk file, cancel install
            DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: Cannot find: " + apkFile + ", installation cannot proceed!");
            if(downloadTask != null) {
                DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "<Error>: Cannot find: " + apkFile + ", installation cannot proceed!", downloadTask.taskId);
            }
            return;
        }
        // Get the packageInfo object
        packageInfo = getApkPackageInfo();

        // When the archive cannot be parsed, the space check is skipped; the MD5 check still runs,
        // and installApk later reports the missing package.
        if (packageInfo != null) {
            if(!hasEnoughSpace()) {
                DownloadManagerService.logger.log(Log.ERROR, logTag,"There is NOT enough space to install the package: " +
                        packageInfo.packageName + " Available space: " + availableSpaceMb + " MB Needed space: " + neededSpaceMb + " MB");
                return;
            }
        }

        // A missing config entry or any checksum mismatch fails here, and the APK is deleted.
        if (!checkMd5()) {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "<Error>: MD5 does not match! Cannot install package: " +
                                    apkFile.getName());
            if (downloadTask != null) {
                DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "<Error>: MD5 does not match! Cannot install package: " +
                        apkFile.getName(), downloadTask.taskId);
            }
            deleteInstallPackage();
            return;
        }
        // Short-circuit evaluation means checkVersion runs only for an installed package, since it
        // reads the installed package info.
        if(isPackageInstalled() && !checkVersion())
        {
            deleteInstallPackage();
            return;
        }

        // Request Update for the Launcher, ask user whether to accept
        if(!isLauncherUpdate && packageInfo != null && packageInfo.packageName.contains("lanvetix.launcher")) {
            // register BroadcastReceiver to listen for action request update result.
            IntentFilter respFilt = new IntentFilter(ACTION_UPDATE_RESPONSE);
            // Registered before the request is sent, so an answer sent straight back is not
            // missed.
            context.registerReceiver(updateResponseReceiver, respFilt);
            Intent updateIntent = new Intent(ACTION_REQUEST_UPDATE);
            // The user's answer comes back through updateResponseReceiver
            context.sendBroadcast(updateIntent);
            // Installation continues only from updateResponseReceiver.
            return;
        }
        // Install LAUNCHER
        if(isLauncherUpdate) {
            // For a launcher update, success is assumed while the session is still open, and
            // confirmLauncherInstall checks again nine seconds later; onFinished can clear the
            // flag in the meantime.
            if(installApk()) {
                if (!sessionFinished) {
                    DownloadManagerService.logger.log(Log.DEBUG, logTag, "Prepare confirm-Launcher-install sequence.");
                    installSucceeded = true;
                    installSuccessFlag.set(true);
                    // Confirm the launcher install after 9 seconds
                    new Handler().postDelayed(() -> confirmLauncherInstall(),  9 * 1000);
                }
            }
        } else {
            // Other packages rely on sessionCallback to report the result.
            installApk();
        }
    }

    /**
     * Passes only when the task's checksum matches the config entry's, and the config entry's
     * matches the file's computed MD5, both compared case-insensitively. An APK without a config
     * entry fails. A file that cannot be read gives a null digest, which compares as unequal.
     */
    public boolean checkMd5() {
        DownloadEntry downloadEntry = findAppConfigEntry(apkFile.getName());
        if (downloadEntry != null) {
            // Check MD5 if exists
            if(Md5Utils.compareMd5(this.expectedMd5, downloadEntry.getMd5())
                    && Md5Utils.compareMd5(downloadEntry.getMd5(), Md5Utils.computeMd5(apkFile))) {
                return true;
            } else {
                return false;
            }
        } else {
            DownloadManagerService.logger.log(Log.WARN, logTag, "<Warning>: App does not exist in the JSON config!");
            return false;
        }
    }

    /**
     * Needs the package to be installed, because it reads the installed versionCode directly. It
     * rejects an installed versionCode higher than the APK's, then an equal versionName, then an
     * equal versionCode, and accepts a higher code with a different name. For example, installed
     * 12 "1.2" against APK 13 "1.3" passes, while APK 13 "1.2" is rejected for its name.
     */
    public boolean checkVersion()
    {
        PackageInfo pInfo = getInstalledPackageInfo();
        int apkVersionCode = getApkVersionCode();
        String apkVersionName = getApkVersionName();

        if(pInfo.versionCode > apkVersionCode) {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "Version Check: Did not pass, OLDER VERSION DETECTED! Cannot install package: " +
                    apkFile.getName());
            if (downloadTask != null) {
                DownloadManagerService.taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "Version Check: Did not pass, OLDER VERSION DETECTED! Cannot install package: " +
                        apkFile.getName(), downloadTask.taskId);
            }
            return false;
        }
        else if (TextUtils.equals(pInfo.versionName, apkVersionName))
        {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "Version Check: Did not pass, SAME VERSION NAME DETECTED! Cannot install package: " +
                    apkFile.getName());
            if (downloadTask != null) {
                DownloadManagerService
                        .taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "Version Check: Did not pass, SAME VERSION NAME DETECTED! Cannot install package: "
                        + apkFile.getName(), downloadTask.taskId);
            }
            return false;
        }
        else if(pInfo.versionCode == apkVersionCode)
        {
            DownloadManagerService.logger.log(Log.ERROR, logTag, "Version Check: Did not pass, SAME VERSION CODE DETECTED! Cannot install package: " +
                    apkFile.getName());
            if (downloadTask != null) {
                DownloadManagerService
                        .taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "Version Check: Did not pass, SAME VERSION CODE DETECTED! Cannot install package: "
                        + apkFile.getName(), downloadTask.taskId);
            }
            return false;
        }
        else if (pInfo.versionCode != apkVersionCode && pInfo.versionCode < apkVersionCode
                && !TextUtils.equals(pInfo.versionName, apkVersionName))
        {
            DownloadManagerService.logger.log(Log.INFO, logTag, "Version Check: OK, DIFFERENT VERSION DETECTED!");
            return true;
        } else DownloadManagerService.logger.log(Log.ERROR, logTag, "Version Check: Did not pass, SAME VERSION DETECTED! Cannot install package: " +
                apkFile.getName());
        if (downloadTask != null) {
            DownloadManagerService
                    .taskStore.updateMessage(DownloadRegistry.MSG_ERROR, "Version Check: Did not pass, SAME VERSION DETECTED! Cannot install package: "
                    + apkFile.getName(), downloadTask.taskId);
        }
        return false;
    }

    /**
     * Matches the file name against the text after the last '/' of each entry's package URL, and
     * returns the first match or null. A URL such as "files/apps/foo.apk" yields "foo.apk"; a URL
     * with no '/' is compared whole.
     */
    public DownloadEntry findAppConfigEntry(String filename)
    {
        for (int i = 0; i < appConfig.getEntries().size(); i++) {
            final String configFilePathFilename = appConfig.getEntries().get(i).getPackageUrl().substring
                    (appConfig.getEntries().get(i).getPackageUrl().lastIndexOf('/') + 1);
            if (filename.equals(configFilePathFilename)) {
                return appConfig.getEntries().get(i);
            }
        }
        return null;
    }

    /**
     * Copies the bundle's task, connection and entries into the shared static appConfig instead of
     * replacing it, so every instance sees the new entries.
     */
    public static void setAppConfig(DownloadBundle downloadBundle) {
        appConfig.setTask(downloadBundle.getTask());
        appConfig.setConnection(downloadBundle.getConnection());
        appConfig.setEntries(downloadBundle.getEntries());
    }

    /**
     * Returns null when the package is not installed, because NameNotFoundException is caught.
     */
    public PackageInfo getInstalledPackageInfo() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(packageInfo.packageName, 0);
            DownloadManagerService.logger.log(Log.DEBUG, logTag, "APP FOUND, already installed: " + pInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }
}
