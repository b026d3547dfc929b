package com.lanvetix.cw.util;

/**
 * Told when the web app has loaded and network work may begin.
 */
public interface ReadyForNetworkLoadingEvent {
    void onReadyForNetworkLoadingEvent();
}
