/*
 * Starts playback for the ExoPlayerMetaInterface it holds: it creates the player, restores any
 * saved position, sets repeat and autoplay, then prepares the media source, logging timing through
 * eventLogger between steps.
 */
package com.lanvetix.cw.players.system.exo_player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

class ExoPlayRunnable implements Runnable {
    ExoPlayerMetaInterface player;

    ExoPlayRunnable(ExoPlayerMetaInterface player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            // Runs only when no player exists yet; otherwise the throw skips every step and goes
            // to the catch, leaving the current player untouched.
            if (player.mPlayer != null)
                throw new Exception("player.mPlayer != null");


            player.eventLogger.zapPassingTime("in runOnUiThread play");

            // init player
            player.initializePlayer();

            player.eventLogger.zapPassingTime("initialized player");


            player.mCurrentQuality = 0;

            // C.INDEX_UNSET means no saved window; the seek comes before prepare so that prepare
            // can keep that position instead of resetting it.
            boolean haveResumePosition = player.resumeWindow != C.INDEX_UNSET;
            if (haveResumePosition) {
                player.mPlayer.seekTo(player.resumeWindow, player.resumePosition);
            }


            boolean contentLoop = player.content.getContentLoop();

            player.mPlayer.setRepeatMode(contentLoop ?
                    Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

            // Set state for autoplay
            player.mPlayer.setPlayWhenReady(player.shouldAutoPlay);


            player.eventLogger.zapPassingTime("before prepare called");


            // Reset the position only when there is no resume position to restore.
            player.mPlayer.prepare(player.mMediaSource, !haveResumePosition, false);
            player.eventLogger.zapPassingTime("prepare called");
            // Both flags change only when prepare returned without throwing; an earlier exception
            // leaves them as they were.
            player.shouldRetrySource = false;

            player.shouldSendEvent = true;
        }
        catch (Exception e)
        {
            // A failure in any step is logged here and not rethrown.
            player.logException(e);
        }
    }
}
