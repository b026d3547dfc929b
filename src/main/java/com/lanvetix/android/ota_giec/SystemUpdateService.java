/*
 * Downloads a system update package into an "update" folder, checks its MD5 against the server
 * value held in OTA_Client, and hands the file to RebootUtils.rebootInstallPackage. onCreate
 * chooses the folder and registers a receiver for install and download actions. Each
 * onStartCommand posts MSG_SYSTEM_UPDATE, whose handler checks free space and calls download().
 * Completion posts MSG_DOWNLOAD_COMPLETED, and a matching MD5 broadcasts the install action back
 * to the receiver. The values it reads (file_size, md5, download_url, FILE_UPDATE) are
 * OTA_Client's static fields, shared with the update check.
 */
package com.lanvetix.android.ota_giec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.lanvetix.android.network.NetworkUtility;
import com.lanvetix.android.ota_server.OTA_Client;

import java.io.File;
import java.io.IOException;

import net.lanvetix.download_manager.verify.Md5Utils;

public class SystemUpdateService extends Service{
	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning reports whether an instance is alive.
	 */
	private static SystemUpdateService sInstance;

	private static final String TAG = "OTA_Client";
	private static final String UPDATE_PATH = "/sdcard/update.zip";
	private static final int MSG_SYSTEM_UPDATE = 1;
	private static final int MSG_DOWNLOAD_COMPLETED = 2;

	private Context mContext;
	private File updateOSTemp = null;
	private File path = null;
	private UpdateReceiver mUpdateReceiver;
	private File mDir;
	/**
	 * Reset before each handler-started download and set once a completion message carries
	 * FILE_UPDATE.
	 */
	private boolean mZipCompleted;

