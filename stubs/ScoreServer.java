// Stand-in for the game's score server, which cannot be had here. It takes the form POST that
// PostScore writes, keeps the last score each identifier sent for a collection and level, and
// answers one line: M:<position by moves>;P:<position by pushes> (1 is best), or ERR:<reason>.
// Tests start it in-process on the port of R.string.score_post_url; on its own:
//     java stubs/ScoreServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    private static final String[] FIELDS = { "identifier", "name", "collection", "level", "puzzle",
            "moves", "pushes", "solution_time", "date_played", "lurd" };
    private static final String[] NUMBERS = { "level", "moves", "pushes", "solution_time" };

    /** Scores by "collection/level", then by identifier: { moves, pushes }. */
    private final Map<String, Map<String, int[]>> mScores = new HashMap<>();
    private final HttpServer mServer;

    public ScoreServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The score that identifier holds for the level, { moves, pushes }, or null. */
    public synchronized int[] score(String collection, int level, String identifier) {
        Map<String, int[]> scores = mScores.get(collection + "/" + level);
        return scores == null ? null : scores.get(identifier);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = (answer(body) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized String answer(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String field : FIELDS) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return "ERR:" + field + " is missing";
            }
        }
        for (String field : NUMBERS) {
            if (!form.get(field).matches("[0-9]+")) {
                return "ERR:" + field + " is not a number";
            }
        }
        int moves = Integer.parseInt(form.get("moves"));
        int pushes = Integer.parseInt(form.get("pushes"));
        Map<String, int[]> scores = mScores.computeIfAbsent(
                form.get("collection") + "/" + Integer.parseInt(form.get("level")), k -> new HashMap<>());
        scores.put(form.get("identifier"), new int[] { moves, pushes });
        int byMoves = 1;
        int byPushes = 1;
        for (int[] other : scores.values()) {
            if (other[0] < moves) {
                byMoves++;
            }
            if (other[1] < pushes) {
                byPushes++;
            }
        }
        return "M:" + byMoves + ";P:" + byPushes;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8417;
        new ScoreServer(port);
        System.out.println("Score server stand-in listening on localhost:" + port);
    }
}
