/*
 * Drives the app bridge of a launched launcher through its time-zone, language and screen-timeout
 * calls. It checks the results against the JVM's own time-zone list and the system settings store.
 * The timeout part runs on both sides of a permission grant. Without WRITE_SECURE_SETTINGS a write
 * must leave the stored value alone; after the grant, the seconds given are stored as
 * milliseconds.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleBridgeTest {

    @Test
    public void timeZoneAndScreenTimeoutAreListedAndSet() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();

        // The bridge's list must hold exactly as many entries as TimeZone.getAvailableIDs returns.
        assertEquals(TimeZone.getAvailableIDs().length, new JSONArray(app.getTimeZones()).length());
        app.setTimeZone("Europe/Vienna");
        assertEquals("Europe/Vienna", app.getTimeZone());
        app.setLanguage("de");

        JSONArray timeouts = new JSONArray(app.getScreenTimeout());
        assertEquals(7, timeouts.length());
        assertEquals("Off", timeouts.getJSONObject(0).getString("name"));
        assertEquals("30 minutes", timeouts.getJSONObject(1).getString("name"));

        // The value read before the ungranted write, with 0 as the fallback, is what the setting
        // must still hold afterwards.
        int before = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        app.setScreenTimeout("1800");
        assertEquals(before, Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        shadowOf(App.getSelf()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        app.setScreenTimeout("1800");
        // "1800" seconds is stored as 1800 × 1000 = 1800000 milliseconds.
        assertEquals(1800000, Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // "-1" is not scaled to -1000; it is stored as Integer.MAX_VALUE.
        app.setScreenTimeout("-1");
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }
}
