/*
 * Stand-in (not the product's code) for Twitter's sign-in (OAuth 1.0a, PIN-based) and status service as
 * the app's TwitterShareHelper and TwitterRequestLoader use it: the app sends no callback address and its
 * WebView reads the verifier from the first <code> element of the authorize page. A plain stand-in:
 * signatures are not checked and one user is signed in. Runs on 127.0.0.1 at an ephemeral port; point the
 * app at it with the system property "twitter.base_url" set to baseUrl().
 *   POST /oauth/request_token (Authorization: OAuth oauth_consumer_key, ...)
 *        oauth_token=<request token>&oauth_token_secret=<secret>
 *   GET  /oauth/authorize?oauth_token=<request token>  the page that grants the app access: the verifier
 *        (a PIN) in <code>, for the app to hand back to the service
 *   POST /oauth/access_token (Authorization: oauth_token, oauth_verifier)
 *        oauth_token=<access token>&oauth_token_secret=<secret>&user_id=1&screen_name=member
 *   POST /1.1/statuses/update.json?status=<text> (Authorization: oauth_token of an access token)
 *        keeps the text in statuses and answers {"id","text"}
 * Any other request, or one with an unknown token or a wrong verifier: 401.
 */
package com.twitter.server;

import com.alvorix.server.Exchanges;
import com.alvorix.server.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TwitterServer extends LoopbackServer {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The statuses posted, in order. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    /** Request token to its verifier, once the authorize page has granted it (null before). */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> oauth = authorization(exchange);
        String token = String.valueOf(oauth.get("oauth_token"));
        String query = exchange.getRequestURI().getRawQuery();
        if (post && path.equals("/oauth/request_token") && oauth.containsKey("oauth_consumer_key")) {
            String issued = newToken();
            requestTokens.put(issued, "");
            Exchanges.send(exchange, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret=" + newToken());
        } else if (path.equals("/oauth/authorize") && query != null && query.startsWith("oauth_token=")
                && requestTokens.containsKey(query.substring(12))) {
            String verifier = String.format("%07d", ThreadLocalRandom.current().nextInt(10000000));
            requestTokens.put(query.substring(12), verifier);
            Exchanges.send(exchange, 200, "text/html", "<html><body><p>The app may now post for you. Its PIN:</p><code>"
                    + verifier + "</code></body></html>");
        } else if (post && path.equals("/oauth/access_token") && !oauth.getOrDefault("oauth_verifier", "").isEmpty()
                && oauth.get("oauth_verifier").equals(requestTokens.get(token))) {
            requestTokens.remove(token);
            String issued = newToken();
            accessTokens.put(issued, newToken());
            Exchanges.send(exchange, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret="
                    + accessTokens.get(issued) + "&user_id=1&screen_name=member");
        } else if (post && path.equals("/1.1/statuses/update.json") && accessTokens.containsKey(token)
                && query != null && query.startsWith("status=")) {
            String status = URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8);
            statuses.add(status);
            Exchanges.send(exchange, 200, "application/json", "{\"id\":" + statuses.size() + ",\"text\":"
                    + JSONObject.quote(status) + "}");
        } else {
            Exchanges.send(exchange, 401, "text/plain", "Could not authenticate you.");
        }
    }

    /** The parameters of the request's "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> authorization(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
