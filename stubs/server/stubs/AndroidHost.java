package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.IBinder;
import android.os.Looper;

import com.lanvetix.cw.launcher.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lanvetix.download_manager.service.DownloadManagerService;
import net.lanvetix.download_manager.service.DownloadService;

import org.beacon.inputsource.BEACONReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for what the Android system does around the launcher, on top of Robolectric: it
 * starts the services the launcher asks for, binds the download manager in this process, and
 * runs the main looper while the launcher's own threads work.
 */
public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId = 0;
    private static IBinder downloadManager;

    private AndroidHost() {
    }

    /** The box's TV input service, set by launch(). */
    public static TvInputManagerService tvInputService;

    /**
     * Creates, starts and resumes the launcher activity, on a box with the TV provider, the TV
     * input service and the vendor's input app.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        bindDownloadManager();
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        tvInputService = TvInputManagerService.publish();
        BEACONReceiver.start(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Binds the download manager service in this process, as Android binds a service of the same app. */
    public static DownloadService bindDownloadManager() {
        if (downloadManager == null) {
            Application app = RuntimeEnvironment.getApplication();
            downloadManager = Robolectric.buildService(DownloadManagerService.class).create().get().onBind(null);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadManagerService.class), downloadManager);
        }
        return DownloadService.Stub.asInterface(downloadManager);
    }

    /**
     * Writes the program's log to target/logcat.txt in logcat's `-v usec` layout, which the
     * stand-in logcat reads.
     */
    public static void captureLog() throws IOException {
        Path file = Path.of("target", "logcat.txt");
        PrintStream out = new PrintStream(new FileOutputStream(file.toFile(), false), true) {
            @Override
            public void println(String line) {
                // Robolectric writes "L/tag: message"; other lines (stack traces) stay as they are.
                if (line.length() < 2 || line.charAt(1) != '/') {
                    super.println(line);
                    return;
                }
                String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSSSSS"));
                super.println(String.format("%s %5d %5d %s %s", stamp, 1000, Thread.currentThread().getId(),
                        line.substring(0, 1), line.substring(2)));
            }
        };
        ShadowLog.stream = out;
    }

    /** Starts (or starts again) each service that was asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the requested services until the condition holds or time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }
}
