package com.lanvetix.cw.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

    /**
     * Local date and time of an epoch time in ms, e.g. "2024-05-01 12:30:00".
     */
    public static String convertMsToDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
