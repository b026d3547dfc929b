package com.lanvetix.android.ota_giec;

import android.content.Context;
import android.os.RecoverySystem;
import android.util.Log;

import java.io.File;

/**
 * Hands an update package to the recovery, which installs it on the next boot.
 */
public class RebootUtils {
	private static final String TAG = "RebootUtils";

	public static void rebootInstallPackage(Context context, File packageFile) {
		Log.i(TAG, "Installing update package " + packageFile);
		try {
			RecoverySystem.installPackage(context, packageFile);
		} catch (Exception e) {
			Log.e(TAG, "Cannot install " + packageFile + ": " + e);
		}
	}
}
