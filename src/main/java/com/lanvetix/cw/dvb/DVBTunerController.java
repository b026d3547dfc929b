/*
 * Connects the web UI to an external DVB-C scanning service through broadcast intents. The three
 * scan parameters are int fields that are loaded from app preferences at construction and saved on
 * every setScanConfig. startScan stops the TIF player and then broadcasts a start request that
 * carries those fields. The controller is also a receiver, registered by the constructor: scan
 * status broadcasts drive a static state string (idle, requested, started) and become notify calls
 * on the app view's DVB JS interface, while CA menu and message broadcasts are only logged. The
 * static teletext helpers broadcast through the application context and need no instance.
 */
package com.lanvetix.cw.dvb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.bridge.system.USPDVBJsInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

/**
 * Implements the scan interface called from the web side and also receives the asynchronous
 * results of those calls; the two halves meet only through SCAN_CONTROLLER_STATE and the scan_*
 * fields.
 */
public class DVBTunerController extends BroadcastReceiver implements USP_DVBTunerControllerInterface {

    private static final String TAG = "DVBTunerController";
    /**
     * Gives access to the TIF player, which is stopped before a scan, and to the DVB JS interface,
     * which receives scan notifications; assigned once in the constructor.
     */
    private AppView mAppView;
    /**
     * Static so the static sendBroadcast helper can reach it. Each construction overwrites it, so
     * the activity of the most recently built controller sends the scan start and stop broadcasts.
     */
    private static MainActivity mMainActivity;

    /**
     * Preference keys for the three saved scan parameters; readScanConfig and storeScanConfig must
     * use the same keys for the values to survive restarts.
     */
    private static final String scan_frequency_property = "scan_frequency_property";
    private static final String scan_qam_property = "scan_qam_property";
    private static final String scan_symbolrate_property = "scan_symbolrate_property";

	/**
	 * Static, so every instance shares the scan state. It moves from IDLE to REQUESTED in
	 * startScan, from REQUESTED to STARTED on the first start, finish or failure event, and back
	 * to IDLE through resetScanToIdle. Its initial literal equals SCAN_IDLE.
	 */
	private static String SCAN_CONTROLLER_STATE="SCAN_IDLE";

    //Status values from TIF
    private static final String SCAN_START = "SCAN_START";
    /**
     * The status switch accepts both these short spellings and the -ED forms below, so either
     * naming from the scan service is handled the same way.
     */
    private static final String SCAN_FINISH = "SCAN_FINISH";
    private static final String SCAN_FAILURE = "SCAN_FAILURE";
    
    //Scan controller states and further status values
    private static final String SCAN_REQUESTED = "SCAN_REQUESTED";
	private static final String SCAN_IDLE = "SCAN_IDLE";
	private static final String SCAN_STARTED = "SCAN_STARTED";
	private static final String SCAN_FINISHED = "SCAN_FINISHED";
	/**
	 * Status that carries signal quality and strength extras; it is only logged and never changes
	 * the state.
	 */
	private static final String SCAN_DVBLIVE = "DVBLIVE";

    /**
     * In-memory copies of the scan parameters. getScanConfig reports them and startScan sends
     * them; they hold 0 only until readScanConfig runs in the constructor.
     */
    int scan_freq=0;
    int scan_symbolrate=0;
    int scan_qam=0;

    /**
     * Loads the saved scan parameters before registering, so any broadcast handled after
     * registration already sees them.
     */
    public DVBTunerController( MainActivity mainActivity, AppView appView) {
        mMainActivity = mainActivity;
        mAppView = appView;

        readScanConfig();

        //Receive scan status and CAS messages
        IntentFilter intentFilter = new IntentFilter();
        // Scan progress comes from the scan service; the two beacon actions carry CA menu replies
        // and CA on-screen messages, and onReceive routes all three.
        intentFilter.addAction("dvbc.scan.status");
        intentFilter.addAction("beacon.bm.cryptoguardmenu");
        intentFilter.addAction("beacon.bm.sms");
        // The two-argument registerReceiver delivers onReceive on the main thread.
        mainActivity.registerReceiver(this,intentFilter);
    }

