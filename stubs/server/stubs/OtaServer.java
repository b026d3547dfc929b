package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the operator's OTA server: the update check (/ota/check) answers with the size
 * and MD5 of the package stubs/data/ota/update.zip, computed when it starts, and the package's
 * URL (/ota/update.zip), which it serves. Whether an update is offered and the MD5 it reports can
 * be changed, or the check answered with other text.
 */
public class OtaServer {
    public final StubHttpServer http;
    public final byte[] updatePackage;
    public volatile boolean offerUpdate = true;
    public volatile String md5;
    /** When set, the check's answer instead. */
    public volatile String answer;

    public OtaServer() throws Exception {
        updatePackage = Files.readAllBytes(StubHttpServer.data("ota/update.zip"));
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(updatePackage)));
        http = new StubHttpServer().route("/ota/check", request -> check())
                .route("/ota/update.zip", request -> new StubHttpServer.Response(200, "application/zip", updatePackage)).start();
    }

    private StubHttpServer.Response check() throws IOException {
        if (answer != null) {
            return StubHttpServer.Response.json(answer);
        }
        try {
            return StubHttpServer.Response.json(new JSONObject().put("filesize", String.valueOf(updatePackage.length))
                    .put("md5", md5).put("packageurl", http.url("/ota/update.zip"))
                    .put("Isupdate", String.valueOf(offerUpdate)).put("info", "Firmware 2.0").toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String checkUrl() {
        return http.url("/ota/check");
    }
}
