/*
 * Exposes media players to JavaScript running in the app's web view, and addresses each player by
 * a string id. Each bridge call looks the id up in a MetaPlayerManager. It then forwards the call
 * to the MetaPlayer it finds, or to that player's current underlying player or view. An unknown id
 * makes the call a no-op or returns a fixed fallback value. The manager is built in the
 * constructor and is the only store of players that all methods share. Signal measurements go the
 * other way, from notifySignalQuality into the page as a JSON string, but only after the page
 * switches them on through doSignalQualityNotifications.
 */
package com.lanvetix.cw.bridge.player;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.lanvetix.cw.bridge.system.USPSystemJSInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.players.meta.MetaPlayer;
import com.lanvetix.cw.players.meta.MetaPlayerManager;
import com.lanvetix.cw.players.meta.MetaPlayerViewInterface;
import com.lanvetix.cw.players.meta.PlayerPerformanceMeasurement;
import com.lanvetix.cw.players.system.PlayerViewFactory;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

public class USPPlayerJS extends USPSystemJSInterface implements USPPlayerJSInterface, USPPlayerViewJSInterface, USPPlayerInterface {
    /**
     * Log tag for every message this class writes, including calls forwarded by the legacy bridge.
     */
    private final static String TAG = "USPMetaPlayer";
    private MainActivity mMainActivity;
    /**
     * Owns every player this bridge can reach; each creation, lookup and destruction by id goes
     * through it.
     */
    private MetaPlayerManager playerManager;

    /**
     * Id under which the default player is created, and the fixed id that the legacy bridge passes
     * with every call.
     */
    public static String DEFAULT_PLAYER_UUID = "DefaultPlayer";

    /**
     * Set only by doSignalQualityNotifications and false at start; while it is false,
     * notifySignalQuality returns before building any JSON, so the page receives nothing.
     */
    boolean mDoSignalQualityNotificationsToWebkit = false;

    /**
     * The activity goes both to the superclass and to the player manager, and the AppView is
     * stored in mAppView for the script injection in notifySignalQuality.
     */
    public USPPlayerJS(AppView appView, MainActivity activity) {
        super(activity);
        mMainActivity = activity;
        mAppView = appView;

        // Must run before the default-player check below, because createDefaultPlayer goes through
        // USPCreatePlayer, which uses playerManager.
        playerManager = new MetaPlayerManager(activity, appView);

        // Either config flag is enough. With both off, no player exists until the page calls
        // create or createDefaultPlayer, and until then every id-based call returns its fallback.
        if ((USPConfig.getConfig().getFeatures().getPlayer().isAutoDefaultPlayer() || USPConfig.getConfig().getFeatures().getPlayer().isDefaultPlayerEnabled())) {
            createDefaultPlayer();
        }
    }

    /**
     * Creates a player with the given layout and returns its id.
     */
    public String USPCreatePlayer(String strUUID, int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical, boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom) {
        // Carries no JavascriptInterface annotation, so the page reaches it only through create
        // and createDefaultPlayer; the flags become RelativeLayout parameters here.
        RelativeLayout.LayoutParams layout = PlayerViewFactory.initRelativeLayout(width, height, centerInParent, centerHorizontal, centerVertical, alignLeft, alignTop, alignRight, alignBottom);

        // The result is the created MetaPlayer's own getPlayerID, so for create's null uuid the id
        // comes from the player rather than from the caller.
        MetaPlayer metaPlayer = playerManager.create(strUUID, layout);
        return metaPlayer.getPlayerID();
    }

