/*
 * Declares the id-addressed player calls that USPPlayerJS exposes to the page: track, quality and
 * picture-format queries and selections, playback control, and the signal-notification switch.
 * Each method names its player by the id it received when it was created.
 */
package com.lanvetix.cw.bridge.player;

interface USPPlayerJSInterface {


    String getPlayerVersion(String strUUID);

    // Get current video position
    long getCurrentVideoPosition(String strUUID);

    // Get video duration
    long getDuration(String strUUID);

    String getSelectedSubtitleTrack(String player_uuid);

    String getTeletextTracks(String player_uuid);

    String getSelectedTeletextTrack(String player_uuid);

    void selectTeletextTrack(String player_uuid, String track_id);

    String getAudioTracks(String player_uuid);

    String getSelectedAudioTrack(String player_uuid);

    void selectAudioTrack(String player_uuid, String track_id);

    String getSubtitleTracks(String player_uuid);

    void selectSubtitleTrack(String player_uuid, String track_id);

    String getQualities(String strUUID);

    int getQuality(String strUUID);

    /**
     * Two setQuality overloads; USPPlayerJS sends the one without a value to the player's
     * no-argument setQuality.
     */
    void setQuality(String strUUID, int quality);

    void setQuality(String strUUID);

    /**
     * The parameter is named doNotify here and state in USPPlayerJS; only its position matters.
     */
    void doSignalQualityNotifications(boolean doNotify);

    void play(String strUUID, String mediaUrl, String licenceUrl, String metaData);

    void pause(String strUUID);

    void resume(String strUUID);

    void seek(String strUUID, String strPosition);

    boolean isPlaying(String strUUID);

    void stop(String strUUID);

    void setPictureFormat(String strUUID, int pictureFormat);

    String getPictureFormats(String strUUID);

    void setPictureFormat(String strUUID);
}
