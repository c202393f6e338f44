// A stand-in for the app store's details page: a GET of /store/apps/details?id=X answers X's version
// in the store's markup, or 404 for an id not given. start(PORT, ID=VERSION...) serves on the
// loopback port (0 takes a free one).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {
    public static HttpServer start(String... args) throws IOException {
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] idAndVersion = args[i].split("=", 2);
            versions.put(idAndVersion[0], idAndVersion[1]);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query != null && query.startsWith("id=") ? versions.get(query.substring(3)) : null;
            if (version == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] page = ("<div itemprop=\"softwareVersion\"> " + version + " </div>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
