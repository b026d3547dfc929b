package com.lanvetix.cw.ota;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvetix.android.ota_server.OTA_Client;
import com.lanvetix.cw.launcher.Launcher;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AndroidHost;
import stubs.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class OtaInstallTest {

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndHandedToTheRecovery() throws Exception {
        OtaServer ota = new OtaServer();
        // The box's storage, and the rights the platform gives the launcher.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECOVERY");
        Launcher launcher = new Launcher("{\"ota\":{\"update_url\":\"" + ota.checkUrl() + "\",\"test_mode\":true}}").launch();
        assertTrue(launcher.awaitStarted());

        // Test mode: no question, the update starts at once.
        assertTrue(AndroidHost.runUntil(() -> logged("RebootUtils", "Installing update package"), 20000));
        assertTrue(ota.http.requests.stream().anyMatch(r -> r.path.equals("/ota/check") && r.query.contains("full_update=0")
                && r.query.contains("uuid=")));
        assertTrue(OTA_Client.is_md5_ok);
        assertArrayEquals(ota.updatePackage, Files.readAllBytes(OTA_Client.FILE_UPDATE.toPath()));

        // The vendor asks for the download again, and the package no longer matches its MD5.
        ShadowLog.clear();
        ota.md5 = "0123456789abcdef0123456789abcdef";
        OTA_Client.md5 = ota.md5;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.giec.ota_update.action.DOWNLOAD_AGAIN"));
        assertTrue(AndroidHost.runUntil(() -> logged("OTA_Client", "md5 ERROR!"), 10000));
        assertFalse(logged("RebootUtils", "Installing"));
        // A download asked for again finds the whole file and checks it again.
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.giec.system.backdoor.action.DOWNLOAD_UPDATE"));
        assertTrue(AndroidHost.runUntil(() -> logged("OTA_Client", "check file length completed")
                && logged("OTA_Client", "md5 ERROR!"), 10000));

        // The vendor's backdoor installs a given package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.giec.system.backdoor.action.INSTALL_UPDATE")
                .putExtra("package", "/cache/vendor.zip"));
        assertTrue(AndroidHost.runUntil(() -> logged("RebootUtils", "Installing update package /cache/vendor.zip"), 5000));
    }
}