    /**
     * Serialises the current in-memory values rather than reading preferences again; after
     * readScanConfig has used its fallbacks this gives scan_frequency 674, scan_qam 256 and
     * scan_symbolrate 6900. If put throws, the partly filled object is still returned.
     */
    @Override
    public String getScanConfig() {
        Log.i(TAG, "getScanConfig");

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("scan_frequency", scan_freq);
            jsonObj.put("scan_qam", scan_qam);
            jsonObj.put("scan_symbolrate", scan_symbolrate);
        } catch (Exception e) {
            Log.e(TAG, "getScanConfig: Unable to create JSON response", e);
        }
        return jsonObj.toString();
    }

    /**
     * Updates the fields first and then writes all three keys, so a later startScan or
     * getScanConfig sees the new values in the same session. There is no range check: any int,
     * including zero or a negative value, is stored and later sent unchanged.
     */
    @Override
    public void setScanConfig(int scanFreq, int scanQam, int scanSymbolRate) {
        // This needs to be persistent, so it is stored in the app preferences.
        Log.i(TAG, "setScanConfig");
        scan_freq = scanFreq;
        scan_qam = scanQam;
        scan_symbolrate = scanSymbolRate;
        storeScanConfig();
    }

    /**
     * Adds the current parameters to the scan request. Modulation is sent as a string, so a
     * scan_qam of 256 becomes "qam256" and 0 becomes "qam0"; frequency and symbol rate go as int
     * extras, and retune and network are always true.
     */
    private void ScanSingleFrequencyExample(Intent intent) {
        intent.putExtra("frequency",scan_freq);
        intent.putExtra("symbolrate",scan_symbolrate);
        intent.putExtra("modulation","qam" + scan_qam);
        intent.putExtra("retune",true);
        intent.putExtra("network", true);
    }

    /**
     * Asynchronous: always returns 0, and results arrive later as dvbc.scan.status broadcasts
     * handled in handle_tif_scan_status_action.
     */
    @Override
    public int startScan() {

		// A second call while still REQUESTED is allowed and just resends the request; the state
		// stays REQUESTED, so the web side still gets only one notify_scan_start.
		if (SCAN_CONTROLLER_STATE.equals(SCAN_REQUESTED))
			Log.w(TAG,"Scan already requested. Resending scan start request");
		
		// Set before sending, so the first status event is recognised as the reply to this request
		// and triggers notify_scan_start.
		SCAN_CONTROLLER_STATE=SCAN_REQUESTED;

        Log.i(TAG, "startScan");

        // Make sure that the tuner is free for the scan.
        try {
            // Frees the tuner for the scan. Any exception from this call chain, including a null
            // link, is logged and ignored, so the scan request is sent even if the player could
            // not be stopped.
            mAppView.getUSPPlayerInterface().getAutoDefaultPlayer().getTifPlayerInterface().stop();
            Log.i(TAG,"getTifPlayerInterface().stop() done.");
        } catch (Exception e) {
            Log.e(TAG, "getTifPlayerInterface().stop() failed.");
        }

        Intent scan_intent = new Intent();
        scan_intent.setAction("dvbc.start.scan");
        scan_intent.putExtra("mode","AUTO_SCAN");
        ScanSingleFrequencyExample(scan_intent);
        // Sent through the activity held in mMainActivity.
        sendBroadcast(scan_intent);

        // This returns immediately. The real status is read from the events received from: dvbc.scan.status
        return 0;
    }

    @Override
    public int stopScan() {
    	// The state is reset before sending, so a late start event is not taken as the start of a
    	// requested scan. A late finish or failure still reaches the JS side, because those cases
    	// do not check the state before notifying.
    	resetScanToIdle();
        Log.i(TAG, "stopScan");
        Intent scan_intent = new Intent();
        scan_intent.setAction("dvbc.stop.scan");
        sendBroadcast(scan_intent);
        return 0;
    }

    /**
     * Uses the application context, so static callers work even if no controller has been
     * constructed.
     */
    private static void sendBroadcastNoComponent(Intent intent) {
        App.getContext().sendBroadcast(intent);
    }

    /**
     * Requires that a controller has been constructed, since mMainActivity is set only in the
     * constructor.
     */
    private static void sendBroadcast(Intent intent) {
        mMainActivity.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs the whole intent, extras included, as an intent: URI.
        Log.d(TAG, "intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        String action = intent.getAction();
        // Broadcasts with no action are ignored; any other action falls through the switch with no
        // effect.
        if (action == null) return;
        switch (action) {
            case "dvbc.scan.status":
                handle_tif_scan_status_action(intent);
                break;
            case "beacon.bm.sms":
            case "beacon.bm.cryptoguardmenu":
                handle_cas_message_action(intent);
                break;
        }
    }
    /**
     * Turns one scan status broadcast into JS notifications. Progress and error both arrive as
     * string extras, and the controller state decides whether a start notification is still owed.
     */
    private void handle_tif_scan_status_action(Intent intent) {
        String status = intent.getStringExtra("status");
        String progress_value = intent.getStringExtra("progress");
        String error = intent.getStringExtra("error");

        // An error text attached to any status other than SCAN_FAILURE drops the whole event after
        // logging, so neither the state nor the JS side changes. With SCAN_FAILURE the error is
        // passed on below. An empty error string counts as no error.
        if (error != null && !error.isEmpty() && !SCAN_FAILURE.equals(status)) {
            Log.e(TAG, "DVB scan status error: " + error);
            return;
        }

        USPDVBJsInterface dvbJsInt = mAppView.getDvbJSInterface();
        // Events that arrive before the web side has created its interface are discarded, finish
        // and failure included. The state is left as it was, so it can remain REQUESTED or
        // STARTED.
        if (dvbJsInt == null) {
            Log.e(TAG, "DvbJSInterface NOT yet ready!");
            return;
        }

        // -1 marks missing or unreadable progress. Integer.valueOf throws NumberFormatException
        // for null and for text such as "abc", so "42" gives 42 while a missing extra leaves -1.
        int progress = -1;
        try {
            // progress is not always present
            progress = Integer.valueOf(progress_value);
        } catch (NumberFormatException e) {
            Log.e(TAG, "progress data is missing!");
        }

        // A null status does nothing beyond the progress parsing above.
        if (status != null) {
            switch (status) {
                case SCAN_START:
                case SCAN_STARTED:
                    Log.i(TAG, "received event: SCAN_STARTED");

                    //This is to force an SCAN_STARTED status if not yet started.
                    if (SCAN_CONTROLLER_STATE.equals(SCAN_REQUESTED))
                	{
                		// Only the first start-type event after a request notifies the web side.
                		// Later start events in the STARTED state, or any that arrive after
                		// stopScan has reset the state to IDLE, skip this step.
                		SCAN_CONTROLLER_STATE=SCAN_STARTED;
                		dvbJsInt.notify_scan_start();
                	}
                    // Scan has started successfully
                    if (progress > 0) {
                        dvbJsInt.notify_scan_progress(progress);
                    }
                    break;
                case SCAN_FINISH:
                case SCAN_FINISHED:
                    Log.i(TAG, "received event: SCAN_FINISHED");

                    //This is to force an SCAN_STARTED status if not yet started.
                    if (SCAN_CONTROLLER_STATE.equals(SCAN_REQUESTED))
                	{
                		// A finish with no earlier start event still produces notify_scan_start
                		// first, so the JS side always sees start, then progress, then merge.
                		SCAN_CONTROLLER_STATE=SCAN_STARTED;
                		dvbJsInt.notify_scan_start();
                	}

                    // Returning to IDLE here means a further start event is no longer counted as
                    // the answer to this request.
                    resetScanToIdle();
                    // Scan has finished successfully
                    dvbJsInt.notify_scan_progress(100);
                    dvbJsInt.notify_scan_merge();
                    break;
                case SCAN_FAILURE:
                    Log.i(TAG, "received event: SCAN_FAILURE, error: " + error);

                    //This is to force an SCAN_STARTED status if not yet started.
                    if (SCAN_CONTROLLER_STATE.equals(SCAN_REQUESTED))
                	{
                		SCAN_CONTROLLER_STATE=SCAN_STARTED;
                		dvbJsInt.notify_scan_start();
                	}
                    resetScanToIdle();
                    dvbJsInt.notify_scan_progress(100);
                    // error may be null or empty here, because the early return only filters
                    // errors on statuses other than failure.
                    dvbJsInt.notify_scan_error(error);
                    break;
                case SCAN_DVBLIVE:
                    // Signal values are int extras that default to -1, unlike progress, which
                    // arrives as a string extra.
                    int quality = intent.getIntExtra("quality",-1);
                    int strength = intent.getIntExtra("strength",-1);
                    Log.i(TAG, "received event:" + status + ", progress: " + progress + ", quality: " + quality + ", strength: " + strength);
                    break;
                default:
                    // Unknown statuses are logged at error level with the raw progress text.
                    Log.e(TAG, "received event:" + status + ", progress:" + progress_value + ", error:" + error);
                    break;
            }
        }
    }

    /**
     * Only logs CA data. Each sub-type reads its own set of extras, with missing ints defaulting
     * to 0, booleans to false and strings to null; nothing is passed to the JS side or stored, and
     * unknown sub-types do nothing.
     */
    private void handle_cas_message_action(Intent intent) {
        Exception e;
        switch (intent.getAction()) {
            case "beacon.bm.cryptoguardmenu":
                Log.d(TAG, "beacon.bm.cryptoguardmenu start");
                // Menu replies carry their sub-type in the "type" extra; if it is missing,
                // handling ends here.
                String type = intent.getStringExtra("type");
                if (type == null) return;
                Log.d(TAG, "=======================");
                Log.d(TAG, "=== Type : " + type);
                Log.d(TAG, "=======================");
                switch (type) {
                    case "change_pin":
                        try {
                            // For the PIN, lock and rating sub-types the only result read is the
                            // "ret" flag, which is false when absent.
                            boolean return_pin = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_pin);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee10) {
                            e = ee10;
                        }
                        break;
                    case "lock_without_pin":
                        try {
                            boolean return_lwp = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_lwp);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee11) {
                            e = ee11;
                        }
                        break;
                    case "change_maturity_level":
                        try {
                            boolean return_cml = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_cml);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee12) {
                            e = ee12;
                        }
                        break;
                    case "verify_pin":
                        try {
                            boolean return_vp = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_vp);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee13) {
                            e = ee13;
                        }
                        break;
                    case "toggle_strict_parental_rating":
                        try {
                            boolean return_tspr = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_tspr);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee14) {
                            e = ee14;
                        }
                        break;
                    case "get_maturity_level":
                        try {
                            boolean return_gml = intent.getBooleanExtra("ret", false);
                            // level defaults to 0 when absent, so in the log it cannot be told
                            // apart from a real level 0.
                            int level = intent.getIntExtra("level", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_gml);
                            Log.d(TAG, "=== Level : " + level);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee15) {
                            e = ee15;
                        }
                        break;
                    case "subscription":
                        try {
                            // Subscription data arrives as one string together with separate count
                            // and length ints, and all three are logged as received.
                            String s_data = intent.getStringExtra("cryptoguard_subscriptiondata");
                            int s_count = intent.getIntExtra("cryptoguard_subscriptioncount", 0);
                            int s_length = intent.getIntExtra("cryptoguard_subscriptionlength", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Subscription : \n" + s_data);
                            Log.d(TAG, "=== Count : " + s_count);
                            Log.d(TAG, "=== Length : " + s_length);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee) {
                            e = ee;
                        }
                        break;
                    case "unlock_using_pin":
                        try {
                            boolean return_uup = intent.getBooleanExtra("ret", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + return_uup);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee16) {
                            e = ee16;
                        }
                        break;
                    case "about_ca":
                        try {
                            String i_k_c_o = intent.getStringExtra("cryptoguard_info_card_version");
                            int i_k_c_o2 = intent.getIntExtra("cryptoguard_info_card_number", 0);
                            int i_s_i_i = intent.getIntExtra("cryptoguard_info_ird_number", 0);
                            int i_s_i_i2 = intent.getIntExtra("cryptoguard_info_ca_id", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Card Version : " + i_k_c_o);
                            Log.d(TAG, "=== Card Number : " + i_k_c_o2);
                            Log.d(TAG, "=== Ird Number : " + i_s_i_i);
                            // The CA id is logged in hex; for example 255 is shown as ff.
                            Log.d(TAG, "=== CA ID : " + Integer.toHexString(i_s_i_i2));
                            Log.d(TAG, "=======================");
                        } catch (Exception ee2) {
                            e = ee2;
                        }
                        break;
                    case "ppvevent":
                        try {
                            String p_e_d = intent.getStringExtra("cryptoguard_ppveventdata");
                            int p_e_c = intent.getIntExtra("cryptoguard_ppveventcount", 0);
                            int p_e_l = intent.getIntExtra("cryptoguard_ppveventlength", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== PPV Event : \n" + p_e_d);
                            Log.d(TAG, "=== Count : " + p_e_c);
                            Log.d(TAG, "=== Length : " + p_e_l);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee22) {
                            e = ee22;
                        }
                        break;
                }
                break;
            case "beacon.bm.sms":
                Log.d(TAG, "beacon.bm.cryptoguardmenu start");
                // Message broadcasts use the "msg_type" extra instead of "type"; if it is missing,
                // handling ends here.
                String type2 = intent.getStringExtra("msg_type");
                if (type2 == null) return;
                Log.d(TAG, "=======================");
                Log.d(TAG, "=== Type : " + type2);
                Log.d(TAG, "=======================");
                switch (type2) {
                    case "scroll_msg":
                        try {
                            // Position, duration, colours and speed are ints logged as received,
                            // with colours printed in decimal.
                            String text_sc = intent.getStringExtra("cryptoguard_msg_osd_text");
                            int y_sc = intent.getIntExtra("cryptoguard_msg_scroll_y", 0);
                            int duration_sc = intent.getIntExtra("cryptoguard_msg_scroll_duration", 0);
                            int f_c_sc = intent.getIntExtra("cryptoguard_msg_scroll_fontcolor", 0);
                            int b_c_sc = intent.getIntExtra("cryptoguard_msg_scroll_backcolor", 0);
                            int s_sc = intent.getIntExtra("cryptoguard_msg_scroll_scrollspeed", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_sc);
                            Log.d(TAG, "=== Y : " + y_sc);
                            Log.d(TAG, "=== Duration : " + duration_sc);
                            Log.d(TAG, "=== Font Color : " + f_c_sc);
                            Log.d(TAG, "=== Background Color : " + b_c_sc);
                            Log.d(TAG, "=== Scroll Speed : " + s_sc);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee3) {
                            e = ee3;
                        }
                        break;
                    case "osd_msg":
                        try {
                            String text_osd = intent.getStringExtra("cryptoguard_msg_osd_text");
                            int duration_osd = intent.getIntExtra("cryptoguard_msg_osd_duration", 0);
                            // getBooleanExtra returns a primitive that is boxed into Boolean here,
                            // so the value is never null.
                            Boolean global_osd = intent.getBooleanExtra("cryptoguard_msg_osd_globaltype", false);
                            int err_code_osd = intent.getIntExtra("cryptoguard_msg_osd_errcode", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_osd);
                            Log.d(TAG, "=== Duration : " + duration_osd);
                            Log.d(TAG, "=== GlobalType : " + global_osd);
                            Log.d(TAG, "=== ErrCode : " + err_code_osd);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee4) {
                            e = ee4;
                        }
                        break;
                    case "fingerprint_msg":
                        try {
                            String text_sfp = intent.getStringExtra("cryptoguard_msg_fingerprint_text");
                            int x_sfp = intent.getIntExtra("cryptoguard_msg_fingerprint_x", 0);
                            int y_sfp = intent.getIntExtra("cryptoguard_msg_fingerprint_y", 0);
                            int duration_sfp = intent.getIntExtra("cryptoguard_msg_fingerprint_duration", 0);
                            int f_c_sfp = intent.getIntExtra("cryptoguard_msg_fingerprint_fontcolor", 0);
                            int b_c_sfp = intent.getIntExtra("cryptoguard_msg_fingerprint_backcolor", 0);
                            Boolean fp_sfp = intent.getBooleanExtra("cryptoguard_msg_fingerprint_fptype", false);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_sfp);
                            Log.d(TAG, "=== X : " + x_sfp);
                            Log.d(TAG, "=== Y : " + y_sfp);
                            Log.d(TAG, "=== Duration : " + duration_sfp);
                            Log.d(TAG, "=== Font Color : " + f_c_sfp);
                            Log.d(TAG, "=== Background Color : " + b_c_sfp);
                            Log.d(TAG, "=== FP Type : " + fp_sfp);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee5) {
                            e = ee5;
                        }
                        break;
                    case "pin_msg":
                        try {
                            String text_pin = intent.getStringExtra("cryptoguard_msg_pin_text");
                            int duration_pin = intent.getIntExtra("cryptoguard_msg_pin_duration", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_pin);
                            Log.d(TAG, "=== Duration : " + duration_pin);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee6) {
                            e = ee6;
                        }
                        break;
                    case "forced_scroll_msg":
                        try {
                            // The forced variants read their own forced_* keys, so a forced
                            // message that carries only the non-forced keys logs null and zeros.
                            String text_fsc = intent.getStringExtra("cryptoguard_msg_scroll_forced_text");
                            int y_fsc = intent.getIntExtra("cryptoguard_msg_scroll_forced_y", 0);
                            int duration_fsc = intent.getIntExtra("cryptoguard_msg_scroll_forced_duration", 0);
                            int f_c_fsc = intent.getIntExtra("cryptoguard_msg_scroll_forced_fontcolor", 0);
                            int b_c_fsc = intent.getIntExtra("cryptoguard_msg_scroll_forced_backcolor", 0);
                            int s_fsc = intent.getIntExtra("cryptoguard_msg_scroll_forced_scrollspeed", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_fsc);
                            Log.d(TAG, "=== Y : " + y_fsc);
                            Log.d(TAG, "=== Duration : " + duration_fsc);
                            Log.d(TAG, "=== Font Color : " + f_c_fsc);
                            Log.d(TAG, "=== Background Color : " + b_c_fsc);
                            Log.d(TAG, "=== Scroll Speed : " + s_fsc);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee7) {
                            e = ee7;
                        }
                        break;
                    case "disp_msg":
                        try {
                            String text_dm = intent.getStringExtra("cryptoguard_msg_disp_text");
                            int duration_dm = intent.getIntExtra("cryptoguard_msg_disp_duration", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_dm);
                            Log.d(TAG, "=== Duration : " + duration_dm);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee8) {
                            e = ee8;
                        }
                        break;
                    case "forced_disp_msg":
                        try {
                            String text_fdm = intent.getStringExtra("cryptoguard_msg_disp_forced_text");
                            int duration_fdm = intent.getIntExtra("cryptoguard_msg_disp_forced_duration", 0);
                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text_fdm);
                            Log.d(TAG, "=== Duration : " + duration_fdm);
                            Log.d(TAG, "=======================");
                        } catch (Exception ee9) {
                            e = ee9;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Called from the constructor; 674, 256 and 6900 are the fallbacks passed to readInteger for
     * frequency, QAM and symbol rate.
     */
    private void readScanConfig() {
        scan_freq = App.getSelf().getAppPreferences().readInteger( scan_frequency_property, 674 );
        scan_qam = App.getSelf().getAppPreferences().readInteger( scan_qam_property, 256 );
        scan_symbolrate = App.getSelf().getAppPreferences().readInteger( scan_symbolrate_property, 6900 );
    }

    /**
     * Writes all three keys on every call, even when only one changed. It saves the current
     * fields, so it must be called after they are updated.
     */
    private void storeScanConfig() {
        App.getSelf().getAppPreferences().storeInteger( scan_frequency_property, scan_freq );
        App.getSelf().getAppPreferences().storeInteger( scan_qam_property, scan_qam );
        App.getSelf().getAppPreferences().storeInteger( scan_symbolrate_property, scan_symbolrate );
    }

    /**
     * Static and sent through the application context, so teletext control works without a
     * controller instance. Both teletext helpers use the same action and differ only in the extra
     * key, execution or page, so a receiver tells them apart by which extra is present.
     */
    public static void sendTelextMessage(int value) {
        Intent ttx_intent = new Intent();
        ttx_intent.setAction("beacon.bm.ttx");
        ttx_intent.putExtra("execution", value);
        sendBroadcastNoComponent(ttx_intent);

        Log.i(TAG, "TTX: " + value);
    }

    /**
     * Same action as sendTelextMessage, with the value stored under "page" instead of "execution".
     */
    public static void sendTelextPageMessage(int value) {
        Intent ttx_intent = new Intent();
        ttx_intent.setAction("beacon.bm.ttx");
        ttx_intent.putExtra("page", value);
        sendBroadcastNoComponent(ttx_intent);

        Log.i(TAG, "TTX: page " + value);
    }

	/**
	 * Only changes the shared state and sends nothing, unlike stopScan. stopScan and the finish
	 * and failure cases call it, and any later start event then skips the start notification.
	 */
	public void resetScanToIdle()
	{
		SCAN_CONTROLLER_STATE=SCAN_IDLE;
	}
}
