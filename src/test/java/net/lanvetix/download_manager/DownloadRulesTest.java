/*
 * Drives the download queue through DownloadService requests against a port-80 local server. Its
 * routes fail once with a 500, send a chunked body with no Content-Length, cut the first body
 * short, or send slowly. The test checks that each file ends complete in the cache's rules
 * directory. State is read back by file name from the queue's shared item list. A second test
 * sends a new DownloadTask and a parsed configuration's app list through a Parcel and reads them
 * back.
 */
package net.lanvetix.download_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.config.data.JSONConfigurationParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanvetix.download_manager.downloader.DownloadQueue;
import net.lanvetix.download_manager.model.DownloadBundle;
import net.lanvetix.download_manager.service.DownloadService;
import net.lanvetix.download_manager.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Returns the state of the queue's item with this file name, or -1 while no such item exists.
     * A wait condition can therefore poll before the request has been turned into an item.
     */
    private static int state(String file) {
        DownloadQueue.DownloadItem item = DownloadQueue.DownloadItems.findByFileName(file);
        return item == null ? -1 : item.state;
    }

    /** A resume given while a paused poll closes its connection is lost, so it is given as a poll begins. */
    private static void resumeAsAPollBegins(DownloadService service, StubHttpServer files) throws Exception {
        int polls = files.requests.size();
        // One more server request than at the call means a paused poll has just begun. Only then
        // is resume sent.
        assertTrue(AndroidHost.runUntil(() -> files.requests.size() > polls, 10000));
        service.sendRequest("resume", "");
    }

    @Test
    public void queueParsesRequestsRetriesServerErrorsFinishesWithoutAContentLengthAndKeepsCutAndStoppedFiles() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        AtomicInteger cuts = new AtomicInteger();
        byte[] data = "0123456789".repeat(100).getBytes();
        byte[] big = new byte[300_000];
        new Random(3).nextBytes(big);
        // The queue probes port 80 for any http:// URL, so the file server takes port 80.
        StubHttpServer files = new StubHttpServer(80)
                .route("/flaky/", request -> asked.incrementAndGet() == 1
                        ? new StubHttpServer.Response(500, "text/plain", "busy".getBytes())
                        : new StubHttpServer.Response(200, "application/octet-stream", data))
                .route("/stream/", request -> new StubHttpServer.Response(200, "application/octet-stream", data).chunked())
                .route("/cut/", request -> cuts.incrementAndGet() == 1
                        ? new StubHttpServer.Response(200, "application/octet-stream", big).cutAfter(150_000)
                        : new StubHttpServer.Response(200, "application/octet-stream", big).slowly(60))
                .route("/slow/", request -> new StubHttpServer.Response(200, "application/octet-stream", big).slowly(60))
                .start();
        try {
            DownloadService service = AndroidHost.bindDownloadManager();
            service.sendCommand("start_download_manager");
            // A request with an empty name returns -1, and one with an unknown name such as
            // "rewind" returns -2.
            assertEquals(-1, service.sendRequest("", ""));
            assertEquals(-2, service.sendRequest("rewind", "x"));

            // The directory may come first, and a server error is retried on the next pass.
            service.sendRequest("download", "dir:rules;http://127.0.0.1/flaky/a.bin");
            File flaky = new File(App.getContext().getCacheDir(), "rules/a.bin");
            assertTrue(AndroidHost.runUntil(() -> flaky.length() == data.length, 15000));
            // At least two requests show the 500 reply was retried instead of being saved as the
            // file.
            assertTrue(asked.get() >= 2);
            assertEquals(DownloadQueue.DownloadState.FINISHED, DownloadQueue.DownloadItems.findByFileName("a.bin").state);

            // Without a Content-Length the download is complete at the end of the body, and stays so.
            service.sendRequest("download", "http://127.0.0.1/stream/b.bin;dir:rules");
            assertTrue(AndroidHost.runUntil(() -> state("b.bin") == DownloadQueue.DownloadState.FINISHED, 15000));
            // After FINISHED the test runs two more seconds and the file must still be exactly
            // 1000 bytes. A finished item without a length is neither fetched again nor cut.
            AndroidHost.run(2000);
            assertEquals(data.length, new File(App.getContext().getCacheDir(), "rules/b.bin").length());
            // A query by requester "rules" must list both finished files.
            service.sendRequest("query", "requester;rules");
            assertTrue(service.fetchQueryResult(), service.fetchQueryResult().contains("a.bin") && service.fetchQueryResult().contains("b.bin"));

            // A body cut short is paused with what it has; resumed, it goes on from there.
            service.sendRequest("download", "http://127.0.0.1/cut/c.bin;dir:rules");
            // The first /cut/ reply stops after 150000 of the 300000 bytes and the item must wait
            // as PAUSED. The slow second reply serves the rest once resumed, and the byte compare
            // proves the two parts join with no gap or overlap.
            assertTrue(AndroidHost.runUntil(() -> state("c.bin") == DownloadQueue.DownloadState.PAUSED, 15000));
            resumeAsAPollBegins(service, files);
            assertTrue(AndroidHost.runUntil(() -> state("c.bin") == DownloadQueue.DownloadState.FINISHED, 20000));
            assertArrayEquals(big, Files.readAllBytes(new File(App.getContext().getCacheDir(), "rules/c.bin").toPath()));

            // A stopped download keeps its file while stopped, and resumed, goes on from there.
            service.sendRequest("download", "http://127.0.0.1/slow/d.bin;dir:rules");
            File slow = new File(App.getContext().getCacheDir(), "rules/d.bin");
            // More than 100000 bytes on disk means the stop lands in the middle of the transfer.
            assertTrue(AndroidHost.runUntil(() -> slow.length() > 100_000, 15000));
            service.sendRequest("stop", "");
            assertTrue(AndroidHost.runUntil(() -> state("d.bin") == DownloadQueue.DownloadState.STOPPED, 10000));
            long kept = slow.length();
            int polls = files.requests.size();
            // At least two more server requests must pass while stopped, and the length must not
            // change. So polls go on, but a stopped item writes nothing to its file.
            assertTrue(AndroidHost.runUntil(() -> files.requests.size() > polls + 1, 10000));
            assertEquals(kept, slow.length());
            resumeAsAPollBegins(service, files);
            assertTrue(AndroidHost.runUntil(() -> state("d.bin") == DownloadQueue.DownloadState.FINISHED, 20000));
            assertArrayEquals(big, Files.readAllBytes(slow.toPath()));
        } finally {
            files.stop();
        }
    }

    @Test
    public void aNewTaskAndTheAppsOfAConfigurationCrossAParcel() {
        Parcel parcel = Parcel.obtain();
        // A new DownloadTask is written and the parcel rewound before reading. The copy must come
        // back with a null percent, so an unset field stays unset through the round trip.
        new DownloadTask().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(DownloadTask.CREATOR.createFromParcel(parcel).percent);

        parcel = Parcel.obtain();
        // The parser's result is written to a parcel and read back through DownloadBundle.CREATOR.
        // The first entry's package id must survive the round trip.
        JSONConfigurationParser.JSONParser("{\"apps\":[{\"package_id\":\"com.example.app\"}]}").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("com.example.app", DownloadBundle.CREATOR.createFromParcel(parcel).getEntries().get(0).getPackageId());
    }
}
