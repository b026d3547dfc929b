package com.lanvetix.android.ota_giec;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the update package on its own thread. A partial file is resumed with a Range request
 * (started over when the server sends the whole file); the listener hears when the file is whole.
 */
public class Download {
	private static final String TAG = "OTA_Download";
	private final DownloaderListener mListener;

	public Download(DownloaderListener listener) {
		mListener = listener;
	}

	public void startDownload(Context context, String fileName, String dirPath, String url, long expectedSize) {
		new Thread(() -> download(new File(dirPath, fileName), url, expectedSize), TAG).start();
	}

	private void download(File file, String url, long expectedSize) {
		long have = file.exists() ? file.length() : 0;
		Request.Builder request = new Request.Builder().url(url);
		if (have > 0) {
			request.header("Range", "bytes=" + have + "-");
		}
		try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
			if (!response.isSuccessful()) {
				Log.e(TAG, "Download of " + url + " failed: HTTP " + response.code());
				return;
			}
			boolean resumed = response.code() == 206;
			try (InputStream in = response.body().byteStream();
				 OutputStream out = new FileOutputStream(file, resumed)) {
				in.transferTo(out);
			}
			Log.i(TAG, "Downloaded " + file + ": " + file.length() + " of " + expectedSize + " bytes");
			mListener.isDownComplete();
		} catch (Exception e) {
			Log.e(TAG, "Download of " + url + " failed: " + e.getMessage());
		}
	}
}
