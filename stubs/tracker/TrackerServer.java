// Replacement for the tracker server behind t.php, which can't be had here. It records and prints
// each t.php request it gets. The app reaches it through the JVM's http.proxyHost/http.proxyPort.
// Run alone: java stubs/tracker/TrackerServer.java <port>
package tracker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackerServer {

    public final BlockingQueue<URI> pings = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            boolean ping = uri.getPath().equals("/t.php");
            if (ping) {
                System.out.println("[tracker] t.php from " + uri.getHost() + ": " + uri.getRawQuery());
                pings.add(uri);
            }
            exchange.sendResponseHeaders(ping ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TrackerServer tracker = new TrackerServer(Integer.parseInt(args[0]));
        System.out.println("[tracker] listening on port " + tracker.port());
    }
}
