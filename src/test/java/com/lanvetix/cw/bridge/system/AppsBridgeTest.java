/*
 * Registers launchable apps with the shadow package manager and checks the app bridge. It opens
 * apps by package name, detects and opens the settings package, and can send a missing package to
 * the store link. Started activities are read from the application shadow's queue, which is
 * cleared once the launcher is up.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsBridgeTest {

    /**
     * Registers MainActivity with a MAIN/LAUNCHER filter, which is what a launch-intent lookup by
     * package matches.
     */
    private static ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    @Test
    public void appsAreOpenedAndTheSettingsAppIsFound() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();
        // Clearing drops the launcher's own starts, so later reads see only the calls in this
        // test.
        shadowOf(App.getSelf()).clearNextStartedActivities();

        app.open("com.example.missing");
        // An unknown package starts nothing and does not throw.
        assertNull(shadowOf(App.getSelf()).getNextStartedActivity());
        ComponentName player = install("com.example.player");
        app.open("com.example.player");
        assertEquals(player, shadowOf(App.getSelf()).getNextStartedActivity().getComponent());

        // The check is false until the settings package is registered and true straight after.
        assertFalse(app.appHasSystemSettings());
        ComponentName settings = install("com.lanvetix.settings");
        assertTrue(app.appHasSystemSettings());
        app.openSystemSettings();
        assertEquals(settings, shadowOf(App.getSelf()).getNextStartedActivity().getComponent());

        // A missing app may be sent to the store, which opens its link.
        launcher.activity.startNewActivityOrSendToPlaystore(App.getSelf(), "com.example.missing", true);
        // With the last argument true, a missing package yields a market details link.
        Intent store = shadowOf(App.getSelf()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.missing", store.getDataString());
        // The store intent has no component, so it is resolved by whatever handles market links.
        assertNull(store.getComponent());
    }
}
