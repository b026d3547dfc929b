package com.lanvetix.android.system;

import android.content.Context;
import android.util.Log;

import com.lanvetix.android.grid.GridDefinition;
import com.lanvetix.android.grid.GridViewAdapter;
import com.lanvetix.cw.usp.actions.handling.shell.USPActionShellExec;

import java.util.List;

/**
 * The power menu's cards: power off puts the box to standby, reboot reboots it.
 */
public class PowerViewAdapter extends GridViewAdapter {
    private static final String TAG = "PowerViewAdapter";
    static final int POWER_OFF = 0;
    static final int REBOOT = 1;

    public PowerViewAdapter(Context context, List<GridDefinition> feedItemList) {
        super(context, feedItemList);
    }

    @Override
    public void onSelected(Context context, GridDefinition gridDefinition) {
        switch (gridDefinition.getId()) {
            case POWER_OFF:
                Log.i(TAG, "Standby");
                // Key injection must not run on the UI thread.
                new Thread(new SleepKeyRunnable(null), TAG).start();
                break;
            case REBOOT:
                Log.i(TAG, "Reboot");
                new USPActionShellExec().execute("reboot", false);
                break;
        }
    }
}
