/*
 * Lists, by name, the bridge methods that the web app calls on each JavaScript interface class.
 * Fails if any public method with one of those names lacks @JavascriptInterface. It runs on the
 * plain JUnit runner because only reflection is needed. check collects every miss, so a single
 * failure reports all hidden methods at once.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.bridge.player.USPPlayerJS_Legacy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JavascriptAnnotationsTest {

    /** The bridge methods the web app calls must be visible to an android.webkit.WebView. */
    @Test
    public void everyBridgeMethodTheJobsNeedIsExposedToTheWebView() {
        // Misses from all classes are gathered here instead of failing at the first one.
        List<String> hidden = new ArrayList<>();
        String[] app = {"getFileSystemInfo", "getFirmwareVersion", "getModelCode", "getMemoryInfo", "getScreenSize",
                "getSystemVersion", "getUUID", "getUSPFrameworkVersion", "getUSPFrameworkBuildNumber", "getVersion",
                "getSomeBuildProps", "getFullBuildProps", "isDeviceRooted", "isDeviceEmulator", "isRootedOrEmulator",
                "getFlavor", "isATV", "getAppUrl", "getApiUrl", "getAppId", "getLogCollectorUrl", "getDefaultScreenTimeout",
                "isWizardEnabled", "isMenuEnabled", "isFavoriteEnabled", "getHDMICEC", "setHDMICEC", "setAlarm",
                "getSoundOutputModes", "getCurrentSoundOutputMode", "setSoundOutputMode", "getOutputModes", "getOutputMode",
                "setOutputMode", "getZoom", "zoomScreenIn", "zoomScreenOut", "getTimeZone", "getTimeZones", "setTimeZone",
                "setLanguage", "getScreenTimeout", "setScreenTimeout", "open", "appHasSystemSettings", "reload",
                "setLoadingStatus", "exit", "downloadFile", "pauseDownload", "resumeDownload", "stopDownload", "deleteFile",
                "deleteAllFiles", "getFileLocation", "downloadProgress", "downloadProgressStr", "downloadStatusNotification",
                "redownloadFile"};
        for (String name : app) {
            check(USPAppJsInterface.class, name, hidden);
        }
        // The player names are checked on both the current and the legacy player bridge.
        for (String name : new String[] {"doSignalQualityNotifications", "getSelectedSubtitleTrack", "getSelectedTeletextTrack",
                "getSubtitleTracks", "getTeletextTracks", "selectSubtitleTrack", "selectTeletextTrack", "sendTTXPageCommand"}) {
            check(USPPlayerJS.class, name, hidden);
            check(USPPlayerJS_Legacy.class, name, hidden);
        }
        for (String name : new String[] {"getChannels", "getCurrentProgram", "getEPG", "getScanConfig", "setScanConfig",
                "startScan", "stopScan"}) {
            check(USPDVBJsInterface.class, name, hidden);
        }
        for (String name : new String[] {"changeMaturityLevel", "changePin", "getInfo", "getMaturityLevel",
                "getSubscriptionInfo", "lockChannel", "toggleParentalRating", "unlockChannel", "verifyPin"}) {
            check(USPCASJsInterface.class, name, hidden);
        }
        // The message lists each miss as Class.method.
        assertTrue("Not exposed to the WebView: " + hidden, hidden.isEmpty());
    }

    /**
     * getMethods covers public methods, including inherited ones, and each overload with the name
     * must carry the annotation. A name that matches no public method adds nothing to the list.
     */
    static void check(Class<?> bridge, String name, List<String> hidden) {
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(name) && !method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                hidden.add(bridge.getSimpleName() + "." + name);
            }
        }
    }
}
