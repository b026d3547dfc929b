/*
 * Converts an ExoPlayer playback exception into an error-level entry titled player. A nested
 * exception entry holds the underlying cause's message and a type label. For source failures
 * coming from an HTTP data source, the requested URI is added as well.
 */
package com.lanvetix.android.logger.events;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.lanvetix.android.logger.USPLog;

public class USPLogExoPlaybackExceptionEvent {
    private static final String TAG = "ExoPlayer";

    public static void log(ExoPlaybackException exception) {
        // Replaced below; an exception without a cause (a remote one) has only its own message.
        String message = exception.getMessage();

        USPLog exceptionLog = USPLog.getInstance(TAG, "exception", null);

        // Only the unexpected, source and renderer types are handled; any other type leaves the
        // nested entry without message or type fields.
        switch(exception.type) {
            case ExoPlaybackException.TYPE_UNEXPECTED:
                exceptionLog.add("message",exception.getUnexpectedException().getMessage());
                exceptionLog.add("type","unexpected");
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                Exception sourceException = exception.getSourceException();

                exceptionLog.add("message",sourceException.getMessage());
                exceptionLog.add("type","source");
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    exceptionLog.add("uri",((HttpDataSource.HttpDataSourceException)sourceException).dataSpec.uri);
                }

                break;
            case ExoPlaybackException.TYPE_RENDERER:
                exceptionLog.add("message",exception.getRendererException().getMessage());
                exceptionLog.add("type","renderer");
                break;

        }

        // The outer exception's localized message becomes the top-level text, prefixed with
        // ExoPlaybackException.
        message = String.format("ExoPlaybackException: %s",exception.getLocalizedMessage());
        USPLog.getInstance(TAG, "player", message)
                .add(exceptionLog)
                .e();
    }
}
