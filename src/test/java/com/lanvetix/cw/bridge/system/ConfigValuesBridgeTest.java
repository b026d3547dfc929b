/*
 * Launches with a configuration that sets only a log collector URL. It checks that the app bridge
 * returns that URL, URLs built from the web app server, and the values given for the other
 * settings.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigValuesBridgeTest {

    @Test
    public void appBridgeHandsOutTheFetchedConfigurationValues() throws Exception {
        Launcher launcher = new Launcher("{\"log_collector\":{\"url\":\"http://127.0.0.1:7/logs\"}}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();

        // The app and API URLs are the server's /index.html and /api paths.
        assertEquals(launcher.webApp.url("/index.html"), app.getAppUrl());
        assertEquals(launcher.webApp.url("/api"), app.getApiUrl());
        assertEquals("stand-in-tv", app.getAppId());
        assertEquals("http://127.0.0.1:7/logs", app.getLogCollectorUrl());
        // The screen timeout comes back as a string, not a number.
        assertEquals("1800", app.getDefaultScreenTimeout());
        assertFalse(app.isWizardEnabled());
        // With no wizard or menu settings in the config, the wizard is off and the menu and
        // favourites are on.
        assertTrue(app.isMenuEnabled());
        assertTrue(app.isFavoriteEnabled());
    }
}
