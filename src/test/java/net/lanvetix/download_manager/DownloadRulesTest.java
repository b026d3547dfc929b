package net.lanvetix.download_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.application.App;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanvetix.download_manager.downloader.DownloadQueue;
import net.lanvetix.download_manager.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void queueParsesRequestsRetriesServerErrorsAndNeverFinishesWithoutAContentLength() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        byte[] data = "0123456789".repeat(100).getBytes();
        // The queue probes port 80 for any http:// URL, so the file server takes port 80.
        StubHttpServer files = new StubHttpServer(80)
                .route("/flaky/", request -> asked.incrementAndGet() == 1
                        ? new StubHttpServer.Response(500, "text/plain", "busy".getBytes())
                        : new StubHttpServer.Response(200, "application/octet-stream", data))
                .route("/stream/", request -> new StubHttpServer.Response(200, "application/octet-stream", data).chunked())
                .start();
        try {
            DownloadService service = AndroidHost.bindDownloadManager();
            service.sendCommand("start_download_manager");
            assertEquals(-1, service.sendRequest("", ""));
            assertEquals(-2, service.sendRequest("rewind", "x"));

            // The directory may come first, and a server error is retried on the next pass.
            service.sendRequest("download", "dir:rules;http://127.0.0.1/flaky/a.bin");
            File flaky = new File(App.getContext().getCacheDir(), "rules/a.bin");
            assertTrue(AndroidHost.runUntil(() -> flaky.length() == data.length, 15000));
            assertTrue(asked.get() >= 2);
            assertEquals(DownloadQueue.DownloadState.FINISHED, DownloadQueue.DownloadItems.findByFileName("a.bin").state);

            // Without a Content-Length the progress never reaches 100: the item never finishes.
            service.sendRequest("download", "http://127.0.0.1/stream/b.bin;dir:rules");
            AndroidHost.run(4000);
            assertFalse(DownloadQueue.DownloadItems.findByFileName("b.bin").state == DownloadQueue.DownloadState.FINISHED);
            assertEquals(DownloadQueue.DownloadState.PAUSED, service.sendRequest("state", ""));
        } finally {
            files.stop();
        }
    }
}
