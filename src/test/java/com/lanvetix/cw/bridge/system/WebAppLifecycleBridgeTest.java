/*
 * Waits until the web app page is loaded, then checks three app-bridge calls: reload, loading
 * status and exit. The reload count is read from the web view's shadow before and after the call.
 * Status and exit are checked through what the bridge reports and what the program logged under
 * the given tags.
 */
package com.lanvetix.cw.bridge.system;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppLifecycleBridgeTest {

    @Test
    public void pageReloadsReportsItsLoadingStatusAndExits() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitWebApp());
        USPAppJsInterface app = launcher.appInterface();

        int reloads = shadowOf(launcher.appView()).getReloadInvocations();
        app.reload();
        // Idling the main looper runs any work the call posted to the main thread before the count
        // is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 1, shadowOf(launcher.appView()).getReloadInvocations());

        app.setLoadingStatus(USPAppJsInterface.SUCCESS);
        // The status is read through a static method on the class, not through the instance the
        // page was given.
        assertEquals("SUCCESS", USPAppJsInterface.getLoadingStatusString());
        assertTrue(logged("webkitLifecycle", "\"status\":\"SUCCESS\""));

        app.exit("page asked");
        // Exit finishes the activity, and the reason passed in appears in the log line.
        assertTrue(launcher.activity.isFinishing());
        assertTrue(logged("LauncherLifecycle", "App exiting with reason: page asked"));
    }
}
