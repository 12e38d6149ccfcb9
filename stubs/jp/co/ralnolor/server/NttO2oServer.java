// Stands in for the servers of the Wi-Fi SDK (jp.co.ralnolor.NttO2oSdk): its KPI log server, its ID
// registration / user-info / message / shop Wi-Fi data API, and the Wi-Fi spot's captive portal
// (connection check, ap id, login, task, task status). A small com.sun.net.httpserver server on
// 127.0.0.1 (ephemeral port). Replies are computed from the request and the server's state: devices
// registered, user attributes, shops (added/changed/deleted, with their change time), messages per
// shop, KPI log lines received, and the portal session of this machine.
// The SDK finds it through the setting ntto2o.server.url (a Java system property), which start() sets.
package jp.co.ralnolor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NttO2oServer {
    public static final String SETTING = "ntto2o.server.url";

    // The portal's key for auth_password (the same 128-bit AES/CBC key and IV the SDK's FletsKeys holds).
    private static final byte[] PORTAL_KEY = "ntto2o-local-key".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PORTAL_IV = "ntto2o-local-iv!".getBytes(StandardCharsets.US_ASCII);

    private static NttO2oServer shared;

    /** One shop access point. */
    public static class Shop {
        public final int id;
        public String nttShopId, ssid, bssid, wifiPass;
        public double latitude, longitude;
        public int wifiSec, priority;
        public boolean fletsPortal;
        String changed;
        boolean deleted;

        public Shop(int id, String nttShopId, String ssid, String bssid, int wifiSec, String wifiPass,
                    double latitude, double longitude, int priority, boolean fletsPortal) {
            this.id = id;
            this.nttShopId = nttShopId;
            this.ssid = ssid;
            this.bssid = bssid;
            this.wifiSec = wifiSec;
            this.wifiPass = wifiPass;
            this.latitude = latitude;
            this.longitude = longitude;
            this.priority = priority;
            this.fletsPortal = fletsPortal;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("ID", id).put("NTTShopID", nttShopId).put("Latitude", latitude)
                    .put("Longitude", longitude).put("SSID", ssid).put("WifiSec", wifiSec)
                    .put("WifiPass", wifiPass).put("BSSID", bssid).put("Priority", priority)
                    .put("isFletsPortal", fletsPortal ? 1 : 0);
        }
    }

    private final HttpServer http;
    private final Map<String, String> devices = new LinkedHashMap<>();            // UUID -> ORGID
    private final Map<String, Map<String, String>> userInfo = new LinkedHashMap<>(); // UUID -> attributes
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> messages = new LinkedHashMap<>(); // shop ID -> messages (with "_added")
    private final List<String> kpiLines = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    // Captive portal of this machine's Wi-Fi spot.
    private String portalApId;            // ap_id of the spot the machine is on (null: not on a spot)
    private boolean portalOnline;         // true once the login task is done
    private String portalLoggedIn;        // login_identity accepted by login
    private final Map<String, int[]> tasks = new LinkedHashMap<>(); // task_id -> pending polls left
    private int taskPendingPolls;         // polls a new task answers "0012" before it is done
    private int taskSeq;

    private NttO2oServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server once (per class loader) and points the setting at it. The SDK reads the setting
     * when its Servers class is first used, so start the server before that.
     */
    public static synchronized NttO2oServer start() throws IOException {
        if (shared == null) {
            shared = new NttO2oServer();
            System.setProperty(SETTING, shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Forgets all state (devices, shops, messages, logs, portal session). */
    public synchronized void reset() {
        devices.clear();
        userInfo.clear();
        shops.clear();
        messages.clear();
        kpiLines.clear();
        portalApId = null;
        portalOnline = false;
        portalLoggedIn = null;
        tasks.clear();
        taskPendingPolls = 0;
        requests.set(0);
    }

    // ---- state set up by the start or a test

    public synchronized void putShop(Shop shop) {
        shop.changed = now();
        shop.deleted = false;
        shops.put(shop.id, shop);
    }

    public synchronized void deleteShop(int id) {
        Shop shop = shops.get(id);
        if (shop != null) {
            shop.deleted = true;
            shop.changed = now();
        }
    }

    /** A message shown when the device is at the shop (type 1: at once, 2: on leaving, 3: after DelayTime seconds). */
    public synchronized void addMessage(int shopId, int id, int type, String text, String url) {
        try {
            JSONObject m = new JSONObject().put("ID", id).put("MsgType", type).put("MsgText", text)
                    .put("MsgUrl", url).put("isWebView", 0).put("messageTag", "shop" + shopId + "-" + id)
                    .put("DelayTime", 0).put("_added", now());
            messages.computeIfAbsent(shopId, k -> new ArrayList<>()).add(m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The spot the machine is on (its ap_id), and how many status polls a login task stays pending. */
    public synchronized void setPortal(String apId, int pendingPolls) {
        portalApId = apId;
        taskPendingPolls = pendingPolls;
    }

    public synchronized void setPortalOnline(boolean online) {
        portalOnline = online;
    }

    // ---- state read by a test or the start

    public synchronized boolean isRegistered(String uuid) {
        return devices.containsKey(uuid);
    }

    public synchronized List<String> kpiLines() {
        return new ArrayList<>(kpiLines);
    }

    public synchronized boolean isPortalOnline() {
        return portalOnline;
    }

    public int requestCount() {
        return requests.get();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            Object[] reply;
            synchronized (this) {
                reply = route(path, q);
            }
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (String) reply[2]);
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (Exception e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private Object[] route(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/kpi/log": return json(kpiLog(q));
            case "/o2o/regist": return json(regist(q));
            case "/o2o/userinfo/put": return json(putUserInfo(q));
            case "/o2o/userinfo/get": return json(getUserInfo(q));
            case "/o2o/message": return json(message(q));
            case "/o2o/shop/deleted": return json(shopList(q, true, null));
            case "/o2o/shop/ids": return json(shopIds(q));
            case "/o2o/shop/data": return json(shopList(q, false, q.get("shopID")));
            case "/o2o/shop/all": return json(shopList(q, false, null));
            case "/portal/check": return portalOnline ? new Object[] {200, "online", "text/plain"}
                    : new Object[] {511, "", "text/plain"};
            case "/portal/apid": return xml(portalApId == null ? "0000" : "0000",
                    "ap_id", portalApId == null ? "k4rrm" : portalApId);
            case "/portal/login": return portalLogin(q);
            case "/portal/task": return portalTask(q);
            case "/portal/taskstatus": return portalTaskStatus(q);
            default: return new Object[] {404, "", "text/plain"};
        }
    }

    private JSONObject ng(String code, String message) throws JSONException {
        return new JSONObject().put("result", "ng").put("errCode", code).put("errMessage", message);
    }

    private JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    /** A request from a registered device: UUID known and authKey present. */
    private boolean known(Map<String, String> q) {
        return q.get("UUID") != null && devices.containsKey(q.get("UUID")) && !isEmpty(q.get("authKey"));
    }

    private JSONObject regist(Map<String, String> q) throws JSONException {
        String uuid = q.get("UUID");
        if (isEmpty(uuid) || isEmpty(q.get("ORGID"))) return ng("E101", "UUID/ORGID missing");
        if (isEmpty(q.get("authKey")) || !q.get("authKey").matches("[0-9a-f]{64}")) return ng("E102", "authKey invalid");
        devices.put(uuid, q.get("ORGID"));
        return ok();
    }

    private JSONObject kpiLog(Map<String, String> q) throws JSONException {
        if (!known(q)) return ng("E201", "device not registered");
        JSONArray lines = new JSONArray(q.get("LogData"));
        for (int i = 0; i < lines.length(); i++) {
            String line = lines.getString(i);
            String[] f = line.split(",", -1);
            // time,code,deviceId,APP_KEY,...: the device ID is the sender's UUID
            if (f.length < 4 || !f[2].equals(q.get("UUID"))) return ng("E202", "bad log line " + i);
        }
        for (int i = 0; i < lines.length(); i++) kpiLines.add(lines.getString(i));
        return ok();
    }

    private JSONObject putUserInfo(Map<String, String> q) throws JSONException {
        if (!known(q)) return ng("E301", "device not registered");
        Map<String, String> attrs = userInfo.computeIfAbsent(q.get("UUID"), k -> new LinkedHashMap<>());
        for (String key : new String[] {"Gender", "Yob", "Mob", "Dob", "Area", "Temp1", "Temp2", "Temp3", "Temp4", "Temp5"}) {
            if (q.containsKey(key)) attrs.put(key, q.get(key));
        }
        attrs.put("DateTime", q.get("upd"));
        return ok();
    }

    private JSONObject getUserInfo(Map<String, String> q) throws JSONException {
        if (!known(q)) return ng("E301", "device not registered");
        Map<String, String> attrs = userInfo.get(q.get("UUID"));
        JSONObject res = ok();
        if (attrs == null) return res.put("data", JSONObject.NULL);
        return res.put("data", new JSONArray().put(new JSONObject(attrs)));
    }

    private JSONObject message(Map<String, String> q) throws JSONException {
        if (!known(q)) return ng("E401", "device not registered");
        String since = q.get("upd");
        JSONArray data = new JSONArray();
        for (JSONObject m : messages.getOrDefault(parseInt(q.get("shopID")), new ArrayList<>())) {
            if (since == null || m.getString("_added").compareTo(since) > 0) {
                JSONObject copy = new JSONObject(m.toString());
                copy.remove("_added");
                data.put(copy);
            }
        }
        return ok().put("data", data.length() == 0 ? JSONObject.NULL : data);
    }

    private JSONObject shopIds(Map<String, String> q) throws JSONException {
        if (!known(q)) return ng("E501", "device not registered");
        JSONArray data = new JSONArray();
        for (Shop s : shops.values()) {
            if (!s.deleted && changedSince(s, q.get("upd"))) data.put(new JSONObject().put("ID", s.id));
        }
        return ok().put("data", data);
    }

    /** Shops changed since upd: the deleted ones (IDs only), or the live ones (limited to shopID=a,b,... if given). */
    private JSONObject shopList(Map<String, String> q, boolean deleted, String idList) throws JSONException {
        if (!known(q)) return ng("E501", "device not registered");
        List<String> ids = idList == null ? null : java.util.Arrays.asList(idList.split(","));
        JSONArray data = new JSONArray();
        for (Shop s : shops.values()) {
            if (s.deleted != deleted || !changedSince(s, q.get("upd"))) continue;
            if (ids != null && !ids.contains(String.valueOf(s.id))) continue;
            data.put(deleted ? new JSONObject().put("ID", s.id) : s.toJson());
        }
        return ok().put("data", data);
    }

    private static boolean changedSince(Shop s, String upd) {
        return isEmpty(upd) || s.changed.compareTo(upd) >= 0;
    }

    private Object[] portalLogin(Map<String, String> q) throws Exception {
        String id = q.get("login_identity");
        String pw = q.get("auth_password");
        if (portalApId == null || isEmpty(id) || isEmpty(pw) || !decrypt(pw).equals(id) || !devices.containsKey(uuidOf(id))) {
            return xml("1001", null, null);
        }
        portalLoggedIn = id;
        return xml("0000", null, null);
    }

    private Object[] portalTask(Map<String, String> q) {
        if (portalOnline) return xml("0010", null, null);
        if (portalLoggedIn == null || !portalLoggedIn.equals(q.get("login_identity"))) return xml("1002", null, null);
        String taskId = "T" + (++taskSeq);
        tasks.put(taskId, new int[] {taskPendingPolls});
        return xml("0000", "task_id", taskId);
    }

    private Object[] portalTaskStatus(Map<String, String> q) {
        int[] left = tasks.get(q.get("task_id"));
        if (left == null) return xml("1003", null, null);
        if (left[0] > 0) {
            left[0]--;
            return xml("0012", null, null);
        }
        portalOnline = true;
        return xml("0000", null, null);
    }

    /** The SDK's ID is UUID@business code. */
    private static String uuidOf(String id) {
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PORTAL_KEY, "AES"), new IvParameterSpec(PORTAL_IV));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64));
        int n = plain.length;
        while (n > 0 && plain[n - 1] == 0) n--;
        return new String(plain, 0, n, StandardCharsets.UTF_8);
    }

    // ---- helpers

    private static Object[] json(JSONObject o) {
        return new Object[] {200, o.toString(), "application/json; charset=UTF-8"};
    }

    private static Object[] xml(String code, String name, String value) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><code>")
                .append(code).append("</code>");
        if (name != null) sb.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        return new Object[] {200, sb.append("</response>").toString(), "text/xml; charset=UTF-8"};
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
