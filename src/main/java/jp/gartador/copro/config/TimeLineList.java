/*
 * Builds timeline entries from parser callbacks and prepares them for display. Each "root" start
 * appends a TimeLineItem and makes it currentItem, and every text callback writes into currentItem
 * by key, whatever the element. removeHidden filters the list. prepareItems swaps any existing
 * install-message item for a fresh one dated at the app's first install time, then sorts so the
 * item carrying the install text comes first and the rest follow by ascending reserveDate. The
 * Context supplies that text from resources and the package info, and the text is read again on
 * every comparison.
 */
package jp.gartador.copro.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.common.method.AppUtils;

public class TimeLineList extends jp.gartador.copro.xml.ResourceXmlParser {

    private final String dataTag = "TimeLineDataList";
    private ArrayList<TimeLineItem> items;
    /**
     * Points at the item added by the latest "root" start; text that arrives before any such start
     * finds it null and throws NullPointerException.
     */
    private TimeLineItem currentItem;
    private Context context;
    public TimeLineList(Context context){
        this.items = new ArrayList<TimeLineItem>();
        this.context = context;
    }

    public class TimeLineItem{
        private int id;
        private String content;
        private Date reserveDate;
        private int image1Id;
        private int image2Id;
        private int image3Id;
        private int image4Id;
        private String author;
        public TimeLineItem(){

        }

        public int getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public Date getReserveDate() {
            return reserveDate;
        }

        public int getImage1Id() {
            return image1Id;
        }

        public int getImage2Id() {
            return image2Id;
        }

        public int getImage3Id() {
            return image3Id;
        }

        public int getImage4Id() {
            return image4Id;
        }

        public String getAuthor() {
            return author;
        }
    }

    /**
     * Empties the list object that getItems returned earlier, then replaces the field with a fresh
     * list.
     */
    public void clearItems(){
        if(items != null){
            if(items.size() != 0){
                items.clear();
            }
        }
        items = new ArrayList<TimeLineItem>();
    }

    @Override
    protected void onResourceStart(String currentElement) {
        if(currentElement.equals("root")){
            TimeLineItem item = new TimeLineItem();
            items.add(item);
            this.currentItem = items.get(items.size() - 1);
        }
    }

