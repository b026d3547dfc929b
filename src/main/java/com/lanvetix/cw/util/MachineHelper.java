/*
 * Reads android.os.Build fields by reflection into a JSON list, and judges root and emulator by
 * fixed checks: the build tags and a list of su locations for root, and the fingerprint, hardware,
 * model and product text for an emulator. isRootedOrEmulator is true when either check is.
 */
package com.lanvetix.cw.util;

import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the device says about itself: its build properties, and whether it is rooted or an
 * emulator.
 */
public class MachineHelper {
    /**
     * Places checked for an su binary or Superuser.apk; any one that exists counts as rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk"};

    /**
     * Every Build field, as [{"prop_name": "MODEL", "value": "..."}, ...].
     */
    public static String getFullBuildPropsExperimental() {
        JSONArray props = new JSONArray();
        for (Field field : Build.class.getFields()) {
            // getFields returns only public fields; of those, only static String ones are kept, so
            // instance fields and non-String constants are left out.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    // String.valueOf turns a null field into "null"; a field that fails to read is
                    // left out.
                    props.put(new JSONObject().put("prop_name", field.getName()).put("value", String.valueOf(field.get(null))));
                } catch (Exception ignored) {
                }
            }
        }
        return props.toString();
    }

    public static boolean isDeviceRooted() {
        // Builds signed with test keys count as rooted without any file being checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static boolean isRootedOrEmulator() {
        return isDeviceRooted() || isDeviceEmulator();
    }
}
