/*
 * Shows a full-screen dialog where the user picks one of nine business-category icons arranged in
 * a three-by-three grid, then either filters the activity's my-list shop screen or asks the
 * activity to run a shop search for that category. onCreate sets up the window, creates the nine
 * selection records and builds every view in code from PNG images stored under the preferences'
 * common path. Each bitmap is scaled by the activity's getEndX factor whenever that factor is not
 * 1. Icon taps go through onClick, which records the chosen category and swaps icon images so only
 * the most recently tapped icon shows its "_on" variant. The search button reads the shared
 * industryCategory field, and onDestroy clears the search-started flag on the activity's app
 * search fragment.
 */
package jp.gartador.copro.fragment.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Serves as the click listener for the nine icon views itself; the cancel and search buttons use
 * their own anonymous listeners instead.
 */
public class AppSelectDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast once in onCreate. It supplies the density values, the scale factor, the
     * loading indicator and the fragments the search button talks to.
     */
    private RootActivityImpl activity;
    /**
     * Built in onCreate and handed back unchanged by onCreateDialog, so every view lookup in
     * buildLayout works against this same instance.
     */
    private Dialog dialog;

    Resources resources;

    /**
     * Read from the activity's resources in onCreate and used only to compute the one-dip pixel
     * unit in buildLayout.
     */
    DisplayMetrics displayMetrics;

    /**
     * Read from the "TYPE_SEARCH" argument; the value "mylist" sends the search button to local
     * filtering instead of a search request.
     */
    String searchType;

    int selectedIndex = 0;
    // 大きい画面の場合はレイアウト値を大きくする
    boolean isLargeScreen = false;
    /**
     * Horizontal inset for the outer icon columns and the two buttons, in units of dp1: 18 on
     * large screens, 12 otherwise.
     */
    int marginDp;
    /**
     * Nine slots, index 0 to 8, filled by buildLayout in grid order. onClick maps list position c
     * to iconViews[c], so the array and iconItems must stay aligned.
     */
    ImageView[] iconViews;
    /**
     * Scratch reference reused for each icon while building; once buildLayout finishes, it points
     * at the ninth icon.
     */
    ImageView iconView;
    /**
     * Category label of the last tapped icon. It stays null until a tap, which is what makes the
     * search button show the error dialog.
     */
    String industryCategory;

    // 各アイコンの選択状態
    ArrayList<IconItem> iconItems = new ArrayList<>();
    /**
     * Scratch holder reused while filling iconItems.
     */
    IconItem currentItem;

    /**
     * Returns a fragment with no arguments; callers must attach a Bundle holding "TYPE_SEARCH"
     * before creation, because onCreate reads it from getArguments().
     */
    public static AppSelectDialogFragment newInstance() {
        return new AppSelectDialogFragment();
    }

    /**
     * Builds the whole dialog content in code: an outer RelativeLayout, plus a centered background
     * frame holding the icon board and a bottom button row. initIconItems must run first, because
     * this method stores each icon into iconViews.
     */
    private void buildLayout() {
        // 解像度に合わせてレイアウト値を調整
        if(activity.getDensity() == 480 || activity.getDensity() == 540 || activity.getDensity() == 1440){
            // Only these three exact getDensity() values count as large; any other value,
            // including nearby ones, takes the small-screen margins.
            isLargeScreen = true;
            marginDp = 18;
        }else{
            isLargeScreen = false;
            marginDp = 12;
        }

        // dp1 is the pixel size of one dip divided by activity.density2, truncated to int.
        // Example: with a display density of 3.0 and density2 of 1.5, 3.0 / 1.5 = 2, so a margin
        // of 12 becomes 24 px. If the quotient falls below 1, the cast yields 0 and every margin
        // and padding built from dp1 collapses to zero.
        int dp1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) /activity.density2);

        // ベースレイアウト
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);
        RelativeLayout rLayout = new RelativeLayout(getActivity());
        // Width comes from getDensity() and height from getStartX(), both cast to int pixels.
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams((int)activity.getDensity(), (int)activity.getStartX());
        rLayout.setLayoutParams(rLayoutParams);
        frame.addView(rLayout);


        // ダイアログ背景
        File bgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_bg.png" );
        Bitmap background = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
        // A factor of exactly 1.0 skips scaling; any other value multiplies both dimensions, so
        // 0.75 turns a 400×300 bitmap into 300×225. The same check repeats for every image below.
        if (activity.getEndX() != 1.0f) {
            background = AppUtils.scaleBitmap(background, activity.getEndX() * background.getWidth(),
                    activity.getEndX() * background.getHeight());
        }
        BitmapDrawable dialogBg = new BitmapDrawable(getResources(), background);

        FrameLayout bgLayout = new FrameLayout(getActivity());
        bgLayout.setBackground(dialogBg);
        // Top padding is larger than bottom so the icon board starts below the top edge of the
        // background image: 55 and 18 dp1 on large screens, 40 and 12 otherwise.
        if (isLargeScreen) {
            bgLayout.setPadding(0, 55 * dp1, 0, 18 * dp1);
        } else {
            bgLayout.setPadding(0, 40 * dp1, 0, 12 * dp1);
        }

        // The background frame is sized to the possibly scaled background bitmap, so that image's
        // dimensions fix the dialog's visible size.
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                background.getWidth(),background.getHeight());
        bgParams.gravity = Gravity.CENTER;
        bgLayout.setLayoutParams(bgParams);


        // ボード1行目1番のアイコン（ボードの高さにも使用）
        File iconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_1.png" );
        Bitmap icon1 = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        // 画像リサイズ
        if (activity.getEndX() != 1.0f) {
            icon1 = AppUtils.scaleBitmap(icon1, activity.getEndX() * icon1.getWidth(), activity.getEndX() * icon1.getHeight());
        }

        // アイコンボード
        FrameLayout iconFrame = new FrameLayout(getActivity());
        // Board height is three times the first icon's height plus 22 dp1. The three rows sit at
        // the top, vertical center and bottom of this height, so the extra space is split between
        // the two gaps.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, icon1.getHeight() * 3 + 22 * dp1);
        iconFrame.setLayoutParams(frameParams);

        // ボード1行目
        FrameLayout line1Frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, icon1.getHeight());
        line1Frame.setLayoutParams(frameParams1);
        
        // ボード1行目1番
        iconView = new ImageView(getActivity());
        // Ids 1 to 9 are what onClick switches on; each must match its case label and its
        // iconViews slot (id minus one).
        iconView.setId(1);
        FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(icon1.getWidth(), icon1.getHeight());
        // Within each row, left, center and right gravity with equal side margins produce the
        // three columns.
        flParam.gravity = Gravity.LEFT;
        flParam.leftMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam);
        iconView.setImageBitmap(icon1);
        iconViews[0] = iconView;
        iconView.setOnClickListener(this);
        line1Frame.addView(iconView);

        // ボード1行目2番
        File iconFile2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_2.png" );
        Bitmap icon2 = BitmapFactory.decodeFile(iconFile2.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon2 = AppUtils.scaleBitmap(icon2, activity.getEndX() * icon2.getWidth(), activity.getEndX() * icon2.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(2);
        FrameLayout.LayoutParams flParam2 = new FrameLayout.LayoutParams(icon2.getWidth(), icon2.getHeight());
        flParam2.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(flParam2);
        iconView.setImageBitmap(icon2);
        iconViews[1] = iconView;
        iconView.setOnClickListener(this);
        line1Frame.addView(iconView);

        // ボード1行目3番
        File iconFile3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_3.png" );
        Bitmap icon3 = BitmapFactory.decodeFile(iconFile3.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon3 = AppUtils.scaleBitmap(icon3, activity.getEndX() * icon3.getWidth(), activity.getEndX() * icon3.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        FrameLayout.LayoutParams flParam3 = new FrameLayout.LayoutParams(icon3.getWidth(), icon3.getHeight());
        flParam3.gravity = Gravity.RIGHT;
        flParam3.rightMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam3);
        iconView.setImageBitmap(icon3);
        iconViews[2] = iconView;
        iconView.setOnClickListener(this);
        line1Frame.addView(iconView);

        iconFrame.addView(line1Frame);

        // ボード2行目
        FrameLayout line2Frame = new FrameLayout(getActivity());
        // Row height is taken from the third icon of the previous row, and row 3 uses icon6, so
        // the rows assume all icons share one height.
        FrameLayout.LayoutParams frameParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, icon3.getHeight());
        // Centered vertically inside the board.
        frameParams2.gravity = Gravity.CENTER_VERTICAL;
        line2Frame.setLayoutParams(frameParams2);

        // ボード2行目1番
        File iconFile4 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_4.png" );
        Bitmap icon4 = BitmapFactory.decodeFile(iconFile4.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon4 = AppUtils.scaleBitmap(icon4, activity.getEndX() * icon4.getWidth(), activity.getEndX() * icon4.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(4);
        FrameLayout.LayoutParams flParam4 = new FrameLayout.LayoutParams(icon4.getWidth(), icon4.getHeight());
        flParam4.gravity = Gravity.LEFT;
        flParam4.leftMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam4);
        iconView.setImageBitmap(icon4);
        iconViews[3] = iconView;
        iconView.setOnClickListener(this);
        line2Frame.addView(iconView);

        // ボード2行目2番
        File iconFile5 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_5.png" );
        Bitmap icon5 = BitmapFactory.decodeFile(iconFile5.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon5 = AppUtils.scaleBitmap(icon5, activity.getEndX() * icon5.getWidth(), activity.getEndX() * icon5.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(5);
        FrameLayout.LayoutParams flParam5 = new FrameLayout.LayoutParams(icon5.getWidth(), icon5.getHeight());
        flParam5.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(flParam5);
        iconView.setImageBitmap(icon5);
        iconViews[4] = iconView;
        iconView.setOnClickListener(this);
        line2Frame.addView(iconView);

        // ボード2行目3番
        File iconFile6 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_6.png" );
        Bitmap icon6 = BitmapFactory.decodeFile(iconFile6.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon6 = AppUtils.scaleBitmap(icon6, activity.getEndX() * icon6.getWidth(), activity.getEndX() * icon6.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(6);
        FrameLayout.LayoutParams flParam6 = new FrameLayout.LayoutParams(icon6.getWidth(), icon6.getHeight());
        flParam6.gravity = Gravity.RIGHT;
        flParam6.rightMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam6);
        iconView.setImageBitmap(icon6);
        iconViews[5] = iconView;
        iconView.setOnClickListener(this);
        line2Frame.addView(iconView);

        iconFrame.addView(line2Frame);

        // ボード3行目
        FrameLayout line3Frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams frameParams3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, icon6.getHeight());
        // Pinned to the bottom of the board.
        frameParams3.gravity = Gravity.BOTTOM;
        line3Frame.setLayoutParams(frameParams3);

        // ボード3行目1番
        File iconFile7 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_7.png" );
        Bitmap icon7 = BitmapFactory.decodeFile(iconFile7.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon7 = AppUtils.scaleBitmap(icon7, activity.getEndX() * icon7.getWidth(), activity.getEndX() * icon7.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(7);
        FrameLayout.LayoutParams flParam7 = new FrameLayout.LayoutParams(icon7.getWidth(), icon7.getHeight());
        flParam7.gravity = Gravity.LEFT;
        flParam7.leftMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam7);
        iconView.setImageBitmap(icon7);
        iconViews[6] = iconView;
        iconView.setOnClickListener(this);
        line3Frame.addView(iconView);

        // ボード3行目2番
        File iconFile8 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_8.png" );
        Bitmap icon8 = BitmapFactory.decodeFile(iconFile8.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon8 = AppUtils.scaleBitmap(icon8, activity.getEndX() * icon8.getWidth(), activity.getEndX() * icon8.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(8);
        FrameLayout.LayoutParams flParam8 = new FrameLayout.LayoutParams(icon8.getWidth(), icon8.getHeight());
        flParam8.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(flParam8);
        iconView.setImageBitmap(icon8);
        iconViews[7] = iconView;
        iconView.setOnClickListener(this);
        line3Frame.addView(iconView);

        // ボード3行目3番
        File iconFile9 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_9.png" );
        Bitmap icon9 = BitmapFactory.decodeFile(iconFile9.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            icon9 = AppUtils.scaleBitmap(icon9, activity.getEndX() * icon9.getWidth(), activity.getEndX() * icon9.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(9);
        FrameLayout.LayoutParams flParam9 = new FrameLayout.LayoutParams(icon9.getWidth(), icon9.getHeight());
        flParam9.gravity = Gravity.RIGHT;
        flParam9.rightMargin = marginDp * dp1;
        iconView.setLayoutParams(flParam9);
        iconView.setImageBitmap(icon9);
        iconViews[8] = iconView;
        iconView.setOnClickListener(this);
        line3Frame.addView(iconView);

        iconFrame.addView(line3Frame);

        bgLayout.addView(iconFrame);



        // Button row, anchored to the bottom of the background frame so it sits in the padded area
        // below the board.
        FrameLayout frame1 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams buttonFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonFrameParams.gravity = Gravity.BOTTOM;
        frame1.setLayoutParams(buttonFrameParams);

        Bitmap btn = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_btn_cancel.png" ).getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            btn = AppUtils.scaleBitmap(btn, activity.getEndX() * btn.getWidth(), activity.getEndX() * btn.getHeight());
        }

        ImageView button = new ImageView(getActivity());
        button.setImageBitmap(btn);
        FrameLayout.LayoutParams flParam12 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flParam12.gravity = Gravity.BOTTOM;
        flParam12.leftMargin = marginDp * dp1;
        button.setLayoutParams(flParam12);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without touching industryCategory and turns the
                // activity's loading indicator off.
                dialog.dismiss();
                activity.showLoading(false);
            }
        });
        frame1.addView(button);

        Bitmap btn2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_btn_search.png" ).getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            btn2 = AppUtils.scaleBitmap(btn2, activity.getEndX() * btn2.getWidth(), activity.getEndX() * btn2.getHeight());
        }

        ImageView button2 = new ImageView(getActivity());
        button2.setImageBitmap(btn2);
        FrameLayout.LayoutParams flParam13 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flParam13.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        flParam13.rightMargin = marginDp * dp1;
        button2.setLayoutParams(flParam13);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search proceeds only once a category has been tapped; a null or empty value
                // shows an error dialog and leaves this dialog open.
                if (industryCategory != null && !industryCategory.equals("")) {
                    // Sets the activity's pending-list flag before either route runs.
                    activity.isListPending = true;
                    Bundle params = new Bundle();
                    params.putString("INDUSTRY_CATEGORY", industryCategory);
                    // searchType must be non-null here; it comes from the fragment arguments.
                    if (searchType.equals("mylist")) {
                        // マイリストショップ画面でフィルタリング
                        activity.myListShopFragment.filterByCategory(industryCategory);
                    }else {
                        // 選択した業種カテゴリで店舗検索を依頼
                        activity.onMessage("SelectAppDialogFragment", "search_app_shop", params);
                    }
                    // The dialog is dismissed only after the filter or message call returns.
                    dialog.dismiss();
                }else{
                    String selectType = getResources().getString(R.string.app_search_no_selected);
                    showErrorDialog(selectType);
                    return;
                }
            }
        });
        frame1.addView(button2);

        bgLayout.addView(frame1);


        frame.addView(bgLayout);
    }

    /**
     * Allocates the nine-slot view array and appends nine unselected IconItem records with indices
     * 1 to 9. It appends rather than resets, so it is meant to run once per fragment, from
     * onCreate.
     */
    public void initIconItems(){
        iconViews = new ImageView[9];
        // 1～9がそれぞれのアイコンのindex
        int i = 1;
        while (i <= 9) {
            currentItem = new IconItem();
            currentItem.setIndex(i);
            currentItem.setSelected(false);
            iconItems.add(currentItem);
            i++;
        }
        Toast.makeText(getContext(), "list size : " + iconItems.toString(), Toast.LENGTH_SHORT);
    }

    /**
     * Per-icon selection flag. onClick sets it on a tap and clears it again while redrawing, so
     * between taps every flag is false.
     */
    public class IconItem{

        /**
         * One-based position, matching the icon view id.
         */
        int index;

        boolean selected;

        public void setIndex(int index){
            this.index = index;
        }

        public void setSelected(boolean selected){
            this.selected = selected;
        }

        public boolean isSelected(){
            return selected;
        }
    }

    /**
     * Shows a modal AlertDialog with the given message and a close button. Because
     * setCancelable(false) is applied after show, back presses and outside taps do not close it;
     * only the button does.
     */
    public void showErrorDialog(String msg) {
        String title = getResources().getString(R.string.error_title);
        String positiveBtn = getResources().getString(R.string.dialog_button_close);
        AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        alertDialog.setCancelable(false);
    }

    /**
     * Handles taps on the nine icons: it sets industryCategory from the view id, marks the
     * matching item selected, then redraws all nine icons.
     */
    @Override
    public void onClick(View v) {
        // 選択したアイコンの業種カテゴリを設定し、選択状態にする
        switch (v.getId()){
        	case 1:
        		industryCategory = "リラク・ボディケア";
        		// The item list is zero-based, so id 1 maps to get(0).
        		iconItems.get(0).setSelected(true);
        		break;
        	case 2:
        		industryCategory = "ビューティ";
        		iconItems.get(1).setSelected(true);
        		break;
        	case 3:
        		industryCategory = "医療";
			iconItems.get(2).setSelected(true);
        		break;
        	case 4:
        		industryCategory = "趣味・教育";
			iconItems.get(3).setSelected(true);
        		break;
        	case 5:
        		industryCategory = "暮らし・生活";
			iconItems.get(4).setSelected(true);
        		break;
        	case 6:
        		industryCategory = "グルメ";
			iconItems.get(5).setSelected(true);
        		break;
        	case 7:
        		industryCategory = "お出かけ・レジャー";
			iconItems.get(6).setSelected(true);
        		break;
        	case 8:
        		industryCategory = "ショッピング";
			iconItems.get(7).setSelected(true);
        		break;
        	case 9:
        		industryCategory = "ビジネス";
			iconItems.get(8).setSelected(true);
        		break;
        }

        // 選択済みは選択画像に、非選択は非選択画像表示
        Bitmap iconBg;
        // Example: tapping id 5 marks iconItems[4] selected. The loop then loads pop_icon_5_on.png
        // for c = 4 and clears its flag, and reloads pop_icon_N.png for the other eight, so only
        // the latest tap appears highlighted. Every tap decodes all nine images again.
        for(int c=0;c<iconItems.size();c++){
            if (iconItems.get(c).isSelected()) {
                // 選択画像を表示し、選択状態を解除する
                File checkFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "omiseapp/pop_icon_" + (c + 1) + "_on.png");
                iconBg = BitmapFactory.decodeFile(checkFile.getAbsolutePath());
                // 画像リサイズ
                if (activity.getEndX() != 1.0f) {
                    iconBg = AppUtils.scaleBitmap(iconBg, activity.getEndX() * iconBg.getWidth(), activity.getEndX() * iconBg.getHeight());
                }

                ImageView unCheckIcon = iconViews[c];
                unCheckIcon.setImageBitmap(iconBg);
                // Clearing the flag here means the next tap starts from all-unselected, since the
                // switch sets only the newly tapped item.
                iconItems.get(c).setSelected(false);
            }else{
                // アイコン非選択の場合
                File checkFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_" + (c+1) + ".png" );
                iconBg = BitmapFactory.decodeFile(checkFile.getAbsolutePath());
                // 画像リサイズ
                if (activity.getEndX() != 1.0f) {
                    iconBg = AppUtils.scaleBitmap(iconBg, activity.getEndX() * iconBg.getWidth(), activity.getEndX() * iconBg.getHeight());
                }

                ImageView unCheckIcon = iconViews[c];
                unCheckIcon.setImageBitmap(iconBg);
            }
        }
    }

    /**
     * Builds the dialog here rather than in onCreateDialog. The window setup must precede
     * setContentView, and initIconItems must precede buildLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        dialog = new Dialog(getActivity());

        // Android requires requestFeature before content is set, so this call must stay ahead of
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Transparent window background, so only the bitmap background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_select_app_layout);
        // Must be read before buildLayout, which needs it to compute dp1.
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // getArguments() must be non-null here.
        Bundle args = getArguments();
        searchType = args.getString("TYPE_SEARCH");

        initIconItems();
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate; the framework calls this after onCreate, so the
        // instance already exists.
        return dialog;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Resets the app search fragment's searchStarted flag whenever this fragment is destroyed,
        // whatever closed it; the reset is skipped when that fragment is null.
        if(activity.appSearchOmiseFragment!=null){
            activity.appSearchOmiseFragment.searchStarted = false;
        }
    }

}
