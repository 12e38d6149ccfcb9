/*
 * Stand-in (not the product's code) for the Reaf beacon check-in server of the check-in SDK (its
 * base URL comes from util.AppConfig). Runs on 127.0.0.1 at an ephemeral port; point the SDK at it
 * with the system property "reaf.base_url" (or the manifest meta-data ReafBaseUrl) set to baseUrl().
 *   POST /beacon (medium_id, cuid, uuid, major, minor, mid, checkin_token, lat, lon)
 *        the shop of the beacon (looked up by major/minor in SHOPS) with a one-time token:
 *        {"result":"success",shop_id,shop_name,point,gip,onetime_token,beacons:[{id,major,minor}],
 *         wifis:[{id,ntt_id,android_checkin_threshold,wifi_installed_location}]}; 400 {"error"} else
 *   POST /checkin (BeaconCheckinParams.toMap) uses the one-time token and records the check-in:
 *        {"result":"success",shop_id,point}; 400 {"result":"error","error"} for a bad or used token
 *   GET  /top, /shops?medium_id&hashed_cuid&lat&lon[&timer&medium_header]  pages (shops by distance)
 *   POST /checkins (cuid, medium_id, checkin_token)  the page of the user's recorded check-ins
 */
package com.alvorix.server;

import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReafServer extends LoopbackServer {

    public static final String CAMPAIGN_UUID = "00000000-c892-1001-b000-001c4d224779";

    /** A shop of the seed data, with its beacons {id, major, minor} and Wi-Fi spots {id, ntt_id, threshold}. */
    public static final class Shop {
        final String id, name, point;
        final double lat, lon;
        final int[][] beacons, wifis;

        Shop(String id, String name, String point, double lat, double lon, int[][] beacons, int[][] wifis) {
            this.id = id; this.name = name; this.point = point; this.lat = lat; this.lon = lon;
            this.beacons = beacons; this.wifis = wifis;
        }
    }

    static final List<Shop> SHOPS = List.of(
            new Shop("10", "Cafe Lumen", "5", 35.6812, 139.7671,
                    new int[][]{{101, 1, 1}, {102, 1, 2}}, new int[][]{{201, 3001, -70}}),
            new Shop("11", "Book Corner", "3", 35.6586, 139.7454,
                    new int[][]{{111, 2, 1}}, new int[][]{}));

    /** One-time token -> {shop id, cuid} of a /beacon reply not yet used for a check-in. */
    private final Map<String, String[]> onetimeTokens = new ConcurrentHashMap<>();
    /** The /beacon requests received. */
    public final List<Map<String, String>> beaconPosts = Collections.synchronizedList(new ArrayList<>());
    /** The check-ins recorded, each the /checkin form. */
    public final List<Map<String, String>> checkins = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && path.equals("/beacon")) {
                beacon(exchange, Exchanges.form(exchange));
            } else if (post && path.equals("/checkin")) {
                checkin(exchange, Exchanges.form(exchange));
            } else if (path.equals("/top")) {
                Exchanges.send(exchange, 200, "text/html", "<html><body><h1>Check-in</h1><a href=\"/shops?"
                        + Exchanges.html(String.valueOf(exchange.getRequestURI().getRawQuery())) + "\">shops</a></body></html>");
            } else if (path.equals("/shops")) {
                shops(exchange, Exchanges.query(exchange));
            } else if (post && path.equals("/checkins")) {
                history(exchange, Exchanges.form(exchange));
            } else {
                Exchanges.send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            Exchanges.send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The check-in requests' token; the history page's is made with its own key and salt. */
    private static boolean validToken(Map<String, String> form) {
        return validToken(form, "YOUR_CHECKIN_KEY", "YOUR_CHECKIN_SALT");
    }

    private static boolean validToken(Map<String, String> form, String key, String salt) {
        return form.get("medium_id") != null && form.get("cuid") != null && CheckinTokenGenerator
                .generate(form.get("medium_id"), form.get("cuid"), key, salt).equals(form.get("checkin_token"));
    }

    private static Shop shopOf(int major, int minor) {
        for (Shop shop : SHOPS) {
            for (int[] b : shop.beacons) {
                if (b[1] == major && b[2] == minor) {
                    return shop;
                }
            }
        }
        return null;
    }

    private void beacon(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        beaconPosts.add(form);
        if (!validToken(form) || !CAMPAIGN_UUID.equals(form.get("uuid"))
                || form.get("lat") == null || form.get("lon") == null) {
            error(exchange, "invalid request");
            return;
        }
        Shop shop = shopOf(Integer.parseInt(form.get("major")), Integer.parseInt(form.get("minor")));
        if (shop == null) {
            error(exchange, "no shop for this beacon");
            return;
        }
        String token = UUID.randomUUID().toString();
        onetimeTokens.put(token, new String[]{shop.id, form.get("cuid")});
        JSONArray beacons = new JSONArray();
        for (int[] b : shop.beacons) {
            beacons.put(new JSONObject().put("id", b[0]).put("major", b[1]).put("minor", b[2]));
        }
        JSONArray wifis = new JSONArray();
        for (int[] w : shop.wifis) {
            wifis.put(new JSONObject().put("id", w[0]).put("ntt_id", w[1])
                    .put("android_checkin_threshold", w[2]).put("wifi_installed_location", shop.name));
        }
        Exchanges.send(exchange, 200, "application/json", new JSONObject().put("result", "success")
                .put("shop_id", shop.id).put("shop_name", shop.name).put("point", shop.point)
                .put("gip", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("onetime_token", token).put("beacons", beacons).put("wifis", wifis).toString());
    }

    private void checkin(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String[] issued = form.get("onetime_token") == null ? null : onetimeTokens.get(form.get("onetime_token"));
        if (!validToken(form) || issued == null || !issued[0].equals(form.get("shop_id"))
                || !issued[1].equals(form.get("cuid"))) {
            error(exchange, "this check-in is not valid or was already made");
            return;
        }
        onetimeTokens.remove(form.get("onetime_token"));
        checkins.add(form);
        String point = "";
        for (Shop shop : SHOPS) {
            if (shop.id.equals(issued[0])) {
                point = shop.point;
            }
        }
        Exchanges.send(exchange, 200, "application/json", new JSONObject().put("result", "success")
                .put("shop_id", issued[0]).put("point", point).toString());
    }

    private void shops(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<Shop> shops = new ArrayList<>(SHOPS);
        StringBuilder page = new StringBuilder("<html><body><h1>Shops</h1><ul>");
        if (query.get("lat") != null && query.get("lon") != null) {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            shops.sort(Comparator.comparingDouble(s -> Math.hypot(s.lat - lat, s.lon - lon)));
        }
        for (Shop shop : shops) {
            page.append("<li>").append(Exchanges.html(shop.name)).append(" (").append(shop.point).append(")</li>");
        }
        Exchanges.send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
    }

    private void history(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        if (!validToken(form, "CHECKIN_TOKEN_SECRET_PLACEHOLDER", "CHECKIN_TOKEN_SALT_PLACEHOLDER")) {
            Exchanges.send(exchange, 400, "text/html", "<html><body>invalid request</body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Check-ins</h1><ul>");
        synchronized (checkins) {
            for (Map<String, String> c : checkins) {
                if (c.get("cuid").equals(form.get("cuid"))) {
                    page.append("<li>shop ").append(Exchanges.html(c.get("shop_id"))).append("</li>");
                }
            }
        }
        Exchanges.send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
    }

    private void error(HttpExchange exchange, String message) throws IOException, JSONException {
        Exchanges.send(exchange, 400, "application/json",
                new JSONObject().put("result", "error").put("error", message).toString());
    }
}
