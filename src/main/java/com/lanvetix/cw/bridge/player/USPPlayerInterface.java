package com.lanvetix.cw.bridge.player;

import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.PlayerPerformanceMeasurement;

/**
 * The player bridge as the rest of the launcher sees it.
 */
public interface USPPlayerInterface {

    /**
     * The player with the fixed default id, or null when none was created.
     */
    MetaPlayer getAutoDefaultPlayer();

    /**
     * Passes the signal quality and strength of a DVB player on to the web app.
     */
    void notifySignalQuality(PlayerPerformanceMeasurement quality, PlayerPerformanceMeasurement strength);
}
