/*
 * Drives the launcher's update and restart prompts through the broadcasts the download manager
 * sends, and checks how the launcher answers. A declined prompt must send a false UPDATE_RESPONSE
 * and raise the stored postponement count to 1. Once the count reaches 3, the prompt must disable
 * its decline button, reset the count to 0 and answer true after its countdown. The restart dialog
 * must close on its own after the same span of main-looper time.
 */
package net.lanvetix.download_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherUpdatePromptTest {

    /**
     * Sends the action under the download manager's prefix, then idles the main looper so the
     * receiver can show its dialog. It returns the newest dialog Robolectric recorded, so each
     * prompt must be the most recent one shown.
     */
    private static AlertDialog prompt(Launcher launcher, String action) {
        launcher.activity.sendBroadcast(new Intent("net.lanvetix.download_manager." + action));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Collects every UPDATE_RESPONSE the app has broadcast since the test began, in send order, so
     * later checks include the earlier answers. An intent without the "update" extra counts as
     * false.
     */
    private static List<Boolean> answers() {
        return shadowOf(App.getSelf()).getBroadcastIntents().stream()
                .filter(i -> "net.lanvetix.download_manager.UPDATE_RESPONSE".equals(i.getAction()))
                .map(i -> i.getBooleanExtra("update", false)).collect(Collectors.toList());
    }

    @Test
    public void promptAnswersTheDownloadManagerCountsPostponementsAndForcesAfterThree() throws Exception {
        Launcher launcher = new Launcher("{}").launch();
        assertTrue(launcher.awaitStarted());

        prompt(launcher, "REQUEST_UPDATE").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before its broadcast and preference
        // write are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers());
        assertEquals(1, App.getSelf().getAppPreferences().readInteger("update_postponed_times", 0));

        // Jumps straight to three postponements, the count at which the test expects the prompt to
        // be forced.
        App.getSelf().getAppPreferences().storeInteger("update_postponed_times", 3);
        AlertDialog forced = prompt(launcher, "REQUEST_UPDATE");
        assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // The -1 default separates a stored 0 from a key that was removed or never written.
        assertEquals(0, App.getSelf().getAppPreferences().readInteger("update_postponed_times", -1));
        // Unanswered, the prompt confirms the update by itself after its countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(List.of(false, true), answers());

        AlertDialog restart = prompt(launcher, "REQUEST_RESTART_DIALOG");
        assertTrue(restart.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(restart.isShowing());
    }
}
