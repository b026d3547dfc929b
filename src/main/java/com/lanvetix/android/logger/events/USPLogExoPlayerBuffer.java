/*
 * Logs ExoPlayer buffer statistics for the current content through USPLog, titled buffer.
 * bufferLogEvent logs once straight away for a channel change, then starts one countdown timer
 * that logs again each time it runs out; stopTimer cancels the timer and re-arms the
 * channel-change log. All state is static and shared. The last title and playback position decide
 * whether playback reads as paused, restarted or changed, and a low buffer raises the entry to
 * warn.
 */
package com.lanvetix.android.logger.events;

import android.os.CountDownTimer;

import com.google.android.exoplayer2.Player;
import com.lanvetix.android.logger.USPLog;
import com.lanvetix.cw.players.system.Content;
import com.lanvetix.cw.players.system.exo_player.BufferInfo;

import java.util.ArrayList;
import java.util.List;

public class USPLogExoPlayerBuffer {
    private static String TAG = "USPLogExoPlayerBuffer";

    /**
     * These custom state codes sit outside the Player.STATE_* values; readPlayerState maps them to
     * STOPPED and PLAYING.
     */
    private static final int MEDIA_VIDEO_STOPPED = 98890;
    private static final int MEDIA_INFO_VIDEO_PROGRESS = 98889;

    private static CountDownTimer mEventLogTimer;
    /**
     * Holds the position from the previous bufferLog call; if the position has not moved, the
     * player is treated as paused.
     */
    private static long mCurrentPositionHolder = 0;

    private static int TIMER_INTERVAL = 10000;
    /**
     * A buffer counts as low when total buffered duration is below 10000 or the buffered
     * percentage is below 15; either case makes the entry warn-level.
     */
    private static int TOTAL_BUFFERED_DURATION_WARNING_LEVEL = 10000;
    private static int PERCENTAGE_WARNING_LEVEL = 15;

    private static boolean mAllowEmptyBufferLog = false;
    private static boolean mChannelChangeBufferLog = true;
    private static boolean mFirstRun = true;
    private static boolean mEarlyLogging = false;
    private static BufferInfo mBufferInfo;

    private static int mPlayerState;

    private static String mChannelName = "-";

    public static void bufferLog(String TAG, Content content, boolean isChannelChange) {
        mBufferInfo = content.getBufferInfo();
        long bufferedPosition = mBufferInfo.getBufferPosition();
        long duration = mBufferInfo.getDuration();
        long totalBufferedDuration = mBufferInfo.getTotalBufferedDuration();
        long currentLiveOffset = mBufferInfo.getCurrentLiveOffset();
        long bufferedPercentage = mBufferInfo.getBufferedPercentage();
        long currentPosition = mBufferInfo.getCurrentPosition();
        String mTitle = content.getContentTitle();
        String playerState;
        String video_type;
        // An untitled item becomes intro video on the very first call and video on every later
        // call. mFirstRun is cleared after the first call either way.
        if (mTitle.isEmpty()) {
            if (mFirstRun)
                mTitle = "intro video";
            else mTitle = "video";
        }
        mFirstRun = false;

        // fill in for logging
        String state_message = "[" + mTitle + "]" +
                "[BUFFER INFO] buffered_position: " + bufferedPosition +  "/" +
                duration + " (" + bufferedPercentage + "%)";
        playerState = readPlayerState(mPlayerState);
        video_type = content.getContentType();

        // A position below 1, or one equal to the previous call's, counts as paused unless the
        // intro is playing. The STOPPED code is also stored, so later calls read STOPPED until
        // setPlayerState changes it.
        if ((currentPosition < 1 ||
                currentPosition == mCurrentPositionHolder) &&
                !mTitle.equals("intro video")) {
            mPlayerState = MEDIA_VIDEO_STOPPED;
            playerState = "PAUSED";
        }

        // On a channel-change call, a title equal to the last one reads as CHANNEL_RESTARTED, or
        // VOD_RESTARTED for vod content. A different real title reads as CHANNEL_CHANGED, and the
        // generic intro or video titles keep the player state.
        if (isChannelChange && mChannelName.equals(mTitle))
            playerState = video_type != "vod" ? "CHANNEL_RESTARTED" : "VOD_RESTARTED";
        else if (isChannelChange &&
                (!mTitle.equals("intro video") && !mTitle.equals("video"))) {
            playerState = "CHANNEL_CHANGED";
        }

        // log player state
        String message = "[" + playerState + ":" + video_type + "]" +
                state_message;

        mChannelName = mTitle;
        mCurrentPositionHolder = currentPosition;

        USPLog uspLog = USPLog.getInstance(TAG, "buffer", message);
        uspLog.add("buffered_position", bufferedPosition);
        uspLog.add("duration", duration);
        uspLog.add("total_buffered_duration", totalBufferedDuration);
        uspLog.add("current_live_offset", currentLiveOffset);
        uspLog.add("buffered_percentage", bufferedPercentage);
        uspLog.add("current_position", currentPosition);
        uspLog.add("content_type", content.getContentType());

        // A duration of 0 or -9223372036854775807 emits no entry unless empty-buffer logging is
        // allowed. The remembered title is also cleared, except for catchup, so the next
        // channel-change call will not read as a restart.
        if ((mAllowEmptyBufferLog == false) &&
                ((mBufferInfo.getDuration() == 0) ||
                        (mBufferInfo.getDuration() == -9223372036854775807L))) {
            if(!video_type.equals("catchup"))
                mChannelName = "";
        } else {
            List<String> titles = new ArrayList<>();
            int bufferLevelIsLow = 0;
            if (mBufferInfo.getBufferedPercentage() < PERCENTAGE_WARNING_LEVEL) {
                titles.add("BUFFERED_PERCENTAGE");
                bufferLevelIsLow = 1;
            }
            if (mBufferInfo.getTotalBufferedDuration() < TOTAL_BUFFERED_DURATION_WARNING_LEVEL) {
                titles.add("TOTAL_BUFFERED_DURATION");
                bufferLevelIsLow = 1;
            }

            if (mAllowEmptyBufferLog) {
                uspLog.add("allow_empty_buffer_log", mAllowEmptyBufferLog);
            }
            for (int i = 0; i < titles.size(); i++) {
                // A single warning uses the key warning_for. Two warnings use warning1_for and
                // warning2_for; for example, 10 percent with 4000 buffered produces both.
                uspLog.add(titles.size() == 1 ? "warning_for" : "warning" + (i + 1) + "_for", titles.get(i));
            }

            if (bufferLevelIsLow != 0) uspLog.w();
            else uspLog.d();
        }
    }

