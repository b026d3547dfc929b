package com.lanvetix.android.ota_giec;

/**
 * Told when a Download has the whole file.
 */
public interface DownloaderListener {
	void isDownComplete();
}
