/*
 * Bridges a web UI and a conditional-access service that runs in another app, with broadcasts in
 * both directions. Each request method builds an intent with a "camenu" extra naming the operation
 * and broadcasts it through the activity. Replies arrive on two actions, pass through onReceive
 * into handle_cas_message_action, and then either call a JavaScript function in the AppView or
 * build a CryptoguardMessage for USPCASJsInterface. Card details and the subscription list are
 * cached in fields as replies come in, so getInfo and getSubscriptionInfo return their defaults
 * until the matching reply has been handled.
 */
package com.lanvetix.cw.dvb.cas.cryptoguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanvetix.cw.bridge.system.USPCASJsInterface;
import com.lanvetix.cw.dvb.cas.USP_CASControllerInterface;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the requests and receives the replies in one object, so each instance needs a live
 * MainActivity to register against and to broadcast through.
 */
@SuppressWarnings("unused")
public class CryptoguardCASController extends BroadcastReceiver implements USP_CASControllerInterface {
    private static final String TAG = "CGCASController";

    private final static String SCAN_START = "SCAN_START";
    private final static String SCAN_STARTED = "SCAN_STARTED";
    private final static String SCAN_FAILURE = "SCAN_FAILURE";
    private final static String SCAN_FINISH = "SCAN_FINISH";
    private final static String SCAN_FINISHED = "SCAN_FINISHED";

    /**
     * Used for registering this receiver and for every outgoing broadcast.
     */
    private MainActivity mMainActivity;
    /**
     * Target of the JavaScript calls that report menu results such as PIN changes and channel
     * unlocks.
     */
    private AppView mAppView;
    /**
     * Receives the on-screen messages built from the message action; menu replies never reach it.
     */
    private final USPCASJsInterface uspcasJsInterface;

    /**
     * Keeps the raw subscription text from the last reply. The parsed copy in mJsonSubscriptions
     * is what callers read.
     */
    String casSubscriptions = "";
    /**
     * Starts as an empty array, so getSubscriptionInfo returns "[]" before any subscription reply.
     * Each parse replaces it with a new array rather than appending.
     */
    private JSONArray mJsonSubscriptions = new JSONArray();
    /**
     * These four fields stay at their defaults until an "about_ca" reply is handled, and getInfo
     * reports whatever they hold at call time.
     */
    String card_version = "";
    String card_number = "";
    int ird_number = 0;
    int ca_id = 0;


    /**
     * Registers before sending the two startup requests, so a reply that comes back at once
     * already finds the receiver in place.
     */
    public CryptoguardCASController(MainActivity mainActivity, AppView appView, USPCASJsInterface uspcasJsInterface) {
        mMainActivity = mainActivity;
        mAppView = appView;
        this.uspcasJsInterface = uspcasJsInterface;
        // Both actions go to the same receiver, and onReceive sends both to one handler that
        // switches on the action again.
        IntentFilter uspStartFilter = new IntentFilter();
        uspStartFilter.addAction("beacon.bm.cryptoguardmenu");
        uspStartFilter.addAction("beacon.bm.sms");
        // Only the privileged DVB input app that holds the tuner hardware may report CAS results.
        mainActivity.registerReceiver(this, uspStartFilter, "android.permission.TV_INPUT_HARDWARE", null);
        // The card-info request is answered as type "about_ca" and the subscription request as
        // type "subscription". Both answers come back asynchronously, not before this constructor
        // returns.
        acquireInfoFromCAS();
        sendSubscriptionIntent();
    }

    /**
     * Fills the intent through setupRequestInfoMessage and then broadcasts it. The reply fills
     * card_version, card_number, ird_number and ca_id.
     */
    private void acquireInfoFromCAS() {
        Intent intent = new Intent();
        setupRequestInfoMessage(intent);
        sendBroadcast(intent);
    }

