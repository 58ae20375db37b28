package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the internet radio stations: a small HTTP server on loopback that streams bytes
 * without end, with ICY metadata every icy-metaint bytes when the client asks for it. The titles
 * come in turn from the arguments (or a file, one a line). It answers direct requests
 * (http://127.0.0.1:PORT/anything) and proxy-style ones (an absolute URL in the request line), so
 * it also serves as the app's HTTP proxy.
 *
 * java stubs/station/StationServer.java [--port N] [--rate BYTES_PER_S] [--metaint N]
 *     [--blocks-per-title N] [--end-after TITLES] [--titles FILE] [TITLE ...]
 */
public class StationServer extends Thread {
    private final ServerSocket serverSocket;
    private final int rate;
    private final int metaInt;
    private final int blocksPerTitle;
    private final int endAfter;
    private final List<String> titles;

    /** endAfter: titles sent before the stream ends; 0 streams without end. */
    public StationServer(int port, int rate, int metaInt, int blocksPerTitle, int endAfter, List<String> titles) throws IOException {
        super("StationServer");
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.rate = rate;
        this.metaInt = metaInt;
        this.blocksPerTitle = blocksPerTitle;
        this.endAfter = endAfter;
        this.titles = titles;
        setDaemon(true);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "StationServer client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line, direct or absolute-URL, is only logged: unlike a real proxy,
            // nothing is forwarded, and every URL gets the same stream.
            String request = in.readLine();
            boolean wantsMeta = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("icy-metadata:") && line.endsWith("1")) wantsMeta = true;
            }
            System.out.println("StationServer: " + request);
            String header = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: 128\r\n"
                    + (wantsMeta ? "icy-metaint: " + metaInt + "\r\n" : "") + "\r\n";
            out.write(header.getBytes(StandardCharsets.ISO_8859_1));
            // All zeros rather than the MPEG frames a real station sends, so a player gets bytes
            // but no decodable sound despite the audio/mpeg type.
            byte[] audio = new byte[metaInt];
            long start = System.currentTimeMillis();
            long sent = 0;
            for (int block = 0; endAfter == 0 || block < endAfter * blocksPerTitle; block++) {
                out.write(audio);
                sent += audio.length;
                if (wantsMeta) out.write(metaBlock(titles.get(block / blocksPerTitle % titles.size())));
                out.flush();
                long due = start + sent * 1000 / rate;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static byte[] metaBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    public static void main(String[] args) throws Exception {
        int port = 8000, rate = 16000, metaInt = 16000, blocksPerTitle = 10, endAfter = 0;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--rate": rate = Integer.parseInt(args[++i]); break;
                case "--metaint": metaInt = Integer.parseInt(args[++i]); break;
                case "--blocks-per-title": blocksPerTitle = Integer.parseInt(args[++i]); break;
                case "--end-after": endAfter = Integer.parseInt(args[++i]); break;
                case "--titles": titles.addAll(Files.readAllLines(Paths.get(args[++i]))); break;
                default: titles.add(args[i]);
            }
        }
        if (titles.isEmpty()) titles.add("Unknown Artist - Unknown Track");
        StationServer server = new StationServer(port, rate, metaInt, blocksPerTitle, endAfter, titles);
        System.out.println("StationServer on 127.0.0.1:" + server.getPort());
        server.setDaemon(false);
        server.start();
    }
}
