package net.lanvetix.download_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.services.DownloadManagerConnection;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanvetix.download_manager.callback.DownloadCallback;
import net.lanvetix.download_manager.request.DownloadRequest;
import net.lanvetix.download_manager.service.DownloadManagerService;
import net.lanvetix.download_manager.service.DownloadService;
import net.lanvetix.download_manager.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    /** What a caller of the download manager hears, in order. */
    static class Heard implements DownloadCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile DownloadTask last;
        @Override public void onCancel(DownloadTask task) { last = task; events.add("cancel:" + task.message); }
        @Override public void onFailure(DownloadTask task) { last = task; events.add("failure:" + task.message); }
        @Override public void onProgress(DownloadTask task) { last = task; events.add("progress:" + task.message); }
        @Override public void onSuccess(DownloadTask task) { last = task; events.add("success:" + task.message); }
        boolean heard(String event) { return events.stream().anyMatch(e -> e.startsWith(event)); }
    }

    @Test
    public void downloadsIntoTheCacheWithProgressPauseResumeQueryMd5AndDeletes() throws Exception {
        // A size whose percentage is not exact in float: its last chunk gives 99.99999 %.
        byte[] movie = new byte[819217];
        new Random(7).nextBytes(movie);
        // The queue probes port 80 for any http:// URL, so the file server takes port 80.
        StubHttpServer files = new StubHttpServer(80).route("/files/",
                request -> new StubHttpServer.Response(200, "application/octet-stream", movie).slowly(60)).start();
        try {
            // The queue's unsynchronized lazy instance is made first: the service's worker and its
            // first command would race to make it, and two queues give two items the same id.
            DownloadManagerService.manager.getInstance();
            DownloadService service = AndroidHost.bindDownloadManager();
            // A refused URL (no file name) is marked ERROR, and the queue goes on to the next file.
            Heard refused = new Heard();
            DownloadManagerConnection.DownloadRequestExecute(new DownloadRequest("http://127.0.0.1/files/", "tests"), refused);
            assertTrue(AndroidHost.runUntil(() -> refused.heard("failure:"), 10000));
            Heard heard = new Heard();
            DownloadRequest request = new DownloadRequest("http://127.0.0.1/files/movie.bin", "tests");
            DownloadManagerConnection.DownloadRequestExecute(request, heard);

            File saved = new File(App.getContext().getCacheDir(), "tests/movie.bin");
            assertTrue(AndroidHost.runUntil(() -> heard.heard("progress:Download Progress") && saved.length() > 200_000, 20000));
            assertEquals(request.getTaskId(), heard.last.taskId);
            DownloadManagerConnection.PauseDownload();
            assertTrue(AndroidHost.runUntil(() -> heard.heard("progress:Download paused"), 10000));
            // A resume given while a paused poll closes its connection is overwritten by PAUSED;
            // it is given as a poll begins, while it skips the bytes it has (over a second here).
            int polls = files.requests.size();
            assertTrue(AndroidHost.runUntil(() -> files.requests.size() > polls, 10000));
            DownloadManagerConnection.ResumeDownload();
            assertTrue(AndroidHost.runUntil(() -> heard.heard("success:"), 30000));

            assertArrayEquals(movie, Files.readAllBytes(saved.toPath()));
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(movie)));
            assertEquals(md5, heard.last.md5);
            assertTrue(files.requests.size() >= 2);

            service.sendRequest("query", "name;movie.bin");
            assertTrue(service.fetchQueryResult(), service.fetchQueryResult().contains("movie.bin, state: FINISHED"));

            DownloadManagerConnection.DeleteDownloadedFile("http://127.0.0.1/files/movie.bin", "tests");
            assertTrue(AndroidHost.runUntil(() -> !saved.exists(), 5000));
            File other = new File(App.getContext().getCacheDir(), "tests/other.bin");
            Files.write(other.toPath(), movie);
            DownloadManagerConnection.DeleteAllDownloadedFiles("tests");
            assertTrue(AndroidHost.runUntil(() -> !other.exists(), 5000));
            assertFalse(heard.heard("failure:"));
        } finally {
            files.stop();
        }
    }
}
