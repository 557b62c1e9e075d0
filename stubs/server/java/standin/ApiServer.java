// Stand-in for the tracking cloud API server (Constant.API_HOST): a plain HTTP server on a loopback
// port that keeps accounts, verification codes, sessions, devices and cars in memory and answers each
// `method` the app's action/Request.java sends with {code, data, msg}, as the ATParams beans read it.
// Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ApiServer
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** Result codes, as RetCode and the app's strings name them. */
    public static final int OK = 0, ACCOUNT_EXISTS = 200, WRONG_PASSWORD = 205, NO_ACCOUNT = 206,
            WRONG_CODE = 207, NO_DEVICE = 208, DEVICE_BOUND = 213, SESSION_OVER = 405, SIM_BOUND = 12001;

    /** One request: its parameters and the signed-in user, if any. */
    public static class Call {
        public final Map<String, String> params;
        public final JsonObject user;

        Call(Map<String, String> params, JsonObject user) {
            this.params = params;
            this.user = user;
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** Answers one method; returns the whole reply object (see reply()). */
    public interface Method {
        JsonObject handle(Call call);
    }

    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();     // id -> user
    public final Map<String, String> passwords = new ConcurrentHashMap<>();     // id -> password
    public final Map<String, String> codes = new ConcurrentHashMap<>();         // phone/e-mail -> last code sent
    public final Map<String, String> sessions = new ConcurrentHashMap<>();      // session id -> user id
    public final Map<String, JsonObject> cars = new LinkedHashMap<>();          // imei -> car, bound or not
    public final Map<String, String> owners = new ConcurrentHashMap<>();        // imei -> user id
    public final List<Map<String, String>> log = new ArrayList<>();             // every call, in order

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();         // path under /files/ -> bytes
    /** Speed files are served at, in bytes per second (0 = no limit). */
    public volatile int fileRate;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Method> regMethods = new HashMap<>();
    private final Random random = new Random();
    private final Gson gson = new Gson();
    private HttpServer http;
    private int nextId = 1000;

    public ApiServer() {
        regMethods.put("login", this::login);
        regMethods.put("registerValid", this::sendCode);
        regMethods.put("sendEmailOrPhoneVaidCode", this::sendCode);
        regMethods.put("registerReview", this::checkCode);
        regMethods.put("registerPhone", this::register);
        regMethods.put("resetPassword", this::resetPassword);
        methods.put("editUser", this::editUser);
        methods.put("getCarList", this::carList);
        DeviceApi.install(this);
        CarApi.install(this);
        TrackApi.install(this);
        AlarmApi.install(this);
        MediaApi.install(this);
        SyncApi.install(this);
        FirmwareApi.install(this);
    }

    /** Adds (or replaces) the answer to a method of the default path. */
    public void on(String method, Method m) {
        methods.put(method, m);
    }

    public ApiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The value Constant.API_HOST takes to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    /** Serves the bytes at a URL of this server and returns that URL. */
    public String serve(String name, byte[] bytes) {
        files.put(name, bytes);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + name;
    }

    // ---- store ----

    public synchronized JsonObject addUser(String account, String password, String name) {
        JsonObject u = new JsonObject();
        String id = String.valueOf(nextId++);
        u.addProperty("id", id);
        u.addProperty("account", account);
        u.addProperty(account.contains("@") ? "email" : "phone", account);
        u.addProperty("name", name);
        // The user's account on the video-call cloud.
        u.addProperty("clientNbr", "6" + id);
        u.addProperty("clientPwd", "pw" + id);
        users.put(id, u);
        passwords.put(id, password);
        return u;
    }

    public JsonObject findUser(String account) {
        for (JsonObject u : users.values()) {
            if (account.equals(str(u, "account")) || account.equals(str(u, "phone")) || account.equals(str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    /** A device the server knows, not yet bound to anybody. */
    public synchronized JsonObject addDevice(String imei) {
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextId++));
        c.addProperty("imei", imei);
        c.addProperty("type", "T1");
        c.addProperty("deviceName", "");
        c.addProperty("plateNum", "");
        c.addProperty("carModels", "");
        c.addProperty("status", 0);
        c.addProperty("acc", 0);
        c.addProperty("sim", "");
        c.addProperty("clientNbr", "7" + imei.substring(Math.max(0, imei.length() - 6)));
        c.addProperty("clientPwd", "pw" + imei.hashCode());
        c.addProperty("createTime", "2026-12-01 08:00:00");
        cars.put(imei, c);
        return c;
    }

    /** A device bound to the user, with a plate and a name. */
    public synchronized JsonObject addCar(String userId, String imei, String plate, String name) {
        JsonObject c = addDevice(imei);
        c.addProperty("plateNum", plate);
        c.addProperty("deviceName", name);
        owners.put(imei, userId);
        return c;
    }

    public synchronized List<JsonObject> carsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : cars.values()) {
            if (userId.equals(owners.get(str(c, "imei")))) {
                list.add(c);
            }
        }
        return list;
    }

    /** The last call of a method, or null. */
    public synchronized Map<String, String> lastCall(String method) {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (method.equals(log.get(i).get("method"))) {
                return log.get(i);
            }
        }
        return null;
    }

    /** Ends every session, as the server does when they expire. */
    public void expireSessions() {
        sessions.clear();
    }

    // ---- replies ----

    public static JsonObject reply(int code, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.add("data", data == null ? null : new Gson().toJsonTree(data));
        r.addProperty("msg", code == OK ? "ok" : "error " + code);
        return r;
    }

    public static JsonObject ok(Object data) {
        return reply(OK, data);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- account methods ----

    private JsonObject login(Call c) {
        JsonObject u = findUser(c.get("account"));
        if (u == null) {
            return reply(NO_ACCOUNT, null);
        }
        if (!passwords.get(str(u, "id")).equals(c.get("password"))) {
            return reply(WRONG_PASSWORD, null);
        }
        return ok(u);
    }

    private JsonObject sendCode(Call c) {
        String to = c.get("phone").isEmpty() ? c.get("email") : c.get("phone");
        if (to.isEmpty()) {
            return reply(NO_ACCOUNT, null);
        }
        boolean known = findUser(to) != null;
        // A new account must not exist yet; a password reset needs one that does.
        if ("registerValid".equals(c.get("method")) == known) {
            return reply(known ? ACCOUNT_EXISTS : NO_ACCOUNT, null);
        }
        codes.put(to, String.format("%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private boolean codeMatches(Call c) {
        String code = codes.get(c.get("phone"));
        return code != null && code.equals(c.get("validCode"));
    }

    private JsonObject checkCode(Call c) {
        return codeMatches(c) ? ok(null) : reply(WRONG_CODE, null);
    }

    private JsonObject register(Call c) {
        String phone = c.get("phone");
        if (!codes.containsKey(phone)) {
            return reply(WRONG_CODE, null);
        }
        if (findUser(phone) != null) {
            return reply(ACCOUNT_EXISTS, null);
        }
        codes.remove(phone);
        return ok(addUser(phone, c.get("password"), ""));
    }

    private JsonObject resetPassword(Call c) {
        JsonObject u = findUser(c.get("phone"));
        if (u == null) {
            return reply(NO_ACCOUNT, null);
        }
        if (!codeMatches(c)) {
            return reply(WRONG_CODE, null);
        }
        codes.remove(c.get("phone"));
        passwords.put(str(u, "id"), c.get("password"));
        return ok(null);
    }

    private JsonObject editUser(Call c) {
        for (String key : new String[] {"name", "address", "email"}) {
            if (c.params.containsKey(key)) {
                c.user.addProperty(key, c.get(key));
            }
        }
        return ok(null);
    }

    private JsonObject carList(Call c) {
        return ok(carsOf(str(c.user, "id")));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/files/")) {
            serveFile(ex);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        parse(body.toString("UTF-8"), params);
        synchronized (this) {
            log.add(params);
        }
        String path = ex.getRequestURI().getPath();
        String session = session(ex);
        JsonObject result;
        boolean reg = path.endsWith("/reg");
        Method m = (reg ? regMethods : methods).get(params.get("method"));
        if (m == null) {
            result = reply(404, null);
        } else if (reg) {
            result = m.handle(new Call(params, null));
            if ("login".equals(params.get("method")) && result.get("code").getAsInt() == OK) {
                session = UUID.randomUUID().toString();
                sessions.put(session, str(result.getAsJsonObject("data"), "id"));
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            }
        } else if (session == null || !sessions.containsKey(session)) {
            result = reply(SESSION_OVER, null);
        } else {
            synchronized (this) {
                result = m.handle(new Call(params, users.get(sessions.get(session))));
            }
        }
        byte[] out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** A file, whole or from the offset of a "Range: bytes=N-" header. */
    private void serveFile(HttpExchange ex) throws IOException {
        byte[] bytes = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(bytes.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        OutputStream os = ex.getResponseBody();
        for (int at = from, n; at < bytes.length; at += n) {
            n = fileRate > 0 ? Math.min(4096, bytes.length - at) : bytes.length - at;
            os.write(bytes, at, n);
            os.flush();
            if (fileRate > 0) {
                try {
                    Thread.sleep(n * 1000L / fileRate);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        os.close();
    }

    private static String session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        JsonObject u = api.addUser("13800000000", "123456", "Demo");
        api.addCar(str(u, "id"), "356000000000001", "B-12345", "Demo car");
        System.out.println("API stand-in at " + api.url() + " (account 13800000000 / 123456)");
    }
}
