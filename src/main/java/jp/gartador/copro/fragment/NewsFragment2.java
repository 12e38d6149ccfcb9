/*
 * Shows the news list as pages of eight rows, with previous and next buttons, a range label, a
 * mark-all-read button and, when the favorite-shop flag is set, a tab bar that switches between
 * the full news list and the favorites list. onCreateView inflates the root once and starts a
 * background thread; its run waits 400 ms and then calls buildViews and refreshRows on the main
 * thread. pageIndex is the shared cursor. The paging buttons and tabs change it, showPrevPage and
 * showNextPage save it through AppPreferences, and onResume reloads it. refreshRows and
 * updatePageLabel both derive the visible range from pageIndex and the size of the active list,
 * while each NewsItemRow loads its thumbnail asynchronously, scales it on a worker thread and
 * posts it back to the main thread.
 */
package jp.gartador.copro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopNews;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * ニュース一覧画面(ページング用コントローラー)
 * <p>
 * ページごとに8件のお知らせリスト(タイトル、日付、画像)
 * を表示する
 * </p>
 *
 */
public class NewsFragment2 extends AbstractCommonFragment implements Runnable {

    // メモリ解放用ルートContainer
    RelativeLayout layoutRoot;
    // ビュー格納Scroll
    ScrollView scrollView;
    // News画像＆テキスト描画Containerレイアウト
    FrameLayout newsFrame;
    /**
     * Tab bar for the full list (listMode 1) and favorites (listMode 2). It is created only when
     * isFavoriteShopFlag() is true, so every read of tabBar.listMode in this class tests that flag
     * first and relies on && short-circuiting to avoid dereferencing a null tabBar.
     */
    NewsTabBar tabBar;

    // 親Activityクラス
    RootActivityImpl rootActivity;
    // 本体資源
    Resources resources;
    // ニュース記事テーブル
    TableLayout rowTable;
    // ページ番号表示
    TextView pageLabel;
    // 前のページへ戻る
    ImageButton prevButton;
    // 次のページへ進む
    ImageButton nextButton;
    /**
     * Mark-all-read button. It is enabled only while the user's unread id list is non-empty, and
     * the dialog's yes branch disables it again.
     */
    ImageButton readAllButton;

    // セル指定用定数
    private final int unsetRowIndex = -1;
    /**
     * Both unset indexes are passed to createCellParams, which does not read its arguments, so
     * their values have no effect on layout.
     */
    private final int unsetColumnIndex = -1;

    // 一時停止中フラグ
    boolean paused = false;

    // ページインデクス保持用
    int pageIndex = 0;

    /**
     * TableRowのセルオプション生成
     *
     * @param column 列(未参照)
     * @param row 行(未参照)
     * @return 幅・高さともMATCH_PARENTのパラメータ
     */
    private TableLayout.LayoutParams createCellParams(int column, int row) {
        // Neither argument is read, so every row gets the same full-width, full-height TableLayout
        // params, the params type TableLayout expects for its TableRow children.
        TableLayout.LayoutParams params = null;
        params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
        );

