/*
 * Stand-in for the calendar server, for runs and tests on this machine only: HTTPS on loopback
 * with the self-signed key in stubs/localhost.p12, the file the test JVM trusts (surefire's
 * argLine names it). Accounts, tokens and events live in memory. Sign-in is a plain stand-in: an
 * account's first password is its password. Errors answer {"error": "…"}. The release's version
 * and package file are the system properties stub.version and stub.apk.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarServer {
    private static final String[] FIELDS = {"id", "title", "date", "start", "end", "reminder", "color", "done", "meetingUrl", "meetingNumber"};
    private static final Pattern NOTE = Pattern.compile("^(今天|明天|后天|\\d{4}-\\d{2}-\\d{2})?\\s*(\\d{2}:\\d{2})(?:-(\\d{2}:\\d{2}))?\\s*(.*)$");
    private static CalendarServer running;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    public final int port;

    /** Starts one server for this JVM on a free loopback port and points the app at it. */
    public static synchronized CalendarServer start() throws Exception {
        if (running == null) running = new CalendarServer();
        System.setProperty("shiguang.origin", "https://localhost:" + running.port + "/");
        return running;
    }

    private CalendarServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        port = server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/download/latest.apk")) {
                byte[] apk = apk();
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
                return;
            }
            int status = 200;
            JSONObject reply;
            try {
                reply = answer(exchange.getRequestMethod() + " " + path, exchange);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("error", refusal.getMessage());
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private synchronized JSONObject answer(String request, HttpExchange exchange) throws Exception {
        switch (request) {
            case "POST /api/session": {
                JSONObject body = body(exchange);
                String account = body.optString("account");
                String password = body.optString("password");
                if (account.isEmpty() || password.isEmpty()) throw new Refusal(400, "账号和密码不能为空");
                if (!passwords.computeIfAbsent(account, ignored -> password).equals(password))
                    throw new Refusal(401, "账号或密码错误");
                byte[] raw = new byte[16];
                random.nextBytes(raw);
                String token = hex(raw);
                tokens.put(token, account);
                return new JSONObject().put("token", token).put("account", account);
            }
            case "GET /api/events": {
                String account = account(exchange);
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                LocalDate start = date(query.getOrDefault("start", ""));
                LocalDate end = date(query.getOrDefault("end", ""));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject event : events.getOrDefault(account, List.of())) {
                    LocalDate day = LocalDate.parse(event.getString("date"));
                    if (!day.isBefore(start) && !day.isAfter(end)) found.add(event);
                }
                found.sort(Comparator.comparing((JSONObject event) -> event.optString("date")).thenComparing(event -> event.optString("start")));
                return new JSONObject().put("events", new JSONArray(found)).put("revision", revisions.getOrDefault(account, 0));
            }
            case "POST /api/events":
                return save(account(exchange), body(exchange));
            case "POST /api/notes": {
                String account = account(exchange);
                Matcher note = NOTE.matcher(body(exchange).optString("text").trim());
                if (!note.matches()) throw new Refusal(422, "速记里没有时间，例如：明天 15:00 开会");
                if (note.group(4).isEmpty()) throw new Refusal(422, "速记里没有标题，例如：明天 15:00 开会");
                String day = note.group(1);
                LocalDate date = day == null || day.equals("今天") ? LocalDate.now()
                    : day.equals("明天") ? LocalDate.now().plusDays(1)
                    : day.equals("后天") ? LocalDate.now().plusDays(2) : date(day);
                JSONObject event = new JSONObject().put("title", note.group(4)).put("date", date.toString()).put("start", note.group(2));
                if (note.group(3) != null) event.put("end", note.group(3));
                return save(account, event);
            }
            case "GET /api/release": {
                return new JSONObject().put("version", version())
                    .put("changes", new JSONArray().put("周视图拖动更顺滑").put("修复提醒在跨天时的时间"))
                    .put("apk", hex(MessageDigest.getInstance("SHA-256").digest(apk())));
            }
            default:
                throw new Refusal(404, "没有这个接口");
        }
    }

    /** Creates an event (no id) or updates the account's event with that id; each counts one revision. */
    private JSONObject save(String account, JSONObject body) throws Exception {
        if (body.optString("title").trim().isEmpty()) throw new Refusal(422, "日程需要标题");
        date(body.optString("date"));
        String start = body.optString("start");
        String end = body.optString("end");
        if (!start.isEmpty() && !end.isEmpty() && !time(end).isAfter(time(start)) || start.isEmpty() && !end.isEmpty())
            throw new Refusal(422, "结束时间需晚于开始时间");
        if (!start.isEmpty()) time(start);
        JSONObject event = new JSONObject();
        for (String field : FIELDS) if (body.has(field)) event.put(field, body.get(field));
        List<JSONObject> list = events.computeIfAbsent(account, ignored -> new ArrayList<>());
        if (body.optLong("id") == 0) {
            event.put("id", nextId++);
            list.add(event);
        } else {
            int index = 0;
            while (index < list.size() && list.get(index).getLong("id") != body.optLong("id")) index++;
            if (index == list.size()) throw new Refusal(404, "没有这条日程");
            list.set(index, event);
        }
        revisions.merge(account, 1, Integer::sum);
        return event;
    }

    private String account(HttpExchange exchange) throws Refusal {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String account = tokens.get(header.startsWith("Bearer ") ? header.substring(7) : "");
        if (account == null) throw new Refusal(401, "登录已失效，请重新登录");
        return account;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception exception) {
            throw new Refusal(400, "请求内容不是 JSON");
        }
    }

    private static LocalDate date(String text) throws Refusal {
        try {
            return LocalDate.parse(text);
        } catch (Exception exception) {
            throw new Refusal(422, "日期格式应为 yyyy-MM-dd");
        }
    }

    private static LocalTime time(String text) throws Refusal {
        try {
            if (!text.matches("\\d{2}:\\d{2}")) throw new IllegalArgumentException(text);
            return LocalTime.parse(text);
        } catch (Exception exception) {
            throw new Refusal(422, "时间格式应为 HH:mm");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte part : bytes) hex.append(String.format(Locale.ROOT, "%02x", part));
        return hex.toString();
    }

    private static String version() {
        return System.getProperty("stub.version", "1.1.0");
    }

    /** The package that the release names: the file stub.apk, or by default a small text of its own. */
    private static byte[] apk() throws Exception {
        String file = System.getProperty("stub.apk", "");
        return file.isEmpty() ? ("stand-in package " + version()).getBytes(StandardCharsets.UTF_8)
            : Files.readAllBytes(Paths.get(file));
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
