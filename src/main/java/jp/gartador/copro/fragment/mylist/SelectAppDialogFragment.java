/*
 * Builds and runs a full-screen picker dialog in which the user taps one of nine category icons
 * and then confirms a search by that category. onCreate creates the Dialog itself, reads the
 * TYPE_SEARCH argument, allocates the icon state in initIcons and then builds the whole view tree
 * in code in setupLayout, so onCreateDialog only hands back the prepared dialog. Every image is
 * decoded from files under the shared path from AppPreferences and scaled by the host activity's
 * getEndX() factor. Tapping an icon stores a category string in industryCategory and redraws the
 * nine icons. The search button then passes that string either to the my-list fragment or to the
 * activity as a message, and onDestroy clears the searching flag on the activity's search
 * fragment.
 */
package jp.gartador.copro.fragment.mylist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the nine icon views, which are told apart by the view ids 1
 * to 9 set in setupLayout.
 */
public class SelectAppDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreate; the code relies on it being a RootActivityImpl and uses its
     * scale values, loading indicator and fragments.
     */
    private RootActivityImpl activity;
    /**
     * Built once in onCreate and returned unchanged from onCreateDialog; the cancel and search
     * handlers dismiss it directly.
     */
    private Dialog dialog;

    Resources resources;

    int selectedIndex = 0;
    /**
     * Set in setupLayout from getDensity(); chooses the larger top and bottom padding of the
     * background frame.
     */
    boolean largeScreen = false;

    /**
     * Takes no arguments, so the caller must still set an arguments Bundle holding a TYPE_SEARCH
     * string before the fragment is created, because onCreate reads it without a null check.
     */
    public static SelectAppDialogFragment newInstance(){

        return new SelectAppDialogFragment();
    }

    DisplayMetrics displayMetrics;
    /**
     * "mylist" makes the search button filter the my-list fragment directly; any other value sends
     * a search message to the activity instead.
     */
    String searchType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects feature requests once content has been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags keep the screen on and let the dialog show over, and dismiss, the lock
        // screen.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Transparent window background, so only the decoded pop_bg image shows as the dialog's
        // visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_select_app_layout);

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        Bundle mbundle = getArguments();
        // getArguments() must not be null here; see newInstance.
        searchType = mbundle.getString("TYPE_SEARCH");

        // initIcons must run first, because it allocates iconViews, which setupLayout fills by
        // index.
        initIcons();
        setupLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is already fully built in onCreate, which runs before this, so
        // savedInstanceState is not used.
        return dialog;
    }

    /**
     * Side margin in units that are multiplied by size2: 18 on the listed large densities, 12
     * otherwise.
     */
    int marginFactor;
    /**
     * Category chosen by the last icon tap; null until an icon is tapped, and the search button
     * refuses to proceed while it is null or empty.
     */
    String industryCategory;

    /**
     * Builds the view tree in code: a spacer, then a background frame holding a three-by-three
     * grid of icons, then a bottom row with cancel and search buttons. Each image is decoded from
     * the shared directory and scaled the same way, and the icon views are stored in iconViews in
     * id order 1 to 9.
     */
    private void setupLayout() {
        // Only the exact values 480, 540 and 1440 count as large screens; any other value gets the
        // smaller padding and margins.
        if (activity.getDensity() == 480l || activity.getDensity() == 540l || activity.getDensity() == 1440l) {
            largeScreen = true;
            marginFactor = 18;
        } else {
            largeScreen = false;
            marginFactor = 12;
        }

        float density2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // One dp in pixels divided by the activity's density2, truncated to int; for example 3.0
        // over 1.5 gives 2, while 3.0 over 2 gives 1.5, which truncates to 1. All hard-coded
        // paddings and margins below are multiplied by it.
        int size2 = (int) (density2/activity.density2);

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogFrame = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);

        // Spacer added to dialogFrame before the main frame, with its width from getDensity() and
        // its height from getStartX().
        RelativeLayout space = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams((int) activity.getDensity(), (int) activity.getStartX());
        space.setLayoutParams(spaceParams);
        dialogFrame.addView(space);

        File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_bg.png");
        Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Images are scaled only when getEndX() is not 1, and width and height are multiplied by
        // the same factor, keeping the aspect ratio.
        if (activity.getEndX() != 1){
            temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());
        }
        Drawable d = new BitmapDrawable(getResources(), temp);

        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackground(d);
        // Padding inside the background image; for example with size2 = 2 a large screen gets 110
        // px at the top and 36 px at the bottom, other screens 80 px and 24 px.
        if (largeScreen){
            frame.setPadding(0, 55*size2, 0, 18*size2);
        } else {
            frame.setPadding(0, 40*size2, 0, 12*size2);
        }
        // The frame takes the size of the scaled background bitmap and is centred in dialogFrame.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        frameParams.gravity = Gravity.CENTER;
        frame.setLayoutParams(frameParams);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_1.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        FrameLayout row1Frame = new FrameLayout(getActivity());
        // Grid height is three icon heights plus 22 units, based on icon 1's height; for an icon
        // 100 px tall and size2 = 2 that is 300 + 44 = 344 px. The three row frames sit at the
        // top, vertical centre and bottom inside it.
        FrameLayout.LayoutParams row1FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, temp.getHeight()*3 + 22*size2);
        row1Frame.setLayoutParams(row1FrameParams);

        FrameLayout row1Sub1Frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams row1Sub1FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  temp.getHeight());
        row1Sub1Frame.setLayoutParams(row1Sub1FrameParams);

        iconView = new ImageView(getActivity());
        // onClick switches on this id, and the id minus one is the slot in iconViews and
        // iconStates, so ids, array slots and image file numbers must stay in step.
        iconView.setId(1);
        FrameLayout.LayoutParams icon1Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        // Each row places its icons with left, centre and right gravity, and the two side icons
        // are pushed inward by marginFactor * size2.
        icon1Params.gravity = Gravity.LEFT;
        icon1Params.leftMargin = marginFactor * size2;
        iconView.setLayoutParams(icon1Params);
        iconView.setImageBitmap(temp);
        iconViews[0] = iconView;
        iconView.setOnClickListener(this);
        row1Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_2.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(2);
        FrameLayout.LayoutParams icon2Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon2Params.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(icon2Params);
        iconView.setImageBitmap(temp);
        iconViews[1] = iconView;
        iconView.setOnClickListener(this);
        row1Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_3.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        FrameLayout.LayoutParams icon3Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon3Params.gravity = Gravity.RIGHT;
        icon3Params.rightMargin = marginFactor * size2;
        iconView.setLayoutParams(icon3Params);
        iconView.setImageBitmap(temp);
        iconViews[2] = iconView;
        iconView.setOnClickListener(this);
        row1Sub1Frame.addView(iconView);

        row1Frame.addView(row1Sub1Frame);

        FrameLayout row2Sub1Frame = new FrameLayout(getActivity());
        // Row height comes from the last decoded bitmap, icon 3, so the rows assume that all icons
        // share one height.
        FrameLayout.LayoutParams row2Sub1FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  temp.getHeight());
        // The middle row is vertically centred in the grid; the first row has no gravity set and
        // so sits at the top.
        row2Sub1FrameParams.gravity = Gravity.CENTER_VERTICAL;
        row2Sub1Frame.setLayoutParams(row2Sub1FrameParams);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_4.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(4);
        FrameLayout.LayoutParams icon4Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon4Params.gravity = Gravity.LEFT;
        icon4Params.leftMargin = marginFactor * size2;
        iconView.setLayoutParams(icon4Params);
        iconView.setImageBitmap(temp);
        iconViews[3] = iconView;
        iconView.setOnClickListener(this);
        row2Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_5.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(5);
        FrameLayout.LayoutParams icon5Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon5Params.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(icon5Params);
        iconView.setImageBitmap(temp);
        iconViews[4] = iconView;
        iconView.setOnClickListener(this);
        row2Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_6.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(6);
        FrameLayout.LayoutParams icon6Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon6Params.gravity = Gravity.RIGHT;
        icon6Params.rightMargin = marginFactor * size2;
        iconView.setLayoutParams(icon6Params);
        iconView.setImageBitmap(temp);
        iconViews[5] = iconView;
        iconView.setOnClickListener(this);
        row2Sub1Frame.addView(iconView);

        row1Frame.addView(row2Sub1Frame);

        FrameLayout row3Sub1Frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams row3Sub1FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  temp.getHeight());
        // The third row is pinned to the bottom of the grid, giving three evenly spaced rows
        // inside the height set on row1Frame.
        row3Sub1FrameParams.gravity = Gravity.BOTTOM;
        row3Sub1Frame.setLayoutParams(row3Sub1FrameParams);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_7.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(7);
        FrameLayout.LayoutParams icon7Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon7Params.gravity = Gravity.LEFT;
        icon7Params.leftMargin = marginFactor * size2;
        iconView.setLayoutParams(icon7Params);
        iconView.setImageBitmap(temp);
        iconViews[6] = iconView;
        iconView.setOnClickListener(this);
        row3Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_8.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(8);
        FrameLayout.LayoutParams icon8Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon8Params.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(icon8Params);
        iconView.setImageBitmap(temp);
        iconViews[7] = iconView;
        iconView.setOnClickListener(this);
        row3Sub1Frame.addView(iconView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_9.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        iconView = new ImageView(getActivity());
        iconView.setId(9);
        FrameLayout.LayoutParams icon9Params = new FrameLayout.LayoutParams(temp.getWidth(), temp.getHeight());
        icon9Params.gravity = Gravity.RIGHT;
        icon9Params.rightMargin = marginFactor * size2;
        iconView.setLayoutParams(icon9Params);
        iconView.setImageBitmap(temp);
        iconViews[8] = iconView;
        iconView.setOnClickListener(this);
        row3Sub1Frame.addView(iconView);

        row1Frame.addView(row3Sub1Frame);

        frame.addView(row1Frame);

        FrameLayout row2Frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams row2FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button row sits at the bottom of the background frame, above its bottom padding.
        row2FrameParams.gravity = Gravity.BOTTOM;
        row2Frame.setLayoutParams(row2FrameParams);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_btn_cancel.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        ImageView cancelBtnImgView = new ImageView(getActivity());
        cancelBtnImgView.setImageBitmap(temp);
        FrameLayout.LayoutParams cancelBtnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cancelBtnParams.gravity = Gravity.BOTTOM;
        cancelBtnParams.leftMargin = marginFactor * size2;
        cancelBtnImgView.setLayoutParams(cancelBtnParams);
        // Cancel closes the dialog without a category and turns off the activity's loading
        // indicator.
        cancelBtnImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.showLoading(false);
            }
        });
        row2Frame.addView(cancelBtnImgView);

        file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_btn_search.png");
        temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());

        ImageView searchBtnImgView = new ImageView(getActivity());
        searchBtnImgView.setImageBitmap(temp);
        FrameLayout.LayoutParams searchBtnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        searchBtnParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        searchBtnParams.rightMargin = marginFactor * size2;
        searchBtnImgView.setLayoutParams(searchBtnParams);
        searchBtnImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No search starts until an icon has been tapped; the error dialog opens on top
                // and leaves this picker open.
                if(industryCategory == null || industryCategory.equals("")){

                    String noSelected = getResources().getString(R.string.app_search_no_selected);
                    showError(noSelected);
                    return;
                }
                // The flag is set on the activity before either search path runs.
                activity.isListPending = true;
                Bundle bundle = new Bundle();
                // The bundle is only sent in the message branch; the my-list branch passes the
                // category string directly.
                bundle.putString("INDUSTRY_CATEGORY",industryCategory);

                if(searchType.equals("mylist")){

                    activity.myListShopFragment.filterByCategory(industryCategory);
                }else {
                    activity.onMessage("SelectAppDialogFragment", "search_app_shop",bundle);
                }

                // The dialog closes only after a search has been dispatched; unlike cancel, this
                // handler does not call showLoading.
                dialog.dismiss();
            }
        });
        row2Frame.addView(searchBtnImgView);

        frame.addView(row2Frame);

        // The built tree is attached last, to the frame inside the scroll view from the layout
        // resource.
        dialogFrame.addView(frame);
    }

    ImageView iconView;
    /**
     * Nine icon views filled in setupLayout; slot i holds the view with id i + 1.
     */
    ImageView iconViews[];
    /**
     * One state per icon in slot order; selected is true only between a tap in onClick and the
     * redraw loop that follows it.
     */
    ArrayList<IconState> iconStates = new ArrayList<>();
    IconState currentState;
    /**
     * Creates nine unselected IconState entries with indexes 1 to 9. It appends to iconStates, and
     * onCreate calls it once per fragment instance.
     */
    public void initIcons(){
        iconViews = new ImageView[9];

        for(int i=1; i<=9; i++){

            currentState = new IconState();
            currentState.setIndex(i);
            currentState.setSelected(false);

            iconStates.add(currentState);

        }
        Toast.makeText(getContext(),"list size : "+ iconStates.toString(),Toast.LENGTH_SHORT);
    }

    /**
     * Per-icon flag holder; the index is stored, but onClick works from list positions rather than
     * from it.
     */
    public class IconState{

        int index;
        boolean selected;
        public IconState(){}

        public void setIndex(int index){
            this.index = index;
        }

        public void setSelected(boolean selected){
            this.selected = selected;
        }

        public boolean isSelected(){
            return this.selected;
        }
    }


    /**
     * Shows a modal error over the picker with one close button; setCancelable(false) is applied
     * to the returned dialog after show, so only that button closes it.
     */
    public void showError(String message) {
        String title = getResources().getString(R.string.error_title);
        String okLabel = getResources().getString(R.string.dialog_button_close);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped id to a fixed category string and marks that icon's state. Ids outside 1
        // to 9 change nothing here, so the redraw below shows every icon in its normal state while
        // keeping the previous category.
        switch (v.getId()){

            case 1:{

                industryCategory = "リラク・ボディケア";
                iconStates.get(0).setSelected(true);

                break;
            }

            case 2:{

                industryCategory = "ビューティ";
                iconStates.get(1).setSelected(true);
                break;
            }

            case 3:{

                industryCategory = "医療";
                iconStates.get(2).setSelected(true);
                break;
            }

            case 4:{

                industryCategory = "趣味・教育";
                iconStates.get(3).setSelected(true);
                break;
            }

            case 5:{

                industryCategory = "暮らし・生活";
                iconStates.get(4).setSelected(true);
                break;
            }

            case 6:{

                industryCategory = "グルメ";
                iconStates.get(5).setSelected(true);
                break;
            }

            case 7:{

                industryCategory = "お出かけ・レジャー";
                iconStates.get(6).setSelected(true);
                break;
            }

            case 8:{

                industryCategory = "ショッピング";
                iconStates.get(7).setSelected(true);
                break;
            }

            case 9:{

                industryCategory = "ビジネス";
                iconStates.get(8).setSelected(true);
                break;
            }
        }

        // Show the tapped icon highlighted and all others in their normal state
        for(int i=0; i < iconStates.size(); i++){

            // For example, tapping id 4 marks slot 3, so this branch loads pop_icon_4_on.png for
            // slot 3 while every other slot reloads its plain pop_icon_N.png. Clearing the flag
            // right after drawing means only the next tap decides which icon is highlighted.
            if(iconStates.get(i).isSelected()){

                // Image file numbers are 1-based while list slots are 0-based, hence i + 1.
                File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_" + (i+1) + "_on.png");
                Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());
                iconViews[i].setImageBitmap(temp);
                iconStates.get(i).setSelected(false);

            }else {

                File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_" + (i+1) + ".png");
                Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (activity.getEndX() != 1) temp = AppUtils.scaleBitmap(temp, temp.getWidth() * activity.getEndX(), temp.getHeight() * activity.getEndX());
                iconViews[i].setImageBitmap(temp);

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the searching flag on the activity's search fragment whichever button closed the
        // dialog.
        activity.appSearchWagamachiFragment.searching = false;

    }
}
