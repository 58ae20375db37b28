/*
 * Binds to loopback and starts inside the constructor, so getPort, which returns the real port
 * when 0 was passed, is usable at once; names containing a slash get 404.
 */
package artwork;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the track artwork web service: a loopback HTTP server that answers GET /NAME with
 * the image file NAME.png (or NAME.jpg) from a folder, NAME being the URL-decoded
 * "artist - title"; 404 when there is none.
 *
 * java stubs/artwork/ArtworkServer.java PORT FOLDER
 */
public class ArtworkServer {
    private final HttpServer server;

    public ArtworkServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8.name());
            File image = new File(folder, name + ".png");
            if (!image.isFile()) image = new File(folder, name + ".jpg");
            if (!image.isFile() || name.contains("/")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(image.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ArtworkServer server = new ArtworkServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ArtworkServer on http://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
    }
}
