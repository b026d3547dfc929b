package com.lanvetix.cw.players.system.media_player;

import android.util.Log;

import com.droidlogic.app.SystemControlManager;
import com.lanvetix.cw.usp.USPFramework;

/**
 * Writes the dynamic_buf_num_margin parameter of the amvdec_h265 kernel module,
 * which controls the number of extra video buffers of the H.265 decoder.
 **/
public class MediaPlayerAmvdec_h265_Dynamic_buf_num_marginWorkaround {

    static final String TAG = "DynamicBufNumMarginFix";

    public static void setDefaultValue() {
        // Default of 32; the margin goes to sysfs as text.
        setValue("32");
    }

    public static void setValue(String value) {
        try {
            SystemControlManager systemControlManager = USPFramework.getSystemControlManager();
            // Without a SystemControlManager the write is skipped with no log; write errors are
            // only logged.
            if(systemControlManager != null) {
                systemControlManager.writeSysFs("/sys/module/amvdec_h265/parameters/dynamic_buf_num_margin", value);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
