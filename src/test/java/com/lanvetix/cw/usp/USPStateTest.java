/*
 * Checks the listener calls USPState makes across a life cycle in which two callers suspend it.
 * Only the first suspend notifies listeners. Only the release by the last suspender brings a
 * pending resume with 10000 and then resumed. The recorder is registered twice, and each call must
 * still be recorded once.
 */
package com.lanvetix.cw.usp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USPStateTest {

    /**
     * Records each callback as a short string so that the whole sequence can be compared in one
     * assertion.
     */
    static class Recorder implements USPStateListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onUSPCreated() { calls.add("created"); }
        @Override public void onUSPStarted() { calls.add("started"); }
        @Override public void onUSPStopped() { calls.add("stopped"); }
        @Override public void onUSPDestroyed() { calls.add("destroyed"); }
        @Override public void onUSPSuspended() { calls.add("suspended"); }
        @Override public void onUSPPendingResume(int insist) { calls.add("pending " + insist); }
        @Override public void onUSPResumed() { calls.add("resumed"); }
    }

    @Test
    public void firstSuspenderSuspendsAndLastReleaseResumes() {
        USPState state = new USPState();
        Recorder recorder = new Recorder();
        state.addListener(recorder);
        state.addListener(recorder);

        state.create();
        state.start();
        // This resume comes before any suspend, and the expected list shows it causes no callback.
        state.resume("MainActivity");
        state.suspend("MainActivity");
        state.suspend("StbMonitor");
        assertEquals("suspended", state.getUSPState());
        // MainActivity's release must not resume while StbMonitor still holds the suspend.
        state.resume("MainActivity");
        assertEquals("suspended", state.getUSPState());
        state.resume("StbMonitor");
        state.stop();
        state.destroy();

        assertEquals(List.of("created", "started", "suspended", "pending 10000", "resumed", "stopped", "destroyed"),
                recorder.calls);
        assertEquals("destroyed", state.getUSPState());
    }
}
