/*
 * Local replacement of the app's own server (jp.gartador.copro), for tests and the start.
 * An HTTPS server on 127.0.0.1 that answers the start-up chain at the paths of the settings file
 * (src/main/config/data.json, section API) in the formats the app's parsers read: XML replies for
 * the API keys, the AES-encrypted app_setting/app_customize .dat files and the password zips.
 * Replies are computed from the request and the state (members, their params, favourites,
 * reservations), seeded from seed.json next to this file. common.zip and template.zip are made
 * from files/common and files/template (placeholder images under the names the header, footer
 * and home screen read); the images the API names by id are files/images/<id>.png. The certificate is target/server.jks, made by the build with keytool;
 * the clients trust it through target/trust.jks (surefire's javax.net.ssl.trustStore).
 */
package jp.gartador.copro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {

    public static final int PORT = 18080;
    static final String STORE_PASSWORD = "copro-local";

    static LocalServer running;

    final JSONObject config;
    final JSONObject app;
    final JSONObject seed;
    final File files;
    final Map<String, JSONObject> members = new HashMap<String, JSONObject>();
    final Map<String, byte[]> zips = new HashMap<String, byte[]>();
    final List<String[]> routes = new ArrayList<String[]>();
    final List<String> requests = new ArrayList<String>();
    /** The last member number given, shared by the servers of the directory's apps (ShopRoutes.appServer). */
    AtomicInteger lastMemberId = new AtomicInteger();
    private HttpsServer server;

    /**
     * Starts the server for the project in {@code projectDir} on 127.0.0.1:{@code port}, stopping
     * one this class started before, so tests can start it afresh (seeded state) each time.
     */
    public static synchronized LocalServer start(File projectDir, int port) throws Exception {
        stopRunning();
        File dir = new File(projectDir, "stubs/jp/gartador/copro/server");
        running = new LocalServer(new File(projectDir, "src/main/config/data.json"),
                new File(dir, "seed.json"), new File(dir, "files"));
        running.listen(port, new File(projectDir, "target/server.jks"));
        return running;
    }

    public static synchronized void stopRunning() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public LocalServer(File dataJson, File seedJson, File files) throws IOException, JSONException {
        config = new JSONObject(read(dataJson));
        seed = new JSONObject(read(seedJson));
        app = seed.getJSONObject("app");
        this.files = files;
        JSONArray list = seed.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.getJSONObject(i);
            members.put(member.getString("id"), member);
            lastMemberId.accumulateAndGet(member.getInt("id"), Math::max);
        }
        // API paths, longest first, so "api/user/check/" wins over "api/user/"
        JSONObject api = config.getJSONObject("API");
        for (Iterator<String> keys = api.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String path = api.getString(key);
            if (!key.equals("base_url") && !path.contains("{")) {
                routes.add(new String[] {path, key});
            }
        }
        routes.sort((a, b) -> b[0].length() - a[0].length());
    }

    /** The app's seeded settings (version, languages, maintenance_text ...), changeable by tests. */
    public JSONObject app() {
        return app;
    }

    /** The beacon ads it serves (seed.json's beacon_ads), changeable by tests. */
    public JSONArray beaconAds() throws JSONException {
        return seed.getJSONArray("beacon_ads");
    }

    /** The paths asked for so far, in order (e.g. to count the zip downloads). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public void listen(int port, File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        // the first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters
        // break the JDK's own TLS classes if they are first loaded after it
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            if (ServiceRoutes.handle(this, exchange, body)) return;
            if (RewardsRoutes.handle(this, exchange, body)) return;
            if (ContentRoutes.page(this, exchange)) return;
            JSONObject base = config.getJSONObject("APP_BASE");
            String auth = "Basic " + Base64.getEncoder().encodeToString(
                    (base.getString("user_id") + ":" + base.getString("user_pass")).getBytes(StandardCharsets.UTF_8));
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(path);
            if (ShopRoutes.handle(this, exchange, path, body, raw)) return;
            if (ContentRoutes.handle(this, exchange, path, body, raw)) return;
            for (String[] route : routes) {
                if (path.startsWith(route[0])) {
                    answer(exchange, route[1], path.substring(route[0].length()), form(body),
                            exchange.getRequestHeaders().getFirst("language"));
                    return;
                }
            }
            reply(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String key, String rest, Form form, String language) throws Exception {
        Map<String, String> segments = segments(rest);
        switch (key) {
            case "config_base": {
                // <appId>/<stem>_<appId>.dat
                String id = app.getString("id");
                String stem = rest.equals(id + "/app_setting_" + id + ".dat") ? "app_setting"
                        : rest.equals(id + "/app_customize_" + id + ".dat") ? "app_customize" : null;
                if (stem == null) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                JSONObject json = new JSONObject(seed.getJSONObject(stem).toString());
                if (stem.equals("app_setting")) {
                    json.put("value", app.getString("version"));
                }
                reply(exchange, 200, "application/octet-stream", encrypt(json.toString()));
                return;
            }
            case "download_common":
            case "download_laguage": {
                if (!app.getString("id").equals(segments.get("apps_id"))) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                boolean common = key.equals("download_common");
                byte[] zip = common ? zip("common", null) : zip("template", segments.get("language"));
                int version = app.getInt(common ? "common_version" : "template_version");
                exchange.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename=\"" + version + "_" + md5(zip) + ".zip\"");
                // app.broken_zips: that many zip replies come cut short (a broken download)
                int broken = app.optInt("broken_zips");
                if (broken > 0) {
                    app.put("broken_zips", broken - 1);
                    zip = java.util.Arrays.copyOf(zip, zip.length / 2);
                }
                reply(exchange, 200, "application/zip", zip);
                return;
            }
            case "image_request": {
                // POST id=<n>, or GET id/<n> (the image loader of the shop lists)
                String id = form.get("id") != null ? form.get("id") : segments.get("id");
                File image = new File(files, "images/" + id + ".png");
                if (id == null || !id.matches("[0-9]+") || !image.isFile()) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                return;
            }
            default:
                reply(exchange, 200, "text/xml; charset=UTF-8",
                        xml(key, rest, form, language).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The XML reply of one API key. */
    private String xml(String key, String rest, Form form, String language) throws Exception {
        String maintenance = app.optString("maintenance_text");
        if (maintenance.length() > 0) {
            return "<root><maintenance_flg>1</maintenance_flg><maintenance_text>" + escape(maintenance)
                    + "</maintenance_text></root>";
        }
        String appId = app.getString("id");
        String r0 = MemberRoutes.xml(this, key, rest, form, language); if (r0 != null) return r0;
        StringBuilder out = new StringBuilder("<root>");
        switch (key) {
            case "get_language":
                if (!rest.equals(appId)) return error("no such app");
                out.append("<languages><languages>").append(escape(app.getString("languages")))
                        .append("</languages></languages>");
                break;
            case "get_retry_download":
                if (!rest.equals(appId)) return error("no such app");
                field(out, "retry_message", app.get("retry_message"));
                field(out, "retry_num", app.get("retry_num"));
                break;
            case "get_version_update":
                if (!appId.equals(form.get("apps_id"))) return error("no such app");
                field(out, "version", app.get("version"));
                field(out, "theme_version", app.get("theme_version"));
                break;
            case "get_theme_id":
                if (!rest.equals(appId)) return error("no such app");
                fields(out, app.getJSONObject("theme"));
                break;
            case "basis_request":
                field(out, "themes", seed.get("themes"));
                field(out, "buttons", seed.get("buttons"));
                break;
            case "apps_request": {
                if (!rest.equals("id/" + appId)) return error("no such app");
                fields(out, app.getJSONObject("apps"));
                fields(out, seed.getJSONObject("stamp_card"));
                field(out, "top_images", app.get("top_images"));
                field(out, "first_shop", app.get("first_shop"));
                // AppConfig2 reads these dates in the device's own pattern
                JSONArray qr = new JSONArray(app.getJSONArray("qr_stamps").toString());
                for (int i = 0; i < qr.length(); i++) {
                    JSONObject stamp = qr.getJSONObject(i);
                    stamp.put("expiration_date_from", localDate(stamp.getString("expiration_date_from"), language));
                    stamp.put("expiration_date_to", localDate(stamp.getString("expiration_date_to"), language));
                }
                field(out, "qr_stamps", qr);
                field(out, "shop_categories", seed.get("shop_categories"));
                field(out, "shops", seed.get("shops"));
                field(out, "shop", seed.get("shops"));
                field(out, "coupons", seed.get("coupons"));
                break;
            }
            case "user_regist_url": {
                if (!rest.equals("apps_id/" + appId)) return error("no such app");
                String invite = form.get("users_id");
                if (invite != null && !members.containsKey(invite)) return error("invite not found");
                JSONObject member = new JSONObject();
                // a number no server of the directory has given (member-seed.json's stand on each)
                String id;
                do id = String.valueOf(lastMemberId.incrementAndGet()); while (members.containsKey(id));
                member.put("id", id);
                member.put("stamp_rank", "regular");
                member.put("rankup_count", 0);
                member.put("membership_number", "");
                JSONObject params = new JSONObject();
                params.put("device_type", form.getOr("device_type", ""));
                params.put("device_id", form.getOr("device_id", ""));
                params.put("APP_VERSION", form.getOr("app_version", ""));
                params.put("push_device_id", form.getOr("push_device_id_fcm", ""));
                params.put("push_message_on_flag", "1");
                member.put("params", params);
                JSONArray favorites = new JSONArray();
                for (String shop : form.getAll("shops_id[]")) {
                    favorites.put(Integer.parseInt(shop));
                }
                member.put("favorites", favorites);
                member.put("invited_by", invite == null ? "" : invite);
                member.put("read_news", new JSONArray());
                member.put("read_coupons", new JSONArray());
                member.put("reserves", new JSONArray());
                members.put(id, member);
                MemberRoutes.registered(member, form);
                member(out, member);
                break;
            }
            case "user_request": {
                JSONObject member = members.get(form.get("id"));
                if (member == null) return error("user not found");
                member(out, member);
                break;
            }
            case "user_update_request":
            case "update_language": {
                JSONObject member = members.get(form.get("id"));
                if (member == null) return error("user not found");
                JSONObject params = member.getJSONObject("params");
                for (String[] pair : form.pairs) {
                    if (!pair[0].equals("id") && !pair[0].equals("apps_id")) {
                        params.put(pair[0].equals("push_device_id_fcm") ? "push_device_id" : pair[0], pair[1]);
                    }
                }
                field(out, "id", member.get("id"));
                field(out, "result", "1");
                break;
            }
            case "user_check_request": {
                if (!rest.equals("apps_id/" + appId)) return error("no such app");
                String name = form.getOr("name", "");
                for (JSONObject member : members.values()) {
                    JSONObject params = member.getJSONObject("params");
                    if (params.has(name) && params.getString(name).equals(form.get("value"))) {
                        out.append("<resource>");
                        field(out, "id", member.get("id"));
                        field(out, "users_id", member.get("id"));
                        field(out, "name", name);
                        field(out, "value", params.getString(name));
                        out.append("</resource>");
                    }
                }
                break;
            }
            case "reserve_request": {
                JSONObject member = members.get(form.get("users_id"));
                if (member == null) return error("user not found");
                records(out, member.getJSONArray("reserves"));
                break;
            }
            case "favorite_request": {
                JSONObject member = members.get(form.get("users_id"));
                if (member == null) return error("user not found");
                JSONArray favorites = member.getJSONArray("favorites");
                JSONArray list = new JSONArray();
                for (int i = 0; i < favorites.length(); i++) {
                    JSONObject shop = byId(seed.getJSONArray("shops"), favorites.getString(i));
                    if (shop != null) {
                        list.put(new JSONObject().put("id", i + 1).put("shops_id", shop.get("id"))
                                .put("shop_name", shop.get("shop_name")));
                    }
                }
                records(out, list);
                break;
            }
            case "menu_request":
                if (!appId.equals(form.get("apps_id"))) return error("no such app");
                records(out, seed.getJSONArray("menu"));
                break;
            case "beacon_ad_request":
                if (!rest.equals("apps_id/" + appId)) return error("no such app");
                records(out, seed.getJSONArray("beacon_ads"));
                break;
            case "beacon_request": {
                if (!rest.equals("apps_id/" + appId)) return error("no such app");
                JSONArray beacons = new JSONArray(seed.getJSONArray("beacons").toString());
                for (int i = 0; i < beacons.length(); i++) {
                    JSONObject beacon = beacons.getJSONObject(i);
                    JSONObject ad = byId(seed.getJSONArray("beacon_ads"), beacon.getString("ibeacons_ads_id"));
                    if (ad != null) {
                        beacon.put("ad", ad);
                    }
                }
                records(out, beacons);
                break;
            }
            default:
                String r = RewardsRoutes.xml(this, key, rest, form, language); if (r != null) return r;
                r = ShopRoutes.xml(this, key, rest, form, language); if (r != null) return r;
                return error("not answered here: " + key);
        }
        return out.append("</root>").toString();
    }

    /** The member as user_request answers it (and the registration, with the member just made). */
    private void member(StringBuilder out, JSONObject member) throws JSONException {
        field(out, "id", member.get("id"));
        field(out, "stamp_rank", member.get("stamp_rank"));
        field(out, "rankup_count", member.get("rankup_count"));
        if (member.getString("membership_number").length() > 0) {
            field(out, "membership_number", member.get("membership_number"));
        }
        JSONObject params = new JSONObject(member.getJSONObject("params").toString());
        unread(params, "NEWS", seed.getJSONArray("news"), member.getJSONArray("read_news"));
        unread(params, "COUPON", seed.getJSONArray("coupons"), member.getJSONArray("read_coupons"));
        JSONArray records = new JSONArray();
        for (Iterator<String> names = params.keys(); names.hasNext(); ) {
            String name = names.next();
            records.put(new JSONObject().put("name", name).put("value", params.get(name)));
        }
        field(out, "params", records);
    }

    /** UNREAD_<kind>_ADDNUM / _LIST: the seeded items the member has not read. */
    static void unread(JSONObject params, String kind, JSONArray items, JSONArray read) throws JSONException {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            String id = items.getJSONObject(i).getString("id");
            boolean seen = false;
            for (int j = 0; j < read.length(); j++) {
                seen |= read.getString(j).equals(id);
            }
            if (!seen) {
                ids.add(id);
            }
        }
        params.put("UNREAD_" + kind + "_ADDNUM", String.valueOf(ids.size()));
        params.put("UNREAD_" + kind + "_LIST", String.join(",", ids));
    }

    static JSONObject byId(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static String error(String text) {
        return "<root><error>" + escape(text) + "</error></root>";
    }

    // The XML dialect of xml/ResourceXmlParser: elements and text only; a list element holds
    // one <resource> per record; no whitespace between elements.

    static void records(StringBuilder out, JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            out.append("<resource>");
            fields(out, list.getJSONObject(i));
            out.append("</resource>");
        }
    }

    static void fields(StringBuilder out, JSONObject object) throws JSONException {
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            field(out, key, object.get(key));
        }
    }

    static void field(StringBuilder out, String tag, Object value) throws JSONException {
        out.append('<').append(tag).append('>');
        if (value instanceof JSONArray) {
            records(out, (JSONArray) value);
        } else if (value instanceof JSONObject) {
            fields(out, (JSONObject) value);
        } else {
            out.append(escape(String.valueOf(value)));
        }
        out.append("</").append(tag).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** yyyy-MM-dd in the pattern the client parses for its language. */
    static String localDate(String iso, String language) throws ParseException {
        String lang = language == null ? "" : language;
        String pattern = lang.contains("ja") || lang.equals("zh_TW") || lang.equals("yo") ? "yyyy-MM-dd"
                : lang.contains("th") || lang.contains("vi") ? "dd-MM-yyyy" : "MM-dd-yyyy";
        return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd").parse(iso));
    }

    /** AES/CBC/PKCS5 with CONTAINER_SETTING.config_key/config_iv, as AesFileDecryptor reads it. */
    private byte[] encrypt(String json) throws Exception {
        JSONObject container = config.getJSONObject("CONTAINER_SETTING");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(container.getString("config_key")), "AES"),
                new IvParameterSpec(hex(container.getString("config_iv"))));
        return cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * common.zip (common/common, common/<every language>) or template.zip (template/common,
     * template/<language>) from the files under files/, encrypted with APP_BASE.zip_password.
     */
    private byte[] zip(String kind, String language) throws Exception {
        String name = kind + "_" + language;
        if (!zips.containsKey(name)) {
            File dir = Files.createTempDirectory("copro-zip").toFile();
            File target = new File(dir, kind + ".zip");
            ZipFile zip = new ZipFile(target);
            ZipParameters params = new ZipParameters();
            params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            params.setPassword(config.getJSONObject("APP_BASE").getString("zip_password"));
            params.setRootFolderInZip(kind + "/");
            File[] parts = new File(files, kind).listFiles();
            for (File part : parts) {
                if (part.isDirectory() && (language == null || part.getName().equals("common")
                        || part.getName().equals(language))) {
                    zip.addFolder(part, params);
                }
            }
            zips.put(name, Files.readAllBytes(target.toPath()));
            target.delete();
            dir.delete();
        }
        return zips.get(name);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** "a/1/b/2" as {a=1, b=2} (the download URLs' path parameters). */
    static Map<String, String> segments(String rest) {
        Map<String, String> map = new HashMap<String, String>();
        String[] parts = rest.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            map.put(parts[i], parts[i + 1]);
        }
        return map;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static Form form(String body) {
        Form form = new Form();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.pairs.add(new String[] {pair.substring(0, eq), decode(pair.substring(eq + 1))});
            }
        }
        return form;
    }

    /** A form value URL-decoded as a server does; one not validly encoded is kept as sent. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** The client's POST body, "k=v&k=v", its values URL-decoded. */
    static class Form {
        final List<String[]> pairs = new ArrayList<String[]>();

        String get(String key) {
            String value = null;
            for (String[] pair : pairs) {
                if (pair[0].equals(key)) value = pair[1];
            }
            return value;
        }

        String getOr(String key, String otherwise) {
            String value = get(key);
            return value == null ? otherwise : value;
        }

        List<String> getAll(String key) {
            List<String> values = new ArrayList<String>();
            for (String[] pair : pairs) {
                if (pair[0].equals(key)) values.add(pair[1]);
            }
            return values;
        }
    }
}
