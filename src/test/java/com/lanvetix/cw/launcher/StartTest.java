/*
 * Checks a normal start. The launcher requests its configuration from the local server with uuid,
 * model and launcher_flavor in the query and loads the web app page. It also registers the app and
 * player interfaces on the web view with their concrete types.
 */
package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.bridge.system.USPAppJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFetchesTheConfigurationAndLoadsTheWebApp() throws Exception {
        Launcher launcher = new Launcher("{}").launch();

        assertTrue(launcher.awaitWebApp());
        // Once the page is loaded, the main components are already initialised, so no further wait
        // is needed.
        assertTrue(launcher.activity.mMainComponentsInitialized);
        // In the first configuration request, uuid must come first and the other parameters
        // follow, each joined by "&".
        String query = launcher.configuration.requests.get(0).query;
        assertTrue(query, query.startsWith("uuid=") && query.contains("&model=") && query.contains("&launcher_flavor="));
        assertEquals("/index.html", launcher.webApp.requests.get(0).path);
        assertNotNull(shadowOf(launcher.appView()).getJavascriptInterface("appInterface"));
        assertTrue(shadowOf(launcher.appView()).getJavascriptInterface("appInterface") instanceof USPAppJsInterface);
        assertTrue(shadowOf(launcher.appView()).getJavascriptInterface("playerInterface") instanceof USPPlayerJS);
    }
}
