/*
 * Configures a WebView that hosts the web app and exposes native objects to its JavaScript. A
 * caller first runs init. It installs the page and console clients, registers bridge objects under
 * the names appInterface, dvbInterface, casInterface and playerInterface, and logs version
 * details. initAfterAPIReady then sets appearance and WebSettings, including turning JavaScript
 * on. doLoadWebkitApp reads the app URL from USPFramework, marks loading as initiated through the
 * app bridge and loads the page on the main thread. The getters hand the bridge objects to other
 * code and return null until init has run.
 */
package com.lanvetix.cw.webapp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvetix.android.logger.events.USPLogVersion;
import com.lanvetix.android.logger.events.USPLogWebkitConsole;
import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.input.USPRemoteJSInterface;
import com.lanvetix.cw.bridge.player.USPPlayerInterface;
import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.bridge.player.USPPlayerJS_Legacy;
import com.lanvetix.cw.bridge.system.USPAppJsInterface;
import com.lanvetix.cw.bridge.system.USPCASJsInterface;
import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.webapp.webview.USPWebViewClient;

public class AppView extends WebView {

    static final String TAG = "WebView";
    private USPAppJsInterface appInterface = null;
    private USPPlayerJS mUSPPlayerJS = null;
    private USPPlayerJS_Legacy mUSPPlayerJS_Legacy = null;
    /**
     * Points at whichever of the two player bridges init registered, so callers use one type
     * whatever the legacy setting is.
     */
    private USPPlayerInterface mUSPPlayerInterface = null;
    private USPRemoteJSInterface remoteJSInterface = null;
    private USPDVBJsInterface dvbJSInterface = null;
    private USPCASJsInterface casJSInterface = null;


    public AppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MainActivity activity) {
        Log.i(TAG, "Using: " + AppView.class.getSuperclass().getName());


        this.setWebViewClient(new USPWebViewClient());

        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output is forwarded to the app log only when the logging config enables
                // it; otherwise the default WebChromeClient handling applies.
                if (USPConfig.getConfig().getLogging().isWebkitConsoleEnabled()) {
                    String message = consoleMessage.message();
                    int lineNumber = consoleMessage.lineNumber();
                    String sourceId = consoleMessage.sourceId();
                    String messageLevel = consoleMessage.messageLevel().toString();

                    USPLogWebkitConsole.log(
                            message,
                            lineNumber,
                            sourceId,
                            messageLevel
                    );

                    // Return false to show messages as usual, or return true to prevent them (disabled console messages)
                    return false;
                } else {
                    return super.onConsoleMessage(consoleMessage);
                }
            }
        });


        // The remote bridge is kept for getRemoteJSInterface but is not passed to
        // addJavascriptInterface, so page script cannot reach it by name.
        this.remoteJSInterface = new USPRemoteJSInterface(this);
        // The app bridge is stored in its field inside this call because the version logging
        // further down reads from it.
        this.addJavascriptInterface(this.appInterface = new USPAppJsInterface(App.getContext(), activity, this),
                "appInterface");
        this.addJavascriptInterface(this.dvbJSInterface = new USPDVBJsInterface(App.getContext(), activity, this), "dvbInterface");
        this.addJavascriptInterface(this.casJSInterface = new USPCASJsInterface(App.getContext(), activity, this), "casInterface");

        // Both player bridges are registered under the same JavaScript name, so the page calls
        // playerInterface the same way; the config's legacy flag decides which class answers.
        if (USPConfig.getConfig().getPlayer().getLegacy().isEnabled()) {
            this.addJavascriptInterface(this.mUSPPlayerJS_Legacy = new USPPlayerJS_Legacy(this, activity), "playerInterface");
            mUSPPlayerInterface = this.mUSPPlayerJS_Legacy;
        } else {
            this.addJavascriptInterface(this.mUSPPlayerJS = new USPPlayerJS(this, activity), "playerInterface");
            mUSPPlayerInterface = this.mUSPPlayerJS;
        }

        Log.i(TAG, "Device UUID: " + App.getUUID());


        USPLogVersion.log("Android", appInterface.getSystemVersion());
        USPLogVersion.log("Firmware", appInterface.getFirmwareVersion());
        USPLogVersion.log("USP", appInterface.getUSPFrameworkVersion());
        USPLogVersion.log("USP Build Number", String.valueOf(appInterface.getUSPFrameworkBuildNumber()));
        USPLogVersion.log("Player", "2.13.2");

        Log.i(TAG, "isHardwareAccelerated = " + isHardwareAccelerated());
    }

    public void initAfterAPIReady() {
        setBackgroundColor(USPConfig.getConfig().getAppearance().getBackgroundColor());
        // Passing true drops cached files on disk as well as in memory, so the app is fetched
        // again.
        clearCache(true);

        setPadding(0, 0, 0, 0);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        // setRendererPriorityPolicy exists only from API 26; with false the important priority is
        // kept even while the view is not visible.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // 100 means 100 percent, so the page starts unscaled.
        setInitialScale(100);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Lets the page start audio and video without a tap or key press.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setUseWideViewPort(false);
    }

    public USPRemoteJSInterface getRemoteJSInterface() {
        return this.remoteJSInterface;
    }

    public USPDVBJsInterface getDvbJSInterface() {
        return this.dvbJSInterface;
    }

    public USPPlayerInterface getUSPPlayerInterface() {
        return this.mUSPPlayerInterface;
    }

    public USPAppJsInterface getAppInterface() {
        return this.appInterface;
    }

    /**
     * Loads the configured web app URL on the main thread.
     *
     * @return true.
     */
    public boolean doLoadWebkitApp() {
        final String url = USPFramework.getWebkitAppUrl();
        final String app_name = USPFramework.getWebkitAppName();

        NetworkReceiver.get().isNetworkAvailable();
        // The status is set before the URL check, so it reads INITIATED even when the URL is empty
        // and nothing is loaded.
        getAppInterface().setLoadingStatus(USPAppJsInterface.INITIATED);

        if (!url.isEmpty()) {
            // WebView calls belong on the main thread; when already there the page loads at once,
            // otherwise the load is posted and runs after this method has returned true.
            if (Looper.getMainLooper().isCurrentThread()) {
                load(url, app_name);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        load(url, app_name);
                    }
                });
            }
        }

        return true;
    }

    public void load(final String url, final String name) {
        Log.d(TAG, url);
        super.loadUrl(url);
    }

}
