/*
 * Local replacement of the app's server, shop part, hooked into LocalServer.xml: a member's
 * favourite shops (favorite_regist_request / favorite_delete_request, kept in LocalServer's
 * members) and the app/shop directory that LIST_SHOP_CODE and LOAD_MORE_APP search
 * (search_app_omise): the records of shop-seed.json next to this file, filtered by search_word
 * (in the app name, shop name or shop code) or industry_type, ordered by their distance from the
 * client's latitude/longitude, page_size records a page. Replies in the XML dialect of
 * xml/ResourceXmlParser, read by config/ShopAppInfoList (list{...}, paginator{current,next}).
 * The directory's other apps are served too (handle): a request naming one of them (its
 * settings files, language, zips, app and member requests) is answered by a server of that app,
 * made from the seed with the directory record's id and name, with members of its own.
 */
package jp.gartador.copro.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopRoutes {

    /** The servers of the directory's other apps, by server and app id. */
    private static final Map<LocalServer, Map<String, LocalServer>> APPS = new WeakHashMap<LocalServer, Map<String, LocalServer>>();

    /** The app id a request names: in its path ("<id>/...", ".../apps_id/<id>", "apps/id/<id>") or as apps_id. */
    private static final Pattern APP_IN_PATH = Pattern.compile(
            "^(?:config/|api/language/get/|api/retry_download/|api/theme_id/)(\\d+)(?:/|$)|/apps_id/(\\d+)(?:/|$)|^api/apps/id/(\\d+)$");

    /**
     * Hands a request that names another app of the directory to that app's server; false leaves
     * the request to {@code server}.
     */
    static boolean handle(LocalServer server, HttpExchange exchange, String path, String body, byte[] raw) throws Exception {
        Matcher m = APP_IN_PATH.matcher(path);
        LocalServer.Form form = LocalServer.form(body);
        String id = m.find() ? (m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3))
                : form.get("apps_id");
        LocalServer other = id == null || id.equals(server.app.getString("id")) ? null : appServer(server, id);
        if (id == null) {
            // a request that names only a member (by its number, as MemberRoutes reads it, or as the
            // key of the unread request's JSON body): the app server that has the member, if this one lacks it
            String member = MemberRoutes.number(form.get("users_id") != null ? form.get("users_id") : form.get("id"));
            if (member == null && body.startsWith("{")) {
                Iterator<String> keys = new JSONObject(body).keys();
                member = keys.hasNext() ? MemberRoutes.number(keys.next()) : null;
            }
            LocalServer owner = serverOf(server, member);
            if (owner != server) other = owner;
        }
        if (other == null) return false;
        exchange.setStreams(new ByteArrayInputStream(raw), null);
        other.handle(exchange);
        return true;
    }

    /** The server of directory app {@code id} (made on first use), or null if the directory has none. */
    private static synchronized LocalServer appServer(LocalServer server, String id) throws Exception {
        Map<String, LocalServer> apps = APPS.get(server);
        if (apps == null) APPS.put(server, apps = new HashMap<String, LocalServer>());
        if (apps.containsKey(id)) return apps.get(id);
        JSONObject record = null;
        JSONArray directory = directory(server).getJSONArray("directory");
        for (int i = 0; i < directory.length(); i++) {
            if (directory.getJSONObject(i).getString("id").equals(id)) record = directory.getJSONObject(i);
        }
        LocalServer other = null;
        if (record != null) {
            File dir = server.files.getParentFile();
            File project = dir.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
            other = new LocalServer(new File(project, "src/main/config/data.json"), new File(dir, "seed.json"), server.files);
            other.app.put("id", id);
            other.app.getJSONObject("apps").put("app_name", record.getString("app_name"));
            other.seed.getJSONObject("app_setting").put("id", id);
            other.lastMemberId = server.lastMemberId;
            // the record's own settings (a variant of the app) over the seeded ones
            for (String part : new String[] {"apps", "app_setting"}) {
                JSONObject own = record.optJSONObject(part);
                JSONObject into = part.equals("apps") ? other.app.getJSONObject("apps") : other.seed.getJSONObject(part);
                for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    into.put(key, own.get(key));
                }
            }
        }
        apps.put(id, other);
        return other;
    }

    /** The server that has {@code member} (a number as MemberRoutes reads it): {@code server} if it has it or none does. */
    static LocalServer serverOf(LocalServer server, String member) {
        Map<String, LocalServer> apps = APPS.get(server);
        if (member == null || server.members.containsKey(member) || apps == null) return server;
        for (LocalServer app : apps.values()) {
            if (app != null && app.members.containsKey(member)) return app;
        }
        return server;
    }

    private static JSONObject directory(LocalServer server) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(server.files.getParentFile(), "shop-seed.json").toPath()), StandardCharsets.UTF_8));
    }

    /** The XML reply of a shop API key, or null for keys of other areas. */
    static String xml(LocalServer server, String key, String rest, LocalServer.Form form, String language)
            throws Exception {
        switch (key) {
            case "favorite_regist_request":
            case "favorite_delete_request":
                return favorite(server, key.equals("favorite_regist_request"), form);
            case "search_app_omise":
                return search(server, form);
            default:
                return null;
        }
    }

    /** Adds the shop to (or removes it from) the member's favourites; a shop stands there once. */
    private static String favorite(LocalServer server, boolean add, LocalServer.Form form) throws Exception {
        JSONObject member = server.members.get(form.get("users_id"));
        if (member == null) return LocalServer.error("user not found");
        String shop = form.get("shops_id");
        if (shop == null || LocalServer.byId(server.seed.getJSONArray("shops"), shop) == null) {
            return LocalServer.error("shop not found");
        }
        JSONArray favorites = member.getJSONArray("favorites");
        int at = -1;
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.getString(i).equals(shop)) at = i;
        }
        if (add && at < 0) {
            favorites.put(Integer.parseInt(shop));
        } else if (!add && at >= 0) {
            favorites.remove(at);
        }
        StringBuilder out = new StringBuilder("<root>");
        LocalServer.field(out, "id", member.get("id"));
        return out.append("</root>").toString();
    }

    /** One page of the directory records that match, nearest first, with their distance in metres. */
    private static String search(LocalServer server, LocalServer.Form form) throws Exception {
        JSONObject seed = directory(server);
        double lat = Double.parseDouble(form.getOr("latitude", "0"));
        double lng = Double.parseDouble(form.getOr("longitude", "0"));
        String word = form.get("search_word");
        String industry = form.get("industry_type");
        int page = Integer.parseInt(form.getOr("page", "1"));
        int size = seed.getInt("page_size");
        JSONArray directory = seed.getJSONArray("directory");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < directory.length(); i++) {
            JSONObject app = directory.getJSONObject(i);
            if (word != null && !(contains(app, "app_name", word) || contains(app, "shop_name", word)
                    || contains(app, "shop_code", word))) continue;
            if (industry != null && !app.getString("industry_type").equals(industry)) continue;
            JSONObject record = new JSONObject(app.toString());
            record.remove("apps");
            record.remove("app_setting");
            record.put("distance", String.format(Locale.US, "%.1f",
                    metres(lat, lng, app.getDouble("latitude"), app.getDouble("longitude"))));
            found.add(record);
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        StringBuilder out = new StringBuilder("<root>");
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(found.size(), page * size); i++) {
            list.put(found.get(i));
        }
        LocalServer.field(out, "list", list);
        JSONObject paginator = new JSONObject();
        paginator.put("current", page);
        paginator.put("next", page * size < found.size() ? page + 1 : 0);
        paginator.put("total_count", found.size());
        LocalServer.field(out, "paginator", paginator);
        return out.append("</root>").toString();
    }

    private static boolean contains(JSONObject app, String name, String word) throws Exception {
        return app.getString(name).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
