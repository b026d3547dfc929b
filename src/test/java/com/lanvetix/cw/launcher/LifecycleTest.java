/*
 * Starts the activity through an ActivityController kept by the test so it can be paused and
 * resumed. Pausing must send crossWalkSuspend to the page, hide the web view and set the shared
 * state to "suspended"; resuming must reverse each of these. The Launcher is built without launch,
 * so its servers and configuration URL are in place when the controller starts the activity.
 */
package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvetix.cw.usp.USPState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseSuspendsTheWebAppAndResumeRestoresIt() throws Exception {
        Launcher launcher = new Launcher("{}");
        ActivityController<MainActivity> controller = AndroidHost.launch();
        // awaitWebApp reads launcher.activity, so the activity from the controller is set by hand.
        launcher.activity = controller.get();
        assertTrue(launcher.awaitWebApp());

        controller.pause();
        // The check is against the last URL loaded, so any later load would hide the suspend call.
        assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkSuspend()".equals(launcher.lastLoadedUrl()), 5000));
        assertEquals(View.INVISIBLE, launcher.appView().getVisibility());
        assertEquals("suspended", USPState.singleton().getUSPState());

        controller.resume();
        assertTrue(AndroidHost.runUntil(() -> "javascript: window.crossWalkRestore()".equals(launcher.lastLoadedUrl()), 5000));
        assertEquals(View.VISIBLE, launcher.appView().getVisibility());
        assertEquals("resumed", USPState.singleton().getUSPState());
    }
}
