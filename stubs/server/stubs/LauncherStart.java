package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.USPFramework;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start (see README): the stand-in servers on 127.0.0.1, the launcher pointed at the
 * configuration stand-in, then Robolectric as the Android host runs the launcher for
 * -Dstart.seconds (default 20); then the program's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /** Debian's RabbitMQ scripts re-run themselves through su, so they get PATH without the stand-ins of stubs/bin. */
    private static ProcessBuilder broker(String... command) {
        ProcessBuilder process = new ProcessBuilder(command);
        process.environment().put("PATH", System.getenv("PATH").replace(new java.io.File("stubs/bin").getAbsolutePath() + ":", ""));
        return process;
    }

    @Test
    public void run() throws Exception {
        AndroidHost.captureLog();
        // The launcher fixes these two ports: NTP on 123 and the HTTPS health check on 443.
        SntpServer sntp = new SntpServer(123);
        StubHttpServer health = new StubHttpServer(443, Tls.serverContext()).route("/healthcheck",
                request -> StubHttpServer.Response.json("{\"ip_address\":\"" + request.remoteAddress + "\"}")).start();
        System.setProperty("cw.http_targets", "localhost");
        // Files the web app downloads; the download queue always reaches http:// hosts on port 80.
        StubHttpServer files = new StubHttpServer(80).file("/files/", StubHttpServer.data("webapp/index.html"), "text/html", Map.of()).start();
        StubHttpServer streams = new StubHttpServer().directory("/stream/", StubHttpServer.data("stream")).start();
        StubHttpServer webApp = new StubHttpServer().file("/", StubHttpServer.data("webapp/index.html"), "text/html", Map.of()).start();
        StubHttpServer collector = new StubHttpServer().route("/logs", request -> new StubHttpServer.Response(204, "text/plain", new byte[0])).start();
        StubHttpServer checkConfig = new StubHttpServer().route("/check_config",
                request -> StubHttpServer.Response.json("{\"configuration\":{\"log_lvl\":\"I\"}}")).start();
        // With -Dstart.messaging=true: the realtime server stand-in and this machine's RabbitMQ broker.
        boolean messaging = Boolean.getBoolean("start.messaging");
        RealtimeServer realtime = messaging ? new RealtimeServer() : null;
        if (messaging && broker("rabbitmqctl", "-q", "status").start().waitFor() != 0) {
            broker("rabbitmq-server", "-detached").inheritIO().start().waitFor();
            // The node answers only some seconds after -detached returns.
            for (int i = 0; i < 60 && broker("rabbitmqctl", "-q", "await_startup").start().waitFor() != 0; i++) {
                Thread.sleep(2000);
            }
        }
        OtaServer ota = new OtaServer();
        // The box: its storage, and the permissions the platform gives the launcher, a platform app.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        StubHttpServer configuration = new StubHttpServer().file("/check_advanced_config",
                StubHttpServer.data("configuration.json"), "application/json",
                Map.of("webapp", webApp.url(""), "collector", collector.url(""), "checkconfig", checkConfig.url(""),
                        "messaging", String.valueOf(messaging), "realtime", messaging ? realtime.url() : "",
                        "ota", ota.checkUrl())).start();

        USP_ConfigurationService.setAdvancedConfigURL_Keystore(configuration.url("/check_advanced_config"));
        MainActivity activity = AndroidHost.launch().get();
        AndroidHost.run(Long.getLong("start.seconds", 20) * 1000);

        System.out.println(new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("target", "logcat.txt"))));
        System.out.println("START: the log collector received " + collector.requests.size() + " lines");
        System.out.println("START: the web app stand-in served " + webApp.requests + " for " + USPFramework.getWebkitAppUrl()
                + "; the AppView last loaded " + shadowOf((android.webkit.WebView) activity.findViewById(com.lanvetix.cw.R.id.activity_webview)).getLastLoadedUrl());
        System.out.println("START: streams for the players at " + streams.url("/stream/") + " (dash/manifest.mpd, hls/index.m3u8, ss/Manifest, clip.mp4)");
        if (realtime != null) {
            System.out.println("START: devices registered with the realtime server: " + realtime.registered.keySet());
            realtime.stop();
        }
        System.out.println("START: the OTA server answered " + ota.http.requests.size() + " requests");
        configuration.stop();
        ota.http.stop();
        streams.stop();
        webApp.stop();
        health.stop();
        files.stop();
        collector.stop();
        checkConfig.stop();
        sntp.stop();
    }
}
