/*
 * Connects to a websocket server, registers the device as a receiver when the connection opens,
 * and turns incoming JSON commands into calls on an ITestWSClient. Gson converts the two inner
 * message classes to and from JSON. Each socket event is handed to the callback; when the callback
 * is null, events are only logged.
 */
package com.lanvetix.cw.wsclients;

import android.util.Log;

import com.google.gson.Gson;
import com.lanvetix.cw.usp.config.USPConfig;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Test websocket client: registers this device as a receiver and forwards
 * received web view URLs to the callback.
 */

public class TestWSClient extends WebSocketClient
{
    private final static String TAG = "TestWSClient";
    private ITestWSClient callback;
    private String device_id;

    public TestWSClient(URI serverUri, Draft draft, String device_id, ITestWSClient callback)
    {
        super(serverUri, draft);
        this.callback = callback;
        this.device_id = device_id;
    }

    /**
     * Outgoing request; params starts as an empty map so onOpen can put entries straight in.
     */
    class RequestMessage
    {
        public String module;
        public String action;
        public HashMap<String, String> params;

        public RequestMessage()
        {
            this.params = new HashMap<String, String>();
        }
    }

    /**
     * Incoming command as filled by Gson; params stays null when the JSON has no params object.
     */
    class CommandMessage
    {
        public String message;
        public HashMap<String, String> params;

        public CommandMessage()
        {
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata)
    {
        Log.d(TAG, "onOpen()");
        RequestMessage message = new RequestMessage();

        // The register request serializes as JSON with module, action and a params object of five
        // string entries; since params is a HashMap, their order in the JSON isn't fixed.
        message.module = "base";
        message.action = "register";
        message.params.put("id", device_id);
        message.params.put("type", "RECEIVER");
        message.params.put("channel", "supernova_atv_prd");
        message.params.put("username", USPConfig.getConfig().getCredentials().getUsername());
        message.params.put("password", USPConfig.getConfig().getCredentials().getPassword());

        Gson gson_send = new Gson();
        String msg = gson_send.toJson(message);

        send(msg);

        // The callback hears about the open only after the register message has been sent.
        if(callback != null)
            callback.onWSOpen();
    }

    @Override
    public void onMessage(String command)
    {
        Log.d(TAG, "onMessage()");
        Gson gson_msg = new Gson();
        CommandMessage cmessage = gson_msg.fromJson(command, CommandMessage.class);
        // Only commands carrying params.webview_url reach the callback; for example params
        // {webview_url: A, app_name: B} gives onWSGetURL(A, B), while a missing app_name passes
        // null.
        String url = cmessage.params != null ? cmessage.params.get("webview_url") : null;
        if(callback != null && url != null) {
            String app_name = cmessage.params.get("app_name");
            callback.onWSGetURL(url, app_name);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose()");
        if(callback != null)
            callback.onWSClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        Log.d(TAG, "onError()");
        if(callback != null)
            callback.onWSGetException(ex);
    }

    @Override
    public void onFragment(Framedata fragment) {
        Log.d(TAG, "onFragment()");
        if(callback != null) {
            ByteBuffer bb = fragment.getPayloadData();
            // The payload bytes are decoded with the platform default charset.
            callback.onWSGetFragment(new String(bb.array()));
        }
    }

}
