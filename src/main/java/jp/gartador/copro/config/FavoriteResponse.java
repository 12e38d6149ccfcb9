/*
 * Collects favourite shop records from a parsed response. Each "root" start appends a new
 * ShopRecord and makes it current, and the id, shops_id and shop_name fields fill that record.
 * Every shops_id is also appended to a separate id list. clear resets both lists and runs from the
 * constructor, so neither list is ever null after construction.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;

import jp.gartador.copro.xml.ResourceXmlParser;

public class FavoriteResponse extends ResourceXmlParser {

    // お気に入り店舗
    private ArrayList<ShopRecord> shops = null;
    private ArrayList<Integer> shopIds = null;

    // XMLデータタグ
    public String dataTag = "ReserveData";

    /**
     * Points at the last record appended; onText writes into it, so a field that arrives before
     * any "root" start throws NullPointerException.
     */
    private FavoriteResponse.ShopRecord current;

    public FavoriteResponse() {
        this.clear(); // データ初期化
    }

    public void clear() {
        if(this.shops != null && this.shops.size() != 0) {
            this.shops.clear();
        }
        // Returned lists are emptied by the clear calls above and then replaced, so callers must
        // fetch the lists again after clearing.
        this.shops = new ArrayList<FavoriteResponse.ShopRecord>();
        if(this.shopIds != null && this.shopIds.size() != 0) {
            this.shopIds.clear();
        }
        this.shopIds = new ArrayList<Integer>();
    }

    @Override
    protected void onResourceStart(String name) {
        if(name.equals("root")) {
            this.shops.add(new ShopRecord());
            this.current = this.shops.get(this.shops.size() - 1);
        }
    }

    @Override
    protected void onText(String tag, String name, String text) {
        // Fields are matched by name only, whatever their parent tag.
        if(name.equals("id")) {
            this.current.id = Integer.valueOf(text);
        } else if(name.equals("shops_id")) {
            this.current.shopsId = Integer.valueOf(text);
            // Ids are kept in arrival order, and repeated ids are kept; a non-numeric value throws
            // NumberFormatException before anything is added.
            this.shopIds.add(Integer.valueOf(text));
        } else if(name.equals("shop_name")) {
            this.current.shopName = text;
        }
    }

    public ArrayList<ShopRecord> getShops() {
        return this.shops;
    }

    public ArrayList<Integer> getShopIds() {
        return this.shopIds;
    }

    public class ShopRecord {
        public int getShopsId() {
            return shopsId;
        }
        private int id;     // お気に入り店舗ID
        private int shopsId; // 店舗ID
        private String shopName;    // 店舗名
    }
}
