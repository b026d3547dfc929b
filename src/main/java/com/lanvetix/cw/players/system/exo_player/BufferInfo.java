/*
 * Mutable holder for six long playback and buffer figures, each set and read on its own with no
 * checks and no derived values.
 */
package com.lanvetix.cw.players.system.exo_player;

public class BufferInfo {
    private long current_position;
    private long buffer_position;
    private long buffered_percentage;
    private long total_buffered_duration;
    private long current_live_offset;
    private long duration;

    /**
     * All fields start at zero, so a figure that was never set reads the same as a real zero.
     */
    public BufferInfo() {

    }

    public long getBufferPosition() { return this.buffer_position; }
    public long getBufferedPercentage() { return this.buffered_percentage; }
    public long getCurrentLiveOffset() { return this.current_live_offset; }
    public long getCurrentPosition() { return this.current_position; }
    public long getDuration() { return this.duration; }
    public long getTotalBufferedDuration() { return this.total_buffered_duration; }

    /**
     * Writes buffer_position, the field that getBufferPosition returns.
     */
    public void setBufferPosition(long _buffered_position) {
        this.buffer_position = _buffered_position;
    }
    public void setBufferedPercentage(long _buffered_percentage) {
        this.buffered_percentage = _buffered_percentage;
    }
    public void setCurrentLiveOffset(long _current_live_offset) {
        this.current_live_offset = _current_live_offset;
    }
    public void setCurrentPosition(long _current_position) {
        this.current_position = _current_position;
    }
    public void setDuration(long _duration) {
        this.duration = _duration;
    }
    public void setTotalBufferedDuration(long _total_buffered_duration) {
        this.total_buffered_duration = _total_buffered_duration;
    }
}
