/*
 * Every public operation becomes a Call lambda handed to call(), which runs it on the bound
 * DownloadService or queues it and starts a bind. All of this state is static, so every instance
 * shares one binding. The connection object drains the queue once the binder arrives, after
 * registering a change listener and sending the start command. Each change notification posts
 * poll() to the main looper, which forwards the service's log entries and compares each task's
 * state with the last one handed to that task's callback. DownloadRequestExecute records the
 * callback under the registry's task id before the request goes out, since poll finds callers only
 * by that id.
 */
package com.lanvetix.cw.usp.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.lanvetix.android.logger.events.USPLogDownloadManagerServiceEvent;
import com.lanvetix.cw.application.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvetix.download_manager.callback.DownloadCallback;
import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.model.DownloadSpec;
import net.lanvetix.download_manager.request.DownloadRequest;
import net.lanvetix.download_manager.service.DownloadManagerService;
import net.lanvetix.download_manager.service.DownloadService;
import net.lanvetix.download_manager.task.DownloadRegistry;
import net.lanvetix.download_manager.task.DownloadTask;

import org.json.JSONObject;

/**
 * The USP service "download_manager_service_lib" and the launcher's client of
 * DownloadManagerService, bound in this process. Calls made before the bind are queued. On every
 * tick of the service the tasks are polled, and each caller hears of its task's changes on the
 * main thread; the service's message log goes to the USP log.
 */
public class DownloadManagerConnection extends USP_Service implements USP_ServiceControlInterface {
    private static final String TAG = "DownloadManagerConnection";

    /**
     * Lets a remote call be stored in sPending and run later; RemoteException is declared so
     * call() and onServiceConnected catch it in one place.
     */
    private interface Call {
        void run(DownloadService service) throws RemoteException;
    }

    /**
     * Null until onServiceConnected, and null again after a disconnect or stop(); it is written
     * under the class lock.
     */
    private static DownloadService sService;
    /**
     * True from a successful bindService until a disconnect or stop(), so calls queued meanwhile
     * start only one bind.
     */
    private static boolean sBinding;
    /**
     * Calls made while unbound, kept in arrival order and guarded by the class lock.
     */
    private static final List<Call> sPending = new ArrayList<>();
    /**
     * Task id to the caller's callback, filled by DownloadRequestExecute and read by poll.
     */
    private static final Map<Integer, DownloadCallback> sCallbacks = new ConcurrentHashMap<>();
    /**
     * Last state string handed to each task's callback, so poll can skip tasks that have not
     * changed.
     */
    private static final Map<Integer, String> sLastDelivered = new ConcurrentHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single static connection; stop() must hand this same object to unbindService.
     */
    private static final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns null for a null binder, hence the check that follows.
            DownloadService service = DownloadService.Stub.asInterface(binder);
            if (service == null) {
                Log.e(TAG, "Download manager bound without a binder");
                return;
            }
            List<Call> pending;
            // The queue is copied and emptied under the lock but run outside it, so remote calls
            // never hold the class lock; once sService is set, new calls run directly instead of
            // queueing.
            synchronized (DownloadManagerConnection.class) {
                sService = service;
                pending = new ArrayList<>(sPending);
                sPending.clear();
            }
            try {
                // The notified value is not used; any change posts poll to the main looper, so
                // polls and the callbacks they fire run one at a time on the main thread.
                service.registerCallback(new net.lanvetix.download_manager.service.DownloadCallback.Stub() {
                    @Override
                    public void valueChanged(int value) {
                        sMainHandler.post(DownloadManagerConnection::poll);
                    }
                });
                // Sent before the queued calls, so queued requests reach a service that has
                // already been told to start.
                service.sendCommand("start_download_manager");
                // One RemoteException ends the loop, and the calls after it in the copy are not
                // run.
                for (Call call : pending) {
                    call.run(service);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Download manager call failed: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls queue again and, with sBinding cleared, call() starts a fresh bind.
            synchronized (DownloadManagerConnection.class) {
                sService = null;
                sBinding = false;
            }
        }
    };

    /**
     * No bind happens here; the first call() or start() triggers it.
     */
    public DownloadManagerConnection() {
        super("download_manager_service_lib", TAG);
    }