    /**
     * Turns whitespace-separated text into JSON rows. For the line "S1 X1 00000001" the three
     * cells become {"subscription":"S1","expire_date":"X1","subscription_code":"00000001"}. A line
     * that starts with whitespace yields an empty first cell, which shifts every column by one. A
     * null argument throws at the replace call after the list has already been reset, so the list
     * is left empty.
     */
    private void constructJsonSubscriptionsData(String sub) {
        // Resetting first means a reply with no usable rows clears the old list instead of leaving
        // stale entries behind.
        mJsonSubscriptions = new JSONArray();
        // Removes the header words before splitting, so the header line is less likely to reach
        // three cells and be taken as a row.
        sub = sub.replace("Expire date", "");
        String[] lines = sub.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split("\\s+");
            // Lines with fewer than three cells, blank lines included, are skipped without
            // logging.
            if (cells.length < 3) continue;
            try {
                // Rows whose third cell is exactly "00000000" are left out of the list.
                if (!cells[2].equals("00000000")) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("subscription", cells[0]);
                    jobj.put("expire_date", cells[1]);
                    jobj.put("subscription_code", cells[2]);
                    mJsonSubscriptions.put(jobj);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not construct JSON subscriptions array: " + e.getLocalizedMessage());
            }
        }
        Log.d(TAG, "[ Subscriptions ]: " + mJsonSubscriptions.toString());
    }


    /**
     * Menu replies mostly report to the page at once. Message replies set msg, and msg is handed
     * on once after the inner switch. msg stays null for an unknown type, for a pin message, or
     * when building threw, and then nothing is handed on.
     */
    private void handle_cas_message_action(Intent intent) {

        CryptoguardMessage msg = null;
        String intent_action = intent.getAction();

        switch (intent_action) {
            case "beacon.bm.cryptoguardmenu":

                Log.d(TAG, intent_action + " start");

                String type = intent.getStringExtra("type");
                // A reply without a "type" extra is dropped before any logging or UI call.
                if (type == null) return;

                Log.d(TAG, "=======================");
                Log.d(TAG, "=== Type : " + type);
                Log.d(TAG, "=======================");

                switch (type) {

                    case "change_pin": {
                        try {

                            // A missing "ret" extra reads as false, so the page hears a denial
                            // rather than nothing.
                            Boolean ret = intent.getBooleanExtra("ret", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");


                            if (ret) {
                                mAppView.load("javascript: window.changePinAccepted()", null);
                            } else {
                                mAppView.load("javascript: window.changePinDenied()", null);
                            }

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "change_maturity_level": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");


                            if (ret) {
                                mAppView.load("javascript: window.changeMaturityRatingAccepted()", null);
                            } else {
                                mAppView.load("javascript: window.changeMaturityRatingLevelDenied()", null);
                            }

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "get_maturity_level": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);
                            // A missing "level" extra reads as 0, and the page is told 0.
                            int level = intent.getIntExtra("level", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=== Level : " + level);
                            Log.d(TAG, "=======================");


                            // The int goes straight into the script text. Level 12 gives
                            // "javascript: window.notifyMaturityLevel(12)".
                            mAppView.load("javascript: window.notifyMaturityLevel(" + level + ")", null);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "about_ca": {
                        try {

                            card_version = intent.getStringExtra("cryptoguard_info_card_version");
                            // Pads the number with zeros to eleven digits: 12345 becomes
                            // "00000012345". A missing extra gives "00000000000".
                            card_number = String.format("%011d", intent.getIntExtra("cryptoguard_info_card_number", 0));
                            ird_number = intent.getIntExtra("cryptoguard_info_ird_number", 0);
                            // Logged in hex but kept as an int, so getInfo reports it in decimal.
                            ca_id = intent.getIntExtra("cryptoguard_info_ca_id", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Card Version : " + card_version);
                            Log.d(TAG, "=== Card Number : " + card_number);
                            Log.d(TAG, "=== Ird Number : " + ird_number);
                            Log.d(TAG, "=== CA ID : " + Integer.toHexString(ca_id));
                            Log.d(TAG, "=======================");

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "subscription": {
                        try {

                            // A missing extra makes data null. casSubscriptions is set to null,
                            // and the parse then throws inside the catch after clearing the list.
                            String data = intent.getStringExtra("cryptoguard_subscriptiondata");
                            int count = intent.getIntExtra("cryptoguard_subscriptioncount", 0);
                            int length = intent.getIntExtra("cryptoguard_subscriptionlength", 0);

                            casSubscriptions = data;

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Subscription : \n" + data);
                            Log.d(TAG, "=== Count : " + count);
                            Log.d(TAG, "=== Length : " + length);
                            Log.d(TAG, "=======================");

                            constructJsonSubscriptionsData(data);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    // PPV event data is only logged here. No field or UI state changes.
                    case "ppvevent": {
                        try {

                            String data = intent.getStringExtra("cryptoguard_ppveventdata");
                            int count = intent.getIntExtra("cryptoguard_ppveventcount", 0);
                            int length = intent.getIntExtra("cryptoguard_ppveventlength", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== PPV Event : \n" + data);
                            Log.d(TAG, "=== Count : " + count);
                            Log.d(TAG, "=== Length : " + length);
                            Log.d(TAG, "=======================");

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "verify_pin": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");

                            // The boolean is written into the script as the literal true or false.
                            mAppView.load("javascript: window.notifyPinVerifyResult(" + ret + ")", null);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    // The lock result is only logged. The page gets no callback for it.
                    case "lock_without_pin": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");

                        } catch (Exception e) {

                        }
                        break;
                    }

                    // Unlike the other menu cases, the UI call comes before logging. An exception
                    // in the load call would skip the log.
                    case "unlock_using_pin": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);

                            if (ret) {
                                mAppView.load("javascript: window.unlockChannelAccepted()", null);
                            } else {
                                mAppView.load("javascript: window.unlockChannelDenied()", null);
                            }

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");

                        } catch (Exception e) {

                        }
                        break;
                    }

                    // A failed or missing result calls the denial function.
                    case "toggle_strict_parental_rating": {
                        try {

                            Boolean ret = intent.getBooleanExtra("ret", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Return : " + ret);
                            Log.d(TAG, "=======================");

                            if (ret) {
                                mAppView.load("javascript: window.toggleParentalRatingAccepted()", null);
                            } else {
                                mAppView.load("javascript: window.toggleParentalRatingDenied()", null);
                            }

                        } catch (Exception e) {

                        }
                        break;
                    }

                }

                break;

            case "beacon.bm.sms":

                Log.d(TAG, "beacon.bm.cryptoguardmenu start");

                String msgtype = intent.getStringExtra("msg_type");
                // A missing msg_type returns before the hand-off at the end, so no message is
                // built or sent.
                if (msgtype == null) return;

                Log.d(TAG, "=======================");
                Log.d(TAG, "=== Type : " + msgtype);
                Log.d(TAG, "=======================");

                switch (msgtype) {

                    case "pin_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_pin_text");
                            int duration = intent.getIntExtra("cryptoguard_msg_pin_duration", 0);
                            int sid = intent.getIntExtra("cryptoguard_msg_pin_sid", 0);

                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Service ID : " + sid);

                            // Calls the page directly with the service id and leaves msg null, so
                            // this case sends nothing to uspcasJsInterface.
                            mAppView.load("javascript: window.notifyChannelLocked(" + sid + ")", null);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "osd_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_osd_text");
                            int duration = intent.getIntExtra("cryptoguard_msg_osd_duration", 0);
                            Boolean global = intent.getBooleanExtra("cryptoguard_msg_osd_globaltype", false);
                            int errcode = intent.getIntExtra("cryptoguard_msg_osd_errcode", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=== GlobalType : " + global);
                            Log.d(TAG, "=== ErrCode : " + errcode);
                            Log.d(TAG, "=======================");

                            // Only OSD messages get this default: a zero duration becomes 5000.
                            // The display and scroll cases pass zero through unchanged.
                            if (duration == 0) {
                                duration = 5000;
                            }
                            // The boolean is passed on as 1 or 0, matching the int the builder
                            // takes.
                            msg = CryptoguardMessage.getOSDMsg(text, duration, global ? 1 : 0, errcode);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "disp_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_disp_text");
                            int duration = intent.getIntExtra("cryptoguard_msg_disp_duration", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=======================");

                            // The last argument is 0 here and 1 in the forced display case, which
                            // is the only difference between the two calls.
                            msg = CryptoguardMessage.getDisplayMsg(text, duration, 0);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "fingerprint_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_fingerprint_text");
                            int x = intent.getIntExtra("cryptoguard_msg_fingerprint_x", 0);
                            int y = intent.getIntExtra("cryptoguard_msg_fingerprint_y", 0);
                            int duration = intent.getIntExtra("cryptoguard_msg_fingerprint_duration", 0);
                            int fontcolor = intent.getIntExtra("cryptoguard_msg_fingerprint_fontcolor", 0);
                            int backcolor = intent.getIntExtra("cryptoguard_msg_fingerprint_backcolor", 0);
                            Boolean fptype = intent.getBooleanExtra("cryptoguard_msg_fingerprint_fptype", false);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== X : " + x);
                            Log.d(TAG, "=== Y : " + y);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=== Text : " + fontcolor);
                            Log.d(TAG, "=== Backcolor : " + backcolor);
                            Log.d(TAG, "=== FP Type : " + fptype);
                            Log.d(TAG, "=======================");

                            // Unlike the scroll cases, every extra read here is passed to the
                            // builder, with fptype turned into 1 or 0.
                            msg = CryptoguardMessage.getFingerPrintMsg(text, x, y, duration, fontcolor, backcolor, fptype ? 1 : 0);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "scroll_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_scroll_text");
                            int y = intent.getIntExtra("cryptoguard_msg_scroll_y", 0);
                            int duration = intent.getIntExtra("cryptoguard_msg_scroll_duration", 0);
                            int fontcolor = intent.getIntExtra("cryptoguard_msg_scroll_fontcolor", 0);
                            int backcolor = intent.getIntExtra("cryptoguard_msg_scroll_backcolor", 0);
                            int scrollspeed = intent.getIntExtra("cryptoguard_msg_scroll_scrollspeed", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Y : " + y);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=== Font Color : " + fontcolor);
                            Log.d(TAG, "=== Background Color : " + backcolor);
                            Log.d(TAG, "=== Scroll Speed : " + scrollspeed);
                            Log.d(TAG, "=======================");

                            // Only text and duration reach the message. Position, colours and
                            // speed are read for logging only. The final 0 marks it as not forced,
                            // against 1 in the forced case.
                            msg = CryptoguardMessage.getScrollMsg(text, duration, 0);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "forced_scroll_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_scroll_forced_text");
                            int y = intent.getIntExtra("cryptoguard_msg_scroll_forced_y", 0);
                            int duration = intent.getIntExtra("cryptoguard_msg_scroll_forced_duration", 0);
                            int fontcolor = intent.getIntExtra("cryptoguard_msg_scroll_forced_fontcolor", 0);
                            int backcolor = intent.getIntExtra("cryptoguard_msg_scroll_forced_backcolor", 0);
                            int scrollspeed = intent.getIntExtra("cryptoguard_msg_scroll_forced_scrollspeed", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Y : " + y);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=== Font Color : " + fontcolor);
                            Log.d(TAG, "=== Background Color : " + backcolor);
                            Log.d(TAG, "=== Scroll Speed : " + scrollspeed);
                            Log.d(TAG, "=======================");

                            msg = CryptoguardMessage.getScrollMsg(text, duration, 1);

                        } catch (Exception e) {

                        }
                        break;
                    }

                    case "forced_disp_msg": {

                        try {
                            String text = intent.getStringExtra("cryptoguard_msg_disp_forced_text");
                            int duration = intent.getIntExtra("cryptoguard_msg_disp_forced_duration", 0);

                            Log.d(TAG, "=======================");
                            Log.d(TAG, "=== Text : " + text);
                            Log.d(TAG, "=== Duration : " + duration);
                            Log.d(TAG, "=======================");

                            msg = CryptoguardMessage.getDisplayMsg(text, duration, 1);

                        } catch (Exception e) {

                        }
                        break;
                    }

                }

                // Hands on a message only when one of the builders above ran to the end without
                // throwing.
                if (msg != null) {
                    uspcasJsInterface.notify_cas_message(msg);
                }

                break;
        }

    }

    /**
     * Every outgoing request goes through the activity's broadcast, so requests depend on that
     * activity being alive.
     */
    private void sendBroadcast(Intent intent) {
        mMainActivity.sendBroadcast(intent);
    }

    /**
     * The reply arrives later as type "subscription" and replaces mJsonSubscriptions.
     */
    private void sendSubscriptionIntent() {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguardsubscription");
            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * Only fills the given intent in place. The caller still has to broadcast it.
     */
    private void setupRequestInfoMessage(Intent intent) {
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu", "cryptoguardmenuinfo");
    }


    /**
     * Integer.parseInt throws on a non-numeric level, for example "abc". The catch then swallows
     * it, so no request goes out and the page gets no reply. "18" is sent as the int 18 under
     * "age".
     */
    @Override
    public void changeMaturityLevel(String pin, String level) {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_change_maturity_level");
            intent.putExtra("pincode", pin);
            intent.putExtra("age", Integer.parseInt(level));

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * The outcome comes back as type "change_pin" and calls either changePinAccepted or
     * changePinDenied.
     */
    @Override
    public void changePin(String oldpin, String newpin) {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_change_pin");
            intent.putExtra("oldpin", oldpin);
            intent.putExtra("newpin", newpin);

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * Builds the JSON by string concatenation, with every value quoted as a string. With card
     * number 12345 and ird 7 it holds "card_number":"00000012345" and "ird_number":"7". A null
     * card_version appears as the text null inside quotes.
     */
    @Override
    public String getInfo() {

        String returnString = "{ \"cas\"" + ":" + "\"Cryptoguard\""
                + ", \"card_number\"" + ":" + "\"" + card_number + "\""
                + ", \"card_version\"" + ":" + "\"" + card_version + "\""
                + ", \"ird_number\"" + ":" + "\"" + ird_number + "\""
                + ", \"ca_id\"" + ":" + "\"" + ca_id + "\"" + "}";

        // Removes newlines that came in through the card fields, so the result stays on one line.
        return returnString.replace("\n", "");
    }

    /**
     * Returns nothing itself. The level arrives later through notifyMaturityLevel on the page.
     */
    @Override
    public void getMaturityLevel() {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_get_maturity_level");

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * Reads the cached list without sending a request. It refreshes only when a subscription reply
     * arrives.
     */
    @Override
    public String getSubscriptionInfo() {
        return mJsonSubscriptions.toString();
    }

    /**
     * The reply for this request is only logged, so callers get no confirmation.
     */
    @Override
    public void lockChannel() {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_lock_without_pin");

            sendBroadcast(intent);
            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * Logs the whole intent, extras included, before checking the action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        String action = intent.getAction();
        // Switching on a null String would throw a NullPointerException, so an intent without an
        // action is dropped here.
        if (action == null) {
            return;
        }

        switch (action) {

            case "beacon.bm.cryptoguardmenu":
                handle_cas_message_action(intent);
                break;

            case "beacon.bm.sms":
                handle_cas_message_action(intent);
                break;
        }
    }

    /**
     * The outcome comes back as type "toggle_strict_parental_rating" and calls one of two
     * functions on the page.
     */
    @Override
    public void toggleParentalRating(String pin) {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_toggle_strict_parental_rating");
            intent.putExtra("pincode", pin);

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * This is the only request with an explicit component, so it reaches that one receiver class
     * instead of every receiver registered for the action.
     */
    @Override
    public void unlockChannel(String pin) {

        try {

            Intent intent = new Intent();
            intent.setClassName("org.beacon.inputsource", "org.beacon.inputsource.BEACONReceiver");
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_unlock_using_pin");
            intent.putExtra("pincode", pin);

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

    /**
     * The result reaches the page as notifyPinVerifyResult(true) or notifyPinVerifyResult(false).
     */
    @Override
    public void verifyPin(String pin) {

        try {

            Intent intent = new Intent();
            intent.setAction("beacon.bm.reqcamenu");
            intent.putExtra("camenu", "cryptoguard_verify_pin");
            intent.putExtra("pincode", pin);

            sendBroadcast(intent);

        } catch (Exception e) {

        }

    }

}
