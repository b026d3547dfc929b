/*
 * Checks the CAS bridge from card info to playback. First come card info and the subscription
 * list, then a subscription broadcast that replaces the list. Next, PIN, maturity, parental and
 * channel-lock calls are each answered by a page call, and last a channel is played that the card
 * locks. The steps depend on their order: the PIN changes from 1234 to 4321 early on. Later calls
 * therefore succeed only with 4321 and are denied with 1234 or any other value. The receiver's
 * running instance is read directly for the strict-parental and channel-lock flags, which have no
 * page answer.
 */
package com.lanvetix.cw.dvb;

import static com.lanvetix.cw.dvb.DvbScanTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.bridge.system.USPCASJsInterface;
import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.Launcher;

import org.beacon.inputsource.BEACONReceiver;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CasTest {

    /** Runs a CAS call and waits for the page call it answers with. */
    private static void answers(Runnable call, String pageCall) throws Exception {
        // Clearing the log first means a matching line left by an earlier call cannot satisfy this
        // wait.
        ShadowLog.clear();
        call.run();
        assertTrue(pageCall, AndroidHost.runUntil(() -> page(pageCall), 3000));
    }

    @Test
    public void theCardIsReadPinAndMaturityAreManagedAndItsMessagesReachThePage() throws Exception {
        // The default player is enabled in the merged configuration; the playback step at the end
        // goes through "DefaultPlayer".
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}}}").launch();
        assertTrue(launcher.awaitWebApp());
        USPCASJsInterface cas = (USPCASJsInterface) shadowOf(launcher.appView()).getJavascriptInterface("casInterface");
        assertEquals("{ \"cas\":\"Cryptoguard\", \"card_number\":\"01234567890\", \"card_version\":\"CG 4.1\", "
                + "\"ird_number\":\"7654321\", \"ca_id\":\"2816\"}", cas.getInfo());
        // The header line and the unpaid entry are not subscriptions.
        assertEquals("[{\"subscription\":\"Basic\",\"expire_date\":\"2027-06-30\",\"subscription_code\":\"0000A101\"},"
                + "{\"subscription\":\"Sports\",\"expire_date\":\"2027-01-31\",\"subscription_code\":\"0000B202\"}]", cas.getSubscriptionInfo());
        // A new list replaces the old one; a short line is skipped.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("beacon.bm.cryptoguardmenu").putExtra("type", "subscription")
                .putExtra("cryptoguard_subscriptiondata", "\nMovies 2028-01-01 0000C303\nbroken line\n"));
        // Running the host for 100 ms lets the receiver handle the broadcast before the list is
        // read again.
        AndroidHost.run(100);
        // Of the lines in the broadcast (empty, "Movies 2028-01-01 0000C303" and "broken line"),
        // only the Movies line becomes an entry, and it replaces both earlier ones.
        assertEquals(1, new JSONArray(cas.getSubscriptionInfo()).length());

        // The card's PIN is not 0000, so the first change is denied; changing it from 1234 to 4321
        // is accepted.
        answers(() -> cas.changePin("0000", "4321"), "changePinDenied()");
        answers(() -> cas.changePin("1234", "4321"), "changePinAccepted()");
        answers(() -> cas.verifyPin("1234"), "notifyPinVerifyResult(false)");
        answers(() -> cas.verifyPin("4321"), "notifyPinVerifyResult(true)");
        answers(() -> cas.changeMaturityLevel("1234", "18"), "changeMaturityRatingLevelDenied()");
        answers(() -> cas.getMaturityLevel(), "notifyMaturityLevel(12)");
        answers(() -> cas.toggleParentalRating("4321"), "toggleParentalRatingAccepted()");
        // An accepted toggle turns strictParental on in the receiver's running instance.
        assertTrue(BEACONReceiver.running().strictParental);
        answers(() -> cas.toggleParentalRating("0000"), "toggleParentalRatingDenied()");
        // Locking sends nothing to the page, so the wait polls the receiver's channelLocked flag
        // instead.
        cas.lockChannel();
        assertTrue(AndroidHost.runUntil(() -> BEACONReceiver.running().channelLocked, 2000));
        answers(() -> cas.unlockChannel("1111"), "unlockChannelDenied()");
        answers(() -> cas.unlockChannel("4321"), "unlockChannelAccepted()");

        // The film channel is above the card's level: the card asks for the PIN, and the stream's
        // operator messages reach the page.
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();
        USPDVBJsInterface dvb = (USPDVBJsInterface) shadowOf(launcher.appView()).getJavascriptInterface("dvbInterface");
        // The second channel in the DVB bridge's list is the one played; its url is handed to the
        // player as is.
        String movies = new JSONArray(dvb.getChannels()).getJSONObject(1).getString("url");
        ShadowLog.clear();
        // The play call runs on the JavaBridge looper thread, as a call from the page would.
        Launcher.onBridgeThread(() -> player.play("DefaultPlayer", movies, "", "{\"channel_name\":\"Stand-in Movies\"}"));
        assertTrue(AndroidHost.runUntil(() -> page("notifyChannelLocked(102)"), 5000));
        assertTrue(AndroidHost.runUntil(() -> page("crossWalkCASMessage(\"CG:osd_msg\",\"Your Sports package ends on 31 January\", 5)"), 2000));
        // These two messages are checked without a wait, so they must already be logged once the
        // OSD message is.
        assertTrue(page("crossWalkCASMessage(\"CG:fingerprint_msg\",\"7654321\", 3)"));
        assertTrue(page("crossWalkCASMessage(\"CG:scroll_msg\",\"New channels from Monday\", 10000)"));
        // The same level change denied with 1234 earlier is accepted with 4321, and the level read
        // next goes from 12 to 18.
        answers(() -> cas.changeMaturityLevel("4321", "18"), "changeMaturityRatingAccepted()");
        answers(() -> cas.getMaturityLevel(), "notifyMaturityLevel(18)");
    }
}
