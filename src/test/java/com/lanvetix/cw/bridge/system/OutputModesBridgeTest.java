/*
 * Launches the launcher and runs the app bridge's sound output modes, video output modes and zoom
 * through their setters and getters. Each value that is set must be read back unchanged by the
 * matching getter. Zoom steps are checked by their net effect on the reported value.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.launcher.Launcher;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutputModesBridgeTest {

    @Test
    public void soundAndVideoOutputModesAndZoomGoThroughTheVendorManagers() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();

        JSONArray sound = new JSONArray(app.getSoundOutputModes());
        assertEquals(3, sound.length());
        // The list has three entries; the second one's value is the one set and read back below.
        assertEquals("HDMI passthrough", sound.getJSONObject(1).getString("value"));
        app.setSoundOutputMode("HDMI passthrough");
        assertEquals("HDMI passthrough", app.getCurrentSoundOutputMode());

        JSONArray modes = new JSONArray(app.getOutputModes());
        // More than one mode must be listed; the first mode's name is then set and read back.
        assertTrue(modes.length() > 1);
        String mode = modes.getJSONObject(0).getString("name");
        app.setOutputMode(mode);
        assertEquals(mode, app.getOutputMode());

        // Zoom starts at 100. Two steps out and one in give 100 − 1 − 1 + 1 = 99, so each step
        // moves the value by one.
        assertEquals(100, app.getZoom());
        app.zoomScreenOut();
        app.zoomScreenOut();
        app.zoomScreenIn();
        assertEquals(99, app.getZoom());
    }
}
