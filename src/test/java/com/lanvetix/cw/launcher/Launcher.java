/*
 * Starts MainActivity under Robolectric against two local HTTP servers. One serves the web app
 * page; the other answers the advanced-configuration check with JSON built from a template plus
 * the test's overrides. The constructor must run before launch, because it points the
 * configuration service's keystore URL at the local server. launch then starts the activity, and
 * the await methods run the host until the page is loaded or the main components are ready. Static
 * helpers run calls on a looper thread named JavaBridge, fake the connectivity broadcast and
 * search the log.
 */
package com.lanvetix.cw.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanvetix.android.network.NetworkReceiver;
import com.lanvetix.cw.R;
import com.lanvetix.cw.bridge.system.USPAppJsInterface;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;
import com.lanvetix.cw.webapp.AppView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AndroidHost;
import stubs.StubHttpServer;

/**
 * Test helper: the launcher started as the program starts it, against the configuration and
 * web-app stand-ins, with extra configuration merged into the served one.
 */
public class Launcher {
    /**
     * Serves webapp/index.html; awaitWebApp waits for its /index.html url to be the last one
     * loaded.
     */
    public final StubHttpServer webApp;
    public final StubHttpServer configuration;
    /**
     * Set by launch, or assigned by a test that starts the activity through its own controller;
     * the view, interface and await methods all read it.
     */
    public MainActivity activity;
    /**
     * Static, so one thread serves every instance; it is created on first use and reused after.
     */
    private static HandlerThread bridge;

    public Launcher(String extraConfiguration) throws Exception {
        // "[]" serves the configuration with an empty apps list.
        this(extraConfiguration, "[]");
    }

    /** With the given "apps" entries in the served configuration. */
    public Launcher(String extraConfiguration, String apps) throws Exception {
        webApp = new StubHttpServer().file("/", StubHttpServer.data("webapp/index.html"), "text/html", Map.of()).start();
        Map<String, String> values = new HashMap<>();
        values.put("webapp", webApp.url(""));
        values.put("collector", "http://127.0.0.1:9/none");
        values.put("checkconfig", "http://127.0.0.1:9/none");
        values.put("messaging", "false");
        values.put("realtime", "");
        values.put("ota", "");
        JSONObject json = new JSONObject(StubHttpServer.fill(StubHttpServer.data("configuration.json"), values));
        JSONObject extra = new JSONObject(extraConfiguration);
        // Each top-level key of the extra JSON replaces the whole entry of that name under
        // "configuration", with no deeper merge. For example, {"launcher":{"debug":true}} replaces
        // any launcher block the template had.
        for (String key : extra.keySet()) {
            json.getJSONObject("configuration").put(key, extra.get(key));
        }
        // The apps list given replaces whatever the template held under "apps".
        json.put("apps", new org.json.JSONArray(apps));
        // The route serialises json on each request, so every request gets the JSON as it stands
        // then.
        configuration = new StubHttpServer().route("/check_advanced_config", request -> StubHttpServer.Response.json(json.toString())).start();
        // This must happen before launch so the activity's configuration request goes to this
        // server.
        USP_ConfigurationService.setAdvancedConfigURL_Keystore(configuration.url("/check_advanced_config"));
    }

    /** Runs a call as the WebView runs the page's calls: on its JavaBridge thread, which has a looper. */
    public static void onBridgeThread(Runnable call) {
        if (bridge == null) {
            bridge = new HandlerThread("JavaBridge");
            bridge.start();
        }
        // post returns at once; callers wait for the call's effects through AndroidHost.runUntil.
        new Handler(bridge.getLooper()).post(call);
    }

    /** The system's connectivity broadcast, with the active network connected or not. */
    public static void connectivity(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as Ethernet, and both its state and detailed state follow the
        // connected flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
        NetworkReceiver.get();
        // The same NetworkInfo is both set as the active network and carried in the broadcast's
        // "networkInfo" extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        // Idling the main looper delivers the broadcast before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the program logged text under the tag. */
    public static boolean logged(String tag, String text) {
        // A substring match, unlike the exact match DvbScanTest.page uses.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    public Launcher launch() throws Exception {
        activity = AndroidHost.launch().get();
        return this;
    }

    public AppView appView() {
        return activity.findViewById(R.id.activity_webview);
    }

    public USPAppJsInterface appInterface() {
        return (USPAppJsInterface) shadowOf(appView()).getJavascriptInterface("appInterface");
    }

    public Object playerInterface() {
        return shadowOf(appView()).getJavascriptInterface("playerInterface");
    }

    public String lastLoadedUrl() {
        return shadowOf(appView()).getLastLoadedUrl();
    }

    /** Runs the launcher until the web app is loaded. */
    public boolean awaitWebApp() throws Exception {
        // Polls for up to 20000 ms until the last URL the web view loaded is the web app's
        // /index.html.
        return AndroidHost.runUntil(() -> webApp.url("/index.html").equals(lastLoadedUrl()), 20000);
    }

    /** Runs the launcher until its main components are loaded. */
    public boolean awaitStarted() throws Exception {
        // Polls for up to 20000 ms until the activity's mMainComponentsInitialized flag is true.
        return AndroidHost.runUntil(() -> activity.mMainComponentsInitialized, 20000);
    }
}
