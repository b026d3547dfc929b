/*
 * Builds a structured log of the connected display: screen size from the platform window manager,
 * plus product, brand and manufacture week and year read line by line from a sysfs EDID text file.
 * log() emits an info entry for each plug or unplug event and, only on connect, nests the EDID
 * entry inside it. Each of the two reads can fail on its own; the failure goes to the Android log
 * and the entry is returned with whatever fields were already filled.
 */
package com.lanvetix.android.logger.events;

import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.usp.USPFramework;

import java.io.BufferedReader;
import java.io.FileReader;

public class USPLogHDMIEvent {
    private static final String TAG = "HDMIEvent";
    public static USPLog createHDMIEdidLog() {
        USPLog e = USPLog.getInstance(TAG, "edid", null);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // Metrics come from the default display; on any exception neither width nor height is
            // added.
            USPFramework.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            e.add("width", displayMetrics.widthPixels);
            e.add("height", displayMetrics.heightPixels);
        } catch (Exception ex) {
            Log.e(TAG, "Retrieving display metrics failed", ex);
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/virtual/amhdmitx/amhdmitx0/edid"));

            String line = reader.readLine();

            while (line != null) {
                if (line == "" || !line.contains(":")) {
                    line = reader.readLine();
                    continue;
                }

                // Only the text after the first colon is kept, so for a line such as "Product: X"
                // edidinfo[1] is " X" with its leading space, and anything after a second colon is
                // dropped.
                String[] edidinfo = line.split(":");

                if (edidinfo.length > 1) {
                    // Keywords are tested in this order and only the first match is stored, so a
                    // line containing both Product and Year is logged as productName.
                    if (line.contains("Product")) {
                        e.add("productName", edidinfo[1]);
                    } else if (line.contains("Brand")) {
                        e.add("brandName", edidinfo[1]);
                    } else if (line.contains("Week")) {
                        e.add("manufactureWeek", edidinfo[1]);
                    } else if (line.contains("Year")) {
                        e.add("manufactureYear", edidinfo[1]);
                    }
                }

                line = reader.readLine();
            }
            reader.close();
        } catch (Exception ex) {
            // A missing or unreadable file ends the scan, and fields added before the error stay
            // in e.
            Log.e("HDMIStateEdidFile", ex.getMessage());
        }
        return e;
    }

    public static void log(boolean pluggedIn) {
        String format = "HDMI connection is %s";
        String message = String.format(format, (pluggedIn ? "connected" : "disconnected"));

        USPLog u = USPLog.getInstance(TAG, "event", message);

        // Only connect events read the EDID file.
        if (pluggedIn) {
            USPLog edid = createHDMIEdidLog();
            u.add(edid);
        }

        u.add("pluggedIn", pluggedIn).i();
    }
}
