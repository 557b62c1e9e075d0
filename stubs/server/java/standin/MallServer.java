// Stand-in for the flow and mall web server (Constant.FLOW_HOST / Constant.MALL_HOST, the mall.* hosts):
// a plain HTTP server on a loopback port. It answers the data-flow query of a SIM from its store of plans
// (as ATParams.FlowInfo), serves the mall's index page (greets the user of the DES "userinfo" header and
// calls the page's JimiApi bridge to scan and to pay), makes pay orders (WeChat PayReq fields) and serves
// the order centre page with the pay status the app hands it. Orders stay unpaid: nothing confirms a payment.
// Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.MallServer
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MallServer {

    /** The key the app encrypts the userinfo header with (RechargeActivity), as the mall shares it. */
    public static final String DES_KEY = "YOUR_DES_KEY";
    private static final String PARTNER_ID = "1900000109";
    private static final String SIGN_KEY = "mall-stand-in-sign-key";

    public final Map<String, List<JsonObject>> plans = new ConcurrentHashMap<>();   // SIM number -> plans
    public final List<JsonObject> products = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> orders = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();      // cookie -> user (userinfo)
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>()); // path?query of each call
    private final Gson gson = new Gson();
    private HttpServer http;
    private int nextId = 1;

    public MallServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The value Constant.MALL_HOST and Constant.FLOW_HOST take to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- store ----

    /** A data plan of a SIM, sizes in MB, expiry as "yyyy-MM-dd"; type 1 is a monthly plan. */
    public synchronized JsonObject addPlan(String simNo, String title, int totalMb, int usedMb, String expiry, int type) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(nextId++));
        p.addProperty("simNo", simNo);
        p.addProperty("packageId", "pkg" + totalMb);
        p.addProperty("packageName", title);
        p.addProperty("packageTitle", title);
        p.addProperty("packageType", type);
        p.addProperty("packageFlow", totalMb);
        p.addProperty("packageRemFlow", Math.max(0, totalMb - usedMb));
        p.addProperty("packageFlowStr", totalMb + "M");
        p.addProperty("packageUseFlowStr", usedMb + "M");
        p.addProperty("expiryDate", expiry + " 23:59:59");
        p.addProperty("expiryDateStr", expiry);
        p.addProperty("enabledFlag", 1);
        p.addProperty("priority", 0);
        p.addProperty("status", 1);
        plans.computeIfAbsent(simNo, k -> Collections.synchronizedList(new ArrayList<JsonObject>())).add(p);
        return p;
    }

    /** A data pack the mall sells, price in fen. */
    public synchronized JsonObject addProduct(String name, int flowMb, int priceFen) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(nextId++));
        p.addProperty("name", name);
        p.addProperty("flow", flowMb);
        p.addProperty("price", priceFen);
        products.add(p);
        return p;
    }

    private JsonObject product(String id) {
        synchronized (products) {
            for (JsonObject p : products) {
                if (p.get("id").getAsString().equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** A new unpaid order of the user, with the fields WeChat's PayReq takes (RechargeActivity.genPayReq). */
    private synchronized JsonObject newOrder(JsonObject user, JsonObject product, String simNo) {
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", "M" + (nextId++));
        o.addProperty("userId", ApiServer.str(user, "id"));
        o.addProperty("product", ApiServer.str(product, "name"));
        o.addProperty("price", product.get("price").getAsInt());
        o.addProperty("simNo", simNo);
        o.addProperty("status", "unpaid");
        Map<String, String> pay = new TreeMap<>();
        pay.put("partnerid", PARTNER_ID);
        pay.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", UUID.randomUUID().toString().substring(0, 16));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        pay.put("sign", md5(text.append("key=").append(SIGN_KEY).toString()));
        o.add("pay", gson.toJsonTree(pay));
        orders.add(o);
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        log.add(path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        if (path.equals("/app/queryImeiFlow2")) {
            List<JsonObject> list = plans.get(q.containsKey("simNo") ? q.get("simNo") : "");
            JsonArray data = new JsonArray();
            if (list != null) {
                synchronized (list) {
                    for (JsonObject p : list) {
                        data.add(p);
                    }
                }
            }
            send(ex, 200, "application/json", gson.toJson(ApiServer.ok(data)));
        } else if (path.equals("/app/index")) {
            JsonObject user = decrypt(ex.getRequestHeaders().getFirst("userinfo"));
            if (user == null) {
                send(ex, 403, "text/html", page("Mall", "<p>Please sign in in the app.</p>"));
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            ex.getResponseHeaders().add("Set-Cookie", "MALLSESSION=" + session + "; Path=/");
            send(ex, 200, "text/html", indexPage(user));
        } else if (path.equals("/app/order")) {
            JsonObject user = sessions.get(cookie(ex));
            JsonObject product = product(q.containsKey("product") ? q.get("product") : "");
            if (user == null || product == null) {
                send(ex, 400, "application/json", "{}");
                return;
            }
            send(ex, 200, "application/json", gson.toJson(newOrder(user, product, q.get("simNo")).get("pay")));
        } else if (path.equals("/app/orderCenter")) {
            send(ex, 200, "text/html", orderCentrePage(sessions.get(cookie(ex)), q.get("status")));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private String indexPage(JsonObject user) {
        StringBuilder b = new StringBuilder();
        b.append("<p id='hello'>Hello ").append(esc(ApiServer.str(user, "name"))).append("</p>");
        b.append("<p>SIM <input id='sim'> <button onclick=\"JimiApi.openQrCode('onScan')\">Scan</button></p><ul>");
        synchronized (products) {
            for (JsonObject p : products) {
                b.append("<li>").append(esc(ApiServer.str(p, "name"))).append(" ")
                        .append(String.format("%.2f", p.get("price").getAsInt() / 100.0))
                        .append(" <button onclick=\"buy('").append(ApiServer.str(p, "id")).append("')\">Pay</button></li>");
            }
        }
        b.append("</ul><script>\n"
                + "function onScan(text) { document.getElementById('sim').value = text; }\n"
                + "function buy(id) {\n"
                + "  var x = new XMLHttpRequest();\n"
                + "  x.open('POST', '/app/order?product=' + id + '&simNo=' + encodeURIComponent(document.getElementById('sim').value));\n"
                + "  x.onload = function() { if (x.status == 200) JimiApi.wechatpay(x.responseText); };\n"
                + "  x.send();\n"
                + "}\n</script>");
        return page("Mall", b.toString());
    }

    private String orderCentrePage(JsonObject user, String status) {
        String result = status == null ? "" : "0".equals(status) ? "Payment finished" : "-2".equals(status)
                ? "Payment cancelled, not paid" : "Payment failed";
        StringBuilder b = new StringBuilder("<p id='status'>").append(result).append("</p><ul>");
        if (user != null) {
            synchronized (orders) {
                for (JsonObject o : orders) {
                    if (ApiServer.str(o, "userId").equals(ApiServer.str(user, "id"))) {
                        b.append("<li>").append(ApiServer.str(o, "orderNo")).append(" ").append(esc(ApiServer.str(o, "product")))
                                .append(" ").append(ApiServer.str(o, "status")).append("</li>");
                    }
                }
            }
        }
        return page("Orders", b.append("</ul>").toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    /** The user JSON of a userinfo header (Base64 of DES/ECB/PKCS5 with the shared key), or null. */
    private static JsonObject decrypt(String header) {
        if (header == null || header.isEmpty()) {
            return null;
        }
        try {
            byte[] raw = new byte[8];
            byte[] k = DES_KEY.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(k, 0, raw, 0, Math.min(k.length, raw.length));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(raw)));
            String json = new String(cipher.doFinal(Base64.getDecoder().decode(header)), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String cookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("MALLSESSION")) {
                        return kv[1];
                    }
                }
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> into = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return into;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        MallServer mall = new MallServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        mall.addPlan("89860000000000000001", "Monthly 1G", 1024, 300, "2027-01-31", 1);
        mall.addProduct("Data pack 1G", 1024, 2000);
        System.out.println("Mall stand-in at " + mall.url() + " (Constant.MALL_HOST and FLOW_HOST)");
    }
}
