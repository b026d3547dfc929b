/*
 * Receives messages from a RabbitMQ queue and turns them into action calls. Each delivery is
 * acknowledged on the channel first, then its body is decoded, parsed as a JSON object and, when
 * its "type" is "action", passed with its "action" name to the shared action manager. Parse and
 * handler failures are logged and swallowed. The remaining broker callbacks run the default
 * behaviour and only add a verbose log line.
 */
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

public class RabbitMQConsumer extends DefaultConsumer {

    private static final String TAG = "RabbitMQConsumer";
    boolean autoAck = false;
    /**
     * Fetched once when the consumer is built and shared by every delivery it handles.
     */
    USPActionManager actionManager = USPActionManager.singleton();

    RabbitMQConsumer(Channel channel) {
        super(channel);
    }

    private void handleBody(byte[] buffer){
        // Decodes with the platform default charset.
        String message = new String(buffer);
        Log.v(TAG, "Received body: " + message);
        try {
            final JSONObject objMessage = new USPJSONObject(message);
            // Messages with any other type are dropped without a log entry.
            if( "action".equals(objMessage.getString("type"))) {
                final String actionName = objMessage.getString("action");
                actionManager.handleAction(actionName, objMessage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Message not valid JSON! " + message );
        }catch(Exception e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void handleCancel(String consumerTag) throws IOException {
        super.handleCancel(consumerTag);
        Log.v(TAG, "handleCancel: tag:" + consumerTag);
    }

    @Override
    public void handleCancelOk(String consumerTag) {
        super.handleCancelOk(consumerTag);
        Log.v(TAG, "handleCancelOk: tag:" + consumerTag);
    }

    @Override
    public void handleConsumeOk(String consumerTag) {
        super.handleConsumeOk(consumerTag);
        Log.v(TAG, "handleConsumeOk: tag:" + consumerTag);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        final long deliveryTag = envelope.getDeliveryTag();
        // Acknowledge the message before processing it
        getChannel().basicAck(deliveryTag, false);
        // Since the ack already went out, a message that fails here is lost rather than
        // redelivered.
        handleBody(body);

    }

    @Override
    public void handleRecoverOk(String consumerTag) {
        super.handleRecoverOk(consumerTag);
        Log.v(TAG, "handleRecoverOk: tag:" + consumerTag);
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException shutdownSignalException) {
        super.handleShutdownSignal(consumerTag, shutdownSignalException);
        Log.v(TAG, "handleShutdownSignal: " + shutdownSignalException.getMessage());
    }
}
