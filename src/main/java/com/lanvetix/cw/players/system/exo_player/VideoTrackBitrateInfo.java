package com.lanvetix.cw.players.system.exo_player;

/**
 * The bitrate policy of one content, in kbps as the web app gives it (0 = no limit), and the
 * bitrate (bps) of the video track in play.
 */
public class VideoTrackBitrateInfo {
    private final int min_bitrate;
    private final int max_bitrate;
    private final boolean start_from_smallest_bitrate;
    private final int start_min_bitrate;
    private int selected_bitrate;

    public VideoTrackBitrateInfo(int min_bitrate, int max_bitrate, boolean start_from_smallest_bitrate, int start_min_bitrate) {
        this.min_bitrate = min_bitrate;
        this.max_bitrate = max_bitrate;
        this.start_from_smallest_bitrate = start_from_smallest_bitrate;
        this.start_min_bitrate = start_min_bitrate;
    }

    public int getMin_bitrate() {
        return min_bitrate;
    }

    public int getMax_bitrate() {
        return max_bitrate;
    }

    public boolean isStart_from_smallest_bitrate() {
        return start_from_smallest_bitrate;
    }

    public int getStart_min_bitrate() {
        return start_min_bitrate;
    }

    public int getSelected_bitrate() {
        return selected_bitrate;
    }

    public void setSelected_bitrate(int selected_bitrate) {
        this.selected_bitrate = selected_bitrate;
    }
}