    /**
     * Passes null as the uuid, so the page learns the new player's id only from the return value
     * and must keep it for every later call. The two annotations make the method callable from
     * both the Android WebView bridge and the XWalk one.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String create(int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical, boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom) {
        // Stays empty if creation throws, so an empty result means no player id was obtained.
        String ret = "";
        try {
            ret = USPCreatePlayer(null, width, height, centerInParent, centerHorizontal, centerVertical, alignLeft, alignTop, alignRight, alignBottom);
        } catch (Exception e) {
            Log.e(TAG, "create exception!", e);
        }
        return ret;
    }

    /**
     * Builds a player under DEFAULT_PLAYER_UUID that is MATCH_PARENT in both directions and
     * centered in its parent. The constructor calls it when either default-player flag is set, and
     * the page may call it too. Unlike create, it has no try/catch, so an exception from creation
     * propagates to the caller.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String createDefaultPlayer() {
        return USPCreatePlayer(DEFAULT_PLAYER_UUID, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true, false, false, false, false, false, false);
    }

    /**
     * Removes the player through the manager; any exception is only logged, so the page gets no
     * sign that the call failed.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void destroy(String strUUID) {
        try {
            playerManager.destroy(strUUID);
        } catch (Exception e) {
            Log.e(TAG, "destroy exception!", e);
        }
    }

    /**
     * Switches on or off the forwarding of signal measurements to the page; the change applies
     * from the next notifySignalQuality call.
     */
    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void doSignalQualityNotifications(boolean state) {
        mDoSignalQualityNotificationsToWebkit = state;
        Log.d(TAG, "notify_signal_quality to webkit = " + mDoSignalQualityNotificationsToWebkit);
    }

    /**
     * Returns the current player's audio track list as a string, or "[]" for an unknown id. Like
     * the other track getters and selectors below, it catches no exceptions, unlike the playback
     * methods.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getAudioTracks(String player_uuid) {
        String track_list = "[]";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_list;
        }

        track_list = player.getCurrentPlayer().getAudioTracks();
        return track_list;
    }

    /**
     * Not annotated for JavaScript; it gives native code the manager's result for
     * DEFAULT_PLAYER_UUID, which the other methods treat as possibly null.
     */
    @Override
    public MetaPlayer getAutoDefaultPlayer() {
        return playerManager.getPlayer(DEFAULT_PLAYER_UUID);
    }

