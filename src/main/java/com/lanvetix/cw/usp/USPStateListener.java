package com.lanvetix.cw.usp;

/**
 * Told of the launcher's lifecycle transitions by USPState.
 */
public interface USPStateListener {
    void onUSPCreated();

    void onUSPStarted();

    void onUSPStopped();

    void onUSPDestroyed();

    void onUSPSuspended();

    /**
     * Sent just before onUSPResumed; listeners should insist on a fresh state for the given ms.
     */
    void onUSPPendingResume(int insistTimeout);

    void onUSPResumed();
}
