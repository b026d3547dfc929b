package stubs;

import static org.robolectric.Shadows.shadowOf;

import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): the stand-in servers on 127.0.0.1, the launcher pointed at the
 * configuration stand-in, then Robolectric as the Android host runs the launcher for
 * -Dstart.seconds (default 20) and the program's log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The launcher fixes these two ports: NTP on 123 and the HTTPS health check on 443.
        SntpServer sntp = new SntpServer(123);
        StubHttpServer health = new StubHttpServer(443, Tls.serverContext()).route("/healthcheck",
                request -> StubHttpServer.Response.json("{\"ip_address\":\"" + request.remoteAddress + "\"}")).start();
        System.setProperty("cw.http_targets", "localhost");
        StubHttpServer webApp = new StubHttpServer().file("/", StubHttpServer.data("webapp/index.html"), "text/html", Map.of()).start();
        StubHttpServer configuration = new StubHttpServer().file("/check_advanced_config",
                StubHttpServer.data("configuration.json"), "application/json",
                Map.of("webapp", webApp.url(""), "collector", "", "checkconfig", "")).start();

        USP_ConfigurationService.setAdvancedConfigURL_Keystore(configuration.url("/check_advanced_config"));
        MainActivity activity = AndroidHost.launch().get();
        AndroidHost.run(Long.getLong("start.seconds", 20) * 1000);

        System.out.println("START: the AppView loaded " + shadowOf((android.webkit.WebView) activity.findViewById(com.lanvetix.cw.R.id.activity_webview)).getLastLoadedUrl());
        configuration.stop();
        webApp.stop();
        health.stop();
        sntp.stop();
    }
}
