package jp.ralrerel.card.ranking;

import android.util.Log;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the online ranking server; no part of the app. It serves rankingreg.php on
 * 127.0.0.1 (the app reaches it through the JVM's http proxy setting), keeps in memory each
 * player's best score per game and the latest 100 scores sent, and answers as the app parses it:
 * OK|rank|0|players|1st|2nd|3rd|player id|rank among the latest 100.
 * With getonly=on it registers nothing and sends rank 0. A comment sent with a score is kept with it.
 * Each request it answers is logged (tag RankingServer): path, query and reply.
 */
public final class RankingServer {
    private final HttpServer server;
    /** Game ("app" parameter) to player id to best score. Higher scores rank first. */
    private final Map<String, Map<Integer, Integer>> best = new HashMap<>();
    private final Map<String, List<Integer>> latest = new HashMap<>();
    /** Game to player id to the comment sent last. */
    private final Map<String, Map<Integer, String>> comments = new HashMap<>();
    private int nextId = 1;

    private RankingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/Card/rankingreg.php", this::handle);
        server.start();
    }

    /** Starts the server on a free local port. */
    public static RankingServer start() throws IOException {
        return new RankingServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The best score the player has sent for the game, 0 if none. */
    public synchronized int best(String game, int id) {
        return best.getOrDefault(game, new HashMap<>()).getOrDefault(id, 0);
    }

    /** The comment the player sent last for the game, null if none. */
    public synchronized String comment(String game, int id) {
        return comments.getOrDefault(game, new HashMap<>()).get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply = answer(query);
        Log.i("RankingServer", exchange.getRequestURI().getPath() + "?" + raw + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=Shift_JIS");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Map<String, String> query) {
        String game = query.getOrDefault("app", "");
        Map<Integer, Integer> scores = best.computeIfAbsent(game, g -> new HashMap<>());
        List<Integer> recent = latest.computeIfAbsent(game, g -> new ArrayList<>());
        int id = parseInt(query.get("id"));
        if (id == 0) {
            id = nextId++;
        }
        int rank = 0;
        int recentRank = 0;
        if (!"on".equals(query.get("getonly"))) {
            int score = decodeScore(query.getOrDefault("score", ""));
            rank = 1;
            for (Map.Entry<Integer, Integer> e : scores.entrySet()) {
                if (e.getKey() != id && e.getValue() > score) {
                    rank++;
                }
            }
            scores.merge(id, score, Math::max);
            if (query.containsKey("comment")) {
                comments.computeIfAbsent(game, g -> new HashMap<>()).put(id, URLDecoder.decode(query.get("comment"), StandardCharsets.UTF_8));
            }
            recent.add(score);
            if (recent.size() > 100) {
                recent.remove(0);
            }
            recentRank = 1;
            for (int s : recent) {
                if (s > score) {
                    recentRank++;
                }
            }
        }
        List<Integer> top = new ArrayList<>(scores.values());
        top.sort((a, b) -> b - a);
        while (top.size() < 3) {
            top.add(0);
        }
        return "OK|" + rank + "|0|" + scores.size() + "|" + top.get(0) + "|" + top.get(1) + "|" + top.get(2) + "|" + id + "|"
                + recentRank;
    }

    /**
     * The app sends the score as check digit, "DY", digits, "XU", check digit, where the digits are
     * c, a, (score * 2 + b) * a, b, d with a one digit, b two digits, c and d one digit each.
     */
    private static int decodeScore(String code) {
        int from = code.indexOf("DY");
        int to = code.indexOf("XU");
        if (from < 0 || to < from + 8) {
            return 0;
        }
        String digits = code.substring(from + 2, to);
        int a = digits.charAt(1) - '0';
        int b = parseInt(digits.substring(digits.length() - 3, digits.length() - 1));
        int product = parseInt(digits.substring(2, digits.length() - 3));
        return a == 0 ? 0 : (product / a - b) / 2;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
