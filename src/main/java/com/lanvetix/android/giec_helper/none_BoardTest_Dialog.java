package com.lanvetix.android.giec_helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * none_BoardTest_Dialog tool, prompt a dialog to install the apk from USB stick,
 * when the USB has BoardTest.apk.
 *
 */
public final class none_BoardTest_Dialog extends AlertDialog {

 private static final String TAG = "none_BoardTest_Dialog";

 Context mContext;

 private File file_path = null;

 private boolean is_installing = false;
 

 // message for handler
 private static final int COMPLETED = 0; // install completed
 private Handler handler = new Handler() {
  // After received the install completed message
  public void handleMessage(Message msg) {
   int msg_what = msg.what;
   
   switch (msg_what) {
   case COMPLETED:
 
    break;
   default:
    break;
   }
  }
 };
 
 public none_BoardTest_Dialog(Context context, CharSequence message) {
  super(context);
  mContext = context;
  
  setCancelable(false);
  setTitle("BoardTest installer helper");
  setMessage(message);
  setButton(DialogInterface.BUTTON_POSITIVE, "OK",
    new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int which) {
      start_apk("com.example.boardtest");
     }
    });
  
  // get window attributes, modify it and assign back to DialogWindow
  WindowManager.LayoutParams lp = getWindow().getAttributes();
  lp.setTitle("BoardTest installer helper");
  getWindow().setAttributes(lp);
  
  is_installing = false;
  
  // set USB broadcast receiver, when detected usb,install bts tool if exist
  set_usb_receiver();
  if (check_usb_file()) {
   is_installing = true;
   new install_task().execute();
  }
 }
 
 // background install task
 public class install_task extends AsyncTask<Void, Void, Void> {

  @Override
  protected Void doInBackground(Void... params) {
   install_apk(file_path);
   return null;
  }
  
  // After execute 
  @Override
  protected void onPostExecute(Void result) {
   // the install apk may be valid apk or just rename BoardTest.apk 
   if (check_apk_exist("com.example.boardtest")) {
    mContext.unregisterReceiver(usbListener);
    start_apk("com.example.boardtest");
    none_BoardTest_Dialog.this.dismiss();
   }
   return;
  }
 }
 
 /***
  * if a apk exists
  * 
  * @param packageName
  * @return true if apk exists
  */
 private boolean check_apk_exist(String packageName) {
  PackageManager packageManager = mContext.getPackageManager();
  Intent intent = packageManager.getLaunchIntentForPackage(packageName);
  if (intent == null) {
   return false;
  } else {
   return true;
  }
 }
 
 /***
  * check if the USB stick contains BoardTest.apk
  * 
  * @return true if USB has BoardTest.apk
  */
 private boolean check_usb_file() {
  file_path = getFileName();
  if (file_path != null) {
   return true;
  } else {
   return false;
  }
 }
 
 private File getFileName() {
  File fileAll = null;
    try {
   File storageName = new File("/storage");
   if (!storageName.exists()) {
    Log.d("BoardTest", "/storage not exists---------------tester");
    return null;
   }else{
    Log.d("BoardTest", "/storage exists---------------tester");
   }

   File[] fa = storageName.listFiles();
   Log.d("BoardTest", "fa path---------------tester---" + fa[0].getName());
   for (File fc : fa) {
    Log.d("BoardTest", "test path---------------tester---" + fc);
    if (fc.isDirectory()) {
     fileAll = new File("/storage/" + fc.getName()
       + "/BoardTest.apk");
     if (fileAll.exists()) {
      Log.d("BoardTest", "BoardTest exists---------------tester");
      return fileAll;
     }
    }
   }
  } catch (Exception e) {
  }
  Log.d("BoardTest", "USB not insert---------------tester");
  return null;
 }
 
 /***
  * install the apk: through the package installer on play store builds, otherwise with pm install
  */
 private void install_apk(File file) {
 	if("true".equals(SystemProperties.get("ro.playstore"))){
 		dismiss();
 		// make implicit intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // add this FLAG in case we are to send a intent originating outside an activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // send the intent
        mContext.startActivity(intent);
    }else{
	    String[] cmd_chmod = {"chmod", "644", file.getPath()};
	    Runtime runtimeChmod = Runtime.getRuntime();
	    try {
	   runtimeChmod.exec(cmd_chmod);
	  } catch (IOException e) {
	   e.printStackTrace();
	  }
	
	  // use terminal cmd to install apk
	  String cmd[] = {"pm", "install", "-r", file.getPath()};
	  ProcessBuilder builder = new ProcessBuilder(cmd);
	  Process process = null;
	  StringBuilder successMsg = new StringBuilder();
	  StringBuilder errorMsg = new StringBuilder();
	  BufferedReader successResult = null;
	  BufferedReader errorResult = null;
	  try {
	   process = builder.start();
	   successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
	   errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	   String s;
	   while ((s = successResult.readLine()) != null) {
	    successMsg.append(s);
	   }
	   while ((s = errorResult.readLine()) != null) {
	    errorMsg.append(s);
	   }
	  } catch (IOException e) {
	   e.printStackTrace();
	  } catch (Exception e) {
	   e.printStackTrace();
	  } finally {
	   try {
	    if (successResult != null) {
	     successResult.close();
	    }
	    if (errorResult != null) {
	     errorResult.close();
	    }
	   } catch (IOException e) {
	    e.printStackTrace();
	   }
	   if (process != null) {
	    process.destroy();
	   }
	  }
	  Log.i("check_install_BoardTest", "successMsg: "+successMsg +", ErrorMsg: "+errorMsg);
 	}
  is_installing = false;
  return;
 }
 
 /***
  * usb receiver, deal with the usb message
  */
 private BroadcastReceiver usbListener = new BroadcastReceiver() {

  @Override
  public void onReceive(Context context, Intent intent) {
   // show action
   String action = intent.getAction();
   Log.i("BoardTest", "action: " + action+"----------tester");
   
   // check file
   Log.d("BoardTest", "check_usb_file:"+ check_usb_file()+", is_installing: "+ is_installing+"---------------------------tester----1");
   
   try {
	     Thread.currentThread();
		Thread.sleep(2000);
	} catch (InterruptedException e) { 
		e.printStackTrace();
	}//sleep for a while, and detect again
   Log.d("BoardTest", "check_usb_file:"+ check_usb_file()+", is_installing: "+ is_installing+"---------------------------tester");

   // prompt the dialog
   if (check_usb_file()) {
    if (!is_installing) {
     is_installing = true;
     Message msg = new Message();
     msg.what = 0;  
     handler.sendMessage(msg);  
     new install_task().execute();
    }
   }
  }
 };
 
 /***
  * set USB broadcast receiver, when detected usb,install bts tool if exist
  */
 private void set_usb_receiver() {
  IntentFilter intentFilter = new IntentFilter();
  intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
  intentFilter.addDataScheme("file");
  mContext.registerReceiver(usbListener, intentFilter);
 }
 
 public void start_apk(String PackageName) {
  Intent apk = null;
  apk = mContext.getPackageManager().getLaunchIntentForPackage(PackageName);
  Log.d("none_BoardTest_Dialog", "start_apk(com.example.boardtest);");
  if (apk != null) {
   try {
    apk.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(apk);
   } catch (ActivityNotFoundException ez) {
    Log.d("none_BoardTest_Dialog", ez.getMessage());
   }
  }
  Log.d("none_BoardTest_Dialog", "Cannot find com.example.boardtest! apk==null!");
 }

 @Override
 public void onStop() {
 }
}
