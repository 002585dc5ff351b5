// Stand-in for the online skin server, which is not to be had here: a small HTTP server on
// 127.0.0.1 that serves NAME.png from the folder it is given, and 404 for an unknown name.
// Start: java -cp target/classes skinserver.SkinServer FOLDER [PORT]
package skinserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SkinServer {
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File skin = new File(folder, name);
            if (name.toLowerCase().endsWith(".png") && skin.isFile()) {
                byte[] body = Files.readAllBytes(skin.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Serving skins from " + args[0] + " on http://127.0.0.1:" + port + "/");
    }
}
