package com.lanvetix.cw.ota;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvetix.android.ota_server.OTA_Client;
import com.lanvetix.cw.launcher.Launcher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AndroidHost;
import stubs.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class OtaCheckTest {

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Wakes the checker from its sleep until it has logged the text. */
    private static boolean checkerLogs(String text) throws Exception {
        return AndroidHost.runUntil(() -> {
            UpdateChecker.singleton().interrupt();
            return logged("OTA_Client", text);
        }, 10000);
    }

    @Test
    public void theOfferIsAskedAboutCanBePostponedOnlyUntilItsCountdownEndsAndBadAnswersAreNoOffer() throws Exception {
        OtaServer ota = new OtaServer();
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECOVERY", "android.permission.SYSTEM_ALERT_WINDOW");
        Launcher launcher = new Launcher("{\"ota\":{\"update_url\":\"" + ota.checkUrl() + "\"}}").launch();
        assertTrue(launcher.awaitStarted());

        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A system update is available. Start it now or postpone it?", message(question));
        // The countdown starts after 5 s.
        assertTrue(AndroidHost.runUntil(() -> message(question).startsWith("The update starts in 2"), 5000));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AndroidHost.runUntil(() -> logged("OTA_Client", "User postponed the OTA update!"), 2000));
        assertTrue(checkerLogs("Setting next check period: 10800000 ms (3 h)"));

        // Postponed before its countdown began, the offer does not start the update later either.
        UpdateChecker.singleton().setForceRecheck(true);
        UpdateChecker.singleton().interrupt();
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != question && ShadowDialog.getLatestDialog().isShowing(), 15000));
        AlertDialog early = (AlertDialog) ShadowDialog.getLatestDialog();
        early.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertFalse(logged("OTA_Client", "Starting OTA update..."));
        ShadowLog.clear();
        UpdateChecker.singleton().setForceRecheck(true);
        assertTrue(checkerLogs("Setting next check period: 10800000 ms (3 h)"));

        // Asked again, the countdown runs out: the update starts without an answer.
        ShadowLog.clear();
        UpdateChecker.singleton().setForceRecheck(true);
        UpdateChecker.singleton().interrupt();
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != early && ShadowDialog.getLatestDialog().isShowing(), 15000));
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AndroidHost.runUntil(() -> logged("OTA_Client", "Starting OTA update..."), 20000));
        assertFalse(second.isShowing());
        assertTrue(AndroidHost.runUntil(() -> logged("RebootUtils", "Installing update package"), 20000));

        // Answers that are no offer.
        ota.offerUpdate = false;
        ota.answer = null;
        assertFalse(OTA_Client.isUpdateAvailable());
        ota.answer = "{\"filesize\":\"366\",\"md5\":\"x\"}";
        ShadowLog.clear();
        assertFalse(OTA_Client.isUpdateAvailable());
        assertTrue(logged("OTA_Client", "OTA check update response JSONObject error!"));
        ota.answer = "{\"filesize\":\"many\",\"md5\":\"x\",\"packageurl\":\"\",\"Isupdate\":\"true\",\"info\":\"\"}";
        assertFalse(OTA_Client.isUpdateAvailable());
        ota.http.stop();
        ShadowLog.clear();
        assertFalse(OTA_Client.isUpdateAvailable(true));
        assertTrue(logged("OTA_Client", "OTA check result is null!"));
    }
}
