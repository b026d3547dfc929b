package com.lanvetix.cw.players.meta;

/**
 * One player backend (ExoPlayer, MediaPlayer or TV Input Framework) as MetaPlayer drives it.
 * Track, quality and picture format lists are JSON arrays.
 */
public interface MetaPlayerInterface {

    String getAudioTracks();

    String getSubtitleTracks();

    String getTeletextTracks();

    String getSelectedAudioTrack();

    String getSelectedSubtitleTrack();

    String getSelectedTeletextTrack();

    void selectAudioTrack(String trackId);

    void selectSubtitleTrack(String trackId);

    void selectTeletextTrack(String trackId);

    void sendTTXPageCommand(String command);

    long getCurrentVideoPosition();

    long getDuration();

    boolean isPlaying();

    void play(String url, String licence, PlayContentMetaDataContext metaDataContext, String metaData);

    void pause();

    void resume();

    void stop();

    /** The position in ms, as text. */
    void seek(String milliseconds);

    String getPictureFormats();

    void setPictureFormat(int pictureFormat);

    /** The default picture format. */
    void setPictureFormat();

    String getQualities();

    int getQuality();

    void setQuality(int quality);

    /** Automatic quality. */
    void setQuality();

    String getPlayerVersion();
}
