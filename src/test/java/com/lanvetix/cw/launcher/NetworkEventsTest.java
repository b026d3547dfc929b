package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvetix.android.network.NetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventsTest {

    private static void connectivity(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkEventsRunCheckConfigOpenSettingsAndShowTheNetworkActivity() throws Exception {
        StubHttpServer checkConfig = new StubHttpServer().route("/check_config",
                request -> StubHttpServer.Response.json("{\"configuration\":{\"log_lvl\":\"D\"}}")).start();
        // The settings app the launcher opens when so configured.
        ComponentName settings = new ComponentName("com.lanvetix.settings", "com.lanvetix.settings.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Launcher launcher = new Launcher("{\"network\":{\"network_activity\":true},\"launcher\":{\"start_system_settings\":true},"
                + "\"ota\":{\"check_config_url\":\"" + checkConfig.url("/check_config") + "\"}}").launch();
        assertTrue(launcher.awaitStarted());

        assertEquals(settings, shadowOf(launcher.activity).getNextStartedActivity().getComponent());
        // The system's connectivity broadcasts: the network lost, then back.
        connectivity(false);
        assertEquals(NetworkActivity.class.getName(), shadowOf(launcher.activity).getNextStartedActivity().getComponent().getClassName());
        int checks = checkConfig.requests.size();
        connectivity(true);
        assertTrue(AndroidHost.runUntil(() -> checkConfig.requests.size() > checks, 10000));
        assertTrue(checkConfig.requests.get(checks).query.startsWith("uuid="));
    }
}
