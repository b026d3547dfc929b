/*
 * Exercises the launcher's system screens: the offline network activity, the screensaver
 * countdown, the power menu's D-pad handling, and the board-test installer dialog. Shell commands
 * are observed through shellCommands, which other tests in the package share. Much of the code
 * under test acts later on the main looper or on another thread. So most checks either idle the
 * looper or poll the command log with a deadline.
 */
package com.lanvetix.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.policy.PhoneWindow;
import com.lanvetix.android.giec_helper.none_BoardTest_Dialog;
import com.lanvetix.android.network.NetworkActivity;
import com.lanvetix.cw.R;
import com.lanvetix.cw.launcher.Launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemViewsTest {

    /** What the shell stand-ins recorded. */
    static List<String> shellCommands() throws Exception {
        Path log = Path.of("target", "stubs-bin.log");
        // A missing log means no command has run yet, so an empty list is returned instead of an
        // exception.
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    @Test
    public void theNetworkActivityWarnsWhileOfflineAndClosesWhenTheNetworkIsBack() {
        // The network is taken down before the activity is built, so its setup already sees no
        // connection.
        Launcher.connectivity(false);
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The network connection is lost. Please check your cable or Wi-Fi.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Restoring connectivity closes the dialog and finishes the activity without any looper
        // idling in between.
        Launcher.connectivity(true);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreensaverCountsDownAndHidesItsMessageAtTheEnd() throws Exception {
        // 600000 ms is a ten-minute screen-off timeout.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        ScreenDreamService dream = Robolectric.buildService(ScreenDreamService.class).create().get();
        // The dream's window, which the system attaches before the dream starts.
        Field window = android.service.dreams.DreamService.class.getDeclaredField("mWindow");
        // mWindow is a private field of DreamService, so reflection needs setAccessible first.
        window.setAccessible(true);
        window.set(dream, new PhoneWindow(dream));
        dream.onDreamingStarted();
        TextView message = dream.findViewById(R.id.timeout_message);
        // The pattern accepts 20 to 29 seconds after 2 s. With 28 s more (30 s in all) the message
        // is hidden, so the countdown runs about 30 s from the start of dreaming.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(message.getText().toString(), message.getText().toString().matches("The screen turns off in 2\\d seconds"));
        shadowOf(Looper.getMainLooper()).idleFor(28, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, message.getVisibility());
        // Then the device goes to sleep.
        assertTrue(Launcher.logged("STBLifecycle", "Dream timeout, putting the device to sleep"));

        // Without a system user (no screen-off timeout) the dream shows nothing.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        // With Integer.MAX_VALUE as the timeout, the dream shows no countdown view, which
        // findViewById reports as null.
        ScreenDreamService idle = Robolectric.buildService(ScreenDreamService.class).create().get();
        window.set(idle, new PhoneWindow(idle));
        idle.onDreamingStarted();
        assertNull(idle.findViewById(R.id.timeout_message));
    }

    @Test
    public void thePowerMenuMovesItsSelectionWithTheDpadAndRebootsOnCentre() throws Exception {
        // A TV box has no touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // A plain Activity is enough to host the menu view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PowerView menu = new PowerView(activity, null);
        // Focus is needed for requestFocus to succeed and for key events to reach the menu.
        menu.setFocusable(true);
        activity.setContentView(menu);
        // Idling lets the RecyclerView lay out its children before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        menu.requestFocus();
        TextView off = ((RecyclerView) menu).getChildAt(0).findViewById(R.id.title);
        assertEquals("Power off", off.getText().toString());
        int selected = activity.getColor(R.color.settings_label_selected);
        // The first item starts selected and is drawn in the selected label colour.
        assertEquals(selected, off.getCurrentTextColor());

        // A true result means the menu consumed the key and moved the selection to index 1.
        assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        shadowOf(Looper.getMainLooper()).idle();
        TextView reboot = menu.getChildAt(1).findViewById(R.id.title);
        assertEquals(selected, reboot.getCurrentTextColor());
        // The earlier item returns to the normal label colour when selection moves away.
        assertEquals(activity.getColor(R.color.settings_label), ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        // Right at the end is not taken.
        assertFalse(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));

        // The command count before the key press marks where the new command will appear.
        int before = shellCommands().size();
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The reboot command is not waited for.
        long end = System.currentTimeMillis() + 5000;
        // The loop polls every 50 ms until a new line appears or the 5 s deadline passes.
        while (shellCommands().size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // get(before) is the first command logged after the key press.
        assertEquals("reboot", shellCommands().get(before).trim());
    }

    @Test
    public void theBoardTestFromAMountedStickIsInstalledAndStarted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The fixed path lies under /storage, so hadStorage records whether /storage must be
        // removed afterwards.
        File stick = new File("/storage/stand-in-usb");
        boolean hadStorage = new File("/storage").exists();
        try {
            none_BoardTest_Dialog dialog = new none_BoardTest_Dialog(activity, "Insert the BoardTest stick");
            // The dialog is shown before the mount broadcast, which it is expected to react to.
            dialog.show();
            // The stick is mounted with the test app on it.
            stick.mkdirs();
            File apk = new File(stick, "BoardTest.apk");
            // Only the file's presence and its permissions are checked, not its content.
            Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
            // The mount intent's data URI is the stick's directory, and the apk is looked up
            // inside it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
            shadowOf(Looper.getMainLooper()).idle();
            long end = System.currentTimeMillis() + 10000;
            // The loop waits up to 10 s for the exact command "pm install -r" followed by the apk
            // path.
            while (!shellCommands().contains("pm install -r " + apk) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Made readable for the installer, not writable by others.
            assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
            // The platform installs it.
            ComponentName boardTest = new ComponentName("com.example.boardtest", "com.example.boardtest.MainActivity");
            // Adding the activity with a MAIN/LAUNCHER filter makes the package resolvable as a
            // launchable app.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(boardTest);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(boardTest,
                    new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
            end = System.currentTimeMillis() + 10000;
            Intent started = null;
            // Each round idles the main looper, because the launch is posted there after the
            // install finishes.
            while (started == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            assertEquals(boardTest, started.getComponent());
            assertFalse(dialog.isShowing());
        } finally {
            new File(stick, "BoardTest.apk").delete();
            stick.delete();
            if (!hadStorage) {
                new File("/storage").delete();
            }
        }
    }
}
