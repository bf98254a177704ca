// Stand-in for the content portal at https://www.portal.example (its JSON API under /api/v1 and
// its files and pictures under the site root), which can't be had here. It listens on 127.0.0.1,
// reads its content from the data folder (stubs/portal/data) when it starts and keeps what
// changes (issued tokens, new users, new passwords, account requests, quiz results) in memory
// only; the data folder is never written. Plain JDK: com.sun.net.httpserver and a tiny JSON
// reader/writer (Json, below). One file, so `java stubs/portal/java/portal/PortalServer.java PORT`
// runs it without a compile step.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalServer {

    /** Company mail domain: the suffix FormSignupFragment appends to what the user types. */
    public static final String COMPANY_MAIL_DOMAIN = "@st.example";

    private static final Pattern QUIZ_RESULT = Pattern.compile("/quizz/(\\d+)/(results|results_public)/create");
    private static final Pattern ITEM = Pattern.compile("/(news|topics|quizz|quizz_public|content|user)/([^/]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Path apiDir;

    // Read once from the data folder; never changed.
    private final Map<String, Object> lists = new HashMap<>();      // "news" -> {"data":[...]}
    private final Map<String, Object> newsItems;                    // id -> item
    private final Map<String, Object> topicItems;                   // id -> item
    private final Map<String, Object> quizItems;                    // id -> item
    private final List<Object> publicQuizIds;
    private final Map<String, Object> contents;                     // id -> content

    // Mutable state, guarded by this.
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();     // token -> uid ("" = no user)
    private final List<Map<String, Object>> accountRequests = new ArrayList<>();
    private final Map<String, Map<String, String>> results = new HashMap<>(); // uid -> quiz id -> score

    private PortalServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.apiDir = this.dataDir.resolve("api");
        for (String name : new String[] {"news", "topics", "library", "private_library", "video", "public_video", "quizz"})
            lists.put(name, read(name + ".json"));
        newsItems = Json.obj(read("news_items.json"));
        topicItems = Json.obj(read("topic_items.json"));
        Map<String, Object> quizzes = Json.obj(read("quizz_items.json"));
        quizItems = Json.obj(quizzes.get("items"));
        publicQuizIds = Json.list(quizzes.get("public"));
        contents = Json.obj(read("content.json"));
        for (Object o : Json.list(Json.obj(read("users.json")).get("users"))) {
            Map<String, Object> user = new LinkedHashMap<>(Json.obj(o));
            Map<String, String> scores = new HashMap<>();
            if (user.get("results") != null)
                Json.obj(user.remove("results")).forEach((k, v) -> scores.put(k, String.valueOf(v)));
            results.put(Json.str(user.get("uid")), scores);
            users.add(user);
        }

        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving the given data folder. */
    public static PortalServer start(int port, Path dataDir) {
        try {
            PortalServer portal = new PortalServer(port, dataDir);
            portal.server.start();
            return portal;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8080, the value for the app's site root. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Account requests received so far, oldest first (copies). */
    public synchronized List<Map<String, Object>> accountRequests() {
        return new ArrayList<>(accountRequests);
    }

    /** Args: port [data folder]; the data folder defaults to stubs/portal/data. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/portal/data");
        PortalServer portal = start(port, data);
        System.out.println("portal stub: " + portal.baseUrl() + " serving " + portal.dataDir);
    }

    private Object read(String name) throws IOException {
        return Json.parse(Files.readString(apiDir.resolve(name), StandardCharsets.UTF_8));
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        return json(code, Map.of("message", message));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/api/v1") || path.startsWith("/api/v1/")) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) {
                    reply = api(method, path.substring("/api/v1".length()), query,
                            ex.getRequestHeaders().getFirst("X-CSRF-Token"), new String(body, StandardCharsets.UTF_8));
                }
            } else if (method.equals("GET") || method.equals("HEAD")) {
                reply = file(path);
            } else {
                reply = error(405, "method not allowed");
            }
        } catch (BadRequest e) {
            reply = error(400, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean noBody = ex.getRequestMethod().equals("HEAD") || reply.body.length == 0;
        ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private Reply file(String path) throws IOException {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        // The JSON behind the API (users and passwords included) is never served as a file.
        if (!file.startsWith(dataDir) || file.startsWith(apiDir) || !Files.isRegularFile(file))
            return error(404, "not found");
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    // ---- API -----------------------------------------------------------------------------------

    private Reply api(String method, String path, Map<String, String> query, String csrf, String body) {
        boolean get = method.equals("GET") || method.equals("HEAD");
        boolean post = method.equals("POST");
        switch (path) {
            case "/rest/session/token":
                if (!get) break;
                return new Reply(200, "text/plain; charset=utf-8", newToken("").getBytes(StandardCharsets.UTF_8));
            case "/login":
                if (!post) break;
                return login(Json.obj(parseBody(body)));
            case "/register":
                if (!post) break;
                return register(Json.obj(parseBody(body)));
            case "/user/account-request":
                if (!post) break;
                return accountRequest(Json.obj(parseBody(body)));
            case "/logout":
                if (!post) break;
                return logout(csrf, query.get("name"));
            case "/library":
            case "/public_video":
                if (!get) break;
                return json(200, lists.get(path.substring(1)));
            case "/news":
            case "/topics":
            case "/private_library":
            case "/video":
                if (!get) break;
                if (user(query.get("name")) == null) return error(403, "unknown user");
                return json(200, lists.get(path.substring(1)));
            case "/quizz":
                if (!get) break;
                Map<String, Object> user = user(query.get("name"));
                if (user == null) return error(403, "unknown user");
                return json(200, quizList(Json.str(user.get("uid"))));
            default:
                Matcher m = QUIZ_RESULT.matcher(path);
                if (m.matches()) {
                    if (!post) break;
                    return quizResult(m.group(1), m.group(2).equals("results_public"), query.get("name"), parseBody(body));
                }
                m = ITEM.matcher(path);
                if (m.matches()) return item(method, m.group(1), m.group(2), query, csrf, body);
                return error(404, "not found");
        }
        return error(405, "method not allowed");
    }

    private Reply item(String method, String kind, String id, Map<String, String> query, String csrf, String body) {
        if (kind.equals("user")) {
            if (!method.equals("PATCH")) return error(405, "method not allowed");
            return changePassword(id, csrf, Json.obj(parseBody(body)));
        }
        if (!method.equals("GET") && !method.equals("HEAD")) return error(405, "method not allowed");
        Object found;
        if (kind.equals("quizz_public")) {
            if (!isPublicQuiz(id)) return error(404, "not found");
            found = quizItems.get(id);
        } else {
            if (user(query.get("name")) == null) return error(403, "unknown user");
            found = kind.equals("news") ? newsItems.get(id)
                    : kind.equals("topics") ? topicItems.get(id)
                    : kind.equals("quizz") ? quizItems.get(id)
                    : contents.get(id);
        }
        return found == null ? error(404, "not found") : json(200, Map.of("data", found));
    }

    private Reply login(Map<String, Object> body) {
        Map<String, Object> user = user(Json.str(body.get("name")));
        Object pass = body.get("pass");
        if (user == null || pass == null || user.get("pass") == null || !user.get("pass").equals(pass))
            return error(403, "Sorry, unrecognized username or password.");
        String uid = Json.str(user.get("uid"));
        Map<String, Object> current = new LinkedHashMap<>();
        current.put("uid", uid);
        current.put("name", user.get("name"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("current_user", current);
        out.put("csrf_token", newToken(uid));
        return json(200, out);
    }

    private Reply register(Map<String, Object> body) {
        String name = halValue(body, "name");
        String mail = halValue(body, "mail");
        if (mail == null || !mail.toLowerCase().endsWith(COMPANY_MAIL_DOMAIN)
                || mail.length() == COMPANY_MAIL_DOMAIN.length() || mail.indexOf('@') != mail.length() - COMPANY_MAIL_DOMAIN.length())
            return error(403, "The mail address is not at the company's domain.");
        if (name == null || name.isBlank()) return error(422, "name: This value should not be null.");
        for (Map<String, Object> u : users) {
            if (name.equals(u.get("name"))) return error(422, "name: The username " + name + " is already taken.");
            if (mail.equalsIgnoreCase(Json.str(u.get("mail")))) return error(422, "mail: The email address " + mail + " is already taken.");
        }
        int uid = 1;
        for (Map<String, Object> u : users) uid = Math.max(uid, Integer.parseInt(Json.str(u.get("uid"))) + 1);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", String.valueOf(uid));
        user.put("name", name);
        user.put("mail", mail);
        user.put("pass", null); // the real portal mails a password; nobody signs in as this user here
        users.add(user);
        results.put(String.valueOf(uid), new HashMap<>());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uid", List.of(Map.of("value", String.valueOf(uid))));
        out.put("name", List.of(Map.of("value", name)));
        out.put("mail", List.of(Map.of("value", mail)));
        return json(200, out);
    }

    private Reply accountRequest(Map<String, Object> body) {
        Map<String, Object> request = new LinkedHashMap<>();
        for (String key : new String[] {"name", "last_name", "email", "employe_number"}) {
            Object v = body.get(key);
            if (!(v instanceof String || v instanceof Number) || String.valueOf(v).isBlank())
                return error(400, key + " is missing or empty");
            request.put(key, String.valueOf(v));
        }
        accountRequests.add(request);
        return json(200, Map.of("message", "Account request recorded.", "id", accountRequests.size()));
    }

    private Reply changePassword(String uid, String csrf, Map<String, Object> body) {
        String bound = csrf == null ? null : tokens.get(csrf);
        if (bound == null || !(bound.isEmpty() || bound.equals(uid))) return error(403, "X-CSRF-Token request header is missing or invalid");
        Map<String, Object> user = null;
        for (Map<String, Object> u : users) if (uid.equals(u.get("uid"))) user = u;
        if (user == null) return error(404, "not found");
        Map<String, Object> pass = null;
        if (body.get("pass") instanceof List && !Json.list(body.get("pass")).isEmpty() && Json.list(body.get("pass")).get(0) instanceof Map)
            pass = Json.obj(Json.list(body.get("pass")).get(0));
        if (pass == null || user.get("pass") == null || !user.get("pass").equals(pass.get("existing")))
            return error(422, "pass: Your current password is missing or incorrect.");
        if (!(pass.get("value") instanceof String) || ((String) pass.get("value")).isEmpty())
            return error(422, "pass: The new password is missing.");
        user.put("pass", pass.get("value"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uid", List.of(Map.of("value", uid)));
        out.put("name", List.of(Map.of("value", user.get("name"))));
        return json(200, out);
    }

    private Reply logout(String csrf, String name) {
        String uid = csrf == null ? null : tokens.remove(csrf);
        if ((uid == null || uid.isEmpty()) && user(name) != null) uid = Json.str(user(name).get("uid"));
        if (uid != null && !uid.isEmpty()) {
            final String ended = uid;
            tokens.values().removeIf(ended::equals);
        }
        return json(200, Map.of());
    }

    private Map<String, Object> quizList(String uid) {
        List<Object> out = new ArrayList<>();
        Map<String, String> mine = results.getOrDefault(uid, Map.of());
        for (Object o : Json.list(Json.obj(lists.get("quizz")).get("data"))) {
            Map<String, Object> quiz = new LinkedHashMap<>(Json.obj(o));
            String score = mine.get(Json.str(quiz.get("id")));
            if (score != null) quiz.put("result", score);
            out.add(quiz);
        }
        return Map.of("data", out);
    }

    private Reply quizResult(String quizId, boolean guest, String name, Object body) {
        Map<String, Object> user = null;
        if (guest) {
            if (!isPublicQuiz(quizId)) return error(404, "not found");
        } else {
            user = user(name);
            if (user == null) return error(403, "unknown user");
        }
        Object quiz = quizItems.get(quizId);
        if (quiz == null) return error(404, "not found");
        Object responses = Json.obj(body).get("responses");
        if (!(responses instanceof List)) throw new BadRequest("responses is missing");
        Map<String, Object> correct = new HashMap<>(); // question id -> correct answer
        for (Object q : Json.list(Json.obj(quiz).get("questions")))
            correct.put(Json.str(Json.obj(q).get("id")), Json.obj(q).get("correct_answer"));
        int right = 0, total = 0;
        for (Object r : Json.list(responses)) {
            total++;
            Map<String, Object> response = Json.obj(r);
            Object answer = correct.get(Json.str(response.get("id_question")));
            if (answer != null && Json.str(answer).equals(Json.str(response.get("id_response")))) right++;
        }
        int score = total == 0 ? 0 : (int) Math.round(100.0 * right / total);
        if (user != null) results.get(Json.str(user.get("uid"))).put(quizId, String.valueOf(score));
        return json(200, Map.of("score", score));
    }

    private boolean isPublicQuiz(String id) {
        for (Object o : publicQuizIds) if (Json.str(o).equals(id)) return true;
        return false;
    }

    private Map<String, Object> user(String name) {
        if (name == null) return null;
        for (Map<String, Object> u : users) if (name.equals(u.get("name"))) return u;
        return null;
    }

    private String newToken(String uid) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, uid);
        return token;
    }

    /** The "value" of the first entry of a HAL field such as "name":[{"value":"x"}]. */
    private static String halValue(Map<String, Object> body, String field) {
        Object v = body.get(field);
        if (!(v instanceof List) || Json.list(v).isEmpty() || !(Json.list(v).get(0) instanceof Map)) return null;
        Object value = Json.obj(Json.list(v).get(0)).get("value");
        return value instanceof String ? (String) value : null;
    }

    private static Object parseBody(String body) {
        try {
            return Json.parse(body);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("body is not JSON: " + e.getMessage());
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    // ---- JSON ----------------------------------------------------------------------------------

    /** Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error("trailing text");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o) {
            if (o instanceof Map) return (Map<String, Object>) o;
            throw new BadRequest("expected a JSON object");
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) {
            if (o instanceof List) return (List<Object>) o;
            throw new BadRequest("expected a JSON array");
        }

        /** Strings as they are, numbers and booleans as text, null as null. */
        static String str(Object o) {
            return o == null ? null : String.valueOf(o);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(((List<?>) v).get(k), b);
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v); // null, Boolean, Number
            }
        }

        private static void quote(String v, StringBuilder b) {
            b.append('"');
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e); // " \ /
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }
    }
}
