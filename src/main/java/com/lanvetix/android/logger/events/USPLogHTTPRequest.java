/*
 * Turns ExoPlayer load events into nested player log entries: a req child carrying duration, size,
 * throughput, host and path, wrapped in a player entry with a readable message. log() adds an
 * empty content child for a finished load, while logError() adds an error child with the
 * exception's cause and message. Both emit at info level, and the caller's method string is used
 * as the log tag.
 */
package com.lanvetix.android.logger.events;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.lanvetix.android.logger.USPLog;

import java.io.IOException;

public class USPLogHTTPRequest {

    private static USPLog convertLoadEventInfo(String tag, LoadEventInfo evt) {
        String path = evt.dataSpec.uri.getPath();
        String host = evt.dataSpec.uri.getHost();
        long dur = evt.loadDurationMs;
        // Bytes times 8 divided by milliseconds equals kilobits per second, e.g. 500000 bytes in
        // 1000 ms gives 4000; a zero duration yields -1 instead of dividing by zero.
        long rxSpeed = dur != 0 ? (evt.bytesLoaded * 8) / dur : -1;

        USPLog req = USPLog.getInstance(tag, "req", null);
        req.add("duration", evt.loadDurationMs);
        req.add("kbits_per_second", rxSpeed);
        req.add("bytes", evt.bytesLoaded);
        req.add("host", host);
        req.add("path", path);

        return req;
    }

    public static void log(String method, LoadEventInfo evt) {
        String message = String.format("req: duration %d ms, size %d, %s",
                evt.loadDurationMs, evt.bytesLoaded, evt.dataSpec.uri);

        USPLog log = convertLoadEventInfo(method, evt);

        // The content child is attached with no fields.
        USPLog content = USPLog.getInstance(method, "content", null);

        USPLog.getInstance(method, "player", message)
                .add("req", log)
                .add("content", content)
                .i();
    }

    public static void logError(String method, LoadEventInfo evt, IOException exception, boolean wasCanceled) {
        // wasCanceled appears only in this message text, not as a field.
        String message = String.format("req error: %s, cancelled %b",
                exception.getMessage(), wasCanceled);

        USPLog log = convertLoadEventInfo(method, evt);

        USPLog error = USPLog.getInstance(method, "error", null);
        error.add("cause", exception.getCause());
        error.add("message", exception.getMessage());

        USPLog.getInstance(method, "player", message)
                .add("req", log)
                .add("error", error)
                .i();
    }
}
