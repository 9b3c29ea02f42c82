// Stand-in for the app's backend: serves the /api paths the app calls, over HTTPS on localhost, from stubs/backend/data.json,
// and the clients' photos (stubs/backend/img/) over plain HTTP at the same port.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every call must carry the fields "account" and "password" (form fields or query parameters) of
 * an agent in data.json; otherwise it answers HTTP 401. /api/authenticate/simple
 * checks "_login" and "_pw" instead, and /api/authenticate/recover needs no password. A photo,
 * GET /img/PHOTO_BK over plain HTTP, needs none either.
 */
public class BackendStub {
    /** Geotags stored, each the fields of its /api/v2/agent/geotag call (password left out). */
    public final List<Map<String, String>> geotags = new CopyOnWriteArrayList<>();
    /** Cases and sales synced, by the key this server assigned; each the fields of its sync_item call. */
    public final Map<String, Map<String, String>> items = new ConcurrentHashMap<>();
    /** Uploaded files' bytes, by "cskey/qkey". */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Remote log lines received, in order. */
    public final List<String> logLines = new CopyOnWriteArrayList<>();
    /** E-mail addresses of known agents that asked for a password reset. */
    public final List<String> resets = new CopyOnWriteArrayList<>();
    /** Each agent's current password, by e-mail in lower case. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The query strings of the API calls, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    /** Photos served under /img/. */
    public final AtomicInteger imagesServed = new AtomicInteger();

    private final JsonObject data;
    private final Map<String, String> given = new ConcurrentHashMap<>(); // device_case_id or sale key -> key assigned
    private final Set<String> uploadPaths = ConcurrentHashMap.newKeySet();
    private final AtomicInteger serial = new AtomicInteger();
    private HttpsServer server;
    private HttpServer images;
    private ServerSocket front;
    private Path imageDir;

    private BackendStub(JsonObject data) {
        this.data = data;
        for (JsonElement a : data.getAsJsonArray("agents"))
            passwords.put(str(a, "email").toLowerCase(), str(a, "password"));
    }

    public static BackendStub start(int port) throws Exception {
        Path dataFile = Path.of(System.getProperty("stub.data", "stubs/backend/data.json"));
        BackendStub s = new BackendStub(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
        s.imageDir = dataFile.resolveSibling("img");
        char[] pw = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/", s::handle);
        s.server.start();
        s.images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.images.createContext("/img/", s::image);
        s.images.start();
        s.front = new ServerSocket();
        s.front.bind(new InetSocketAddress("localhost", port));
        Thread accept = new Thread(s::accept, "stub-front");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    public int port() { return front.getLocalPort(); }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        images.stop(0);
    }

    /** The app's one port: a connection that opens with a TLS handshake (byte 22) goes to HTTPS, any other to HTTP. */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) return;
            InetSocketAddress to = (first == 22 ? server : images).getAddress();
            try (Socket back = new Socket(to.getAddress(), to.getPort())) {
                back.getOutputStream().write(first);
                Thread up = new Thread(() -> pipe(in, back));
                up.start();
                pipe(back.getInputStream(), client);
            }
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** GET /img/PHOTO_BK: the file img/PHOTO_BK.png beside data.json, for a client's photo_bk; else 404. */
    private void image(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/img/".length());
        Path file = imageDir.resolve(key + ".png");
        boolean known = data.getAsJsonArray("clients").asList().stream()
                .anyMatch(c -> c.getAsJsonObject().has("photo_bk") && str(c, "photo_bk").equals(key));
        if (!known || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
        imagesServed.incrementAndGet();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Backend stand-in on https://localhost:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8443).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
            Map<String, String> f = fields(ex);
            JsonObject agent = agent(f.get("account"));
            if ((agent == null || !pw(agent).equals(f.get("password")))
                    && !path.equals("/api/authenticate/simple") && !path.equals("/api/authenticate/recover")) {
                send(ex, 401, "{\"success\":false,\"message\":\"Unauthorized\"}");
                return;
            }
            f.remove("password");
            send(ex, 200, answer(path, f, agent, ex).toString());
        } catch (RuntimeException e) {
            send(ex, 400, fail(new JsonObject(), e.toString()).toString());
        }
    }

