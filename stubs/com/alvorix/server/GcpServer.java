/*
 * Stand-in (not the product's code) for the GCP reward server the check-in SDK logs in to
 * (api https://api*.rewards.example/v1 and web https://*.rewards.example, chosen by GCPEnvironment).
 * Runs on 127.0.0.1 at an ephemeral port; point the SDK at it with the system property
 * "gcp.base_url" (or the manifest meta-data GCPBaseUrl) set to baseUrl().
 *   POST /v1/users (service_id, medium_id, gcp_token)  creates a user:
 *        {"result":"success","user":{"id","auth_token"}} and the session cookie gcpid
 *   POST /v1/users/{id}/login (user_id, auth_token, service_id, medium_id, gcp_token)
 *        {"result":"success"} and a new gcpid; 400 {"result":"error","error"} for an unknown user
 *   GET  /top, /giftcodes, /header  pages for the user of the gcpid cookie
 *   POST /error (medium_id, version, log)  records the SDK's error report
 */
package com.alvorix.server;

import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class GcpServer extends LoopbackServer {

    /** The services the server knows, each with the media it serves. */
    private static final Map<String, List<String>> SERVICES = Map.of("1", List.of("1001", "1002"));

    private final Map<String, String> authTokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private int lastUserId = 0;
    /** The error reports received, each a form of medium_id, version, log. */
    public final List<Map<String, String>> errors = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && path.equals("/v1/users")) {
                createUser(exchange, Exchanges.form(exchange));
            } else if (post && path.matches("/v1/users/[^/]+/login")) {
                login(exchange, path.split("/")[3], Exchanges.form(exchange));
            } else if (post && path.equals("/error")) {
                errors.add(Exchanges.form(exchange));
                Exchanges.send(exchange, 200, "application/json", "{\"result\":\"success\"}");
            } else if (path.equals("/top") || path.equals("/giftcodes") || path.equals("/header")) {
                String userId = sessions.get(String.valueOf(Exchanges.cookie(exchange, "gcpid")));
                Exchanges.send(exchange, 200, "text/html", "<html><body><h1>" + path.substring(1) + "</h1><p>"
                        + (userId != null ? "user " + Exchanges.html(userId) : "not logged in") + "</p></body></html>");
            } else {
                Exchanges.send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            Exchanges.send(exchange, 500, "text/plain", e.toString());
        }
    }

    private boolean validClient(Map<String, String> form, String userId) {
        String serviceId = form.get("service_id");
        String mediumId = form.get("medium_id");
        return SERVICES.containsKey(serviceId) && SERVICES.get(serviceId).contains(mediumId)
                && CheckinTokenGenerator.generate(mediumId, userId, "YOUR_CLIENT_KEY", "YOUR_CLIENT_SALT")
                        .equals(form.get("gcp_token"));
    }

    private void createUser(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        if (!validClient(form, "")) {
            error(exchange, "unknown service, medium or token");
            return;
        }
        String userId;
        synchronized (this) {
            userId = Integer.toString(++lastUserId);
        }
        String authToken = UUID.randomUUID().toString();
        authTokens.put(userId, authToken);
        startSession(exchange, userId);
        JSONObject user = new JSONObject().put("id", userId).put("auth_token", authToken);
        Exchanges.send(exchange, 200, "application/json",
                new JSONObject().put("result", "success").put("user", user).toString());
    }

    private void login(HttpExchange exchange, String userId, Map<String, String> form) throws IOException, JSONException {
        if (!userId.equals(form.get("user_id")) || !validClient(form, userId)
                || form.get("auth_token") == null || !form.get("auth_token").equals(authTokens.get(userId))) {
            error(exchange, "unknown user or token");
            return;
        }
        startSession(exchange, userId);
        Exchanges.send(exchange, 200, "application/json", "{\"result\":\"success\"}");
    }

    private void startSession(HttpExchange exchange, String userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        exchange.getResponseHeaders().add("Set-Cookie", "gcpid=" + session + "; Path=/");
    }

    private void error(HttpExchange exchange, String message) throws IOException, JSONException {
        Exchanges.send(exchange, 400, "application/json",
                new JSONObject().put("result", "error").put("error", message).toString());
    }
}
