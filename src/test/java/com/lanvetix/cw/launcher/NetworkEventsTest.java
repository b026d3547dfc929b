/*
 * Starts the launcher with the network activity, the system-settings start and a local
 * check-config URL all configured, then follows the connectivity path. On start, the settings app
 * registered in the package manager is opened. Losing the network starts NetworkActivity, and
 * regaining it sends a new request to check-config with a uuid query.
 */
package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvetix.android.network.NetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventsTest {

    @Test
    public void networkEventsRunCheckConfigOpenSettingsAndShowTheNetworkActivity() throws Exception {
        StubHttpServer checkConfig = new StubHttpServer().route("/check_config",
                request -> StubHttpServer.Response.json("{\"configuration\":{\"log_lvl\":\"D\"}}")).start();
        // The settings app the launcher opens when so configured.
        ComponentName settings = new ComponentName("com.lanvetix.settings", "com.lanvetix.settings.MainActivity");
        // The settings activity is registered with a MAIN action and a LAUNCHER category, so it
        // can be resolved like an installed launchable app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Launcher launcher = new Launcher("{\"network\":{\"network_activity\":true},\"launcher\":{\"start_system_settings\":true},"
                + "\"ota\":{\"check_config_url\":\"" + checkConfig.url("/check_config") + "\"}}").launch();
        assertTrue(launcher.awaitStarted());

        // The first activity the launcher started must be the settings app.
        assertEquals(settings, shadowOf(launcher.activity).getNextStartedActivity().getComponent());
        // The system's connectivity broadcasts: the network lost, then back.
        Launcher.connectivity(false);
        assertEquals(NetworkActivity.class.getName(), shadowOf(launcher.activity).getNextStartedActivity().getComponent().getClassName());
        // Requests are counted before reconnecting, so checks sent during start-up are not taken
        // for the one the reconnection triggers.
        int checks = checkConfig.requests.size();
        Launcher.connectivity(true);
        assertTrue(AndroidHost.runUntil(() -> checkConfig.requests.size() > checks, 10000));
        // The request at index checks is the first one sent after reconnecting.
        assertTrue(checkConfig.requests.get(checks).query.startsWith("uuid="));
    }
}
