package net.lanvetix.download_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.bridge.system.USPAppJsInterface;
import com.lanvetix.cw.launcher.Launcher;

import java.io.File;
import java.util.Random;

import net.lanvetix.download_manager.task.DownloadRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeDownloadTest {

    @Test
    public void webAppDownloadsPausesResumesRedownloadsAndDeletesThroughTheBridge() throws Exception {
        byte[] clip = new byte[300 * 1024];
        new Random(3).nextBytes(clip);
        // The download queue probes port 80 for any http:// URL, so the file server takes port 80.
        StubHttpServer files = new StubHttpServer(80).route("/media/",
                request -> new StubHttpServer.Response(200, "video/mp4", clip).slowly(60)).start();
        try {
            Launcher launcher = new Launcher("{}").launch();
            assertTrue(launcher.awaitStarted());
            USPAppJsInterface app = launcher.appInterface();
            String url = "http://127.0.0.1/media/clip.mp4";

            assertEquals("", app.getFileLocation());
            // An empty URL is refused by the queue, and its task keeps the registry in step.
            app.downloadFile("");
            assertTrue(AndroidHost.runUntil(() -> "ERROR".equals(app.downloadStatusNotification()), 10000));
            app.downloadFile(url);
            assertTrue(AndroidHost.runUntil(() -> app.downloadProgress() > 50, 20000));
            app.pauseDownload();
            assertTrue(AndroidHost.runUntil(() -> "PAUSED".equals(app.downloadStatusNotification()), 10000));
            // While paused, each poll skips the bytes it has (over a second on this link), reads a
            // chunk and sets PAUSED again as it closes; a resume given in that moment is
            // overwritten, so it is given as a poll begins.
            int polls = files.requests.size();
            assertTrue(AndroidHost.runUntil(() -> files.requests.size() > polls, 10000));
            app.resumeDownload();
            assertTrue(AndroidHost.runUntil(() -> "FINISHED".equals(app.downloadStatusNotification()), 30000));
            assertEquals(100.0f, app.downloadProgress(), 0.01);
            assertEquals("100.0%", app.downloadProgressStr());
            File saved = new File(app.getFileLocation());
            assertEquals(clip.length, saved.length());

            // The file is there already: the queue reports it instead of fetching it again.
            assertTrue(app.redownloadFile(url));
            assertTrue(AndroidHost.runUntil(() -> "File already exists!".equals(
                    DownloadRegistry.tasks.get(DownloadRegistry.tasks.size() - 1).message), 20000));
            AndroidHost.run(1500);
            app.deleteFile(url);
            assertTrue(AndroidHost.runUntil(() -> !saved.exists(), 10000));
        } finally {
            files.stop();
        }
    }
}