    /**
     * Returns 0 both for an unknown id and when the read throws, so the page cannot tell either
     * case from a real position of 0.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public long getCurrentVideoPosition(String strUUID) {
        long position = 0;
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);

            if (metaPlayer != null) {
                position = metaPlayer.getCurrentPlayer().getCurrentVideoPosition();
            }
        } catch (Exception e) {
            Log.e(TAG, "get position exception!", e);
        }
        return position;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public long getDuration(String strUUID) {
        // Same scheme as the position getter: 0 for an unknown id or an exception.
        long duration = 0;
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);

            if (metaPlayer != null) {
                duration = metaPlayer.getCurrentPlayer().getDuration();
            }
        } catch (Exception e) {
            Log.e(TAG, "get duration exception!", e);
        }
        return duration;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPictureFormats(String strUUID) {
        // Preset to "[]" so that an unknown id or a throwing player both yield an empty list
        // string.
        String pictureFormats = "[]";
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null) {
                return pictureFormats;
            }

            pictureFormats = metaPlayer.getCurrentPlayer().getPictureFormats();
        } catch (Exception e) {
            Log.e(TAG, "get picture formats exception!", e);
        }

        return pictureFormats;
    }

    /**
     * Returns the version of the current player.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPlayerVersion(String strUUID) {
        // Two different fallbacks: "Unknown" for an unknown id, but this empty string if the
        // player throws.
        String version = "";
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return "Unknown";

            version = metaPlayer.getCurrentPlayer().getPlayerVersion();
        } catch (Exception e) {
            Log.e(TAG, "get version exception!", e);
        }
        return version;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getQualities(String strUUID) {
        String qualities = "[]";
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null) {
                return qualities;
            }

            qualities = metaPlayer.getCurrentPlayer().getQualities();
        } catch (Exception e) {
            Log.e(TAG, "get qualities exception!", e);
        }

        return qualities;
    }

    /**
     * Returns 0 both for an unknown id and on an exception, so a result of 0 does not show by
     * itself whether a player answered.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public int getQuality(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null) {
                return 0;
            }

            return metaPlayer.getCurrentPlayer().getQuality();
        } catch (Exception e) {
            Log.e(TAG, "get quality exception!", e);
        }

        return 0;
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSelectedAudioTrack(String player_uuid) {
        // Empty string for an unknown id; otherwise whatever id the current player reports.
        String track_id = "";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_id;
        }

        track_id = player.getCurrentPlayer().getSelectedAudioTrack();
        return track_id;
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSelectedSubtitleTrack(String player_uuid) {
        String track_id = "";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_id;
        }

        track_id = player.getCurrentPlayer().getSelectedSubtitleTrack();
        return track_id;
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSelectedTeletextTrack(String player_uuid) {
        String track_id = "";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_id;
        }

        track_id = player.getCurrentPlayer().getSelectedTeletextTrack();
        return track_id;
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSubtitleTracks(String player_uuid) {
        String track_list = "[]";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_list;
        }

        track_list = player.getCurrentPlayer().getSubtitleTracks();
        return track_list;
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getTeletextTracks(String player_uuid) {
        String track_list = "[]";
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return track_list;
        }

        track_list = player.getCurrentPlayer().getTeletextTracks();
        return track_list;
    }

    /**
     * Acts on the current player view rather than the player, and does nothing when either the
     * player or its view is missing.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void hide(String strUUID) {
        try {
            MetaPlayer player = playerManager.getPlayer(strUUID);
            if (player == null)
                return;

            MetaPlayerViewInterface metaPlayerView = player.getCurrentPlayerView();

            if (metaPlayerView == null) {
                return;
            }

            Log.i(TAG, "hide: " + metaPlayerView);

            metaPlayerView.hide();
        } catch (Exception e) {
            Log.e(TAG, "hide exception!", e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isPlaying(String strUUID) {
        // Stays false for an unknown id or an exception.
        boolean isPlaying = false;
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);

            if (metaPlayer != null) {
                isPlaying = metaPlayer.getCurrentPlayer().isPlaying();
            }
        } catch (Exception e) {
            Log.e(TAG, "is playing exception!", e);
        }
        return isPlaying;
    }

    /**
     * Sends the signal quality and strength measurements to the web app, if enabled.
     */
    @Override
    public void notifySignalQuality(final PlayerPerformanceMeasurement qualityStats, final PlayerPerformanceMeasurement strengthStats) {
        // Checked first, so that while notifications are off, no logging or JSON building happens.
        if (!mDoSignalQualityNotificationsToWebkit) {
            return;
        }
        Log.d(TAG, "notify_signal_quality to webkit q:" + qualityStats.getValue() + ", s:" + strengthStats.getValue());

        final JSONObject signalStats = new JSONObject();
        try {
            // Each measurement's own name is the key, so if both measurements had the same name,
            // the second put would replace the first.
            signalStats.put(qualityStats.getName(), qualityStats.getJsonObject());
            signalStats.put(strengthStats.getName(), strengthStats.getJsonObject());

            // JSONObject.quote turns the JSON text into a quoted, escaped string literal, so the
            // page function receives a string to parse, not an object; for example {"q":1} becomes
            // "{\"q\":1}".
            String jsonStr = JSONObject.quote(signalStats.toString());
            // Loading a javascript: URL runs the call inside the page, so
            // window.crossWalkPlayerQualityNotify has to be defined there.
            mAppView.load("javascript: window.crossWalkPlayerQualityNotify(" + jsonStr + ")", null);

        } catch (final Exception e) {
            Log.e(TAG, "Failed to create JSON", e);
        }

    }

