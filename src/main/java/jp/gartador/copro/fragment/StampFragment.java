/*
 * Shows a stamp card: a sheet image whose grid cells are filled, one per author entry in
 * menuStateHolder, each with a date label, plus a header, a user number, a stamp count and an
 * explanation box. setStampSizeLayout turns the sheet name for the user's rank into a grid (cell
 * origins, cell count, image scale, date offsets), and addStamp, updateStampBitmap and clearStamps
 * all read that grid. buildLayout or updateLayoutMode must set topOffset before stamps are placed.
 * onCreateView starts run() on a worker thread, which posts buildLayout and then adds one image
 * and date view per missing cell on the main thread. Stamp images that are not cached yet are
 * fetched through PalletImageManager, and onResult caches each one and swaps it into the matching
 * cells. When the app config enables it, an EchossLayout-based NEC stamping view and the Echoss
 * SDK are set up, and their results come back through onComplete and onResponse.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortadex.echosdk.EchossLayout;
import com.nortadex.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.filestorage.FileStorage;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.BeaconDataList;
import jp.gartador.copro.config.StampCard;
import jp.gartador.copro.fragment.necstamp.NECStampView;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * スタンプカード画面を表示するFragment
 */

public class StampFragment extends AbstractCommonFragment implements Runnable, NECStampView.StampCallback, PalletImageManager.ResultListener {

    /**
     * Host activity, cast once in onCreate. Nearly every method reads its scale factors (getEndX,
     * getEndY, getDensity), dialogs and shared holders from here, so the fragment only works
     * inside a RootActivityImpl.
     */
    RootActivityImpl hostActivity;
    /**
     * NEC stamping view taken from the inflated layout in onCreateView; it is configured and
     * started only when the app config's NEC flag is on.
     */
    NECStampView necView;
    /**
     * Pull-to-refresh wrapper. It is kept disabled while layouts are rebuilt or the last-cell
     * animation runs, and it is re-enabled only when the last addStamp call started no animation.
     */
    SwipeRefreshLayout swipeRefresh;
    Resources resources;
    /**
     * Inflated root view, kept across onCreateView calls so the built card survives view
     * recreation; every tag lookup for stamp and date views searches under it.
     */
    RelativeLayout rootLayout;
    /**
     * Image downloader with this fragment as its listener, so each loadImage request ends in
     * onResult carrying the uid that was passed to loadImage.
     */
    PalletImageManager client;
    ImageView explainImage;
    /**
     * Created once by buildLayout and then reused; run() treats a null here or in explainText as a
     * sign that the first build did not complete.
     */
    ImageView headerImage = null;
    TextView explainText = null;
    /**
     * Holds the explanation text and QR button; it exists only when QR stamps are on, and
     * updateLayoutMode repositions it instead of explainText in that case.
     */
    LinearLayout explainBox = null;
    ImageButton qrButton = null;
    /**
     * Rank the current layout was built for; refreshMode compares it with the user's current rank
     * to decide whether updateLayoutMode must run.
     */
    String layoutMode = null;
    /**
     * Sheet name chosen by setStampSizeLayout, such as "3×2". It selects the date-label nudges in
     * addStamp and the explanation offset factor in buildLayout, and it is forced to "5×5" when
     * the sheet lookup gives null or an empty string.
     */
    String stampSize;
    /**
     * Multiplier applied on top of getEndX() when stamp bitmaps are resized to the default stamp
     * image size. No sheet sets it to exactly 1 and its initial value is 0, so the resize in
     * addStamp and onResult runs for every decoded stamp.
     */
    double scale;       //スタンプサイズの大きさ
    /**
     * Fractions of the stamp bitmap's width and height added to a cell origin to place its date
     * label; for example, 0.3 on a 150 px wide stamp moves the label 45 px right.
     */
    double textOffsetX = 0.0;   //日付の位置を決めるための値
    double textOffsetY = 0.0;   //日付の位置を決めるための値
    double baseTextSize;
    /**
     * Cell origins in sheet units, multiplied by getEndY() × getEndX() when placed. Cell i uses
     * columnX[i % columnX.length] and rowY[i / columnX.length], so rowY must hold at least
     * stampCount / columns rows, rounded up.
     */
    double[] columnX;
    double[] rowY;
    /**
     * Extra vertical offset in pixels added to stamps and dates when the rank is not "regular".
     * buildLayout sets it to getDensity() × 0.092 and updateLayoutMode to × 0.093; for "regular"
     * it is 0.
     */
    double topOffset;
    /**
     * Screen width in pixels, read in buildLayout; it is compared with the exact values 480, 768
     * and 1080 to shift the explanation box.
     */
    private float displayWidth = 0.0f;
    /**
     * Set from hostActivity.getDensity() in onCreate. addStamp matches it against fixed widths
     * (480, 540, 720, 768–800, 1080, 1440–1600) to pick pixel nudges for date labels.
     */
    int screenWidth;

    /**
     * Number text and label inside countFrame; both are created by buildLayout, and refreshMode
     * and run() write the quantity into countNumber, so these calls need a completed build.
     */
    TextView countNumber;     //スタンプ所有数
    TextView countLabel;      //スタンプ数見出し
    FrameLayout countFrame;   //スタンプ数表示エリア
    /**
     * Number of cells on the current sheet. Every loop that places or removes stamps stops at it,
     * so author entries beyond it are never drawn, and index stampCount - 1 is the only cell whose
     * animation reports completion.
     */
    int stampCount;           //スタンプ数

    /**
     * Image ids already passed to loadImage, checked before each request so that cells sharing one
     * image trigger a single download. Nothing in this class clears it, so each id is requested at
     * most once per fragment instance.
     */
    ArrayList<String > requestedIds = new ArrayList<String >();

    /**
     * Count of author entries treated as already displayed. refreshMode(false) starts adding cells
     * from here, and both run() and refreshMode reset it to the current author count.
     */
    int shownCount = 0;

    /**
     * Result of startStamping in onCreateView, later replaced by onComplete; onResponse shows an
     * "initializing" dialog instead of acting until it is true.
     */
    boolean necInitialized = false;
    /**
     * Set by the SDK's OnInit callback. It stops initEchossSdk from starting another init and
     * tells onPause not to stop the retry loop.
     */
    boolean echossInitialized = false;
    /**
     * Limits the permission request in onResume to once per onStart while the system reports that
     * no rationale should be shown; onStart clears it.
     */
    boolean permissionRationaleShown = false;

    /**
     * QRスタンプの画像IDを取得
     * @param author author名、index スタンプ番号
     * @return 画像ID(見つからない場合は-1)
     */
    private int findStampId(String author,int index) {
        // Only "QR" or names containing "." or "," are parsed; a name such as "install" gets -1
        // straight away.
        if(author.indexOf(".") == -1 && author.indexOf(",") == -1 && !author.equals("QR")) return -1;
        int qrId;
        if(author.equals("QR")) {
            // A bare "QR" entry carries its QR stamp id on the entry itself rather than in its
            // name.
            qrId = RootActivityImpl.menuStateHolder.getEntry(index).getQrStampsId();
        }else {
            // "qr,12" and "qr.12" both split into ["qr", "12"] and give 12. The second piece must
            // parse as an int, or Integer.valueOf throws NumberFormatException.
            String []tmp1 = author.replace(",", ".").split("\\.");
            qrId = Integer.valueOf(tmp1[1]);
        }
        // The value returned is the image id of the matching QR stamp, not the QR id. Callers
        // build the key "qr,<image id>" from it, so QR stamps that share an image also share one
        // cached bitmap and one download.
        for(AppConfig2.QrStamp qrStamp : RootActivityImpl.appConfig.getQrStamps()) {
            if(qrStamp.getId() == qrId) {
                return qrStamp.getImageId();
            }
        }
        return -1;
    }

