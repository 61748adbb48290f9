/*
 * Stand-in for the servers that the app talks to and that can't be had here: the station-list
 * server (house_station_url), the stations' Shoutcast-style stream servers (/7.html, and ICY
 * metadata in the stream) and Last.fm's artist.getinfo, reached when the JVM's
 * http.proxyHost/http.proxyPort point here. JDK only. It writes its HTTP responses itself on a
 * ServerSocket, because the JDK's HttpServer capitalises header names ("Icy-metaint") and the app
 * looks up "icy-metaint" as Shoutcast servers send it.
 *
 * From the repository root: java stubs/server/standin/StandInServer.java [port] [data folder]
 * (port 8000 and stubs/server/data unless given). In the data folder:
 *   any file        served by its path: the station list, playlists, 7.html where there is one;
 *   title.txt       the StreamTitle that every stream carries in its ICY metadata;
 *   artists/A.png   the picture of artist A; artist.getinfo knows the artists that have one.
 * Any path under /stream/ is a stream of silence without end.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer implements Closeable {
    static final int BITRATE_KBPS = 128;
    static final int META_INTERVAL = 8192;

    private final ServerSocket serverSocket;
    private final Path data;
    private final Thread acceptor;

    public StandInServer(int port, Path data) throws IOException {
        this.data = data;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "stand-in server " + port);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        new StandInServer(port, data);
        System.out.println("Stand-in servers on http://localhost:" + port + "/ serving " + data.toAbsolutePath());
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // The port is free again only once the accepting thread has left accept().
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            boolean icyMetaData = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                icyMetaData |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            }
            // A request through a proxy names the whole URL; the path is the same either way.
            URI uri = URI.create(request[1]);
            OutputStream out = s.getOutputStream();
            if (uri.getPath().startsWith("/stream/")) {
                stream(out, icyMetaData);
            } else if (uri.getPath().equals("/2.0/")) {
                // Any query on /2.0/ is answered as artist.getinfo, whatever its method, and with
                // only the image list, where Last.fm's reply carries more fields.
                artistInfo(out, uri.getRawQuery());
            } else {
                Path file = data.resolve(uri.getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    respond(out, "200 OK", Files.readAllBytes(file));
                } else {
                    respond(out, "404 Not Found", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // the client went away, or sent no request that can be read
        }
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    // Silence without end, with a metadata block after every META_INTERVAL bytes when asked for.
    private void stream(OutputStream out, boolean icyMetaData) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nicy-br: " + BITRATE_KBPS + "\r\n"
                + (icyMetaData ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Zero bytes go where a stream server sends encoded audio.
        byte[] silence = new byte[META_INTERVAL];
        while (true) {
            out.write(silence);
            if (icyMetaData) {
                out.write(metadataBlock());
            }
        }
    }

    // One length byte (in units of 16 bytes), then the text padded with zeros.
    private byte[] metadataBlock() throws IOException {
        Path titleFile = data.resolve("title.txt");
        String title = Files.isRegularFile(titleFile) ? Files.readString(titleFile).trim() : "";
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private void artistInfo(OutputStream out, String query) throws Exception {
        String artist = "";
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("artist=")) {
                artist = URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8);
            }
        }
        String json;
        if (!artist.isEmpty() && Files.isRegularFile(data.resolve("artists").resolve(artist + ".png"))) {
            String picture = new URI("http", null, "localhost", serverSocket.getLocalPort(),
                    "/artists/" + artist + ".png", null, null).toASCIIString();
            StringBuilder images = new StringBuilder();
            for (String size : new String[] {"small", "medium", "large", "extralarge", "mega"}) {
                images.append(images.length() == 0 ? "" : ",")
                        .append("{\"#text\":\"").append(picture).append("\",\"size\":\"").append(size).append("\"}");
            }
            json = "{\"artist\":{\"image\":[" + images + "]}}";
        } else {
            json = "{\"error\":6,\"message\":\"The artist you supplied could not be found\",\"links\":[]}";
        }
        respond(out, "200 OK", json.getBytes(StandardCharsets.UTF_8));
    }
}
