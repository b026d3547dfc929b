/*
 * Keeps the process-wide Application instance in a static field set in onCreate, so static helpers
 * can reach a context, lazily built preferences and device identifiers. The identifiers come from
 * different sources: a generated UUID persisted in the preferences, a system property, sysfs files
 * and Settings.Secure. Any static getter that goes through self needs onCreate to have run first.
 */
package com.lanvetix.cw.application;

import android.app.Application;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The launcher's application object: the process-wide context, the device identity and the
 * preferences.
 */
public class App extends Application {
    private static final String UUID_PREFS_KEY = "device_uuid";
    /**
     * Null until onCreate runs; getContext and getSelf return this field as it stands.
     */
    private static App self;
    private AppPreferences mAppPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }

    /**
     * The App itself, so receivers can tell broadcasts delivered to it from others.
     */
    public static Context getContext() {
        return self;
    }

    public static App getSelf() {
        return self;
    }

    /**
     * Synchronized so that two first callers on different threads cannot each build their own
     * AppPreferences.
     */
    public synchronized AppPreferences getAppPreferences() {
        if (mAppPreferences == null) {
            mAppPreferences = new AppPreferences(this);
        }
        return mAppPreferences;
    }

    /**
     * Made once and kept in the preferences, so it stays the same across starts.
     */
    public static synchronized String getUUID() {
        // The class-level lock makes the read-then-store one step, so concurrent first calls
        // cannot each generate and store a different UUID.
        AppPreferences prefs = self.getAppPreferences();
        String uuid = prefs.readString(UUID_PREFS_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.storeString(UUID_PREFS_KEY, uuid);
        }
        return uuid;
    }

    public static String getSerialNo() {
        return SystemProperties.get("ro.serialno", "");
    }

    public static String getWifiMac() {
        return readMacAddress("wlan0");
    }

    public static String getEthernetMac() {
        return readMacAddress("eth0");
    }

    /**
     * "" when it cannot be read.
     */
    public static String getAndroidSecureId() {
        try {
            String id = Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String readMacAddress(String networkInterface) {
        try {
            // Reads a file such as /sys/class/net/wlan0/address; trim drops the trailing newline,
            // and a missing interface yields "".
            return new String(Files.readAllBytes(Paths.get("/sys/class/net/" + networkInterface + "/address")),
                    StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
