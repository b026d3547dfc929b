/*
 * Bridges a web page's JavaScript to a conditional-access controller. Each annotated method hands
 * its PIN, level or query straight to the controller and returns the controller's string where
 * there is one. The constructor builds the controller and passes it this object, so the controller
 * can call back notify_cas_message. That method pushes a message's title, text and duration into
 * the page by having the AppView run window.crossWalkCASMessage.
 */
package com.lanvetix.cw.bridge.system;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanvetix.cw.dvb.cas.USP_CASControllerInterface;
import com.lanvetix.cw.dvb.cas.cryptoguard.CryptoguardCASController;
import com.lanvetix.cw.dvb.cas.cryptoguard.CryptoguardMessage;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.webapp.AppView;

import org.json.JSONObject;

/**
 * CAS Support
 */
public class USPCASJsInterface {

    private static final String TAG = "USPCASJsInterface";

    private Context mContext;
    private MainActivity mMainActivity;
    /**
     * Among the methods shown, only notify_cas_message uses this view, to run script in the page.
     */
    private AppView mAppView;
    
    /**
     * Stays null until the constructor finishes, and every forwarding method below dereferences
     * it.
     */
    private USP_CASControllerInterface cas_controller = null;

    /** Instantiate the interface and set the context. */
    public USPCASJsInterface(Context cntxt_a, MainActivity mainActivity_a, AppView appView_a) {
        mContext = cntxt_a;
        mMainActivity = mainActivity_a;
        mAppView = appView_a;
        // Passing this lets the controller report messages back through notify_cas_message.
        cas_controller = new CryptoguardCASController(mainActivity_a, appView_a, this);
    }
        

    // return codes for JavaScript calls
    public static final int OK = 0;

    /**
     * Only methods carrying the WebView JavascriptInterface annotation are visible to the page.
     * notify_cas_message has none, so it is reachable only from Java.
     */
    @JavascriptInterface
    public void changeMaturityLevel(String pin_a, String level_a) {
        cas_controller.changeMaturityLevel(pin_a, level_a);
    }
    
    @JavascriptInterface
    public void changePin(String old_pin_a, String new_pin_a) {
        cas_controller.changePin(old_pin_a, new_pin_a);
    }
    
    @JavascriptInterface
    public String getInfo()
    {
        Log.i(TAG, "getInfo");
        return cas_controller.getInfo();
    }
    
    @JavascriptInterface
    public void getMaturityLevel() {
        // The page gets no value from this call, because the method returns void.
        cas_controller.getMaturityLevel();
    }
    
    @JavascriptInterface
    public String getSubscriptionInfo()
    {
        Log.i(TAG, "getSubscriptionInfo");
        return cas_controller.getSubscriptionInfo();
    }
    
    @JavascriptInterface
    public void lockChannel()
    {
        cas_controller.lockChannel();
    }
    
    /**
     * Notify the javascript framework of a new CAS message.
     */
    
    public void notify_cas_message(CryptoguardMessage cas_messages_a)
    {
        // title and text are quoted as JavaScript string literals
        String info = String.format("%s,%s, %d", 
                JSONObject.quote(cas_messages_a.getTitle()),
                JSONObject.quote(cas_messages_a.getText()),
                cas_messages_a.getDuration());
        
        Log.d(TAG, "notify_cas_message to wekbit:" + info);
        // For title Hi, text a "b" and duration 5, the script becomes
        // window.crossWalkCASMessage("Hi","a \"b\"", 5), since quote escapes the inner quotes.
        mAppView.load("javascript: window.crossWalkCASMessage(" + info + ")", null);
    }
    
    @JavascriptInterface
    public void toggleParentalRating(String pin_a)
    {
        cas_controller.toggleParentalRating(pin_a);
    }
    
    @JavascriptInterface
    public void unlockChannel(String pin_a)
    {
        cas_controller.unlockChannel(pin_a);
    }
    
    @JavascriptInterface
    public void verifyPin(String pin_a)
    {
        // Like the other PIN calls, this passes the string through unchecked.
        cas_controller.verifyPin(pin_a);
    }

} // class