        // パラメータリターン
        return params;
    }

    // ビュー構築
    private void buildViews() {

        // Scrollview取得
        scrollView = (ScrollView) layoutRoot.findViewById(R.id.scrollView1);
        // news_frame is looked up inside the scroll view, so the row table added to it scrolls.
        // The footer, label and buttons added directly to layoutRoot stay fixed.
        newsFrame = (FrameLayout) scrollView.findViewById(R.id.news_frame);
        // Product of getEndX() and getEndY(), used to scale the fixed pixel margins below. For
        // example, 0.5 and 0.5 give 0.25, so the paging buttons get 25 px side margins and the
        // label is raised 9 px.
        float screenHeightRate = rootActivity.getEndX()*rootActivity.getEndY();

        // 1ページのテーブルを初期化
        rowTable = new TableLayout(getActivity());

        // タブの高さ(タブ未配置時は0)
        float tabBarHeight = 0;

        // タブを配置
        if (RootActivityImpl.appConfig.isFavoriteShopFlag()) {

            // The tab bar is added to layoutRoot before the footer and buttons. setup() gives it
            // top-aligned params and computes tabHeight, which becomes the table's top margin so
            // the first row starts below the tabs.
            tabBar = new NewsTabBar(getActivity());
            tabBar.setup();
            layoutRoot.addView(tabBar);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tabBarHeight = tabBar.tabHeight;
        }

        //footer貼り付け
        File footer_bg = new File(AppPreferences.getInstance(
                rootActivity.getApplicationContext())
                .getUrlCommonCommon() + "news/news_footer_bg.png");
        // The footer image is read from the common asset directory. When getEndX() is not 1, both
        // sides are multiplied by getEndX(), which keeps the aspect ratio: 640x120 at 0.5 becomes
        // 320x60.
        Bitmap bitmap = BitmapFactory.decodeFile(footer_bg.getAbsolutePath());
        if(rootActivity.getEndX() != 1f){
            bitmap = AppUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getEndX(),bitmap.getHeight() * rootActivity.getEndX());
        }

        // The table is as wide as getDensity(), which this class also uses as the width basis for
        // the dialog and the row columns.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) rootActivity.getDensity(), FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = (int)tabBarHeight;
        // The bottom margin equals the scaled footer height, so the last row can be scrolled clear
        // of the footer image drawn over the bottom of layoutRoot.
        params.bottomMargin = bitmap.getHeight();
        rowTable.setLayoutParams(params);
        newsFrame.addView(rowTable);

        //Footer貼り付け
        ImageView footerView = new ImageView( getActivity() );
        footerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footerView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligned to the bottom of the root, outside the scroll view, so the footer stays in place
        // while the rows scroll.
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerView.setLayoutParams(params2);
        layoutRoot.addView(footerView);

        File prev_button = new File(AppPreferences.getInstance(
                rootActivity.getApplicationContext())
                .getUrlCommonCommon() + "menu/menu_controll_back.png");
        // This is the enabled back image. updatePageLabel, called at the end of this method,
        // replaces it with the disabled variant while on page 0.
        Bitmap prev_btnBitmap = BitmapFactory.decodeFile(prev_button.getAbsolutePath());
        if(rootActivity.getEndX() != 1f){
            prev_btnBitmap = AppUtils.scaleBitmap(prev_btnBitmap,prev_btnBitmap.getWidth() * rootActivity.getEndX(),prev_btnBitmap.getHeight() * rootActivity.getEndX());
        }

        // 前ページボタンの初期化
        prevButton = new ImageButton(getActivity());

        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        // Clearing the background leaves only the bitmap visible, and the same pattern recurs for
        // every button below.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            prevButton.setBackgroundDrawable(null);
        } else {
            prevButton.setBackground(null);
        }
        prevButton.setImageBitmap(prev_btnBitmap);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPrevPage();
            }
        });
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The left margin is 100 * rate, so with a rate of 1 the button sits 100 px in from the
        // left edge.
        int leftMargin = (int)(100*screenHeightRate);
        params3.setMargins(leftMargin, 0, 0, 0);
        prevButton.setLayoutParams(params3);
        layoutRoot.addView(prevButton);

        // Full-width, centered page-range label, raised 37 * rate from the bottom, between the two
        // paging buttons.
        pageLabel = new TextView(getActivity());
        if (android.os.Build.VERSION.SDK_INT < 16) {
            pageLabel.setBackgroundDrawable(null);
        } else {
            pageLabel.setBackground(null);
        }
        pageLabel.setTextColor(Color.BLACK);
        // setTextSize takes sp. The scaled size is truncated to an int, so 15 * 0.7 = 10.5 becomes
        // 10.
        pageLabel.setTextSize((int)(15*rootActivity.getEndX()));
        pageLabel.setGravity(Gravity.CENTER);
        // Placeholder only. updatePageLabel overwrites it in the same main-thread task, before the
        // next draw.
        pageLabel.setText("text");
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int bottomMargin = (int)(37*screenHeightRate);
        params4.setMargins(0, 0, 0, bottomMargin);
        pageLabel.setLayoutParams(params4);
        layoutRoot.addView(pageLabel);


        // Starts with the disabled next image. updatePageLabel swaps in the enabled image when
        // items exist past the current page.
        File next_button = new File(AppPreferences.getInstance(
                rootActivity.getApplicationContext())
                .getUrlCommonCommon() + "menu/menu_controll_next_disabled.png");
        Bitmap next_btnBitmap = BitmapFactory.decodeFile(next_button.getAbsolutePath());
        if(rootActivity.getEndX() != 1f){
            next_btnBitmap = AppUtils.scaleBitmap(next_btnBitmap,next_btnBitmap.getWidth() * rootActivity.getEndX(),next_btnBitmap.getHeight() * rootActivity.getEndX());
        }

        // 次のページボタンの初期化
        nextButton = new ImageButton(getActivity());
        if (android.os.Build.VERSION.SDK_INT < 16) {
            nextButton.setBackgroundDrawable(null);
        } else {
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(next_btnBitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextPage();
            }
        });
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Anchored to the bottom-right corner and pushed 100 * rate in from the right. The
        // read-all button uses the same two rules without margins, so it sits right in that
        // corner.
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int rightMargin = (int)(100*screenHeightRate);
        params5.setMargins(0, 0, rightMargin, 0);
        nextButton.setLayoutParams(params5);
        layoutRoot.addView(nextButton);

        //全既読ボタン
        File read_button = new File(AppPreferences.getInstance(
                rootActivity.getApplicationContext())
                .getUrlCommonCommon() + "news/news_btn_read.png");
        Bitmap read_btn_Bitmap = BitmapFactory.decodeFile(read_button.getAbsolutePath());
        if(rootActivity.getEndX() != 1f){
            read_btn_Bitmap = AppUtils.scaleBitmap(read_btn_Bitmap,read_btn_Bitmap.getWidth() * rootActivity.getEndX(),read_btn_Bitmap.getHeight() * rootActivity.getEndX());
        }
        readAllButton = new ImageButton(getActivity());
        if (android.os.Build.VERSION.SDK_INT < 16) {
            readAllButton.setBackgroundDrawable(null);
        } else {
            readAllButton.setBackground(null);
        }
        readAllButton.setImageBitmap(read_btn_Bitmap);
        // The initial state comes from the unread id list size at build time; an empty list
        // disables the button.
        if(rootActivity.userInfo.unreadNewsIds.size() <= 0){
            readAllButton.setEnabled(false);
        }else {
            readAllButton.setEnabled(true);
        }


        readAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialog
                final Dialog dialog = new Dialog(getContext());

                // Inflate
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.custom_dialog_read_all_news, null);
                dialog.setContentView(dialogLayout);

                //Dialogの幅を設定(画面の横サイズの2/3)
                dialog.getWindow().setLayout((int) (rootActivity.getDensity() * 2) / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                //ダイアログの背景を透明に
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT) );

                // Not cancelable, so the back key and outside taps do not close the dialog; only
                // the yes and no buttons dismiss it.
                dialog.setCancelable(false);

                //Toast
                LayoutInflater inflater2 = getActivity().getLayoutInflater();
                // One toast layout is inflated per dialog and filled by whichever button is
                // pressed, so both branches show their own title and message strings in the same
                // view.
                final View toastLayout = inflater2.inflate(R.layout.custom_toast_read_all_news, null);

                // はい ボタン
                Button button_yes = (Button) dialogLayout.findViewById(R.id.btn_dialog_yes);
                button_yes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Yes branch, in order: dismiss, clear the unread ids, and call
                        // refreshRows so every row re-checks hasUnreadNews for its background. It
                        // then resets the left navigation icon, posts the news flag, and disables
                        // this button so it cannot be pressed again.
                        dialog.dismiss();
                        //はい処理(既読)
                        rootActivity.userInfo.unreadNewsIds = null;
                        refreshRows();

                        //メニュー
                        rootActivity.navigationFragment.setLeftIcon(0);

                        rootActivity.postFlag("news");
                        readAllButton.setEnabled(false);
                        ((TextView)toastLayout.findViewById(R.id.tv_title_toast)).setText(getResources().getString(R.string.title_button_yes));
                        ((TextView)toastLayout.findViewById(R.id.tv_message_toast)).setText(getResources().getString(R.string.message_button_yes));

                        // A custom-view Toast shown vertically centered for the short duration;
                        // the no branch builds an identical one.
                        Toast toast = new Toast(getContext());
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                // いいえ ボタン
                Button button_no = (Button) dialogLayout.findViewById(R.id.btn_dialog_no);
                // The no branch changes no state; it only dismisses the dialog and shows the
                // no-variant toast.
                button_no.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //いいえ処理(アクションなし)
                        dialog.dismiss();
                        ((TextView)toastLayout.findViewById(R.id.tv_title_toast)).setText(getResources().getString(R.string.title_button_no));
                        ((TextView)toastLayout.findViewById(R.id.tv_message_toast)).setText(getResources().getString(R.string.message_button_no));

                        Toast toast = new Toast(getContext());
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                // ダイアログを表示します
                dialog.show();
            }
        });
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        readAllButton.setLayoutParams(params6);
        layoutRoot.addView(readAllButton);

        // ラベルの文字列をセット
        updatePageLabel();
    }

    // １ページ前へ戻る
    private void showPrevPage() {
        // On page 0 the index stays put, but the table and label are still rebuilt. Only an actual
        // move is saved with setPageId under rootActivity.appId, which onResume reads back.
        if (pageIndex > 0) {
            pageIndex--;
            // ページIDを保存
            AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, pageIndex);
        }

        // テーブルを更新
        refreshRows();

        // ラベルの文字列をセット
        updatePageLabel();
    }

    // １ページ次へ進む
    private void showNextPage() {
        // 現ページの先頭番号
        int check_index = (pageIndex * 8) + 1;
        // The count comes from the list the current tab shows: all news, or the favorites list
        // when the flag is on and listMode is 2.
        int max_item_num = RootActivityImpl.assetDownloader.getNews().size();

        // tab表示対応
        if (RootActivityImpl.appConfig.isFavoriteShopFlag() && tabBar.listMode == 2) {
            max_item_num = RootActivityImpl.assetDownloader.getFavoriteNews().size();
        }

        // ページが存在しなければ 、進まない
        if ((check_index + 8) > max_item_num) {
            // With 20 items: page 0 gives check 1, and 9 <= 20, so it advances. Page 1 gives 9 and
            // 17 <= 20, so it advances to page 2. Page 2 gives 17 and 25 > 20, so it returns
            // without rebuilding anything. With 16 items, page 1 already stops because 17 > 16.
            return;
        }

        // 項目が残っていれば、進む
        if (check_index < max_item_num) {
            // 次ページへ
            pageIndex++;
            // ページIDを保存
            AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, pageIndex);

        }

        // テーブルを更新
        refreshRows();

        // ラベルの文字列をセット
        updatePageLabel();
    }

    // リストを更新する
    private void refreshRows() {

        // 既存の内容をリセット
        rowTable.removeAllViews();
        // Removing the rows drops this fragment's references to them. System.gc() requests a
        // collection so their finalize methods can unhook listeners and recycle bitmaps, though
        // the VM may defer it.
        System.gc();

        // 1ページの範囲をチェック
        int minRow = (pageIndex * 8) + 1;
        int maxRow = (pageIndex * 8) + 8;

        int max_item_num = RootActivityImpl.assetDownloader.getNews().size();

        // tab表示対応
        if (RootActivityImpl.appConfig.isFavoriteShopFlag() && tabBar.listMode == 2) {
            max_item_num = RootActivityImpl.assetDownloader.getFavoriteNews().size();
        }


        // Clamp the 1-based last row to the list size. When the page would start past the end,
        // minRow is pulled down to maxRow.
        if (maxRow > max_item_num) {
            maxRow = max_item_num;
        }

        // ページの範囲にあわせる
        if (minRow > maxRow) {
            minRow = maxRow;
        }

        // 配置するセルを生成
        int rowIndex = 0;
        int calcMaxRow = (maxRow - minRow);

        // The row count is maxRow - minRow plus one, except for an empty list. With 20 items on
        // page 2: minRow 17, maxRow 20, count 4 and rowIndex 20, so indexes 16 to 19 are built.
        // With no items on page 0, maxRow clamps to 0, minRow becomes 0 and the count stays 0.
        if ((maxRow == minRow) && (minRow != 0)) {
            // 1セル
            calcMaxRow += 1;
        } else if (minRow == 0) {
            // 項目なしの場合
            calcMaxRow += 0;
        } else {
            calcMaxRow += 1;
        }
        rowIndex = (pageIndex * 8) + calcMaxRow;
        // The loop starts at minRow - 1 because rows are 1-based and list indexes are 0-based. The
        // index >= 0 test skips the lone -1 that an empty list produces.
        for (int index = minRow-1; index < rowIndex; index++) {
            // テーブルIndexは0から始まるので1減らして配置
            // 配置可能かどうかだけ、チェック
            if (index >= 0) {
                // Each row is a new NewsItemRow that looks its item up again by index and starts
                // its own image load.
                NewsItemRow rowItem = new NewsItemRow(getActivity());
                TableRow childRow = rowItem.buildRow(index);
                rowTable.addView(
                        childRow,
                        createCellParams(
                                unsetColumnIndex, unsetRowIndex)
                );
            }
        }

        // 再描画を促す
        rowTable.invalidate();
    }

    // ページ情報のラベルを更新する
    private void updatePageLabel() {

        // 1ページの範囲をチェック
        int minRow = (pageIndex * 8) + 1;
        int maxRow = (pageIndex * 8) + 8;

        int max_item_num = RootActivityImpl.assetDownloader.getNews().size();

        // tab対応
        if (RootActivityImpl.appConfig.isFavoriteShopFlag() && tabBar.listMode == 2) {
            max_item_num = RootActivityImpl.assetDownloader.getFavoriteNews().size();
        }

        // Same clamping as refreshRows, so the label and the table agree on the visible range.
        if (maxRow > max_item_num) {
            maxRow = max_item_num;
        }

        // ページの範囲にあわせる
        if (minRow > maxRow) {
            minRow = maxRow;
        }

        // Label更新
        String text;
        // The unit strings surround the total count, for example "1～8（" + page_before + "20" +
        // page_after + "）" on page 0 of 20.
        String page_before= resources.getString(R.string.table_unit_before);
        String page_after= resources.getString(R.string.table_unit_after);

        // The test works on the Locale.toString() form. ja, zh_TW, th and yo put the unit strings
        // directly against the count; every other locale puts a space on each side of it.
        if (Locale.getDefault().toString().contains("ja")  || Locale.getDefault().toString().equals("zh_TW") ||
                Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo")) {
            text = String.valueOf(minRow) + "～" + String.valueOf(maxRow) + "（" + page_before + String.valueOf(max_item_num) + page_after + "）";
        } else {
            text = String.valueOf(minRow) + "～" + String.valueOf(maxRow) + "（"+page_before+" " + String.valueOf(max_item_num) + " "+page_after+"）";
        }

        pageLabel.setText(text);

        // ボタンの状態と表示画像を更新
        String backmenu_path;
        Bitmap backmenu_Bitmap;
        // Page 0 disables the back button and shows its disabled image; any later page enables it
        // with the normal image.
        if (pageIndex == 0) {
            backmenu_path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back_disabled.png";
            prevButton.setEnabled(false);
        } else {
            backmenu_path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_back.png";
            prevButton.setEnabled(true);
        }
        File back_button = new File(backmenu_path);
        backmenu_Bitmap = BitmapFactory.decodeFile(back_button.getAbsolutePath());
        if(rootActivity.getEndX() != 1f){
            backmenu_Bitmap = AppUtils.scaleBitmap(backmenu_Bitmap,backmenu_Bitmap.getWidth() * rootActivity.getEndX(),backmenu_Bitmap.getHeight() * rootActivity.getEndX());
        }
        prevButton.setImageBitmap(backmenu_Bitmap);

        String nextmenu_path;
        Bitmap nextmenu_Bitmap;
        // Next is disabled once the clamped last row reaches the item count. With 20 items, page 2
        // gives maxRow 20 and disables it, while page 0 gives 8 and leaves it enabled. An empty
        // list gives 0 == 0 and disables it.
        if (maxRow == max_item_num) {
            nextmenu_path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            nextmenu_path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }
        nextmenu_Bitmap = BitmapFactory.decodeFile(nextmenu_path);
        if(rootActivity.getEndX() != 1f){
            nextmenu_Bitmap = AppUtils.scaleBitmap(nextmenu_Bitmap,nextmenu_Bitmap.getWidth() * rootActivity.getEndX(),nextmenu_Bitmap.getHeight() * rootActivity.getEndX());
        }
        nextButton.setImageBitmap(nextmenu_Bitmap);
    }

    // 初期化
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // rootActivity and resources are captured once here, before onCreateView. The cast
        // requires the host activity to be a RootActivityImpl.
        super.onCreate(savedInstanceState);
        // ログ表示用TAGを設定
        tag = "NewsFragment";

        // 関連するActivityを設定
        rootActivity = (RootActivityImpl) getActivity();
        // リソースを取得
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 既にView構築済みの場合。親から排除してからリターン
        if (layoutRoot != null) {
            // On a repeat onCreateView the already-built root is reused. It must first be detached
            // from its old parent, because Android refuses to add a view that still has a parent.
            ViewGroup parent = (ViewGroup) layoutRoot.getParent();
            if (parent != null) {
                parent.removeView(layoutRoot);
            }

            return layoutRoot;
        }

        // Views are built only on a fresh creation. The stored page id is reset to 0, and a thread
        // is started whose run() builds the views on the main thread after a delay.
        if (savedInstanceState == null) {
            // フラグメント画面を読み込み
            layoutRoot = (RelativeLayout) getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_news, null);

            // 背景色を設定
            layoutRoot.setBackgroundColor(Color.WHITE);

            // ページIDを初期化
            AppPreferences.getInstance(rootActivity.getApplicationContext()).setPageId(rootActivity.appId, 0);

            // ビュー構築用スレッド
            new Thread(this).start();
        }

        // ビューを返す
        return layoutRoot;
    }

    // GC用
    @Override
    public void onDestroy() {

        // 画面のビュー削除
        if (layoutRoot != null) {
            // 子Viewを削除
            layoutRoot.removeAllViews();
            // ContentedViewのみ参照削除
            layoutRoot = null;
        }

        // Nulling layoutRoot before super.onDestroy() also makes a build task still pending in
        // run() return early, since that task checks layoutRoot for null.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused is true, onResult drops thumbnails that arrive.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (rootActivity != null) {
            // clearPending and sendFavorites run on every resume, before the navigation icons are
            // set.
            rootActivity.clearPending();

            rootActivity.sendFavorites();

            // メニューを配置
            if (rootActivity.navigationFragment != null) {
                // leftNavigation and rightNavigation hold a navigation item passed from the
                // previous screen when they are >= 0. Otherwise the left slot gets icon 0 and the
                // right slot icon 2.
                if (leftNavigation >= 0) {
                    // 前のページから指定を受けていれば復元
                    rootActivity.navigationFragment.setNavIcon(leftNavigation, 0);
                    rootActivity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    rootActivity.navigationFragment.setLeftIcon(0);
                    rootActivity.navigationFragment.setLeftClickListener(0);
                }

                // 前のページから指定を受けていれば復元
                if (rightNavigation >= 0) {
                    rootActivity.navigationFragment.setNavIcon(rightNavigation, 1);
                    rootActivity.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    rootActivity.navigationFragment.setRightIcon(2);
                    rootActivity.navigationFragment.setRightClickListener(2);
                }
            }

            // (フッタの表示)
            if (rootActivity.footerFragment != null) {
                // Hides the activity footer whenever its fragment exists; this screen draws its
                // own footer image instead.
                rootActivity.setFooterVisible(false);
            }

            // ページIDをAppPreferencesから読み込み
            pageIndex = AppPreferences.getInstance(rootActivity.getApplicationContext()).getPageId(rootActivity.appId);

            // 構築済みのテーブルがあれば更新
            if (rowTable != null) {
                // pageIndex was just reloaded from preferences. The table is rebuilt only when it
                // already has rows, so the first resume, where rowTable is still null because
                // buildViews runs later, is skipped, and so is an empty list.
                if (rowTable.getChildCount() != 0) {
                    refreshRows();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    // 待機後にメインスレッドでビューを構築
    @Override
    public void run() {
        try {
            // The sleep runs on the thread started in onCreateView, so onCreateView returns first.
            // View work is then posted to the main looper, because Android views may only be
            // touched on the main thread.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());

            // View構築。
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the wait, which clears
                    // layoutRoot, or detached from its activity. The loading indicator is still
                    // hidden before returning.
                    if (layoutRoot == null || getActivity() == null) {
                        rootActivity.showLoading(false);
                        return;
                    }
                    // buildViews must run before refreshRows, because it creates rowTable and,
                    // when the flag is set, the tabBar that refreshRows reads.
                    buildViews();
                    refreshRows();
                    rootActivity.showLoading(false);

                    // Reports the screen under the ga_news string once the list has been built.
                    rootActivity.trackScreen(getActivity().getString(R.string.ga_news));

                    // ヘッダを表示
                    if ((rootActivity != null) && (rootActivity.navigationFragment != null)) {
                        rootActivity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    // 1行の新着ニュース(TableRow)
    private class NewsItemRow extends TableRow implements Runnable, PalletImageManager.ResultListener {

        // 取得オブジェクト保持用
        ImageView thumbnail;
        // ImageViewに配置する画像保持(finalizeで解放)
        Bitmap coverBitmap;
        // イメージローダー
        PalletImageManager imageManager;

        /**
         * Each row owns its own PalletImageManager and registers itself as the listener, so
         * onResult receives only this row's image; finalize unregisters it.
         */
        public NewsItemRow(Context context) {
            super(context);

            // DL設定を初期化
            imageManager = new PalletImageManager(getActivity());
            imageManager.maintenanceMode = true;
            // 自分が結果を待ち受ける
            imageManager.setListener(this);
        }

        /**
         * Fills this row for the item at the 0-based position in the active list and returns the
         * row itself. It holds a square thumbnail and a text column, with a background chosen by
         * read state and position parity.
         */
        private TableRow buildRow(int position) {
            // ニュース記事の指定
            ShopNews.NewsItem newsItem;

            if (RootActivityImpl.appConfig.isFavoriteShopFlag() && tabBar.listMode == 2) {
                newsItem = RootActivityImpl.assetDownloader.getFavoriteNews().get(position);
            } else {
                newsItem = RootActivityImpl.assetDownloader.getNews().get(position);
            }

            // A null entry returns the row with no children, and refreshRows still adds it to the
            // table.
            if (newsItem == null) {
                return this;
            }

            // 画面幅から余白サイズを算出
            double smallpadding = 0.02;
            double largepadding = 0.281;
            int padding = 0;
            // Outer padding is 2% of getDensity() and the thumbnail box 28.1%, truncated: at 720
            // these give 14 px and 202 px.
            padding = (int) (rootActivity.getDensity() * smallpadding);

            //左カラムに画像配置
            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            //画像読み込み
            String newsID;
            int thumbnail_padding = (int)(largepadding * rootActivity.getDensity());

            // The first positive of the four image ids is requested, with "id=" plus the id as the
            // request and the id as the key. If none is positive, the local no-image file is shown
            // instead, scaled to the box size when getEndX() is not 1.
            if(newsItem.getImageId() > 0){
                newsID = String.valueOf(newsItem.getImageId());
                imageManager.loadImage(getActivity(),"id="+newsID,newsID);
            }else if(newsItem.getImageId2() > 0){
                newsID = String.valueOf(newsItem.getImageId2());
                imageManager.loadImage(getActivity(),"id="+newsID,newsID);

            }else if(newsItem.getImageId3() > 0){
                newsID = String.valueOf(newsItem.getImageId3());
                imageManager.loadImage(getActivity(),"id="+newsID,newsID);

            }else if(newsItem.getImageId4() > 0){
                newsID = String.valueOf(newsItem.getImageId4());
                imageManager.loadImage(getActivity(),"id="+newsID,newsID);
            }else {
                File noImgFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
                Bitmap noImg = BitmapFactory.decodeFile(noImgFile.getAbsolutePath());
                if (rootActivity.getEndX() != 1f) {
                    noImg = AppUtils.scaleBitmap(noImg, thumbnail_padding,thumbnail_padding);
                }
                thumbnail.setImageBitmap(null);
                thumbnail.setImageBitmap(noImg);
            }

            //タイトルテキスト設定
            LinearLayout textColumn = buildTextColumn(position);

            // 行に余白を設定
            TableRow.LayoutParams params1 = new TableRow.LayoutParams(thumbnail_padding, thumbnail_padding);
            // At padding 14 the thumbnail margins are 14, 14, 7 and 14. The half-size right margin
            // keeps it close to the text column, which is 67% of getDensity() wide.
            params1.setMargins(padding,padding,padding/2,padding);
            addView(thumbnail,params1);

            TableRow.LayoutParams params2 = new TableRow.LayoutParams((int) (0.67 * rootActivity.getDensity()),
                    TableRow.LayoutParams.MATCH_PARENT);
            params2.setMargins(padding/2,padding/2,padding,padding/2);
            addView(textColumn,params2);


            BitmapDrawable bitmapDrawable;
            // 状態と行番号で背景画像を調整
            if (!RootActivityImpl.userInfo.hasUnreadNews(newsItem.getId())) {
                if (position % 2 == 0) {
                    File file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png");
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmapDrawable = new BitmapDrawable(resources, bitmap);

                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        setBackgroundDrawable(bitmapDrawable);
                    } else {
                        setBackground(bitmapDrawable);
                    }
                } else {
                    File file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png");
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmapDrawable = new BitmapDrawable(resources, bitmap);
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        setBackgroundDrawable(bitmapDrawable);
                    } else {
                        setBackground(bitmapDrawable);
                    }
                }
            } else {
                File file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_pink.png");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                bitmapDrawable = new BitmapDrawable(resources, bitmap);
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    setBackgroundDrawable(bitmapDrawable);
                } else {
                    setBackground(bitmapDrawable);
                }
            }

            // クリックリスナーを生成(クロージャ実装)
            // ニュース記事のIDを取得
            final int itemId = newsItem.getId();

            // ニュース日付生成(文字列)
            final String dateText = newsItem.getReserveYear() + "/" + newsItem.getReserveMonth() + "/" + newsItem.getReserveDate();

            // A click passes the date, the item id and, with the flag on, the current listMode to
            // callback.onLog under move_news_detail. itemId and dateText are finals captured for
            // the listener.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // パラメタを生成
                    Bundle bundle = new Bundle();
                    bundle.putString("NEWS_DATE", dateText);
                    bundle.putInt("NEWS_ID", itemId);

                    if (RootActivityImpl.appConfig.isFavoriteShopFlag()) {
                        // 表示中のタブを詳細画面へ渡す
                        bundle.putInt("NEWS_CATEGORY", tabBar.listMode);
                    }

                    // 記事の詳細画面へ遷移
                    callback.onLog(tag, "move_news_detail", bundle);
                }
            });

            // 請け負ったRowを返す
            return this;
        }

        // タイトルを配置用カラム
        private LinearLayout buildTextColumn(int position) {
            // テキストカラム
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            // Looks the item up again by position in the active list, the same way buildRow does.
            ShopNews.NewsItem newsItem;

            if (RootActivityImpl.appConfig.isFavoriteShopFlag() && tabBar.listMode == 2) {
                // お気に入り
                newsItem = RootActivityImpl.assetDownloader.getFavoriteNews().get(position);
            } else {
                // 新着お知らせ
                newsItem = RootActivityImpl.assetDownloader.getNews().get(position);
            }

            if (newsItem == null) {
                return this;
            }
            float screenHeightRate = rootActivity.getEndX()*rootActivity.getEndY();

            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(1); //0が横並び、1が縦並び

            // タイトルTextView
            final TextView titleView = new TextView(getActivity());
            // サイズ・体裁を整える
            titleView.setTextSize((int)(12*rootActivity.getEndX()));
            // Bold black title, sized 12 sp times getEndX() and truncated to an int like the other
            // text sizes.
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(0xFF000000);

            // Ellipsizing needs the laid-out width, so it runs once, on the first global layout
            // pass, limited to three lines.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //removeOnGlobalLayoutListenerでリスナ削除しないとsetText後も呼ばれ続けるので
                        titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        //default 3行
                        AppUtils.ellipsize(titleView,3, TextUtils.TruncateAt.END);
                    }
                });

            // Item側で持っているTitleをTextView側に配置
            titleView.setText(newsItem.getTitle());

            // タイトル
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same top margin, 10 * rate, separates the title from the row top and the body
            // from the title.
            int top_margin = (int) (10*screenHeightRate);
            params1.topMargin = top_margin;
            titleView.setLayoutParams(params1);
            root.addView(titleView);
            titleView.invalidate();

            // 本文TextView
            final TextView textView = new TextView(getActivity());
            textView.setTextSize((int)(10*rootActivity.getEndX()));
            // 行数制限
            textView.setSingleLine(false);
            // The body is capped at two lines here, and again by AppUtils.ellipsize on its first
            // layout pass.
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(Color.rgb(170,170,170));

            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    AppUtils.ellipsize(textView,2, TextUtils.TruncateAt.END);
                }
            });
            // Item側で持っているTextをTextView側に配置
            textView.setText(newsItem.getContent());

            // 本文
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.topMargin = top_margin;
            textView.setLayoutParams(params2);
            root.addView(textView);
            textView.invalidate();

            // 日付・矢印配置用
            FrameLayout layout1 = new FrameLayout(getActivity());
            new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Same 67%-of-getDensity() width as the column params set in buildRow, with full
            // height so the bottom gravity below works.
            layout1.setLayoutParams(new LinearLayout.LayoutParams((int) (0.67 * rootActivity.getDensity()),
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // 日付TextView
            final TextView textView2 = new TextView(getActivity());
            textView2.setTextColor(0xFF000000);
            textView2.setGravity(Gravity.BOTTOM| Gravity.RIGHT);
            // Date order depends on the locale string: ja, zh_TW and yo get Y/M/D; th and vi get
            // D/M/Y; every other locale gets M/D/Y.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")) {
                textView2.setText(newsItem.getReserveYear() + "/" + newsItem.getReserveMonth() + "/" + newsItem.getReserveDate());
            } else if(Locale.getDefault().toString().contains("th") ||Locale.getDefault().toString().contains("vi")
                ) {
                textView2.setText(newsItem.getReserveDate() + "/" + newsItem.getReserveMonth() + "/" + newsItem.getReserveYear());
            } else {
                textView2.setText(newsItem.getReserveMonth() + "/" + newsItem.getReserveDate() + "/" + newsItem.getReserveYear());
            }
            // サイズを整える
            textView2.setTextSize((int)(10*rootActivity.getEndX()));
            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // 右下に配置とマージン指定で位置の調整
            params4.gravity = Gravity.BOTTOM| Gravity.RIGHT;
            params4.bottomMargin = (int) (rootActivity.getDensity() * 0.011);
            // Both the date and the arrow are anchored bottom-right in the same frame. The date's
            // right margin is 20 * rate larger than the arrow's 1% of getDensity().
            params4.rightMargin = (int) (20*screenHeightRate + rootActivity.getDensity() * 0.01);
            textView2.setLayoutParams(params4);

            layout1.addView(textView2);

            root.addView(layout1);

            //矢印画像貼り付け
            File arrow = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommonCommon() + "news/news_list_arrow.png");
            // The arrow is scaled by getEndX() on both sides when that is not 1, like the other
            // asset images.
            Bitmap arrowbitmap = BitmapFactory.decodeFile(arrow.getAbsolutePath());
            if(rootActivity.getEndX() != 1f){
                arrowbitmap = AppUtils.scaleBitmap(arrowbitmap,arrowbitmap.getWidth() * rootActivity.getEndX(),arrowbitmap.getHeight() * rootActivity.getEndX());
            }
            ImageView arrowImg = new ImageView( getActivity() );
            arrowImg.setImageBitmap(arrowbitmap);
            // The view is sized to the scaled bitmap and sits half of the 10 dp padding above the
            // bottom.
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                    arrowbitmap.getWidth(), arrowbitmap.getHeight());
            // 右下に配置とマージン指定で位置の調整
            params3.gravity = Gravity.BOTTOM| Gravity.RIGHT;
            params3.bottomMargin = (padding/2);
            params3.rightMargin = (int) (rootActivity.getDensity() * 0.01);
            arrowImg.setLayoutParams(params3);
            layout1.addView(arrowImg);

            // 作成したLayoutを返す
            return root;
        }

        // 非同期画像読み込み完了
        @Override
        public void onResult(Bitmap bitmap, String key) {

            // メンテナンス通知
            if (key.equals("maintenance")) {
                // A key of maintenance is forwarded through callback.onMessage instead of being
                // treated as an image. After that, a null bitmap or a paused fragment ends the
                // call, and otherwise the bitmap is kept and scaled on a new thread.
                callback.onMessage(tag, "maintenance", null);
                return;
            }

            // 画像取得失敗時はリターン
            if (bitmap == null) return;

            // 画面解除中はリターン
            if (paused)
                return;

            // 取得結果画像を保持
            this.coverBitmap = bitmap;
            // 別スレッドで画像サイズ算出
            new Thread(this).start();
        }

        // インスタンス削除用
        @Override
        protected void finalize() throws Throwable {
            // Runs when the collector reclaims a row, such as one removed by refreshRows. After
            // the superclass call, it unhooks the listener, clears the thumbnail and recycles the
            // held bitmap.
            try {
                super.finalize();
            } finally {
                // Listenerを切断
                imageManager.setListener(null);
                // コンテント削除
                if (thumbnail != null) {
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        thumbnail.setBackgroundDrawable(null);
                    } else {
                        thumbnail.setBackground(null);
                    }
                    // ビットマプ削除
                    thumbnail.setImageBitmap(null);
                    // 一旦開放
                    thumbnail = null;
                }
                // 画像削除
                if (coverBitmap != null) {
                    coverBitmap.recycle();
                    coverBitmap = null;
                }
            }
        }

        // 画像のリサイズを手動実行
        @Override
        public void run() {
            // Runs on the thread started by onResult. The box is 28.1% of getDensity(), truncated.
            // The scale is the smaller of box/width and box/height, so the image fits both ways,
            // and it is then multiplied by a factor chosen from getDensity(): 3 up to 540, 2 up to
            // 800, 1.5 above.
            try {
                // サムネイル枠のサイズ
                float thumbnail_padding = (int)(rootActivity.getDensity() * 0.281);
                // 枠に対する幅・高さの倍率
                float scaleW = thumbnail_padding / coverBitmap.getWidth();
                float scaleH = thumbnail_padding / coverBitmap.getHeight();
                float screenWidth = rootActivity.getDensity();
                float deviceDensity;
                if (screenWidth <= 540) {
                    deviceDensity = 3;
                } else if (screenWidth <= 800 && screenWidth > 540) {
                    deviceDensity = 2;
                } else {
                    deviceDensity = 1.5f;
                }

                // 枠に収まる方の倍率を採用
                float scale = Math.min(scaleW, scaleH);

                // With getDensity() 720: box 202, bitmap 404x303, scaleW 0.5, scaleH about 0.667,
                // scale 0.5 and factor 2, so the result is 404x303. The CENTER_INSIDE thumbnail
                // then fits it into the 202 px box. scale is 0 only when the box is 0.
                if (scale != 0) {
                    coverBitmap = AppUtils.scaleBitmap(coverBitmap,coverBitmap.getWidth()*scale*deviceDensity,coverBitmap.getHeight()*scale*deviceDensity);
                }
                // メインスレッドで画像を配置
                Handler handler = new Handler(Looper.getMainLooper());
                // The bitmap is set on the main looper. The null check covers a row whose finalize
                // has already cleared the thumbnail.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thumbnail != null) {
                            thumbnail.setImageBitmap(null);
                            thumbnail.setImageBitmap(coverBitmap);
                        }
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    // タブwidget
    private class NewsTabBar extends LinearLayout{

        /**
         * Tab buttons. The active tab is kept disabled, and the disabled state shows the selected
         * image.
         */
        ImageButton listButton;
        ImageButton favoButton;

        // TabのHeight
        float tabHeight = 0;
        // 1 = 新着
        // 2 = お気に入り
        int listMode = 1;


        public NewsTabBar(Context context) {
            super(context);
        }

        /**
         * Builds both tab buttons from images under getUrlCommon(), not the getUrlCommonCommon()
         * path used elsewhere. Returns this bar with full-width, top-aligned RelativeLayout
         * params.
         */
        public LinearLayout setup() {

            File listFile = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_new_selected.png");
            Bitmap listTabbutton = BitmapFactory.decodeFile(listFile.getAbsolutePath());
            if(rootActivity.getEndX() != 1f){
                listTabbutton = AppUtils.scaleBitmap(listTabbutton,listTabbutton.getWidth() * rootActivity.getEndX(),listTabbutton.getHeight() * rootActivity.getEndX());
            }
            // The scaled selected-tab image height minus getDensity() / 2 * 0.06. At 720 a 100 px
            // image gives 100 - 21.6 = 78.4, which buildViews truncates to a 78 px table top
            // margin.
            tabHeight = (float)(listTabbutton.getHeight() - rootActivity.getDensity()/ 2 * 0.06);

            listButton = new ImageButton(getActivity());
            File list_drawable_button = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_new_selected.png");
            File list_button = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_new.png");

            // Two drawables per tab: the plain image and the selected image, each decoded from its
            // own asset file.
            Bitmap list_drawable_button_asset = BitmapFactory.decodeFile(list_drawable_button.getAbsolutePath());
            BitmapDrawable list_drawable = new BitmapDrawable(resources, list_drawable_button_asset );
            Bitmap list_button_asset = BitmapFactory.decodeFile(list_button.getAbsolutePath());
            BitmapDrawable list_bitmapDrawable = new BitmapDrawable(resources, list_button_asset);
            StateListDrawable list_stateListDrawable = new StateListDrawable();

            // Enabled shows the plain image and disabled the selected one, so setEnabled(false)
            // both marks the active tab and blocks repeat clicks on it.
            list_stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, list_bitmapDrawable);
            list_stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, list_drawable);
            if (android.os.Build.VERSION.SDK_INT < 16) {
                listButton.setBackgroundDrawable(list_stateListDrawable);
            } else {
                listButton.setBackground(list_stateListDrawable);
            }

            // Button size equals the scaled selected image, while the drawables come from unscaled
            // decodes and stretch to fit.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(listTabbutton.getWidth(),listTabbutton.getHeight());
            listButton.setLayoutParams(params);
            // The full list is the starting tab (listMode 1), so its button starts disabled.
            listButton.setEnabled(false);
            listButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Switching tabs resets pageIndex to 0 and rebuilds both the rows and the
                    // label from the newly chosen list.
                    favoButton.setEnabled(true);
                    listButton.setEnabled(false);
                    listMode = 1;

                    pageIndex = 0;
                    refreshRows();
                    updatePageLabel();
                }
            });
            this.addView(listButton);

            File favoTabbutton_file = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_favo.png");
            Bitmap favoTabbutton = BitmapFactory.decodeFile(favoTabbutton_file.getAbsolutePath());
            if(rootActivity.getEndX() != 1f){
                favoTabbutton = AppUtils.scaleBitmap(favoTabbutton,favoTabbutton.getWidth() * rootActivity.getEndX(),favoTabbutton.getHeight() * rootActivity.getEndX());
            }
            favoButton = new ImageButton(getActivity());
            File favo_drawable_button = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_favo_selectes.png");
            File favo_button = new File(AppPreferences.getInstance(
                    rootActivity.getApplicationContext())
                    .getUrlCommon() + "news/message_tab_favo.png");

            Bitmap favo_drawable_button_asset = BitmapFactory.decodeFile(favo_drawable_button.getAbsolutePath());
            BitmapDrawable favo_drawable = new BitmapDrawable(resources, favo_drawable_button_asset );
            Bitmap favo_button_asset = BitmapFactory.decodeFile(favo_button.getAbsolutePath());
            BitmapDrawable favo_bitmapDrawable = new BitmapDrawable(resources, favo_button_asset);
            StateListDrawable favo_stateListDrawable = new StateListDrawable();

            favo_stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, favo_bitmapDrawable);
            favo_stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, favo_drawable);
            if (android.os.Build.VERSION.SDK_INT < 16) {
                favoButton.setBackgroundDrawable(favo_stateListDrawable);
            } else {
                favoButton.setBackground(favo_stateListDrawable);
            }

            // Sized to the scaled favorites image, the same way the list button is sized.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(favoTabbutton.getWidth(),favoTabbutton.getHeight());
            favoButton.setLayoutParams(params2);
            favoButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // listMode 2 makes refreshRows, updatePageLabel, showNextPage and each row
                    // read getFavoriteNews() instead of getNews().
                    favoButton.setEnabled(false);
                    listButton.setEnabled(true);
                    listMode = 2;

                    pageIndex = 0;
                    refreshRows();
                    updatePageLabel();
                }
            });
            this.addView(favoButton);


            // Top-aligned and full width inside layoutRoot; its height wraps the two buttons.
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            this.setLayoutParams(params3);

            return this;

        }
    }
}
