/*
 * STUB (not part of the app): stands in for the maker's update server and the news feed host,
 * which cannot be reached here. A static-file HTTPS server (the JDK's HttpsServer) that serves the
 * folder it is given on 127.0.0.1:443, with a self-signed certificate for the app's fixed host
 * names, made at run time with the JDK's keytool. stubs/hosts (passed to the JVM as
 * -Djdk.net.hosts.file) points those names at this machine; clients trust the certificate through
 * socketFactory().
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StubHttpsServer implements AutoCloseable {
    public static final String HOSTS = "www.app-site.example,updates.example,news.google.com";
    private static final char[] PASS = "stubpass".toCharArray();

    private final HttpsServer server;
    private final SSLContext ssl;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /** Serves the files under root: GET /a/b?x=y answers root/a/b, or 404. */
    public StubHttpsServer(Path root) throws Exception {
        ssl = SSLContext.getInstance("TLS");
        KeyStore ks = makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            Path f = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean ok = f.startsWith(root) && Files.isRegularFile(f);
            byte[] body = ok ? Files.readAllBytes(f) : new byte[0];
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** A socket factory that trusts this server's certificate (for HttpsURLConnection). */
    public SSLSocketFactory socketFactory() {
        return ssl.getSocketFactory();
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static KeyStore makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("stub-tls").toFile();
        File file = new File(dir, "stub.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS.split(","))
            san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=stub", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        file.delete();
        dir.delete();
        return ks;
    }
}
