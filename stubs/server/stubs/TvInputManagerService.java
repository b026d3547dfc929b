package stubs;

import android.content.ContentUris;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.beacon.inputsource.BEACONReceiver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the system's TV input service ("tv_input"), which TvInputManager and TvView talk
 * to, with the vendor's DVB-C input behind it. It answers the calls a TvView makes: a session per
 * view, tuning a channel of the TV provider (reporting the tracks of the channel's stream, then
 * video, or audio only for a radio channel, and telling the input app, which sends the signal
 * readings and CAS messages), track selection and the input's private commands. Calls it has no
 * use for get the type's default answer.
 */
public class TvInputManagerService implements InvocationHandler {
    private static final class Session {
        final ITvInputClient client;
        final int seq;

        Session(ITvInputClient client, int seq) {
            this.client = client;
            this.seq = seq;
        }
    }

    private final Map<IBinder, Session> sessions = new HashMap<>();
    /** The last private command per action, e.g. "TTX_SETPAGE" with its Bundle. */
    public final Map<String, Bundle> privateCommands = new HashMap<>();

    /** Publishes the service under "tv_input" for the process's TvInputManager. */
    public static TvInputManagerService publish() {
        TvInputManagerService service = new TvInputManagerService();
        ITvInputManager binder = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[] {ITvInputManager.class}, service);
        ShadowServiceManager.addBinderService("tv_input", ITvInputManager.class, binder);
        return service;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Session session = args != null && args.length > 0 && args[0] instanceof IBinder ? sessions.get(args[0]) : null;
        switch (method.getName()) {
            case "getTvInputList":
                return new ArrayList<>();
            case "createSession":
                IBinder token = new Binder();
                sessions.put(token, new Session((ITvInputClient) args[0], (int) args[4]));
                ((ITvInputClient) args[0]).onSessionCreated((String) args[1], token, null, (int) args[4]);
                return null;
            case "releaseSession":
                sessions.remove(args[0]);
                return null;
            case "tune":
                tune(session, (Uri) args[1]);
                return null;
            case "selectTrack":
                session.client.onTrackSelected((int) args[1], (String) args[2], session.seq);
                return null;
            case "sendAppPrivateCommand":
                privateCommands.put((String) args[1], (Bundle) args[2]);
                return null;
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }
    }

    private static void addTracks(List<TvTrackInfo> tracks, int type, String prefix, JSONArray languages) throws Exception {
        for (int i = 0; i < languages.length(); i++) {
            tracks.add(new TvTrackInfo.Builder(type, prefix + i).setLanguage(languages.getString(i)).build());
        }
    }

    private void tune(Session session, Uri channelUri) throws Exception {
        JSONObject channel = BEACONReceiver.running().channel(ContentUris.parseId(channelUri));
        if (channel == null) {
            session.client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING, session.seq);
            return;
        }
        List<TvTrackInfo> tracks = new ArrayList<>();
        addTracks(tracks, TvTrackInfo.TYPE_AUDIO, "audio-", channel.getJSONArray("audio"));
        addTracks(tracks, TvTrackInfo.TYPE_SUBTITLE, "subtitle-", channel.getJSONArray("subtitles"));
        session.client.onChannelRetuned(channelUri, session.seq);
        session.client.onTracksChanged(tracks, session.seq);
        if ("SERVICE_TYPE_AUDIO".equals(channel.getString("type"))) {
            session.client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY, session.seq);
        } else {
            session.client.onVideoAvailable(session.seq);
        }
        BEACONReceiver.running().tuned(channel);
    }
}
