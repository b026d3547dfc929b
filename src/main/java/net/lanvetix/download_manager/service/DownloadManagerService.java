/*
 * Runs a bound Android download service that turns string requests from clients into calls on a
 * shared download queue, an installer and a message log. A worker thread polls the queue once a
 * second, and a main-looper handler pushes an ever-rising counter to registered callbacks. Control
 * runs from sendRequest or sendCommand through sendCommandRequest to the queue returned by
 * manager.getInstance(). The static fields are shared by every instance of the service, while the
 * flags started, running and worker together decide whether the polling thread exists and keeps
 * looping. The "start_download_manager" command must set started before calling startWorker, or no
 * thread is started.
 */
package net.lanvetix.download_manager.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import net.lanvetix.download_manager.downloader.DownloadQueue;
import net.lanvetix.download_manager.downloader.DownloadQueue.DownloadItem;
import net.lanvetix.download_manager.downloader.DownloadQueue.DownloadState;
import net.lanvetix.download_manager.installer.ApkInstaller;
import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.task.DownloadRegistry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DownloadManagerService extends Service {

    /**
     * Static, so one value is shared by every instance: pollLoop checks it on each pass, and
     * onDestroy, unbindService and the stop command clear it.
     */
    public static volatile boolean running =  false;
    /**
     * Created once when the class loads and shared by all instances; each call site reaches the
     * queue through getInstance().
     */
    public static DownloadQueue manager = new DownloadQueue();
    public static ApkInstaller installer = new ApkInstaller();
    public static MessageLog logger = new MessageLog();
    public static DownloadRegistry taskStore = new DownloadRegistry();
    private String tag = DownloadManagerService.class.getSimpleName();
    /**
     * The worker sleeps this many milliseconds after each pass, so it starts at most about one
     * download pass per second.
     */
    private int pollIntervalMs = 1000;
    /**
     * Set only by the start and stop commands; when false, startWorker leaves the thread unstarted
     * and pollLoop only sleeps.
     */
    private volatile boolean started;
    /**
     * The current polling thread; pollLoop compares itself against this field, so clearing or
     * replacing it retires the old thread.
     */
    private volatile Thread worker;
    private DownloadItem queriedItem;
    private ArrayList<DownloadItem> queriedItems;
    /**
     * Text of the last "query" request, read later by fetchQueryResult; a lookup that finds
     * nothing leaves the earlier text in place.
     */
    private String queryStatus;

    private void pollLoop() {
        // A worker that a stop or a newer start replaced ends at its next pass.
        while (running && worker == Thread.currentThread()) {
            try {
                // While stopped, the thread keeps cycling through the sleep without touching the
                // queue.
                if (started) {
                    DownloadQueue db = manager.getInstance();
                    db.startDownload(getApplicationContext());
                }
                Thread.sleep(pollIntervalMs);

            } catch (InterruptedException e) {
                // After the interrupt from the stop command, the loop condition sees running false
                // and the thread ends.
                logger.addEntry(Log.ERROR, this.tag, "Thread interrupt exception: "+e.getLocalizedMessage());
                e.printStackTrace();

        } catch (IOException ioException) {
                // A failing pass is only logged, and the loop goes on to the next pass, so one bad
                // download does not end the worker.
                logger.addEntry(Log.ERROR, this.tag, "IO file exception "+ioException.getLocalizedMessage());
                ioException.printStackTrace();

         } catch (URISyntaxException uriException) {
                logger.addEntry(Log.ERROR, this.tag, "URI syntactic exception "+uriException.getLocalizedMessage());
                uriException.printStackTrace();
         }
        }
    }

    public void startWorker() {
        // One worker at a time: a start while one runs changes nothing.
        if (worker != null && worker.isAlive()) return;
        // Must be set before the thread runs, or pollLoop's loop condition fails on its first
        // check.
        running = true;
        // Assigned before start so the new thread's identity check matches; if started is false,
        // the unstarted thread is simply replaced by the next call, since it is not alive.
        worker = new Thread(() -> pollLoop());
        if (started){
            worker.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final RemoteCallbackList<DownloadCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Incremented before each delivery, so the first client in the first broadcast gets 2, a
     * second client gets 3, and no two deliveries share a value.
     */
    private int updateCounter = 1;

    private final static int REPORT_MSG_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
       // This first message starts the broadcast loop, which then reschedules itself.
       handler.sendEmptyMessage(REPORT_MSG_ID);

    }

    /**
     * Built without an explicit looper, so it runs on the looper of the thread that constructs the
     * service.
     */
    private final Handler handler = new Handler( new Handler.Callback() {

        private int interval = 1000;

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == REPORT_MSG_ID) {
                // beginBroadcast and finishBroadcast must wrap every getBroadcastItem call; a
                // RemoteException ends this round early, but finishBroadcast still runs.
                int num = callbacks.beginBroadcast();
                for (int i = 0; i < num; i++) {
                    try {
                        callbacks.getBroadcastItem(i).valueChanged(++updateCounter);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                callbacks.finishBroadcast();

                // Rescheduling on every pass keeps broadcasts going each second until onDestroy
                // removes the pending message.
                handler.sendMessageDelayed(
                        handler.obtainMessage(REPORT_MSG_ID), interval);
            } else {
                handleMessage(msg);
            }
            // Returning false lets the handler go on to its own handleMessage as well.
            return false;
        }
    });

    private final DownloadService.Stub binder = new DownloadService.Stub() {

        @Override
        public String getCompleteMessageLog() {
            return logger.getAllMessages();
        }

        @Override
        public int sendCommandRequest(String query, String arg) {
            // arg must hold at least one token, since the first is read unconditionally.
            StringTokenizer strTokenizer = new StringTokenizer(arg, ";");
            String field1 = strTokenizer.nextToken();

            // Two layouts are accepted: "URL;dir:apps" and "dir:apps;URL". In both, the path is
            // the text after the last "dir:", here "apps". A token without "dir:" gives
            // lastIndexOf -1, so the cut starts at index 3.
            if (query.equals("download") || query.equals("create")) {
                // is URL, so next token is path
                if (field1.contains("http://") || field1.contains("https://")) {
                String field2 = strTokenizer.nextToken();
                String path = field2.substring(field2.lastIndexOf("dir:")+4);
                return manager.getInstance().enqueue(field1, path);

                } else if (field1.contains("dir")) {
                    String path = field1.substring(field1.lastIndexOf("dir:") + 4);
                    String url = strTokenizer.hasMoreTokens() ? strTokenizer.nextToken() : "";
                    return manager.getInstance().enqueue(url, path);

                } else if (!query.isEmpty() && query !=null) {
                    sendCommand(query);
                }
            }
            // Either "dir:path;file" or "name.apk;dir:path"; the two checks are independent, so a
            // first token holding both "dir" and ".apk" runs both deletes.
            if (query.equals("delete")) {
                if (field1.contains("dir")) {
                    String path = field1.substring(field1.lastIndexOf("dir:")+4);
                    String file = strTokenizer.nextToken();
                    manager.getInstance().deleteFileInDirectory(file, path, getApplicationContext());
                }
                if (field1.contains(".apk")) {
                    String path = strTokenizer.nextToken();
                    String fullPath = path.substring(path.lastIndexOf("dir:")+4);
                    manager.getInstance().deleteFileInDirectory(field1, fullPath, getApplicationContext());
                }
            }
            if (query.equals("delete_all")) {
                if (field1.contains("dir")) {
                    String path = field1.substring(field1.lastIndexOf("dir:")+4);
                    manager.getInstance().clearDirectory(path, getApplicationContext());
                    }
            }
            // Results go to queryStatus rather than the return value; a non-numeric id or state
            // token makes Integer.valueOf throw NumberFormatException.
            if (query.equals("query")) {
                switch (field1)
                {
                    case "id":
                        queriedItem =  DownloadQueue.DownloadItems.getItem(Integer.valueOf(strTokenizer.nextToken()));
                        if (queriedItem != null) {
                            queryStatus = "Querying item filterById: " + queriedItem.id + ": " + queriedItem.fileName + ", state: "
                                    + DownloadState.nameOf(queriedItem.state)+", requester: "+queriedItem.directory;
                        }
                        break;

                    case "name":
                        queriedItem =  DownloadQueue.DownloadItems.findByFileName(strTokenizer.nextToken());
                        if (queriedItem != null) {
                            queryStatus = "Querying item filterByName: " + queriedItem.id + ": " + queriedItem.fileName + ", state: "
                                    + DownloadState.nameOf(queriedItem.state)+", requester: "+queriedItem.directory;
                        }
                        break;

                    case "state":
                        queriedItems = DownloadQueue.DownloadItems.findByState(Integer.valueOf(strTokenizer.nextToken()));
                        // Every match is reported, one line each.
                        for (int i =0; i < queriedItems.size(); i++) {
                            // The first match restarts the text, and later ones append after a
                            // newline, so two matches give "…first\n…second"; with no matches the
                            // previous text stays.
                            queryStatus = (i == 0 ? "" : queryStatus + "\n") + "Querying item filterByStatus: " + queriedItems.get(i).id + ": " + queriedItems.get(i).fileName + ", state: "
                                    + DownloadState.nameOf(queriedItems.get(i).state)+", requester: "+queriedItems.get(i).directory;
                        }
                        break;

                    case "requester":
                        queriedItems = DownloadQueue.DownloadItems.findByDirectory(strTokenizer.nextToken());
                        for (int i =0; i < queriedItems.size(); i++) {
                            queryStatus = (i == 0 ? "" : queryStatus + "\n") + "Querying item filterByRequester: " + queriedItems.get(i).id+": " + queriedItems.get(i).fileName+", state: "
                                    + DownloadState.nameOf(queriedItems.get(i).state)
                                    +", requester: "+queriedItems.get(i).directory;
                        }
                        break;

                    default:
                        break;
                }
            }
            // Only the two enqueue branches return another value.
            return -1;
        }

        @Override
        public Bundle getTask() {
            try {
                Bundle bundle = new Bundle();
                // Exposes the static DownloadRegistry.tasks list under the key "downloadTask"; on
                // any exception, the state is logged and null is returned.
                bundle.putParcelableArrayList("downloadTask", DownloadRegistry.tasks);
                return bundle;
            } catch (Exception e) {
                e.printStackTrace();
                logger.addEntry(Log.DEBUG, tag, "MESSAGE EVENT RESPONSE: null, " + DownloadRegistry.lastId + ", " + manager.getInstance().currentIndex);
                return null;
            }
        }

        @Override
        public String fetchQueryResult() {
            // Null until some query has matched.
            return queryStatus;
        }

        @Override
        public void registerCallback(DownloadCallback cb) {
            if (cb != null) callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(DownloadCallback cb) {
            if (cb != null) callbacks.unregister(cb);
        }

        @Override
        public void sendCommand(String value) {
            // value must not be null, since a string switch on null throws NullPointerException.
            switch (value) {
                // Service commands, only logged
                case "start_service":
                    logger.addEntry(Log.DEBUG, tag, "[Executing download manager service]");
                    break;
                case "stop_service":
                    logger.addEntry(Log.DEBUG, tag, "[Stopping download manager]");
                    break;

                // Download queue manager control commands
                case "start_download_manager":
                    logger.addEntry(Log.DEBUG, tag, "[Executing download manager command...start]");
                    // Set before startWorker, which starts the thread only when this flag is true.
                    started = true;
                    startWorker();
                    break;

                case "stop_download_manager":
                    logger.addEntry(Log.WARN, tag, "[Executing download manager command...stop]");
                    started = false;
                    if (worker != null) {
                        worker.interrupt();
                        // The worker may already have taken the interrupt in its sleep.
                        running = false;
                        worker = null;
                    }
                    logger.addEntry(Log.WARN, tag, value + " command sent and executed.");
                    break;

                default:
                    logger.addEntry(Log.WARN, tag, "DownloadManagerService> Unhandled command case: " + value);
                    break;
            }
        }

        @Override
        public int sendRequest(String query, String arg) {
            // query must not be null. An empty query with a non-empty arg falls to the default
            // case and returns -2.
            if (query.isEmpty() && arg.isEmpty()) {
                return -1;
            }
            switch (query) {

                case "download" :
                case "create" :
                    // keep a paused or stopped state, otherwise reset it to downloading
                    if (manager.getInstance().state == DownloadState.PAUSED || manager.getInstance().state == DownloadState.STOPPED) {
                        // continue with existing state
                    } else {
                        manager.getInstance().state = DownloadState.DOWNLOADING;
                    }
                    // Returns the enqueue result, or -1 when the argument matched neither layout.
                    return sendCommandRequest(query, arg);

                case "delete" :
                    sendCommandRequest(query,arg);
                    return 0;

                case "delete_all" :
                    // arg can be null here, because the check above reads arg only when query is
                    // empty; a null or empty arg clears with a null path.
                    if (arg == null || arg.isEmpty()) {
                        manager.getInstance().clearDirectory(null,getApplicationContext());
                    } else {
                        sendCommandRequest(query,arg);
                    }
                    return 0;

                case "query" :
                    sendCommandRequest(query,arg);
                    return 0;

                case "state" :
                case "get_state" :
                    return manager.getInstance().state;

                case "clear" :
                    manager.getInstance().clearQueue();
                    return 0;

                case "stop" :
                    // With an empty queue, the stop, pause and resume requests leave the state
                    // unchanged but still return 0.
                    if (manager.getInstance().getQueue().size() > 0) {
                        manager.getInstance().state = DownloadState.STOPPED;
                    }
                    return 0;

                case "pause" :
                    if (manager.getInstance().getQueue().size() > 0) {
                        manager.getInstance().state = DownloadState.PAUSED;
                    }
                    return 0;

                case "resume" :
                    if (manager.getInstance().getQueue().size() > 0) {
                        manager.getInstance().state = DownloadState.RESUME;
                    }
                    return 0;

                default :
                    logger.addEntry(Log.WARN, tag, "DownloadManager> Unhandled command query case: " + query);
                    return -2;
            }

        }

        @Override
        public List<String> getLogList() {
            return logger.drainEntries();
        }

        @Override
        public String getMessageLog(int index) {
            return logger.getMessage(index);
        }

        @Override
        public void sendConfig(Bundle config) {
            if (config == null) return;

            // Setting the class loader lets getParcelable rebuild the DownloadBundle class from a
            // Bundle that arrived over IPC.
            config.setClassLoader(getClass().getClassLoader());
            DownloadBundle bundle = config.getParcelable("JSONConfiguration");
            installer.setAppConfig(bundle);
        }
    };

    @Override
    public void onDestroy() {

        try {
            // Cleared before the stop command so the worker exits even if no worker reference is
            // held.
            running = false;

            // stop the worker thread
            binder.sendCommand("stop_download_manager");

            callbacks.kill();

            // remove pending message(s)
            handler.removeMessages(REPORT_MSG_ID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This unbinds a connection the service itself made; clearing running also ends the worker
     * loop at its next pass.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        running =  false;
        super.unbindService(conn);
    }
}
