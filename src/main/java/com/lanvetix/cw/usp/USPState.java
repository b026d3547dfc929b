package com.lanvetix.cw.usp;

import android.util.Log;

import com.lanvetix.android.logger.events.USPLogLauncherLifecycle;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher's lifecycle state. Several parties (the activity, the HDMI monitor, the update
 * dialogs) may suspend it: the first suspender suspends, the last one to resume resumes.
 */
public class USPState {
    private static final String TAG = "USPState";
    /**
     * How long listeners insist on a fresh state after a resume.
     */
    private static final int RESUME_INSIST_TIMEOUT_MS = 10000;

    private static USPState singleton;

    private final CopyOnWriteArrayList<USPStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<String> mSuspenders = new LinkedHashSet<>();
    private String mState = "initial";

    public static synchronized USPState singleton() {
        if (singleton == null) {
            singleton = new USPState();
        }
        return singleton;
    }

    public void addListener(USPStateListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public String getUSPState() {
        return mState;
    }

    private void setState(String state, String who) {
        mState = state;
        USPLogLauncherLifecycle.logState("USP state " + state, who, Log.INFO);
    }

    public synchronized void create() {
        setState("created", null);
        for (USPStateListener l : mListeners) l.onUSPCreated();
    }

    public synchronized void start() {
        setState("started", null);
        for (USPStateListener l : mListeners) l.onUSPStarted();
    }

    public synchronized void stop() {
        setState("stopped", null);
        for (USPStateListener l : mListeners) l.onUSPStopped();
    }

    public synchronized void destroy() {
        setState("destroyed", null);
        for (USPStateListener l : mListeners) l.onUSPDestroyed();
    }

    public synchronized void suspend(String who) {
        boolean first = mSuspenders.isEmpty();
        mSuspenders.add(who);
        if (!first) {
            USPLogLauncherLifecycle.logState("USP already suspended", who, Log.DEBUG);
            return;
        }
        setState("suspended", who);
        for (USPStateListener l : mListeners) l.onUSPSuspended();
    }

    /**
     * A resume by someone who never suspended, or while others still hold the suspension, only
     * drops that party.
     */
    public synchronized void resume(String who) {
        boolean wasSuspended = !mSuspenders.isEmpty();
        mSuspenders.remove(who);
        if (!wasSuspended) {
            setState("resumed", who);
            return;
        }
        if (!mSuspenders.isEmpty()) {
            USPLogLauncherLifecycle.logState("USP still suspended", String.join(",", mSuspenders), Log.DEBUG);
            return;
        }
        setState("resumed", who);
        for (USPStateListener l : mListeners) l.onUSPPendingResume(RESUME_INSIST_TIMEOUT_MS);
        for (USPStateListener l : mListeners) l.onUSPResumed();
    }
}
