package com.lanvetix.cw.rabbitmq;

import android.util.Log;

import b.d.a.c1;
import b.d.a.i2;
import b.d.a.l;
import b.d.a.m1;
import b.d.a.p1;

import com.lanvetix.cw.usp.actions.USPActionManager;
import com.lanvetix.cw.util.USPJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles deliveries by parsing the body and passing "action" messages to USPActionManager.
 */
public class RabbitMQConsumer extends m1 {

    private static final String TAG = "RabbitMQConsumer";
    boolean autoAck = false;
    USPActionManager actionManager = USPActionManager.singleton();

    RabbitMQConsumer(c1 channel) {
        super(channel);
    }

    private void handleBody(byte[] buffer){
        // Uses the platform default charset, which is UTF-8 on Android.
        String message = new String(buffer);
        Log.v(TAG, "Received body: " + message);
        try {
            final JSONObject objMessage = new USPJSONObject(message);
            // A missing "type" or "action" key throws JSONException. Messages of any other type
            // are dropped without a log entry.
            if( "action".equals(objMessage.getString("type"))) {
                final String actionName = objMessage.getString("action");
                // The whole message object is passed on, including the type and action keys.
                actionManager.handleAction(actionName, objMessage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Message not valid JSON! " + message );
        }catch(Exception e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void handleCancel(String s) {
        super.handleCancel(s);
        Log.v(TAG, "handleCancel: tag:" + s);
    }

    @Override
    public void handleCancelOk(String s) {
        super.handleCancelOk(s);
        Log.v(TAG, "handleCancelOk: tag:" + s);
    }

    @Override
    public void handleConsumeOk(String s) {
        super.handleConsumeOk(s);
        Log.v(TAG, "handleConsumeOk: tag:" + s);
    }

    @Override
    public void handleDelivery(String s, p1 envelope, l properties, byte[] bytes) {
        envelope.b();
        properties.f();
        final long deliveryTag = envelope.a();
        // Acknowledge the message before processing it
        getChannel().v(deliveryTag, false);
        handleBody(bytes);

    }

    @Override
    public void handleRecoverOk(String s) {
        super.handleRecoverOk(s);
        Log.v(TAG, "handleRecoverOk: tag:" + s);
    }

    @Override
    public void handleShutdownSignal(String s, i2 shutdownSignalException) {
        super.handleShutdownSignal(s, shutdownSignalException);
        Log.v(TAG, "handleShutdownSignal: " + shutdownSignalException.getMessage());
    }
}
