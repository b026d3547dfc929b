/*
 * Runs logcat in a background thread, queues each output line, and lets a second thread drain the
 * queue in batches, turn each line into a JSON record and post it by itself to a configured HTTP
 * entry point. run creates the bounded queue, starts a USPLogSender thread, then calls tail over
 * and over. tail returns when logcat's output ends, when the queue stays full, or when the
 * configured level changes. After each batch the sender stores the last parsed line's timestamp in
 * app preferences, and tail reads it back to restart logcat from there. Three exponential
 * back-offs pace respawning, queueing and posting.
 */
package com.lanvetix.android.logger;

import android.net.Network;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.util.ExponentialBackOff;
import com.lanvetix.android.logger.events.USPLogSimpleTextLine;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Runs on its own thread. The sender reads lines through getNewLines and calls interrupt on this
 * thread after each batch, so any sleep in progress here ends early.
 */
public class USPLogcatTailer extends Thread {
    private final String TAG = "USPLogcatTailer";
    /**
     * Tag handed to TrafficStats.setThreadStatsTag before each post, so the sender thread's
     * sockets are counted under it.
     */
    private final int THREAD_ID = 10001;
    /**
     * Pause in tail when logcat has nothing ready to read, before the config and stderr are polled
     * again.
     */
    private final long LOGGER_RETRY_FREQUENCY_ON_WAIT_FOR_NEW_LOG_LINE = 1000; //ms
    /**
     * Compared in the sender with a System.nanoTime difference, so a partial batch is sent once
     * its first line has waited more than two seconds.
     */
    private final long LOGGER_MAX_LINE_AGE = 2000000000;  //2 seconds in nanoseconds
    /**
     * Volatile because stopTail may run on another thread. tail clears it on entry and tests it in
     * its loop condition, so a stop takes effect after the current iteration.
     */
    private volatile boolean exitTail = false;
    /**
     * Single client shared by every post from the sender thread.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Built once at construction from VM properties, the Android release, the device model and the
     * build id, and sent as the User-Agent header on every post.
     */
    private String mUserAgent = System.getProperty("java.vm.name") +
            "/" + System.getProperty("java.vm.version") +
            " (Linux; U; Android " + Build.VERSION.RELEASE +
            "; " + USPFramework.getDeviceModel() +
            " Build/" + Build.ID + ")";
    /**
     * Preferences key holding the date and time of the last fully parsed line of a sent batch,
     * written by record_position and read by get_position.
     */
    private static final String USPLogcatTailer_position_prefs_key = "USPLogcatTailer_position_supernova_atv_prd";

    // Flag to skip Android logs
    private boolean mSkipAndroidLogs = false;

    // Store current log lvl
    private String logLvl = "";
    // The configuration's log level the tailer last followed; a level set through setLogLvl
    // stays until the configuration's value changes.
    private String configLogLvl = USPConfig.getConfig().getLoggerConfig().getLogLevel();

    // Exponential Backoff for restarting Tailer
    private ExponentialBackOff tailerRespawnBackOff = new ExponentialBackOff.Builder()
            .setInitialIntervalMillis(10_000) // 10 secs
            .setMaxElapsedTimeMillis(900_000) // 15 mins
            .setMaxIntervalMillis(600_000) // 10 mins
            .setMultiplier(1.5)
            .setRandomizationFactor(0.5)
            .build();

    // Exponential Backoff for sending logs to server
    private ExponentialBackOff sendLogRetryBackOff = new ExponentialBackOff.Builder()
            .setInitialIntervalMillis(1000) // 1 sec
            .setMaxElapsedTimeMillis(60000) // 1 min
            .setMaxIntervalMillis(10_000) // 10 secs
            .setMultiplier(1.5)
            .setRandomizationFactor(0.5)
            .build();

