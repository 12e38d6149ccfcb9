/*
 * Parses coupon XML into two lists: "coupons" elements build CouponMaster entries and "root"
 * elements build Coupon entries. Each date field is read with the server pattern, rewritten in a
 * pattern chosen by the device locale, and parsed back through AppUtils.parseDate. When a "root"
 * element ends, the coupon receives a copy of the master whose id equals its coupons_id, gets an
 * expiry of creation time plus the master's term in months, and is checked for expiry. A master is
 * linked only if it was parsed before the coupon that refers to it. After parsing, callers prune
 * and order the lists with the dedupe, removal, sort and filter methods.
 */
package jp.gartador.copro.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;

public class CouponData extends ResourceXmlParser {

    // 各 XML タグ
    private String listTag = "CouponDataList";
    /**
     * Set to 1 when a master starts and to 2 when a coupon starts; onResourceEnd links a master
     * only in state 2 and then resets the state to 0.
     */
    private int parseState;

    // クーポンマスタ
    private ArrayList<CouponMaster> masters = new ArrayList<CouponMaster>();
    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();

    public CouponData() {
    }

    // クーポン一覧を初期化する
    public void clearCoupons()
    {
        if(coupons != null && coupons.size() != 0)
        {
            coupons.clear();
        }
        // Replacing the list means a list returned earlier by getCoupons is emptied and no longer
        // updated.
        coupons = new ArrayList<Coupon>();
    }

    @Override
    protected void onResourceStart(String name) {
        if(name.equals("coupons")) {
            this.parseState = 1;
            this.masters.add(new CouponMaster());
        } else if(name.equals("root")) {
            this.parseState = 2;
            this.coupons.add(new Coupon());
        }
    }

    @Override
    protected void onText(String tag, String name, String value) {
        // date, format and formatted are filled only for the five date fields below; for every
        // other field they stay null.
        Date date = null;

        String format = null;
        // 端末ロケールの書式に変換した日付文字列
        String formatted = null;
        if(   name.equals("reserve_date")
                ||name.equals("expiration_date_start")
                ||name.equals("expiration_date_end")
                ||name.equals("created")
                ||name.equals("current_time")) {
            // SimpleDateFormat 構文で日付を解析する
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                // A value that does not parse leaves date null, so formatted becomes "" and that
                // empty string is what AppUtils.parseDate receives.
                date = sdf.parse(value);
            }
            catch(ParseException ex)
            {
            }

            // Chooses the display pattern from Locale.toString(): a string containing "ja", or
            // exactly "zh_TW" or "yo", keeps year-first. A string containing "th" or "vi" puts the
            // day first, and every other locale, such as "en_US", puts the month first.
            if(Locale.getDefault().toString().contains("ja")
                    ||Locale.getDefault().toString().equals("zh_TW")
                    ||Locale.getDefault().toString().equals("yo"))
            {
                format = "yyyy-MM-dd HH:mm:ss";
            }
            else if(Locale.getDefault().toString().contains("th")
                    ||Locale.getDefault().toString().contains("vi"))
            {
                format = "dd-MM-yyyy HH:mm:ss";
            }
            else
            {
                format = "MM-dd-yyyy HH:mm:ss";
            }
            SimpleDateFormat sdfm = new SimpleDateFormat(format);
            // formatted is the same instant rewritten in the chosen pattern; the fields below
            // parse it back with that same pattern.
            formatted = (date != null) ? sdfm.format(date) : "";
        }

