package com.lanvetix.cw.players.system.media_player;

import android.util.Log;

import com.droidlogic.app.SystemControlManager;
import com.lanvetix.cw.usp.USPFramework;

/**
 * Sets the tsync start sync mode used for RTP playback.
 **/
public class MediaPlayerRTPSyncModeWorkaround {
    static final String TAG = "RTPSyncModeFix";
    static final String filename = "/sys/class/tsync/startsync_mode";

    public static void setRTPSyncMode(String startSyncMode) {
        try {
            SystemControlManager systemControlManager = USPFramework.getSystemControlManager();
            if( systemControlManager != null) {
                // Written only when different. The comparison is on exact text, so any difference
                // in what the read returns leads to a write.
                String currentSyncMode = USPFramework.getSystemControlManager().readSysFs(filename);

                if(!startSyncMode.equals(currentSyncMode)) {
                    systemControlManager.writeSysFs(filename, startSyncMode);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "setRTPSyncMode", e);
        }
    }

    /*
     * Sets the start sync mode to DROPPCM (2)
     */
    public static void setRTPSyncModeDropPCM() {
        // The mode values go to sysfs as text: 2 here, 0 for NONE, 1 for SLOWSYNC.
        setRTPSyncMode("2");
    }

    /*
     * Sets the start sync mode to NONE (0)
     */
    public static void setRTPSyncModeNone() {
        setRTPSyncMode("0");
    }

    /*
     * Sets the start sync mode to SLOWSYNC (1)
     */
    public static void setRTPSyncModeSlowSync() {
        setRTPSyncMode("1");
    }
}
