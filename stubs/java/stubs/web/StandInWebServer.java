// Stand-in for the internet servers the app names by host (the manual and elevation map
// servers): an HTTPS server on this machine serving the files of one directory. The host names
// reach it through the JVM's hosts file setting (jdk.net.hosts.file), and its certificate is
// trusted through javax.net.ssl.trustStore; both are set by the build for the test runs.
// Run alone: java -cp <classpath> stubs.web.StandInWebServer DIRECTORY KEYSTORE [PORT]
package stubs.web;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInWebServer implements AutoCloseable {
    public static final String PASSWORD = "changeit";
    private final HttpsServer server;
    /** The paths asked for, in order. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    /**
     * Serves GET /a/b as the file DIRECTORY/a/b; anything else is 404.
     */
    public StandInWebServer(File directory, File keystore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String root = directory.getCanonicalPath();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            File file = new File(directory, path).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.getPath().startsWith(root) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StandInWebServer(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("serving " + args[0] + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
