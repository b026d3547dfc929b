/*
 * Tells whether a package is installed by asking the package manager for its info.
 */
package com.lanvetix.cw.util;

import android.content.pm.PackageManager;

import com.lanvetix.cw.application.App;

public class PackageManagement {

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra data; NameNotFoundException is the not-installed answer.
            App.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