    // Exponential Backoff for offering logs to sender
    private ExponentialBackOff offerLogToSenderRetryBackOff = new ExponentialBackOff.Builder()
            .setInitialIntervalMillis(1000) // 1 sec
            .setMaxElapsedTimeMillis(60000) // 1 min
            .setMaxIntervalMillis(10_000) // 10 secs
            .setMultiplier(1.5)
            .setRandomizationFactor(0.5)
            .build();

    /**
     * Called once per tail iteration. Returns null while the configured level equals the one last
     * seen. Otherwise it adopts the new level into logLvl and returns a filter spec: a configured
     * level changing to W yields "*:W", the caller stops the tail, and run restarts logcat with
     * that filter.
     */
    private String changeConfigParameters() {
        String res = null;
        if (!configLogLvl.equals(USPConfig.getConfig().getLoggerConfig().getLogLevel())) {
            configLogLvl = USPConfig.getConfig().getLoggerConfig().getLogLevel();
            setLogLvl(configLogLvl);
            USPLogSimpleTextLine.log(TAG, "Logger change log_lvl: " + this.logLvl, Log.INFO);
            res = "*:" + logLvl;
        }

        return res;
    }

    /**
     * Returns null when no position has been stored yet, in which case tail starts logcat without
     * -T.
     */
    private static String get_position() {
        String pos = App.getSelf().getAppPreferences().readString(USPLogcatTailer_position_prefs_key, null);
        return pos;
    }