    public static void bufferLogEvent(String tag, Content content){
        if (mChannelChangeBufferLog){
            bufferLog(tag, content, true);
            mChannelChangeBufferLog = false;
        }
        // Only one timer exists at a time, and later calls return here. The timer therefore keeps
        // using the tag and content from the call that created it.
        if (mEventLogTimer != null) return;
        mEventLogTimer = new CountDownTimer(TIMER_INTERVAL,1000) {
            @Override
            public void onTick(long millisToFinished) {
            }

            @Override
            public void onFinish() {
                bufferLog(tag, content, false);
                // Restarting inside onFinish makes the countdown repeat every TIMER_INTERVAL until
                // stopTimer cancels it.
                mEventLogTimer.start();
            }
        };

        mEventLogTimer.start();
    }

    public static boolean isEarlyLogging(){
        return mEarlyLogging;
    }

    public static void setAllowEmptyBufferLog(boolean allow){
        mAllowEmptyBufferLog = allow;
    }

    public static void setChannelChangeBufferLog(boolean channelChangeBufferLog){
        mChannelChangeBufferLog = channelChangeBufferLog;
    }

    public static void setEarlyLogging(boolean earlyLogging){
        mEarlyLogging = earlyLogging;
    }

    public static void setPlayerState(int playerState){
        mPlayerState = playerState;
    }

    public static void stopTimer(){
        if (mEventLogTimer == null) return;
        mEventLogTimer.cancel();
        mEventLogTimer = null;
        // Re-arms the immediate channel-change log for the next bufferLogEvent.
        mChannelChangeBufferLog = true;
    }

    /**
     * Any code other than the four Player states and the two custom codes returns unknown state.
     */
    public static String readPlayerState(int playerState){
        String state = "unknown state";
        switch (playerState){
            case Player.STATE_BUFFERING:
                state = "BUFFERING";
                break;
            case Player.STATE_ENDED:
                state = "ENDED";
                break;
            case Player.STATE_READY:
                state = "READY";
                break;
            case Player.STATE_IDLE:
                state = "IDLE";
                break;
            case MEDIA_VIDEO_STOPPED:
                state = "STOPPED";
                break;
            case MEDIA_INFO_VIDEO_PROGRESS:
                state = "PLAYING";
                break;
        }
        return state;
    }

}