    @Override
    protected void onText(String currentElement, String relationPath, String text) {
        // Null keys or null text are ignored; values under keys that match no branch below are
        // dropped.
        if(relationPath == null){
            return;
        }
        if(text == null){
            return;
        }

        if(relationPath.equals("id")){
            // The id and image fields go through Integer.valueOf, so non-numeric text throws
            // NumberFormatException.
            currentItem.id = Integer.valueOf(text);
        }else if(relationPath.equals("content")){
            currentItem.content = text;
        }else if(relationPath.equals("author")){
            currentItem.author = text;
        }else if(relationPath.equals("reserve_date")){

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date reserve_date = null;
            try {
                // Expects year-month-day text separated by dashes.
                reserve_date = format.parse(text);
            } catch (ParseException e) {
                // A date that cannot be parsed drops the whole item. currentItem still refers to
                // that item, so later fields of the same record fill an item that is no longer in
                // the list.
                items.remove(currentItem);
                return;
            }

            SimpleDateFormat formatter;

            // The default locale string picks the pattern: "ja_JP" contains "ja" and gives
            // yyyy-MM-dd, "th_TH" gives dd-MM-yyyy, and "en_US" falls through to MM-dd-yyyy.
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                formatter = new SimpleDateFormat("yyyy-MM-dd");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                formatter = new SimpleDateFormat("dd-MM-yyyy");
            }else{
                formatter = new SimpleDateFormat("MM-dd-yyyy");
            }
            String reserve_date_str = formatter.format(reserve_date);

            // These branch tests must match the ones above, because the string is parsed back with
            // the pattern it was formatted with; mismatched patterns would swap day and month.
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                currentItem.reserveDate = AppUtils.parseDate(reserve_date_str,"yyyy-MM-dd");
            }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                currentItem.reserveDate = AppUtils.parseDate(reserve_date_str,"dd-MM-yyyy");
            }else{
                currentItem.reserveDate = AppUtils.parseDate(reserve_date_str,"MM-dd-yyyy");
            }
        }else if(relationPath.equals("image1_id")){
            currentItem.image1Id = Integer.valueOf(text);
        }else if(relationPath.equals("image2_id")){
            currentItem.image2Id = Integer.valueOf(text);
        }else if(relationPath.equals("image3_id")){
            currentItem.image3Id = Integer.valueOf(text);
        }else if(relationPath.equals("image4_id")){
            currentItem.image4Id = Integer.valueOf(text);
        }

    }

    /**
     * Drops items whose image1Id is -1, then empties the list object that getItems returned
     * earlier.
     */
    public void removeHidden(){
        ArrayList<TimeLineItem> newItems = new ArrayList<TimeLineItem>();
        for(TimeLineItem item : items){
            if(item.image1Id == -1){
                continue;
            }
            newItems.add(item);
        }
        items.clear();
        items = newItems;
    }

    /**
     * addInstallItem runs on every call, even for an empty list, so the list always ends up
     * holding the install item; sorting is skipped only when that item is the only one.
     */
    public void prepareItems(){
        if(items == null){
            items = new ArrayList<TimeLineItem>();
        }
        addInstallItem();
        if(items.size() > 1){
            TimeLineComparator comparator = new TimeLineComparator(items);
            Collections.sort(items,comparator);
        }
    }

    public ArrayList<TimeLineItem> getItems() {
        return items;
    }

    private void addInstallItem(){
        // Stays empty when context is null.
        String tl_install_content = "";

        if(context != null){
            tl_install_content = context.getResources().getString(R.string.timeline_install_txt);
        }

        for(TimeLineItem item : items){
            // An item is removed only when its content equals one of these fixed texts, never by
            // comparison with the resource string read above.
            if(item.content.equals("インストールありがとうございました。タイムラインの使い方についてはこちら") || item.content.equals("Thank you for installation. Click here for the detail on how to use the Timeline")|| item.content.equals("Cảm ơn đã cài đặt. Cách sử dụng Timeline tham khảo tại đây.") || item.content.equals("感謝安裝。你能點擊這裡看時間線的用法") || item.content.equals("ขอบคุณสำหรับการติดตั้ง!\nกดที่นี่เพื่อดูวิธีการใช้ไทม์ไลน์")) {
                //インストール時のタイムラインを削除する
                items.remove(item);
                // Stopping after the first removal avoids the ConcurrentModificationException that
                // a for-each loop would raise on a list it just changed, and it means at most one
                // item is removed per call.
                break;
            }
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // インストール日時のアイテムを作り、末尾に追加
        TimeLineItem mInstall = new TimeLineItem();
        mInstall.id = 0;
        // firstInstallTime is milliseconds since the epoch, so the item is dated at the moment the
        // package was first installed.
        mInstall.reserveDate = new Date(packageInfo.firstInstallTime);
        mInstall.content = tl_install_content;
        mInstall.image1Id = 0;
        mInstall.image2Id = 0;
        mInstall.image3Id = 0;
        mInstall.image4Id = 0;
        // The item is appended last; the comparator then moves it to the front because its content
        // is the install text.
        mInstall.author = "user";
        items.add(mInstall);

    }

    class TimeLineComparator implements Comparator {
        ArrayList<TimeLineItem> items;
        public TimeLineComparator(ArrayList<TimeLineItem> list){
            this.items = list;
        }

        public int compareItems(TimeLineItem i1,TimeLineItem i2){
            // インストール時のアイテムを先頭に、それ以外は日付の昇順
            String tl_install_content = "";

            if(context != null){
                tl_install_content = context.getResources().getString(R.string.timeline_install_txt);
            }


            // When context is null the install text is "", so any items with empty content sort
            // first; two items that both carry the install text fall through to date order.
            if (i1.content.equals(tl_install_content) && !i2.content.equals(tl_install_content)){
                return -1;
            }else if(i2.content.equals(tl_install_content) && !i1.content.equals(tl_install_content)){
                return 1;
            }

            // Every item needs non-null content and a non-null reserveDate here, or the comparison
            // throws NullPointerException.
            return i1.reserveDate.compareTo(i2.reserveDate);
        }

        @Override
        public int compare(Object o, Object o1) {
            TimeLineItem i1 = (TimeLineItem) o;
            TimeLineItem i2 = (TimeLineItem) o1;

            return compareItems(i1,i2);
        }
    }
}