	public static boolean isRunning() {
		return (sInstance != null);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		Log.i(TAG, "onCreate");
		mContext = this;

		mUpdateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(
				"com.giec.live.action.INSTALL_SYSTEM_UPDATE");
		filter.addAction("com.giec.system.backdoor.action.INSTALL_UPDATE");
		filter.addAction("com.giec.system.backdoor.action.DOWNLOAD_UPDATE");
		filter.addAction("com.giec.ota_update.action.DOWNLOAD_AGAIN");
		// Only senders allowed to use the recovery themselves may ask for an install.
		registerReceiver(mUpdateReceiver, filter, "android.permission.RECOVERY", null);

		File root;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory();
		} else {
			root = getCacheDir();
		}
		String p = root.getAbsolutePath();
		// A mounted path containing "storage", for example "/storage/emulated/0", is swapped for
		// the app cache directory; any other root is kept as it is.
		if (p.contains("storage")) {
			p = getCacheDir()+"";
		} else {
			p = root+"";
		}
		path = new File(p);
		Log.d(TAG, "PATH:"+path.getAbsolutePath()+"");
		File dir = new File(path, "update");
		mDir = dir;
		dir.mkdirs();
		// Any leftover package is deleted, so a full-length file check in download() cannot pass
		// on a stale file.
		OTA_Client.FILE_UPDATE = new File(dir, "/update.zip");
		OTA_Client.FILE_UPDATE.delete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sInstance = null;
		unregisterReceiver(mUpdateReceiver);
		Log.i(TAG, "SystemUpdateService onDestroy()!!!");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateOSTemp = new File(path,"temp");
		Log.i(TAG, "updateOSTemp:"+ updateOSTemp.exists());
		// The marker is created when an install is requested, so finding it means a package was
		// already handed over; the plain files in the update folder are then removed, while
		// subfolders are kept.
		if (updateOSTemp.exists()) {
			updateOSTemp.delete();
			Log.i(TAG, "updateOSTemp delete ");
			if(mDir.exists()) {
				 for(File file : mDir.listFiles()){
					 if(file.isFile()){
				         file.delete();
					 }
				 }
			}
		}
		Message msg = mHandler.obtainMessage(MSG_SYSTEM_UPDATE);
		mHandler.sendMessage(msg);
		return START_STICKY;
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SYSTEM_UPDATE:
				long file_size = OTA_Client.file_size;
				long free = getDestFreeSpace();
				Log.d(TAG, "update size: " + file_size + ", free space: " + free);
				// For example, a 500 MB package with 400 MB free stops the service without
				// downloading.
				if (file_size > free) {
					Log.i(TAG, "update file exceeds free space of external storage.");
					stopSelf();
					return;
				}
				mZipCompleted = false;
				Log.i(TAG, "start to download, zip completed: " + mZipCompleted);
				download();
				break;
			case MSG_DOWNLOAD_COMPLETED:
				// A message whose obj is some other file does not set the flag, so the MD5 check
				// is skipped.
				if (OTA_Client.FILE_UPDATE.equals(msg.obj)){
					mZipCompleted = true;
				}
				if (mZipCompleted){
					String md5_file = null;
					Log.i(TAG, "mZipCompleted = "+ mZipCompleted);
					try {
						// On any exception md5_file stays null, which falls through to the error
						// branch below.
						md5_file = Md5Utils.computeMd5(OTA_Client.FILE_UPDATE);
						Log.i(TAG, "md5_file = "+md5_file);
						Log.i(TAG, "md5 from server = "+ OTA_Client.md5);
					} catch (Exception e) {
						Log.i(TAG, "md5 IOException");
					}
					
					// The comparison ignores case, so upper- and lower-case hex digests match; on
					// a mismatch nothing is retried here, and DOWNLOAD_AGAIN restarts the
					// download.
					if(md5_file != null && md5_file.equalsIgnoreCase(OTA_Client.md5)){
						Log.d(TAG, "sendBroadcast NOTIFICATION_CLIENT_FILE_COMPLETED");
						OTA_Client.is_md5_ok = true;
						Intent it = new Intent("com.giec.live.action.INSTALL_SYSTEM_UPDATE");
						sendBroadcast(it);
					}else{
						Log.e(TAG, "md5 ERROR!");
					}
				}
				break;
			}
		}
	};

	private Download download = null;

	private void download() {
		// When offline, it returns without a download or a completion message.
		if (!NetworkUtility.isOnline(mContext)) {
			return;
		}
		Log.i(TAG, "start to download update file: " + OTA_Client.download_url);
		try {
			// An existing file whose length equals the expected size skips the network; a zero
			// length never counts, even when file_size is 0.
			if ((OTA_Client.FILE_UPDATE.length() != 0) && (OTA_Client.FILE_UPDATE.length() == OTA_Client.file_size)){
				Log.i(TAG, "check file length completed");
				Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED, OTA_Client.FILE_UPDATE);
				mHandler.sendMessage(msg);
				return;
			}
			Log.i(TAG, "START Download");
			DownloaderListener listener = new DownloaderListener() {
				public void isDownComplete() {
					Log.d(TAG, "file download is complete");
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED, OTA_Client.FILE_UPDATE);
					mHandler.sendMessage(msg);
				}
			};
			download = new Download(listener);
			download.startDownload(mContext, OTA_Client.FILE_UPDATE.getName(), mDir.getAbsolutePath(), OTA_Client.download_url, OTA_Client.file_size);
			Runtime.getRuntime().exec(new String[] {"chmod", "-R", "755", mDir.getAbsolutePath()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private long getDestFreeSpace() {
		StatFs fs = new StatFs(mDir.getAbsolutePath());
		// Both factors are ints, so they are multiplied as a double: 1,000,000 blocks of 4096
		// bytes gives 4,096,000,000, which is past the int range.
		return (long) ((double) fs.getAvailableBlocks() * fs.getBlockSize());
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkUtility.isOnline(context);
	}

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.giec.live.action.INSTALL_SYSTEM_UPDATE".equals(intent
					.getAction())) {
				Log.d(TAG, "=== install update file: "+ OTA_Client.FILE_UPDATE.getAbsolutePath());
				try {
					Log.d(TAG, "CREATE TEMP FILE");
					// The marker is what makes the next onStartCommand clear the update folder.
					updateOSTemp.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				File file = new File("/sdcard/.preinstall_done");
				if (file.exists()) {
					try {
						file.delete();
					} catch (SecurityException e) {
						Log.e(TAG, "SecurityException: Unable to delete file /sdcard/.preinstall_done");
					}
				}
				
				RebootUtils.rebootInstallPackage(context,
						OTA_Client.FILE_UPDATE);
			} else if ("com.giec.system.backdoor.action.INSTALL_UPDATE"
					.equals(intent.getAction())) {
				// The "package" extra overrides UPDATE_PATH.
				String path = intent.getStringExtra("package");
				File file;
				if (path != null) {
					file = new File(path);
				} else {
					file = new File(UPDATE_PATH);
				}

				Log.i(TAG, "=== install update: " + path);
				RebootUtils.rebootInstallPackage(context, file);
			} else if ("com.giec.system.backdoor.action.DOWNLOAD_UPDATE"
					.equals(intent.getAction())) {
				// This path skips the free-space check and does not reset mZipCompleted.
				download();
			}else if ("com.giec.ota_update.action.DOWNLOAD_AGAIN".equals(intent
					.getAction())) {
				Log.i(TAG, "MD5 checking is wrong! download file again! ");
				// The file is deleted and the download restarted through MSG_SYSTEM_UPDATE, which
				// checks free space again.
				OTA_Client.FILE_UPDATE.delete();
				OTA_Client.FILE_UPDATE = new File(mDir, "/update.zip");
				Message msg = mHandler.obtainMessage(MSG_SYSTEM_UPDATE);
				mHandler.sendMessage(msg);
			}
		}
	}

}
