// Stand-in for the app's web servers (map version and MBTiles, grooming report, colour scale,
// grooming tiles, track uploads), which cannot be had here. It serves the files of a data folder by
// request path on this machine's ports 80 and 443 and appends each POST body to the file at its
// path. stubs/hosts points the app's host names here; HTTPS uses the JVM's trust store
// (stubs/standin.p12), which also holds this server's key. It does not ship inside the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final File dataDir;
    private final HttpServer http;
    private final HttpsServer https;

    public StandInServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            File file = new File(dataDir, path);
            file.getParentFile().mkdirs();
            try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file, true)) {
                in.transferTo(out);
            }
            body = "OK\n".getBytes();
        } else {
            // An image name may carry a size suffix such as "@40x200x180"; nothing is rendered, so it
            // is dropped.
            int at = path.indexOf('@');
            File file = new File(dataDir, at < 0 ? path : path.substring(0, at));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "Not found\n".getBytes();
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
