/*
 * Sends key events straight into the activity, with launcher debug turned on in the configuration,
 * and checks three routes. Volume keys change the music stream by one step and are consumed.
 * Key-up events with code 183 open the system settings on the seventh press. Other keys are not
 * consumed but are logged under USPKeyEvent as JSON carrying their key code.
 */
package com.lanvetix.cw.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    @Test
    public void volumeKeysAreConsumedKey183OpensSettingsOthersReachTheWebApp() throws Exception {
        Launcher launcher = new Launcher("{\"launcher\":{\"debug\":true}}").launch();
        assertTrue(launcher.awaitStarted());
        MainActivity activity = launcher.activity;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The volume is read back rather than assumed to be 5, since the value stored may differ
        // from the one asked for.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Each volume key moves the stream by exactly one step, and dispatchKeyEvent returns true.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Clearing earlier started activities means only one started by the key presses below can
        // be found.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Six key-ups start nothing; only the seventh starts Settings.ACTION_SETTINGS.
        for (int i = 0; i < 6; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 183));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 183));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowLog.clear();
        // Returning false means the activity did not consume the key; the first USPKeyEvent line
        // must contain its code as "key_code".
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        String logged = ShadowLog.getLogsForTag("USPKeyEvent").get(0).msg;
        assertTrue(logged, logged.contains("\"key_code\":" + KeyEvent.KEYCODE_DPAD_CENTER));
    }
}
