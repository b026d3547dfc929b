/*
 * Logs DVB signal strength and quality, together with the current channel name, through USPLog
 * titled signal, and picks the level from how bad the readings are. The nested Signal class keeps
 * static state that every call shares: the last strength and quality levels, a two-call sequence
 * counter and a per-channel count of emitted entries. A channel switch resets that count, clears
 * the first-run guard and logs at once. After that, readings are logged only when a level changes,
 * and after five entries one FLAPPING entry is sent and the rest are suppressed.
 */
package com.lanvetix.android.logger.events;

import android.util.Log;

import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.system.tif.TIFPlayerMetaInterface;

public class USPLogDVBSignalAndQuality {
    private static final String TAG = "DVBSignalAndQuality";
    private static final String mTitle = "signal";
    /**
     * Starts true, so nothing is logged until channelSwitchSignalLog or setFirstTimeRun(false)
     * clears it.
     */
    private static boolean mFirstTimeRun = true;

    public static boolean isFirstTimeRun() {
        return mFirstTimeRun;
    }

    /**
     * When both readings are present, strength goes to value_int_1 and quality to value_int_2.
     * When only one reading is present, it uses the plain key value_int.
     */
    public static void log(String message,
                            int loglevel,
                            String mStrength,
                            String mQuality) {
        // do not allow logging from first-time run
        if (isFirstTimeRun()){
            return ;
        }

        USPLog uspLog = USPLog.getInstance(TAG,mTitle, message );
        int int_count = 0;
        String key = "value_int";

        if (mStrength != null) {
            if (mQuality != null)
                key = "value_int" + "_" + (++int_count);
            uspLog.add(key, mStrength);
        }
        if (mQuality != null) {
            key = "value_int";
            int_count = int_count + 1;
            if (int_count > 1)
                key = "value_int" + "_" + int_count;
            uspLog.add(key, mQuality);
        }

        if (!MetaPlayer.getChannelName().isEmpty() &&
                MetaPlayer.getChannelName() != null)
            uspLog.add("value_str", MetaPlayer.getChannelName());

        // A level other than WARN, ERROR, INFO or DEBUG emits nothing, yet the per-channel count
        // below still grows.
        if (loglevel == Log.WARN)
            uspLog.w();
        else if (loglevel == Log.ERROR)
            uspLog.e();
        else if (loglevel == Log.INFO)
            uspLog.i();
        else if (loglevel == Log.DEBUG)
            uspLog.d();
        Signal.mCurrentChannelLogCount++;
    }

    public static void setFirstTimeRun(boolean isFirstTime){
        mFirstTimeRun = isFirstTime;
    }

    public static class Signal {
        private static String mLevelStrength = "";
        private static String mLevelQuality = "";
        private static String first_msg = "";
        private static boolean log = false;
        /**
         * Counts calls since the last clear. Every second call makes a decision, and
         * clearLogSequence then resets this counter along with the change flag and first_msg.
         */
        private static int log_sequence = 0;
        protected static int mCurrentChannelLogCount = 0;

        /**
         * Starts a fresh channel and logs at once as a first reading, bypassing change detection.
         * For strength 70 and quality 40, with neither level good or bad, the info entry reads DVB
         * Signal Strength: 70 Quality: 40.
         */
        public static void channelSwitchSignalLog(int Strength, int Quality){
            resetCurrentChannelLogCount();
            String X = String.valueOf(Strength);
            String XX = String.valueOf(Quality);

            setFirstTimeRun(false);
            logSignalState("DVB Signal" + getType() + "Strength: " + X + " Quality: " + XX, X, XX,
                    true, getLogType());
        }

        public static void clearLogSequence() {
            log_sequence = 0;
            log = false;
            first_msg = "";
        }

        /**
         * Returns an android.util.Log priority: 4 (INFO) by default, 6 (ERROR) when either level
         * is bad and 5 (WARN) when either is good. The good check runs last, so one bad level plus
         * one good level gives 5.
         */
        private static int getLogType(){
            int log_value = 4; //info
            if (TIFPlayerMetaInterface.getQualityLevel() == "bad" ||
                    TIFPlayerMetaInterface.getStrengthLevel() == "bad")
                log_value = 6; //error
            if (TIFPlayerMetaInterface.getQualityLevel() == "good" ||
                    TIFPlayerMetaInterface.getStrengthLevel() == "good")
                log_value = 5; //warn
            return log_value;
        }

        /**
         * Uses the same precedence as getLogType to pick the label, and appends FLAPPING only when
         * the channel count is exactly five.
         */
        private static String getType(){
            String type = " ";
            if (TIFPlayerMetaInterface.getQualityLevel() == "bad" ||
                    TIFPlayerMetaInterface.getStrengthLevel() == "bad")
                type = " [ERROR] ";
            if (TIFPlayerMetaInterface.getQualityLevel() == "good" ||
                    TIFPlayerMetaInterface.getStrengthLevel() == "good")
                type = " [WARNING] ";
            if (mCurrentChannelLogCount == 5)
                type += "FLAPPING ";
            return type;
        }

        /**
         * strength and quality are the displayed values, while mStrength and mQuality are level
         * labels compared against the last ones seen. A first call logs directly at the given
         * type. Otherwise, a change is flagged, and on every second call a flagged change logs
         * once before the sequence clears.
         */
        public static void logSignal(String msg,
                                      String strength,
                                      String quality,
                                      boolean first,
                                      int logType,
                                      String mStrength,
                                      String mQuality) {
            if (first) {
                USPLogDVBSignalAndQuality.log(msg, logType, strength, quality);
                return;
            }
            // Once the count reaches five, only the call at exactly five logs, as a FLAPPING entry
            // that raises the count to six. Every later call returns early until
            // resetCurrentChannelLogCount is called.
            if (mCurrentChannelLogCount >= 5) {
                // Log flapping
                if (mCurrentChannelLogCount != 5) return;
                String message = "DVB Signal" + getType() +
                        "Strength: " + strength + " Quality: " + quality;
                USPLogDVBSignalAndQuality.log(message, getLogType(), strength, quality);
                return;
            }
            if (mStrength != null && !mLevelStrength.equals(mStrength)) {
                mLevelStrength = mStrength;
                log = true;
            }

            if (mQuality != null && !mLevelQuality.equals(mQuality)) {
                mLevelQuality = mQuality;
                log = true;
                first_msg = msg;
            }

            log_sequence++;
            if (log && log_sequence == 2) {
                int Log_level = 4;
                // Bad takes precedence over good. When quality holds that label, the message from
                // the call that changed quality is used instead of the current one.
                if (mLevelQuality == "bad" || mLevelStrength == "bad") {
                    Log_level = 6;
                    String tmp = msg;
                    if (mLevelQuality == "bad") tmp = first_msg;
                    USPLogDVBSignalAndQuality.log(tmp, Log_level, strength, quality);
                } else if (mLevelStrength == "good" || mLevelQuality == "good") {
                    Log_level = 5;
                    String tmp = msg;
                    if (mLevelQuality == "good") tmp = first_msg;
                    USPLogDVBSignalAndQuality.log(tmp, Log_level, strength, quality);
                } else {
                    USPLogDVBSignalAndQuality.log(msg, Log_level, strength, quality);
                }
                clearLogSequence();
            } else if (log_sequence == 2) clearLogSequence();
        }

        public static void logSignalState(String message,
                                          String strength,
                                          String quality,
                                          boolean first,
                                          int logType) {
            logSignal(message, strength, quality, first, logType, null, null);
        }

        public static void resetCurrentChannelLogCount(){
            mCurrentChannelLogCount = 0;
        }
    }

}
