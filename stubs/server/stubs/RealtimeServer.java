package stubs;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.CustomSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stand-in for the operator's realtime messaging server: a WebSocket server over TLS (the key of
 * Tls) on 127.0.0.1, built on Java-WebSocket like the launcher's client. It keeps the devices
 * that register ({"module":"base","action":"register","params":{"id",...}}) and can send one of
 * them the switch of its web app, or drop its connection.
 */
public class RealtimeServer extends WebSocketServer {
    /** The register parameters of each device, by id. */
    public final Map<String, JSONObject> registered = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> devices = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public RealtimeServer() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        // The library's TLS channel of this version handles TLS 1.2 only reliably.
        setWebSocketFactory(new CustomSSLWebSocketServerFactory(Tls.serverContext(), new String[] {"TLSv1.2"}, null));
        start();
        started.await();
    }

    public String url() {
        return "wss://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        try {
            JSONObject request = new JSONObject(message);
            if ("register".equals(request.optString("action"))) {
                JSONObject params = request.getJSONObject("params");
                devices.put(params.getString("id"), connection);
                registered.put(params.getString("id"), params);
            }
        } catch (Exception e) {
            connection.close(1003, "not a request");
        }
    }

    /** Sends the device the switch to a web app. */
    public void switchWebApp(String id, String url, String appName) throws Exception {
        devices.get(id).send(new JSONObject().put("message", "switch_app")
                .put("params", new JSONObject().put("webview_url", url).put("app_name", appName)).toString());
    }

    /** Closes the device's connection. */
    public void drop(String id) {
        registered.remove(id);
        devices.remove(id).close(1001, "going away");
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }
}
