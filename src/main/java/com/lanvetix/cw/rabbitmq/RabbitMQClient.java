package com.lanvetix.cw.rabbitmq;

import android.net.TrafficStats;
import android.util.Log;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.usp.config.USPConfig;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

/**
 * Thread that retries connect() every 5 seconds until it succeeds. Once it succeeds, doReconnect
 * stays false, and this class has no path that sets it back to true.
 */
public class RabbitMQClient extends Thread {
    /**
     * Tag under which TrafficStats counts this thread's socket traffic.
     */
    private final int THREAD_ID = 10002;
    private static final String TAG = "RabbitMQClient";

    private Channel channel;
    private Connection conn;
    private RabbitMQConsumer consumer;
    private boolean doReconnect;

    public RabbitMQClient() {
        channel = null;
        conn = null;
        consumer = null;
        doReconnect = true;
    }

    /**
     * Returns false on any failure. If a later stage fails, conn and channel keep the values from
     * this attempt, the connection aborted.
     */
    private boolean connect() {
        ConnectionFactory connectionFactory;
        try {
            connectionFactory = new ConnectionFactory();
            connectionFactory.setUri(USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().getUri());
            connectionFactory.setAutomaticRecoveryEnabled(true);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException", e);
            return false;
        } catch (KeyManagementException e) {
            Log.e(TAG, "KeyManagementException", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return false;
        }
        try {
            // The password is left out of the log on purpose.
            Log.i(TAG, "Connect to: vhost=" + connectionFactory.getVirtualHost() + " host=" + connectionFactory.getHost() + " port:" + connectionFactory.getPort() + " user=" + connectionFactory.getUsername() + " pass: " + "not logged");
            conn = connectionFactory.newConnection();
        } catch (Exception e) {
            Log.e(TAG, "Unable to connect", e);
            return false;
        }
        // A failed setup, also by a runtime exception such as a shutdown signal, drops this
        // attempt's connection so the next retry opens the only one.
        try {
            channel = conn.createChannel();
            channel.exchangeDeclare(USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().getExchange(), "direct", true);
            // The queue name comes from the returned value, not from the routing key.
            String queueName = channel.queueDeclare(getRoutingKeyForSelf(), false, false, true, null).getQueue();
            channel.queueBind(queueName, USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().getExchange(), getRoutingKeyForSelf());

            consumer = new RabbitMQConsumer(channel);
            channel.basicConsume(queueName, false, getRoutingKeyForSelf(), consumer);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to create topology", e);
            conn.abort();
            return false;
        }
        return true;
    }

    /**
     * Config value, a dot, then the app UUID; "cw" and "42" give "cw.42".
     */
    private String getRoutingKeyForSelf() {
        return USPConfig.getConfig().getMessagingConfig().getRabbitMQConfig().getExchange() + '.' + App.getUUID();
    }

    /**
     * The channel, then conn, are closed in separate try blocks, so the second close still runs if
     * the first throws. Fields and doReconnect are left unchanged.
     */
    public void disconnect() {
        try {
            if (channel != null) channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        try {
            if (conn != null) conn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // TrafficStats tags apply per thread, so this must run on the thread that does the network
        // I/O.
        TrafficStats.setThreadStatsTag(THREAD_ID);
        Log.i(TAG, "Start RabbitMQClient thread");
        while (true) {
            if (doReconnect) {
                if (connect()) {
                    doReconnect = false;
                    Log.i(TAG, "Connect success!");
                }
            }

            try {
                // An interrupt ends this thread: the launcher stops a client it replaces.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

}
