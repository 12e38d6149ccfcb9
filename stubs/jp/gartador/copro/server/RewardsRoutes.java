/*
 * Local replacement of the app's server, rewards part (stamps, QR stamps, stamp-card coupons,
 * coupons, points, tickets), hooked into LocalServer.xml. State per server, seeded from
 * rewards-seed.json next to this file: the coupons members hold (used, scratched), their stamps,
 * the QR codes read once, the points and the tickets (read). Replies in the XML dialect of
 * xml/ResourceXmlParser, computed from the request and that state.
 */
package jp.gartador.copro.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsRoutes {

    private static final Map<LocalServer, RewardsRoutes> STATES = new WeakHashMap<LocalServer, RewardsRoutes>();

    final JSONObject seed;
    final JSONArray memberCoupons;
    final JSONArray stamps;
    final JSONArray tickets;
    final JSONArray qrRead = new JSONArray();
    /** The EC2040 (stamp) forms the NEC stamp endpoint received. */
    public final JSONArray necStamps = new JSONArray();
    private int lastCouponId = 1000;

    private RewardsRoutes(File seedFile) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        memberCoupons = seed.getJSONArray("member_coupons");
        stamps = seed.getJSONArray("stamps");
        tickets = seed.getJSONArray("tickets");
    }

    /** The rewards state of {@code server}, loaded from rewards-seed.json on first use. */
    public static synchronized RewardsRoutes of(LocalServer server) throws Exception {
        RewardsRoutes state = STATES.get(server);
        if (state == null) {
            state = new RewardsRoutes(new File(server.files.getParentFile(), "rewards-seed.json"));
            STATES.put(server, state);
        }
        return state;
    }

    /** Answers the NEC stamp endpoint (no Basic auth: the service has none); false for other paths. */
    static boolean handle(LocalServer server, HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/app/EG1200.action")) return false;
        Map<String, String> form = new java.util.HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String function = form.containsKey("function") ? form.get("function") : "";
        JSONObject reply = new JSONObject().put("function", function);
        if (form.get("svcCd") == null || form.get("svcCd").isEmpty() || form.get("equipNo") == null) {
            reply.put("resCd", "E001");
        } else if (function.equals("EC1010")) {
            reply.put("resCd", "0000").put("result", new JSONObject().put("custId", "C-" + form.get("equipNo")));
        } else if (function.equals("EC1020") && form.get("custId") != null && !form.get("custId").isEmpty()) {
            reply.put("resCd", "0000").put("result", new JSONObject().put("custNo", "N-" + form.get("custId")));
        } else if (function.equals("EC2040") && form.get("custNo") != null && !form.get("custNo").isEmpty()) {
            RewardsRoutes state = of(server);
            synchronized (state) {
                state.necStamps.put(new JSONObject(form));
            }
            reply.put("resCd", "0000");
        } else {
            reply.put("resCd", "E002");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", bytes);
        return true;
    }

    /** The XML reply of a rewards API key, or null for keys of other areas. */
    static String xml(LocalServer server, String key, String rest, LocalServer.Form form, String language)
            throws Exception {
        switch (key) {
            case "coupon_request": case "coupon_use_request": case "coupon_scratch_request":
            case "stamp_request": case "stamp_quantity": case "stamp_add_request": case "stamp_coupon_request":
            case "qrcode_check": case "get_point": case "ticket_request": case "ticket_read_request":
                break;
            default:
                return null;
        }
        RewardsRoutes state = of(server);
        synchronized (state) {
            return state.answer(server, key, rest, form, language);
        }
    }

    private String answer(LocalServer server, String key, String rest, LocalServer.Form form, String language)
            throws Exception {
        String appId = server.app().getString("id");
        StringBuilder out = new StringBuilder("<root>");
        switch (key) {
            case "coupon_request": {
                // the coupon masters, then the member's coupons as root records
                String user = form.get("users_id");
                if (!server.members.containsKey(user)) return LocalServer.error("user not found");
                JSONArray masters = new JSONArray(server.seed.getJSONArray("coupons").toString());
                JSONArray more = seed.getJSONArray("coupons");
                for (int i = 0; i < more.length(); i++) masters.put(more.get(i));
                LocalServer.field(out, "coupons", masters);
                String now = now();
                for (int i = 0; i < memberCoupons.length(); i++) {
                    JSONObject c = memberCoupons.getJSONObject(i);
                    if (!c.getString("users_id").equals(user)) continue;
                    JSONObject record = new JSONObject();
                    for (String name : new String[] {"id", "coupons_id", "created", "scratched_flag", "used_flag"}) {
                        record.put(name, c.get(name));
                    }
                    record.put("current_time", now);
                    LocalServer.records(out, new JSONArray().put(record));
                }
                break;
            }
            case "coupon_use_request": {
                // id=<member coupon>; once only
                JSONObject c = LocalServer.byId(memberCoupons, form.getOr("id", ""));
                if (c == null) return LocalServer.error("coupon not found");
                if (c.getInt("used_flag") != 0) return LocalServer.error("coupon already used");
                c.put("used_flag", 1);
                LocalServer.field(out, "result", "ok");
                break;
            }
            case "coupon_scratch_request": {
                JSONObject c = LocalServer.byId(memberCoupons, form.getOr("id", ""));
                if (c == null) return LocalServer.error("coupon not found");
                c.put("scratched_flag", Integer.parseInt(form.getOr("scratched_flag", "1")));
                LocalServer.field(out, "result", "ok");
                break;
            }
            case "stamp_request": {
                // the member's stamps on the current card and the card's settings
                String user = form.get("users_id");
                if (!server.members.containsKey(user)) return LocalServer.error("user not found");
                for (int i = 0; i < stamps.length(); i++) {
                    JSONObject s = stamps.getJSONObject(i);
                    if (!s.getString("users_id").equals(user)) continue;
                    JSONObject record = new JSONObject().put("author", s.get("author"))
                            .put("qr_stamps_id", s.get("qr_stamps_id")).put("created", s.get("created"));
                    LocalServer.records(out, new JSONArray().put(record));
                }
                LocalServer.fields(out, server.seed.getJSONObject("stamp_card"));
                break;
            }
            case "stamp_quantity": {
                String user = form.get("users_id");
                if (!server.members.containsKey(user)) return LocalServer.error("user not found");
                LocalServer.field(out, "result", "OK");
                LocalServer.field(out, "quantity", count(user));
                break;
            }
            case "stamp_add_request": {
                // users_id, author, quantity
                String user = form.get("users_id");
                if (!server.members.containsKey(user)) return LocalServer.error("user not found");
                int quantity = Integer.parseInt(form.getOr("quantity", "1"));
                for (int i = 0; i < quantity; i++) {
                    stamps.put(new JSONObject().put("users_id", user).put("author", form.getOr("author", ""))
                            .put("qr_stamps_id", 0).put("created", now()));
                }
                LocalServer.field(out, "result", "ok");
                break;
            }
            case "stamp_coupon_request": {
                // users_id, quantity = the card's size: a full card becomes a stamp coupon
                if (!rest.equals("apps_id/" + appId)) return LocalServer.error("no such app");
                String user = form.get("users_id");
                JSONObject member = server.members.get(user);
                if (member == null) return LocalServer.error("user not found");
                int size = Integer.parseInt(form.getOr("quantity", "0"));
                if (size <= 0 || count(user) < size) return LocalServer.error("card not full");
                int removed = 0;
                for (int i = 0; i < stamps.length() && removed < size; ) {
                    if (stamps.getJSONObject(i).getString("users_id").equals(user)) {
                        stamps.remove(i);
                        removed++;
                    } else {
                        i++;
                    }
                }
                memberCoupons.put(new JSONObject().put("id", ++lastCouponId).put("users_id", user)
                        .put("coupons_id", stampCoupon()).put("created", now())
                        .put("scratched_flag", 0).put("used_flag", 0));
                int cards = member.getInt("rankup_count") + 1;
                member.put("rankup_count", cards);
                // the next rank when the completed cards reach its stamp_<rank> count
                JSONArray ranks = seed.getJSONArray("rank_order");
                String rank = member.getString("stamp_rank");
                boolean up = false;
                for (int i = 0; i + 1 < ranks.length(); i++) {
                    if (ranks.getString(i).equals(rank)) {
                        String next = ranks.getString(i + 1);
                        String need = server.seed.getJSONObject("stamp_card").optString("stamp_" + next, "");
                        if (need.length() > 0 && cards >= Integer.parseInt(need)) {
                            member.put("stamp_rank", next);
                            up = true;
                        }
                        break;
                    }
                }
                out.append("<rankup>").append(up ? 1 : 0).append("</rankup>");
                LocalServer.field(out, "stamp_rank", member.get("stamp_rank"));
                LocalServer.field(out, "rankup_count", cards);
                break;
            }
            case "qrcode_check": {
                // apps_id, users_id, qr_codes_id: result_code 1 no such code, 2 read already, 3 expired
                String user = form.get("users_id");
                if (!server.members.containsKey(user) || !appId.equals(form.get("apps_id"))) {
                    return LocalServer.error("user not found");
                }
                String id = form.getOr("qr_codes_id", "");
                JSONObject qr = LocalServer.byId(server.app().getJSONArray("qr_stamps"), id);
                if (qr == null) qr = LocalServer.byId(seed.getJSONArray("qr_codes"), id);
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                String code;
                if (qr == null || !"1".equals(qr.optString("enabled"))) {
                    code = "1";
                } else if (qr.getString("onetime_flag").equals("1") && read(user, id)) {
                    code = "2";
                } else if (today.compareTo(qr.getString("expiration_date_from")) < 0
                        || today.compareTo(qr.getString("expiration_date_to")) > 0) {
                    code = "3";
                } else {
                    code = "0";
                    qrRead.put(user + "/" + id);
                    for (int i = 0; i < Integer.parseInt(qr.getString("quantity")); i++) {
                        stamps.put(new JSONObject().put("users_id", user).put("author", "qr")
                                .put("qr_stamps_id", qr.getInt("id")).put("created", now()));
                    }
                }
                LocalServer.field(out, "result", code.equals("0") ? "OK" : "NG");
                LocalServer.field(out, "result_code", code);
                if (qr != null) {
                    JSONObject stamp = new JSONObject(qr.toString());
                    stamp.put("expiration_date_from", LocalServer.localDate(qr.getString("expiration_date_from"), language));
                    stamp.put("expiration_date_to", LocalServer.localDate(qr.getString("expiration_date_to"), language));
                    LocalServer.field(out, "qr_stamp", stamp);
                }
                break;
            }
            case "get_point": {
                // users_id [, mail_address, name_kana]: the details link the member to a point
                // account (100, or 112 wrong details); without them 100 for a linked member, 131 else
                if (!rest.equals("apps_id/" + appId)) return LocalServer.error("no such app");
                String user = form.get("users_id");
                String mail = form.get("mail_address");
                JSONObject account = null;
                JSONArray points = seed.getJSONArray("points");
                for (int i = 0; i < points.length(); i++) {
                    JSONObject a = points.getJSONObject(i);
                    if (mail == null ? a.getString("users_id").equals(user)
                            : a.getString("mail_address").equals(mail) && a.getString("name_kana").equals(form.get("name_kana"))) {
                        account = a;
                    }
                }
                if (account == null) {
                    LocalServer.field(out, "result_code", mail == null ? "131" : "112");
                } else {
                    account.put("users_id", user);
                    LocalServer.field(out, "result_code", "100");
                    for (String name : new String[] {"points", "limit_date", "rankup_stage", "auth_token"}) {
                        LocalServer.field(out, name, account.get(name));
                    }
                }
                break;
            }
            case "ticket_request": {
                if (!rest.equals("apps_id/" + appId)) return LocalServer.error("no such app");
                String user = form.get("users_id");
                if (!server.members.containsKey(user)) return LocalServer.error("user not found");
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject t = new JSONObject(tickets.getJSONObject(i).toString());
                    if (!t.remove("users_id").equals(user)) continue;
                    LocalServer.records(out, new JSONArray().put(t));
                }
                break;
            }
            case "ticket_read_request": {
                // users_id, id: the ticket is no longer new
                if (!rest.equals("apps_id/" + appId)) return LocalServer.error("no such app");
                JSONObject t = LocalServer.byId(tickets, form.getOr("id", ""));
                if (t == null || !t.getString("users_id").equals(form.get("users_id"))) {
                    return LocalServer.error("ticket not found");
                }
                t.put("is_new", 0);
                LocalServer.field(out, "result", "ok");
                break;
            }
            default:
                return null;
        }
        return out.append("</root>").toString();
    }

    /** A coupon a member holds, by its id (for tests: used_flag, scratched_flag). */
    public synchronized JSONObject coupon(int id) throws Exception {
        return LocalServer.byId(memberCoupons, String.valueOf(id));
    }

    /** A member's ticket, by its id (for tests: is_new). */
    public synchronized JSONObject ticket(int id) throws Exception {
        return LocalServer.byId(tickets, String.valueOf(id));
    }

    /** Adds {@code n} stamps to a member's card, as visits would (for tests). */
    public synchronized void addStamps(String user, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            stamps.put(new JSONObject().put("users_id", user).put("author", "StampPlus")
                    .put("qr_stamps_id", 0).put("created", now()));
        }
    }

    /** The member's stamps on the current card. */
    public synchronized int count(String user) throws Exception {
        int n = 0;
        for (int i = 0; i < stamps.length(); i++) {
            if (stamps.getJSONObject(i).getString("users_id").equals(user)) n++;
        }
        return n;
    }

    private boolean read(String user, String qrId) throws Exception {
        for (int i = 0; i < qrRead.length(); i++) {
            if (qrRead.getString(i).equals(user + "/" + qrId)) return true;
        }
        return false;
    }

    /** The id of the stamp-card ("expiry") coupon master. */
    private int stampCoupon() throws Exception {
        JSONArray masters = seed.getJSONArray("coupons");
        for (int i = 0; i < masters.length(); i++) {
            if (masters.getJSONObject(i).getString("category").equals("expiry")) return masters.getJSONObject(i).getInt("id");
        }
        throw new IllegalStateException("no stamp coupon in rewards-seed.json");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
