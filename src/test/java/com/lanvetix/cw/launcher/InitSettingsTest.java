/*
 * Starts the launcher with hdmi_cec.enabled_value set to 0 and checks what start-up writes to the
 * system settings and to the app's own preferences. The global hdmi_control_enabled setting takes
 * the configured 0, and an integer preference named hdmi_control_enabled_on_boot is stored. The
 * screensaver is enabled, with the app's ScreenDreamService as its one component.
 */
package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.provider.Settings;

import com.lanvetix.android.system.ScreenDreamService;
import com.lanvetix.cw.application.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitSettingsTest {

    @Test
    public void initWritesTheFirstBootHdmiCecValueAndActivatesTheScreensaver() throws Exception {
        Launcher launcher = new Launcher("{\"hdmi_cec\":{\"enabled_value\":0}}").launch();
        assertTrue(launcher.awaitStarted());

        ContentResolver resolver = App.getContext().getContentResolver();
        // 0 comes from the merged configuration.
        assertEquals(0, Settings.Global.getInt(resolver, "hdmi_control_enabled"));
        assertTrue(App.getSelf().getAppPreferences().containsInteger("hdmi_control_enabled_on_boot"));
        assertEquals(1, Settings.Secure.getInt(resolver, "screensaver_enabled"));
        // The components setting must equal the flattened name of ScreenDreamService in this app's
        // package, with nothing else in the string.
        assertEquals(new ComponentName(App.getContext(), ScreenDreamService.class).flattenToString(),
                Settings.Secure.getString(resolver, "screensaver_components"));
    }
}
