/*
 * Stand-in for the manager API server, which can't be had here: a small HTTPS server worked out
 * from the client's code (JSONTransporter). It serves both API prefixes from one data file of its
 * own (stubs/server/data.json: accounts, statuses, groups, users with their groups, positions,
 * timekeeping and recent activity), computes every answer from that file, the request and the
 * clock, and reads the file again when it changes. In the data file a time of 0 or less counts in
 * seconds before now, a larger one is epoch seconds.
 *
 * Alone:  java stubs/server/managerapi/ManagerApiServer.java
 * (run from the project folder after a build, which makes target/stub-server.p12; as root, for
 * port 443). The app reaches it through stubs/hosts (see pom.xml).
 */
package managerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagerApiServer {
    private static final String[] PREFIXES = { "/mgrapp/API/v1/", "/ManagerAPI/API/v1/" };
    private static final Pattern USER_INFO = Pattern.compile("userinfo/user/(-?\\d+)/numevents/(\\d+)");
    private static ManagerApiServer running;

    private final HttpsServer server;
    private final Map<String, Object> tokens = new ConcurrentHashMap<>();
    private volatile File dataFile;
    private long loadedModified = -1;
    private Map<String, Object> data;

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server/data.json"), args.length > 1 ? Integer.parseInt(args[1]) : 443,
                new File(args.length > 2 ? args[2] : "target/stub-server.p12"));
        System.out.println("manager API stand-in listening on 127.0.0.1");
    }

    /**
     * Starts the server on loopback, or, when this JVM already runs one, points it at the data
     * file and forgets the tokens it issued.
     */
    public static synchronized ManagerApiServer start(File dataFile, int port, File keystore) throws Exception {
        if (running == null) {
            running = new ManagerApiServer(port, keystore);
        }
        running.dataFile = dataFile;
        running.tokens.clear();
        return running;
    }

    /** Stops the server that this JVM runs, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private ManagerApiServer(int port, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (String prefix : PREFIXES) {
            server.createContext(prefix, exchange -> {
                try {
                    handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
                } catch (RuntimeException e) {
                    send(exchange, 500, Map.of("status", 500, "error", String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            });
        }
        server.start();
    }

    private synchronized Map<String, Object> data() throws IOException {
        if (dataFile.lastModified() != loadedModified || data == null) {
            loadedModified = dataFile.lastModified();
            data = map(Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        }
        return data;
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, Object> data = data();
        long now = System.currentTimeMillis() / 1000;
        boolean expired = compareVersions(clientVersion(exchange), String.valueOf(data.get("minVersion"))) < 0;
        if (path.equals("login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, Object> request = map(Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            send(exchange, 200, expired ? Map.of("status", 410) : login(data, request));
            return;
        }
        Map<String, Object> account = account(data, exchange);
        if (account == null) {
            send(exchange, 401, Map.of("results", Map.of("status", 401, "tm", now), "error", "unknown authorization token"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", Map.of("status", expired ? 410 : 0, "tm", now));
        Matcher userInfo = USER_INFO.matcher(path);
        if (expired) {
            send(exchange, 200, answer);
        } else if (path.equals("usersandgroups")) {
            answer.put("statuses", data.get("statuses"));
            answer.put("groups", data.get("groups"));
            Map<String, Object> users = new LinkedHashMap<>();
            for (Map<String, Object> user : users(data)) {
                users.put(String.valueOf(user.get("id")), Map.of("dunum", user.get("number"), "ty", user.get("type"),
                        "unm", user.get("name"), "grp", user.get("groups")));
            }
            answer.put("users", users);
            answer.put("links", List.of());
            send(exchange, 200, answer);
        } else if (path.equals("trackingupdates")) {
            trackingUpdates(exchange, data, account, answer, now);
        } else if (userInfo.matches()) {
            userInfo(exchange, data, userInfo.group(1), Integer.parseInt(userInfo.group(2)), answer, now);
        } else {
            send(exchange, 404, Map.of("results", Map.of("status", 404, "tm", now)));
        }
    }

    /**
     * 0 and a token on a match; -3 for a wrong email or password (or account number), -1 when the
     * account needs an account number and none was given, -2 when it needs a name and none was given.
     */
    private Map<String, Object> login(Map<String, Object> data, Map<String, Object> request) {
        String email = String.valueOf(request.get("email"));
        for (Map<String, Object> account : list(data.get("accounts"))) {
            if (!email.equalsIgnoreCase(String.valueOf(account.get("email"))) || !account.get("password").equals(request.get("password"))) {
                continue;
            }
            String accountNum = (String) account.getOrDefault("accountnum", "");
            if (!accountNum.isEmpty() && isEmpty(request.get("accountnum"))) {
                return Map.of("status", -1);
            }
            if (!accountNum.isEmpty() && !accountNum.equals(request.get("accountnum"))) {
                break;
            }
            if (Boolean.TRUE.equals(account.get("needsName")) && isEmpty(request.get("name"))) {
                return Map.of("status", -2);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account.get("email"));
            return Map.of("status", 0, "authtoken", token);
        }
        return Map.of("status", -3);
    }

    private Map<String, Object> account(Map<String, Object> data, HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        Object email = tokens.get(authorization.substring(6));
        for (Map<String, Object> account : list(data.get("accounts"))) {
            if (account.get("email").equals(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The ETag stands for the users' stored positions and timekeeping; the durations (minutes) are
     * worked out from those times and the clock.
     */
    private void trackingUpdates(HttpExchange exchange, Map<String, Object> data, Map<String, Object> account,
            Map<String, Object> answer, long now) throws IOException {
        StringBuilder state = new StringBuilder();
        Map<String, Object> users = new LinkedHashMap<>();
        for (Map<String, Object> user : users(data)) {
            Map<String, Object> position = map(user.get("position"));
            state.append(user.get("id")).append(Json.write(position));
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("lat", position.get("lat"));
            update.put("lon", position.get("lon"));
            update.put("hd", position.get("heading"));
            update.put("vel", position.get("speed"));
            update.put("lmn", position.get("landmark"));
            update.put("str", position.get("street"));
            update.put("cty", position.get("city"));
            update.put("st", position.get("state"));
            update.put("zip", position.get("zip"));
            update.put("tstmp", time(position.get("time"), now));
            update.put("pstv", position.get("status"));
            update.put("pstdur", (now - time(position.get("statusSince"), now)) / 60);
            update.put("tstv", position.get("clockStatus"));
            update.put("tstdur", (now - time(position.get("clockSince"), now)) / 60);
            users.put(String.valueOf(user.get("id")), update);
        }
        String eTag = "\"" + Integer.toHexString(state.toString().hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
            return;
        }
        answer.put("system", account.getOrDefault("units", "i"));
        answer.put("links", List.of());
        answer.put("users", users);
        send(exchange, 200, answer);
    }

    /**
     * 304 when If-Modified-Since is not older than the user's newest activity; else the phone and
     * at most n activities, newest first.
     */
    private void userInfo(HttpExchange exchange, Map<String, Object> data, String id, int n, Map<String, Object> answer,
            long now) throws IOException {
        for (Map<String, Object> user : users(data)) {
            if (!String.valueOf(user.get("id")).equals(id)) {
                continue;
            }
            List<Map<String, Object>> activities = new ArrayList<>();
            for (Map<String, Object> activity : list(user.getOrDefault("activity", List.of()))) {
                activities.add(Map.of("ads", activity.get("name"), "atm", time(activity.get("time"), now),
                        "alt", activity.get("lat"), "alo", activity.get("lon")));
            }
            activities.sort((a, b) -> Long.compare((Long) b.get("atm"), (Long) a.get("atm")));
            long newest = activities.isEmpty() ? 0 : (Long) activities.get(0).get("atm");
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            try {
                if (since != null && newest * 1000 <= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(since).getTime()) {
                    send(exchange, 304, null);
                    return;
                }
            } catch (ParseException e) {
                // An unreadable date asks for everything.
            }
            answer.put("phone", user.getOrDefault("phone", ""));
            answer.put("recent-activity", activities.subList(0, Math.min(n, activities.size())));
            send(exchange, 200, answer);
            return;
        }
        send(exchange, 404, Map.of("results", Map.of("status", 404, "tm", now)));
    }

    /**
     * One line of JSON, gzipped when the request accepts gzip; a 401's body stays plain, as the
     * client reads it from the error stream without unzipping.
     */
    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (code != 401 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String clientVersion(HttpExchange exchange) {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        int at = agent == null ? -1 : agent.indexOf("mCometManager/");
        return at < 0 ? "0" : agent.substring(at + "mCometManager/".length()).trim();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static long time(Object value, long now) {
        long time = value == null ? 0 : ((Number) value).longValue();
        return time <= 0 ? now + time : time;
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    private static List<Map<String, Object>> users(Map<String, Object> data) {
        return list(data.get("users"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    /**
     * A small JSON reader and writer for the data file, the requests and the answers (objects as
     * LinkedHashMap, arrays as ArrayList, numbers as Long or Double).
     */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        private Object value() {
            space();
            char c = at < text.length() ? text.charAt(at) : 0;
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (!next('}')) {
                    do {
                        space();
                        String key = string();
                        if (!next(':')) throw error("':' expected");
                        object.put(key, value());
                    } while (next(','));
                    if (!next('}')) throw error("'}' expected");
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                if (!next(']')) {
                    do {
                        array.add(value());
                    } while (next(','));
                    if (!next(']')) throw error("']' expected");
                }
                return array;
            }
            if (c == '"') return string();
            for (String word : new String[] { "true", "false", "null" }) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw error("value expected");
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (!next('"')) throw error("string expected");
            StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
            throw error("unterminated string");
        }

        private boolean next(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + at);
        }

        /** One line of JSON. */
        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
