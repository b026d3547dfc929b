package com.lanvetix.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void receiverCachesConnectivityLogsTheActiveNetworkAndTellsItsListeners() {
        List<String> events = new ArrayList<>();
        NetworkReceiver receiver = NetworkReceiver.get();
        receiver.addListener(new NetworkReceiver.ActiveNetworkStateListener() {
            @Override public void onNetworkAvailable(Network network) { events.add("available"); }
            @Override public void onNetworkUnavailable() { events.add("unavailable"); }
        });
        assertTrue(receiver.isNetworkAvailable());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(down);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", down));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receiver.isNetworkAvailable());

        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", up));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(receiver.isNetworkAvailable());
        assertEquals(List.of("available", "unavailable", "available"), events);
        assertTrue(ShadowLog.getLogsForTag("USPLogActiveNetworkInfo").size() >= 1);
    }
}