    private JsonObject answer(String path, Map<String, String> f, JsonObject agent, HttpExchange ex) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        String eid = agent == null ? null : eid(agent, f.get("enterprise_id"));
        switch (path) {
            case "/api/authenticate/simple": {
                JsonObject a = agent(f.get("_login"));
                if (a == null || !pw(a).equals(f.get("_pw"))) return fail(r, "Wrong e-mail or password");
                JsonArray rows = new JsonArray();
                for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("accounts").entrySet()) {
                    JsonArray row = new JsonArray();
                    row.add(e.getValue());
                    row.add(ent(e.getKey()).get("name"));
                    row.add(e.getKey());
                    rows.add(row);
                }
                JsonObject ent = ent(eid = eid(a, null)), user = new JsonObject();
                r.addProperty("eid", eid);
                r.add("currency", ent.get("currency"));
                r.add("groups", ent.get("groups"));
                r.add("def_group", ent.getAsJsonArray("groups").get(0));
                r.addProperty("has_linked_accounts", rows.size() > 1);
                user.add("email", a.get("email"));
                user.add("active_enterprises", rows);
                r.add("user", user);
                return r;
            }
            case "/api/authenticate/recover": {
                String email = f.getOrDefault("email", "");
                if (agent(email) == null) return fail(r, "No account uses " + email);
                resets.add(email.toLowerCase());
                r.addProperty("message", "Password reset instructions were sent to " + email);
                return r;
            }
            case "/api/cms/account/me": {
                JsonObject acc = new JsonObject();
                acc.add("acc_id", agent.getAsJsonObject("accounts").get(eid));
                acc.add("name", agent.get("name"));
                acc.add("email", agent.get("email"));
                r.add("account", acc);
                return r;
            }
            case "/api/cms/user/update": {
                String np = f.getOrDefault("new_password", "");
                if (!np.isEmpty() && !pw(agent).equals(f.get("current_password"))) return fail(r, "Current password is wrong");
                if (!np.isEmpty() && !np.equals(f.get("new_password2"))) return fail(r, "New passwords differ");
                if (!np.isEmpty()) passwords.put(str(agent, "email").toLowerCase(), np);
                r.addProperty("passwordChanged", !np.isEmpty());
                JsonObject user = new JsonObject();
                user.add("email", agent.get("email"));
                r.add("user", user);
                return r;
            }
            case "/api/v2/agent/geotag":
                geotags.add(f);
                r.addProperty("message", "Tagged " + f.get("phone"));
                return r;
            case "/api/clients/lookup":
                for (JsonElement c : of("clients", eid))
                    if (str(c, "phone").equals(f.get("phone"))) {
                        r.add("client", c);
                        return r;
                    }
                return fail(r, "No client with phone " + f.get("phone"));
            case "/api/surveys/active": {
                JsonArray list = new JsonArray();
                for (JsonElement s : of("surveys", eid))
                    if (s.getAsJsonObject().get("status").getAsInt() == 2) list.add(survey(s, null));
                r.add("surveys", list);
                return r;
            }
            case "/api/surveys/pull":
                for (JsonElement s : of("surveys", eid))
                    if (str(s, "key").equals(f.get("skey"))) {
                        JsonArray sqs = new JsonArray();
                        r.add("survey", survey(s, sqs));
                        r.add("sqs", sqs);
                        return r;
                    }
                return fail(r, "No survey " + f.get("skey"));
            case "/api/v2/sales/products/sync":
            case "/api/products":
                r.addProperty("eid", eid);
                r.add("products", of("products", eid));
                r.add("plans", of("plans", eid));
                r.addProperty("message", r.getAsJsonArray("products").size() + " products and " + r.getAsJsonArray("plans").size() + " plans");
                return r;
            case "/api/v2/agent/sync_item": {
                boolean isCase = "clientsurvey".equals(f.get("type"));
                String id = isCase ? "case:" + f.get("device_case_id") : "sale:" + f.get("key");
                String key = given.get(id);
                r.addProperty("old_key", f.get("key"));
                if (isCase && of("surveys", eid).asList().stream().noneMatch(s -> str(s, "key").equals(f.get("survey_key"))))
                    return fail(r, "No survey " + f.get("survey_key") + " in " + eid);
                if (key != null) {
                    r.addProperty("duplicate_transaction", true);
                    r.addProperty("new_key", key);
                    return fail(r, "Already recorded as " + key);
                }
                given.put(id, key = (isCase ? "cs-" : "sale-") + serial.incrementAndGet());
                items.put(key, f);
                r.addProperty("new_key", key);
                return r;
            }
            case "/api/v2/agent/get_upload_url": {
                String p = f.get("target") + "/" + serial.incrementAndGet();
                uploadPaths.add(p);
                r.addProperty("url", "https://" + ex.getRequestHeaders().getFirst("Host") + p);
                return r;
            }
            case "/api/v2/agent/remote_log":
                JsonArray lines = JsonParser.parseString(f.get("logEntries")).getAsJsonArray();
                for (JsonElement l : lines) logLines.add(l.getAsString());
                r.addProperty("message", "Kept " + lines.size() + " log lines");
                return r;
            default:
                if (!uploadPaths.remove(path)) throw new IllegalArgumentException("No such path " + path);
                r.addProperty("local_id", f.get("local_id"));
                if (!items.containsKey(f.get("cskey")) || f.get("file") == null) return fail(r, "No case " + f.get("cskey") + " or no file");
                uploads.put(f.get("cskey") + "/" + f.get("qkey"), f.get("file").getBytes(ISO_8859_1));
                return r;
        }
    }

    /** A survey without its questions, with q_id_list; its questions, given eid and survey_key, go to sqs. */
    private static JsonObject survey(JsonElement s, JsonArray sqs) {
        JsonObject out = s.deepCopy().getAsJsonObject();
        JsonArray ids = new JsonArray();
        for (JsonElement q : out.remove("questions").getAsJsonArray()) {
            ids.add(q.getAsJsonObject().get("qid"));
            q.getAsJsonObject().add("eid", out.get("eid"));
            q.getAsJsonObject().add("survey_key", out.get("key"));
            if (sqs != null) sqs.add(q);
        }
        out.add("q_id_list", ids);
        return out;
    }

    private static JsonObject fail(JsonObject r, String message) {
        r.addProperty("success", false);
        r.addProperty("message", message);
        return r;
    }

    private JsonArray of(String kind, String eid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(kind)) if (str(e, "eid").equals(eid)) out.add(e);
        return out;
    }

    private JsonObject agent(String email) {
        for (JsonElement a : data.getAsJsonArray("agents"))
            if (str(a, "email").equalsIgnoreCase(email)) return a.getAsJsonObject();
        return null;
    }

    private String pw(JsonObject agent) { return passwords.get(str(agent, "email").toLowerCase()); }

    /** The agent's enterprise with this id, or its first. */
    private static String eid(JsonObject agent, String wanted) {
        Set<String> ids = agent.getAsJsonObject("accounts").keySet();
        return ids.contains(wanted) ? wanted : ids.iterator().next();
    }

    private JsonObject ent(String eid) { return data.getAsJsonObject("enterprises").getAsJsonObject(eid); }

    private static String str(JsonElement o, String name) { return o.getAsJsonObject().get(name).getAsString(); }

    /** Query parameters and multipart fields; a file part's value keeps its bytes as ISO-8859-1 chars. */
    private static Map<String, String> fields(HttpExchange ex) throws IOException {
        Map<String, String> f = new ConcurrentHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) f.put(URLDecoder.decode(p[0], UTF_8), URLDecoder.decode(p[1], UTF_8));
        }
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (b.find()) for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find() || !part.endsWith("\r\n")) continue;
            String v = part.substring(h + 4, part.length() - 2);
            f.put(n.group(1), part.substring(0, h).contains("filename=") ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
        }
        return f;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
