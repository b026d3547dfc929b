package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's back-end HTTP servers (configuration, web app, check-config, log
 * collector, OTA, file and HTTPS health-check servers): a JDK HttpServer on 127.0.0.1 that answers
 * the paths it is given and keeps every request it receives.
 */
public class StubHttpServer {

    /** One received request. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String remoteAddress;
        public final Map<String, List<String>> headers;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.body = body;
            this.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            this.headers = exchange.getRequestHeaders();
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    /** Builds the answer to one request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** An answer: status, content type and body, optionally sent slowly. */
    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        int msPer8k;
        boolean chunked;
        int cutAfter;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        /** Sends the body without a Content-Length. */
        public Response chunked() {
            this.chunked = true;
            return this;
        }

        /** Ends the body after this many bytes and drops the connection, as a broken link does. */
        public Response cutAfter(int bytes) {
            this.cutAfter = bytes;
            return this;
        }

        /** Sends the body in 8 KiB pieces this many ms apart, as a slow link would. */
        public Response slowly(int msPer8k) {
            this.msPer8k = msPer8k;
            return this;
        }
    }

    private final HttpServer server;
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Binds 127.0.0.1 on a free port, or on the given one. */
    public StubHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    /** HTTPS with the given key, on 127.0.0.1 and the given port. */
    public StubHttpServer(int port, SSLContext tls) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = https;
    }

    public StubHttpServer() throws IOException {
        this(0);
    }

    public StubHttpServer route(String path, Handler handler) {
        server.createContext(path, exchange -> answer(exchange, handler));
        return this;
    }

    /** Serves a text file with each ${name} replaced by its value. */
    public StubHttpServer file(String path, Path file, String contentType, Map<String, String> values) {
        return route(path, request -> new Response(200, contentType, fill(file, values).getBytes(StandardCharsets.UTF_8)));
    }

    /** Serves the files below a folder, 404 for others. */
    public StubHttpServer directory(String path, Path folder) {
        return route(path, request -> {
            Path file = folder.resolve(request.path.substring(path.length())).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                return new Response(404, "text/plain", new byte[0]);
            }
            return new Response(200, "application/octet-stream", Files.readAllBytes(file));
        });
    }

    /** The text of a file with each ${name} replaced by its value. */
    public static String fill(Path file, Map<String, String> values) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("${" + value.getKey() + "}", value.getValue());
        }
        return text;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Request request = new Request(exchange, new String(body, StandardCharsets.UTF_8));
        requests.add(request);
        System.out.println("[stub :" + getPort() + "] " + request);
        Response response = handler.handle(request);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.chunked ? 0 : response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int end = response.cutAfter > 0 ? response.cutAfter : response.body.length;
            for (int at = 0; at < end; at += 8192) {
                out.write(response.body, at, Math.min(8192, end - at));
                out.flush();
                if (response.msPer8k > 0) {
                    try {
                        Thread.sleep(response.msPer8k);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public StubHttpServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public static Path data(String name) {
        Path here = Path.of("stubs", "data", name);
        return Files.exists(here) ? here : Path.of(System.getProperty("user.dir"), "stubs", "data", name);
    }
}
