/*
 * Collects shop records from parsed resource events and exposes one of them through its own
 * getters. Each "shops" start tag appends an empty ShopInfo2 to the shops list, and text events
 * under "shops" fill whichever entry was appended last. commitLastShop then copies that last
 * entry's fields into this instance and removes it from the list, so the getters report the
 * committed shop. A start event must come before its text events, or the text is dropped;
 * reverseShops and clearShops reorder or empty the list afterwards.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.copro.xml.ResourceXmlParser;

public class ShopInfo2 extends ResourceXmlParser {
    private String dataName = "ShopInfoData";
    private boolean initialized = false;
    private String currentTag;

    private int id = 0;
    private String name = "";
    private String explain = "";
    private String zip = "";
    private String address = "";
    private String tel = "";
    private String openHours = "";
    private String holiday = "";
    private String url = "";
    private String email = "";
    private String lineId = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String imageId = "";
    private String topImageLink = "";
    private float latitude = 0;
    private float longitude = 0;

    private JSONObject extension = null;

    /**
     * Each entry is itself a ShopInfo2 used only as a field holder; an entry's own shops list is
     * left empty.
     */
    private ArrayList<ShopInfo2> shops = new ArrayList<>();

    /**
     * The old list is cleared before being replaced, so a list obtained earlier from getShops also
     * becomes empty.
     */
    public void clearShops() {
        if (shops != null) {
            if (shops.size() != 0) {
                shops.clear();
            }
        }
        shops = null;
        shops = new ArrayList<>();
    }

    @Override
    protected void onResourceStart(String tag) {
        if (tag.equals("shops")) {
            shops.add(new ShopInfo2());
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        this.currentTag = tag;
        if (tag.equals("shops")) {
            // Text that arrives before any "shops" start has no entry to fill and is discarded.
            if (shops.size() <= 0) {
                return;
            }
            ShopInfo2 shop = shops.get(shops.size() - 1);
            if (key.equals("id")) {
                // Integer.valueOf is not guarded here, so a non-numeric id throws
                // NumberFormatException out of this callback; the same holds for latitude and
                // longitude below.
                shop.id = Integer.valueOf(value);
            }
            else if (key.equals("shop_name")) {
                shop.name = value;
            }
            else if (key.equals("shop_url")) {
                shop.url = value;
            }
            else if (key.equals("shop_zip")) {
                shop.zip = value;
            }
            else if (key.equals("shop_email")) {
                shop.email = value;
            }
            else if (key.equals("shop_address")) {
                shop.address = value;
            }
            else if (key.equals("shop_tel")) {
                shop.tel = value;
            }
            else if (key.equals("shop_open_hours")) {
                shop.openHours = value;
            }
            else if (key.equals("shop_holiday")) {
                shop.holiday = value;
            }
            else if (key.equals("shop_blog_url")) {
                shop.blogUrl = value;
            }
            else if (key.equals("shop_line_id")) {
                shop.lineId = value;
            }
            else if (key.equals("shop_twitter_url")) {
                shop.twitterUrl = value;
            }
            else if (key.equals("shop_facebook_url")) {
                shop.facebookUrl = value;
            }
            else if (key.equals("shop_explain")) {
                shop.explain = value;
            }
            else if (key.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            }
            else if (key.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            }
            else if (key.equals("image_id")) {
                shop.imageId = value;
            }
            else if (key.equals("top_image_link")) {
                shop.topImageLink = value;
            }
            else if (key.equals("shop_extension") && (value != null && value.length() > 0)) {
                try {
                    shop.extension = new JSONObject(value);
                } catch (JSONException e) {}
            }

        }
    }

    /**
     * The list must be non-empty, otherwise get(-1) throws IndexOutOfBoundsException.
     */
    public void commitLastShop() {
        ShopInfo2 shop = shops.get(shops.size() - 1);

        id = shop.id;
        name = shop.name;
        explain = shop.explain;
        zip = shop.zip;
        address = shop.address;
        tel = shop.tel;
        openHours = shop.openHours;
        holiday = shop.holiday;
        url = shop.url;
        email = shop.email;
        lineId = shop.lineId;
        twitterUrl = shop.twitterUrl;
        facebookUrl = shop.facebookUrl;
        blogUrl = shop.blogUrl;
        imageId = shop.imageId;
        topImageLink = shop.topImageLink;
        latitude = shop.latitude;
        longitude = shop.longitude;

        // Removing the copied entry means a second call commits the one before it: with [A, B, C]
        // the first call copies C and leaves [A, B], and the next call copies B.
        shops.remove(shop);
    }

    /**
     * No end handling is needed because the next "shops" start opens a fresh entry.
     */
    @Override
    protected void onResourceEnd(String tag) {
    }

    /**
     * Lists with fewer than two entries are already in their reversed order and are left as they
     * are.
     */
    public void reverseShops() {
        if (shops.size() < 2) {
            return;
        }
        ArrayList<ShopInfo2> reversedShops = new ArrayList<>();
        // Starting the iterator at size() and walking backwards turns [A, B, C] into [C, B, A].
        ListIterator<ShopInfo2> iter = shops.listIterator(shops.size());
        while (iter.hasPrevious()) {
            reversedShops.add(iter.previous());
        }
        // Clearing the old list empties any reference obtained earlier from getShops, and the
        // reversed copy takes its place.
        shops.clear();
        shops = null;
        shops = reversedShops;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExplain() {
        return explain;
    }

    public String getZip() {
        return zip;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getOpenHours() {
        return openHours;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getLineId() {
        return lineId;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTopImageLink(){
        return topImageLink;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
    
    /**
     * The live list is returned, not a copy; clearShops and reverseShops swap in a new list, so
     * callers should fetch it again after calling them.
     */
    public ArrayList<ShopInfo2> getShops() {
        return shops;
    }
}
