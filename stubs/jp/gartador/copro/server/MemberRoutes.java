/*
 * Local replacement of the app's server, member part, hooked into LocalServer.xml ahead of its
 * keys. A member number reaches the server in the 7-digit form the app shows and keeps
 * ("0000001": the number typed on the transfer screen becomes the app's user id,
 * RootActivityImpl MOVE_USER_CHECK_REQUEST); the server reads id and users_id as the numbers
 * they are, so every member request finds the member by its id.
 */
package jp.gartador.copro.server;

public class MemberRoutes {

    /** Reads the member number of the request as a number; answers no key itself (null). */
    static String xml(LocalServer server, String key, String rest, LocalServer.Form form, String language) {
        for (String[] pair : form.pairs) {
            if ((pair[0].equals("id") || pair[0].equals("users_id")) && pair[1].matches("0+[1-9][0-9]*")) {
                pair[1] = String.valueOf(Long.parseLong(pair[1]));
            }
        }
        return null;
    }
}
