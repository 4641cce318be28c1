// Stand-in feed server: replaces the web services that the app reads (query.yahooapis.com's playlist
// feed over http, www.googleapis.com's playlist items and i.ytimg.com's thumbnails over https),
// serving the playlists of a data file on 127.0.0.1. Data file: one video a line, tab-separated:
// playlist id, video id, title, channel title. stubs/hosts points the host names at this machine.
// Alone (as root, from the project's folder): java stubs/server/feed/FeedServer.java DATAFILE
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {

    private static final Pattern FEED = Pattern.compile("playlists/([^?\"&/]+)");
    private static final Pattern ITEMS = Pattern.compile("playlistId=([^&]+)");
    private static final Pattern THUMBNAIL = Pattern.compile("/vi/([^/]+)/mqdefault\\.jpg");

    private final Map<String, List<String[]>> playlists = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public FeedServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] video = line.split("\t");
            if (video.length == 4) {
                playlists.computeIfAbsent(video[0], id -> new ArrayList<>()).add(video);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new FeedServer(args[0]).start();
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "feedpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/feed.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        servers.add(https);
        for (HttpServer server : servers) {
            server.createContext("/", this::answer);
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private List<String[]> playlist(Pattern pattern, String query) {
        Matcher m = pattern.matcher(query == null ? "" : query);
        // An unknown or missing playlist id gives an empty list, so both feeds answer 200 with no
        // items. The YouTube Data API answers 404 for a playlist it cannot find.
        return m.find() ? playlists.getOrDefault(m.group(1), List.of()) : List.of();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher thumbnail = THUMBNAIL.matcher(path);
        StringBuilder text = new StringBuilder();
        byte[] body;
        if (path.equals("/v1/public/yql")) {
            text.append("<query><results>");
            for (String[] video : playlist(FEED, query)) {
                text.append("<entry><title>").append(xml(video[2]))
                        .append("</title><link href=\"https://www.youtube.com/watch?v=").append(xml(video[1]))
                        .append("&amp;feature=youtube_gdata\" rel=\"alternate\"/></entry>");
            }
            body = text.append("</results></query>").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/youtube/v3/playlistItems")) {
            // Every video of the playlist goes into one response with no nextPageToken, and part,
            // key and maxResults are ignored. The YouTube Data API pages its items, at most 50 a
            // page, and requires a key.
            for (String[] video : playlist(ITEMS, query)) {
                text.append(text.length() == 0 ? "" : ",")
                        .append("{\"snippet\":{\"title\":").append(json(video[2]))
                        .append(",\"channelTitle\":").append(json(video[3]))
                        .append(",\"resourceId\":{\"videoId\":").append(json(video[1]))
                        .append("},\"thumbnails\":{\"medium\":{\"url\":")
                        .append(json("https://i.ytimg.com/vi/" + video[1] + "/mqdefault.jpg")).append("}}}}");
            }
            body = ("{\"items\":[" + text + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (thumbnail.matches()) {
            // Answers with a 32 by 18 image in one colour taken from the video id's hash, whereas
            // i.ytimg.com's mqdefault thumbnails are 320 by 180 frames of the video.
            BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            int colour = new Color(thumbnail.group(1).hashCode() & 0xFFFFFF).getRGB();
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 18; y++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            body = out.toByteArray();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
