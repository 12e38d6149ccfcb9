/*
 * Builds a menu catalog grouped under root categories from parsed resource events. Text under
 * "root" records the root id, name, sort order and image id; each "menu" start appends an empty
 * MenuItem2 under the current root name, and later "menu" text fills that item. At a "root" end,
 * the sort order and name are stored against the root id and the current-root state is cleared.
 * getRootName and getMenus turn a position in rootIds into an id, then a name, then that name's
 * menu list; reset empties everything, and sortRoots builds an id map ordered by sort order.
 */
package jp.gartador.copro.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.gartador.copro.xml.ResourceXmlParser;

@SuppressWarnings("rawtypes")
public class ShopMenu extends ResourceXmlParser {
    private String dataName = "ShopMenuDataList";

    /**
     * Ids are kept in arrival order, and list positions are what getRootName and getMenus take.
     * rootImageIds is filled separately, so its positions line up with rootIds only when every
     * root supplies exactly one image_id.
     */
    private ArrayList<Integer> rootIds = new ArrayList<>();
    private ArrayList<Integer> rootImageIds = new ArrayList<>();

    // HashMap : "key=rootId, value=sortOrder"
    private HashMap<Integer, Integer> rootSortOrders = new HashMap<>();
    // TreeMap : "key=rootId, value=sortOrder", ordered by sortOrder
    private TreeMap<Integer, Integer> sortedRootIds = new TreeMap<>();
    // HashMap : "key=rootId, value=rootName"
    private HashMap<Integer, String> rootNames = new HashMap<>();
    // HashMap : "key=rootName, value=menus"
    private HashMap<String, ArrayList<MenuItem2>> menusByRoot = new HashMap<>();

    /**
     * These hold the root currently being parsed; -1 and null mean no root is open, and they are
     * cleared at each "root" end.
     */
    private int currentRootId = -1;
    private int currentSortOrder = -1;
    private String currentRootName = null;

    /**
     * A position at or past the end gives "", and a negative position throws. A root whose end
     * event has not yet been seen has no name stored, so the result is null.
     */
    public String getRootName(int position) {
        if (rootIds.size() <= position) {
            return "";
        }
        int id = rootIds.get(position);
        return rootNames.get(id);
    }

    /**
     * Every menu list and map is cleared before being replaced, so lists handed out earlier by
     * getMenus or getRootIds become empty. The current-root fields are not touched here.
     */
    public void reset() {
        if (menusByRoot != null) {
            Iterator<String> ids = menusByRoot.keySet().iterator();
            while (ids.hasNext()) {
                String id = ids.next();
                ArrayList<MenuItem2> menus = menusByRoot.get(id);
                if (menus != null) {
                    if (menus.size() != 0) {
                        menus.clear();
                    }
                }
            }
            menusByRoot.clear();
        }
        menusByRoot = null;
        menusByRoot = new HashMap<>();
        if (rootSortOrders != null) {
            rootSortOrders.clear();
        }
        rootSortOrders = null;
        rootSortOrders = new HashMap<>();
        if (sortedRootIds != null) {
            sortedRootIds.clear();
        }
        sortedRootIds = null;
        sortedRootIds = new TreeMap<>();
        if (rootNames != null) {
            rootNames.clear();
        }
        rootNames = null;
        rootNames = new HashMap<>();
        if (rootIds != null) {
            rootIds.clear();
        }
        rootIds = null;
        rootIds = new ArrayList<>();
        if (rootImageIds != null) {
            rootImageIds.clear();
        }
        rootImageIds = null;
        rootImageIds = new ArrayList<>();

    }

