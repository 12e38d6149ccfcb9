/*
 * Local replacement of the app's server, member part, hooked into LocalServer.xml ahead of its
 * keys. A member number reaches the server in the 7-digit form the app shows and keeps
 * ("0000001": the number typed on the transfer screen becomes the app's user id,
 * RootActivityImpl MOVE_USER_CHECK_REQUEST); the server reads id and users_id as the numbers
 * they are, so every member request finds the member by its id. A new member keeps the profile
 * the registration screen sends (RegistrationFragment2.buildQueryString) under the names
 * user_request answers (UserDataStore). The members of member-seed.json next to this file join
 * the server's members on its first member request; a card number another member holds is
 * refused with an error, which the app reads as a duplicate (MEMBER_CARD_NUMBER_REQUEST).
 */
package jp.gartador.copro.server;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRoutes {

    /** The registration's form names and the member params they are kept and answered under. */
    private static final String[][] PROFILE = {
        {"name", "USER_NAME"}, {"birthday", "USER_BIRTHDAY"}, {"gender", "gender"}, {"age", "age"},
        {"jobs", "jobs"}, {"property_param1", "property_param1"}, {"property_param2", "property_param2"},
        {"card_number", "card_number"}};

    /**
     * Keeps the profile of a member user_regist_url has just made; a membership_number of four
     * comma-separated parts (the connected app's four card fields) is kept as card_number1..4.
     */
    static void registered(JSONObject member, LocalServer.Form form) throws JSONException {
        JSONObject params = member.getJSONObject("params");
        for (String[] name : PROFILE) {
            if (form.get(name[0]) != null) params.put(name[1], form.get(name[0]));
        }
        String number = form.get("membership_number");
        if (number != null && number.contains(",")) {
            String[] parts = number.split(",", -1);
            for (int i = 0; i < parts.length && i < 4; i++) params.put("card_number" + (i + 1), parts[i]);
        } else if (number != null) {
            member.put("membership_number", number);
        }
    }

    /** The params the server keeps for member {@code id} (what user_request answers), for tests. */
    public static JSONObject params(LocalServer server, String id) throws JSONException {
        return server.members.get(id).getJSONObject("params");
    }

    /** The servers whose members member-seed.json has joined. */
    private static final Map<LocalServer, Boolean> SEEDED = new WeakHashMap<LocalServer, Boolean>();

    /**
     * Reads the member number of the request as a number and refuses a card number another member
     * holds; answers no other key itself (null).
     */
    /** A member number as the servers key their members: "0000002" is member "2"; other ids as they are. */
    static String number(String id) {
        return id != null && id.matches("0+[1-9][0-9]*") ? String.valueOf(Long.parseLong(id)) : id;
    }

    static String xml(LocalServer server, String key, String rest, LocalServer.Form form, String language)
            throws Exception {
        seed(server);
        for (String[] pair : form.pairs) {
            if (pair[0].equals("id") || pair[0].equals("users_id")) {
                pair[1] = number(pair[1]);
            }
        }
        if (key.equals("user_update_request")) {
            String number = form.get("membership_number") != null ? form.get("membership_number") : form.get("card_number");
            if (number != null && number.length() > 0 && heldByAnother(server, form.get("id"), number)) {
                return LocalServer.error("card number already registered");
            }
        }
        return null;
    }

    private static boolean heldByAnother(LocalServer server, String id, String number) throws JSONException {
        for (JSONObject member : server.members.values()) {
            JSONObject params = member.getJSONObject("params");
            if (!member.getString("id").equals(id) && (number.equals(member.optString("membership_number"))
                    || number.equals(params.optString("membership_number")) || number.equals(params.optString("card_number")))) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void seed(LocalServer server) throws Exception {
        if (SEEDED.containsKey(server)) return;
        SEEDED.put(server, true);
        JSONArray list = new JSONObject(LocalServer.read(new File(server.files.getParentFile(), "member-seed.json")))
                .getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.getJSONObject(i);
            if (!server.members.containsKey(member.getString("id"))) server.members.put(member.getString("id"), member);
        }
    }
}
