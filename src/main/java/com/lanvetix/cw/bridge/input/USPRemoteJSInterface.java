package com.lanvetix.cw.bridge.input;

import android.view.KeyEvent;

import com.lanvetix.android.logger.events.USPLogKeyEvent;
import com.lanvetix.cw.webapp.AppView;

/**
 * The Java-side hook for remote-control keys. It logs each key and consumes none, so the WebView
 * still turns it into a DOM key event for the web app.
 */
public class USPRemoteJSInterface {
    private final AppView mAppView;

    public USPRemoteJSInterface(AppView appView) {
        mAppView = appView;
    }

    /**
     * @return true when the key is consumed here
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        USPLogKeyEvent.log(event);
        return false;
    }
}
