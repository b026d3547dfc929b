/*
 * Sets system properties, storage stats and memory info before the launcher finishes starting,
 * then checks what the app bridge reports about the device. The player bridge is also expected to
 * expose these system methods.
 */
package com.lanvetix.cw.bridge.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.player.USPPlayerJS;
import com.lanvetix.cw.launcher.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoBridgeTest {

    @Test
    public void bridgesReportTheDevice() throws Exception {
        SystemProperties.set("ro.vendor.ms.incremental", "20261201");
        SystemProperties.set("ro.sdmc.hw.model", "BOX-4K");
        // The stats are 1000 blocks with 250 free and 250 available. At 4096 bytes per block,
        // total is 1000 * 4096 and used is (1000 - 250) * 4096, or 750 * 4096.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        Launcher launcher = new Launcher("{}").launch();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2048 MiB total and 512 MiB free are set before awaitStarted, so the bridge reads these
        // values.
        memory.totalMem = 2048L * 1048576;
        memory.availMem = 512L * 1048576;
        shadowOf((ActivityManager) launcher.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(launcher.awaitStarted());
        USPAppJsInterface app = launcher.appInterface();

        JSONObject disk = new JSONObject(app.getFileSystemInfo());
        assertEquals(1000L * 4096, disk.getLong("total"));
        assertEquals(750L * 4096, disk.getLong("used"));
        JSONObject ram = new JSONObject(app.getMemoryInfo());
        assertEquals(2048, ram.getInt("total"));
        // Memory is reported in MiB: used = 2048 - 512 = 1536.
        assertEquals(1536, ram.getInt("used"));
        assertEquals("20261201", app.getFirmwareVersion());
        assertEquals("BOX-4K", app.getModelCode());
        JSONObject screen = new JSONObject(app.getScreenSize());
        assertTrue(screen.getInt("width") > 0 && screen.getInt("height") > 0);
        assertEquals(Build.VERSION.RELEASE, app.getSystemVersion());
        assertEquals(App.getUUID(), app.getUUID());
        assertEquals(3385, app.getUSPFrameworkBuildNumber());
        assertEquals("v2.3-1-2683fc09-supernova_atv", app.getUSPFrameworkVersion());
        assertEquals("Android", app.getVersion());
        // getSomeBuildProps returns a fixed selection of 8 entries.
        assertEquals(8, new JSONArray(app.getSomeBuildProps()).length());
        JSONArray all = new JSONArray(app.getFullBuildProps());
        // Each entry in the full list is an object with prop_name and value, here checked for
        // MODEL.
        assertTrue(all.toString().contains("{\"prop_name\":\"MODEL\",\"value\":\"" + Build.MODEL + "\"}"));
        // Under the test runtime the device is reported as neither rooted nor an emulator.
        assertFalse(app.isDeviceRooted());
        assertFalse(app.isDeviceEmulator());
        assertFalse(app.isRootedOrEmulator());
        assertEquals("brightstar_atv_prd", app.getFlavor());
        assertTrue(app.isATV());
        // The system methods are on the player bridge too.
        assertEquals("BOX-4K", ((USPPlayerJS) launcher.playerInterface()).getModelCode());
    }
}
