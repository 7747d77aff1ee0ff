/*
 * Stand-in for the outside servers the app talks to (not part of the app): a SHOUTcast-style radio
 * station and the web host of remote tracks. JDK only. Start it with
 *     java stubs/station/StationServer.java [port] [folder]
 * (defaults: 8931 and stubs/files). It serves
 *   /station      an endless audio stream: the files of the folder, one after another, in a loop;
 *   /7.html       the station's status line, computed from its own state:
 *                 current listeners, status, peak, max, unique listeners, bitrate, song title;
 *   /station.pls  a playlist that points at /station;
 *   /files/NAME   the file NAME of the folder, as it is.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StationServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final HttpServer server;
    private final File folder;
    private int listeners;
    private int peak;
    private final Set<String> unique = new HashSet<>();
    private volatile String songTitle = "";

    public StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/station.pls", this::playlist);
        server.createContext("/station", this::stream);
        // This path gives every client the status page, whereas SHOUTcast gives a client without a
        // browser User-Agent the stream instead.
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private File[] tracks() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        return files;
    }

    private void stream(HttpExchange ex) throws IOException {
        File[] tracks = tracks();
        if (tracks.length == 0) {
            send(ex, 404, "text/plain", "no tracks".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        ex.getResponseHeaders().set("Content-Type", type(tracks[0].getName()));
        // Only icy-br is sent, and an Icy-MetaData request is ignored, so unlike a SHOUTcast
        // server this stream never carries inline title metadata.
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // BITRATE kbit/s, sent in tenths of a second.
            int chunk = BITRATE * 1000 / 8 / 10;
            for (int i = 0; ; i = (i + 1) % tracks.length) {
                String name = tracks[i].getName();
                int dot = name.lastIndexOf('.');
                songTitle = dot > 0 ? name.substring(0, dot) : name;
                byte[] data = Files.readAllBytes(tracks[i].toPath());
                for (int off = 0; off < data.length; off += chunk) {
                    out.write(data, off, Math.min(chunk, data.length - off));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            // The status field is fixed at 1 and the maximum at MAX_LISTENERS; a SHOUTcast server
            // reports status 0 when no source is connected.
            line = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + songTitle;
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void playlist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/station\nTitle1=Stand-in Station\nLength1=-1\nVersion=2\n";
        send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, type(name), Files.readAllBytes(f.toPath()));
    }

    private static String type(String name) {
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8931;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        new StationServer(port, folder).start();
        System.out.println("Station stand-in on http://localhost:" + port + "/ serving " + folder);
    }
}
