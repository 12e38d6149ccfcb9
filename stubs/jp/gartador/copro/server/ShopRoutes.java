/*
 * Local replacement of the app's server, shop part, hooked into LocalServer.xml: a member's
 * favourite shops (favorite_regist_request / favorite_delete_request, kept in LocalServer's
 * members) and the app/shop directory that LIST_SHOP_CODE and LOAD_MORE_APP search
 * (search_app_omise): the records of shop-seed.json next to this file, filtered by search_word
 * (in the app name, shop name or shop code) or industry_type, ordered by their distance from the
 * client's latitude/longitude, page_size records a page. Replies in the XML dialect of
 * xml/ResourceXmlParser, read by config/ShopAppInfoList (list{...}, paginator{current,next}).
 */
package jp.gartador.copro.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopRoutes {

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
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(
                new File(server.files.getParentFile(), "shop-seed.json").toPath()), StandardCharsets.UTF_8));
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