    /**
     * Forwards to the current underlying player; an unknown id is ignored, and an exception is
     * only logged.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void pause(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            metaPlayer.getCurrentPlayer().pause();
        } catch (Exception e) {
            Log.e(TAG, "stop exception!", e);
        }
    }
    /**
     * Unlike pause and resume, this goes to the MetaPlayer itself, not its current player. It
     * passes the media URL, licence URL and metadata string unchanged, with null as the last
     * argument.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void play(String strUUID, String mediaUrl, String licenceUrl, String metaData) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            metaPlayer.play(mediaUrl, licenceUrl, metaData, null);
        } catch (Exception e) {
            Log.e(TAG, "play exception!", e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void resume(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            metaPlayer.getCurrentPlayer().resume();
        } catch (Exception e) {
            Log.e(TAG, "resume exception!", e);
        }
    }

    /**
     * The position is passed on as the page's string without parsing, so the current player
     * decides its format.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void seek(String strUUID, String strPosition) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);

            if (metaPlayer != null) {
                metaPlayer.getCurrentPlayer().seek(strPosition);
            }
        } catch (Exception e) {
            Log.e(TAG, "seek exception!", e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void selectAudioTrack(String player_uuid, String track_id) {
        // No-op for an unknown id; the track id goes to the current player unchecked.
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return;
        }

        player.getCurrentPlayer().selectAudioTrack(track_id);
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void selectSubtitleTrack(String player_uuid, String track_id) {
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return;
        }

        player.getCurrentPlayer().selectSubtitleTrack(track_id);
    }

    @Override
    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void selectTeletextTrack(String player_uuid, String track_id) {
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return;
        }

        player.getCurrentPlayer().selectTeletextTrack(track_id);
    }

    @android.webkit.JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void sendTTXPageCommand(String player_uuid, String json) {
        MetaPlayer player = playerManager.getPlayer(player_uuid);
        if (player == null) {
            return;
        }

        // The JSON string goes to the MetaPlayer itself, not to its current player, and is not
        // parsed here.
        player.sendTTXPageCommand(json);
    }

    /**
     * The integer goes straight to the current player; the overload with no value further down
     * calls the player's no-argument setter instead.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setPictureFormat(String strUUID, int pictureFormat) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null) {
                return;
            }

            metaPlayer.getCurrentPlayer().setPictureFormat(pictureFormat);
        } catch (Exception e) {
            Log.e(TAG, "set picture format exception!", e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setQuality(String strUUID, int quality) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            metaPlayer.getCurrentPlayer().setQuality(quality);
        } catch (Exception e) {
            Log.e(TAG, "set quality exception!", e);
        }
    }

    /**
     * Builds layout parameters with the same factory that creation uses and applies them to an
     * existing player, so a player can be moved or resized after it is created.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setRelativeLayout(String strUUID, int width, int height, boolean centerInParent, boolean centerHorizontal, boolean centerVertical, boolean alignLeft, boolean alignTop, boolean alignRight, boolean alignBottom) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;
            metaPlayer.setVideoPlayerContentLayout(PlayerViewFactory.initRelativeLayout(width, height, centerInParent, centerHorizontal, centerVertical, alignLeft, alignTop, alignRight, alignBottom));
        } catch (Exception e) {
            Log.e(TAG, "set relative layout exception!", e);
        }
    }

    /**
     * Counterpart of hide, with the same checks for a missing player or view.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void show(String strUUID) {
        try {
            MetaPlayer player = playerManager.getPlayer(strUUID);
            if (player == null)
                return;

            MetaPlayerViewInterface metaPlayerView = player.getCurrentPlayerView();

            if (metaPlayerView == null) {
                return;
            }

            Log.i(TAG, "show: " + metaPlayerView);

            metaPlayerView.show();
        } catch (Exception e) {
            Log.e(TAG, "show exception!", e);
        }
    }

    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void stop(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            // Stops through the MetaPlayer rather than its current player, and does not touch the
            // manager; only destroy removes a player from it.
            metaPlayer.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop exception!", e);
        }
    }

    /**
     * Overload with no format value that calls the current player's no-argument setPictureFormat;
     * its log message calls this the default.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setPictureFormat(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null) {
                return;
            }
            metaPlayer.getCurrentPlayer().setPictureFormat();
        } catch (Exception e) {
            Log.e(TAG, "set default picture format exception!", e);
        }
    }

    /**
     * Same pattern as the overload above, applied to quality.
     */
    @Override
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setQuality(String strUUID) {
        try {
            MetaPlayer metaPlayer = playerManager.getPlayer(strUUID);
            if (metaPlayer == null)
                return;

            metaPlayer.getCurrentPlayer().setQuality();
        } catch (Exception e) {
            Log.e(TAG, "set default quality exception!", e);
        }
    }
}
