/*
 * Switches connectivity off and on through Launcher.connectivity and checks three things on the
 * shared NetworkReceiver: its cached availability, its logging of the active network, and the
 * order in which it calls registered listeners.
 */
package com.lanvetix.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Network;

import com.lanvetix.cw.launcher.Launcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void receiverCachesConnectivityLogsTheActiveNetworkAndTellsItsListeners() {
        List<String> events = new ArrayList<>();
        NetworkReceiver receiver = NetworkReceiver.get();
        // Each callback appends a word, so the whole order of calls can be compared as one list.
        receiver.addListener(new NetworkReceiver.ActiveNetworkStateListener() {
            @Override public void onNetworkAvailable(Network network) { events.add("available"); }
            @Override public void onNetworkUnavailable() { events.add("unavailable"); }
        });
        // Connectivity starts out available in this test.
        assertTrue(receiver.isNetworkAvailable());

        Launcher.connectivity(false);
        assertFalse(receiver.isNetworkAvailable());
        Launcher.connectivity(true);

        assertTrue(receiver.isNetworkAvailable());
        // There are three entries for two switches, so one "available" arrives before the network
        // is taken down.
        assertEquals(List.of("available", "unavailable", "available"), events);
        // The check uses "at least one" because the number of log lines per change is not fixed
        // here.
        assertTrue(ShadowLog.getLogsForTag("USPLogActiveNetworkInfo").size() >= 1);
    }
}
