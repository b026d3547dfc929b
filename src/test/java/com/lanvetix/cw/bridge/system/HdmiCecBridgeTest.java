/*
 * Checks that the app bridge reads HDMI-CEC as 1 by default. Setting it to 0 writes the global
 * setting hdmi_control_enabled and the preferences key of the same name.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HdmiCecBridgeTest {

    @Test
    public void hdmiCecIsReadAndWrittenThroughGlobalSettingsAndPreferences() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();

        assertEquals(1, app.getHDMICEC());
        app.setHDMICEC(0);
        assertEquals(0, app.getHDMICEC());
        // The global setting is read straight back to confirm the bridge wrote it.
        assertEquals(0, Settings.Global.getInt(App.getContext().getContentResolver(), "hdmi_control_enabled"));
        // A default of -1 tells a missing preference apart from a stored 0.
        assertEquals(0, App.getSelf().getAppPreferences().readInteger("hdmi_control_enabled", -1));
    }
}
