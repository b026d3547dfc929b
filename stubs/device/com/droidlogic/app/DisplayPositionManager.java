package com.droidlogic.app;

import android.content.Context;

/**
 * Stand-in for the Amlogic vendor DisplayPositionManager: the screen zoom rate in percent, kept in
 * memory, from 80 to 100 in steps of one.
 */
public class DisplayPositionManager {
    private static final int MAX_RATE = 100;
    private static final int MIN_RATE = 80;
    private int mRate = MAX_RATE;

    public DisplayPositionManager(Context context) {
    }

    public int getCurrentRateValue() {
        return mRate;
    }

    public void zoomIn() {
        mRate = Math.min(MAX_RATE, mRate + 1);
    }

    public void zoomOut() {
        mRate = Math.max(MIN_RATE, mRate - 1);
    }
}
