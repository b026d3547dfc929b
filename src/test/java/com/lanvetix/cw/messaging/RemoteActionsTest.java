package com.lanvetix.cw.messaging;

import static com.lanvetix.cw.launcher.Launcher.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvetix.cw.application.App;
import com.lanvetix.cw.launcher.Launcher;
import com.lanvetix.cw.launcher.MainActivity;
import com.lanvetix.cw.rabbitmq.RabbitMQClient;
import com.lanvetix.cw.usp.config.USPConfig;
import com.lanvetix.cw.usp.config.data.JSONConfigurationParser;
import com.lanvetix.cw.usp.services.USP_ConfigurationService;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;

/** Needs the RabbitMQ broker on 127.0.0.1:5672 that .ci/run starts. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionsTest {
    private static final String BROKER = "amqp://guest:guest@127.0.0.1:5672/%2F";

    private static boolean consumed(Connection connection, String queue) {
        try (Channel probe = connection.createChannel()) {
            return probe.consumerCount(queue) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void actionsPublishedToTheDevicesQueueReachTheirEntryPoints() throws Exception {
        Launcher launcher = new Launcher("{\"messaging\":{\"rabbitmq\":{\"enabled\":true,\"uri\":\"" + BROKER + "\",\"exchange\":\"cw-test\"}}}").launch();
        assertTrue(launcher.awaitWebApp());
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(BROKER);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            String key = "cw-test." + App.getUUID();
            assertTrue(AndroidHost.runUntil(() -> consumed(connection, key), 15000));
            String url = launcher.webApp.url("/remote.html");
            channel.basicPublish("cw-test", key, null, new JSONObject().put("type", "action").put("action", "switch_webkit_app")
                    .put("url", url).put("app_name", "Remote").toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(AndroidHost.runUntil(() -> launcher.lastLoadedUrl().startsWith(url), 10000));

            ShadowLog.clear();
            channel.basicPublish("cw-test", key, null, "{\"type\":\"action\",\"action\":\"format_disk\"}".getBytes(StandardCharsets.UTF_8));
            assertTrue(AndroidHost.runUntil(() -> ShadowLog.getLogsForTag("USPActionManager").stream()
                    .anyMatch(l -> l.msg.equals("Unknown action ignored: format_disk")), 10000));

            // A newer configuration replaces the client; the old one stops.
            Field field = MainActivity.class.getDeclaredField("rabbitMQClient");
            field.setAccessible(true);
            Thread old = (Thread) field.get(null);
            USP_ConfigurationService.rabbitMQConnected = true;
            MainActivity.connectRabbitMQMessagingService();
            assertTrue(AndroidHost.runUntil(() -> !old.isAlive(), 10000));
            assertFalse(old == field.get(null));
            assertTrue(AndroidHost.runUntil(() -> consumed(connection, key), 15000));
        }
    }

    @Test
    public void aRefusedSetupClosesItsConnectionBeforeTheRetry() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(BROKER);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // The exchange exists with another type, so the client's declaration is refused.
            channel.exchangeDeclare("cw-test-fanout", "fanout");
            new USPConfig().setConfigSettings(JSONConfigurationParser.JSONParser("{\"configuration\":{\"messaging\":{\"rabbitmq\":"
                    + "{\"enabled\":true,\"uri\":\"" + BROKER + "\",\"exchange\":\"cw-test-fanout\"}}}}"), null);
            RabbitMQClient client = new RabbitMQClient();
            try {
                client.start();
                assertTrue(AndroidHost.runUntil(() -> logged("RabbitMQClient", "Unable to create topology"), 15000));
                Field conn = RabbitMQClient.class.getDeclaredField("conn");
                conn.setAccessible(true);
                assertTrue(AndroidHost.runUntil(() -> {
                    try {
                        return !((Connection) conn.get(client)).isOpen();
                    } catch (IllegalAccessException e) {
                        return false;
                    }
                }, 2000));
            } finally {
                client.interrupt();
                channel.exchangeDelete("cw-test-fanout");
            }
        }
    }
}
