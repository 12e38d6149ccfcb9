/*
 * Part of the local replacement of the app's servers (see LocalServer): the service areas.
 * - Prepaid card: the JSON API at API.futurepay_api (Path inquiry_balance / inquiry_history /
 *   activation; the reply is the JSON object written as a quoted JSON string, as the app unquotes
 *   it) and FUTUREPAY_REGIST (API.futurepay_api_regist, XML) that links the member's card.
 * - Delivery-member server at ctc_base: members_auth, device_auth, amount (use totals by month),
 *   links/card, links/news, request_code (the member's co-op code), guarded by HTTP Digest auth
 *   (realm "ctc", qop auth, MD5).
 * - Road-service membership: ZUTTORIDE_LOGIN and ZUTTORIDE_MEMBER_INFO (the URLs of
 *   R.string.member_login_zuttoride / get_info_member_zuttoride, XML) and the members' own
 *   pages (contract, benefits) the member-card menu opens, guarded by HTTP Basic auth with the
 *   ZUTTORIDE credentials of the config (realm "zuttoride").
 * State (cards' balances and links, logged-in delivery members, road-service tokens) is seeded from
 * service-seed.json next to this file and kept per server.
 */
package jp.gartador.copro.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import sun.misc.Unsafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRoutes {

    static final String REALM = "ctc";
    /** SEND_MAIL_ZUTTORIDE's path: base_url + R.string.send_mail_zuttoride + "apps_id/" + appId. */
    static final String ROAD_SERVICE_MAIL = "api/zuttoride/mail/";
    /** ZUTTORIDE_LOGIN's and ZUTTORIDE_MEMBER_INFO's paths (the whole URL is a string resource). */
    static final String ROAD_SERVICE_LOGIN = "api/zuttoride/login/";
    static final String ROAD_SERVICE_MEMBER_INFO = "api/zuttoride/member_info/";
    /** The road-service members' pages: zuttoride/member/<member_cd>/<page>. */
    static final String ROAD_SERVICE_PAGES = "zuttoride/member/";

    private static final Map<LocalServer, ServiceRoutes> STATES = new WeakHashMap<LocalServer, ServiceRoutes>();

    // the server's settings and app (not the server itself, the key of STATES)
    private final JSONObject config;
    private final JSONObject app;
    private final JSONArray shops;
    private final JSONObject seed;
    private final String baseUrl;
    private final Set<String> nonces = new HashSet<String>();
    /** The road-service requests received (mail bodies), in order. */
    private final List<String> roadServiceRequests = new ArrayList<String>();
    /** Delivery members logged in through members_auth, by app user id. */
    private final Map<String, JSONObject> ctcLogins = new HashMap<String, JSONObject>();
    /** Road-service members by the token their login gave. */
    private final Map<String, JSONObject> roadServiceTokens = new HashMap<String, JSONObject>();

    private ServiceRoutes(LocalServer server) throws Exception {
        config = server.config;
        app = server.app();
        shops = server.seed.getJSONArray("shops");
        baseUrl = server.config.getJSONObject("API").getString("base_url");
        File file = new File(server.files.getParentFile(), "service-seed.json");
        seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{base_url}", baseUrl));
    }

    /** The service state of {@code server}, made from the seed on first use. */
    public static synchronized ServiceRoutes of(LocalServer server) throws Exception {
        ServiceRoutes routes = STATES.get(server);
        if (routes == null) {
            routes = new ServiceRoutes(server);
            STATES.put(server, routes);
        }
        return routes;
    }

    /** Answers the request if it is one of the service areas' (true), else leaves it to LocalServer. */
    static boolean handle(LocalServer server, HttpExchange exchange, String body) throws Exception {
        return of(server).answer(server, exchange, body);
    }

    private boolean answer(LocalServer server, HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        JSONObject api = config.getJSONObject("API");
        String regist = api.getString("futurepay_api_regist");
        String futurepay = api.getString("futurepay_api");
        String members = api.getString("ctc_members_auth");
        String ctc = members.substring(0, members.length() - "members_auth".length());
        if (path.startsWith(regist) || path.equals(futurepay)) {
            if (!basicAuthorized(exchange)) {
                LocalServer.reply(exchange, 401, "text/plain", new byte[0]);
            } else if (path.startsWith(regist)) {
                LocalServer.reply(exchange, 200, "text/xml; charset=UTF-8",
                        futurepayRegist(server, path.substring(regist.length()), body).getBytes(StandardCharsets.UTF_8));
            } else {
                String json = JSONObject.quote(futurepay(new JSONObject(body)).toString());
                LocalServer.reply(exchange, 200, "application/json; charset=UTF-8",
                        json.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        if (path.startsWith(ROAD_SERVICE_MAIL)) {
            if (!basicAuthorized(exchange)) {
                LocalServer.reply(exchange, 401, "text/plain", new byte[0]);
                return true;
            }
            String reply = roadServiceMail(path.substring(ROAD_SERVICE_MAIL.length()), body);
            LocalServer.reply(exchange, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (path.equals(ROAD_SERVICE_LOGIN) || path.equals(ROAD_SERVICE_MEMBER_INFO)) {
            if (!basicAuthorized(exchange)) {
                LocalServer.reply(exchange, 401, "text/plain", new byte[0]);
                return true;
            }
            String reply = path.equals(ROAD_SERVICE_LOGIN) ? roadServiceLogin(body) : roadServiceMemberInfo(body);
            LocalServer.reply(exchange, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (path.startsWith(ROAD_SERVICE_PAGES)) {
            roadServicePage(exchange, path.substring(ROAD_SERVICE_PAGES.length()));
            return true;
        }
        if (path.startsWith(ctc)) {
            ctc(exchange, path.substring(ctc.length()), body);
            return true;
        }
        return false;
    }

    private boolean basicAuthorized(HttpExchange exchange) throws JSONException {
        JSONObject base = config.getJSONObject("APP_BASE");
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (base.getString("user_id") + ":" + base.getString("user_pass")).getBytes(StandardCharsets.UTF_8));
        return auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    // ---------------------------------------------------------------- prepaid card

    /** The seeded card with this number, or null. */
    public synchronized JSONObject card(String cardNo) throws JSONException {
        JSONArray cards = seed.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("card_no").equals(cardNo)) {
                return cards.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A charge made at a shop's terminal: the card's basic balance grows by {@code amount} and the
     * card's history gains the deal.
     */
    public synchronized void charge(String cardNo, int amount) throws JSONException {
        JSONObject card = card(cardNo);
        JSONObject basic = card.getJSONObject("basic");
        basic.put("balance", basic.getInt("balance") + amount);
        JSONObject zero = new JSONObject().put("issued", 0).put("used", 0);
        card.getJSONArray("history").put(new JSONObject()
                .put("deal_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("deal_type_name", "預り金チャージ")
                .put("basic", new JSONObject().put("issued", amount).put("used", 0))
                .put("bonus", zero).put("coupon", zero).put("point", zero));
    }

    private synchronized JSONObject futurepay(JSONObject request) throws JSONException {
        String path = request.optString("Path");
        JSONObject card = card(request.optString("card_no"));
        if (card == null) {
            return error("card not found");
        }
        switch (path) {
            case "inquiry_balance": {
                if (request.has("pin_code") && !request.getString("pin_code").equals(card.getString("pin_code"))) {
                    return error("wrong pin code");
                }
                JSONObject reply = new JSONObject().put("card_no", card.get("card_no"))
                        .put("card_rank_name", card.get("card_rank_name"));
                for (String kind : new String[] {"basic", "bonus", "coupon", "point"}) {
                    JSONObject part = card.getJSONObject(kind);
                    reply.put(kind, new JSONObject().put("balance", String.valueOf(part.get("balance")))
                            .put("expiration", part.get("expiration")));
                }
                return reply;
            }
            case "inquiry_history": {
                // newest first, amounts as strings
                JSONArray history = card.getJSONArray("history");
                JSONArray list = new JSONArray();
                for (int i = history.length() - 1; i >= 0; i--) {
                    list.put(new JSONObject(history.getJSONObject(i).toString()
                            .replaceAll("\"(issued|used)\":(\\d+)", "\"$1\":\"$2\"")));
                }
                return new JSONObject().put("card_no", card.get("card_no")).put("history", list);
            }
            case "activation":
                // the card must first be linked to a member (FUTUREPAY_REGIST)
                if (card.getString("users_id").isEmpty()) {
                    return error("card not linked to a member");
                }
                card.put("activated", true);
                return new JSONObject().put("card_no", card.get("card_no")).put("result", "activated");
            default:
                return error("unknown path");
        }
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }

    /** FUTUREPAY_REGIST: links the card number the member stored (orix_future_pay_card_number). */
    private synchronized String futurepayRegist(LocalServer server, String rest, String body) throws JSONException {
        String usersId = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("users_id=")) {
                usersId = pair.substring("users_id=".length());
            }
        }
        // the member number as a number, as the app may send it in its 7-digit form, on the server
        // of the directory's app that has the member
        String number = usersId == null || !usersId.matches("[0-9]+") ? null : MemberRoutes.number(usersId);
        JSONObject member = number == null ? null : ShopRoutes.serverOf(server, number).members.get(number);
        // the card service answers here for every app of the directory (app 104 has the prepaid card)
        if (!rest.matches("apps_id/[0-9]+") || member == null) {
            return "<root><error>user not found</error></root>";
        }
        JSONObject card = card(member.getJSONObject("params").optString("orix_future_pay_card_number"));
        if (card == null) {
            return "<root><error>empty</error></root>";
        }
        card.put("users_id", member.getString("id"));
        return "<root><result>1</result><orix_future_pay_card_number><card_number>"
                + card.getString("card_no") + "</card_number></orix_future_pay_card_number></root>";
    }

    // ---------------------------------------------------------------- road service

    /** The road-service requests the app sent so far. */
    public synchronized List<String> roadServiceRequests() {
        return new ArrayList<String>(roadServiceRequests);
    }

    /** SEND_MAIL_ZUTTORIDE: "&mail_body=<text>" (sent verbatim), kept as a request to the road service. */
    private synchronized String roadServiceMail(String rest, String body) throws JSONException {
        int at = body.indexOf("mail_body=");
        // the road service answers here for every app of the directory (app 109 is the road-service app)
        if (!rest.matches("apps_id/[0-9]+") || at < 0 || at + 10 == body.length()) {
            return "<root><error>no request</error></root>";
        }
        roadServiceRequests.add(body.substring(at + "mail_body=".length()));
        return "<root><result>1</result></root>";
    }

    /** The road-service member this token was given to, or null. */
    public synchronized JSONObject roadServiceMember(String token) {
        return token == null ? null : roadServiceTokens.get(token);
    }

    /** The value of {@code name} in a "&a=1&b=2" body (sent verbatim, not url-encoded), or null. */
    private static String field(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The seeded road-service member with this member code, or null. */
    private JSONObject roadServiceMemberByCode(String memberCd) throws JSONException {
        JSONArray members = seed.getJSONArray("road_service_members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("member_cd").equals(memberCd)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * ZUTTORIDE_LOGIN: "&member_cd=&member_name=&mobile_number=". Result 1 and a new token when the
     * code and name are a member's, 4 when that membership has expired, 0 otherwise.
     */
    private synchronized String roadServiceLogin(String body) throws JSONException {
        JSONObject member = roadServiceMemberByCode(field(body, "member_cd"));
        if (member == null || !member.getString("name").equals(field(body, "member_name"))) {
            return "<root><result>0</result></root>";
        }
        if (member.getBoolean("expired")) {
            return "<root><result>4</result></root>";
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = hex(random);
        roadServiceTokens.put(token, member);
        return "<root><result>1</result><token>" + token + "</token></root>";
    }

    /** ZUTTORIDE_MEMBER_INFO: "&token=&mobile_number=": one resource per car card of the token's member. */
    private synchronized String roadServiceMemberInfo(String body) throws JSONException {
        JSONObject member = roadServiceMember(field(body, "token"));
        if (member == null) {
            return "<root><result>0</result></root>";
        }
        StringBuilder xml = new StringBuilder("<root>");
        JSONArray cards = member.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            xml.append("<resource><result>1</result><member>").append(xml(member.getString("member_cd")))
                    .append("</member><name>").append(xml(member.getString("name"))).append("</name>");
            for (String key : new String[] {"plan", "expiration", "type", "number", "renewal_url", "edit_url", "benefit_url"}) {
                xml.append('<').append(key).append('>').append(xml(card.getString(key)))
                        .append("</").append(key).append('>');
            }
            xml.append("</resource>");
        }
        return xml.append("</root>").toString();
    }

    /**
     * A member's page (GET <member_cd>/contract or <member_cd>/benefit) behind HTTP Basic auth with
     * the config's ZUTTORIDE credentials, as the road-service web pages ask a WebView for them.
     */
    private void roadServicePage(HttpExchange exchange, String rest) throws Exception {
        JSONObject road = config.getJSONObject("ZUTTORIDE");
        String auth = "Basic " + Base64.getEncoder().encodeToString((road.getString("zuttoride_user_id") + ":"
                + road.getString("zuttoride_user_pass")).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"zuttoride\"");
            LocalServer.reply(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String[] parts = rest.split("/");
        JSONObject member = parts.length == 2 ? roadServiceMemberByCode(parts[0]) : null;
        if (member == null || !(parts[1].equals("contract") || parts[1].equals("benefit"))) {
            LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean contract = parts[1].equals("contract");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(contract ? "契約状況" : "会員特典").append("</title></head><body><h1>")
                .append(xml(member.getString("name"))).append("</h1><ul>");
        JSONArray cards = member.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            html.append("<li>").append(xml(card.getString("number"))).append(" ").append(xml(contract
                    ? card.getString("plan") + " " + card.getString("expiration") : card.getString("benefit")))
                    .append("</li>");
        }
        html.append("</ul></body></html>");
        LocalServer.reply(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- delivery-member server

    /**
     * The shop with this id, as APPS_REQUEST sends it: a co-op shop's flyer and news links are its
     * shop_extension (JSON text, extension1 / extension2), for tests.
     */
    public synchronized JSONObject shop(int id) throws JSONException {
        for (int i = 0; i < shops.length(); i++) {
            if (shops.getJSONObject(i).getInt("id") == id) {
                return shops.getJSONObject(i);
            }
        }
        return null;
    }

    /** The delivery member logged in for this app user id (7 digits), or null. */
    public synchronized JSONObject ctcLogin(String appUserId) {
        return ctcLogins.get(appUserId);
    }

    private synchronized void ctc(HttpExchange exchange, String call, String body) throws Exception {
        String method = exchange.getRequestMethod();
        String user = digestUser(exchange, method);
        if (user == null) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String value = hex(nonce);
            nonces.add(value);
            setExactHeader(exchange, "WWW-Authenticate", "Digest realm=\"" + REALM
                    + "\", qop=\"auth\", algorithm=\"MD5\", nonce=\"" + value + "\"");
            LocalServer.reply(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        JSONObject member = ctcMemberByUser(user);
        String query = exchange.getRequestURI().getRawQuery();
        switch (call) {
            case "members_auth": {
                JSONObject request = new JSONObject(body);
                JSONObject found = null;
                JSONArray members = seed.getJSONArray("ctc_members");
                for (int i = 0; i < members.length(); i++) {
                    JSONObject m = members.getJSONObject(i);
                    if (m.getString("loginId").equals(request.optString("loginId"))
                            && m.getString("password").equals(request.optString("password"))) {
                        found = m;
                    }
                }
                if (found == null) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                ctcLogins.put(request.getString("appUserId"), found);
                json(exchange, credentials(found));
                return;
            }
            case "device_auth": {
                if (member == null) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                ctcLogins.put(new JSONObject(body).getString("appUserId"), member);
                json(exchange, credentials(member));
                return;
            }
            case "amount": {
                if (member == null) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                json(exchange, new JSONObject().put("memberName", member.get("memberName"))
                        .put("point", String.valueOf(member.get("point"))).put("store", months(member.getJSONArray("store"), 0))
                        .put("delivery", months(member.getJSONArray("delivery"), 1)).toString());
                return;
            }
            case "links/card": {
                String cardNo = param(query, "cardNo");
                if (member == null || cardNo == null || !String.valueOf(member.get("user")).equals(param(query, "userId"))) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Location", member.getString("card_url") + cardNo);
                LocalServer.reply(exchange, 303, "text/plain", new byte[0]);
                return;
            }
            case "links/news":
                if (member == null) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                json(exchange, new JSONObject().put("news", member.get("news")).toString());
                return;
            case "request_code":
                // the co-op (area code) the member belongs to
                if (member == null) {
                    LocalServer.reply(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                json(exchange, new JSONObject().put("coopCode", member.getString("coop_code")).toString());
                return;
            default:
                LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A copy of the use totals with each entry's month ("yyyy/MM"), entry i being i + shift months back. */
    private static JSONArray months(JSONArray totals, int shift) throws JSONException {
        JSONArray out = new JSONArray();
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -shift);
        for (int i = 0; i < totals.length(); i++) {
            out.put(new JSONObject(totals.getJSONObject(i).toString())
                    .put("month", new SimpleDateFormat("yyyy/MM").format(month.getTime())));
            month.add(Calendar.MONTH, -1);
        }
        return out;
    }

    /** The login reply: user is a bare number, followed by lastMemberLogin, then the api key. */
    private static String credentials(JSONObject member) throws JSONException {
        return "{\"user\":" + member.get("user") + ",\"lastMemberLogin\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\",\"api\":"
                + JSONObject.quote(member.getString("api")) + "}";
    }

    private JSONObject ctcMemberByUser(String user) throws JSONException {
        JSONArray members = seed.getJSONArray("ctc_members");
        for (int i = 0; i < members.length(); i++) {
            if (String.valueOf(members.getJSONObject(i).get("user")).equals(user)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** The password of a Digest user: the device account or a delivery member (user / api key). */
    private String password(String user) throws JSONException {
        JSONObject device = seed.getJSONObject("ctc_device");
        if (device.getString("user").equals(user)) {
            return device.getString("password");
        }
        JSONObject member = ctcMemberByUser(user);
        return member == null ? null : member.getString("api");
    }

    /** The user of a valid Digest Authorization header for a nonce this server gave, or null. */
    private String digestUser(HttpExchange exchange, String method) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String part : header.substring(7).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
        String user = fields.get("username");
        String password = user == null ? null : password(user);
        String uri = fields.get("uri");
        if (password == null || uri == null || !nonces.contains(fields.get("nonce"))
                || !REALM.equals(fields.get("realm"))
                || !exchange.getRequestURI().getPath().endsWith(uri.startsWith("/") ? uri : "/" + uri)) {
            return null;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String expected = md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":"
                + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2);
        return expected.equals(fields.get("response")) ? user : null;
    }

    /**
     * Sets a response header under its exact name. Headers stores names as "Www-authenticate",
     * but clients look for "WWW-Authenticate" as servers send it (CtcManager compares exactly), so
     * the entry goes into Headers' own map.
     */
    @SuppressWarnings("unchecked")
    private static void setExactHeader(HttpExchange exchange, String name, String value) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
        Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(exchange.getResponseHeaders(), offset);
        map.put(name, new ArrayList<String>(Collections.singletonList(value)));
    }

    private static void json(HttpExchange exchange, String json) throws Exception {
        LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b & 255));
        }
        return out.toString();
    }
}
