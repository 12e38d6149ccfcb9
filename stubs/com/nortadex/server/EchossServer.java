/*
 * Stand-in (not the product's code) for the two servers of the touch-stamp SDK (com.nortadex.echosdk):
 * its authorisation server, which is the service's LICENCE server, and its touch-log server. Runs on
 * 127.0.0.1 at an ephemeral port; point the SDK at it with the system property "echosdk.base_url" set
 * to baseUrl() (EchossManager then posts to baseUrl()/auth/auth/SB4010.action and
 * baseUrl()/log/log/SL0010.action).
 *   POST .../auth/SB4010.action (version, s, p, c, sysGbn, equipTyp, svcCd)
 *        a request lacking one of these: {"resCd":"E001","resMsg":"missing parameter: <name>"};
 *        otherwise {"resCd":"0000","result":{"svcCd","rec":[],"locUseTyp","crdlUseTyp","xdpi","ydpi"}}.
 *        The stand-in registers no app for any service: rec[] is always empty, so it never lists the
 *        app's package in rec[].appId and the SDK refuses itself (A002 at init, B001 on a stamp).
 *   POST .../log/SL0010.action (svcCd, equipNo, tchTyp, inputDotCnt, ...) is recorded in logs:
 *        {"resCd":"0000","trxCd":"SL0010"}
 */
package com.nortadex.server;

import com.alvorix.server.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EchossServer extends LoopbackServer {

    private static final String[] AUTH_PARAMS = {"version", "s", "p", "c", "sysGbn", "equipTyp", "svcCd"};

    /** The SB4010 (authorisation) forms received. */
    public final List<Map<String, String>> authRequests = Collections.synchronizedList(new ArrayList<>());
    /** The SL0010 (touch log) forms received. */
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && path.endsWith("/auth/SB4010.action")) {
                Map<String, String> form = form(exchange);
                authRequests.add(form);
                send(exchange, 200, authorise(form).toString());
            } else if (post && path.endsWith("/log/SL0010.action")) {
                logs.add(form(exchange));
                send(exchange, 200, new JSONObject().put("resCd", "0000").put("resMsg", "").put("trxCd", "SL0010").toString());
            } else {
                send(exchange, 404, new JSONObject().put("resCd", "E404").put("resMsg", "not found: " + path).toString());
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "{}");
        }
    }

    private static JSONObject authorise(Map<String, String> form) throws JSONException {
        JSONObject reply = new JSONObject().put("trxCd", "SB4010");
        for (String name : AUTH_PARAMS) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return reply.put("resCd", "E001").put("resMsg", "missing parameter: " + name);
            }
        }
        JSONObject result = new JSONObject()
                .put("svcCd", form.get("svcCd"))
                .put("rec", new JSONArray())
                .put("locUseTyp", "N")
                .put("crdlUseTyp", "N")
                .put("xdpi", "")
                .put("ydpi", "");
        return reply.put("resCd", "0000").put("resMsg", "").put("result", result);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> values = new LinkedHashMap<>();
        String encoded = body.toString(StandardCharsets.UTF_8);
        if (!encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
