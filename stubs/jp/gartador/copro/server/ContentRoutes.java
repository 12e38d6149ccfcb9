/*
 * Part of the local replacement of the app's server (LocalServer, stubs/): the content area's
 * requests, answered from the server's state and content-seed.json next to this file: news
 * (NEWS_REQUEST, NEWS_READ_REQUEST), the unread lists of ConfigLoadTask (user_unread, a JSON
 * body), reservations (RESERVE_ADD_REQUEST), the timeline (TIMELINE_REQUEST, TIMELINE_ADD_REQUEST,
 * IMAGE_REGIST), beacon notices and the in-app web pages.
 */
package jp.gartador.copro.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRoutes {

    private static final Map<LocalServer, ContentRoutes> STATES = new WeakHashMap<LocalServer, ContentRoutes>();

    private final LocalServer server;
    private final JSONObject seed;
    /** API paths of data.json with their keys, longest first. */
    private final List<String[]> routes = new ArrayList<String[]>();
    /** How often each news item was opened (NEWS_READ_REQUEST), by news id. */
    final Map<String, Integer> newsOpened = new HashMap<String, Integer>();
    /** Images uploaded through IMAGE_REGIST, by the id given them (from FIRST_UPLOAD on). */
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private static final int FIRST_UPLOAD = 1001;

    private ContentRoutes(LocalServer server) throws Exception {
        this.server = server;
        seed = new JSONObject(new String(Files.readAllBytes(
                new File(server.files.getParentFile(), "content-seed.json").toPath()), StandardCharsets.UTF_8));
        JSONArray news = server.seed.getJSONArray("news");
        JSONArray more = seed.getJSONArray("news");
        for (int i = 0; i < more.length(); i++) {
            news.put(more.getJSONObject(i));
        }
        JSONArray details = seed.getJSONArray("menu_details");
        JSONArray categories = server.seed.getJSONArray("menu");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("menu");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                JSONObject detail = LocalServer.byId(details, item.getString("id"));
                List<String> phones = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                if (detail != null) {
                    for (String field : new String[] {"detail_title", "detail_content", "detail_sub_comment", "detail_image_id"}) {
                        item.put(field, detail.get(field));
                    }
                    JSONArray shops = detail.getJSONArray("shops");
                    for (int k = 0; k < shops.length(); k++) {
                        JSONObject shop = LocalServer.byId(server.seed.getJSONArray("shops"), shops.getString(k));
                        phones.add(shop.getString("shop_tel"));
                        names.add(shop.getString("shop_name"));
                    }
                }
                item.put("phone_numbers", String.join(",", phones));
                item.put("shop_names", String.join(",", names));
            }
        }
        JSONObject api = server.config.getJSONObject("API");
        for (Iterator<String> keys = api.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("base_url") && !api.getString(key).contains("{")) {
                routes.add(new String[] {api.getString(key), key});
            }
        }
        routes.sort((a, b) -> b[0].length() - a[0].length());
    }

    /** The content state of {@code server}, made on first use. */
    static synchronized ContentRoutes of(LocalServer server) throws Exception {
        ContentRoutes state = STATES.get(server);
        if (state == null) {
            state = new ContentRoutes(server);
            STATES.put(server, state);
        }
        return state;
    }

    /** A member's state (e.g. read_news, reserves), for tests. */
    public static JSONObject member(LocalServer server, String id) {
        return memberOf(server, id);
    }

    /** The member of an id or users_id, also in the 7-digit form the app keeps after a transfer. */
    private static JSONObject memberOf(LocalServer server, String id) {
        return id == null ? null : server.members.get(id.matches("0+[1-9][0-9]*") ? id.replaceFirst("^0+", "") : id);
    }

    /** A member's timeline entries, for tests. */
    public static JSONArray timelines(LocalServer server, String id) throws Exception {
        return of(server).timelines(memberOf(server, id));
    }

    /** An image uploaded through IMAGE_REGIST, or null, for tests. */
    public static byte[] upload(LocalServer server, String id) throws Exception {
        return of(server).uploads.get(id);
    }

    /** How often NEWS_READ_REQUEST named news {@code id}, for tests. */
    public static int newsOpened(LocalServer server, String id) throws Exception {
        return of(server).newsOpened.getOrDefault(id, 0);
    }

    /**
     * The in-app web pages (WebFragment: the WEB tab's and ads' pages, rule, privacy), served
     * without the API's authentication as a WebView asks for them: GET pages/<name>.html, with
     * the member's name when the app appends &members=<7-digit id>. False for other paths.
     */
    static boolean page(LocalServer server, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (!path.startsWith("pages/")) {
            return false;
        }
        String query = exchange.getRequestURI().getQuery();
        if (path.contains("&")) {
            // "&members=" on an address without a query
            query = path.substring(path.indexOf('&') + 1) + (query == null ? "" : "&" + query);
            path = path.substring(0, path.indexOf('&'));
        }
        String name = path.substring("pages/".length()).replaceFirst("\\.html$", "");
        String html = of(server).seed.getJSONObject("pages").optString(name, null);
        if (html == null) {
            LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
            return true;
        }
        if (query != null && query.matches("(.*&)?members=[0-9]+(&.*)?")) {
            String id = String.valueOf(Integer.parseInt(query.replaceFirst("(.*&)?members=([0-9]+).*", "$2")));
            JSONObject member = memberOf(server, id);
            if (member != null) {
                html = html.replace("</body>", "<p>Member: "
                        + member.getJSONObject("params").optString("USER_NAME").replace("<", "&lt;") + "</p></body>");
            }
        }
        LocalServer.reply(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Answers the content area's requests (the path after the host, the raw body); false for the
     * others and while the app is in maintenance (LocalServer answers those).
     */
    static boolean handle(LocalServer server, HttpExchange exchange, String path, String body, byte[] raw)
            throws Exception {
        if (server.app().optString("maintenance_text").length() > 0) {
            return false;
        }
        return of(server).answer(exchange, path, body, raw);
    }

    private boolean answer(HttpExchange exchange, String path, String body, byte[] raw) throws Exception {
        String key = null;
        String rest = null;
        for (String[] route : routes) {
            if (path.startsWith(route[0])) {
                key = route[1];
                rest = path.substring(route[0].length());
                break;
            }
        }
        if (key == null) {
            return false;
        }
        String appId = server.app().getString("id");
        String xml;
        switch (key) {
            case "image_request": {
                // the images members uploaded; the seeded ones are LocalServer's
                String id = LocalServer.form(body).get("id");
                if (id == null && rest.startsWith("id/")) {
                    id = rest.substring(3);
                }
                if (id == null || !uploads.containsKey(id)) {
                    return false;
                }
                LocalServer.reply(exchange, 200, "application/octet-stream", uploads.get(id));
                return true;
            }
            case "image_regist": {
                byte[] image = part(raw, exchange.getRequestHeaders().getFirst("Content-Type"));
                if (image == null || image.length == 0) {
                    xml = LocalServer.error("no image");
                    break;
                }
                String id = String.valueOf(FIRST_UPLOAD + uploads.size());
                uploads.put(id, image);
                xml = "<root><id>" + id + "</id></root>";
                break;
            }
            case "timeline_add_request":
                xml = timeline(rest, LocalServer.form(body));
                break;
            case "news_request": {
                LocalServer.Form form = LocalServer.form(body);
                if (!appId.equals(form.get("apps_id"))) {
                    xml = LocalServer.error("no such app");
                    break;
                }
                JSONObject member = memberOf(server, form.get("users_id"));
                if (member == null) {
                    xml = LocalServer.error("user not found");
                    break;
                }
                StringBuilder out = new StringBuilder("<root>");
                JSONArray news = visibleNews(member);
                for (int i = 0; i < news.length(); i++) {
                    JSONObject item = news.getJSONObject(i);
                    out.append("<resource>");
                    LocalServer.field(out, "id", item.get("id"));
                    LocalServer.field(out, "title", item.get("title"));
                    LocalServer.field(out, "content", item.get("content"));
                    LocalServer.field(out, "delete_flag", "0");
                    LocalServer.field(out, "image_id", item.optInt("image_id"));
                    LocalServer.field(out, "reserve_date", item.get("created"));
                    LocalServer.field(out, "created", item.get("created"));
                    if (item.has("shops_id")) {
                        LocalServer.field(out, "favorite_shops_id", item.get("shops_id"));
                    }
                    LocalServer.field(out, "target", item.optString("target"));
                    LocalServer.field(out, "target_url", item.optString("target_url"));
                    out.append("</resource>");
                }
                xml = out.append("</root>").toString();
                break;
            }
            case "news_read_request": {
                String id = LocalServer.form(body).get("news_id");
                if (!rest.equals("apps_id/" + appId)) {
                    xml = LocalServer.error("no such app");
                } else if (id == null || LocalServer.byId(server.seed.getJSONArray("news"), id) == null) {
                    xml = LocalServer.error("news not found");
                } else {
                    newsOpened.merge(id, 1, Integer::sum);
                    xml = "<root><id>" + id + "</id></root>";
                }
                break;
            }
            case "reserve_add_request":
                xml = reserve(rest, LocalServer.form(body));
                break;
            case "timeline_request": {
                JSONObject member = memberOf(server, LocalServer.form(body).get("users_id"));
                if (member == null) {
                    xml = LocalServer.error("user not found");
                    break;
                }
                StringBuilder out = new StringBuilder("<root>");
                JSONArray list = timelines(member);
                for (int i = list.length() - 1; i >= 0; i--) {
                    JSONObject item = list.getJSONObject(i);
                    out.append("<resource>");
                    for (String field : new String[] {"id", "content", "author", "reserve_date",
                            "image1_id", "image2_id", "image3_id", "image4_id"}) {
                        if (item.has(field)) {
                            LocalServer.field(out, field, item.get(field));
                        }
                    }
                    out.append("</resource>");
                }
                xml = out.append("</root>").toString();
                break;
            }
            case "beacon_notice_request": {
                // a beacon's popup was shown to the member (NewsDialogFragment): users_id, ibeacons_id
                LocalServer.Form form = LocalServer.form(body);
                JSONObject member = memberOf(server, form.get("users_id"));
                String beacon = form.get("ibeacons_id");
                if (!rest.equals("apps_id/" + appId)) {
                    xml = LocalServer.error("no such app");
                } else if (member == null) {
                    xml = LocalServer.error("user not found");
                } else if (beacon == null || LocalServer.byId(server.seed.getJSONArray("beacons"), beacon) == null) {
                    xml = LocalServer.error("beacon not found");
                } else {
                    if (!member.has("beacon_notices")) {
                        member.put("beacon_notices", new JSONArray());
                    }
                    member.getJSONArray("beacon_notices").put(beacon);
                    xml = "<root><result>1</result></root>";
                }
                break;
            }
            case "user_unread":
                xml = unread(new JSONObject(body));
                break;
            default:
                return false;
        }
        LocalServer.reply(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * RESERVE_ADD_REQUEST: users_id, [id], year, month, date, start (HH:mm, empty when the
     * reservation is removed), [end], content (" " when removed). A new reservation without id,
     * else the member's reservation of that id changed; the app skips those whose content is " ".
     */
    private String reserve(String rest, LocalServer.Form form) throws Exception {
        if (!rest.equals("apps_id/" + server.app().getString("id"))) {
            return LocalServer.error("no such app");
        }
        JSONObject member = memberOf(server, form.get("users_id"));
        if (member == null) {
            return LocalServer.error("user not found");
        }
        JSONArray reserves = member.getJSONArray("reserves");
        JSONObject reserve;
        if (form.get("id") != null) {
            reserve = LocalServer.byId(reserves, form.get("id"));
            if (reserve == null) {
                return LocalServer.error("reservation not found");
            }
        } else {
            int last = 0;
            for (JSONObject other : server.members.values()) {
                JSONArray list = other.getJSONArray("reserves");
                for (int i = 0; i < list.length(); i++) {
                    last = Math.max(last, list.getJSONObject(i).getInt("id"));
                }
            }
            reserve = new JSONObject().put("id", last + 1).put("author", "user");
            reserves.put(reserve);
        }
        String start = form.getOr("start", "");
        String end = form.getOr("end", "");
        reserve.put("content", form.getOr("content", " "));
        reserve.put("reserve_date", String.format("%04d-%02d-%02d", Integer.parseInt(form.get("year")),
                Integer.parseInt(form.get("month")), Integer.parseInt(form.get("date"))));
        reserve.put("reserve_time_start", start.isEmpty() ? "" : start + ":00");
        reserve.put("reserve_time_end", end.isEmpty() ? "" : end + ":00");
        reserve.put("modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return "<root><result>1</result><id>" + reserve.get("id") + "</id></root>";
    }

    /** The content of the first part of a multipart/form-data body (UriRequestLoader's "image"). */
    private static byte[] part(byte[] raw, String type) {
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int stop = text.indexOf(new String(end, StandardCharsets.ISO_8859_1), start);
        if (start < 0 || stop < 0) {
            return null;
        }
        return Arrays.copyOfRange(raw, start + 4, stop);
    }

    /**
     * TIMELINE_ADD_REQUEST: [id], users_id, year, month, date, content, image1_id..image4_id. A
     * new entry without id, else the member's entry changed. The editor's delete sends content " "
     * and image1_id -1, which the app (TimeLineList.removeHidden) no longer shows.
     */
    private String timeline(String rest, LocalServer.Form form) throws Exception {
        if (!rest.equals("apps_id/" + server.app().getString("id"))) {
            return LocalServer.error("no such app");
        }
        JSONObject member = memberOf(server, form.get("users_id"));
        if (member == null) {
            return LocalServer.error("user not found");
        }
        JSONArray all = seed.getJSONArray("timelines");
        String id = form.get("id");
        int index = -1;
        int last = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            last = Math.max(last, item.getInt("id"));
            if (item.getString("id").equals(id) && item.getString("users_id").equals(member.getString("id"))) {
                index = i;
            }
        }
        if (id != null && index < 0) {
            return LocalServer.error("timeline not found");
        }
        JSONObject item = index < 0 ? new JSONObject().put("id", last + 1).put("users_id", member.getString("id"))
                .put("author", "user") : all.getJSONObject(index);
        item.put("content", form.getOr("content", ""));
        item.put("reserve_date", String.format("%04d-%02d-%02d", Integer.parseInt(form.get("year")),
                Integer.parseInt(form.get("month")), Integer.parseInt(form.get("date"))));
        for (int n = 1; n <= 4; n++) {
            String image = form.get("image" + n + "_id");
            if (image != null) {
                item.put("image" + n + "_id", Integer.parseInt(image));
            } else {
                item.remove("image" + n + "_id");
            }
        }
        if (index < 0) {
            all.put(item);
        }
        return "<root><result>1</result><id>" + item.get("id") + "</id></root>";
    }

    /** The news a member sees: the app's, and those of the shops the member favours. */
    private JSONArray visibleNews(JSONObject member) throws JSONException {
        JSONArray all = server.seed.getJSONArray("news");
        JSONArray favorites = member.getJSONArray("favorites");
        JSONArray news = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            boolean shown = !item.has("shops_id");
            for (int j = 0; j < favorites.length() && !shown; j++) {
                shown = favorites.getString(j).equals(item.getString("shops_id"));
            }
            if (shown) {
                news.put(item);
            }
        }
        return news;
    }

    /**
     * ConfigLoadTask's body {"<users_id>": {"news": [ids] | true, "coupon": ..., "timeline": ...}}
     * (or "" to only ask) marks those items, or all, read; the reply lists each member's unread
     * ids, as UserResource reads them.
     */
    private String unread(JSONObject request) throws JSONException {
        StringBuilder out = new StringBuilder("<root>");
        for (Iterator<String> ids = request.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject member = memberOf(server, id);
            if (member == null) {
                continue;
            }
            JSONObject marks = request.optJSONObject(id);
            String[] kinds = {"news", "coupon", "timeline"};
            out.append("<resource>");
            LocalServer.field(out, "users_id", id);
            LocalServer.field(out, "stamp", "");
            for (String kind : kinds) {
                JSONArray read = readList(member, kind);
                List<String> unread = unreadIds(member, kind, read);
                Object mark = marks == null ? null : marks.opt(kind);
                if (Boolean.TRUE.equals(mark)) {
                    for (String item : unread) {
                        read.put(item);
                    }
                    unread.clear();
                } else if (mark instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) mark).length(); i++) {
                        String item = ((JSONArray) mark).getString(i);
                        if (unread.remove(item)) {
                            read.put(item);
                        }
                    }
                }
                out.append('<').append(kind).append('>');
                for (String item : unread) {
                    out.append("<resource>").append(item).append("</resource>");
                }
                out.append("</").append(kind).append('>');
            }
            LocalServer.field(out, "ticket", "");
            out.append("</resource>");
        }
        return out.append("</root>").toString();
    }

    private static JSONArray readList(JSONObject member, String kind) throws JSONException {
        String name = kind.equals("news") ? "read_news" : kind.equals("coupon") ? "read_coupons" : "read_timelines";
        if (!member.has(name)) {
            member.put(name, new JSONArray());
        }
        return member.getJSONArray(name);
    }

    private List<String> unreadIds(JSONObject member, String kind, JSONArray read) throws JSONException {
        JSONArray items = kind.equals("news") ? visibleNews(member)
                : kind.equals("coupon") ? server.seed.getJSONArray("coupons") : timelines(member);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            boolean seen = kind.equals("timeline") && item.optString("author").equals("user");
            for (int j = 0; j < read.length() && !seen; j++) {
                seen = read.getString(j).equals(id);
            }
            if (!seen) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The member's timeline entries (content-seed.json's, then those the member adds). */
    private JSONArray timelines(JSONObject member) throws JSONException {
        JSONArray all = seed.getJSONArray("timelines");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("users_id").equals(member.getString("id"))) {
                list.put(all.getJSONObject(i));
            }
        }
        return list;
    }
}
