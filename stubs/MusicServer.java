// Stand-in for the app's music server, which can't be had here. It serves POST /radio/api.php
// for every host name the app names (stubs/hosts points them at this machine) and computes each
// answer from its data file, stubs/music-data.tsv; a password change lasts while it runs.
// Run from the project's root, as root for port 80: java stubs/MusicServer.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's POST form requests from tab-separated records loaded once at start. A form key
 * such as login, otherChannelList or channelMusics picks a table, list filters it by its owner
 * field, and object writes the chosen fields as JSON strings. An empty list gives an empty body
 * and a refused login gives "0"; answer is synchronized because a password change writes a stored
 * record.
 */
public class MusicServer {
    static final List<String[]> users = new ArrayList<>(), liked = new ArrayList<>(),
            channels = new ArrayList<>(), tracks = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Map<String, List<String[]>> tables = Map.of("user", users, "liked", liked, "channel", channels, "track", tracks);
        for (String line : Files.readAllLines(Path.of("stubs/music-data.tsv"))) {
            String[] record = line.split("\t");
            if (tables.containsKey(record[0])) tables.get(record[0]).add(record);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/radio/api.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = answer(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("music server stand-in on 127.0.0.1:80");
    }

    static synchronized String answer(Map<String, String> form) {
        String[] user = null;
        for (String[] record : users) if (record[1].equals(form.get("user"))) user = record;
        if (form.containsKey("otherChannelList")) return list("channels", channels, null, "userID", "user", "name");
        if (form.containsKey("getMyLikedMusics")) return list("sounds", liked, form.get("user"), "id", "title", "url", "time");
        if (form.containsKey("channelMusics")) return list("sounds", tracks, form.get("userID"), "id", "title", "url", "time");
        if (form.containsKey("login"))
            return user != null && user[4].equals(form.get("pass")) ? object(user, 1, "user", "name", "email") : "0";
        if (form.containsKey("setnewpass")) {
            if (user == null || form.getOrDefault("newpass", "").isEmpty()) return "0";
            if (!user[4].equals(form.get("pass"))) return "2";
            user[4] = form.get("newpass");
            return "1";
        }
        return "0";
    }

    /** {"key":[...]} of the records whose owner field is owner (all when null); "" when none. */
    static String list(String key, List<String[]> records, String owner, String... names) {
        List<String> objects = new ArrayList<>();
        for (String[] record : records)
            if (owner == null || record[1].equals(owner)) objects.add(object(record, owner == null ? 1 : 2, names));
        return objects.isEmpty() ? "" : "{\"" + key + "\":[" + String.join(",", objects) + "]}";
    }

    static String object(String[] record, int from, String... names) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            fields.add("\"" + names[i] + "\":\"" + record[from + i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        return "{" + String.join(",", fields) + "}";
    }
}
