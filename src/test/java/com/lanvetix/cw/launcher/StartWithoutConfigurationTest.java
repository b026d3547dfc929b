package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutConfigurationTest {

    @Test
    public void launcherComesUpWithDefaultsWhenTheConfigurationServerIsDown() throws Exception {
        // Set before launch so the start-up configuration request goes to this address.
        USP_ConfigurationService.setAdvancedConfigURL_Keystore("http://127.0.0.1:9/check_advanced_config");
        MainActivity activity = AndroidHost.launch().get();

        assertTrue(AndroidHost.runUntil(() -> activity.mMainComponentsInitialized, 20000));
        assertNotNull(shadowOf((android.webkit.WebView) activity.findViewById(com.lanvetix.cw.R.id.activity_webview))
                .getJavascriptInterface("appInterface"));
        // With no configuration received, the default web app URL is the empty string.
        assertEquals("", USPConfig.getConfig().getWebkitApp().getDefaultUrl());
        // Only the page notifications are loaded: there is no web app to load.
        assertEquals("javascript: window.crossWalkNetworkAvailable()",
                shadowOf((android.webkit.WebView) activity.findViewById(com.lanvetix.cw.R.id.activity_webview)).getLastLoadedUrl());
    }
}