    /**
     * スタンプ追加
     * @param index スタンプ番号(0からスタンプ数 - 1)
     * @param animate アニメーションを行うか
     * @return boolean (true = アニメーションを行った、 false = アニメーションを行っていない)
     */
    private boolean addStamp(int index, boolean animate) {
        // Builds the grid on demand if no sheet has been set up yet, because every position below
        // indexes columnX and rowY.
        if (columnX == null || rowY == null) initStampLayout();

        // The grid's column count is the length of columnX, not the first number in the sheet
        // name; the "5×2" sheet, for instance, has four entries.
        final int COLUMN_COUNT = columnX.length;
        final int TEXT_SIZE = 13;

        // stamp_frame must exist inside scrollView1 in the inflated layout; each stamp and its
        // date are added to it as direct children.
        ScrollView mainScroll = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout stampFrame = (FrameLayout) mainScroll.findViewById(R.id.stamp_frame);
        File url_stamp2 = null;
        Bitmap stampBitmap = null;
        // The entry's author string picks the image source. "install" and "introduce" use fixed
        // images from the getUrlCommonCommon() directory.
        if (RootActivityImpl.menuStateHolder.getAuthor(index).equals("install")) {
            url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_install.png");
            stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
        } else if (RootActivityImpl.menuStateHolder.getAuthor(index).equals("introduce")) {
            url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_friends.png");
            stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
        } else if (RootActivityImpl.menuStateHolder.getAuthor(index).startsWith("beacon")) {
            // The cache is read twice, once to test and once to keep; if the second read gives
            // null, the default stamp image is used.
            if (FileStorage.loadBitmap(StampFragment.this.getActivity(), RootActivityImpl.menuStateHolder.getAuthor(index)) != null) {
                stampBitmap = FileStorage.loadBitmap(StampFragment.this.getActivity(), RootActivityImpl.menuStateHolder.getAuthor(index));
                if (stampBitmap == null) {
                    url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
                }
            }else {
                // The value here is the beacon's image-file id from getBeaconSetting, not its
                // entry id; -1, meaning no matching beacon, gets the default image.
                int beaconId = getBeaconSetting(RootActivityImpl.menuStateHolder.getAuthor(index));
                if (beaconId > 0) {
                    if (!requestedIds.contains(String.valueOf(beaconId))){
                        requestedIds.add(String.valueOf(beaconId));

                        // The uid passed to loadImage is the author's number after the dot:
                        // "beacon.3" gives "3", and "beacon.03" also gives "3" because
                        // Integer.valueOf drops leading zeros. onResult stores the bitmap as
                        // "beacon." + uid, which is the cache key tested above on the next build.
                        String []tmp1 = RootActivityImpl.menuStateHolder.getAuthor(index).split("\\.");
                        String beaconIdStr = String.valueOf(beaconId);
                        String sheetNumStr = String.valueOf(Integer.valueOf(tmp1[1]));
                        // While the request is pending, stampBitmap stays null, so an empty image
                        // view is added and the date label is hidden.
                        client.loadImage(StampFragment.this.getActivity(), "id=" + beaconIdStr, sheetNumStr);
                    }
                } else {
                    url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
                }
            }
        } else if (hostActivity.menuStateHolder.getAuthor(index).equals("StampPlus")) {
            if (FileStorage.loadBitmap(StampFragment.this.getActivity(), hostActivity.menuStateHolder.getAuthor(index)) == null) {
                int stampId = hostActivity.appConfig.getNecStampImage();
                // An id of zero or below means no image is configured, so the default stamp image
                // is used.
                if (stampId > 0) {
                    if (!requestedIds.contains(String.valueOf(stampId))) {
                        requestedIds.add(String.valueOf(stampId));

                        String beaconIdStr = String.valueOf(stampId);
                        client.loadImage(StampFragment.this.getActivity(), "id=" + beaconIdStr, "StampPlus");
                    }
                } else {
                    url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
                }
            } else {
                // Cached StampPlus image; a failed decode falls back to the default stamp image.
                stampBitmap = FileStorage.loadBitmap(StampFragment.this.getActivity(), hostActivity.menuStateHolder.getAuthor(index));
                if (stampBitmap == null) {
                    url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
                }
            }
        } else if (hostActivity.menuStateHolder.getAuthor(index).startsWith("qr") || hostActivity.menuStateHolder.getAuthor(index).equals("QR")) {
            StampCard.StampEntry entry = hostActivity.menuStateHolder.getEntry(index);
            int qrId = findStampId(hostActivity.menuStateHolder.getAuthor(index), index);
            // A bitmap counts as cached under either the author's own key or the shared key
            // "qr,<image id>"; with no matching QR stamp the shared key is "qr,-1".
            if (FileStorage.loadBitmap(StampFragment.this.getActivity(), hostActivity.menuStateHolder.getAuthor(index)) != null ||
                    FileStorage.loadBitmap(StampFragment.this.getActivity(), "qr," + String.valueOf(qrId)) != null) {
                // Entries that carry a QR stamp id read the shared key; the rest read by author
                // name.
                if (entry.getQrStampsId() > 0) {
                    stampBitmap = FileStorage.loadBitmap(StampFragment.this.getActivity(), "qr," + String.valueOf(qrId));
                } else {
                    stampBitmap = FileStorage.loadBitmap(StampFragment.this.getActivity(), hostActivity.menuStateHolder.getAuthor(index));
                }
                if (stampBitmap == null) {
                    url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
                }
            } else if (qrId > 0) {
                if (!requestedIds.contains(String.valueOf(qrId))) {
                    requestedIds.add(String.valueOf(qrId));

                    String[] tmp1 = {};
                    if (!hostActivity.menuStateHolder.getAuthor(index).equals("QR")) {
                        tmp1 = hostActivity.menuStateHolder.getAuthor(index).split(",");
                    }
                    String beaconIdStr = String.valueOf(qrId);
                    client.loadImage(StampFragment.this.getActivity(), "id=" + beaconIdStr, "qr," + String.valueOf(qrId));
                }
            } else {
                // No matching QR stamp, so the default stamp image is used.
                url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
            }
        } else {
            // Any other author string gets the default stamp image.
            url_stamp2 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            stampBitmap = BitmapFactory.decodeFile(url_stamp2.getAbsolutePath());
        }
        // Resizes the stamp to the default stamp image's size × getEndX() × scale; a 200×200
        // default with endX 1.5 and scale 0.5 gives 150×150. Pending downloads are resized in
        // onResult instead. The default image must decode here, or getWidth fails.
        if (stampBitmap != null && (hostActivity.getEndX() != 1f || scale != 1)) {
            File url_stamp22 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            Bitmap baseBitmap = BitmapFactory.decodeFile(url_stamp22.getAbsolutePath());
            stampBitmap = AppUtils.scaleBitmap(stampBitmap, baseBitmap.getWidth() * hostActivity.getEndX() * scale, baseBitmap.getHeight() * hostActivity.getEndX() * scale);
        }
        // sratio converts sheet units to pixels for cell origins; buildLayout uses the same
        // product for the user id position.
        float sratio = hostActivity.getEndY() * hostActivity.getEndX();

        //------------------------------------------------------------------------------------------
        // スタンプ表示分の処理
        //------------------------------------------------------------------------------------------
        ImageView stampImg = new ImageView(getActivity());
        stampImg.setBackgroundColor(Color.TRANSPARENT);
        // The tag "STAMP_<index>" is how updateStampBitmap, clearStamps and run() find this cell
        // later, so each index gets one such view under rootLayout.
        stampImg.setTag("STAMP_" + String.valueOf(index));

        if (stampBitmap != null) {
            stampImg.setImageBitmap(stampBitmap);
        }
        //viewのオフセット箇所
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = (Gravity.TOP);
        // On a 5×5 sheet, index 7 lands in column 7 % 5 = 2 (317) and row 7 / 5 = 1 (255); with
        // sratio 1 and topOffset 0 the stamp sits at (317, 255).
        params1.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio);
        params1.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + topOffset);
        stampImg.setLayoutParams(params1);
        stampFrame.addView(stampImg);

        //------------------------------------------------------------------------------------------
        // スタンプに日付を表示させる処理
        //------------------------------------------------------------------------------------------
        StampCard.StampEntry entry = RootActivityImpl.menuStateHolder.getEntry(index);

        TextView dateText = new TextView(getActivity());
        // Paired tag that updateStampBitmap and clearStamps use to reach this cell's date label.
        dateText.setTag("STAMP_TEXT_" + String.valueOf(index));
        // The font is loaded from the app's assets on every call, once per stamp added.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        dateText.setTypeface(typeFace);  //フォントの種類
        dateText.setTextColor(Color.rgb(63, 63, 63));   //文字の色
        // Text size scales with getEndX() and is divided by density2 before truncation: 13 × 1.5 /
        // 3 = 6.5 becomes 6.
        dateText.setTextSize((int) (TEXT_SIZE * hostActivity.getEndX() / hostActivity.density2));   //文字サイズ

        dateText.setText(entry.getDate());

        // The date is positioned only when the stamp has an image; for a pending download the
        // label stays invisible until updateStampBitmap places and shows it.
        if(stampBitmap != null){

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = (Gravity.TOP);

            // 画面幅ごとのスタンプサイズでの日付表示箇所調整(該当しない幅では調整しない)
            //--------------------------------------------------------
            // スタンプが「3 × 1」の場合
            //--------------------------------------------------------
            if(stampSize.equals("3×1")){
                // Each branch computes cell origin + bitmap size × text-offset fraction + a fixed
                // pixel nudge for that width. For 3×1 at width 720, index 1, sratio 1 and a 210 px
                // bitmap: left = 270 + (int)115.5 + 19 = 404, top = 155 + 189 + topOffset + 2.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 5);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 13);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 19);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 19);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 24);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 36);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「3 × 2」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("3×2")){
                // The 3×2 nudges are the same as the 3×1 ones, width for width.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 5);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 13);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 19);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 19);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 24);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 36);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「3 × 3」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("3×3")){
                // On the 3×3 sheet the nudges also push the label down, by 1 px at width 480 up to
                // 10 px at widths 1080 and above.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 7);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 15);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 21);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 6;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 26);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 9;
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 30);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 10;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 45);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 10;
                }
            }
            //--------------------------------------------------------
            // スタンプが「4 × 4」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("4×4")){
                // On the 4×4 sheet at width 480 the nudges are negative, shifting the label 3 px
                // left and 4 px up.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 3);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 5);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 15);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 14);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 20);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 6;
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 2」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("5×2")){
                // On the 5×2 sheet at width 480 no horizontal nudge is added; only the top moves
                // by 1 px.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX));
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 7);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 9);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 4;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 13);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 19);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 25);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 5」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("5×5")){
                // The 5×5 nudges are repeated unchanged for 5×6, 5×8, 5×10 and 5×20.
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 4);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 3);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 2);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 10);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 6」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("5×6")){
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 4);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 3);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 2);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 10);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 8」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("5×8")){
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 4);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 3);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 2);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 10);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            //--------------------------------------------------------
            // スタンプが「4 × 3 ＋ 1」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("4×3＋1")){
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 2);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 3;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 5);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 14);
                    // Here the 2 px is added before truncation, next to rowY × sratio, rather than
                    // after the cast as in the other branches.
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + 2 + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 14);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 20);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 6;
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 10」「5 × 20」の場合
            //--------------------------------------------------------
            else if(stampSize.equals("5×10") || stampSize.equals("5×20")){
                if (screenWidth == 480) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) - 4);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 3);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 2);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params2.leftMargin = (int) (columnX[index % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 10);
                    params2.topMargin = (int) (rowY[index / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (int) topOffset);
                }
            }
            // When neither the sheet nor the width matches a branch, params2 keeps zero margins,
            // so the label sits at the frame's top-left corner.
            dateText.setLayoutParams(params2);
        }
        else {
            // The label is hidden rather than left out, so updateStampBitmap can find it by tag
            // and show it once the image arrives.
            dateText.setVisibility(View.INVISIBLE);
        }
        stampFrame.addView(dateText);
        // Returns true only when an animation actually started, which playAddAnimation allows for
        // the last cell only.
        if (animate) return playAddAnimation(stampImg, index);
        return false;
    }

    /**
     * Only the sheet's last cell (index stampCount - 1) animates, and its end sends
     * "complete_stamp" to this fragment's tag. For any other index nothing starts and false is
     * returned.
     */
    private boolean playAddAnimation(ImageView stamp, int index) {
        Animation addAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
        if (index == stampCount - 1) {
            addAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sendMessage(tag, "complete_stamp");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            stamp.startAnimation(addAnim);
            return true;
        }
        return false;
    }

    /**
     * Fills every cell whose author matches the downloaded key with the new bitmap. The work is
     * posted to the main looper, so views are touched on the UI thread whichever thread calls
     * this.
     */
    private void updateStampBitmap(final Bitmap stampBitmap, final String beaconAuthor) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                float sratio = hostActivity.getEndY() * hostActivity.getEndX();
                // Walks all author entries, capped at stampCount, because one download can fill
                // several cells.
                int stampSheetNum = RootActivityImpl.menuStateHolder.getAuthorCount();
                // Cells at or past the index given by getUnreadStampCount() are passed to
                // playAddAnimation, which animates only the last cell.
                int startNum = RootActivityImpl.userInfo.getUnreadStampCount();
                for (int i = 0; i < stampSheetNum; i++) {
                    if (i >= stampCount) break;
                    String stampAuthor = "beacon." + beaconAuthor;
                    String curAuthor = RootActivityImpl.menuStateHolder.getAuthor(i);
                    int qrId = findStampId(curAuthor,i);
                    // A cell matches in three ways: "beacon." + key for beacon downloads, the key
                    // itself for "StampPlus" and "qr,..." keys, and "qr," + this author's image
                    // id, so QR entries sharing an image all update.
                    if (curAuthor.equals(stampAuthor) || curAuthor.equals(beaconAuthor) ||
                            new String("qr," + String.valueOf(qrId)).equals(beaconAuthor)) {
                        if (columnX == null || rowY == null) initStampLayout();

                        final int COLUMN_COUNT = columnX.length;
                        // The cell view must already exist from addStamp; findViewWithTag gives
                        // null otherwise.
                        ImageView stampImg = (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        stampImg.setImageBitmap(stampBitmap);

                        if (i >= startNum) {
                            playAddAnimation(stampImg, i);
                        }

                        // layoutMode is reread from the rank. For "regular", the cell is nudged by
                        // a fixed 4 px and gets no topOffset; unlike addStamp, other ranks add
                        // topOffset without the fixed nudge.
                        StampFragment.this.layoutMode = RootActivityImpl.userInfo.getStampRank();
                        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params1.gravity = (Gravity.TOP);
                        if ("regular".equals(StampFragment.this.layoutMode)) {
                            params1.leftMargin = (int) (columnX[i % COLUMN_COUNT] * sratio + (10 - 6));
                            params1.topMargin = (int) (rowY[i / COLUMN_COUNT] * sratio + (10 - 6));
                        } else {
                            params1.leftMargin = (int) (columnX[i % COLUMN_COUNT] * sratio);
                            params1.topMargin = (int) (rowY[i / COLUMN_COUNT] * sratio + topOffset);
                        }
                        stampImg.setLayoutParams(params1);
                        stampImg.invalidate();

                        TextView stampText = (TextView) rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));

                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params2.gravity = (Gravity.TOP);
                        if ("regular".equals(StampFragment.this.layoutMode)) {
                            // The date position here uses only fixed nudges (+8 and +4 for
                            // "regular", none otherwise); the width-specific nudges from addStamp
                            // are not applied.
                            params2.leftMargin = (int) (columnX[i % COLUMN_COUNT] * sratio + (int) (stampBitmap.getWidth() * textOffsetX) + 8);
                            params2.topMargin = (int) (rowY[i / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + (34 - 30));
                        } else {
                            params2.leftMargin = (int) (columnX[i % COLUMN_COUNT] * sratio) + (int) (stampBitmap.getWidth() * textOffsetX);
                            params2.topMargin = (int) (rowY[i / COLUMN_COUNT] * sratio + (int) (stampBitmap.getHeight() * textOffsetY) + topOffset);
                        }
                        stampText.setLayoutParams(params2);
                        // Shows the label that addStamp hid while the image was pending.
                        stampText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * スタンプシートの設定
     */
    private void initStampLayout() {
        // The user's stamp rank selects the sheet; a null rank is passed on to getSheet as is.
        String mode = RootActivityImpl.userInfo.getStampRank();
        setStampSizeLayout(mode);
    }

    /**
     * スタンプシートの設定
     * @param mode スタンプシート
    */
    private void setStampSizeLayout(String mode){
        // A sheet name that matches none of the branches below leaves every grid field as the
        // previous call set it.
        stampSize = RootActivityImpl.menuStateHolder.getSheet(mode);

        // Null, empty or "5×5" all give the default 25-cell sheet, and stampSize is rewritten to
        // "5×5" so later comparisons match.
        if(stampSize == null || stampSize.isEmpty() || stampSize.equals("") || stampSize.equals("5×5")){
            stampCount = 5 * 5;
            textOffsetX = 0.3;
            textOffsetY = 0.75;
            scale = 0.5;
            stampSize = "5×5";
            // Columns are spaced 126 units apart and rows about 103 apart; the 5×6, 5×8, 5×10 and
            // 5×20 sheets reuse these columns and extend the rows.
            columnX = new double[]{65, 191, 317, 443, 569};
            rowY = new double[]{152, 255, 359, 462, 566};
        } else if (stampSize.equals("3×1")) {
            stampCount = 3;
            // The float literal is widened to a double, so scale holds a value near 1.05 rather
            // than exactly 1.05.
            scale = 1.05f;
            textOffsetX = 0.55;
            textOffsetY = 0.9;
            columnX = new double[]{60, 270, 480};
            rowY = new double[]{155};
        } else if (stampSize.equals("3×2")) {
            stampCount = 3 * 2;
            scale = 1.05f;
            textOffsetX = 0.55;
            textOffsetY = 0.9;
            columnX = new double[]{60, 270, 480};
            rowY = new double[]{155, 365};
        } else if (stampSize.equals("3×3")) {
            stampCount = 3 * 3;
            scale = 0.8f;
            // baseTextSize is assigned only for the 3×3 sheet.
            baseTextSize = 16;
            textOffsetX = 0.55;
            textOffsetY = 0.8;
            columnX = new double[]{80, 291, 502};
            rowY = new double[]{150, 305, 460};
        } else if (stampSize.equals("4×4")) {
            stampCount = 4 * 4;
            scale = 0.65f;
            textOffsetX = 0.45;
            textOffsetY = 0.85;
            columnX = new double[]{66, 224, 383, 542};
            rowY = new double[]{153, 290, 428, 565};
        } else if (stampSize.equals("5×2")) {
            stampCount = 5 * 2;
            scale = 0.75f;
            textOffsetX = 0.45;
            textOffsetY = 0.85;
            // Ten cells are laid out on four columns and three rows: index 9 goes to column 9 % 4
            // = 1, row 9 / 4 = 2.
            columnX = new double[]{57, 216, 375, 534};
            rowY = new double[]{152, 312, 472};
        } else if (stampSize.equals("5×8")){
            stampCount = 5 * 8;
            textOffsetX = 0.3;
            textOffsetY = 0.75;
            scale = 0.5f;
            columnX = new double[]{65, 191, 317, 443, 569};
            rowY = new double[]{152, 255,  359, 462, 566, 669, 773, 876};
        } else if (stampSize.equals("5×6")){
            stampCount = 5 * 6;
            textOffsetX = 0.3;
            textOffsetY = 0.75;
            scale = 0.5f;
            columnX = new double[]{65, 191, 317, 443, 569};
            rowY = new double[]{152, 255,  359, 462, 566, 669};
        } else if (stampSize.equals("5×10")){
            stampCount = 5 * 10;
            textOffsetX = 0.3;
            textOffsetY = 0.75;
            scale = 0.5f;
            columnX = new double[]{65, 191, 317, 443, 569};
            rowY = new double[]{152, 255,  359, 462, 566, 669, 773, 876, 980, 1084};
        } else if (stampSize.equals("4×3＋1")) {
            // Thirteen cells on four columns: index 12 goes to column 0 of row 3, alone on the
            // last row.
            stampCount = 4 * 3 + 1;
            scale = 0.65f;
            textOffsetX = 0.45;
            textOffsetY = 0.85;
            columnX = new double[]{65, 224, 383, 542};
            rowY = new double[]{152, 290,  428, 566};
        } else if (stampSize.equals("5×20")){
            stampCount = 5 * 20;
            textOffsetX = 0.3;
            textOffsetY = 0.75;
            scale = 0.5f;
            columnX = new double[]{65, 191, 317, 443, 569};
            // One hundred cells in twenty rows; rowY holds exactly the twenty rows that indexes 0
            // to 99 need.
            rowY = new double[]{152, 255,  359, 462, 566, 669, 773, 876, 980, 1084, 1187, 1290, 1394, 1500, 1603, 1706, 1809, 1912, 2015, 2118};
        }
    }

    /**
     * ビーコン設定取得
     * @param author ex. beacon.1
     * @return beconマスタのsetting
     */
    private int getBeaconSetting(String author){
        // Returns -1 for names without "." and for beacons missing from beaconResponse; addStamp
        // treats any value of zero or below as "no image". For "beacon.5", the beacon with entry
        // id 5 gives its setting's image-files id.
        int setting = -1;
        if(author.indexOf(".") == -1){
            return setting;
        }
        String []tmp1 = author.split("\\.");
        // The piece after the first dot must parse as an int, or Integer.valueOf throws
        // NumberFormatException.
        int beaconId = Integer.valueOf(tmp1[1]);
        for (BeaconDataList.BeaconEntry entry: RootActivityImpl.beaconResponse.getBeacons()) {
            if(entry.getEntryId() == beaconId){
                setting = entry.getSetting().getImageFilesId();
                // The first beacon with a matching entry id wins.
                break;
            }
        }
        return setting;
    }

    /**
     * EchossSDKの初期化(onResumeから呼ばれる)
     */
    private void initEchossSdk() {
        // Once OnInit has set the flag, later onResume calls skip this. Until then, each call
        // starts initEchossLibAutoRetry again with the NEC code from the app config.
        if (!echossInitialized) {
            EchossManager.initEchossLibAutoRetry(getActivity(), RootActivityImpl.appConfig.getNecCode(), false, false, new EchossManager.OnEchossManagerListener() {
                @Override
                public void OnInit(String s, String s1) {
                    // Also tells onPause not to stop the SDK's retry loop.
                    echossInitialized = true;
                }

                @Override
                public void OnInitError(String s, String s1) {
                    // The toast shows the two strings the SDK passes to OnInitError.
                    Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + s + "] " + s1,
                            Toast.LENGTH_SHORT).show();
                }
            },3000L);
        }
    }

    /**
     * スタンプ画面のレイアウトを構築する
     */
    public void buildLayout(){
        // After the first exception, everything left in the try is skipped and the exception is
        // swallowed; the swipe-refresh setup after the catch still runs.
        try {
            RootActivityImpl activity = (RootActivityImpl) getActivity();

            //------------------------------------------------------------------------------------------
            // レイアウトインポート
            //------------------------------------------------------------------------------------------
            swipeRefresh = (SwipeRefreshLayout) rootLayout.findViewById(R.id.swipeRefreshLayout);
            ScrollView mainScroll = (ScrollView) swipeRefresh.findViewById(R.id.scrollView1);
            FrameLayout stamp_frame = (FrameLayout) mainScroll.findViewById(R.id.stamp_frame);
            // The quantity must parse as an int; if it does not, the build ends here through the
            // catch.
            int countNum = Integer.parseInt(RootActivityImpl.dataLoader.getQuantity());
            layoutMode = RootActivityImpl.userInfo.getStampRank();

            String layoutModeTmp = RootActivityImpl.userInfo.getStampRank();
            // A null or empty rank is treated as "regular" for the card image and for topOffset.
            if (layoutModeTmp == null || layoutModeTmp.isEmpty() || layoutModeTmp.length() == 0) {
                layoutModeTmp = "regular";
            }
            layoutMode = layoutModeTmp;

            // Path of the rank's card image, relative to getUrlCommon().
            String explain_url = RootActivityImpl.menuStateHolder.getCardImage(layoutModeTmp);

            //画面密度の取得
            int deviceDpi = getActivity().getResources().getDisplayMetrics().densityDpi;

            // 画面サイズ（横）
            Display disp = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Devices before HONEYCOMB_MR2 use Display.getWidth(); later ones use getSize().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                displayWidth = disp.getWidth();
            } else {
                Point size = new Point();
                disp.getSize(size);
                displayWidth = size.x;
            }

            //-----------------------------------------------------------------------------------
            //上部タイトル設定
            //-----------------------------------------------------------------------------------
            Bitmap headBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + explain_url).getAbsolutePath());
            if (activity.getEndX() != 1f) {
                headBitmap = AppUtils.scaleBitmap(headBitmap, headBitmap.getWidth() * activity.getEndX(), headBitmap.getHeight() * activity.getEndX());
            }
            float heightR = headBitmap.getHeight();
            float sratio = activity.getEndY() * activity.getEndX();

            if (headerImage == null) headerImage = new ImageView(getActivity());
            headerImage.setImageBitmap(headBitmap);
            FrameLayout.LayoutParams params_header = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_header.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            params_header.topMargin = (int) ((int) (activity.getDensity() * 0.025));
            headerImage.setLayoutParams(params_header);

            //見出しと、スタンプの個数の位置をベースの画像に合わせる処理
            if (stamp_frame.getChildAt(0) != null) {
                FrameLayout.LayoutParams params_number = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params_number.leftMargin = (int) (activity.getDensity() * 0.030);
                // The right margin grows with the digit count: 42 gives getDensity() × 0.105.
                // Values below 10, negatives included, take the smallest margin and 1000 and above
                // the largest.
                if (countNum < 10) {
                    params_number.rightMargin = (int) (activity.getDensity() * 0.085);
                } else if (countNum >= 10 && countNum < 100) {
                    params_number.rightMargin = (int) (activity.getDensity() * 0.105);
                } else if (countNum >= 100 && countNum <= 999) {
                    params_number.rightMargin = (int) (activity.getDensity() * 0.140);
                } else {
                    params_number.rightMargin = (int) (activity.getDensity() * 0.175);
                }
                countLabel.setLayoutParams(params_number);
            }

            stamp_frame.addView(headerImage);

            //-----------------------------------------------------------------------------------
            // ユーザーIDの表示
            //-----------------------------------------------------------------------------------
            TextView userId = new TextView(getActivity());
            // The user id must parse as an int; it is zero-padded to seven digits, so 123 shows as
            // "0000123", and longer ids print in full.
            int user_id = Integer.valueOf(RootActivityImpl.userInfo.getUserId());

            userId.setText(String.format("%1$07d",user_id));
            userId.setTextColor(Color.BLACK);
            // Text size is 16 × getEndX() / density2 in the default unit, scaled like the date
            // labels.
            userId.setTextSize(16 * activity.getEndX() / activity.density2);

            FrameLayout.LayoutParams params_userId = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_userId.gravity = (Gravity.TOP);
            // Position in sheet units converted with sratio, like the stamp cells.
            params_userId.leftMargin = (int)(530*sratio);
            params_userId.topMargin = (int)(45 * sratio);
            userId.setLayoutParams(params_userId);
            stamp_frame.addView(userId);
            if (activity.isExpanded) {
                // Hidden while the activity's isExpanded flag is set.
                userId.setVisibility(View.GONE);
            }

            //-----------------------------------------------------------------------------------
            //スタンプ所有数表示用のフレーム
            //-----------------------------------------------------------------------------------
            countFrame = new FrameLayout(getActivity());
            countFrame.setBackgroundResource(R.drawable.frame_border_stamp_black);

            // Frame height and right margin come from getDensity(); its top sits just below the
            // header image.
            FrameLayout.LayoutParams params_countFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (activity.getDensity() * 0.088));
            params_countFrame.gravity = (Gravity.TOP | Gravity.RIGHT);
            params_countFrame.rightMargin = (int) (activity.getDensity() * 0.025);
            params_countFrame.topMargin = (int) (heightR + activity.getDensity() * 0.030);
            countFrame.setLayoutParams(params_countFrame);

            //-----------------------------------------------------------------------------------
            //スタンプ所有数の見出し部分
            //-----------------------------------------------------------------------------------
            countLabel = new TextView(getActivity());
            countLabel.setText(R.string.stamp_count_text);
            countLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
            countLabel.setTypeface(Typeface.DEFAULT_BOLD);
            countLabel.setTextColor(Color.rgb(255, 255, 255));
            countLabel.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params_label = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params_label.leftMargin = (int) (activity.getDensity() * 0.030);
            // Same digit-count buckets as the rebuild case above, applied to the newly created
            // label.
            if (countNum < 10) {
                params_label.rightMargin = (int) (activity.getDensity() * 0.085);
            } else if (countNum >= 10 && countNum < 100) {
                params_label.rightMargin = (int) (activity.getDensity() * 0.105);
            } else if (countNum >= 100 && countNum <= 999) {
                params_label.rightMargin = (int) (activity.getDensity() * 0.140);
            } else {
                params_label.rightMargin = (int) (activity.getDensity() * 0.175);
            }
            countLabel.setLayoutParams(params_label);
            countFrame.addView(countLabel);

            //-----------------------------------------------------------------------------------
            //スタンプ所有数
            //-----------------------------------------------------------------------------------
            countNumber = new TextView(getActivity());
            // Shows the quantity string as received, without the int parse used above.
            countNumber.setText(RootActivityImpl.dataLoader.getQuantity());
            countNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21F);
            countNumber.setTypeface(Typeface.DEFAULT_BOLD);
            countNumber.setTextColor(Color.rgb(255, 255, 255));

            FrameLayout.LayoutParams params_count = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params_count.gravity = (Gravity.RIGHT);
            params_count.rightMargin = (int) (activity.getDensity() * 0.030);
            countNumber.setLayoutParams(params_count);
            countFrame.addView(countNumber);

            stamp_frame.addView(countFrame);

            //-----------------------------------------------------------------------------------
            //スタンプの説明の見出し（スタンプを１個でも集めると・・・）画像
            //-----------------------------------------------------------------------------------
            int explainHeight = (int) (activity.getDensity() * 0.14);
            File url3 = null;
            Bitmap bitmapimg = null;
            // The rank-up heading image is used when the app config turns on rank-up stamps.
            if (RootActivityImpl.appConfig.isRankupStampOn()) {
                url3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain_rankup.png");
                bitmapimg = BitmapFactory.decodeFile(url3.getAbsolutePath());
            } else {
                url3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "stamp/stamp_explain.png");
                bitmapimg = BitmapFactory.decodeFile(url3.getAbsolutePath());
            }
            // Scaled only when getEndX() is not 1; the decode must succeed or getWidth fails and
            // the catch ends the build.
            if (activity.getEndX() != 1f) {
                bitmapimg = AppUtils.scaleBitmap(bitmapimg, bitmapimg.getWidth() * activity.getEndX(), bitmapimg.getHeight() * activity.getEndX());
            }
            explainImage = new ImageView(getActivity());
            explainImage.setImageBitmap(bitmapimg);

            FrameLayout.LayoutParams params_explain = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params_explain.gravity = (Gravity.TOP);
            // Placed explainHeight below the bottom of the header image.
            params_explain.topMargin = (int) (explainHeight + heightR);
            explainImage.setLayoutParams(params_explain);
            stamp_frame.addView(explainImage);
            //------------------------------------------------------------------------------------------
            // （スタンプを１個でも集めると・・・）の説明文の表示
            //------------------------------------------------------------------------------------------

            int explainParadding = (int) (activity.getDensity() * 0.036);
            int secHeight = (int) (activity.getDensity() * 0.1);
            if (explainText == null) explainText = new TextView(getActivity());
            // The background resource is decoded only to read its height for the box offset below.
            Bitmap explainImgBG = BitmapFactory.decodeResource(getResources(), R.drawable.stamp_explain);
            explainText.setBackgroundResource(R.drawable.stamp_explain);
            explainText.setText(RootActivityImpl.menuStateHolder.getExplain(RootActivityImpl.userInfo.getStampRank()));
            explainText.setTextColor(Color.parseColor("#FF0000"));
            // Text size scales with getEndX() but, unlike the user id, is not divided by density2.
            explainText.setTextSize((float) (16 * activity.getEndX()));
            explainText.setPadding(explainParadding, explainParadding, explainParadding, explainParadding);

            FrameLayout.LayoutParams params_eText = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.901), FrameLayout.LayoutParams.WRAP_CONTENT);
            params_eText.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            // These device-specific changes to heightR affect only the explanation box; the count
            // frame and heading image were already placed with the unchanged height.
            if (deviceDpi == 560) {
                heightR += 20;
            }
            if (displayWidth == 768.0f) {
                heightR += 13;
            }
            if (displayWidth == 480.0f) {
                heightR -= 10;
            }

            //--------------------------------------------------------
            // スタンプが「3 × 1」の場合
            //--------------------------------------------------------
            if (stampSize.equals("3×1")) {
                // The top margin is (heightR + background height + padding + secHeight) × a factor
                // per sheet. For 4×4 with 300 + 200 + 39 + 108 = 647, the margin is 647 × 1.06 =
                // 685.82, truncated to 685.
                params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.107);
                // When the display is 1080 px wide and the activity's currentIndex is 420, a
                // larger factor is used for the same sheet.
                if(displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.147);
                }
            }
            //--------------------------------------------------------
            // スタンプが「3 × 2」「3 × 3」「5 × 2」の場合
            //--------------------------------------------------------
            else if (stampSize.equals("3×1") || stampSize.equals("3×2") || stampSize.equals("3×3") || stampSize.equals("5×2")) {
                // Reached by the 3×2, 3×3 and 5×2 sheets.
                params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.067);
                if(displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.107);
                }
            }
            //--------------------------------------------------------
            // スタンプが「4 × 4」「4 × 3 ＋ 1」「5 × 5」「5 × 6」の場合
            //--------------------------------------------------------
            else if (stampSize.equals("4×4") || stampSize.equals("4×3＋1") || stampSize.equals("5×5") || stampSize.equals("5×6")) {
                params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.06);
                if(displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.11);
                }
            }
            //--------------------------------------------------------
            // スタンプが「5 × 8」の場合
            //--------------------------------------------------------
            else if (stampSize.equals("5×8")) {
                // The 5×8 sheet's factor, 1.046, sits between the 4×4 group's 1.06 and the 5×20
                // factor of 1.041.
                params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.046);
                if (displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.096);
                }
            } else if (stampSize.equals("5×20")) {
                params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.041);
                if (displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.091);
                }
            }
            //--------------------------------------------------------
            // その他の場合
            //--------------------------------------------------------
            else {
                // Covers 5×10 and any other name, with the same factors as 5×20.
                params_eText.topMargin =  (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.041);
                if(displayWidth == 1080.0f && activity.currentIndex == 420) {
                    params_eText.topMargin = (int) ((heightR + explainImgBG.getHeight() + explainParadding + secHeight) * 1.091);
                }
            }
            params_eText.leftMargin = (int) (30 * activity.getEndX());
            params_eText.rightMargin = (int) (30 * activity.getEndX());
            // The bottom margin is in sheet units converted by sratio, leaving room below the box
            // inside the scroll view.
            params_eText.bottomMargin = (int) (140 * sratio);

            View targetTextView = null;
            // With QR stamps off, the text box is added on its own; with them on, a vertical box
            // holds the text and a QR reader button. Whichever view is added here is the one
            // updateLayoutMode repositions later.
            if (!RootActivityImpl.appConfig.isQrStampOn()) {
                explainText.setLayoutParams(params_eText);
                targetTextView = explainText;
            } else {
                explainBox = new LinearLayout(getActivity());
                explainBox.setOrientation(LinearLayout.VERTICAL);
                explainBox.setLayoutParams(params_eText);

                explainBox.addView(explainText);

                qrButton = new ImageButton(getActivity());
                // The button image is read from the qr directory under getUrlCommon() and scaled
                // by getEndX() like the other images.
                File url44 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "qr/qrcode_reader_btn.png");
                Bitmap qr_img_1 = BitmapFactory.decodeFile(url44.getAbsolutePath());
                Bitmap qr_img = qr_img_1;
                if (activity.getEndX() != 1f) {
                    qr_img = AppUtils.scaleBitmap(qr_img_1, qr_img_1.getWidth() * activity.getEndX(), qr_img_1.getHeight() * activity.getEndX());
                }
                qrButton.setImageBitmap(qr_img);
                qrButton.setBackground(null);
                qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap only reports "move_qrcode" through the callback's onLog; what
                        // happens next is up to the receiver.
                        StampFragment.this.callback.onLog(StampFragment.this.tag, "move_qrcode", null);
                    }
                });

                FrameLayout.LayoutParams params_qrButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params_qrButton.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The button is spaced from the text above it by secHeight plus the padding.
                params_qrButton.topMargin = secHeight + explainParadding;
                params_qrButton.leftMargin = (int) (30 * activity.getEndX());
                params_qrButton.rightMargin = (int) (30 * activity.getEndX());
                qrButton.setLayoutParams(params_qrButton);
                explainBox.addView(qrButton);
                targetTextView = explainBox;
            }

            stamp_frame.addView(targetTextView);


            // topOffset is set last, after the views above are placed and before run() adds the
            // stamp cells.
            topOffset = 0;
            if (layoutModeTmp != null && layoutModeTmp.length() != 0 && !layoutModeTmp.equals("regular")) {
                topOffset = (int) (activity.getDensity() * 0.092);
            }
        } catch (Exception ex){
        }

        // The swipe gesture starts disabled; run() enables it once the cells are added and no
        // animation is running.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After a 2-second delay, a stamp request for this user is sent through the host's
                // API client, and then run() is started on a new thread to rebuild the card.
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //リストの最新化処理
                        String query = "users_id=" + RootActivityImpl.userInfo.getUserId();
                        //スタンプリクエストを発行する
                        hostActivity.apiClient.sendRequest("STAMP_REQUEST", hostActivity, query, null);
                        // Flags the "stamp" entry on the host, as onResume does.
                        hostActivity.postFlag("stamp");

                        new Thread(StampFragment.this).start();
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onResult(Bitmap bm, String uid) {
        // A "maintenance" result is forwarded to the host; no bitmap is cached and no cell is
        // updated.
        if (uid.equals("maintenance")) {
            hostActivity.onMessage(tag, "maintenance", (Object) null);
            return;
        }

        //ビーコンidをキーに画像データを保存
        if (bm == null) {
            // A failed download is replaced by the default image, which is not cached. Because
            // requestedIds still holds the id, the image is not requested again while this
            // fragment lives.
            bm = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png").getAbsolutePath());
        } else {
            // "StampPlus", "qr,..." and "QR..." keys are saved as given. Any other uid is a beacon
            // number and is saved as "beacon." + uid, the key addStamp reads.
            if (uid.equals("StampPlus") || uid.startsWith("qr,") || uid.startsWith("QR")) {
                FileStorage.saveBitmap(StampFragment.this.getActivity(), uid, bm);
            }else {
                FileStorage.saveBitmap(StampFragment.this.getActivity(), "beacon." + uid, bm);
            }
        }

        // The bitmap is resized after it is saved, so the cache keeps the downloaded size and
        // addStamp resizes it again when it is read back.
        if (hostActivity.getEndX() != 1f || scale != 1) {
            File url_stamp22 = new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            Bitmap baseBitmap = BitmapFactory.decodeFile(url_stamp22.getAbsolutePath());
            bm = AppUtils.scaleBitmap(bm, baseBitmap.getWidth() * hostActivity.getEndX() * scale, baseBitmap.getHeight() * hostActivity.getEndX() * scale);
        }
        // updateStampBitmap places the bitmap into every cell whose author matches the uid.
        updateStampBitmap(bm, uid);
    }

    @Override
    public void onResponse(final String code, final boolean result) {
        final String title = getActivity().getString(R.string.dialog_error_title);
        String message = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        final String button = getActivity().getString(R.string.dialog_button_ok);

        // Until initialization has succeeded, an "initializing" dialog is shown and the code is
        // not examined.
        if (!necInitialized) {
            String title2 = getActivity().getString(R.string.dialog_confirm_title);
            String message2 = getActivity().getString(R.string.dialog_necstamp_initializing);
            hostActivity.showAlertDialog(title2, message2, button);
            return;
        }

        // "A001", "A002" and every other code except "0000" show the same authorization error
        // dialog.
        if (code.equals("A001")) {
            hostActivity.showAlertDialog(title, message, button);
        } else if (code.equals("A002")) {
            hostActivity.showAlertDialog(title, message, button);
        } else if (!code.equals("0000")) {
            hostActivity.showAlertDialog(title, message, button);
        } else {
            // On "0000", the result flag is sent under "RESULT" with the message "nec_stamp_add"
            // to this fragment's own tag.
            Bundle bundle = new Bundle();
            bundle.putBoolean("RESULT", result);
            String receiverKey = tag;
            sendMessageWithData(receiverKey, "nec_stamp_add", bundle);
        }
    }

    public void refresh(boolean isAdd) {
        String userMode = RootActivityImpl.userInfo.getStampRank();
        // A null or empty rank is treated as "regular", matching buildLayout's default.
        if (userMode == null || userMode.length() == 0) userMode = "regular";

        refreshMode(isAdd, userMode);
    }

    public void refreshMode(boolean isAdd, String userMode) {
        // Null-checked because a refresh can arrive before buildLayout has found the swipe layout.
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }

        //モードが変わった場合はレイアウトを更新
        if(TextUtils.equals(layoutMode, userMode) == false)
        {
            // updateLayoutMode recomputes the grid and moves the header and explanation views;
            // stamp cells already on the sheet are neither moved nor removed here.
            layoutMode = userMode;
            updateLayoutMode(userMode);
        }else{
            // With an unchanged rank, only the count text is updated.
            countNumber.setText(RootActivityImpl.dataLoader.getQuantity());
        }


        //更新する
        boolean animated = false;
        int authorNum = RootActivityImpl.menuStateHolder.getAuthorCount();
        int startNum = 0;
        // When isAdd is true, adding starts from 0; otherwise it starts from shownCount, so with
        // shownCount 4 and 6 authors cells 4 and 5 are added.
        if (!isAdd) startNum = shownCount;
        for (int i = startNum; i < authorNum; i++) {
            // Authors beyond the sheet's cell count are not drawn.
            if (i >= stampCount) break;
            animated = addStamp(i, true);
        }
        // shownCount takes the full author count even when the loop stopped at stampCount.
        shownCount = authorNum;
        // animated holds only the result of the last addStamp call; the swipe stays disabled when
        // that call started the last-cell animation.
        if (!animated && swipeRefresh != null) {
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Removes the stamp and date views for indexes below the current stampCount; a date label is
     * removed only when its stamp view was found.
     */
    public void clearStamps() {
        ScrollView mainScroll = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout stampFrame = (FrameLayout) mainScroll.findViewById(R.id.stamp_frame);

        for (int i = 0; i < stampCount; i++) {
            ImageView stampImg = (ImageView)rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView stampDate = (TextView)rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            if (stampImg != null) {
                stampFrame.removeView(stampImg);
                stampFrame.removeView(stampDate);
            }
        }
    }

    /**
     * Recomputes the grid and moves the header, count frame, heading image and explanation box for
     * a new rank without creating them again. buildLayout must already have created those views,
     * including explainBox when QR stamps are on.
     */
    public void updateLayoutMode(String mode)
    {
        setStampSizeLayout(mode);

        String explain_url = RootActivityImpl.menuStateHolder.getCardImage(mode);

        //-----------------------------------------------------------------------------------
        //上部タイトル設定
        //-----------------------------------------------------------------------------------
        Bitmap headBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommon() + explain_url).getAbsolutePath());
        if (hostActivity.getEndX() != 1f) {
            headBitmap = AppUtils.scaleBitmap(headBitmap,headBitmap.getWidth() * hostActivity.getEndX(), headBitmap.getHeight()  * hostActivity.getEndX());
        }
        // Unlike buildLayout, heightR gets no device-specific adjustment here.
        float heightR =  headBitmap.getHeight();
        float sratio = hostActivity.getEndY() * hostActivity.getEndX();

        headerImage.setImageBitmap(headBitmap);

        FrameLayout.LayoutParams params_countFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(hostActivity.getDensity() * 0.088));
        params_countFrame.gravity = (Gravity.TOP | Gravity.RIGHT);
        params_countFrame.rightMargin = (int)(hostActivity.getDensity() * 0.025);
        params_countFrame.topMargin = (int)(heightR + hostActivity.getDensity() * 0.030);
        countFrame.setLayoutParams(params_countFrame);

        //-----------------------------------------------------------------------------------
        //スタンプの説明の見出し（スタンプを１個でも集めると・・・）画像
        //-----------------------------------------------------------------------------------
        int explainHeight = (int)(hostActivity.getDensity() * 0.14);

        FrameLayout.LayoutParams params_explain = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_explain.gravity = (Gravity.TOP);
        params_explain.topMargin = explainHeight + (int)(heightR);
        explainImage.setLayoutParams(params_explain);

        //------------------------------------------------------------------------------------------
        // （スタンプを１個でも集めると・・・）の説明文の表示
        //------------------------------------------------------------------------------------------

        int explainParadding = (int)(hostActivity.getDensity() * 0.036);
        int secHeight = (int)(hostActivity.getDensity() * 0.1);
        explainText.setText(RootActivityImpl.menuStateHolder.getExplain((mode)));
        FrameLayout.LayoutParams params_eText = new FrameLayout.LayoutParams((int)(hostActivity.getDensity() * 0.901), FrameLayout.LayoutParams.WRAP_CONTENT);
        params_eText.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The offset is header height + the heading image's current height + padding + secHeight,
        // with no per-sheet factor; getHeight() is 0 until the view has been laid out.
        params_eText.topMargin = (int)(heightR + explainImage.getHeight()) + explainParadding + secHeight;
        params_eText.leftMargin = (int)(30*hostActivity.getEndX());
        params_eText.rightMargin = (int)(30*hostActivity.getEndX());
        params_eText.bottomMargin = (int)(140*sratio);

        if(!RootActivityImpl.appConfig.isQrStampOn()) {
            explainText.setLayoutParams(params_eText);
        }else {
            explainBox.setLayoutParams(params_eText);
        }
        //---------------------------------------------------------
        //オブジェクトのYベースとなる位置を補正する
        //---------------------------------------------------------
        topOffset = 0;
        if (mode != null && mode.length() != 0 && !mode.equals("regular")) {
            // Uses getDensity() × 0.093, while buildLayout uses 0.092.
            topOffset = (int) (hostActivity.getDensity() * 0.093);        }

    }

    /* ---------------------------------------------------------------------------------------------
	 * Fragment Override
	 ---------------------------------------------------------------------------------------------- */

    @Override
    public void onComplete(boolean result) {
        // Result of NEC stamping initialization; it replaces the value startStamping gave and
        // shows an error dialog when initialization failed.
        necInitialized = result;
        if (!necInitialized) {
            final String title = getActivity().getString(R.string.dialog_error_title);
            final String message = getActivity().getString(R.string.dialog_necstamp_init_error);
            final String button = getActivity().getString(R.string.dialog_button_ok);
            hostActivity.showAlertDialog(title, message, button);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初期化処理を記述
        //アクティビティのグローバル変数の初期化
        this.tag = "StampFragment";
        hostActivity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();

        //画像取得クライアントの設置
        client = new PalletImageManager(getActivity());
        // The listener must be set before any addStamp call, or downloads would have no one to
        // report to.
        client.setListener(this);

        this.getResources().getDisplayMetrics();
        // Fixed for the fragment's lifetime; addStamp's width branches compare against this value.
        screenWidth = (int) hostActivity.getDensity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from an earlier call is detached from its old parent so it can be
        // returned and attached again.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        } else {
            // The view is built only when there is no saved state. If state exists on the first
            // call, rootLayout stays null, no thread is started and null is returned.
            if (savedInstanceState == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);

                //Background
                Drawable bgImage = Drawable.createFromPath(new File(AppPreferences.getInstance(hostActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.setBackgroundDrawable(bgImage);
                } else {
                    rootLayout.setBackground(bgImage);
                }

                // The grid is set up before any stamp is placed, so addStamp's on-demand setup is
                // not needed on this path.
                initStampLayout();

                //NECStampViewのインスタンス設定
                necView = (NECStampView) rootLayout.findViewById(R.id.necView);
                // Error toasts from the NEC view follow the same app-config flag that enables
                // stamping.
                necView.setErrorToastEnabled(RootActivityImpl.appConfig.isNecFlag());

                if (RootActivityImpl.appConfig.isNecFlag()) {
                    // 画面解像度取得
                    DisplayMetrics m = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);

                    // NECSdk初期化
                    EchossLayout layout = (EchossLayout) necView;
                    // The NEC view is an EchossLayout and is initialized with the current display
                    // metrics before the stamping options are applied.
                    layout.init(m);
                    //必要に応じて追加設定
                    necView.enableMultiTouch(false);
                    necView.applyStampingEffect(true);
                    necView.ignoreMultitouchZoomAction(false);

                    // startStamping's return value is the first value of necInitialized;
                    // onComplete may change it later.
                    necInitialized = necView.startStamping(getActivity(), StampFragment.this);
                }
            }
        }
        // Each view creation starts run() on a new worker thread, which rebuilds the card and adds
        // missing stamps.
        if (rootLayout != null) new Thread(this).start();
        return rootLayout;
    }

    @Override
    public void onPause() {
        // While the SDK has not finished initializing, its retry loop is stopped; onResume starts
        // it again.
        if (!echossInitialized) {
            EchossManager.stopEchossLibAutoRetry();
        }

        super.onPause();
        if (hostActivity != null) {
            // Host alerts are turned off while this screen is paused and back on in onResume.
            hostActivity.alertEnabled = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hostActivity != null) {
            hostActivity.hideKeyboard(hostActivity);
            hostActivity.alertEnabled = true;
            hostActivity.postFlag("stamp");
            // Resets the host's callAttempts to 2 each time this screen resumes.
            hostActivity.callAttempts = 2;

            //navigationFragment 設定
            if (hostActivity.navigationFragment != null) {
                // A negative navigation index means the screen has none of its own, so fixed icon
                // and listener 0 are used on the left and 2 on the right.
                if (StampFragment.super.leftNavigation >= 0) {
                    hostActivity.navigationFragment.setNavIcon(StampFragment.super.leftNavigation, 0);
                    hostActivity.navigationFragment.setNavClickListener(StampFragment.super.leftNavigation, 0);
                } else {
                    hostActivity.navigationFragment.setLeftIcon(0);
                    hostActivity.navigationFragment.setLeftClickListener(0);
                }
                if (StampFragment.super.rightNavigation >= 0) {
                    hostActivity.navigationFragment.setNavIcon(StampFragment.super.rightNavigation, 1);
                    hostActivity.navigationFragment.setNavClickListener(StampFragment.super.rightNavigation, 1);
                } else {
                    hostActivity.navigationFragment.setRightIcon(2);
                    hostActivity.navigationFragment.setRightClickListener(2);
                }
            }
            if (hostActivity.footerFragment != null) {
                // The footer gets the message "STAMP," with no navigation button.
                StringBuilder msg = new StringBuilder("STAMP,");
                hostActivity.showFooterMessage(msg.toString(), (NavigationButton) null);
                hostActivity.setFooterVisible(true);
            }

            if (RootActivityImpl.appConfig.isNecFlag()) {
                // From API level M, READ_PHONE_STATE must be granted at runtime before the Echoss
                // SDK is initialized.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {"android.permission.READ_PHONE_STATE"};
                    if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        // When the system says no rationale is needed, the request is made at most
                        // once per onStart; when a rationale is due, it is requested on every
                        // resume.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                            // 許可ダイアログの要求は一度だけにする
                            if (permissionRationaleShown) {
                                return;
                            }
                            permissionRationaleShown = true;
                        }
                        // Request code 1002. Returning here skips SDK init until a later resume
                        // finds the permission granted.
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                        return;
                    }
                }
                // Reached below API level M, or when the permission is already granted.
                initEchossSdk();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the once-per-start limit so the permission can be requested again after the
        // screen comes back to the front.
        permissionRationaleShown = false;
    }

    /*
     * Runnable Override
	*/

    @Override
    public void run() {
        try {
            // Waits 400 ms on the worker thread before posting the rebuild to the main looper.
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(swipeRefresh != null) swipeRefresh.setEnabled(false);
                    hostActivity.showLoading(false);
                    // buildLayout runs on every pass; a second run re-lays out the card with the
                    // rank's current data.
                    buildLayout();
                    // Both views exist once a build got past the explanation text. If not, the
                    // build is retried, the layout is switched to the current rank and existing
                    // stamp views are removed.
                    if(explainText != null && headerImage != null) {
                        explainText.setText(RootActivityImpl.menuStateHolder.getExplain((RootActivityImpl.userInfo.getStampRank())));
                    }
                    else{

                        buildLayout();

                        layoutMode = RootActivityImpl.userInfo.getStampRank();
                        updateLayoutMode(RootActivityImpl.userInfo.getStampRank());
                        clearStamps();
                    }
                    // countNumber must exist, which requires a build that reached the count
                    // section.
                    StampFragment.this.countNumber.setText(RootActivityImpl.dataLoader.getQuantity());

                    hostActivity.showLoading(false);

                    // The screen is tracked only while the fragment is attached and the string
                    // resource is found.
                    if(StampFragment.this.getActivity() != null && StampFragment.this.getActivity().getString(R.string.ga_stamp) != null){
                        hostActivity.trackScreen(StampFragment.this.getActivity().getString(R.string.ga_stamp));
                    }

                    //スタンプ張り処理を追加
                    int sheetNum = RootActivityImpl.menuStateHolder.getAuthorCount();
                    shownCount = sheetNum;
                    // Cells at or past this unread index, plus the last cell, are added with
                    // animation requested; only the last cell actually animates.
                    int startNum = RootActivityImpl.userInfo.getUnreadStampCount();
                    boolean animated = false;

                    for (int i = 0; i < sheetNum; i++){
                        ImageView stampImg = (ImageView)rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        // Only cells without a view are added, so repeated runs do not stack
                        // duplicate stamps.
                        if (stampImg == null) {
                            if(i >= stampCount) break;
                            if (i == stampCount -1 || i >= startNum) {
                                animated = addStamp(i, true);
                            } else {
                                animated = addStamp(i, false);
                            }
                        }
                    }
                    // The swipe is enabled only when the last added cell did not animate;
                    // otherwise it stays disabled.
                    if (!animated && swipeRefresh != null) {
                        swipeRefresh.setEnabled(true);
                    }
                    // Ends the spinner started by a pull-to-refresh.
                    if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    if (hostActivity != null && hostActivity.navigationFragment != null) {
                        // The host's header is shown only when its navigation fragment exists.
                        hostActivity.setHeaderVisible(true);
                    }
                }
            });

        } catch (Exception e){
        }
    }

}