        if(tag.equals("coupons")) {
            // Master text that arrives before any "coupons" start is dropped.
            if(this.masters.size() <= 0) return;
            CouponMaster cm = this.masters.get(this.masters.size() - 1);
            if(name.equals("category")) {
                if(value.equals("normal")) cm.type = CouponType.COUPON_NORMAL;
                else if(value.equals("birthday")) cm.type = CouponType.COUPON_BIRTH;
                else if(value.equals("sales")) cm.type = CouponType.COUPON_PROMOTION;
                else if(value.equals("expiry")) cm.type = CouponType.COUPON_STAMP;
                else if(value.equals("download")) cm.type = CouponType.COUPON_INSTALL;
                else if(value.equals("introduce")) cm.type = CouponType.COUPON_INTRODUCE;
                else return;
            } else if(name.equals("stamp_rank")) {
                // An empty rank is stored as "regular", which removeDuplicateMasters treats as an
                // ordinary rank and never deduplicates.
                if(value != null && value.length() != 0 && !value.equals("")) {
                    cm.stampRank = value;
                } else {
                    cm.stampRank = "regular";
                }
            } else if(name.equals("id")) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, and onText
                // does not catch it.
                cm.id = Integer.valueOf(value);
            } else if(name.equals("reserve_date")) {
                cm.reserveDate = AppUtils.parseDate(formatted,format);
            } else if(name.equals("expiration_date_start")) {
                // An empty start date leaves expirationStart as it was, null for a new master;
                // filterCoupons later tests that null.
                if(value.isEmpty() || value.equals("")) {
                    // 空の場合は設定しない
                } else {
                    cm.expirationStart = AppUtils.parseDate(formatted,format);
                }
            } else if(name.equals("expiration_date_end")) {
                if(value.isEmpty() || value.equals("")) {
                    // A null end date means "no end date" to markExpired, which then decides by
                    // expirationStart alone.
                    cm.expirationEnd = null;
                } else {
                    cm.expirationEnd = AppUtils.parseDate(formatted, format);
                }
            } else if(name.equals("expiration_term")) {
                cm.expirationTerm = value;
            } else if(name.equals("title")) {
                cm.title = value;
            } else if(name.equals("image_id")) {
                // An empty image_id keeps the default 0.
                if(value != null && !value.equals("")) cm.imageId = Integer.valueOf(value);
            } else if(name.equals("content")) {
                cm.content = value;
            } else if(name.equals("requirement")) {
                cm.requirement = value;
            } else if(name.equals("attention")) {
                cm.attention = value;
            } else if(name.equals("created")) {
                cm.created = AppUtils.parseDate(formatted, format);
            }
        } else if(tag.equals("root")) {
            // Coupon text that arrives before any "root" start is dropped.
            if(this.coupons.size() <= 0) return;
            Coupon c = this.coupons.get(this.coupons.size() - 1);
            if(name.equals("id"))
            {
                c.id = Integer.valueOf(value);
            }
            if(name.equals("coupons_id")) {
                c.couponsId = Integer.valueOf(value);
            } else if(name.equals("created")) {
                // The pattern is chosen again here with the same locale rules, so createdLocal and
                // createdDate both parse formatted with the pattern used to build it.
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
                    c.createdLocal = AppUtils.parseDate(formatted, "yyyy-MM-dd HH:mm:ss");
                    format = "yyyy-MM-dd HH:mm:ss";
                }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    c.createdLocal = AppUtils.parseDate(formatted, "dd-MM-yyyy HH:mm:ss");
                    format = "dd-MM-yyyy HH:mm:ss";
                } else {
                    c.createdLocal = AppUtils.parseDate(formatted, "MM-dd-yyyy HH:mm:ss");
                    format = "MM-dd-yyyy HH:mm:ss";
                }
                c.createdDate = AppUtils.parseDate(formatted,format);
                // The unparsed server text is kept as the key that removeDuplicateCoupons
                // compares.
                c.createdRaw = value;
            }else if(name.equals("scratched_flag")) {
                // Any nonzero flag counts as true; only "0" gives false.
                c.scratched = (Integer.valueOf(value) == 0) ? false : true;
            } else if(name.equals("used_flag")) {
                c.used = (Integer.valueOf(value) == 0) ? false : true;
            } else if(name.equals("current_time")) {
                if(!value.isEmpty() && !value.equals(""))
                {
                   // A server time, when present, replaces the device clock in markExpired.
                   c.currentTime = AppUtils.parseDate(formatted, format);
                }
            }
        }
    }

    // マスタ一覧を初期化する
    public void clearMasters()
    {
        if(masters != null && masters.size() != 0)
        {
            masters.clear();
            masters = null;
        }
        masters = new ArrayList<CouponMaster>();
    }

    @Override
    protected void onResourceEnd(String tag) {
        // Masters are not looked up for a master element; only a coupon end in state 2 triggers
        // linking.
        if(tag.equals("root") && this.parseState == 2) {
            if(this.coupons.size() <= 0) return;
            Coupon c = this.coupons.get(this.coupons.size() - 1);
            // This is a linear search in parse order, and the first master whose id matches wins.
            // Its fields are copied into a new CouponMaster, so later changes to the masters list
            // do not reach the coupon.
            for(CouponMaster cm : this.masters) {
                if(cm.getId() == c.getCouponsId()) {
                    c.master = new CouponMaster();
                    c.master.type = cm.type;
                    c.master.stampRank = cm.stampRank;
                    c.master.id = cm.id;
                    c.master.expirationTerm = cm.expirationTerm;
                    c.master.extra = cm.extra;

                    c.master.title = cm.title;
                    c.master.imageId = cm.imageId;
                    c.master.content = cm.content;
                    c.master.requirement = cm.requirement;
                    c.master.attention = cm.attention;
                    c.master.reserveDate = cm.reserveDate;

                    c.master.expirationStart = cm.expirationStart;
                    c.master.expirationEnd = cm.expirationEnd;

                    break;
                }
            }
            // A coupon with no matching master gets no expiry and no expiry check;
            // removeUsedAndExpired drops every such coupon.
            if(c.master == null) return;
            // 生成日と期限月を比べ、有効期限を算出
            if(c.master.expirationTerm == null) return;
            // Expiry is createdLocal moved forward by expirationTerm calendar months. For example,
            // a term of "3" moves it three months ahead, with Calendar clamping the day to the
            // target month's length. A term of "0" makes expiry equal to createdLocal, which
            // markExpired treats as never expiring. A non-numeric term throws
            // NumberFormatException.
            if(!c.master.expirationTerm.isEmpty() && !c.master.expirationTerm.equals("") && c.createdLocal != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(c.createdLocal);
                cal.add(Calendar.MONTH, Integer.valueOf(c.master.expirationTerm));
                c.expiry = cal.getTime();
            }

            // 失効判定
            markExpired(c);
        }
        this.parseState = 0;
    }

    /**
     * Only lists that hold entries are replaced; an empty list is kept as the same object.
     */
    public void clearAll() {
        // マスタの削除
        if(masters != null && masters.size() != 0)
        {
            masters.clear();
            masters = new ArrayList<CouponMaster>();
        }
        if(coupons != null && coupons.size() != 0)
        {
            coupons.clear();
            coupons = new ArrayList<Coupon>();
        }
    }

    public void removeDuplicateMasters() {
        // 生成日の新しいもの優先で処理するためソートする
        if(this.masters.size() > 1) {
            CouponMasterComparator c = new CouponMasterComparator(this.masters);
            Collections.sort(this.masters, c);
        }

        ArrayList<CouponMaster> cdm = new ArrayList<CouponMaster>();
        // Each flag records that one master of that rank has already been kept. For example, two
        // "bronze" stamp masters leave only the newer one. Masters that are not stamps, and stamps
        // with a rank other than the five groups here, are all kept.
        Boolean none = false, bronze = false, silver = false, gold = false, platinum = false;
        for(CouponMaster cm : this.masters) {
            if(cm.type != CouponType.COUPON_STAMP) {
                cdm.add(cm);
                continue;
            }
            // A null or empty rank forms its own group, and only its first master is kept.
            if(cm.stampRank == null || cm.stampRank.equals("") || cm.stampRank.length() == 0) {
                if(none) continue;
                none = true;
                cdm.add(cm);
                continue;
            }
            if(cm.stampRank.equals("bronze")) {
                if(bronze) continue;
                bronze = true;
                cdm.add(cm);
                continue;
            } else if(cm.stampRank.equals("silver")) {
                if(silver) continue;
                silver = true;
                cdm.add(cm);
                continue;
            } else if(cm.stampRank.equals("gold")) {
                if(gold) continue;
                gold = true;
                cdm.add(cm);
                continue;
            } else if(cm.stampRank.equals("platinum")) {
                if(platinum) continue;
                platinum = true;
                cdm.add(cm);
                continue;
            }
            cdm.add(cm);
        }
        this.masters.clear();
        this.masters = cdm;
    }

    /**
     * Drops a birthday, stamp, install or introduce coupon whose createdRaw equals that of the
     * coupon just before it in list order, so only neighbours are compared. For example, for A
     * then B with the same createdRaw, B is dropped if it is a stamp coupon, while A is kept
     * whatever its type. displayKey still becomes the skipped coupon's key, so a run of three
     * matching coupons loses the second and the third.
     */
    public void removeDuplicateCoupons() {
        ArrayList<Coupon> cdt = new ArrayList<Coupon>();
        String displayKey = "";
        for(Coupon c : this.coupons) {
            // A null createdRaw sets the key to "", and an empty key never counts as a match.
            if(!displayKey.equals("") && displayKey.equals(c.createdRaw) && c.master != null
                    && (c.master.type == CouponType.COUPON_BIRTH
                    || c.master.type == CouponType.COUPON_STAMP
                    || c.master.type == CouponType.COUPON_INSTALL
                    || c.master.type == CouponType.COUPON_INTRODUCE))   {
                displayKey = c.createdRaw;
                continue;
            }
            displayKey = (c.createdRaw != null) ? c.createdRaw : "";
            cdt.add(c);
        }
        this.coupons.clear();
        this.coupons = cdt;
    }

    public void removeUsedAndExpired() {
        ArrayList<Coupon> cdt = new ArrayList<Coupon>();
        for(Coupon c : this.coupons) {
            // Together with the next line this removes every coupon without a master, every used
            // coupon and every coupon flagged expired by markExpired.
            if(c.master == null && c.used == false) continue;
            if(c.used || c.expired) continue;
            cdt.add(c);
        }
        this.coupons.clear();
        this.coupons = cdt;
    }

    public ArrayList<CouponMaster> getMasters() {
        return masters;
    }

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    /**
     * Values are set from the master's "category" text: normal, sales, birthday, expiry, download
     * and introduce, in the order declared.
     */
    public enum CouponType {
        COUPON_NORMAL,
        COUPON_PROMOTION,
        COUPON_BIRTH,
        COUPON_STAMP,
        COUPON_INSTALL,
        COUPON_INTRODUCE,
    }

    /**
     * An inner class with private fields that CouponData reads and writes directly while parsing
     * and linking.
     */
    public class CouponMaster {
        public CouponType getType() {
            return type;
        }

        public int getId() {
            return id;
        }
        public Date getExpirationStart() {
            return expirationStart;
        }

        public Date getExpirationEnd() {
            return expirationEnd;
        }

        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        public String getContent() {
            return content;
        }

        public String getRequirement() {
            return requirement;
        }

        public String getAttention() {
            return attention;
        }

        // クーポン種別
        private CouponType type;
        /**
         * stampRank stays "" only if no stamp_rank element was parsed. expirationTerm holds a
         * month count as text that onResourceEnd passes to Integer.valueOf.
         */
        private String stampRank = "";     // スタンプランク option
        private String expirationTerm = ""; // 有効期間（月）

        // id
        private int id;

        // 予約日
        private Date reserveDate;

        private String extra = "";

        // クーポン利用期間
        private Date expirationStart; // 有効期間開始
        private Date expirationEnd; // 有効期間終了

        /**
         * The master's creation time is used only by CouponMasterComparator and is not copied when
         * a coupon is linked.
         */
        private Date created; // 作成日

        // 基本項目
        private String title = ""; // タイトル
        private int imageId = 0; // 画像ID
        private String content = ""; // 内容
        private String requirement = ""; // 利用条件
        private String attention = ""; // 注意
    }
    /**
     * Holds one issued coupon together with its own copy of the matching master and the flags used
     * for pruning.
     */
    public class Coupon {
        public int getId() {
            return id;
        }

        public int getCouponsId() {
            return couponsId;
        }

        public CouponMaster getMaster() {
            return master;
        }

        public Date getCreatedLocal() {
            return createdLocal;
        }

        public Date getExpiry() {
            return expiry;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public Date getCurrentTime() {
            return currentTime;
        }

        public boolean isScratched() {
            return scratched;
        }

        // id
        private int id;

        // マスタ参照用ID
        private int couponsId;

        // マスタ参照
        private CouponMaster master;

        // 生成日
        private Date createdLocal;

        // 有効期限
        private Date expiry;
        // 生成日
        private Date createdDate;

        /**
         * The server's unparsed created text, compared for equality in removeDuplicateCoupons.
         */
        private String createdRaw;

        // スクラッチ済か
        private boolean scratched;

        // 使用済みか
        private boolean used;

        // 失効済みか
        private boolean expired;

        // カレントタイム
        private Date currentTime;
    }
    // 失効処理
    private void markExpired(Coupon coupon) {
        // Normal and promotion coupons expire by the master's end date. With no end date, they
        // expire only when there is also no start date. Birthday, stamp, install and introduce
        // coupons expire by the expiry computed from the term.
        if(coupon.master.type != CouponType.COUPON_BIRTH
                && coupon.master.type != CouponType.COUPON_STAMP
                && coupon.master.type != CouponType.COUPON_INSTALL
                && coupon.master.type != CouponType.COUPON_INTRODUCE) {
            // 一般・販促
            if(coupon.master.expirationEnd != null) {
                // 有効期限あり
                Date d = new Date();
                long l = d.getTime();  // クライアントの現在時刻
                // The server time sent with the coupon, when present, replaces the device clock so
                // that expiry does not depend on the phone's time setting.
                if(coupon.getCurrentTime() != null)
                {
                    d = coupon.getCurrentTime(); // サーバーの現在時刻
                    l = d.getTime();
                }

                // The comparison is strict, so an end time equal to the current time does not
                // expire the coupon.
                if(coupon.master.expirationEnd.getTime() < l) {
                    // 失効
                    coupon.expired = true;
                }
            } else {
                // 有効期限なし
                if(coupon.master.expirationStart != null) {
                    // 開始日のみ
                } else {
                    // 開始日なし
                    coupon.expired = true;
                }
            }
        } else {
            // バースデー・スタンプ
            if(coupon.expiry == null) return;

            // 生成日と有効期限が一致すれば永年
            if(coupon.createdLocal.compareTo(coupon.expiry) == 0) return;

            // createdLocal is known to be non-null here, because expiry is only set when
            // createdLocal was present.
            Date d = new Date();
            long l = d.getTime();  // クライアントの現在時刻
            if(coupon.getCurrentTime() != null)
            {
                d = coupon.getCurrentTime(); // サーバーの現在時刻
                l = d.getTime();
            }
            // The comparison is strict, as above, and it uses server time when the coupon carries
            // it.
            if(coupon.expiry.getTime() < l) {
                // 失効
                coupon.expired = true;
            }
        }
    }
    // クーポンの重複を排除するためソートする
    class CouponMasterComparator implements Comparator {
        ArrayList<CouponMaster> items;
        public CouponMasterComparator(ArrayList<CouponMaster> items) {
            super();
            this.items = items;
        }
        /**
         * Comparing c2 with c1 sorts in descending order, so the most recently created master
         * comes first.
         */
        public int compareMasters(CouponMaster c1, CouponMaster c2) {
            return c2.created.compareTo(c1.created);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareMasters((CouponMaster)object1, (CouponMaster)object2);
        }
    }

    class CouponComparator implements Comparator {
        ArrayList<Coupon> items;
        public CouponComparator(ArrayList<Coupon> items) {
            super();
            this.items = items;
        }
        public int compareCoupons(Coupon c1, Coupon c2) {
            // The larger id sorts first, so the newest coupon leads the list.
            return c2.id - c1.id; // 新しい順
        }
        @Override
        public int compare(Object object1, Object object2) {
            return compareCoupons((Coupon)object1, (Coupon)object2);
        }
    }

    // クーポンのソートを行う
    public void sortCoupons() {
        // Lists with fewer than two coupons are left untouched.
        if(this.coupons.size() > 1) {
            CouponComparator c = new CouponComparator(this.coupons);
            Collections.sort(this.coupons, c);
        }
    }

    // クーポンのフィルターを行う
    public void filterCoupons() {

        // Keeps birthday, stamp, install and introduce coupons, and keeps normal or promotion
        // coupons only when they have a start date. Every coupon must have a master here, as after
        // removeUsedAndExpired.
        ArrayList<Coupon> cdt = new ArrayList<Coupon>();
        for(Coupon c : this.coupons) {
            if (c.master.type == CouponType.COUPON_BIRTH
                    || c.master.type == CouponType.COUPON_STAMP
                    || c.master.type == CouponType.COUPON_INSTALL
                    || c.master.type == CouponType.COUPON_INTRODUCE
                    || c.master.expirationStart != null)
            {
                cdt.add(c);
            }else{
                continue;
            }
        }
        this.coupons.clear();
        this.coupons = cdt;
    }

}
