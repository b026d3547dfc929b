package com.droidlogic.app;

import android.content.Context;

/**
 * Stand-in for the Amlogic vendor OutputModeManager (HDMI video modes and digital audio output).
 * It keeps the current values in memory and offers the modes of a 4K-capable TV.
 */
public class OutputModeManager {
    private static final String HDMI_SUPPORT_LIST = "480p60hz,576p50hz,720p50hz,720p60hz,1080p50hz,1080p60hz,2160p50hz,2160p60hz";
    private String mOutputMode = "1080p60hz";
    private String mDigitalMode = "PCM";

    public OutputModeManager(Context context) {
    }

    public String getHdmiSupportList() {
        return HDMI_SUPPORT_LIST;
    }

    public String getCurrentOutputMode() {
        return mOutputMode;
    }

    /** Takes the mode when the TV supports it. */
    public void setBestMode(String mode) {
        setOutputMode(mode);
    }

    public void setOutputMode(String mode) {
        if (("," + HDMI_SUPPORT_LIST + ",").contains("," + mode + ",")) {
            mOutputMode = mode;
        }
    }

    public String getDigitalVoiceMode() {
        return mDigitalMode;
    }

    public void setDigitalMode(String mode) {
        mDigitalMode = mode;
    }
}
