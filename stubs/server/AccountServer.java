/*
 * Stand-in for the portal's account server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (port from the command line, 8080 by default) that keeps users, sessions, award
 * flags and scores in memory and speaks the protocol AccountApi speaks.
 * Error codes: 1 login taken, 2 wrong login or password, 3 damaged score data, 4 missing fields.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccountServer {
    static final class User {
        String password;
        byte[] awards = new byte[34];
    }

    static final class Score {
        int id, gameId, score;
        String name;
    }

    static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Score> scores = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AccountServer().start(port);
        System.out.println("Account server on http://127.0.0.1:" + port + "/");
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/get_session", exchange -> answer(exchange, 200, session(fields(exchange).get("login")).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/users/api", this::api);
        server.createContext("/top", this::top);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = (query == null ? "" : query) + "&" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            if (!key.isEmpty()) {
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The login's session, made on its first request; a new one where there is no login. */
    private synchronized String session(String login) {
        String id = login == null ? null : sessions.get(login);
        if (id == null) {
            id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            if (login != null) {
                sessions.put(login, id);
            }
        }
        return id;
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        Map<String, String> f = fields(exchange);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            String action = f.getOrDefault("action", "");
            String login = f.get("login");
            out.writeInt(0);
            if (action.equals("register")) {
                if (login == null || login.isEmpty() || f.getOrDefault("password", "").isEmpty()) {
                    throw new Failure(4);
                }
                if (users.containsKey(login)) {
                    throw new Failure(1);
                }
                User user = new User();
                user.password = f.get("password");
                merge(user, f.get("achievements"));
                users.put(login, user);
                writeAwards(out, user);
            } else if (action.equals("auth") || action.equals("achievements")) {
                User user = check(login, f.get("password"));
                merge(user, f.get("achievements"));
                if (action.equals("achievements") || f.containsKey("achievements") || f.containsKey("get_achievements")) {
                    writeAwards(out, user);
                }
            } else if (action.equals("submit_scores")) {
                if (login != null) {
                    check(login, f.get("password"));
                }
                Score score = readScore(f.get("dat"));
                int place = 1;
                for (Score other : scores) {
                    if (other.gameId == score.gameId && other.score > score.score) {
                        place++;
                    }
                }
                score.id = scores.size() + 1;
                scores.add(score);
                out.writeUTF(place + "|" + score.id);
            } else {
                throw new Failure(4);
            }
            out.writeUTF("sess:" + session(login));
        } catch (Failure e) {
            bytes.reset();
            out.writeInt(e.code);
        }
        answer(exchange, 200, bytes.toByteArray());
    }

    /** The user whose password field is its session id followed by its password. */
    private User check(String login, String token) throws Failure {
        User user = login == null ? null : users.get(login);
        if (user == null || token == null || !token.equals(sessions.get(login) + user.password)) {
            throw new Failure(2);
        }
        return user;
    }

    private static void merge(User user, String achievements) throws Failure {
        if (achievements == null) {
            return;
        }
        byte[] sent = Base64.getDecoder().decode(achievements);
        if (sent.length != 34) {
            throw new Failure(4);
        }
        for (int i = 0; i < 34; i++) {
            user.awards[i] |= sent[i];
        }
    }

    private static void writeAwards(DataOutputStream out, User user) throws IOException {
        out.writeInt(34);
        out.write(user.awards);
    }

    /** dat: int 1, score, UTF payload, UTF name, game id, UTF hex key of payload + score + name + game id. */
    private static Score readScore(String dat) throws Failure {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dat)));
            in.readInt();
            Score score = new Score();
            score.score = in.readInt();
            String payload = in.readUTF();
            score.name = in.readUTF();
            score.gameId = in.readInt();
            StringBuilder hex = new StringBuilder();
            for (byte b : (payload + score.score + score.name + score.gameId).getBytes(StandardCharsets.UTF_8)) {
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(in.readUTF())) {
                throw new Failure(3);
            }
            return score;
        } catch (IOException | RuntimeException e) {
            throw new Failure(3);
        }
    }

    private synchronized void top(HttpExchange exchange) throws IOException {
        Map<String, String> f = fields(exchange);
        int gameId = Integer.parseInt(f.getOrDefault("game_id", "0"));
        int count = Integer.parseInt(f.getOrDefault("top_count", "10"));
        String mine = f.getOrDefault("record_id", "");
        List<Score> best = new ArrayList<>();
        for (Score score : scores) {
            if (score.gameId == gameId) {
                best.add(score);
            }
        }
        best.sort((a, b) -> b.score - a.score);
        StringBuilder html = new StringBuilder("<html><head><style>.mine{font-weight:bold}</style></head><body><table>\n");
        for (int i = 0; i < Math.min(count, best.size()); i++) {
            Score score = best.get(i);
            String mark = mine.equals(score.id + "") ? " class=\"mine\"" : "";
            html.append("<tr" + mark + "><td>" + (i + 1) + "</td><td>" + score.name.replace("<", "&lt;") + "</td><td>" + score.score + "</td></tr>\n");
        }
        answer(exchange, 200, html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