    /**
     * Spawns one logcat process and copies its lines into lineQueue until stdout or stderr reaches
     * end of stream, exitTail is set, or a line is dropped after the queue stayed full.
     * minLogPriLevel is a filter spec such as "*:I", and pos is a date-time string to resume from.
     * IOExceptions are logged rather than thrown, and the finally block always destroys the
     * process, so run simply waits and calls again.
     */
    private void tail(String minLogPriLevel, String pos) {
        Process logcatProcess = null;

        // Cleared at every start so a stop meant for the previous logcat process does not end this
        // one at once. A stopTail that arrives before this line is lost.
        exitTail = false;

        // logcat -P adds this app's uid to logcat's prune white list. A failure or a non-zero exit
        // is only logged, and tailing goes on.
        String sWhitelistCommand = "logcat -P '" + android.os.Process.myUid() + "'";
        try {
            Process pProcessResWhilteList = Runtime.getRuntime().exec(sWhitelistCommand);
            int iExitResult = pProcessResWhilteList.waitFor();
            if (iExitResult != 0) {
                Log.e(TAG, "Unable to whitelist myself with logcat. Exit code: " + iExitResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to whitelist myself with logcat. ", e);
        }

        // Both slots stay empty strings when pos is missing or has no space, and are still passed
        // to logcat as two empty arguments.
        String[] lastPositionOpts = {"", ""};
        if (pos != null) {
            // A stored position is the two fields date and time joined by a space, so only a value
            // containing a space is used. The whole value goes to -T, which makes logcat start its
            // output at that time.
            String[] p_arr = pos.split(" ", 2);
            if (p_arr.length == 2) {
                lastPositionOpts[0] = "-T";
                lastPositionOpts[1] = pos;
            }
        }

        // The -v usec output carries date, time, pid, tid, level letter and tag before ": ", the
        // six-field header that send_batch expects.
        String[] cmd_args = {"logcat",
                "-v",
                "usec",
                lastPositionOpts[0],
                lastPositionOpts[1],
                minLogPriLevel != null ? minLogPriLevel : ""
        };

        USPLogSimpleTextLine.log(TAG, "started: " + TextUtils.join(" ", cmd_args), Log.INFO);
        try {
            logcatProcess = Runtime.getRuntime().exec(cmd_args);
            BufferedReader logcatBufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            BufferedReader logcatErrBufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
            String tmp_line = "";
            String tmp_err_line = "";
            do {
                // Change logging level
                String newLogLvl = changeConfigParameters();
                if(newLogLvl != null) {
                    USPLogSimpleTextLine.logWithStringParameters(TAG,"stopping tail...",Log.INFO, new String[]{
                            "reason: log_level change",
                            "request from: advanced config update"
                    });
                    stopTail();
                }

                // ready() only reports buffered input, so an idle logcat leads to the sleep branch
                // and the loop keeps polling the config and stderr.
                if (logcatBufferedReader.ready()) {
                    tmp_line = logcatBufferedReader.readLine();
                    // End of stream or logcat buffer separator: go straight to the loop condition
                    if (tmp_line == null || tmp_line.substring(0, 9).equals("---------")) {
                        continue;
                    }

                    boolean offered = false;
                    // Retries the offer with growing pauses while the queue is at capacity. A
                    // successful offer or a give-up ends this loop.
                    while (!offered) {
                        offered = lineQueue.offer(tmp_line);
                        if (!offered) {
                            try {
                                // With a 1 s start, multiplier 1.5 and randomization 0.5, the
                                // waits run about 1 s, 1.5 s, 2.25 s and so on, each within ±50%
                                // and capped at 10 s. After a minute of elapsed time the library
                                // returns -1.
                                long ms = offerLogToSenderRetryBackOff.nextBackOffMillis();
                                // Giving up drops this line. Nulling tmp_line also makes the
                                // do-while condition false, so tail returns and run respawns it
                                // after its own back-off.
                                if (ms == -1L) {
                                    Log.e(TAG, "LogSender seems to be blocked. Giving up!");
                                    offered = true;
                                    tmp_line = null;
                                }
                                Log.v(TAG, "backoff offering " + ms + "ms");
                                Thread.sleep(ms);
                            } catch (InterruptedException e) {
                                Log.v(TAG, "backoff offering was interrupted.");
                                offerLogToSenderRetryBackOff.reset();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    // Success, reset counters
                    if (offered)
                        offerLogToSenderRetryBackOff.reset();
                } else {
                    try {
                        // The sender's interrupt after a batch also lands here and just ends this
                        // wait early.
                        Thread.sleep(LOGGER_RETRY_FREQUENCY_ON_WAIT_FOR_NEW_LOG_LINE);
                    } catch (Exception e) {
                        Log.v(TAG, "sleep for new line was interrupted.");
                    }
                }

                // At most one stderr line is read per iteration. A null means stderr reached end
                // of stream, which ends the loop.
                if (logcatErrBufferedReader.ready()) {
                    tmp_err_line = logcatErrBufferedReader.readLine();
                    if (tmp_err_line != null) {
                        Log.e(TAG, "stderr: " + tmp_err_line);
                    }
                }

            } while (tmp_line != null && tmp_err_line != null && !exitTail);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {

            // Reset counters
            offerLogToSenderRetryBackOff.reset();

            if (null != logcatProcess) {
                logcatProcess.destroy();
            }
        }
    }

    /**
     * Producer side is tail's offer and consumer side is getNewLines on the sender thread.
     */
    private BlockingQueue<String> lineQueue;
    private USPLogSender sender;

    /**
     * Moves at most maxBatchSize queued lines into collection without waiting and returns how many
     * moved, 0 when the queue is empty. With 250 queued and maxBatchSize 100, the sender gets 100
     * and 150 stay queued.
     */
    public int getNewLines(Collection<String> collection, int maxBatchSize) {
        int n = lineQueue.drainTo(collection, maxBatchSize);
        return n;
    }

    /**
     * Never returns. Each pass runs one tail to completion, then sleeps the respawn back-off, so
     * logcat restarts after every exit with the latest logLvl and stored position.
     */
    public void run() {
        Thread.currentThread().setName("USPLogcatTailer");
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // Created here before tail runs, so lineQueue is non-null whenever tail offers.
        // getNewLines must not be called before run starts. Bounded, so a sender that stopped
        // draining makes the offers fail and the tail end instead of filling memory.
        lineQueue = new LinkedBlockingQueue<>(USPLogSender.MAX_SEND_BATCH_SIZE * 10);
        sender = new USPLogSender(this);
        new Thread(sender).start();

        while (true) {
            try {
                String pos = get_position();
                // logLvl stays empty until the configured level changes or setLogLvl is called, so
                // the first tail passes "*:" as its filter argument.
                tail("*:" + logLvl, pos);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            try {
                // Starting at 10 s with multiplier 1.5 and randomization 0.5, the second interval
                // is nominally 15 s, drawn from 7.5 s to 22.5 s. Intervals stop growing at 10 min,
                // and after 15 min elapsed the library returns -1.
                long ms = tailerRespawnBackOff.nextBackOffMillis();
                if (ms == -1L) {
                    // We keep always try to respawn
                    ms = tailerRespawnBackOff.getMaxIntervalMillis();
                }
                Log.w(TAG, "backoff tailer " + ms + "ms");
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Log.v(TAG, "tailer respawn backoff was interrupted.");
                tailerRespawnBackOff.reset();
            } catch (IOException e) {
                Log.v(TAG, "unable to get the next backoff interval");
                tailerRespawnBackOff.reset();
                Log.v(TAG, "tailerRespawnBackOff.reset");
            }
        }
    }

    /**
     * Takes effect at the next tail start. changeConfigParameters overwrites it only when the
     * configured level itself changes.
     */
    public void setLogLvl(String logLvl) {
        this.logLvl = logLvl;
    }

    /**
     * Only sets the flag. The logcat process is destroyed when tail's loop next tests its
     * condition and returns.
     */
    public void stopTail() {
        exitTail = true;
    }


    /**
     * Pulls lines from the tailer into batches, posts each accepted line as its own request, and
     * records the resume position. It is also a network listener that resets the back-offs.
     */
    class USPLogSender implements Runnable, NetworkReceiver.ActiveNetworkStateListener {

        /**
         * Also sizes the tailer's queue at ten batches, 1000 lines.
         */
        public static final int MAX_SEND_BATCH_SIZE = 100;
        private final String TAG = "USPLogcatSender";
        /**
         * Batch buffer filled by getNewLines and cleared after each send, used only on the sender
         * thread.
         */
        private final Collection<String> lines;
        private USPLogcatTailer tailer;
        private URL url;
        /**
         * Last exception messages logged by http_post. The same message is not logged again until
         * a successful post clears both fields.
         */
        private String lastHttpPostMessage = "";
        private String lastOKHttpPostMessage = "";


        USPLogSender(USPLogcatTailer tailer) {
            lines = new ArrayList<>(MAX_SEND_BATCH_SIZE);
            this.tailer = tailer;
        }

        /**
         * A line is dropped when its tag followed by "|" is contained in the configured filtered
         * tags, when its message starts with a configured prefix, or when it contains a configured
         * keyword. Checks run in that order and the first match returns true.
         */
        private boolean doFilterThisLine(String tag, String line) {
            if (USPConfig.getConfig().getLoggerConfig().getFilteredTags().contains(tag + "|"))
                return true;

            for (String prefix : USPConfig.getConfig().getLoggerConfig().getFilteredLinePrefixes()) {
                if (line.startsWith(prefix))
                    return true;
            }

            for (String keyword : USPConfig.getConfig().getLoggerConfig().getFilteredKeywords()) {
                if(line.contains(keyword))
                    return true;
            }

            return false;
        }

        /**
         * Maps the first letter of a logcat level to the android.util.Log constant, so "W" gives
         * Log.WARN (5). Any other letter gives 0.
         */
        private int getLevelNum(String lvl) {
            if ('V' == lvl.charAt(0))
                return Log.VERBOSE;
            if ('D' == lvl.charAt(0))
                return Log.DEBUG;
            if ('I' == lvl.charAt(0))
                return Log.INFO;
            if ('W' == lvl.charAt(0))
                return Log.WARN;
            if ('E' == lvl.charAt(0))
                return Log.ERROR;
            if ('A' == lvl.charAt(0))
                return Log.ASSERT;
            return 0;
        }

        /**
         * Sends body as raw bytes with a null media type and returns true only for HTTP 200 or
         * 204. Any other status, including other 2xx codes, or any exception yields false. The
         * call runs synchronously on the sender thread.
         */
        private boolean http_post(String body) {

            boolean res = false;

            try {
                boolean is_ok2XX = false;

                RequestBody formBody = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return null;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        sink.write(body.getBytes());
                    }
                };

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", mUserAgent)
                        .post(formBody)
                        .build();

                TrafficStats.setThreadStatsTag(THREAD_ID);
                // Try-with-resources closes the response even though its body is never read.
                try (Response response = okHttpClient.newCall(request).execute()) {
                    int code = response.code();
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                        is_ok2XX = true;
                    } else {
                        Log.e(TAG, "HTTPStatus " + code);
                    }
                } catch (Exception e) {
                    is_ok2XX = false;
                    // Logging only a changed message keeps a persistent failure, retried every few
                    // seconds, from filling the log.
                    if (!lastOKHttpPostMessage.equals(e.getMessage())) {
                        lastOKHttpPostMessage = e.getMessage();
                        Log.e(TAG, "OKHttp3 connection exception: " + e.getMessage());
                    }
                }
                // After every request the dispatcher's executor is shut down and all pooled
                // connections are evicted, so the next post opens a new connection.
                okHttpClient.dispatcher().executorService().shutdown();
                okHttpClient.connectionPool().evictAll();
                res = is_ok2XX;
            } catch (Exception e) {
                if(!lastHttpPostMessage.equals(e.getMessage())){
                    Log.e(TAG,"httpURLConnection " + e.getMessage());
                    lastHttpPostMessage = e.getMessage();
                }
            }

            return res;
        }

        /**
         * Posts one request per line and blocks on each until it succeeds. Lines that are
         * filtered, unparseable, or Android lines while those are disabled are not posted.
         * Afterwards it stores the last full-header timestamp and always returns true, so run
         * clears the batch.
         */
        private boolean send_batch(final Collection<String> batch) {

            String pos = null;
            // The logcat header has no year, so the current year read at batch start is prepended
            // to each date.
            int yearInt = Calendar.getInstance().get(Calendar.YEAR);
            String timeZoneDetails = TimeZone.getDefault().getID();
            Log.v(TAG, "send_batch: " + batch.size() + " lines");

            int success_count = 0;
            int skipped = 0;
            int failed_count = 0;
            JSONObject my_json = null;

            for (String log_line : batch) {
                // A header such as "date time  pid  tid I Tag", once trimmed and with runs of
                // spaces collapsed, splits into six periods: date, time, pid, tid, level, tag.
                String[] pm = log_line.split(": ", 2);
                String tag = "";
                boolean isUsp = false;

                try {


                    JSONObject jsonObject = new JSONObject();
                    // A line with no ": " has no pm[1], so reading it below throws and the line is
                    // counted as failed.
                    String[] periods = {};
                    if (pm.length == 2) {
                        pm[0] = pm[0].trim().replaceAll(" +", " ");
                        periods = pm[0].split(" ", 0);

                        // A message starting with {"usp": is parsed as a JSON object instead of
                        // being sent as plain text.
                        if (pm[1].startsWith("{\"usp\":"))
                            isUsp = true;
                    }

                    String message = pm[1];

                    tag = periods.length == 6 ? periods[5] : "Unknown";
                    // Filtered lines continue before pos is set, so they do not move the stored
                    // position.
                    if (this.doFilterThisLine(tag, message)) {
                        skipped++;
                        continue;
                    }

                    // Only a six-field header gets the structured fields. Any other line is sent
                    // with just message and uuid.
                    if (pm.length == 2 && periods.length == 6) {

                        if (isUsp) {
                            // The embedded "message" is lifted to the top level and removed, and
                            // only the "usp" value is copied, so any other keys of the embedded
                            // object are not sent.
                            my_json = new JSONObject(pm[1]);
                            if (my_json.has("message")) {
                                jsonObject.put("message", my_json.get("message"));
                                my_json.remove("message");
                            }
                            jsonObject.put("usp", my_json.get("usp"));
                        }
                        // A usp record without its own message falls back to the raw text after ":
                        // ".
                        if (!jsonObject.has("message")) jsonObject.put("message", message);
                        jsonObject.put("log_source", isUsp ? "usp" : "android");
                        jsonObject.put("pid", periods[2]);
                        jsonObject.put("thread_id", periods[3]);
                        jsonObject.put("level", periods[4]);
                        jsonObject.put("level_num", getLevelNum(periods[4]));
                        jsonObject.put("tag", tag);
                        jsonObject.put("installation", "example_atv_prd");
                        // Overwritten by every full-header line, so after the loop it holds the
                        // last such line's date and time.
                        pos = periods[0] + " " + periods[1];
                        JSONObject dateJ = new JSONObject();
                        dateJ.put("date", yearInt + "-" + pos);
                        dateJ.put("timezone", timeZoneDetails);
                        jsonObject.put("datetime", dateJ);
                    } else {
                        jsonObject.put("message", message);
                    }

                    jsonObject.put("uuid", App.getUUID());


                    String payload = jsonObject.toString();

                    boolean is_ok2XX = false;
                    // Non-usp lines are posted only when Android logs are enabled. Otherwise they
                    // are passed over without counting as skipped, though their timestamp still
                    // advances pos.
                    if(USPConfig.getConfig().getLoggerConfig().isAndroidLogsEnabled() || isUsp) {
                        mSkipAndroidLogs = false;
                    } else {
                        mSkipAndroidLogs = true;
                    }

                    if(!mSkipAndroidLogs) {
                        // No retry limit applies, so the batch is not finished until every posted
                        // line is accepted. Meanwhile the tailer's queue can fill up.
                        while (!is_ok2XX) {
                            // Called before every attempt, so a change of the configured entry
                            // point is picked up even mid-retry.
                            switchServer();
                            is_ok2XX = http_post(payload);

                            // Success, reset counters
                            if (is_ok2XX) {
                                success_count++;
                                sendLogRetryBackOff.reset();
                                lastOKHttpPostMessage = "";
                                lastHttpPostMessage = "";
                            }

                            if (!is_ok2XX) {
                                try {
                                    // Waits grow from about 1 s by 1.5 times up to 10 s. Once a
                                    // minute has elapsed, each further wait is the one-minute max
                                    // elapsed time until a success resets the back-off.
                                    long ms = sendLogRetryBackOff.nextBackOffMillis();
                                    if (ms == -1L) {
                                        // Always try
                                        ms = sendLogRetryBackOff.getMaxElapsedTimeMillis();
                                    }
                                    Log.v(TAG, "backoff sending " + ms + "ms");
                                    Thread.sleep(ms);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse errors and lines without ": " land here. The line is counted as failed
                    // and the batch goes on.
                    Log.d(TAG, "line:" + log_line + " -> JSONObject error: " + e.getMessage());
                    e.printStackTrace();
                    failed_count++;
                }
            }
            Log.v(TAG, "sent success:" + success_count + ", skipped: " + skipped + ", failed: " + failed_count + ", total:" + (success_count + skipped + failed_count)+" lines");

            // pos is null when no line had a full header, which leaves the stored position
            // unchanged.
            record_position(pos);
            return true;
        }

        /**
         * Replaces url only when the configured host differs. A path, port or scheme change on the
         * same host keeps the old url. A malformed new entry point is logged and the old url
         * stays. Relies on run having set url first.
         */
        private void switchServer() {
            try {
                URL newEntryPointUrl = new URL(USPConfig.getConfig().getLoggerConfig().getEntryPoint());
                if(!this.url.getHost().equals(newEntryPointUrl.getHost())) {
                    this.url = new URL(USPConfig.getConfig().getLoggerConfig().getEntryPoint());
                    USPLogSimpleTextLine.logWithStringParameters(TAG, "Switching log server url to: " + newEntryPointUrl.getHost(), Log.INFO, new String[]{USPConfig.getConfig().getLoggerConfig().getEntryPoint()});
                }
            } catch (MalformedURLException e) {
                USPLogSimpleTextLine.log(TAG, "MalformedURLException for entry point server change: " + USPConfig.getConfig().getLoggerConfig().getEntryPoint(), Log.ERROR);
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkAvailable(Network network) {
            // Makes waits after the network returns start from their first interval. A sleep
            // already in progress keeps its length.
            sendLogRetryBackOff.reset();
            offerLogToSenderRetryBackOff.reset();
            tailerRespawnBackOff.reset();
        }

        @Override
        public void onNetworkUnavailable() {
        }

        /**
         * The next tail start reads this string back and passes it as logcat's -T value.
         */
        public void record_position(String last_json_str) {
            if (last_json_str != null) {
                App.getSelf().getAppPreferences().storeString(USPLogcatTailer_position_prefs_key, last_json_str);
            }
        }

        /**
         * Resolves the entry point once and then loops polling the tailer. A malformed entry point
         * ends this thread before any line is read.
         */
        public void run() {

            Thread.currentThread().setName("USPLogcatSender");
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            NetworkReceiver.get().addListener(this);

            try {
                this.url = new URL(USPConfig.getConfig().getLoggerConfig().getEntryPoint());
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException for entry point: " + USPConfig.getConfig().getLoggerConfig().getEntryPoint());
                return;
            }

            USPLogSimpleTextLine.log(TAG, "started", Log.INFO);

            int l_num = 0;
            // 0 marks that no batch is waiting. It is set to System.nanoTime when a batch's first
            // lines arrive.
            long batch_first_line_time = 0;
            while (true) {
                try {
                    int n = tailer.getNewLines(lines, MAX_SEND_BATCH_SIZE);
                    if (n > 0) {
                        l_num += n;
                        Log.v(TAG, "Got " + n + " new lines... total: " + l_num);
                    }

                    // Sends when the batch is full or its first line is older than the limit. An
                    // empty batch waits its second like a young one.
                    if (lines.size() < MAX_SEND_BATCH_SIZE) {
                        if (n > 0 && batch_first_line_time == 0) {
                            batch_first_line_time = System.nanoTime();
                        }

                        boolean time_is_out = !lines.isEmpty();
                        if (batch_first_line_time != 0) {
                            // Lines arriving at t give about 0 ns, then just over 1e9 ns after one
                            // sleep of at least 1 s. After a second sleep the value passes
                            // 2,000,000,000, so the batch goes out about 2 s after its first line.
                            long duration_ms = (System.nanoTime() - batch_first_line_time);
                            time_is_out = duration_ms > LOGGER_MAX_LINE_AGE;
                        }

                        if (!time_is_out) {
                            Thread.sleep(1000);
                            continue;
                        }
                    }
                    if (send_batch(lines)) {
                        lines.clear();
                        batch_first_line_time = 0;
                        // Tells the tailer the queue has room again, cutting short its offer, idle
                        // or respawn sleep.
                        tailer.interrupt();

                    } else {
                        Log.v(TAG, "send_batch FAILED!");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception: " + e.getMessage());
                    // Any exception, including an interrupt during the sleep, ends the sender
                    // thread. The tailer creates its sender only once, so it is not restarted.
                    break;
                }
            }
        }
    }

}
