package com.lanvetix.cw.rabbitmq;

import android.util.Log;

import com.lanvetix.cw.usp.actions.USPActionManager;
import com.lanvetix.cw.util.USPJSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles deliveries by parsing the body and passing "action" messages to USPActionManager.
 */
public class RabbitMQConsumer extends DefaultConsumer {

    private static final String TAG = "RabbitMQConsumer";
    boolean autoAck = false;
    USPActionManager actionManager = USPActionManager.singleton();

    RabbitMQConsumer(Channel channel) {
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
    public void handleCancel(String s) throws IOException {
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
    public void handleDelivery(String s, Envelope envelope, AMQP.BasicProperties properties, byte[] bytes) throws IOException {
        envelope.getRoutingKey();
        properties.getContentType();
        final long deliveryTag = envelope.getDeliveryTag();
        // Acknowledge the message before processing it
        getChannel().basicAck(deliveryTag, false);
        handleBody(bytes);

    }

    @Override
    public void handleRecoverOk(String s) {
        super.handleRecoverOk(s);
        Log.v(TAG, "handleRecoverOk: tag:" + s);
    }

    @Override
    public void handleShutdownSignal(String s, ShutdownSignalException shutdownSignalException) {
        super.handleShutdownSignal(s, shutdownSignalException);
        Log.v(TAG, "handleShutdownSignal: " + shutdownSignalException.getMessage());
    }
}
