/*
 * Reads the named top-level keys of a JSON object reply; a missing key gives null, an object or
 * array gives its JSON text.
 */
package com.alvorix.reaf.sdk.net;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {

    public static String[] parse(String[] keys, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Object value = object.opt(keys[i]);
            values[i] = value == null ? null : value.toString();
        }
        return values;
    }
}
