package com.lanvetix.cw.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {

    private static NetworkInfo info(int type, int subtype, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void theActiveConnectionAndItsChangesAreReportedByType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
        assertEquals("mobile data connection (4G)", Network.getConnectionStatus(context).getDetailsString());
        shadowOf(connectivity).setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
        assertEquals("mobile data connection (2G)", Network.getConnectionStatus(context).getDetailsString());
        shadowOf(connectivity).setActiveNetworkInfo(info(ConnectivityManager.TYPE_ETHERNET, 0, true));
        assertEquals(Network.ConnectionStatus.NO_CONNECTION, Network.getConnectionStatus(context));

        // The broadcasts reach the listener, off the main thread, only on transitions; other network types are ignored.
        // Each comes with the active network the system then has: a mobile network that goes down once Wi-Fi took
        // over leaves the device online.
        shadowOf(connectivity).setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, 0, true));
        List<String> changes = new CopyOnWriteArrayList<>();
        Network.setConnectionStatusListener(context, (before, now, ssid) -> changes.add(before.getString() + " -> " + now.getString()));
        NetworkInfo wifiDown = info(ConnectivityManager.TYPE_WIFI, 0, false);
        NetworkInfo ethernet = info(ConnectivityManager.TYPE_ETHERNET, 0, true);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, 0, true);
        NetworkInfo[][] steps = {{wifiDown, null}, {wifiDown, null}, {ethernet, ethernet}, {mobile, mobile}, {wifi, wifi},
                {info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, false), wifi}};
        for (NetworkInfo[] step : steps) {
            shadowOf(connectivity).setActiveNetworkInfo(step[1]);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, step[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // Handled in turn on the AsyncTask thread, against this active network.
            CountDownLatch handled = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(handled::countDown);
            assertTrue(handled.await(5, TimeUnit.SECONDS));
        }
        assertEquals(List.of("wifi connection -> no connection", "no connection -> mobile data connection",
                "mobile data connection -> wifi connection"), changes);
    }
}
