/*
 * Reads a user's resource id sets from a JSON response. parse appends one UserResource per
 * resource object to items, splitting each listed field into a set of id strings, and
 * findByUsersId looks entries up afterwards. Besides filling items, parse overwrites the shared
 * unread news, coupon and timeline sets in RootActivityImpl.userInfo. items keeps growing across
 * parse calls until clear replaces it.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.xml.ResourceXmlParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResource extends ResourceXmlParser {

    public String usersId;

    public Set<String> stamps;
    public Set<String> news;
    public Set<String> coupons;
    public Set<String> timelines;
    public Set<String> tickets;

    /**
     * Only the instance used as the parser fills this list. The child entries created in parse
     * leave their own items empty.
     */
    public ArrayList<UserResource> items = new ArrayList<UserResource>();

    public UserResource () {
    }
    public void clear() {
        if ( items != null && items.size() != 0 ) {
            items.clear();
        }
        items = new ArrayList<UserResource>();
    }

    // flg == 1: "resource" is a single object, otherwise an array of objects
    public void parse(JSONObject obj , int flg) {
        // Only JSONException is caught. A missing key stops the loop, and entries already added
        // remain in items.
        try {
            JSONObject j = obj.getJSONObject("root");
            JSONArray lst;
            if ( flg == 1 ) {
                lst = null;
                j = j.getJSONObject("resource");
            } else {
                lst = j.getJSONArray("resource");
                j = null;
            }
            // max is 1 for the single-object form, so the loop body runs once with tmp set to that
            // object.
            int max = flg == 1 ? 1 : lst.length();
            JSONObject tmp = null;
            String[] splits = null;
            for ( int i = 0; i < max; i ++ ) {
                items.add(new UserResource());
                UserResource item = items.get(items.size() - 1);
                if ( flg != 1 ) {
                    tmp = lst.getJSONObject(i);
                } else {
                    tmp = j;
                }
                item.usersId = tmp.getString("users_id");
                Object stampsObj = tmp.get("stamp");
                // An empty string marks an absent list. Otherwise the value is read as an object
                // whose "resource" entry is printed, stripped of brackets and split on commas, so
                // [3,5] becomes {"3","5"} and a single 7 becomes {"7"}.
                if ( ! stampsObj.equals("") ) {
                    splits = String.valueOf(((JSONObject) stampsObj).get("resource")).replaceAll("[\\[\\]]","").split(",");
                    // Stamps and tickets stay null when their list is empty, whereas news, coupons
                    // and timelines get empty sets.
                    item.stamps = new HashSet<String>(Arrays.asList(splits));
                }
                Object newsObj = tmp.get("news");
                if ( ! newsObj.equals("") ) {
                    splits = String.valueOf(((JSONObject) newsObj).get("resource")).replaceAll("[\\[\\]]","").split(",");
                    item.news = new HashSet<String>(Arrays.asList(splits));
                    // The shared unread set is replaced for each item, so with several resources
                    // the last one's news ids remain.
                    RootActivityImpl.userInfo.unreadNewsIds = new HashSet<String>(Arrays.asList(splits));
                } else {
                    RootActivityImpl.userInfo.unreadNewsIds = new HashSet<String>();
                    item.news = new HashSet<String>();
                }
                Object couponObj = tmp.get("coupon");
                if ( ! couponObj.equals("") ) {
                    splits = String.valueOf(((JSONObject) couponObj).get("resource")).replaceAll("[\\[\\]]","").split(",");
                    item.coupons = new HashSet<String>(Arrays.asList(splits));
                    RootActivityImpl.userInfo.unreadCouponIds = new HashSet<String>(Arrays.asList(splits));
                } else {
                    RootActivityImpl.userInfo.unreadCouponIds = new HashSet<String>();
                    item.coupons = new HashSet<String>();
                }
                Object timelineObj = tmp.get("timeline");
                if ( ! timelineObj.equals("") ) {
                    splits = String.valueOf(((JSONObject) timelineObj).get("resource")).replaceAll("[\\[\\]]","").split(",");
                    item.timelines = new HashSet<String>(Arrays.asList(splits));
                    RootActivityImpl.userInfo.unreadTimelineIds = new HashSet<String>(Arrays.asList(splits));
                } else {
                    RootActivityImpl.userInfo.unreadTimelineIds = new HashSet<String>();
                    item.timelines = new HashSet<String>();
                }
                Object ticketObj = tmp.get("ticket");
                if ( ! ticketObj.equals("") ) {
                    splits = String.valueOf(((JSONObject) ticketObj).get("resource")).replaceAll("[\\[\\]]","").split(",");
                    item.tickets = new HashSet<String>(Arrays.asList(splits));
                }
            }
        } catch ( JSONException e ) {
        }
    }

    /**
     * Checks every item, so the last match wins; returns null when none matches.
     */
    public UserResource findByUsersId ( String usersId ) {
        UserResource ret = null;
        for ( UserResource item : items ) {
            if ( item.getUsersId().equals(usersId) ) {
                ret = item;
            }
        }
        return ret;
    }

    public String getUsersId() {
        return usersId;
    }
}
