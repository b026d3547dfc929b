package com.lanvetix.cw.players.meta;

import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.webapp.AppView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The players of one bridge, by id. JS calls arrive on the WebView's bridge thread, while views
 * may only be made on the UI thread: creating and destroying run there and are waited for.
 */
public class MetaPlayerManager {
    private static final String TAG = "MetaPlayerManager";
    private final MainActivity mMainActivity;
    private final AppView mAppView;
    private final Map<String, MetaPlayer> mPlayers = new ConcurrentHashMap<>();

    public MetaPlayerManager(MainActivity mainActivity, AppView appView) {
        mMainActivity = mainActivity;
        mAppView = appView;
    }

    private <T> T onUiThread(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        if (Looper.getMainLooper().isCurrentThread()) {
            task.run();
        } else {
            mMainActivity.runOnUiThread(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null id gets a new random one.
     */
    public MetaPlayer create(String playerId, RelativeLayout.LayoutParams layout) {
        String id = playerId != null ? playerId : UUID.randomUUID().toString();
        MetaPlayer player = onUiThread(() -> new MetaPlayer(id, mMainActivity, mAppView, layout));
        MetaPlayer previous = mPlayers.put(id, player);
        if (previous != null) {
            onUiThread(() -> { previous.release(); return null; });
        }
        Log.i(TAG, "Created player " + id);
        return player;
    }

    /** Null for an unknown id. */
    public MetaPlayer getPlayer(String playerId) {
        return playerId == null ? null : mPlayers.get(playerId);
    }

    public void destroy(String playerId) {
        MetaPlayer player = mPlayers.remove(playerId);
        if (player != null) {
            onUiThread(() -> { player.release(); return null; });
            Log.i(TAG, "Destroyed player " + playerId);
        }
    }
}
