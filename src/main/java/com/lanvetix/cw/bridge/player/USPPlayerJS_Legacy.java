/*
 * Offers the older player API without ids to JavaScript by forwarding each call to a private
 * USPPlayerJS, with the id fixed to DEFAULT_PLAYER_UUID. All state, including the
 * signal-notification switch and the player manager, lives in that wrapped object. This class has
 * no create method, so the default player exists only if the config flags made the wrapped
 * USPPlayerJS create it. Otherwise every getter returns its fallback and every command does
 * nothing.
 */
package com.lanvetix.cw.bridge.player;

import com.lanvetix.cw.bridge.system.USPSystemJSInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.PlayerPerformanceMeasurement;
import com.lanvetix.cw.webapp.AppView;

import org.xwalk.core.JavascriptInterface;

public class USPPlayerJS_Legacy extends USPSystemJSInterface implements USPPlayerInterface {

    /**
     * Built in the constructor and never replaced; it owns its own MetaPlayerManager, separate
     * from that of any other USPPlayerJS instance.
     */
    private USPPlayerJS playerJS;

    /**
     * Constructing this bridge constructs a full USPPlayerJS, so the default-player config check
     * and the player creation run here too.
     */
    public USPPlayerJS_Legacy(AppView appView, MainActivity activity) {
        super(activity);
        mAppView = appView;

        playerJS = new USPPlayerJS(appView, activity);
    }

    /**
     * Here org.xwalk.core.JavascriptInterface is the imported simple name, so the Android
     * annotation is written out in full, the reverse of USPPlayerJS. This sets the flag on the
     * wrapped object, which is the same flag notifySignalQuality below checks.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void doSignalQualityNotifications(boolean state) {
        playerJS.doSignalQualityNotifications(state);
    }

    /**
     * Page-facing names drop the id argument. Each getter returns what the wrapped method gives
     * for the default id, for example "[]" when no default player exists.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getAudioTracks() {
        return playerJS.getAudioTracks(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    /**
     * Not annotated, so only native code can call it, not the page.
     */
    @Override
    public MetaPlayer getAutoDefaultPlayer() {
        return playerJS.getAutoDefaultPlayer();
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public long getCurrentVideoPosition() {
        return playerJS.getCurrentVideoPosition(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public long getDuration() {
        return playerJS.getDuration(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getPictureFormats() {
        return playerJS.getPictureFormats(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getPlayerVersion() {
        return playerJS.getPlayerVersion(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getQualities() {
        return playerJS.getQualities(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public int getQuality() {
        return playerJS.getQuality(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSelectedAudioTrack() {
        return playerJS.getSelectedAudioTrack(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSelectedSubtitleTrack() {
        return playerJS.getSelectedSubtitleTrack(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSelectedTeletextTrack() {
        return playerJS.getSelectedTeletextTrack(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getSubtitleTracks() {
        return playerJS.getSubtitleTracks(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public String getTeletextTracks() {
        return playerJS.getTeletextTracks(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void hide() {
        playerJS.hide(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public boolean isPlaying() {
        return playerJS.isPlaying(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    /**
     * Not annotated for JavaScript; native code reports measurements here, and they reach the page
     * only after doSignalQualityNotifications(true) on this bridge.
     */
    @Override
    public void notifySignalQuality(PlayerPerformanceMeasurement qualityStats, PlayerPerformanceMeasurement strengthStats) {
        playerJS.notifySignalQuality(qualityStats, strengthStats);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void pause() {
        playerJS.pause(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }
    /**
     * Takes the same three strings as the id-based play; the wrapped call adds the default id and
     * passes null as MetaPlayer.play's last argument.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void play(String mediaUrl, String licenceUrl, String metaData) {
        playerJS.play(USPPlayerJS.DEFAULT_PLAYER_UUID, mediaUrl, licenceUrl, metaData);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void resume() {
        playerJS.resume(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void seek(String strPosition) {
        // The position string is passed on unparsed, the same as in the id-based seek.
        playerJS.seek(USPPlayerJS.DEFAULT_PLAYER_UUID, strPosition);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void selectAudioTrack(String track_id) {
        playerJS.selectAudioTrack(USPPlayerJS.DEFAULT_PLAYER_UUID, track_id);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void selectSubtitleTrack(String track_id) {
        playerJS.selectSubtitleTrack(USPPlayerJS.DEFAULT_PLAYER_UUID, track_id);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void selectTeletextTrack(String track_id) {
        playerJS.selectTeletextTrack(USPPlayerJS.DEFAULT_PLAYER_UUID, track_id);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void sendTTXPageCommand(String json) {
        // The teletext command JSON goes unchanged to the default MetaPlayer.
        playerJS.sendTTXPageCommand(USPPlayerJS.DEFAULT_PLAYER_UUID, json);
    }
    
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setPictureFormat(int pictureFormat) {
        playerJS.setPictureFormat(USPPlayerJS.DEFAULT_PLAYER_UUID, pictureFormat);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setQuality(int quality) {
        playerJS.setQuality(USPPlayerJS.DEFAULT_PLAYER_UUID, quality);
    }

    /**
     * Moves or resizes the default player; the arguments keep the order that
     * USPPlayerJS.setRelativeLayout expects after the id.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setRelativeLayout(int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical, boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom) {
        playerJS.setRelativeLayout(USPPlayerJS.DEFAULT_PLAYER_UUID, width, height, centerInParent, centerHorizontal, centerVertical, alignLeft, alignTop, alignRight, alignBottom);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void show() {
        playerJS.show(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void stop() {
        playerJS.stop(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    /**
     * The no-argument overloads forward to the no-argument setters, which are separate from
     * setPictureFormat(int) and setQuality(int) above.
     */
    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setPictureFormat() {
        playerJS.setPictureFormat(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }

    @android.webkit.JavascriptInterface
    @JavascriptInterface
    public void setQuality() {
        playerJS.setQuality(USPPlayerJS.DEFAULT_PLAYER_UUID);
    }
}
