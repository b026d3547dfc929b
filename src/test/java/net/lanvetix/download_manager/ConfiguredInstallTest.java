/*
 * Launches with a two-entry app list served from a local HTTP server on port 80. The entry whose
 * md5 matches the served bytes must be downloaded into the cache, installed, and have its cached
 * APK removed. The other entry must be refused with an MD5 mismatch and have its file removed. The
 * package manager shadow is primed with archive info for both cache paths and an installed older
 * build. A helper thread plays the platform by installing the package once the installer logs its
 * install.
 */
package net.lanvetix.download_manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import net.lanvetix.download_manager.task.DownloadRegistry;
import net.lanvetix.download_manager.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AndroidHost;
import stubs.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class ConfiguredInstallTest {

    /**
     * Returns the first registry task with this URL, or null while the queue has made none. The
     * wait conditions check for null before reading the message.
     */
    private static DownloadTask task(String url) {
        return DownloadRegistry.tasks.stream().filter(t -> url.equals(t.url)).findFirst().orElse(null);
    }

    @Test
    public void appsOfTheConfigurationAreDownloadedCheckedAndInstalledAndAWrongMd5IsRefused() throws Exception {
        byte[] apk = "stand-in apk bytes".getBytes();
        // The hex digest is padded by %032x to 32 digits, so a digest with leading zero bits keeps
        // the length that a string compare needs.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // The download queue probes port 80 for any http:// URL, so the file server takes port 80.
        StubHttpServer files = new StubHttpServer(80).route("/apps/",
                request -> new StubHttpServer.Response(200, "application/vnd.android.package-archive", apk)).start();
        try {
            // Gives the data directory in the StatFs shadow 100000 blocks, of which 90000 are free
            // and 90000 available.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
            PackageManager pm = App.getContext().getPackageManager();
            File cache = new File(App.getContext().getCacheDir(), "cw");
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example.app";
            app.versionCode = 5;
            app.versionName = "1.0";
            // The archive info is keyed by the path where the download lands in the cache's "cw"
            // directory. Reading the downloaded app.apk therefore gives com.example.app at version
            // code 5 and name "1.0", the same as its configuration entry.
            shadowOf(pm).setPackageArchiveInfo(new File(cache, "app.apk").getPath(), app);
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            shadowOf(pm).setPackageArchiveInfo(new File(cache, "other.apk").getPath(), other);
            // An older build of the other app without a version name is installed.
            PackageInfo installedOther = new PackageInfo();
            installedOther.packageName = "com.example.other";
            // The installed other package has no version code or name set, unlike its
            // configuration entry at code 1 and "0.1".
            shadowOf(pm).installPackage(installedOther);

            String good = "http://127.0.0.1/apps/app.apk";
            String bad = "http://127.0.0.1/apps/other.apk";
            // The platform installs the package that a committed session wrote.
            Thread platform = new Thread(() -> {
                while (ShadowLog.getLogsForTag("DownloadManager.Installer").stream().noneMatch(l -> l.msg.startsWith("Install for"))) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                shadowOf(pm).installPackage(app);
            });
            platform.start();
            // The second argument is the app list. The test expects the first entry's md5 to match
            // and the second entry's md5 not to.
            new Launcher("{}", "[{\"package_id\":\"com.example.app\",\"package_url\":\"" + good + "\",\"version_code\":5,"
                    + "\"version_name\":\"1.0\",\"md5\":\"" + md5 + "\"},"
                    + "{\"package_id\":\"com.example.other\",\"package_url\":\"" + bad + "\",\"version_code\":1,"
                    + "\"version_name\":\"0.1\",\"md5\":\"00000000000000000000000000000000\"}]").launch();

            assertTrue(AndroidHost.runUntil(() -> task(good) != null && "Install successful for: app.apk".equals(task(good).message), 40000));
            // Once the install succeeds, the downloaded APK must already be gone from the cache.
            assertFalse(new File(cache, "app.apk").exists());

            assertTrue(AndroidHost.runUntil(() -> task(bad) != null && task(bad).message.startsWith("<Error>: MD5 does not match!"), 20000));
            assertFalse(new File(cache, "other.apk").exists());
        } finally {
            files.stop();
        }
    }
}
