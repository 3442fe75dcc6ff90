package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * STAND-IN for a public speed-test server: a small HTTP server on the loopback address, port 80
 * (the app drops any port from the asset's host), that serves the download path with random data
 * and reads and counts what is posted to the upload path. The asset speed_test_servers.json
 * names localhost.
 */
public class SpeedTestServer {
    public static final String DOWNLOAD_PATH = "/speedtest/random2000x2000.jpg";
    public static final String UPLOAD_PATH = "/speedtest/upload.php";
    private static final int DOWNLOAD_SIZE = 2000000;

    private static HttpServer server;
    /** Bytes received by the upload path so far. */
    public static volatile long uploadedBytes;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        final byte[] data = new byte[DOWNLOAD_SIZE];
        new Random().nextBytes(data);
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.createContext(DOWNLOAD_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        s.createContext(UPLOAD_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                }
                uploadedBytes += total;
                byte[] answer = ("received " + total).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        s.start();
        server = s;
    }
}
