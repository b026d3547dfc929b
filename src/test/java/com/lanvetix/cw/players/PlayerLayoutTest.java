/*
 * Creates, lays out, shows, hides and destroys a player through the JavaScript player interface
 * and checks the views it adds under the web view's parent. The test runs create and destroy on
 * the bridge thread and waits for them. It calls show, hide and setRelativeLayout directly and
 * checks them only after idling the main looper, where their changes land. The root's child count,
 * taken before create, shows that exactly one layout is added and later removed.
 */
package com.lanvetix.cw.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.players.meta.MetaPlayer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutTest {

    @Test
    public void playersAreCreatedLaidOutShownHiddenAndDestroyedFromTheBridgeThread() throws Exception {
        Launcher launcher = new Launcher("{\"features\":{\"player\":{\"default_player_enabled\":true}}}").launch();
        assertTrue(launcher.awaitStarted());
        USPPlayerJS player = (USPPlayerJS) launcher.playerInterface();
        MetaPlayer defaultPlayer = player.getAutoDefaultPlayer();
        assertNotNull(defaultPlayer);
        assertEquals("DefaultPlayer", defaultPlayer.getPlayerID());
        ViewGroup root = (ViewGroup) launcher.appView().getParent();
        // The count before create, against which one added and one removed layout are measured.
        int layouts = root.getChildCount();

        // JavaScript calls arrive on the WebView's bridge thread.
        AtomicReference<String> id = new AtomicReference<>();
        // Of the arguments passed, the test checks only that the new layout is 640 wide and
        // aligned to the parent's left.
        Launcher.onBridgeThread(() -> id.set(player.create(640, 360, false, false, false, true, true, false, false)));
        assertTrue(AndroidHost.runUntil(() -> id.get() != null, 10000));
        assertEquals(layouts + 1, root.getChildCount());
        // The new layout is taken from index 0, where create places it among the root's children.
        RelativeLayout layout = (RelativeLayout) root.getChildAt(0);
        assertEquals(640, layout.getLayoutParams().width);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) layout.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));

        player.show(id.get());
        shadowOf(Looper.getMainLooper()).idle();
        View shown = (View) player.getAutoDefaultPlayer().getCurrentPlayerView();
        // Show must make the layout's second child visible while the default player's own view
        // stays invisible.
        assertEquals(View.INVISIBLE, shown.getVisibility());
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
        player.hide(id.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, layout.getChildAt(1).getVisibility());

        // With these arguments, the layout must gain the CENTER_IN_PARENT rule after the main
        // looper runs.
        player.setRelativeLayout(id.get(), -1, -1, true, false, false, false, false, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) layout.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));

        Launcher.onBridgeThread(() -> player.destroy(id.get()));
        assertTrue(AndroidHost.runUntil(() -> root.getChildCount() == layouts, 10000));
        // Once the player is destroyed, its id is no longer known, and the version lookup returns
        // "Unknown".
        assertEquals("Unknown", player.getPlayerVersion(id.get()));
    }
}
