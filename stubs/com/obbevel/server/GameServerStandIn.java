/*
 * Stand-in for the game's score and level-share servers: a small JSON-over-HTTP server on this
 * machine (JDK com.sun.net.httpserver, data in memory for the life of the process), answering
 * the requests of ScoreService, ScoreDialog, RecordHandler, PositionRetrieveThread and
 * ShareDataHandler at the address of the server_url string resource (http://localhost:18765/).
 *
 * API (GET with a URL-encoded query):
 *   /score/submit?user=&name=&score=&game=&mode=&hash=[&addon=]
 *       hash must equal HashUtil.getScoreHash(user, name, score, game); keeps the best score per
 *       user + game + mode -> {"ok":true,"position":n} or {"ok":false,"error":"..."}
 *   /score/rank?score=&game=&mode=        -> {"position":n} (0-based: stored scores strictly greater)
 *   /score/top?game=&mode=&count=         -> {"scores":[{"name":..,"score":..,"addon":..},..]} best first
 *   /share/upload?game=&level=            -> {"code":"123456"} (the same level keeps its code)
 *   /share/get?game=&code=                -> {"level":"..."} or {"error":"not found"}
 * Unknown paths answer 404 with {"error":"unknown request"}.
 */
package com.obbevel.server;

import com.obbevel.common.util.HashUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GameServerStandIn {

    public static final int PORT = 18765;

    private static HttpServer server;
    private static ExecutorService executor;

    /** One stored score: the best of one user in one game and mode. */
    private static class Entry {
        final String user;
        String name;
        int score;
        String addon;

        Entry(String user, String name, int score, String addon) {
            this.user = user;
            this.name = name;
            this.score = score;
            this.addon = addon;
        }
    }

    /** game + "\n" + mode -> user -> best entry */
    private static final Map<String, Map<String, Entry>> SCORES = new HashMap<>();
    /** game + "\n" + code -> level string */
    private static final Map<String, String> LEVELS = new HashMap<>();
    /** game + "\n" + level string -> code */
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * Starts the server on localhost:18765. Does nothing when it already runs; when another copy
     * (another class loader or process) already holds the port, that one is taken as running.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            created.createContext("/", new RequestHandler());
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "GameServerStandIn");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            created.setExecutor(executor);
            created.start();
            server = created;
        } catch (BindException e) {
            // The port is taken by another copy of the stand-in: it serves the requests.
        } catch (IOException e) {
            throw new IllegalStateException("score server stand-in not started", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Forgets every score and shared level. */
    public static void clear() {
        synchronized (SCORES) {
            SCORES.clear();
        }
        synchronized (LEVELS) {
            LEVELS.clear();
            CODES.clear();
        }
    }

    private static class RequestHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            JSONObject reply;
            try {
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String path = exchange.getRequestURI().getPath();
                if ("/score/submit".equals(path)) {
                    reply = submit(params);
                } else if ("/score/rank".equals(path)) {
                    reply = new JSONObject().put("position",
                            rank(params.get("game"), params.get("mode"), parseInt(params.get("score"))));
                } else if ("/score/top".equals(path)) {
                    reply = top(params.get("game"), params.get("mode"), parseInt(params.get("count")));
                } else if ("/share/upload".equals(path)) {
                    reply = upload(params.get("game"), params.get("level"));
                } else if ("/share/get".equals(path)) {
                    reply = level(params.get("game"), params.get("code"));
                } else {
                    status = 404;
                    reply = new JSONObject().put("error", "unknown request");
                }
            } catch (NumberFormatException | JSONException e) {
                status = 400;
                reply = errorReply("bad request: " + e.getMessage());
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static JSONObject errorReply(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parseInt(String value) {
        if (value == null) {
            throw new NumberFormatException("missing number");
        }
        return Integer.parseInt(value.trim());
    }

    private static String key(String a, String b) {
        return (a == null ? "" : a) + "\n" + (b == null ? "" : b);
    }

    private static JSONObject submit(Map<String, String> params) throws JSONException {
        String user = params.get("user");
        String name = params.get("name");
        String game = params.get("game");
        String mode = params.get("mode");
        String hash = params.get("hash");
        int score = parseInt(params.get("score"));
        if (user == null || "".equals(user) || name == null || name.length() < 3 || name.length() > 25) {
            return new JSONObject().put("ok", false).put("error", "bad user or name");
        }
        String expected;
        try {
            expected = HashUtil.getScoreHash(user, name, score, game);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!expected.equalsIgnoreCase(hash)) {
            return new JSONObject().put("ok", false).put("error", "bad hash");
        }
        String addon = params.get("addon") == null ? "" : params.get("addon");
        synchronized (SCORES) {
            Map<String, Entry> list = SCORES.get(key(game, mode));
            if (list == null) {
                list = new HashMap<>();
                SCORES.put(key(game, mode), list);
            }
            Entry entry = list.get(user);
            if (entry == null) {
                list.put(user, new Entry(user, name, score, addon));
            } else {
                // The best score stays; the latest name is used for it.
                entry.name = name;
                if (score > entry.score) {
                    entry.score = score;
                    entry.addon = addon;
                }
            }
        }
        return new JSONObject().put("ok", true).put("position", rank(game, mode, score));
    }

    private static int rank(String game, String mode, int score) {
        int position = 0;
        synchronized (SCORES) {
            Map<String, Entry> list = SCORES.get(key(game, mode));
            if (list != null) {
                for (Entry entry : list.values()) {
                    if (entry.score > score) {
                        position++;
                    }
                }
            }
        }
        return position;
    }

    private static JSONObject top(String game, String mode, int count) throws JSONException {
        List<Entry> entries;
        synchronized (SCORES) {
            Map<String, Entry> list = SCORES.get(key(game, mode));
            entries = list == null ? new ArrayList<Entry>() : new ArrayList<>(list.values());
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Integer.compare(b.score, a.score);
            }
        });
        JSONArray scores = new JSONArray();
        for (int i = 0; i < entries.size() && i < count; i++) {
            Entry entry = entries.get(i);
            scores.put(new JSONObject().put("name", entry.name).put("score", entry.score).put("addon", entry.addon));
        }
        return new JSONObject().put("scores", scores);
    }

    private static JSONObject upload(String game, String level) throws JSONException {
        if (level == null || "".equals(level)) {
            return new JSONObject().put("error", "no level");
        }
        synchronized (LEVELS) {
            String code = CODES.get(key(game, level));
            if (code == null) {
                do {
                    code = String.valueOf(100000 + RANDOM.nextInt(900000));
                } while (LEVELS.containsKey(key(game, code)));
                LEVELS.put(key(game, code), level);
                CODES.put(key(game, level), code);
            }
            return new JSONObject().put("code", code);
        }
    }

    private static JSONObject level(String game, String code) throws JSONException {
        String level;
        synchronized (LEVELS) {
            level = LEVELS.get(key(game, code));
        }
        if (level == null) {
            return new JSONObject().put("error", "not found");
        }
        return new JSONObject().put("level", level);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || "".equals(query)) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }
}