    private static void bind() {
        Context context = App.getContext();
        // bindService returns false when the service cannot be bound; sBinding then stays false,
        // the queued calls wait, and the next call() tries again.
        sBinding = context.bindService(new Intent(context, DownloadManagerService.class), sConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs the call now when bound, otherwise once the bind is done.
     */
    private static void call(Call call) {
        DownloadService service;
        // Checking, queueing and starting the bind form one locked step, so two threads calling at
        // once cannot both bind or slip past the drain.
        synchronized (DownloadManagerConnection.class) {
            service = sService;
            if (service == null) {
                sPending.add(call);
                if (!sBinding) {
                    bind();
                }
                return;
            }
        }
        // Runs outside the lock, on the caller's thread.
        try {
            call.run(service);
        } catch (RemoteException e) {
            Log.e(TAG, "Download manager call failed: " + e.getMessage());
        }
    }

    private static String lastSegment(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Registers the task and queues its download into the request's folder; the task id goes
     * into the request's progress, which the callers compare with the task they are handed.
     */
    public static void DownloadRequestExecute(DownloadRequest request, DownloadCallback callback) {
        // The file name is the URL's last segment; the registry hands back the id that poll later
        // sees as task.taskId.
        int taskId = DownloadRegistry.addTask(request.getUrl(), lastSegment(request.getUrl()), request.getPath());
        request.setTaskId(taskId);
        // Registered before the request is sent, so a poll fired by the service's first change
        // already finds the caller.
        sCallbacks.put(taskId, callback);
        call(service -> service.sendRequest("download", request.getUrl() + ";dir:" + request.getPath()));
    }

    /** The configuration the installer checks its APKs against. */
    public static void setConfig(DownloadBundle config) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("JSONConfiguration", config);
        call(service -> service.sendConfig(bundle));
    }

    public static void StopDownload() {
        call(service -> service.sendRequest("stop", ""));
    }

    public static void PauseDownload() {
        call(service -> service.sendRequest("pause", ""));
    }

    public static void ResumeDownload() {
        call(service -> service.sendRequest("resume", ""));
    }

    public static void DeleteDownloadedFile(String url, String appName) {
        // Here the folder comes first, e.g. "dir:tv;app.apk" for a URL ending in "/app.apk" and
        // appName "tv", the reverse of the download argument's order.
        call(service -> service.sendRequest("delete", "dir:" + appName + ";" + lastSegment(url)));
    }

    public static void DeleteAllDownloadedFiles(String appName) {
        call(service -> service.sendRequest("delete_all", "dir:" + appName));
    }

    /**
     * Tells each caller of a change of its task: 1 success, 2 failure, 4, 7 and 10 (the file is
     * already there) cancel, any other code progress.
     */
    private static void poll() {
        // The field is read once into a local, so a concurrent stop() cannot null it partway
        // through the poll.
        DownloadService service = sService;
        if (service == null) {
            return;
        }
        try {
            List<String> log = service.getLogList();
            if (log != null) {
                for (String entry : log) {
                    // Entries look like "level;tag;message"; the limit of 3 keeps semicolons
                    // inside the message, and entries with fewer parts are skipped. The first part
                    // is parsed as the numeric log level.
                    String[] parts = entry.split(";", 3);
                    if (parts.length == 3) {
                        USPLogDownloadManagerServiceEvent.log(parts[1], Integer.parseInt(parts[0]), "", parts[2]);
                    }
                }
            }
            Bundle bundle = service.getTask();
            // A null bundle or a missing "downloadTask" list ends the poll after the log has been
            // forwarded.
            ArrayList<DownloadTask> tasks = bundle != null ? bundle.getParcelableArrayList("downloadTask") : null;
            if (tasks == null) {
                return;
            }
            for (DownloadTask task : new ArrayList<>(tasks)) {
                DownloadCallback callback = sCallbacks.get(task.taskId);
                // Joins the code, percent text and message with '|', so a change in any one of
                // them counts as new.
                String state = task.messageCode + "|" + task.percentText + "|" + task.message;
                // put stores the new state and returns the old one, so an equal result means the
                // caller already has this state; tasks without a callback are skipped before put
                // and get no entry.
                if (callback == null || state.equals(sLastDelivered.put(task.taskId, state))) {
                    continue;
                }
                // A finished task keeps its callback, but hears nothing more while its state
                // string stays the same.
                switch (task.messageCode) {
                    case DownloadRegistry.MSG_COMPLETED:
                        callback.onSuccess(task);
                        break;
                    case DownloadRegistry.MSG_ERROR:
                        callback.onFailure(task);
                        break;
                    case DownloadRegistry.MSG_CANCEL:
                    case DownloadRegistry.MSG_STOP:
                    case DownloadRegistry.MSG_FILE_EXISTS:
                        callback.onCancel(task);
                        break;
                    default:
                        callback.onProgress(task);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Download manager poll failed: " + e.getMessage());
        }
    }

    @Override
    protected void start() {
        // The logged line is only a probe: running it through call() binds when not yet bound, and
        // it logs once the service is there.
        call(service -> Log.i(TAG, "Download manager bound"));
    }

    @Override
    protected void stop() {
        synchronized (DownloadManagerConnection.class) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // it is only called while bound or binding.
            if (sService != null || sBinding) {
                App.getContext().unbindService(sConnection);
            }
            sService = null;
            sBinding = false;
        }
    }

    @Override
    public void start(DownloadSpec downloadSpec) {
        // Passes a null JSONObject to the start overload that takes one, not to this class's
        // no-argument start().
        start((JSONObject) null);
    }
}