    @Override
    protected void onResourceStart(String tag) {
        if (tag.equals("menu")) {
            // Menus are keyed by the current root name, so that name must arrive before the root's
            // menu elements. A menu seen while no root is open goes under the null key, which
            // HashMap allows.
            if (!menusByRoot.containsKey(currentRootName)) {
                menusByRoot.put(currentRootName, new ArrayList<MenuItem2>());
            }
            menusByRoot.get(currentRootName).add(new MenuItem2());
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        // Every exception in this body is swallowed, so a bad number or a missing menu list skips
        // only the key being handled.
        try {

            if (tag.equals("root")) {
                if (key.equals("id")) {
                    currentRootId = Integer.valueOf(value);
                    rootIds.add(Integer.valueOf(value));
                }
                else if (key.equals("name")) {
                    currentRootName = value;
                    if (menusByRoot == null) {
                        menusByRoot = new HashMap<>();
                    }
                    // A fresh list replaces any earlier one under the same name, so two roots that
                    // share a name end up with only the later root's menus.
                    menusByRoot.put(currentRootName, new ArrayList<MenuItem2>());
                }
                else if (key.equals("sort_order")) {
                    currentSortOrder = Integer.valueOf(value);
                }
                else if (key.equals("image_id")) {
                    rootImageIds.add(Integer.valueOf(value));
                }
            }
            else if (tag.equals("menu")) {
                // With no list under the current name, menus is null; the NullPointerException is
                // caught above and the text is dropped.
                ArrayList<MenuItem2> menus = menusByRoot.get(currentRootName);
                if (menus.size() == 0) {
                    return;
                }
                MenuItem2 item = menus.get(menus.size() - 1);
                if (key.equals("id")) {

                    item.id = Integer.valueOf(value);
                }
                else if (key.equals("image_id")) {
                    item.imageId = Integer.valueOf(value);
                }
                else if (key.equals("content")) {
                    item.content = value;
                }
                else if (key.equals("sub_comment")) {
                    item.subComment = value;
                }
                else if (key.equals("detail_image_id")) {
                    item.detailImageId = Integer.valueOf(value);
                    // Any detail_* key sets hasDetail, so a single detail field, even an empty
                    // one, marks the item as having detail.
                    item.hasDetail = true;
                }
                else if (key.equals("detail_title")) {
                    item.hasDetail = true;
                    item.detailTitle = value;
                }
                else if (key.equals("detail_content")) {
                    item.hasDetail = true;
                    item.detailContent = value;
                }
                else if (key.equals("detail_sub_comment")) {
                    item.hasDetail = true;
                    item.detailSubComment = value;
                }
                else if (key.equals("sort_order")) {
                    item.sortOrder = value;
                }
                else if (key.equals("delete_flag")) {
                    // Every value other than "0" counts as deleted, for example "1" or "2".
                    item.deleted = !value.equals("0");
                }
                else if (key.equals("target")) {
                    item.target = value;
                }
                else if (key.equals("target_url")) {
                    item.targetUrl = value;
                }
                else if (key.equals("phone_numbers")) {
                    item.phoneNumbers = value;
                }
                else if (key.equals("shop_names")) {
                    item.shopNames = value;
                }
            }
        } catch (Exception e) {}
    }

    public ArrayList<Integer> getRootIds() {
        return rootIds;
    }

    /**
     * The argument is a position in rootIds, not a root id. Out of range gives a new empty list
     * that is not connected to this object; in range it can give null if the root's name was never
     * stored.
     */
    public ArrayList<MenuItem2> getMenus(int rootIntId) {
        if (rootIds.size() <= rootIntId) {
            return new ArrayList<>();
        }
        int idInt = rootIds.get(rootIntId);
        String id = rootNames.get(idInt);
        return menusByRoot.get(id);
    }

    @Override
    protected void onResourceEnd(String tag) {
        if (tag.equals("root")) {
            // Only roots that supplied an id are stored. A root without sort_order is stored with
            // -1.
            if (currentRootId != -1) {
                rootSortOrders.put(currentRootId, currentSortOrder);
                rootNames.put(currentRootId, currentRootName);
                // Set -1
                currentRootId = -1;
                currentSortOrder = -1;
                currentRootName = null;
            }
        }
    }


    /**
     * Non-static inner class whose fields are filled only by ShopMenu.onText. detailImageId
     * defaults to 0 and id defaults to -1 when the keys are absent.
     */
    public class MenuItem2 {
        private int id = -1;
        private int imageId = 0;
        private String content = "";
        private String subComment = "";
        private boolean hasDetail = false;
        private int detailImageId;
        private String detailTitle = "";
        private String detailContent = "";
        private String detailSubComment = "";
        private String target = "";
        private String targetUrl = "";
        private String sortOrder;
        private boolean deleted;
        private String phoneNumbers = "";
        private String shopNames = "";

        public int getId() {
            return id;
        }

        public int getImageId() {
            return imageId;
        }

        public String getContent() {
            return content;
        }

        public String getSubComment() {
            return subComment;
        }

        public boolean hasDetail() {
            return hasDetail;
        }

        public int getDetailImageId() {
            return detailImageId;
        }

        public String getDetailTitle() {
            return detailTitle;
        }

        public String getDetailContent() {
            return detailContent;
        }

        public String getDetailSubComment() {
            return detailSubComment;
        }

        public String getTarget() {
            return target;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getPhoneNumbers() {
            return phoneNumbers;
        }

        public String getShopNames() {
            return shopNames;
        }
    }


    public ArrayList<Integer> getRootImageIds() {
        return rootImageIds;
    }

    @SuppressWarnings("unchecked")
    public void sortRoots() {
        // Sort by rootSortOrders
        SortOrderComparator c = new SortOrderComparator(rootSortOrders);
        // The comparator orders root ids by their sort order rather than by id. For example, sort
        // orders {5:2, 7:1} iterate as 7 then 5. Root ends must already have been handled so that
        // rootSortOrders is filled.
        sortedRootIds = new TreeMap<>(c);
        sortedRootIds.putAll(rootSortOrders);
    }
    private class SortOrderComparator implements Comparator {

        Map<Integer, Integer> sortOrders;

        public SortOrderComparator(Map<Integer, Integer> sortOrders) {
            this.sortOrders = sortOrders;
        }

        public int compareValues(Integer arg0, Integer arg1) {
            // Both ids must be keys of sortOrders, or unboxing a null value throws
            // NullPointerException; putAll from the same map guarantees this.
            return (sortOrders.get(arg0) >= sortOrders.get(arg1)) ? 1 : -1;
        }

        @Override
        public int compare(Object obj0, Object obj1) {
            return compareValues((Integer) obj0, (Integer) obj1);
        }
    }
}
