package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanvetix.cw.launcher.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lanvetix.download_manager.service.DownloadManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for what the Android system does around the launcher, on top of Robolectric: it
 * starts the services the launcher asks for, binds the download manager in this process, and
 * runs the main looper while the launcher's own threads work.
 */
public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId = 0;

    private AndroidHost() {
    }

    /** Creates, starts and resumes the launcher activity. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadManagerService.class),
                Robolectric.buildService(DownloadManagerService.class).create().get().onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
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
