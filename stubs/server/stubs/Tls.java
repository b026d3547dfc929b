package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in servers' TLS key: a key pair and self-signed certificate for localhost and
 * 127.0.0.1 that it makes itself with the JDK's keytool, and a trust store holding that
 * certificate, which this JVM is told to trust.
 */
public final class Tls {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static SSLContext serverContext;

    private Tls() {
    }

    public static synchronized SSLContext serverContext() throws Exception {
        if (serverContext == null) {
            Path dir = Files.createTempDirectory("stand-in-tls");
            Path keyStoreFile = dir.resolve("key.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
                keyStore.load(in, PASSWORD);
            }
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, PASSWORD);
            trustStore.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"));
            Path trustStoreFile = dir.resolve("trust.p12");
            try (OutputStream out = new FileOutputStream(trustStoreFile.toFile())) {
                trustStore.store(out, PASSWORD);
            }
            // These properties change which certificates trust only for SSLContexts created after
            // they are set. Once the JVM's default context is built from them, it trusts this
            // certificate alone in place of the JDK's cacerts.
            System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keys.getKeyManagers(), null, null);
        }
        return serverContext;
    }
}
