/*
 * Builds the settings screen. onCreate reads feature flags from the shared app config.
 * onCreateView inflates a scroll frame and starts a short background delay. run() then picks, on
 * the main thread, one of three builders that place every view at absolute top margins scaled by
 * the activity's endX and endY. Edits go into the static RootActivityImpl.userInfo and reach the
 * host through callback.onMessage or onLog with a string key. headerOffset, sectionHeight and
 * rowHeight are written by earlier placement steps and read by later ones, so step order matters.
 * Loaded images return through onResult, and setPhoto and showBirthdayHint need views a builder
 * created.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.dialog.FavoriteFrame;
import jp.gartador.copro.common.dialog.MenuSpinner;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.network.image.PalletImageManager;

/**
 * Setting フラグメント
 *
 */
public class SettingFragment
        extends AbstractCommonFragment
        implements Runnable,
        FavoriteFrame.FavoriteChangeListener, PalletImageManager.ResultListener
{

    /**
     * The inflated screen, kept across onCreateView calls so the same tree can be returned again.
     * onDestroy clears it to null, and every posted build step checks for null first, so a build
     * queued before destruction does nothing.
     */
    RelativeLayout rootView;
    /**
     * Host activity, cast once in onCreate. The builders read scale factors, layout flags such as
     * isBlocked, dialogShown, isExpanded and changed, and helpers like showLoading from it, so the
     * host must be a RootActivityImpl.
     */
    RootActivityImpl activity;
    /**
     * Activity resources captured in onCreate and used for string and string-array lookups, such
     * as the birthday hint and the attribute dialog title.
     */
    Resources resources;
    /**
     * Screen width in pixels, read in onCreate. The two builders that place a FavoriteFrame match
     * it against exact widths, for example 1080, to choose extra height for that frame.
     */
    int screenWidth;

    // ユーザプロファイル
    EditText nameEdit;
    /**
     * Image inside the profile icon frame. setPhoto shows a picked bitmap in it, and onResult
     * shows a downloaded profile image in it. Only builder paths that place the profile icon
     * create it, so it stays null on the others.
     */
    ImageView photoImage;
    /**
     * Full-width header picture at the top of the layout. onResult fills it when the returned id
     * is photoId; otherwise it holds a bundled picture decoded from disk.
     */
    ImageView photoView;
    /**
     * Uri handed to setPhoto and returned by getPhotoUri; null until setPhoto has run.
     */
    Uri photoUri;
    /**
     * Last index given to setSelectedIndex; the same value is also written to userInfo as the
     * image id.
     */
    int selectedIndex;
    /**
     * Image loader created in onCreateView before any build starts, with this fragment as its
     * listener, so every loadImage call a builder makes is answered through onResult.
     */
    PalletImageManager photoLoader;
    /**
     * Id string of the requested header picture. onResult compares the returned key with it to
     * decide whether a bitmap belongs to photoView or to photoImage.
     */
    String photoId;

    // お気に入り店舗
    TableLayout favoriteTable;

    // バースデー
    public TextView birthdayHintView;
    /**
     * Arrow beside the birthday row. The builders and showBirthdayHint set it INVISIBLE once a
     * birthday exists, so showBirthdayHint relies on a build having created it along with
     * birthdayHintView.
     */
    ImageView arrowView;

    /**
     * Copied from appConfig.isFavoriteShopCategoryFlag() in run(). When true, run() uses
     * buildSettingLayout, and a later onCreateView with a retained view throws the old tree away
     * and rebuilds it. When false, the retained view is returned unchanged.
     */
    boolean reloadOnResume;

    // 属性
    TextView genderValue;
    /**
     * Each attribute has an invisible MenuSpinner that holds the choices and a visible TextView
     * that shows the current value. Tapping the TextView raises the matching changed flag and
     * opens the spinner with performClick.
     */
    MenuSpinner genderSpinner;
    TextView ageValue;
    MenuSpinner ageSpinner;
    TextView workValue;
    MenuSpinner workSpinner;
    TextView attr1Value;
    MenuSpinner attr1Spinner;
    TextView attr2Value;
    MenuSpinner attr2Spinner;
    private final int noneId = -1;
    private final int unsetId = -1;
    /**
     * Row height for the favorite shop table. buildSettingLayout sets it from the settings button
     * image before any FavoriteRow is built, and FavoriteRow uses it both as the text height and
     * as the divider's top margin.
     */
    int rowHeight;
    /**
     * Copied from appConfig in onCreate. showAttribute adds the gender, age or work, and two
     * custom attribute rows. showFavorites adds the FavoriteFrame in the two builders that use
     * one.
     */
    boolean showAttribute = false;
    boolean showFavorites = false;
    /**
     * Set to true by a builder whenever it places the clickable empty-birthday hint.
     */
    boolean birthdayHintShown = false;
    /**
     * Gate flags for the spinner listeners. Each is set only by a tap on its value TextView and
     * cleared on the next selection event, so selection callbacks that arrive without a tap, such
     * as one fired when a spinner is first attached, are ignored.
     */
    boolean genderChanged = false;
    boolean ageChanged = false;
    boolean workChanged = false;
    boolean attr1Changed = false;
    boolean attr2Changed = false;
    /**
     * Copied from appConfig.isFirstGuideEnabled(). When true, every builder adds settings cell 2
     * to the bottom table.
     */
    boolean showAttr2 = false;
    /**
     * Mirror the firstMemberOption and secondMemberOption config switches; both start false and
     * are only raised in onCreate.
     */
    boolean memberFlagM = false;
    boolean memberFlagN = false;
    /**
     * Starts true and becomes false in onCreate when the transfer_visible string resource is "0".
     * It decides whether the two transfer rows are added to the notification section, and it
     * shifts the bottom table in two builders.
     */
    boolean transferVisible = true;
    AlertDialog dialog = null;
    /**
     * Display metrics read in onCreate and used to turn dip values into pixels with
     * TypedValue.applyDimension.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Vertical shift subtracted from most top margins. It is 0 until a builder takes the
     * changed-and-Japanese branch, which sets it to (int)(575 * scale) so the short header section
     * lands at 0; with scale 1.5 that is 862. Because it is a field, it keeps its value if the
     * layout is built again.
     */
    int headerOffset = 0;
    /**
     * Language stored in AppPreferences for this app id. The builders compare it with "ja",
     * together with activity.changed, to pick the short-header variant, the work list instead of
     * ages, and which cells to show.
     */
    String language = "";

    // セクション高さ
    int sectionHeight = 0;

    /**
     * コンストラクタ
     */
    public SettingFragment() {
    }

    /**
     * Returns table-row layout params that fill the parent in both directions; buildSettingLayout
     * adds each favorite row with them.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Reads everything the later build steps need before any view exists: the host activity,
     * resources, display metrics, config-driven switches, screen width and stored language. It
     * also turns the loading indicator on; run() turns it off after the first build.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // オブジェクトを設定
        tag = "SettingFragment";
        // The cast throws ClassCastException if the host is any other activity type.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        showAttribute = RootActivityImpl.appConfig.isUsersPropertyOn();
        showFavorites = RootActivityImpl.appConfig.isFavoriteShopFlag();
        showAttr2 = RootActivityImpl.appConfig.isFirstGuideEnabled();
        // Compares the resource text exactly; any value other than "0" leaves transferVisible
        // true.
        if (activity.getResources().getString(R.string.transfer_visible).equals("0")) {
            transferVisible = false;
        }
        // Each option is copied only when true, so these flags never go from true back to false
        // within one fragment instance.
        if (RootActivityImpl.appConfig.firstMemberOption) {
            memberFlagM = true;
        }
        if (RootActivityImpl.appConfig.secondMemberOption) {
            memberFlagN = true;
        }

        // Shown here and hidden in run() once the first layout is built or found missing.
        activity.showLoading(true);

        // 画面幅を取得
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Read once per fragment instance; a language change stored later is not seen until the
        // fragment is created again.
        language = AppPreferences.getInstance(activity).getLanguage(activity.appId);

    }

    /**
     * Returns the same view tree on every call once built. A retained tree is first detached from
     * its old parent, because a view can have only one parent. If reloadOnResume is set, the tree
     * is emptied, re-inflated and filled again after a 200 ms delay. On a fresh start with no
     * saved state, the method inflates the layout and starts the 400 ms delayed build in run().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            // 既存のビューを削除
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null) {
                // Returning a view that still has a parent would make the framework throw when it
                // attaches the view again.
                parent.removeView(rootView);
            }
            if (reloadOnResume) {
                // Clears the old children before dropping the reference, so the discarded tree no
                // longer holds the previously built views.
                rootView.removeAllViews();
                rootView = null;
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

                // Pallet画像マネージャを設定
                photoLoader = new PalletImageManager(getActivity());
                // A new loader is paired with the new tree, so results from its requests land in
                // the views that the rebuild creates.
                photoLoader.setListener(this);

                // Waits 200 ms off the main thread, then posts the build to the main looper,
                // because views may only be created and attached on the main thread. The rebuild
                // always uses buildSettingLayout, whatever isBlocked says.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // 少し待ってからレイアウト
                        try {
                            Thread.sleep(200);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // onDestroy may have cleared rootView during the wait;
                                    // building into a null tree would fail at findViewById.
                                    if (rootView == null) {
                                        return;
                                    }
                                    // 内部追加
                                    buildSettingLayout();
                                }
                            });
                        } catch(Exception epx) {

                        }
                    }
                });
                thread.start();
            }
            return rootView;
        }

        // Only a fresh creation inflates here. When state is being restored and no tree is
        // retained, rootView is still null and null is returned.
        if (savedInstanceState == null) {

            // ビューを生成
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            // Pallet画像マネージャを設定
            photoLoader = new PalletImageManager(getActivity());
            photoLoader.setListener(this);

            // 少し待ってからレイアウト
            Thread thread = new Thread(this);
            // Runs this fragment's run() on a new thread, which sleeps 400 ms and then builds on
            // the main thread.
            thread.start();
        }

        return rootView;
    }

    /**
     * Empties and drops the view tree. Any build still waiting in run() or in the rebuild thread
     * then sees rootView as null and returns without building.
     */
    @Override
    public void onDestroy() {
        // ビューを解放
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * Resets host state each time the screen comes back: pending work is cleared, callAttempts is
     * set to 10, the navigation icons and click targets are chosen, and the footer shows the
     * "SETTING," message.
     */
    @Override
    public void onResume() {
        super.onResume();

        // アクティビティの状態を初期化
        if (activity != null) {
            activity.clearPending();
            activity.callAttempts = 10;

            // ナビゲーションのアイコンを設定
            if (activity.navigationFragment != null) {
                // leftNavigation and rightNavigation select a configured icon and action when they
                // are zero or more; a negative value falls back to left icon 0 and right icon 2.
                if (leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }

            // フッターを設定
            if (activity.footerFragment != null) {
                // Passes a null NavigationButton along with the message; the footer is then made
                // visible.
                activity.showFooterMessage("SETTING,", (NavigationButton)null);
                activity.setFooterVisible(true);
            }

        }
    }

    /**
     * sleep用スレッド
     *
     */
    @Override
    public void run() {

        // Delays the first build by 400 ms on the worker thread, then hands all view work to the
        // main looper. Any exception, including an interrupt during the sleep, is caught silently;
        // nothing is posted in that case and the loading indicator stays on.
        try {
            // 少し待ってからレイアウト
            Thread.sleep(400);

            // ハンドラをメインスレッドに渡す
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Views are created only inside this posted runnable, which runs on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When onDestroy ran during the delay there is nothing to build, but the
                    // loading indicator is still hidden.
                    if (rootView == null) {
                        activity.showLoading(false);
                        return;
                    }

                    // The flag is stored, not just tested, so that onCreateView knows later
                    // whether to rebuild the retained tree. Choice of builder: the flag selects
                    // buildSettingLayout, otherwise isBlocked selects buildNameSettingLayout,
                    // otherwise buildAlternateSettingLayout.
                    reloadOnResume = RootActivityImpl.appConfig.isFavoriteShopCategoryFlag();

                    // レイアウトを作成
                    if (reloadOnResume) {
                        // 通常設定
                        buildSettingLayout();
                    } else if(activity.isBlocked) {
                        // ユーザ名有効配図
                        buildNameSettingLayout();
                    } else {
                        // ユーザ名無効配図
                        buildAlternateSettingLayout();
                    }

                    // Called after the builder returns, so the indicator covers the whole
                    // synchronous build; the screen name for tracking comes from the ga_setting
                    // string resource.
                    activity.showLoading(false);

                    // 画面をトラッキング
                    activity.trackScreen(getActivity().getString(R.string.ga_setting));

                    // ヘッダーを表示
                    if (activity != null && activity.navigationFragment != null) {
                        // The header is shown only when the navigation fragment exists.
                        activity.setHeaderVisible(true);
                    }

                }
            });
        } catch(Exception epx) {

        }

    }

    /**
     * 設定画面を構築
     *
     */
    private void buildSettingLayout() {

        // Full layout used when reloadOnResume is set. It has three top variants: the isExpanded
        // image, the short header for changed Japanese, and the photo-and-birthday block, where
        // dialogShown swaps the profile area for a member number image. Below them it adds the
        // attribute rows, the favorite shop title, button and table, the notification section and
        // the settings cells, each placed by absolute top margin from accumulated heights.
        String hint = "";
        float endX = activity.getEndX();
        float endY = activity.getEndY();
        // scale multiplies both factors and converts every design coordinate in this method; with
        // endX 1.5 and endY 1.0, (int)(580 * scale) is 870.
        float scale = endY * endX;

        // フレームを取得
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        // All views go into this FrameLayout, which ignores siblings when positioning, so each
        // view's place comes only from its gravity and margins. Later additions draw over earlier
        // ones.
        FrameLayout scrollFrame = (FrameLayout)scrollView.findViewById(R.id.setting_frame);

        // 配置用画像
        Bitmap settingBitmap;
        BitmapDrawable settingDrawable;

        // 共通ファイル設定
        File sectionFile;
        File photoFile;
        File photoIconFile;
        File arrowFile;

        // 各値
        int top;
        int left;
        int right;
        int height;

        // ViewGroupのマージンイメージ
        FrameLayout.LayoutParams imageParams;

        String applicationId = activity.appId;

        // isExpanded skips the header and birthday block and shows only the list_app_number_zr
        // image, with the number near the top.
        if (!activity.isExpanded) {
            // Short-header variant: headerOffset and top get the same value, so this section's own
            // margin works out to 0, while every later top that subtracts headerOffset moves up by
            // the same amount.
            if (activity.changed && language.equals("ja")) {
                // ヘッダー部分
                top = headerOffset = (int) (575 * scale);
                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short.png");
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                // The default layout decodes a second picture and replaces the first, which is
                // then discarded.
                if (activity.isDefaultLayout) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short_meaca.png");
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                }
                // Scaling is skipped when endX is exactly 1. Both width and height use endX, so a
                // 640 by 100 picture at endX 1.5 becomes 960 by 150; endY does not enter image
                // sizes.
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                // Later blocks add sectionHeight to their tops, so it must hold the height of the
                // section just placed.
                sectionHeight = settingBitmap.getHeight();

                ImageView sectionImage = new ImageView(getActivity());
                // Below API 16 only setBackgroundDrawable exists; both isDefaultLayout branches
                // apply the same drawable.
                if (Build.VERSION.SDK_INT < 16) {
                    if (activity.isDefaultLayout) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    }
                } else {
                    if (activity.isDefaultLayout) {
                        sectionImage.setBackground(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                }
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                // The section is as large as its bitmap and hangs from the top edge of the frame.
                imageParams.gravity = Gravity.TOP;
                imageParams.topMargin = top - headerOffset;
                sectionImage.setLayoutParams(imageParams);
                // Added first, so views placed later over the same area draw on top of it.
                scrollFrame.addView(sectionImage);
            } else {
                // dialogShown replaces the whole photo, icon and birthday block; its member number
                // image is placed further down in this method.
                if (!activity.dialogShown) {
                    // 画像を追加
                    photoView = new ImageView(getActivity());
                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // This builder reads the header picture id from AppPreferences for this app
                    // id; the other two builders read it from appConfig instead.
                    photoId = AppPreferences.getInstance(getContext()).getImageSetting(activity.appId);
                    int picId = 0;
                    if (photoId != null && !photoId.equals("")) {
                        // Null or empty ids keep picId at 0. A non-numeric id makes
                        // Integer.valueOf throw NumberFormatException, which is not caught here
                        // and stops the build.
                        picId = Integer.valueOf(photoId).intValue();
                    }
                    if (picId > 0) {
                        // The download is asynchronous: photoView is attached empty and receives
                        // the bitmap in onResult when the returned key is photoId.
                        photoLoader.loadImage(activity, "id=" + photoId, photoId);
                    } else {
                        // Without a positive id, the bundled setting_pic image is decoded from the
                        // common directory and scaled like the section images.
                        photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/setting_pic.png");
                        settingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        if (activity.getEndX() != 1) {
                            settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                        }
                        photoView = new ImageView(getActivity());
                        photoView.setImageBitmap(settingBitmap);
                    }
                    // Height is getDensity() times 0.568 pixels and width fills the frame; with
                    // getDensity() at 1080 the height is (int)613.44, so 613.
                    imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDensity() * 0.568));
                    photoView.setLayoutParams(imageParams);
                    scrollFrame.addView(photoView);

                    // Uses getUrlCommonCommon rather than getUrlCommon, a separate base directory
                    // used here for the icon, arrow and cell images.
                    photoIconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_profile_icon.png");
                    settingBitmap = BitmapFactory.decodeFile(photoIconFile.getAbsolutePath());
                    if (activity.getEndX() != 1) {
                        settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                    }
                    settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                    // The icon image is the frame's background, so photoImage, added into this
                    // frame, draws over it.
                    FrameLayout iconFrame = new FrameLayout(getActivity());
                    if (Build.VERSION.SDK_INT < 16) {
                        iconFrame.setBackgroundDrawable(settingDrawable);
                    } else {
                        iconFrame.setBackground(settingDrawable);
                    }
                    // Tapping the icon only sends setting_img_get to the host; the chosen image
                    // comes back through setPhoto.
                    iconFrame.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         callback.onMessage(tag, "setting_img_get", null);
                                                     }
                                                 }
                    );

                    // Sized to the scaled icon bitmap, so the frame and its picture share the
                    // icon's outline.
                    imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                    imageParams.gravity = Gravity.TOP;
                    // These margins do not subtract headerOffset, so they stay at fixed scaled
                    // positions: with scale 1.5 the icon sits 517 px down and 25 px in.
                    top = (int) (345 * scale);
                    imageParams.topMargin = top;
                    left = (int) (17 * scale);
                    imageParams.leftMargin = left;
                    iconFrame.setLayoutParams(imageParams);
                    scrollFrame.addView(iconFrame);


                    photoImage = new ImageView(getActivity());
                    // The 2*scale padding keeps the picture inside the frame whose background is
                    // the icon image; CENTER_CROP fills the remaining area.
                    int padding = (int) (2 * scale);
                    photoImage.setPadding(padding, padding, padding, padding);
                    photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // A profile image id above 0 means an image is registered. It is requested
                    // with the id as both query and key, and onResult places the result in
                    // photoImage.
                    if (RootActivityImpl.userInfo.getImageId() > 0) {
                        // すでに登録されているプロファイル画像を取得
                        String imageId = String.valueOf(RootActivityImpl.userInfo.getImageId());
                        photoLoader.loadImage(getActivity(), "id=" + imageId, imageId);
                    }
                    imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    photoImage.setLayoutParams(imageParams);
                    iconFrame.addView(photoImage);

                    // Text size is 10*endX truncated to an int and read as sp; endX 1.5 gives 15.
                    int pixel = (int) (10 * endX);
                    String message = resources.getString(R.string.birthday_explain);
                    TextView textView = new TextView(getActivity());
                    textView.setTextSize(pixel);
                    // Both arguments are 1.2, so lines get 1.2 px of extra space and a 1.2
                    // multiplier.
                    textView.setLineSpacing(1.2f, 1.2f);
                    textView.setTextColor(Color.parseColor("#767573"));
                    textView.setTypeface(null, Typeface.BOLD);
                    padding = (int) (25 * scale);
                    int paddingTop = (int) (10 * scale);
                    textView.setPadding(padding, paddingTop, padding, 0);
                    textView.setText(message);

                    // The explanation box is 0.7 of getDensity() wide and starts (int)(226*scale)
                    // from the left, beside the profile icon.
                    imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
                    imageParams.gravity = Gravity.TOP;
                    top = (int) (424 * scale);
                    imageParams.topMargin = top;
                    left = (int) (226 * scale);
                    imageParams.leftMargin = left;

                    textView.setLayoutParams(imageParams);
                    scrollFrame.addView(textView);

                    // Blocked users get section_1, others section_1_birthday; isDefaultLayout
                    // overrides both with the meaca picture.
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1.png");
                    if (!activity.isBlocked) {
                        sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_birthday.png");
                    }
                    // Decoding happens once per chosen file; the default-layout branch below
                    // replaces the result with its own decode.
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                    if (activity.isDefaultLayout) {
                        sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_meaca.png");
                        settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                    }
                    if (activity.getEndX() != 1) {
                        settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                    }
                    settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                    // Records this section's height before the optional member section may
                    // overwrite it.
                    sectionHeight = settingBitmap.getHeight();

                    // 誕生日部分
                    ImageView sectionImage = new ImageView(getActivity());
                    if (activity.isDefaultLayout) {
                        sectionImage.setBackground(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                    imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                    imageParams.gravity = Gravity.TOP;
                    // Base top is 580, shifted by headerOffset; with scale 1.0 and offset 0 the
                    // section sits at 580 px.
                    top = (int) (580 * scale);
                    imageParams.topMargin = top - headerOffset;
                    sectionImage.setLayoutParams(imageParams);
                    scrollFrame.addView(sectionImage);

                    // Unblocked users get a second section at 700*scale, and sectionHeight is
                    // overwritten with its height, so the blocks below account for the lower
                    // section.
                    if (!activity.isBlocked) {
                        sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png");
                        settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                        if (activity.isDefaultLayout) {
                            sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_meaca.png");
                            settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                        }
                        if (activity.getEndX() != 1) {
                            settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                        }
                        settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                        sectionHeight = settingBitmap.getHeight();

                        // 会員番号部分
                        sectionImage = new ImageView(getActivity());
                        if (activity.isDefaultLayout) {
                            sectionImage.setBackground(settingDrawable);
                        } else {
                            sectionImage.setBackground(settingDrawable);
                        }
                        imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                        imageParams.gravity = Gravity.TOP;
                        // At scale 1.5 with offset 0 this member section starts at 1050 px, 180 px
                        // below the birthday section.
                        top = (int) (700 * scale);
                        imageParams.topMargin = top - headerOffset;
                        sectionImage.setLayoutParams(imageParams);
                        scrollFrame.addView(sectionImage);
                    }

                    // 矢印
                    arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png");
                    settingBitmap = BitmapFactory.decodeFile(arrowFile.getAbsolutePath());
                    if (activity.getEndX() != 1) {
                        settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                    }
                    // arrowView is a field because the birthday branch below and showBirthdayHint
                    // hide it later.
                    arrowView = new ImageView(getActivity());
                    arrowView.setImageBitmap(settingBitmap);
                    imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                    imageParams.gravity = Gravity.TOP;
                    top = (int) (620 * scale);
                    // Arrow top is 620*scale minus headerOffset, 40 design units below the
                    // birthday section's top.
                    imageParams.topMargin = top - headerOffset;
                    left = (int) (40 * scale);
                    imageParams.rightMargin = left;
                    // Replaces the TOP set above. A FrameLayout child without vertical gravity is
                    // still placed from the top, so topMargin keeps working, and rightMargin
                    // measures from the right edge.
                    imageParams.gravity = Gravity.RIGHT;
                    arrowView.setLayoutParams(imageParams);
                    scrollFrame.addView(arrowView);

                    // hint is reused below; later text views take whatever text it holds when they
                    // are created.
                    hint = resources.getString(R.string.birthday_hint);
                    birthdayHintView = new TextView(getActivity());
                    birthdayHintView.setLines(1);
                    birthdayHintView.setMaxLines(1);
                    birthdayHintView.setHint(hint);
                    if (Build.VERSION.SDK_INT < 16) {
                        // Removing the background leaves only the text, so the section image
                        // behind it shows through.
                        birthdayHintView.setBackgroundDrawable(null);
                    } else {
                        birthdayHintView.setBackground(null);
                    }
                    pixel = (int) (12 * endX);
                    birthdayHintView.setTextSize(pixel);
                    birthdayHintView.setGravity(Gravity.RIGHT);
                    // The second setGravity replaces the first, leaving right and vertically
                    // centred text.
                    birthdayHintView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                    // Null or empty birthday: the view shows the hint text, and a tap opens
                    // BirthdayDialogFragment in a new transaction. showBirthdayHint is the public
                    // method that later shows a date here.
                    if (RootActivityImpl.userInfo.getBirthday() == null || RootActivityImpl.userInfo.getBirthday().equals("")) {
                        birthdayHintShown = true;
                        // The hint box is 400 by 90 design units: 600 by 135 px at scale 1.5,
                        // placed at 585*scale and 75*scale in from the right.
                        imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                        imageParams.gravity = Gravity.TOP;
                        imageParams.gravity = Gravity.RIGHT;
                        top = (int) (585 * scale);
                        imageParams.topMargin = top - headerOffset;
                        right = (int) (75 * scale);
                        imageParams.rightMargin = right;
                        birthdayHintView.setLayoutParams(imageParams);

                        // A new transaction is started on every tap; the dialog is shown under the
                        // tag "Tag".
                        birthdayHintView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ダイアログを表示する
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                BirthdayDialogFragment.newInstance().show(ft, "Tag");
                            }
                        });
                    } else {
                        // The stored birthday is split on '/' and its parts are reordered by
                        // default locale. Locales whose string contains ja, or equals zh_TW or yo,
                        // show it as stored. Others containing th or vi show part2/part1/part0,
                        // and the rest show part1/part2/part0. For "1990/04/15" that gives
                        // 15/04/1990 and 04/15/1990. Fewer than three parts throws
                        // ArrayIndexOutOfBoundsException.
                        String[] date = null;
                        if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().equals("yo")) {
                            if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                date = RootActivityImpl.userInfo.getBirthday().split("/");
                                birthdayHintView.setText(date[2] + "/" + date[1] + "/" + date[0]);
                            } else {
                                date = RootActivityImpl.userInfo.getBirthday().split("/");
                                birthdayHintView.setText(date[1] + "/" + date[2] + "/" + date[0]);
                            }
                        } else {
                            // These locales display the stored string unchanged, separators
                            // included.
                            birthdayHintView.setText(RootActivityImpl.userInfo.getBirthday());
                        }
                        // A set birthday is shown large and bold and the view is disabled; no
                        // click listener is attached in this branch.
                        birthdayHintView.setTextColor(Color.BLACK);
                        birthdayHintView.setTypeface(null, Typeface.BOLD);
                        // The COMPLEX_UNIT_DIP call sets 30 dip, replacing the endX-based size set
                        // earlier.
                        birthdayHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                        birthdayHintView.setEnabled(false);
                        arrowView.setVisibility(View.INVISIBLE);

                        AppUtils.dpToPx(getActivity(), 320);
                        imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                        imageParams.gravity = Gravity.TOP;
                        imageParams.gravity = Gravity.RIGHT;
                        // This top is getDensity()*0.806 with no headerOffset subtracted; with
                        // 1080 it is 870.
                        top = (int) (activity.getDensity() * 0.806);
                        imageParams.topMargin = top;
                        right = (int) (55 * scale);
                        imageParams.rightMargin = right;
                        birthdayHintView.setLayoutParams(imageParams);
                    }

                    scrollFrame.addView(birthdayHintView);
                }
            }

            // Outside dialog mode, only blocked users get the editable name field here. height
            // stays 0 because nothing else in this part adds extra space for later blocks.
            if (!activity.dialogShown) {
                // ユーザ名テキスト
                if (activity.isBlocked) {
                    hint = resources.getString(R.string.username_not_selected);
                    // nameEdit is a field so the key listener below can read its text when Enter
                    // is pressed.
                    nameEdit = new EditText(getActivity());
                    nameEdit.setBackground(null);
                    nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEdit.setTextSize((int) (16 * endX));
                    nameEdit.setHint(hint);
                    nameEdit.setGravity(Gravity.RIGHT);
                    nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    nameEdit.setLines(1);
                    // Prefills the stored name; a null or empty name leaves the hint visible.
                    if (RootActivityImpl.userInfo.getUserName() != null && !RootActivityImpl.userInfo.getUserName().equals("")) {
                        nameEdit.setText(RootActivityImpl.userInfo.getUserName());
                    }

                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    // The name field follows the header variant: (580+2)*scale under the short
                    // header and (580+130)*scale otherwise, so 582 or 710 px at scale 1.
                    top = (int) (activity.changed && language.equals("ja") ? (580+2) * scale : (580+130) * scale);
                    imageParams.topMargin = top - headerOffset;
                    right = (int) (25 * scale);
                    imageParams.rightMargin = right;
                    nameEdit.setLayoutParams(imageParams);
                    nameEdit.setOnKeyListener(new View.OnKeyListener() {
                                                  @Override
                                                  public boolean onKey(View view, int keyCode, KeyEvent event) {
                                                      // Only the key-down of Enter is handled and
                                                      // consumed; its key-up and every other key return
                                                      // false, so the EditText processes them normally.
                                                      if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                          // エンターキーをクリックした場合はフォーカスを外す
                                                          InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                          // Hides the soft keyboard using this field's window
                                                          // token.
                                                          inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                                          SpannableStringBuilder text = (SpannableStringBuilder) nameEdit.getText();
                                                          // Writing the plain string back drops any spans. The
                                                          // name is saved to userInfo before the host is told
                                                          // with update_name and a NAME extra. Each Enter
                                                          // press sends it again, even when the name is
                                                          // unchanged.
                                                          String name = nameEdit.getText().toString();
                                                          nameEdit.setText(name);
                                                          // userInfo is updated before the host is notified,
                                                          // so the host already sees the new name when it
                                                          // handles the message.
                                                          RootActivityImpl.userInfo.setUserName(name);

                                                          // コールバック
                                                          Bundle args = new Bundle();
                                                          args.putString("NAME", name);
                                                          callback.onMessage(tag, "update_name", args);

                                                          return true;
                                                      }
                                                      return false;
                                                  }
                                              }
                    );

                    scrollFrame.addView(nameEdit);
                }
                // With no banner placed, height adds nothing to the blocks below.
                height = 0;
            } else {
                // 会員番号画像
                photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/setting/list_app_number.png");
                // In dialog mode this number banner replaces the header; its path has a leading
                // slash after the common directory.
                settingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                // Scales the banner to exactly getDensity() wide while keeping its aspect ratio: a
                // 720 by 200 image with getDensity() 1080 gives factor 1.5 and a 1080 by 300
                // result.
                float photoFileX = (float)activity.getDensity() / settingBitmap.getWidth();
                if (photoFileX != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getDensity(), settingBitmap.getHeight() * photoFileX);
                }
                ImageView numberImage = new ImageView(getActivity());
                numberImage.setImageBitmap(settingBitmap);
                // The width is getDensity() itself, matching the scaled banner.
                imageParams = new FrameLayout.LayoutParams((int)activity.getDensity(), settingBitmap.getHeight());
                top = (int) (40 * scale);
                imageParams.topMargin = top - headerOffset;
                numberImage.setLayoutParams(imageParams);
                scrollFrame.addView(numberImage);

                // Extra height pushed onto the blocks below: banner height plus 50*scale, minus
                // twice headerOffset. With 300, scale 1 and offset 0 it is 350.
                height = settingBitmap.getHeight() + (int)(50 * scale) - (headerOffset * 2);
            }

            // 会員番号を表示
            TextView numberView = new TextView(getActivity());
            numberView.setInputType(InputType.TYPE_CLASS_TEXT);
            // The number uses a font loaded from the app's assets; createFromAsset throws if the
            // file is missing.
            Typeface osp_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            numberView.setTypeface(osp_font);
            // Size is 36*endX divided by activity.density2, passed as sp; with endX 1.5 and
            // density2 3.0 it is 18.
            float textSize = (float) 36 * endX / activity.density2;
            numberView.setTextSize(textSize);
            numberView.setTextColor(Color.BLACK);
            numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // %1$07d zero-pads to seven digits: 4521 becomes 0004521, and ids with more digits
            // print in full.
            numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

            // Wraps its content and sits top-right, so only topMargin and rightMargin place it.
            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;

            // Top depends on the variant: 49 in dialog mode, 685 under the short header, 710 for
            // unblocked users and 815 otherwise, each times scale and minus headerOffset.
            if (activity.dialogShown) {
                top = (int) (49 * scale);
            } else {
                if (activity.changed && language.equals("ja")) {
                    top = (int) (685 * scale);
                } else if (!activity.isBlocked) {
                    top = (int) (710 * scale);
                } else {
                    top = (int) (815 * scale);
                }
            }
            // Example: unblocked, scale 1.5, offset 0 gives (int)(710*1.5) = 1065 px.
            imageParams.topMargin = top - headerOffset;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            numberView.setLayoutParams(imageParams);
            scrollFrame.addView(numberView);

        } else {
            // Expanded mode decodes its own number banner, anchors it top-right at 50*scale
            // without headerOffset, and resets height to 0.
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/list_app_number_zr.png");
            settingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            if (activity.getEndX() != 1) {
                settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
            }
            ImageView numberImage = new ImageView(getActivity());
            numberImage.setImageBitmap(settingBitmap);
            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            top = (int) (50 * scale);
            // No headerOffset here, unlike the number text below.
            imageParams.topMargin = top;
            numberImage.setLayoutParams(imageParams);
            scrollFrame.addView(numberImage);

            TextView numberView = new TextView(getActivity());
            numberView.setInputType(InputType.TYPE_CLASS_TEXT);
            Typeface osp_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            numberView.setTypeface(osp_font);
            // Same size rule as the other number views: 36*endX/density2 sp.
            float textSize = (float) 36 * endX / activity.density2;
            numberView.setTextSize(textSize);
            numberView.setTextColor(Color.BLACK);
            numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // The number text is 63*scale down against the banner's 50*scale, so 13 design units
            // lower before headerOffset is subtracted.
            top = (int) (63 * scale);
            imageParams.topMargin = top - headerOffset;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            numberView.setLayoutParams(imageParams);
            scrollFrame.addView(numberView);
            height = 0;
        }

        // Attribute rows are built only when enabled and not in dialog mode; otherwise height
        // keeps the value set above.
        if (showAttribute) {
            if (!activity.dialogShown) {

                // 属性入力部を設定
                File tmpFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/attribute.png");
                Bitmap tmpBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    // Both axes use getEndX(), so the panel keeps its proportions; every row size
                    // below is a fraction of its scaled height.
                    tmpBitmap = AppUtils.scaleBitmap(tmpBitmap, activity.getEndX() * tmpBitmap.getWidth(), activity.getEndX() * tmpBitmap.getHeight());
                }
                BitmapDrawable settingDrwable = new BitmapDrawable(getResources(), tmpBitmap);

                ImageView settingView = new ImageView(getActivity());
                settingView.setBackground(settingDrwable);

                imageParams = new FrameLayout.LayoutParams(tmpBitmap.getWidth(), tmpBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                // Panel top is 700*scale plus sectionHeight plus 55*scale, minus headerOffset;
                // with scale 1, sectionHeight 120 and offset 0 that is 875. Blocked users start
                // from 580 instead, and isExpanded uses a flat 200*scale, which wins because it is
                // assigned last.
                top = (int) (700 * scale) + sectionHeight;
                int shortSectionHeight = (int) (55 * scale);
                imageParams.topMargin = top + shortSectionHeight - headerOffset;
                if (activity.isBlocked) {
                    top = (int) (580 * scale);
                    imageParams.topMargin = top + sectionHeight + shortSectionHeight - headerOffset;
                }
                if (activity.isExpanded) {
                    top = (int) (200* scale);
                    imageParams.topMargin = top;
                }
                // Every attribute row is positioned from this value plus a fraction of the panel
                // height, so it must be read after all the overrides above.
                int attributeTop = imageParams.topMargin;
                settingView.setLayoutParams(imageParams);
                scrollFrame.addView(settingView);

                // One dialog title is shared by all four spinners.
                String title = resources.getString(R.string.dialog_attribute_title);
                String[] stringArray = resources.getStringArray(R.array.array_gender_attr);
                // Copied into a list because the spinner helper takes an ArrayList; the listener
                // maps a position back to its text with the same list.
                final ArrayList<String> genders = new ArrayList<String>();
                for (String element : stringArray) {
                    genders.add(element);
                }

                // 性別(ドロップダウン)
                genderSpinner = AppUtils.createSpinner(getActivity(), genders);
                // Sets the dialog title and lets the user dismiss the list without choosing.
                genderSpinner.set_title(title);
                genderSpinner.set_cancelable(true);
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!genderChanged) {
                            return;
                        }
                        // Clearing the flag before handling means any further event without a new
                        // tap is ignored.
                        genderChanged = false;

                        // データ選択時にコールバック
                        String select = genders.get(position);
                        // The value view shows the chosen text at once; the host hears of it
                        // afterwards.
                        genderValue.setText(select);
                        RootActivityImpl.userInfo.setGender(select);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("GENDER", select);
                        // The host receives update_gender with the chosen text under GENDER;
                        // userInfo already holds it.
                        callback.onMessage(tag, "update_gender", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                genderSpinner.setOnItemSelectedListener(listener);
                // The same listener is registered on both hooks; because the flag is cleared on
                // the first delivery, at most one event per tap reaches the update code.
                genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                // The visible half of the gender row; its click listener is the only path that
                // raises genderChanged.
                genderValue = new TextView(getActivity());
                genderValue.setTextSize((int) (16 * endX));
                genderValue.setTextColor(Color.BLACK);
                genderValue.setHint(hint);
                genderValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Left padding is 20 raw pixels, not scaled.
                genderValue.setPadding(20, 0, 0, 0);

                // 既存ユーザの状態を参照
                String genderStr = RootActivityImpl.userInfo.getGender();
                // Shows the stored gender when there is one; otherwise the hint text applies.
                if (genderStr != null && !genderStr.equals("")) {
                    genderValue.setText(genderStr);
                }
                genderValue.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {
                                                       // 性別選択ダイアログ
                                                       genderChanged = true;
                                                       // performClick opens the spinner's choice list even
                                                       // though the spinner itself is invisible.
                                                       genderSpinner.performClick();
                                                   }
                                               }
                );

                // Value box: 0.547 of getDensity() wide and 0.22 of the panel height tall,
                // right-aligned 25*scale from the edge; with getDensity() 1080 and a 400 px panel
                // that is 590 by 88.
                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (tmpBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                right = (int) (25 * scale);
                imageParams.rightMargin = right;
                // The first row starts 0.104 of the panel height below its top: 41 px for a 400 px
                // panel. The next rows use 0.327, 0.5524 and 0.7672, giving 130, 220 and 306.
                imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.104);
                // The spinner stays INVISIBLE, not GONE, so it is still laid out and can open its
                // list from the visible TextView.
                genderSpinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(genderSpinner);
                genderValue.setLayoutParams(imageParams);
                scrollFrame.addView(genderValue);

                // 職業(ドロップダウン)
                if (activity.changed && language.equals("ja")) {
                    // Under the changed-and-Japanese variant the second row asks for work from
                    // array_work; otherwise it asks for age from array_age_attr. Both use the
                    // 0.327 row, so each build creates only one of workSpinner and ageSpinner.
                    stringArray = resources.getStringArray(R.array.array_work);
                    final ArrayList<String> works = new ArrayList<String>();
                    for (String element : stringArray) {
                        works.add(element);
                    }

                    // Built from the work list only; the listener below maps positions back
                    // through the same list.
                    workSpinner = AppUtils.createSpinner(getActivity(), works);
                    workSpinner.set_title(title);
                    workSpinner.set_cancelable(true);
                    listener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // 初回の実行を抑止
                            if (!workChanged) {
                                return;
                            }
                            // Cleared before use, as with the gender row, so one tap yields one
                            // update.
                            workChanged = false;

                            // データ選択時にコールバック
                            String select = works.get(position);
                            workValue.setText(select);
                            // Stored through setJobs and reported as update_work with a WORK
                            // extra.
                            RootActivityImpl.userInfo.setJobs(select);

                            // コールバック
                            Bundle args = new Bundle();
                            args.putString("WORK", select);
                            callback.onMessage(tag, "update_work", args);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // この動作は無効
                        }
                    };
                    workSpinner.setOnItemSelectedListener(listener);
                    workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                    workValue = new TextView(getActivity());
                    workValue.setTextColor(Color.BLACK);
                    workValue.setTextSize((int) (16 * endX));
                    workValue.setHint(hint);
                    workValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    workValue.setPadding(20, 0, 0, 0);

                    // 値をプリセット
                    String workStr = RootActivityImpl.userInfo.getJobs();
                    if (workStr != null && !workStr.equals("")) {
                        // Shows the stored work when present.
                        workValue.setText(workStr);
                    }
                    workValue.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         // 職業選択ダイアログ
                                                         workChanged = true;
                                                         workSpinner.performClick();
                                                     }
                                                 }
                    );

                    imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (tmpBitmap.getHeight() * 0.22));
                    imageParams.gravity = Gravity.RIGHT;
                    // right still holds 25*scale from the gender row, so all value boxes share one
                    // right edge.
                    imageParams.rightMargin = right;
                    imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.327);
                    workSpinner.setVisibility(View.INVISIBLE);
                    scrollFrame.addView(workSpinner);
                    workValue.setLayoutParams(imageParams);
                    scrollFrame.addView(workValue);
                } else {
                    // 年代(ドロップダウン)
                    stringArray = resources.getStringArray(R.array.array_age_attr);
                    final ArrayList<String> ages = new ArrayList<String>();
                    for (String element : stringArray) {
                        ages.add(element);
                    }

                    // Age choices come from array_age_attr and are mapped back by position.
                    ageSpinner = AppUtils.createSpinner(getActivity(), ages);
                    ageSpinner.set_title(title);
                    ageSpinner.set_cancelable(true);
                    listener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // 初回の実行を抑止
                            if (!ageChanged) {
                                return;
                            }
                            // One tap gives one age update; later events wait for the next tap.
                            ageChanged = false;

                            // データ選択時にコールバック
                            String select = ages.get(position);
                            ageValue.setText(select);
                            // Stored through setAge and reported as update_age with an AGE extra.
                            RootActivityImpl.userInfo.setAge(select);

                            // コールバック
                            Bundle args = new Bundle();
                            args.putString("AGE", select);
                            callback.onMessage(tag, "update_age", args);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // この動作は無効
                        }
                    };
                    ageSpinner.setOnItemSelectedListener(listener);
                    ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                    ageValue = new TextView(getActivity());
                    ageValue.setTextColor(Color.BLACK);
                    ageValue.setTextSize((int) (16 * endX));
                    ageValue.setHint(hint);
                    ageValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    ageValue.setPadding(20, 0, 0, 0);

                    // 値をプリセット
                    String ageStr = RootActivityImpl.userInfo.getAge();
                    if (ageStr != null && !ageStr.equals("")) {
                        // Shows the stored age when present.
                        ageValue.setText(ageStr);
                    }
                    ageValue.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // 年代選択ダイアログ
                                                        ageChanged = true;
                                                        ageSpinner.performClick();
                                                    }
                                                }
                    );

                    imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (tmpBitmap.getHeight() * 0.22));
                    imageParams.gravity = Gravity.RIGHT;
                    imageParams.rightMargin = right;
                    imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.327);
                    ageSpinner.setVisibility(View.INVISIBLE);
                    scrollFrame.addView(ageSpinner);
                    ageValue.setLayoutParams(imageParams);
                    scrollFrame.addView(ageValue);
                }

                // 属性1(テキストのみ)
                TextView attr1Text = new TextView(getActivity());
                // Custom attribute labels are grey, single-line and left-aligned.
                attr1Text.setTextColor(Color.rgb(187, 187, 187));
                attr1Text.setTextSize((int) (16 * endX));
                attr1Text.setGravity(Gravity.CENTER_VERTICAL);
                attr1Text.setLines(1);
                // The label text is the first custom attribute's name from appConfig.
                attr1Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (tmpBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.LEFT;
                // Left inset is 0.039 of getDensity(): 42 px for 1080.
                imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
                imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.5524);
                attr1Text.setLayoutParams(imageParams);
                scrollFrame.addView(attr1Text);

                // ユーザ指定テキスト(ドロップダウン)
                final ArrayList<String> attr1s = (RootActivityImpl.appConfig.getUsersPropertyParam1Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
                // The spinner gets attr1s, the possibly empty list built just above.
                attr1Spinner = AppUtils.createSpinner(getActivity(), attr1s);
                attr1Spinner.set_title(title);
                attr1Spinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!attr1Changed) {
                            return;
                        }
                        // Cleared before use so one tap gives one update.
                        attr1Changed = false;

                        // データ選択時にコールバック
                        String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(position);
                        // Maps the position through appConfig's current list, stores it with
                        // setPropertyParam1 and reports it as update_attr1 with an ATTR1 extra.
                        attr1Value.setText(subPulldownStr);
                        RootActivityImpl.userInfo.setPropertyParam1(subPulldownStr);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("ATTR1", subPulldownStr);
                        callback.onMessage(tag, "update_attr1", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                attr1Spinner.setOnItemSelectedListener(listener);
                attr1Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                // Value view for the first custom attribute, styled like the gender and age
                // values.
                attr1Value = new TextView(getActivity());
                attr1Value.setTextColor(Color.BLACK);
                attr1Value.setTextSize((int) (16 * endX));
                attr1Value.setHint(hint);
                attr1Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                attr1Value.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String attr1Str = RootActivityImpl.userInfo.getPropertyParam1();
                if (attr1Str != null && !attr1Str.equals("")) {
                    attr1Value.setText(attr1Str);
                }
                attr1Value.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      // 属性選択ダイアログ
                                                      attr1Changed = true;
                                                      attr1Spinner.performClick();
                                                  }
                                              }
                );

                // Same box as the other values, on the 0.5524 row: 220 px below the panel top for
                // a 400 px panel.
                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (tmpBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                // Matches the label's top, so label and value share one row.
                imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.5524);
                attr1Spinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(attr1Spinner);
                attr1Value.setLayoutParams(imageParams);
                scrollFrame.addView(attr1Value);

                // 属性2(テキストのみ)
                TextView attr2Text = new TextView(getActivity());
                // The second custom attribute follows the same pattern as the first, on the 0.7672
                // row.
                attr2Text.setTextColor(Color.rgb(187, 187, 187));
                attr2Text.setTextSize((int) (16 * endX));
                attr2Text.setGravity(Gravity.CENTER_VERTICAL);
                attr2Text.setLines(1);
                // Label text is the second custom attribute's name from appConfig.
                attr2Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (tmpBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.LEFT;
                imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
                // 306 px below the panel top for a 400 px panel.
                imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.7672);
                attr2Text.setLayoutParams(imageParams);
                scrollFrame.addView(attr2Text);

                // ユーザ指定テキスト(ドロップダウン)
                final ArrayList<String> attr2s = (RootActivityImpl.appConfig.getUsersPropertyParam2Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
                attr2Spinner = AppUtils.createSpinner(getActivity(), attr2s);
                attr2Spinner.set_title(title);
                attr2Spinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!attr2Changed) {
                            return;
                        }
                        // Cleared before use so one tap gives one update.
                        attr2Changed = false;

                        // データ選択時にコールバック
                        String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(position);
                        attr2Value.setText(subPulldownStr);
                        RootActivityImpl.userInfo.setPropertyParam2(subPulldownStr);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("ATTR2", subPulldownStr);
                        callback.onMessage(tag, "update_attr2", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                attr2Spinner.setOnItemSelectedListener(listener);
                attr2Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                attr2Value = new TextView(getActivity());
                attr2Value.setTextSize((int) (16 * endX));
                attr2Value.setTextColor(Color.BLACK);
                attr2Value.setHint(hint);
                attr2Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                attr2Value.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String attr2Str = RootActivityImpl.userInfo.getPropertyParam2();
                if (attr2Str != null && !attr2Str.equals("")) {
                    attr2Value.setText(attr2Str);
                }
                attr2Value.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      // 属性選択ダイアログ
                                                      attr2Changed = true;
                                                      attr2Spinner.performClick();
                                                  }
                                              }
                );

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (tmpBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                // Shares the 0.7672 row with its label.
                imageParams.topMargin = attributeTop + (int) (tmpBitmap.getHeight() * 0.7672);
                attr2Spinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(attr2Spinner);
                attr2Value.setLayoutParams(imageParams);
                scrollFrame.addView(attr2Value);

                // height becomes panel height plus 55*scale, the space later blocks add so they
                // start below the attribute panel.
                height = tmpBitmap.getHeight() + shortSectionHeight;
            }
        }

        // お気に入り店舗部分の背景を設定
        ImageView favoriteTitle = new ImageView(getActivity());
        File favoriteFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/setting_attribute_favtitle.png");
        settingBitmap = BitmapFactory.decodeFile(favoriteFile.getAbsolutePath());
        if (activity.getEndX() != 1) {
            settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
        }
        favoriteTitle.setImageBitmap(settingBitmap);
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.LEFT;
        // Both axes are scaled, width by getEndX() and height by endX, which are the same factor.
        top = (int) (560 * scale);
        int shortSectionHeight = (int) (55 * scale);
        // Example for a blocked user: sectionHeight 120, scale 1, height 0 and offset 0 give 120 +
        // 560 + 55 + 0 = 735.
        imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;
        if (!activity.isBlocked) {
            // Unblocked users start 120 design units lower, matching the member section added for
            // them.
            top = (int) (680 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;
        }
        // Dialog mode ignores sectionHeight and offset: height plus 40*scale, for example 350 + 40
        // = 390.
        if (activity.dialogShown) {
            imageParams.topMargin = height + (int) (40 * scale);
        }
        // isExpanded is checked last, so it overrides every other top.
        if (activity.isExpanded) {
            top = (int) (200 * scale);
            imageParams.topMargin = height + top;
        }
        favoriteTitle.setLayoutParams(imageParams);
        scrollFrame.addView(favoriteTitle);
        // FixHeight is the running extra offset for the rest of this method. It starts at 25*scale
        // plus height and grows as the button, rows and text are placed.
        int FixHeight = (int) (25 * scale) + height;

        // 設定ボタンを設置
        ImageView settingArea = new ImageView(getActivity());
        // This image sits under multi/ rather than setting/, and its height also decides
        // rowHeight.
        File settingFile = new File(AppPreferences.getInstance(activity).getUrlCommon() + "multi/multi_setting.png");
        settingBitmap = BitmapFactory.decodeFile(settingFile.getAbsolutePath());
        if (activity.getEndX() != 1) {
            settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
        }
        // settingBitmap is already scaled by endX, and rowHeight multiplies by endX again: an 80
        // px image at endX 1.5 becomes 120 px, and rowHeight is 180.
        rowHeight = (int)(settingBitmap.getHeight() * endX);
        settingArea.setImageBitmap(settingBitmap);

        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        top = (int) (580 * scale);
        // Button top is 580*scale plus sectionHeight, 55*scale and FixHeight, minus headerOffset;
        // unblocked users use 720.
        imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        if (!activity.isBlocked) {
            top = (int) (720 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        }
        if (activity.dialogShown) {
            // Dialog mode uses a fixed 70*scale instead of the 580 or 720 base.
            imageParams.topMargin = sectionHeight + (int) (70 * scale) + FixHeight - headerOffset;
        }
        if (activity.isExpanded) {
            top = (int) (230 * scale);
            // Expanded mode ignores sectionHeight and offset: 230*scale plus FixHeight.
            imageParams.topMargin = top + FixHeight;
        }

        settingArea.setLayoutParams(imageParams);
        scrollFrame.addView(settingArea);
        settingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 設定ページタップ時
                Bundle args = new Bundle();
                // Sent through activity.onLog with move_category and memberToShop set to false,
                // not through callback.
                args.putBoolean("memberToShop", false);
                activity.onLog(tag, "move_category", args);
            }
        });
        FixHeight = FixHeight + shortSectionHeight;

        // Rows are built by walking favorite ids from the last to the first and, for each id,
        // scanning every shop. A row is added for each shop whose id matches, using that shop's
        // index. Ids with no shop add nothing. Each id element is cast to Integer.
        ArrayList<ShopInfo> allShops = RootActivityImpl.appsCouponResponse.getShops();
        favoriteTable = new TableLayout(getActivity());
        int count = 0;
        if ( RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0 ) {
            // count is the number of favorite ids, not the number of rows added; it drives the
            // height added below.
            count = RootActivityImpl.favoriteResponse.getShopIds().size();
            for (int e = count - 1; e >= 0; e--) {
                for (int i = 0; i < allShops.size(); i++) {
                    if (allShops.get(i).getId() == ((Integer) RootActivityImpl.favoriteResponse.getShopIds().get(e)).intValue()) {
                        // A new FavoriteRow is created for every match; buildRow returns the row
                        // itself, ready to add.
                        FavoriteRow row = new FavoriteRow(getActivity());
                        favoriteTable.addView(row.buildRow(i), createRowParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        }

        // ビューを設定
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        top = (int) (626 * scale);
        // The table top follows the same override order as the title: base 626, unblocked 735,
        // dialog mode, then isExpanded.
        imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        if (!activity.isBlocked) {
            top = (int) (735 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        }
        if (activity.dialogShown) {
            // In dialog mode two fixed amounts, 46 and 70 times scale, replace the base top.
            imageParams.topMargin = sectionHeight + (int) (46 * scale) + (int) (70 * scale) + FixHeight - headerOffset;
        }
        if (activity.isExpanded) {
            top = (int) (230 * scale);
            // Expanded mode uses 230*scale, the same value as the button above it.
            imageParams.topMargin = top + FixHeight;
        }

        favoriteTable.setLayoutParams(imageParams);
        scrollFrame.addView(favoriteTable);

        // inJustDecodeBounds makes decodeFile fill only the image size in options, without
        // allocating a bitmap.
        File instanceFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(instanceFile.getAbsolutePath(), options);
        // Adds one row pitch per favorite id: rowHeight plus 4*scale. With rowHeight 180, scale
        // 1.5 and three ids that is (180+6)*3 = 558.
        FixHeight = (int) (((rowHeight + (4 * scale)) * count) + FixHeight);


        // お気に入り説明テキスト
        ImageView favoriteText = new ImageView(getActivity());
        // The explanation image is placed after the rows, so its top includes the row height added
        // just above.
        favoriteFile = new File(AppPreferences.getInstance(activity).getUrlCommon() + "setting/setting_attribute_favtxt.png");
        settingBitmap = BitmapFactory.decodeFile(favoriteFile.getAbsolutePath());
        if (activity.getEndX() != 1) {
            settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
        }
        favoriteText.setImageBitmap(settingBitmap);
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        top = (int) (630 * scale);
        // Base 630, 770 for unblocked users, each with sectionHeight, 55*scale and FixHeight,
        // minus headerOffset.
        imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        if (!activity.isBlocked) {
            top = (int) (770 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + FixHeight - headerOffset;
        }
        if (activity.dialogShown) {
            // Dialog mode uses 115*scale instead of the base.
            imageParams.topMargin = sectionHeight + (int) (115 * scale) + FixHeight - headerOffset;
        }
        if (activity.isExpanded) {
            top = (int) (280 * scale);
            // Expanded mode: 280*scale plus FixHeight.
            imageParams.topMargin = top + FixHeight;
        }
        favoriteText.setLayoutParams(imageParams);
        scrollFrame.addView(favoriteText);

        // Adds 130*scale more for the explanation text before the notification section.
        FixHeight = (int) (130 * scale) + FixHeight;

        LinearLayout linearLayout = createNotificationSection();
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        if (activity.dialogShown) {
            top = sectionHeight + shortSectionHeight;
        } else {
            // Base top is 927 under the short header, else 870 for unblocked users, else 1052.
            // Dialog mode uses sectionHeight plus 55*scale instead. FixHeight is then added and
            // headerOffset subtracted.
            top = (int) ((activity.changed && language.equals("ja") ? 927 : !activity.isBlocked ? 870 : 1052) * scale);
        }
        imageParams.topMargin = top + FixHeight - headerOffset;
        // Expanded mode replaces the result with 220*scale plus FixHeight.
        if (activity.isExpanded) {
            top = (int) (220 * scale);
            imageParams.topMargin = top + FixHeight;
        }
        linearLayout.setLayoutParams(imageParams);
        scrollFrame.addView(linearLayout);


        //設定・規約・FAQ
        TableLayout settingCell = new TableLayout(getActivity());
        TableRow cell = null;

        // Index 0 uses the top background, so it must stay first for the table's edge to look
        // right.
        cell = new SettingCell(getActivity()).buildCell(0);
        settingCell.addView(cell);

        if (!activity.changed || !language.equals("ja")) {
            cell = new SettingCell(getActivity()).buildCell(1);
            settingCell.addView(cell);
        }

        if (showAttr2) {
            cell = new SettingCell(getActivity()).buildCell(2);
            settingCell.addView(cell);
        }

        // accountData.showRule and showPrivacy come from the host activity and are checked on
        // every build.
        if (activity.accountData.showRule) {
            cell = new SettingCell(getActivity()).buildCell(4);
            settingCell.addView(cell);
        }

        if (activity.accountData.showPrivacy) {
            cell = new SettingCell(getActivity()).buildCell(5);
            settingCell.addView(cell);
        }

        // License is always present, ahead of the optional contact cell.
        cell = new SettingCell(getActivity()).buildCell(3);
        settingCell.addView(cell);

        // The contact cell, index 6, uses the bottom background.
        if (RootActivityImpl.appConfig.showContact) {
            cell = new SettingCell(getActivity()).buildCell(6);
            settingCell.addView(cell);
        }

        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;

        if (activity.dialogShown) {
            // dp100 holds 225 dip converted to pixels; at density 3.0 that is 675.
            int dp100=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, displayMetrics);
            imageParams.topMargin = sectionHeight + (int) (65 * scale) + FixHeight - headerOffset + dp100;
        } else {
            // && binds tighter than ||, so 1400 is used under changed-and-Japanese or for
            // unblocked users, and 1530 only for blocked users outside that variant.
            top = (int) ((activity.changed && language.equals("ja") || !activity.isBlocked ? 1400 : 1530) * scale);
            imageParams.topMargin = top + FixHeight - headerOffset;
        }

        if (activity.isExpanded) {
            top = (int) (265 * scale);
            imageParams.topMargin = top + FixHeight;
        }
        // A bottom margin of 150*scale leaves scrollable space below the last cell.
        imageParams.bottomMargin = (int) (150 * scale);
        settingCell.setLayoutParams(imageParams);
        scrollFrame.addView(settingCell);

    }

    /**
     * 代替となる設定画面を構築
     *
     */
    private void buildAlternateSettingLayout() {

        // Layout used when reloadOnResume and isBlocked are both false. Compared with
        // buildSettingLayout, it has no dialog-mode branches, takes the header picture id from
        // appConfig, positions the number from a stored design value, and shows favorites as a
        // FavoriteFrame that reports changes to this fragment instead of as a table.
        float endX = activity.getEndX();
        float endY = activity.getEndY();
        float scale = endY * endX;

        // フレームを取得
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout scrollFrame = (FrameLayout)scrollView.findViewById(R.id.setting_frame);

        // 配置用画像
        Bitmap settingBitmap;
        BitmapDrawable settingDrawable;

        // 共通ファイル設定
        File sectionFile;
        File photoFile;
        File photoIconFile;
        File arrowFile;

        // 各値
        int top;
        int left;
        int right;
        // numberTop holds an unscaled design value chosen per branch; it is scaled and offset
        // once, after both branches.
        float numberTop;

        // ViewGroupのマージンイメージ
        FrameLayout.LayoutParams imageParams;

        // 会員番号
        TextView numberView;

        // 文字列
        String hint = "";
        String applicationId = activity.appId;

        if (!activity.isExpanded) {
            if (activity.changed && language.equals("ja")) {
                // The same short-header step as the full layout: the offset equals the top, so
                // this section lands at 0 and everything that subtracts headerOffset moves up.
                headerOffset = (int) (575 * scale);
                top = headerOffset;
                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short.png");
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                if (activity.isDefaultLayout) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short_meaca.png");
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                }
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                sectionHeight = settingBitmap.getHeight();

                // 誕生日部分
                ImageView sectionImage = new ImageView(getActivity());
                if (activity.isDefaultLayout) {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                }
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                imageParams.topMargin = top - headerOffset;
                sectionImage.setLayoutParams(imageParams);
                scrollFrame.addView(sectionImage);

            }else {
                // 画像を追加
                photoView = new ImageView(getActivity());
                photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The header id comes from appConfig.getHeaderImageFilesId(), and Integer.valueOf
                // unboxes into picId; a non-numeric id throws NumberFormatException.
                photoId = RootActivityImpl.appConfig.getHeaderImageFilesId();
                int picId = 0;
                if (photoId != null && !photoId.equals("")) {
                    picId = Integer.valueOf(photoId);
                }
                // A positive id downloads the header through photoLoader; otherwise the bundled
                // setting_pic is shown at once.
                if (picId > 0) {
                    photoLoader.loadImage(activity, "id=" + photoId, photoId);
                } else {
                    photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/setting_pic.png");
                    settingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    if (activity.getEndX() != 1) {
                        settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                    }
                    photoView = new ImageView(getActivity());
                    photoView.setImageBitmap(settingBitmap);
                }
                // The header height for getDensity() 720 is (int)(720*0.568) = 408.
                imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDensity() * 0.568));
                photoView.setLayoutParams(imageParams);
                scrollFrame.addView(photoView);

                // プロファイルアイコン
                photoIconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_profile_icon.png");
                settingBitmap = BitmapFactory.decodeFile(photoIconFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                FrameLayout iconFrame = new FrameLayout(getActivity());
                if (Build.VERSION.SDK_INT < 16) {
                    iconFrame.setBackgroundDrawable(settingDrawable);
                } else {
                    iconFrame.setBackground(settingDrawable);
                }
                // The same image request hook as the full layout: the host receives
                // setting_img_get.
                iconFrame.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     callback.onMessage(tag, "setting_img_get", null);
                                                 }
                                             }
                );

                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                // Icon frame at 345*scale down and 17*scale in: at scale 2.0 that is 690 and 34
                // px.
                top = (int) (345 * scale);
                imageParams.topMargin = top;
                left = (int) (17 * scale);
                imageParams.leftMargin = left;
                iconFrame.setLayoutParams(imageParams);
                scrollFrame.addView(iconFrame);


                photoImage = new ImageView(getActivity());
                int padding = (int) (2 * scale);
                photoImage.setPadding(padding, padding, padding, padding);
                photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (RootActivityImpl.userInfo.getImageId() > 0) {
                    // すでに登録されているプロファイル画像を取得
                    String imageId = String.valueOf(RootActivityImpl.userInfo.getImageId());
                    photoLoader.loadImage(getActivity(), "id=" + imageId, imageId);
                }
                imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                photoImage.setLayoutParams(imageParams);
                iconFrame.addView(photoImage);

                // Explanation text size is (int)(10*endX): endX 2.0 gives 20 sp.
                int pixel = (int) (10 * endX);
                String message = resources.getString(R.string.birthday_explain);
                TextView textView = new TextView(getActivity());
                textView.setTextSize(pixel);
                textView.setLineSpacing(1.2f, 1.2f);
                textView.setTextColor(Color.parseColor("#767573"));
                textView.setTypeface(null, Typeface.BOLD);
                padding = (int) (25 * scale);
                int paddingTop = (int) (10 * scale);
                textView.setPadding(padding, paddingTop, padding, 0);
                textView.setText(message);

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.TOP;
                top = (int) (424 * scale);
                imageParams.topMargin = top;
                left = (int) (226 * scale);
                imageParams.leftMargin = left;
                textView.setLayoutParams(imageParams);
                scrollFrame.addView(textView);

                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1.png");
                // Blocked users see section_1, others section_1_birthday, and isDefaultLayout
                // overrides both.
                if (!activity.isBlocked) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_birthday.png");
                }
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                if (activity.isDefaultLayout) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_meaca.png");
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                }
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                sectionHeight = settingBitmap.getHeight();

                // 誕生日部分
                ImageView sectionImage = new ImageView(getActivity());
                if (activity.isDefaultLayout) {
                    sectionImage.setBackground(settingDrawable);
                } else {
                    sectionImage.setBackground(settingDrawable);
                }
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                // Birthday section at 580*scale minus headerOffset; at scale 2.0 with offset 0 it
                // is 1160.
                top = (int) (580 * scale);
                imageParams.topMargin = top - headerOffset;
                sectionImage.setLayoutParams(imageParams);
                scrollFrame.addView(sectionImage);

                // The member section at 700*scale appears only for unblocked users, and its height
                // becomes sectionHeight.
                if (!activity.isBlocked) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png");
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                    if (activity.isDefaultLayout) {
                        sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_meaca.png");
                        settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                    }
                    if (activity.getEndX() != 1) {
                        settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                    }
                    settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                    sectionHeight = settingBitmap.getHeight();

                    // 会員番号部分
                    sectionImage = new ImageView(getActivity());
                    if (activity.isDefaultLayout) {
                        sectionImage.setBackground(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                    imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                    imageParams.gravity = Gravity.TOP;
                    top = (int) (700 * scale);
                    imageParams.topMargin = top - headerOffset;
                    sectionImage.setLayoutParams(imageParams);
                    scrollFrame.addView(sectionImage);
                }

                // 矢印
                arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png");
                settingBitmap = BitmapFactory.decodeFile(arrowFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                arrowView = new ImageView(getActivity());
                arrowView.setImageBitmap(settingBitmap);
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                // Arrow at 620*scale minus the offset and 40*scale from the right: 1240 and 80 px
                // at scale 2.0.
                top = (int) (620 * scale);
                imageParams.topMargin = top - headerOffset;
                left = (int) (40 * scale);
                imageParams.rightMargin = left;
                imageParams.gravity = Gravity.RIGHT;
                arrowView.setLayoutParams(imageParams);
                scrollFrame.addView(arrowView);

                hint = resources.getString(R.string.birthday_hint);
                birthdayHintView = new TextView(getActivity());

                birthdayHintView.setLines(1);
                birthdayHintView.setMaxLines(1);
                birthdayHintView.setHint(hint);
                if (Build.VERSION.SDK_INT < 16) {
                    birthdayHintView.setBackgroundDrawable(null);
                } else {
                    birthdayHintView.setBackground(null);
                }
                pixel = (int) (12 * endX);
                birthdayHintView.setTextSize(pixel);
                birthdayHintView.setGravity(Gravity.RIGHT);
                birthdayHintView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                // Empty birthdays get the tap-to-open hint at 585*scale, inset 75*scale from the
                // right; a set birthday is shown instead at getDensity()*0.806.
                if (RootActivityImpl.userInfo.getBirthday() == null || RootActivityImpl.userInfo.getBirthday().equals("")) {
                    birthdayHintShown = true;
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (585 * scale);
                    imageParams.topMargin = top - headerOffset;
                    right = (int) (75 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);

                    birthdayHintView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ダイアログを表示する
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            BirthdayDialogFragment.newInstance().show(ft, "Tag");
                        }
                    });
                } else {
                    String[] date = null;
                    // Reorder example for a default locale containing th and a stored
                    // "2001/12/03": the parts 2001, 12 and 03 print as 03/12/2001, while a locale
                    // outside every listed case prints 12/03/2001.
                    if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().equals("yo")) {
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[2] + "/" + date[1] + "/" + date[0]);
                        } else {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[1] + "/" + date[2] + "/" + date[0]);
                        }
                    } else {
                        birthdayHintView.setText(RootActivityImpl.userInfo.getBirthday());
                    }
                    birthdayHintView.setTextColor(Color.BLACK);
                    birthdayHintView.setTypeface(null, Typeface.BOLD);
                    birthdayHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                    birthdayHintView.setEnabled(false);
                    arrowView.setVisibility(View.INVISIBLE);

                    AppUtils.dpToPx(getActivity(), 320);
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (activity.getDensity() * 0.806);
                    imageParams.topMargin = top;
                    right = (int) (55 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);
                }

                scrollFrame.addView(birthdayHintView);
            }

            // ユーザ名テキスト
            if (activity.isBlocked) {
                // Blocked users also get the name field here, at 582*scale under the short header
                // and 710*scale otherwise.
                hint = resources.getString(R.string.username_not_selected);
                nameEdit = new EditText(getActivity());
                nameEdit.setBackground(null);
                nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                nameEdit.setTextSize((int) (16 * endX));
                nameEdit.setHint(hint);
                nameEdit.setGravity(Gravity.RIGHT);
                nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                nameEdit.setLines(1);
                if (RootActivityImpl.userInfo.getUserName() != null && !RootActivityImpl.userInfo.getUserName().equals("")) {
                    nameEdit.setText(RootActivityImpl.userInfo.getUserName());
                }

                imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                imageParams.gravity = Gravity.TOP;
                imageParams.gravity = Gravity.RIGHT;
                // At scale 2.0 with offset 0 the field sits at 1420 px, or at 1164 under the short
                // header.
                top = (int) (activity.changed && language.equals("ja") ? (580+2) * scale : (580+130) * scale);
                imageParams.topMargin = top - headerOffset;
                right = (int) (25 * scale);
                imageParams.rightMargin = right;
                nameEdit.setLayoutParams(imageParams);
                nameEdit.setOnKeyListener(new View.OnKeyListener() {
                      @Override
                      public boolean onKey(View view, int keyCode, KeyEvent event) {
                          // Enter on key-down hides the keyboard, saves the name and sends
                          // update_name; the event is consumed only in that case.
                          if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                              // エンターキーをクリックした場合はフォーカスを外す
                              InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                              inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                              SpannableStringBuilder text = (SpannableStringBuilder)nameEdit.getText();
                              String name = nameEdit.getText().toString();
                              nameEdit.setText(name);
                              RootActivityImpl.userInfo.setUserName(name);

                              // コールバック
                              Bundle args = new Bundle();
                              args.putString("NAME", name);
                              callback.onMessage(tag, "update_name", args);

                              return true;
                          }
                          return false;
                      }
                  }
                );

                scrollFrame.addView(nameEdit);
            }

            // 会員番号を表示
            numberView = new TextView(getActivity());
            numberView.setInputType(InputType.TYPE_CLASS_TEXT);
            Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/OSP-DIN.ttf");
            numberView.setTypeface(custom_font);
            float textSize = (float)36 * endX / activity.density2;
            numberView.setTextSize(textSize);
            numberView.setTextColor(Color.BLACK);
            numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Design tops for the number: 685 under the short header, 710 for unblocked users and
            // 815 for blocked ones.
            if (activity.changed && language.equals("ja")) {
                numberTop = 685;
            } else if (!activity.isBlocked) {
                numberTop = 710;
            } else {
                numberTop = 815;
            }
        } else {
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/list_app_number_zr.png");
            Bitmap numberBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            // Expanded mode keeps the decoded banner as it is when endX is exactly 1.
            settingBitmap = activity.getEndX() != 1
                    ? AppUtils.scaleBitmap(numberBitmap, endX * numberBitmap.getWidth(), endX * numberBitmap.getHeight())
                    : numberBitmap;
            ImageView numberImage = new ImageView(getActivity());
            numberImage.setImageBitmap(settingBitmap);
            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            top = (int) (50 * scale);
            imageParams.topMargin = top;
            numberImage.setLayoutParams(imageParams);
            scrollFrame.addView(numberImage);

            numberView = new TextView(getActivity());
            numberView.setInputType(InputType.TYPE_CLASS_TEXT);
            Typeface osp_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            numberView.setTypeface(osp_font);
            float textSize = (float) 36 * endX / activity.density2;
            numberView.setTextSize(textSize);
            numberView.setTextColor(Color.BLACK);
            numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            numberTop = 63;
        }
        // With numberTop 710, scale 1.5 and headerOffset 0, the number sits at 1065 px, inset
        // (int)(25*1.5) = 37 from the right.
        imageParams.topMargin = (int) (numberTop * scale) - headerOffset;
        right = (int) (25 * scale);
        imageParams.rightMargin = right;
        numberView.setLayoutParams(imageParams);
        scrollFrame.addView(numberView);

        // height collects extra space from the attribute panel and favorite frame for the
        // notification section and cells below.
        int height = 0;
        if (showAttribute) {
            // 属性入力部を設定
            File tmpFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/attribute.png");
            Bitmap tmpBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
            // settingBitmap is reassigned to the attribute panel here, and its height drives every
            // row size and offset below.
            settingBitmap = activity.getEndX() != 1
                    ? AppUtils.scaleBitmap(tmpBitmap, endX * tmpBitmap.getWidth(), endX * tmpBitmap.getHeight())
                    : tmpBitmap;
            BitmapDrawable settingDrwable = new BitmapDrawable(getResources(), settingBitmap);

            ImageView settingView = new ImageView(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                settingView.setBackgroundDrawable(settingDrwable);
            } else {
                settingView.setBackground(settingDrwable);
            }

            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
            imageParams.gravity = Gravity.TOP;
            // Panel top is 700*scale plus sectionHeight plus 55*scale, minus headerOffset; blocked
            // users start from 580, and isExpanded uses 200*scale with no offsets.
            top = (int) (700 * scale) + sectionHeight;
            int shortSectionHeight = (int) (55 * scale);
            imageParams.topMargin = top + shortSectionHeight - headerOffset;
            if (activity.isBlocked) {
                top = (int) (580 * scale);
                imageParams.topMargin = top + sectionHeight + shortSectionHeight - headerOffset;
            }
            if (activity.isExpanded) {
                top = (int) (200* scale);
                imageParams.topMargin = 0 + top;
            }
            // Read after every override so that all rows follow the final panel position.
            int attributeTop = imageParams.topMargin;
            settingView.setLayoutParams(imageParams);
            scrollFrame.addView(settingView);

            String title = resources.getString(R.string.dialog_attribute_title);
            String[] stringArray = resources.getStringArray(R.array.array_gender_attr);
            final ArrayList<String> genders = new ArrayList<String>();
            for (String element : stringArray) {
                genders.add(element);
            }

            // 性別(ドロップダウン)
            genderSpinner = AppUtils.createSpinner(getActivity(), genders);
            genderSpinner.set_title(title);
            genderSpinner.set_cancelable(true);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!genderChanged) {
                        return;
                    }
                    // Clearing first means only the event that follows a tap is acted on.
                    genderChanged = false;

                    // データ選択時にコールバック
                    String select = genders.get(position);
                    genderValue.setText(select);
                    RootActivityImpl.userInfo.setGender(select);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("GENDER", select);
                    // Reports update_gender with a GENDER extra after storing the choice in
                    // userInfo.
                    callback.onMessage(tag, "update_gender", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            genderSpinner.setOnItemSelectedListener(listener);
            genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            genderValue = new TextView(getActivity());
            genderValue.setTextSize((int) (16 * endX));
            genderValue.setTextColor(Color.BLACK);
            genderValue.setHint(hint);
            genderValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderValue.setPadding(20, 0, 0, 0);

            // 既存ユーザの状態を参照
            String genderStr = RootActivityImpl.userInfo.getGender();
            if (genderStr != null && !genderStr.equals("")) {
                genderValue.setText(genderStr);
            }
            genderValue.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // 性別選択ダイアログ
                           genderChanged = true;
                           genderSpinner.performClick();
                       }
                   }
            );

            // Uses the panel's scaled height: a 400 px panel gives 88 px rows, the first at +41.
            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            // The gender row sits 0.104 of the panel height below attributeTop.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.104);
            genderSpinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(genderSpinner);
            genderValue.setLayoutParams(imageParams);
            scrollFrame.addView(genderValue);

            // 職業(ドロップダウン)
            if (activity.changed && language.equals("ja")) {
                // Work replaces age under the changed-and-Japanese variant; both use the 0.327
                // row.
                stringArray = resources.getStringArray(R.array.array_work);
                final ArrayList<String> works = new ArrayList<String>();
                for (String element : stringArray) {
                    works.add(element);
                }

                workSpinner = AppUtils.createSpinner(getActivity(), works);
                workSpinner.set_title(title);
                workSpinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!workChanged) {
                            return;
                        }
                        workChanged = false;

                        // データ選択時にコールバック
                        String select = works.get(position);
                        workValue.setText(select);
                        RootActivityImpl.userInfo.setJobs(select);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("WORK", select);
                        callback.onMessage(tag, "update_work", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                workSpinner.setOnItemSelectedListener(listener);
                workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                workValue = new TextView(getActivity());
                workValue.setTextColor(Color.BLACK);
                workValue.setTextSize((int) (16 * endX));
                workValue.setHint(hint);
                workValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workValue.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String workStr = RootActivityImpl.userInfo.getJobs();
                if (workStr != null && !workStr.equals("")) {
                    workValue.setText(workStr);
                }
                workValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 職業選択ダイアログ
                                workChanged = true;
                                workSpinner.performClick();
                            }
                        }
                );

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                // 0.327 of a 500 px panel puts the work row 163 px below attributeTop.
                imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.327);
                workSpinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(workSpinner);
                workValue.setLayoutParams(imageParams);
                scrollFrame.addView(workValue);
            } else {
                // 年代(ドロップダウン)
                stringArray = resources.getStringArray(R.array.array_age_attr);
                final ArrayList<String> ages = new ArrayList<String>();
                for (String element : stringArray) {
                    ages.add(element);
                }

                ageSpinner = AppUtils.createSpinner(getActivity(), ages);
                ageSpinner.set_title(title);
                ageSpinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!ageChanged) {
                            return;
                        }
                        ageChanged = false;

                        // データ選択時にコールバック
                        String select = ages.get(position);
                        ageValue.setText(select);
                        RootActivityImpl.userInfo.setAge(select);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("AGE", select);
                        callback.onMessage(tag, "update_age", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                ageSpinner.setOnItemSelectedListener(listener);
                ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                ageValue = new TextView(getActivity());
                ageValue.setTextColor(Color.BLACK);
                ageValue.setTextSize((int) (16 * endX));
                ageValue.setHint(hint);
                ageValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageValue.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String ageStr = RootActivityImpl.userInfo.getAge();
                if (ageStr != null && !ageStr.equals("")) {
                    ageValue.setText(ageStr);
                }
                ageValue.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // 年代選択ダイアログ
                           ageChanged = true;
                           ageSpinner.performClick();
                       }
                   }
                );

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                // The age row uses the same 0.327 offset as the work row it replaces.
                imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.327);
                ageSpinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(ageSpinner);
                ageValue.setLayoutParams(imageParams);
                scrollFrame.addView(ageValue);
            }

            // 属性1(テキストのみ)
            TextView attr1Text = new TextView(getActivity());
            attr1Text.setTextColor(Color.rgb(187, 187, 187));
            attr1Text.setTextSize((int) (16 * endX));
            attr1Text.setGravity(Gravity.CENTER_VERTICAL);
            attr1Text.setLines(1);
            attr1Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.LEFT;
            imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
            // Label and value of the first custom attribute share the 0.5524 row: 276 px for a 500
            // px panel.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.5524);
            attr1Text.setLayoutParams(imageParams);
            scrollFrame.addView(attr1Text);

            // ユーザ指定テキスト(ドロップダウン)
            final ArrayList<String> attr1s = (RootActivityImpl.appConfig.getUsersPropertyParam1Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
            attr1Spinner = AppUtils.createSpinner(getActivity(), attr1s);
            attr1Spinner.set_title(title);
            attr1Spinner.set_cancelable(true);
            listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!attr1Changed) {
                        return;
                    }
                    attr1Changed = false;

                    // データ選択時にコールバック
                    String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(position);
                    // The position is mapped through appConfig's list, stored with
                    // setPropertyParam1, and reported as update_attr1.
                    attr1Value.setText(subPulldownStr);
                    RootActivityImpl.userInfo.setPropertyParam1(subPulldownStr);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("ATTR1", subPulldownStr);
                    callback.onMessage(tag, "update_attr1", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            attr1Spinner.setOnItemSelectedListener(listener);
            attr1Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            attr1Value = new TextView(getActivity());
            attr1Value.setTextColor(Color.BLACK);
            attr1Value.setTextSize((int) (16 * endX));
            attr1Value.setHint(hint);
            attr1Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1Value.setPadding(20, 0, 0, 0);

            // 値をプリセット
            String attr1Str = RootActivityImpl.userInfo.getPropertyParam1();
            if (attr1Str != null && !attr1Str.equals("")) {
                attr1Value.setText(attr1Str);
            }
            attr1Value.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       // 属性選択ダイアログ
                       attr1Changed = true;
                       attr1Spinner.performClick();
                   }
               }
            );

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            imageParams.rightMargin = right;
            // The value box sits on the same row as its label, right-aligned.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.5524);
            attr1Spinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(attr1Spinner);
            attr1Value.setLayoutParams(imageParams);
            scrollFrame.addView(attr1Value);

            // 属性2(テキストのみ)
            TextView attr2Text = new TextView(getActivity());
            attr2Text.setTextColor(Color.rgb(187, 187, 187));
            attr2Text.setTextSize((int) (16 * endX));
            attr2Text.setGravity(Gravity.CENTER_VERTICAL);
            attr2Text.setLines(1);
            attr2Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.LEFT;
            imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
            // The second custom attribute sits on the 0.7672 row: 383 px for a 500 px panel.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.7672);
            attr2Text.setLayoutParams(imageParams);
            scrollFrame.addView(attr2Text);

            // ユーザ指定テキスト(ドロップダウン)
            final ArrayList<String> attr2s = (RootActivityImpl.appConfig.getUsersPropertyParam2Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
            attr2Spinner = AppUtils.createSpinner(getActivity(), attr2s);
            attr2Spinner.set_title(title);
            attr2Spinner.set_cancelable(true);
            listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!attr2Changed) {
                        return;
                    }
                    attr2Changed = false;

                    // データ選択時にコールバック
                    String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(position);
                    // The position is mapped through appConfig's second list, stored with
                    // setPropertyParam2, and reported as update_attr2.
                    attr2Value.setText(subPulldownStr);
                    RootActivityImpl.userInfo.setPropertyParam2(subPulldownStr);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("ATTR2", subPulldownStr);
                    callback.onMessage(tag, "update_attr2", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            attr2Spinner.setOnItemSelectedListener(listener);
            attr2Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            attr2Value = new TextView(getActivity());
            attr2Value.setTextSize((int) (16 * endX));
            attr2Value.setTextColor(Color.BLACK);
            attr2Value.setHint(hint);
            attr2Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2Value.setPadding(20, 0, 0, 0);

            // 値をプリセット
            String attr2Str = RootActivityImpl.userInfo.getPropertyParam2();
            if (attr2Str != null && !attr2Str.equals("")) {
                attr2Value.setText(attr2Str);
            }
            attr2Value.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // 属性選択ダイアログ
                      attr2Changed = true;
                      attr2Spinner.performClick();
                  }
              }
            );

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            imageParams.rightMargin = right;
            // The value box is right-aligned on its label's row.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.7672);
            attr2Spinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(attr2Spinner);
            attr2Value.setLayoutParams(imageParams);
            scrollFrame.addView(attr2Value);

            // Panel height plus 55*scale becomes the starting extra height for the favorite frame
            // and later blocks.
            height = settingBitmap.getHeight() + shortSectionHeight;
        }

        // お気に入り店舗部分の背景を設定
        if (showFavorites) {
            // お気に入りフレームを作成
            FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
            // buildView fills the frame from the activity's data, and its contentHeight is read
            // below. This fragment is registered so that changes arrive in onFavoriteChanged and
            // are forwarded as FAVORITE_CHANGE.
            favoriteFrame.buildView(activity);
            favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

            // ビューを設定
            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), favoriteFrame.contentHeight);
            // The default width is taken from settingBitmap, the most recently decoded image
            // above. Exact screen widths replace it with getDensity() and add padding: 1440 to
            // 1600 adds 90, 1080 adds 70, 720, 768 or 800 add 60, and 480 or 540 add 40. Any other
            // width keeps contentHeight unpadded, so a 1080 screen with contentHeight 500 gets
            // 570.
            if (screenWidth >= 1440 && screenWidth <= 1600) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 90);
            } else if (screenWidth == 1080 ) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 70);
            } else if (screenWidth == 768 || screenWidth == 800 || screenWidth == 720) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 60);
            } else if (screenWidth == 540 || screenWidth == 480) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 40);
            }
            imageParams.gravity = Gravity.TOP;
            top = (int) (530 * scale);
            int shortSectionHeight = (int) (55 * scale);
            // Frame top is 530*scale plus sectionHeight, 55*scale and height, minus headerOffset;
            // unblocked users use 630, and isExpanded uses 200*scale plus height.
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;
            if (!activity.isBlocked) {
                top = (int) (630 * scale);
                imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;
            }
            if (activity.isExpanded) {
                top = (int) (200* scale);
                imageParams.topMargin = top + height;
            }
            favoriteFrame.setLayoutParams(imageParams);

            scrollFrame.addView(favoriteFrame);
            // Only contentHeight plus 55*scale is added, not the per-width padding.
            height += favoriteFrame.contentHeight + shortSectionHeight;
        }

        // The section is built after the frame so that height already includes the frame's space.
        LinearLayout linearLayout = createNotificationSection();
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        if (activity.isExpanded) {
            top = (int) (200* scale);
            imageParams.topMargin = top + height;
        } else {
            // Notification section at 1052*scale for blocked users and 870*scale otherwise, plus
            // height and minus headerOffset; expanded mode uses 200*scale plus height.
            top = activity.isBlocked ? (int) (1052 * scale) : (int) (870 * scale);
            imageParams.topMargin = top + height - headerOffset;
        }

        linearLayout.setLayoutParams(imageParams);
        scrollFrame.addView(linearLayout);

        //設定・規約・FAQ
        TableLayout settingCell = new TableLayout(getActivity());
        TableRow cell = null;

        // The same cell order and conditions as the full layout.
        cell = new SettingCell(getActivity()).buildCell(0);
        settingCell.addView(cell);

        if (!activity.changed || !language.equals("ja")) {
            cell = new SettingCell(getActivity()).buildCell(1);
            settingCell.addView(cell);
        }

        if ( showAttr2 ) {
            cell = new SettingCell(getActivity()).buildCell(2);
            settingCell.addView(cell);
        }

        if (activity.accountData.showRule) {
            cell = new SettingCell(getActivity()).buildCell(4);
            settingCell.addView(cell);
        }

        if (activity.accountData.showPrivacy) {
            cell = new SettingCell(getActivity()).buildCell(5);
            settingCell.addView(cell);
        }

        cell = new SettingCell(getActivity()).buildCell(3);
        settingCell.addView(cell);

        // The contact cell depends on appConfig.showContact here.
        if (RootActivityImpl.appConfig.showContact){
            cell = new SettingCell(getActivity()).buildCell(6);
            settingCell.addView(cell);
        }

        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        imageParams.gravity = Gravity.TOP;
        // With the transfer rows shown, the table starts at 1400 or 1530 times scale. Without them
        // it is 1100 under the short header, 1400 for unblocked and 1530 for blocked users.
        // isExpanded replaces it with 650*scale.
        if (transferVisible) {
            top = (int) (activity.changed && language.equals("ja") ? 1400 * scale : 1530 * scale);
        } else {
            top = (int) (activity.changed && language.equals("ja") ? 1100 * scale : !activity.isBlocked ? 1400 * scale : 1530 * scale);
        }

        imageParams.topMargin = top + height - headerOffset;
        if (activity.isExpanded) {
            top = (int) (650* scale);
            imageParams.topMargin = top + height - headerOffset;
        }
        // A 150*scale bottom margin leaves room to scroll past the last cell.
        imageParams.bottomMargin = (int) (150 * scale);
        settingCell.setLayoutParams(imageParams);
        scrollFrame.addView(settingCell);

    }

    /**
     * ユーザ名入力付きの設定画面を構築
     *
     */
    private void buildNameSettingLayout() {

        // Layout used when reloadOnResume is false and the user is blocked. It has no isExpanded
        // handling. Its blocked branch places a name picture and name field below the header,
        // followed by a member picture and number when the display_member_no resource is "1".
        // sectionHeight there is set from getDensity() rather than from a section image.
        float endX = activity.getEndX();
        float endY = activity.getEndY();
        float scale = endY * endX;

        // フレームを取得
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout scrollFrame = (FrameLayout)scrollView.findViewById(R.id.setting_frame);

        // 配置用画像
        Bitmap settingBitmap;
        BitmapDrawable settingDrawable;

        // 共通ファイル設定
        File sectionFile;
        File photoFile;
        File arrowFile;
        File photoIconFile;

        // 各値
        int top;
        int left;
        int right;

        // ViewGroupのマージンイメージ
        FrameLayout.LayoutParams imageParams;

        // 文字列
        String hint;
        // Read once at build time; later edits update userInfo but not this copy.
        String nickName = RootActivityImpl.userInfo.getUserName();
        String applicationId = activity.appId;

        // Short-header variant: headerOffset is set to 575*scale and the section lands at 0.
        if (activity.changed && language.equals("ja")) {
            headerOffset = (int) (575 * scale);
            top = headerOffset;
            sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short.png");
            settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
            if (activity.isDefaultLayout) {
                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_short_meaca.png");
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
            }
            if (activity.getEndX() != 1) {
                settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
            }
            settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

            sectionHeight = settingBitmap.getHeight();

            // 誕生日部分
            ImageView sectionImage = new ImageView(getActivity());
            if (activity.isDefaultLayout) {
                if (Build.VERSION.SDK_INT < 16) {
                    sectionImage.setBackgroundDrawable(settingDrawable);
                } else {
                    sectionImage.setBackground(settingDrawable);
                }
            } else {
                if (Build.VERSION.SDK_INT < 16) {
                    sectionImage.setBackgroundDrawable(settingDrawable);
                } else {
                    sectionImage.setBackground(settingDrawable);
                }
            }
            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
            imageParams.gravity = Gravity.TOP;
            imageParams.topMargin = top - headerOffset;
            sectionImage.setLayoutParams(imageParams);
            scrollFrame.addView(sectionImage);

        } else {
            // 画像を追加
            photoView = new ImageView(getActivity());
            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            // As in the alternate layout, the header id comes from appConfig, not from
            // preferences.
            photoId = RootActivityImpl.appConfig.getHeaderImageFilesId();
            int picId = 0;
            if (photoId != null && !photoId.equals("")) {
                picId = Integer.valueOf(photoId);
            }
            if (picId > 0) {
                photoLoader.loadImage(activity, "id=" + photoId, photoId);
            } else {
                photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/setting_pic.png");
                settingBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                photoView = new ImageView(getActivity());
                photoView.setImageBitmap(settingBitmap);
            }
            // The header height is 0.568 of getDensity(), whichever picture source was used.
            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDensity() * 0.568));
            photoView.setLayoutParams(imageParams);
            scrollFrame.addView(photoView);

            // プロファイルアイコン
            photoIconFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_profile_icon.png");
            settingBitmap = BitmapFactory.decodeFile(photoIconFile.getAbsolutePath());
            if (activity.getEndX() != 1) {
                settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
            }
            settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

            FrameLayout iconFrame = new FrameLayout(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                iconFrame.setBackgroundDrawable(settingDrawable);
            } else {
                iconFrame.setBackground(settingDrawable);
            }
            // Tapping the icon sends setting_img_get; setPhoto later shows the choice.
            iconFrame.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 callback.onMessage(tag, "setting_img_get", null);
                                             }
                                         }
            );

            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
            imageParams.gravity = Gravity.TOP;
            // The icon sits at fixed scaled coordinates that ignore headerOffset.
            top = (int) (345 * scale);
            imageParams.topMargin = top;
            left = (int) (17 * scale);
            imageParams.leftMargin = left;
            iconFrame.setLayoutParams(imageParams);
            scrollFrame.addView(iconFrame);


            photoImage = new ImageView(getActivity());
            int padding = (int) (2 * scale);
            photoImage.setPadding(padding, padding, padding, padding);
            photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A registered profile image is requested and arrives through onResult into
            // photoImage.
            if (RootActivityImpl.userInfo.getImageId() > 0) {
                // すでに登録されているプロファイル画像を取得
                String imageId = String.valueOf(RootActivityImpl.userInfo.getImageId());
                photoLoader.loadImage(getActivity(), "id=" + imageId, imageId);
            }
            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            photoImage.setLayoutParams(imageParams);
            iconFrame.addView(photoImage);

            int pixel = (int) (10 * endX);
            String message = resources.getString(R.string.birthday_explain);
            TextView textView = new TextView(getActivity());
            textView.setTextSize(pixel);
            textView.setLineSpacing(1.2f, 1.2f);
            textView.setTextColor(Color.parseColor("#767573"));
            textView.setTypeface(null, Typeface.BOLD);
            padding = (int) (25 * scale);
            int paddingTop = (int) (10 * scale);
            textView.setPadding(padding, paddingTop, padding, 0);
            textView.setText(message);

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP;
            top = (int) (424 * scale);
            imageParams.topMargin = top;
            left = (int) (226 * scale);
            imageParams.leftMargin = left;
            textView.setLayoutParams(imageParams);
            scrollFrame.addView(textView);

            // This branch shows section_1_birthday without the isDefaultLayout override and leaves
            // sectionHeight unchanged, because the isBlocked block after the header overwrites it.
            if ( activity.isBlocked ) {
                // 誕生日部分
                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_birthday.png");
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                ImageView sectionImage = new ImageView(getActivity());
                if (activity.isDefaultLayout) {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                }
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                // The section lands at 580*scale minus headerOffset, like in the other builders.
                top = (int) (580 * scale);
                imageParams.topMargin = top - headerOffset;
                sectionImage.setLayoutParams(imageParams);
                scrollFrame.addView(sectionImage);

                // 矢印
                arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png");
                settingBitmap = BitmapFactory.decodeFile(arrowFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                arrowView = new ImageView(getActivity());
                arrowView.setImageBitmap(settingBitmap);
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                top = (int) (620 * scale);
                imageParams.topMargin = top - headerOffset;
                left = (int) (40 * scale);
                imageParams.rightMargin = left;
                imageParams.gravity = Gravity.RIGHT;
                arrowView.setLayoutParams(imageParams);
                scrollFrame.addView(arrowView);

                hint = resources.getString(R.string.birthday_hint);
                birthdayHintView = new TextView(getActivity());
                birthdayHintView.setLines(1);
                birthdayHintView.setMaxLines(1);
                birthdayHintView.setHint(hint);
                if (Build.VERSION.SDK_INT < 16) {
                    birthdayHintView.setBackgroundDrawable(null);
                } else {
                    birthdayHintView.setBackground(null);
                }
                pixel = (int) (12 * endX);
                birthdayHintView.setTextSize(pixel);
                birthdayHintView.setGravity(Gravity.RIGHT);
                birthdayHintView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                // An empty birthday gives a clickable hint that opens the birthday dialog.
                if (RootActivityImpl.userInfo.getBirthday() == null || RootActivityImpl.userInfo.getBirthday().equals("")) {
                    birthdayHintShown = true;
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (585 * scale);
                    imageParams.topMargin = top - headerOffset;
                    right = (int) (75 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);

                    birthdayHintView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ダイアログを表示する
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            BirthdayDialogFragment.newInstance().show(ft, "Tag");
                        }
                    });
                } else {
                    String[] date = null;
                    // Same locale rule as the other builders: stored order for ja, zh_TW and yo,
                    // day first for th or vi, month first otherwise.
                    if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().equals("yo")) {
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[2] + "/" + date[1] + "/" + date[0]);
                        } else {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[1] + "/" + date[2] + "/" + date[0]);
                        }
                    } else {
                        birthdayHintView.setText(RootActivityImpl.userInfo.getBirthday());
                    }
                    birthdayHintView.setTextColor(Color.BLACK);
                    birthdayHintView.setTypeface(null, Typeface.BOLD);
                    birthdayHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                    birthdayHintView.setEnabled(false);
                    arrowView.setVisibility(View.INVISIBLE);

                    AppUtils.dpToPx(getActivity(), 320);
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (activity.getDensity() * 0.806);
                    imageParams.topMargin = top;
                    right = (int) (55 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);
                }
                scrollFrame.addView(birthdayHintView);
            } else {
                sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1.png");
                settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                if (activity.isDefaultLayout) {
                    sectionFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_meaca.png");
                    settingBitmap = BitmapFactory.decodeFile(sectionFile.getAbsolutePath());
                }
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                settingDrawable = new BitmapDrawable(getResources(), settingBitmap);

                sectionHeight = settingBitmap.getHeight();

                // 誕生日部分
                ImageView sectionImage = new ImageView(getActivity());
                if (activity.isDefaultLayout) {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        sectionImage.setBackgroundDrawable(settingDrawable);
                    } else {
                        sectionImage.setBackground(settingDrawable);
                    }
                }
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                top = (int) (580 * scale);
                imageParams.topMargin = top - headerOffset;
                sectionImage.setLayoutParams(imageParams);
                scrollFrame.addView(sectionImage);


                // 矢印
                arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png");
                settingBitmap = BitmapFactory.decodeFile(arrowFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }
                arrowView = new ImageView(getActivity());
                arrowView.setImageBitmap(settingBitmap);
                imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
                imageParams.gravity = Gravity.TOP;
                top = (int) (620 * scale);
                imageParams.topMargin = top - headerOffset;
                left = (int) (40 * scale);
                imageParams.rightMargin = left;
                imageParams.gravity = Gravity.RIGHT;
                arrowView.setLayoutParams(imageParams);
                scrollFrame.addView(arrowView);

                hint = resources.getString(R.string.birthday_hint);
                birthdayHintView = new TextView(getActivity());
                birthdayHintView.setLines(1);
                birthdayHintView.setMaxLines(1);
                birthdayHintView.setHint(hint);
                if (Build.VERSION.SDK_INT < 16) {
                    birthdayHintView.setBackgroundDrawable(null);
                } else {
                    birthdayHintView.setBackground(null);
                }
                pixel = (int) (12 * endX);
                birthdayHintView.setTextSize(pixel);
                birthdayHintView.setGravity(Gravity.RIGHT);
                birthdayHintView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                // A missing birthday again gives the tappable hint; a stored one is shown disabled
                // with the arrow hidden.
                if (RootActivityImpl.userInfo.getBirthday() == null || RootActivityImpl.userInfo.getBirthday().equals("")) {
                    birthdayHintShown = true;
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (585 * scale);
                    imageParams.topMargin = top - headerOffset;
                    right = (int) (75 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);

                    birthdayHintView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ダイアログを表示する
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            BirthdayDialogFragment.newInstance().show(ft, "Tag");
                        }
                    });
                } else {
                    String[] date = null;
                    // Reorders only when the locale is outside the stored-order set; a value
                    // without two slashes throws here.
                    if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().equals("yo")) {
                        if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[2] + "/" + date[1] + "/" + date[0]);
                        } else {
                            date = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayHintView.setText(date[1] + "/" + date[2] + "/" + date[0]);
                        }
                    } else {
                        birthdayHintView.setText(RootActivityImpl.userInfo.getBirthday());
                    }
                    birthdayHintView.setTextColor(Color.BLACK);
                    birthdayHintView.setTypeface(null, Typeface.BOLD);
                    birthdayHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                    birthdayHintView.setEnabled(false);
                    arrowView.setVisibility(View.INVISIBLE);

                    AppUtils.dpToPx(getActivity(), 320);
                    imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                    imageParams.gravity = Gravity.TOP;
                    imageParams.gravity = Gravity.RIGHT;
                    top = (int) (activity.getDensity() * 0.806);
                    imageParams.topMargin = top;
                    right = (int) (55 * scale);
                    imageParams.rightMargin = right;
                    birthdayHintView.setLayoutParams(imageParams);
                }
                scrollFrame.addView(birthdayHintView);
            }

        }

        if ( activity.isBlocked ) {
            // sectionHeight becomes 0.32 of getDensity(), 345 for 1080; the attribute, favorite
            // and notification blocks below build on it.
            sectionHeight = (int) (activity.getDensity() * 0.32);

            // ユーザ名画像
            File usernameFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_name.png");
            settingBitmap = BitmapFactory.decodeFile(usernameFile.getAbsolutePath());
            if (activity.getEndX() != 1) {
                settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
            }
            ImageView usernameView = new ImageView(getActivity());
            usernameView.setImageBitmap(settingBitmap);

            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP;
            // The name picture sits at 0.98 of getDensity(), not scaled by endY and not offset:
            // 1058 px for 1080.
            top = (int) (activity.getDensity() * 0.98);
            imageParams.topMargin = top;
            usernameView.setLayoutParams(imageParams);
            scrollFrame.addView(usernameView);

            // ユーザ名テキスト
            hint = resources.getString(R.string.username_not_selected);
            nameEdit = new EditText(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                nameEdit.setBackgroundDrawable(null);
            } else {
                nameEdit.setBackground(null);
            }
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Name text size is 16*endX truncated, in sp: endX 1.5 gives 24.
            int pixel = (int) (16 * endX);
            nameEdit.setTextSize(pixel);
            nameEdit.setHint(hint);
            nameEdit.setGravity(Gravity.RIGHT);
            nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nameEdit.setLines(1);
            if (nickName != null && !nickName.equals("")) {
                nameEdit.setText(nickName);
            }

            imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
            imageParams.gravity = Gravity.TOP;
            imageParams.gravity = Gravity.RIGHT;
            // The name field sits at 719*scale minus headerOffset, inset 25*scale from the right.
            top = (int) (719 * scale);
            imageParams.topMargin = top - headerOffset;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            nameEdit.setLayoutParams(imageParams);
            nameEdit.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View view, int keyCode, KeyEvent event) {
                                              // Enter on key-down stores the name and sends
                                              // update_name; other keys pass through.
                                              if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                  // エンターキーをクリックした場合はフォーカスを外す
                                                  InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                  inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                                  SpannableStringBuilder text = (SpannableStringBuilder) nameEdit.getText();
                                                  String name = nameEdit.getText().toString();
                                                  nameEdit.setText(name);
                                                  RootActivityImpl.userInfo.setUserName(name);

                                                  // コールバック
                                                  Bundle args = new Bundle();
                                                  args.putString("NAME", name);
                                                  callback.onMessage(tag, "update_name", args);

                                                  return true;
                                              }
                                              return false;
                                          }
                                      }
            );

            scrollFrame.addView(nameEdit);

            // The member number block appears only when the display_member_no string resource is
            // exactly "1".
            if (resources.getString(R.string.display_member_no).equals("1")){
                //会員番号画像
                File memberFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/section_1_member.png");
                settingBitmap = BitmapFactory.decodeFile(memberFile.getAbsolutePath());
                if (activity.getEndX() != 1) {
                    settingBitmap = AppUtils.scaleBitmap(settingBitmap, activity.getEndX() * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
                }

                // sectionHeight now covers both pictures: 0.32*getDensity() plus the member
                // picture height, for example 345.6 + 150 truncated to 495.
                sectionHeight = (int) (activity.getDensity() * 0.32 + settingBitmap.getHeight());

                usernameView = new ImageView(getActivity());
                usernameView.setImageBitmap(settingBitmap);

                imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.TOP;
                // Placed directly under the name picture and overlapping it by 2 px:
                // 0.98*getDensity() plus the member picture height minus 2.
                top = (int) (activity.getDensity() * 0.98 + settingBitmap.getHeight() - 2.0);
                imageParams.topMargin = top;
                usernameView.setLayoutParams(imageParams);
                scrollFrame.addView(usernameView);

                // 会員番号を表示
                TextView numberView = new TextView(getActivity());
                // The number view is built the same way as in the other builders, with the asset
                // font and seven-digit padding.
                numberView.setInputType(InputType.TYPE_CLASS_TEXT);
                Typeface osp_font = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/OSP-DIN.ttf");
                numberView.setTypeface(osp_font);
                // 36*endX/density2 sp: endX 2.0 and density2 4.0 give 18.
                float textSize = (float)36 * endX / activity.density2;
                numberView.setTextSize(textSize);
                numberView.setTextColor(Color.BLACK);
                numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Zero-pads to seven digits, so 77 becomes 0000077.
                numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

                imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.TOP | Gravity.RIGHT;

                // The number sits at 819*scale minus headerOffset and reuses the 25*scale right
                // inset from the name field.
                top = (int) (819 * scale);
                imageParams.topMargin = top - headerOffset;
                imageParams.rightMargin = right;
                numberView.setLayoutParams(imageParams);
                scrollFrame.addView(numberView);
            }

        } else {
            // ユーザ名テキスト
            hint = resources.getString(R.string.username_not_selected);
            nameEdit = new EditText(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                nameEdit.setBackgroundDrawable(null);
            } else {
                nameEdit.setBackground(null);
            }
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            int pixel = (int) (16 * endX);
            nameEdit.setTextSize(pixel);
            nameEdit.setHint(hint);
            nameEdit.setGravity(Gravity.RIGHT);
            nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nameEdit.setLines(1);
            if (nickName != null && !nickName.equals("")) {
                nameEdit.setText(nickName);
            }

            imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
            imageParams.gravity = Gravity.TOP;
            imageParams.gravity = Gravity.RIGHT;
            // Unblocked users get the name at 582 or 710 and the number at 685 or 810 times scale,
            // depending on the short-header variant.
            top = (int) (activity.changed && language.equals("ja") ? 582 * scale : 710 * scale);
            imageParams.topMargin = top - headerOffset;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            nameEdit.setLayoutParams(imageParams);
            nameEdit.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View view, int keyCode, KeyEvent event) {
                                              // Enter on key-down hides the keyboard, saves the
                                              // name to userInfo and sends update_name with NAME.
                                              if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                  // エンターキーをクリックした場合はフォーカスを外す
                                                  InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                  inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                                  SpannableStringBuilder text = (SpannableStringBuilder) nameEdit.getText();
                                                  String name = nameEdit.getText().toString();
                                                  nameEdit.setText(name);
                                                  RootActivityImpl.userInfo.setUserName(name);

                                                  // コールバック
                                                  Bundle args = new Bundle();
                                                  args.putString("NAME", name);
                                                  callback.onMessage(tag, "update_name", args);

                                                  return true;
                                              }
                                              return false;
                                          }
                                      }
            );

            scrollFrame.addView(nameEdit);

            // 会員番号を表示
            TextView numberView = new TextView(getActivity());
            numberView.setInputType(InputType.TYPE_CLASS_TEXT);
            Typeface osp_font = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/OSP-DIN.ttf");
            numberView.setTypeface(osp_font);
            float textSize = (float)36 * endX / activity.density2;
            numberView.setTextSize(textSize);
            numberView.setTextColor(Color.BLACK);
            numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId())));

            imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // The number is 103 design units below the name field in both variants.
            top = (int) (activity.changed && language.equals("ja") ? 685 * scale : 810 * scale);
            imageParams.topMargin = top - headerOffset;
            imageParams.rightMargin = right;
            numberView.setLayoutParams(imageParams);
            scrollFrame.addView(numberView);
        }

        int height = 0;
        if (showAttribute) {
            // 属性入力部を設定
            File tmpFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/attribute.png");
            settingBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
            if (activity.getEndX() != 1) {
                settingBitmap = AppUtils.scaleBitmap(settingBitmap, endX * settingBitmap.getWidth(), endX * settingBitmap.getHeight());
            }
            BitmapDrawable settingDrwable = new BitmapDrawable(getResources(), settingBitmap);

            ImageView settingView = new ImageView(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                settingView.setBackgroundDrawable(settingDrwable);
            } else {
                settingView.setBackground(settingDrwable);
            }

            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), settingBitmap.getHeight());
            imageParams.gravity = Gravity.TOP;
            // The attribute panel here starts from 565*scale plus sectionHeight plus 55*scale,
            // minus headerOffset; with sectionHeight 495, scale 1 and offset 0 it is 1115.
            top = (int) (565 * scale);
            int shortSectionHeight = (int) (55 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight - headerOffset;
            int attributeTop = imageParams.topMargin;

            settingView.setLayoutParams(imageParams);
            scrollFrame.addView(settingView);

            String title = resources.getString(R.string.dialog_attribute_title);
            String[] stringArray = resources.getStringArray(R.array.array_gender_attr);
            final ArrayList<String> genders = new ArrayList<String>();
            for (String element : stringArray) {
                genders.add(element);
            }

            // 性別(ドロップダウン)
            genderSpinner = AppUtils.createSpinner(getActivity(), genders);
            genderSpinner.set_title(title);
            genderSpinner.set_cancelable(true);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!genderChanged) {
                        return;
                    }
                    // Cleared first so one tap gives at most one gender update.
                    genderChanged = false;

                    // データ選択時にコールバック
                    String select = genders.get(position);
                    genderValue.setText(select);
                    RootActivityImpl.userInfo.setGender(select);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("GENDER", select);
                    callback.onMessage(tag, "update_gender", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            genderSpinner.setOnItemSelectedListener(listener);
            genderSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            genderValue = new TextView(getActivity());
            genderValue.setTextSize((int) (16 * endX));
            genderValue.setTextColor(Color.BLACK);
            genderValue.setHint(hint);
            genderValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderValue.setPadding(20, 0, 0, 0);

            // 既存ユーザの状態を参照
            String genderStr = RootActivityImpl.userInfo.getGender();
            if (genderStr != null && !genderStr.equals("")) {
                genderValue.setText(genderStr);
            }
            genderValue.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   // 性別選択ダイアログ
                                                   genderChanged = true;
                                                   // Opens the invisible spinner's list after raising
                                                   // the flag.
                                                   genderSpinner.performClick();
                                               }
                                           }
            );

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            right = (int) (25 * scale);
            imageParams.rightMargin = right;
            // Rows are laid out from attributeTop by fractions of the panel height, starting at
            // 0.104.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.104);
            genderSpinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(genderSpinner);
            genderValue.setLayoutParams(imageParams);
            scrollFrame.addView(genderValue);

            // 職業(ドロップダウン)
            if (activity.changed && language.equals("ja")) {
                // Work or age fills the second row depending on the language variant.
                stringArray = resources.getStringArray(R.array.array_work);
                final ArrayList<String> works = new ArrayList<String>();
                for (String element : stringArray) {
                    works.add(element);
                }

                workSpinner = AppUtils.createSpinner(getActivity(), works);
                workSpinner.set_title(title);
                workSpinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!workChanged) {
                            return;
                        }
                        workChanged = false;

                        // データ選択時にコールバック
                        String select = works.get(position);
                        workValue.setText(select);
                        RootActivityImpl.userInfo.setJobs(select);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("WORK", select);
                        // Reports the chosen work as update_work with a WORK extra.
                        callback.onMessage(tag, "update_work", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                workSpinner.setOnItemSelectedListener(listener);
                workSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                workValue = new TextView(getActivity());
                workValue.setTextColor(Color.BLACK);
                workValue.setTextSize((int) (16 * endX));
                workValue.setHint(hint);
                workValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workValue.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String workStr = RootActivityImpl.userInfo.getJobs();
                if (workStr != null && !workStr.equals("")) {
                    workValue.setText(workStr);
                }
                workValue.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     // 職業選択ダイアログ
                                                     workChanged = true;
                                                     workSpinner.performClick();
                                                 }
                                             }
                );

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.327);
                workSpinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(workSpinner);
                workValue.setLayoutParams(imageParams);
                scrollFrame.addView(workValue);
            } else {
                // 年代(ドロップダウン)
                stringArray = resources.getStringArray(R.array.array_age_attr);
                final ArrayList<String> ages = new ArrayList<String>();
                for (String element : stringArray) {
                    ages.add(element);
                }

                ageSpinner = AppUtils.createSpinner(getActivity(), ages);
                ageSpinner.set_title(title);
                ageSpinner.set_cancelable(true);
                listener = new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 初回の実行を抑止
                        if (!ageChanged) {
                            return;
                        }
                        ageChanged = false;

                        // データ選択時にコールバック
                        String select = ages.get(position);
                        ageValue.setText(select);
                        RootActivityImpl.userInfo.setAge(select);

                        // コールバック
                        Bundle args = new Bundle();
                        args.putString("AGE", select);
                        // Reports the chosen age as update_age with an AGE extra.
                        callback.onMessage(tag, "update_age", args);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // この動作は無効
                    }
                };
                ageSpinner.setOnItemSelectedListener(listener);
                ageSpinner.setOnItemSelectedEvenIfUnchangedListener(listener);

                ageValue = new TextView(getActivity());
                ageValue.setTextColor(Color.BLACK);
                ageValue.setTextSize((int) (16 * endX));
                ageValue.setHint(hint);
                ageValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageValue.setPadding(20, 0, 0, 0);

                // 値をプリセット
                String ageStr = RootActivityImpl.userInfo.getAge();
                if (ageStr != null && !ageStr.equals("")) {
                    ageValue.setText(ageStr);
                }
                ageValue.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // 年代選択ダイアログ
                                                    ageChanged = true;
                                                    ageSpinner.performClick();
                                                }
                                            }
                );

                imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
                imageParams.gravity = Gravity.RIGHT;
                imageParams.rightMargin = right;
                imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.327);
                ageSpinner.setVisibility(View.INVISIBLE);
                scrollFrame.addView(ageSpinner);
                ageValue.setLayoutParams(imageParams);
                scrollFrame.addView(ageValue);

            }

            // 属性1(テキストのみ)
            TextView attr1Text = new TextView(getActivity());
            attr1Text.setTextColor(Color.rgb(187, 187, 187));
            attr1Text.setTextSize((int) (16 * endX));
            attr1Text.setGravity(Gravity.CENTER_VERTICAL);
            attr1Text.setLines(1);
            attr1Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.LEFT;
            imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
            // The first custom attribute label sits on the 0.5524 row.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.5524);
            attr1Text.setLayoutParams(imageParams);
            scrollFrame.addView(attr1Text);

            // ユーザ指定テキスト(ドロップダウン)
            final ArrayList<String> attr1s = (RootActivityImpl.appConfig.getUsersPropertyParam1Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
            attr1Spinner = AppUtils.createSpinner(getActivity(), attr1s);
            attr1Spinner.set_title(title);
            attr1Spinner.set_cancelable(true);
            listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!attr1Changed) {
                        return;
                    }
                    attr1Changed = false;

                    // データ選択時にコールバック
                    String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(position);
                    // Shows, stores and reports the first custom attribute choice.
                    attr1Value.setText(subPulldownStr);
                    RootActivityImpl.userInfo.setPropertyParam1(subPulldownStr);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("ATTR1", subPulldownStr);
                    callback.onMessage(tag, "update_attr1", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            attr1Spinner.setOnItemSelectedListener(listener);
            attr1Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            attr1Value = new TextView(getActivity());
            attr1Value.setTextColor(Color.BLACK);
            attr1Value.setTextSize((int) (16 * endX));
            attr1Value.setHint(hint);
            attr1Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1Value.setPadding(20, 0, 0, 0);

            // 値をプリセット
            String attr1Str = RootActivityImpl.userInfo.getPropertyParam1();
            if (attr1Str != null && !attr1Str.equals("")) {
                attr1Value.setText(attr1Str);
            }
            attr1Value.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // 属性選択ダイアログ
                                                  attr1Changed = true;
                                                  attr1Spinner.performClick();
                                              }
                                          }
            );

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            imageParams.rightMargin = right;
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.5524);
            attr1Spinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(attr1Spinner);
            attr1Value.setLayoutParams(imageParams);
            scrollFrame.addView(attr1Value);

            // 属性2(テキストのみ)
            TextView attr2Text = new TextView(getActivity());
            attr2Text.setTextColor(Color.rgb(187, 187, 187));
            attr2Text.setTextSize((int) (16 * endX));
            attr2Text.setGravity(Gravity.CENTER_VERTICAL);
            attr2Text.setLines(1);
            attr2Text.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.5), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.LEFT;
            imageParams.leftMargin = (int) (activity.getDensity() * 0.039);
            // The second custom attribute label sits on the 0.7672 row.
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.7672);
            attr2Text.setLayoutParams(imageParams);
            scrollFrame.addView(attr2Text);

            // ユーザ指定テキスト(ドロップダウン)
            final ArrayList<String> attr2s = (RootActivityImpl.appConfig.getUsersPropertyParam2Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
            attr2Spinner = AppUtils.createSpinner(getActivity(), attr2s);
            attr2Spinner.set_title(title);
            attr2Spinner.set_cancelable(true);
            listener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // 初回の実行を抑止
                    if (!attr2Changed) {
                        return;
                    }
                    attr2Changed = false;

                    // データ選択時にコールバック
                    String subPulldownStr = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(position);
                    // Shows, stores and reports the second custom attribute choice.
                    attr2Value.setText(subPulldownStr);
                    RootActivityImpl.userInfo.setPropertyParam2(subPulldownStr);

                    // コールバック
                    Bundle args = new Bundle();
                    args.putString("ATTR2", subPulldownStr);
                    callback.onMessage(tag, "update_attr2", args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // この動作は無効
                }
            };
            attr2Spinner.setOnItemSelectedListener(listener);
            attr2Spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

            attr2Value = new TextView(getActivity());
            attr2Value.setTextSize((int) (16 * endX));
            attr2Value.setTextColor(Color.BLACK);
            attr2Value.setHint(hint);
            attr2Value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2Value.setPadding(20, 0, 0, 0);

            // 値をプリセット
            String attr2Str = RootActivityImpl.userInfo.getPropertyParam2();
            if (attr2Str != null && !attr2Str.equals("")) {
                attr2Value.setText(attr2Str);
            }
            attr2Value.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // 属性選択ダイアログ
                                                  attr2Changed = true;
                                                  attr2Spinner.performClick();
                                              }
                                          }
            );

            imageParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.547), (int) (settingBitmap.getHeight() * 0.22));
            imageParams.gravity = Gravity.RIGHT;
            imageParams.rightMargin = right;
            imageParams.topMargin = attributeTop + (int) (settingBitmap.getHeight() * 0.7672);
            attr2Spinner.setVisibility(View.INVISIBLE);
            scrollFrame.addView(attr2Spinner);
            attr2Value.setLayoutParams(imageParams);
            scrollFrame.addView(attr2Value);

            // Panel height plus 55*scale is carried to the favorite frame and notification
            // section.
            height = settingBitmap.getHeight() + shortSectionHeight;
        }

        // お気に入り店舗部分の背景を設定
        if (showFavorites) {
            // お気に入りフレームを作成
            FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
            // The frame is built from the activity and reports changes to this fragment.
            favoriteFrame.buildView(activity);
            favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

            // ビューを設定
            imageParams = new FrameLayout.LayoutParams(settingBitmap.getWidth(), favoriteFrame.contentHeight);
            // Width-specific padding follows the same table as in the alternate layout; unlisted
            // widths keep the default size.
            if (screenWidth >= 1440 && screenWidth <= 1600) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 90);
            } else if (screenWidth == 1080 ) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 70);
            } else if (screenWidth == 768 || screenWidth == 800 || screenWidth == 720) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 60);
            } else if (screenWidth == 540 || screenWidth == 480) {
                imageParams = new FrameLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 40);
            }
            imageParams.gravity = Gravity.TOP;
            // The favorite frame top is 530*scale plus sectionHeight, 55*scale and height, minus
            // headerOffset, for blocked and unblocked users alike.
            top = (int) (530 * scale);
            int shortSectionHeight = (int) (55 * scale);
            imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;
            favoriteFrame.setLayoutParams(imageParams);

            scrollFrame.addView(favoriteFrame);
            // Only contentHeight and 55*scale are added to height, not the padding.
            height += favoriteFrame.contentHeight + shortSectionHeight;
        }

        LinearLayout linearLayout = createNotificationSection();
        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;
        // The notification section sits at 580*scale plus sectionHeight, 55*scale and the
        // accumulated height, minus headerOffset.
        top = (int) (580 * scale);
        int shortSectionHeight = (int) (55 * scale);
        imageParams.topMargin = sectionHeight + top + shortSectionHeight + height - headerOffset;

        linearLayout.setLayoutParams(imageParams);
        scrollFrame.addView(linearLayout);

        //設定・規約・FAQ
        TableLayout settingCell = new TableLayout(getActivity());
        TableRow cell = null;

        // FAQ is first and uses the top background.
        cell = new SettingCell(getActivity()).buildCell(0);
        settingCell.addView(cell);

        // How-to is left out under the changed-and-Japanese variant.
        if (!activity.changed || !language.equals("ja")) {
            cell = new SettingCell(getActivity()).buildCell(1);
            settingCell.addView(cell);
        }

        if ( showAttr2 ) {
            cell = new SettingCell(getActivity()).buildCell(2);
            settingCell.addView(cell);
        }

        if (activity.accountData.showRule) {
            cell = new SettingCell(getActivity()).buildCell(4);
            settingCell.addView(cell);
        }

        if (activity.accountData.showPrivacy) {
            cell = new SettingCell(getActivity()).buildCell(5);
            settingCell.addView(cell);
        }

        cell = new SettingCell(getActivity()).buildCell(3);
        settingCell.addView(cell);

        // The contact cell is added here without a showContact check.
        cell = new SettingCell(getActivity()).buildCell(6);
        settingCell.addView(cell);

        imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.TOP;

        if ( transferVisible ) {
            top = (int) (activity.changed && language.equals("ja") ? 1400 * scale : 1530 * scale);
        } else {
            // Without the transfer rows the table starts at 1100 or 1230 times scale; with them it
            // starts at 1400 or 1530.
            top = (int) (activity.changed && language.equals("ja") ? 1100 * scale : 1230 * scale);
        }

        imageParams.topMargin = top + height - headerOffset;
        // A 150*scale bottom margin leaves scroll space under the last cell.
        imageParams.bottomMargin = (int) (150 * scale);
        settingCell.setLayoutParams(imageParams);
        scrollFrame.addView(settingCell);
    }

    /**
     * お気に入り店舗に変化があった場合
     */
    @Override
    public void onFavoriteChanged(Bundle args) {

        // コールバック
        callback.onMessage(tag, "FAVORITE_CHANGE", args);
    }

    /**
     * 選択した写真のUriを返す
     *
     */
    public Uri getPhotoUri() {
        // Returns the Uri from the last setPhoto call, or null if there was none.
        Uri uri = null;
        if (photoUri != null) {
            uri = photoUri;
        }
        return uri;
    }

    /**
     * 選択されたインデックスを設定
     *
     */
    public void setSelectedIndex(int index) {
        // Writes the index to userInfo as the profile image id, the value that builders later load
        // when it is above 0, and keeps it in selectedIndex.
        RootActivityImpl.userInfo.setImageId(index);
        selectedIndex = index;
    }

    /**
     * 選択した画像を画面に反映する
     *
     */
    public void setPhoto(Bitmap bitmap, Uri uri) {

        // リサイズ
        if (bitmap.getWidth() > activity.getDensity()) {
            // Caps the width at getDensity() and then the height at getStartX(), keeping the
            // aspect ratio each time. A 2160 by 2880 bitmap with getDensity() 1080 becomes 1080 by
            // 1440; with getStartX() 1200 it then becomes 900 by 1200.
            float adjustX = ((float) activity.getDensity() / bitmap.getWidth());
            bitmap = AppUtils.scaleBitmap(bitmap, adjustX * bitmap.getWidth(), adjustX * bitmap.getHeight());
        }
        if (bitmap.getHeight() > activity.getStartX()) {
            float adjustY = ((float) activity.getStartX() / bitmap.getHeight());
            bitmap = AppUtils.scaleBitmap(bitmap, adjustY * bitmap.getWidth(), adjustY * bitmap.getHeight());
        }
        // photoImage must exist, so a builder path that places the profile icon must have run;
        // invalidate requests a redraw. Afterwards the Uri is stored and the host is sent
        // setting_img_regist.
        photoImage.setImageBitmap(bitmap);
        photoImage.invalidate();

        // Uriを設定
        photoUri = uri;

        // 画像選択を通知
        callback.onMessage(tag, "setting_img_regist", null);
    }

    /**
     * Receives bitmaps from photoLoader. The key "maintenance" is forwarded to the host with no
     * bitmap. A key that is the same String as photoId fills photoView directly. Any other result
     * is scaled by endX and posted to the main thread for photoImage, and skipped there if
     * photoImage was never created.
     */
    @Override
    public void onResult(Bitmap bitmap, String appId ) {

        // エラーハンドリング
        if (appId.equals("maintenance")) {
            callback.onMessage(tag, "maintenance", null);
            return;
        }

        // 設定画像の場合
        if (photoId == appId) {
            if (photoView != null) {
                photoView.setImageBitmap(bitmap);
                return;
            }
        }

        // Scaled before posting: a 200 by 200 image at endX 1.5 becomes 300 by 300.
        final Bitmap scaledBitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());

        // ハンドラをメインスレッドに渡す
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (photoImage != null) {
                    photoImage.setImageBitmap(scaledBitmap);
                }
            }
        });
    }

    /**
     * Shows a chosen birthday as given, styled like a stored birthday in the builders. It disables
     * the view, hides the arrow and moves the view to getDensity()*0.806, inset 55*scale from the
     * right. birthdayHintView and arrowView must already exist.
     */
    public void showBirthdayHint(String date) {
        birthdayHintView.setText(date);

        birthdayHintView.setTextColor(Color.BLACK);
        birthdayHintView.setTypeface(null, Typeface.BOLD);
        birthdayHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        birthdayHintView.setEnabled(false);
        arrowView.setVisibility(View.INVISIBLE);

        // scale is recomputed from the activity so the margins match the ones used at build time.
        float scale = activity.getEndY() * activity.getEndX();

        AppUtils.dpToPx(getActivity(), 320);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
        imageParams.gravity = Gravity.TOP;
        imageParams.gravity = Gravity.RIGHT;
        int top = (int) (activity.getDensity() * 0.806);
        imageParams.topMargin = top;
        int right = (int) (55 * scale);
        imageParams.rightMargin = right;
        birthdayHintView.setLayoutParams(imageParams);
    }

    /**
     * 通知設定のセクションを作成
     *
     */
    private LinearLayout createNotificationSection() {

        // ペイン自体を作成
        LinearLayout pane = new LinearLayout(getActivity());
        // Vertical pane with a bold heading, a push notification row with a toggle and, when
        // transferVisible is set, two arrow rows that send move_settingtrans and move_transfer
        // through callback.onLog. Each option row is 50 dip tall, 150 px at density 3.0.
        pane.setOrientation(LinearLayout.VERTICAL);

        // オプションの高さを設定(dip)
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

        // pushテキストの設定
        String tagText = getResources().getString(R.string.setting_notif_tag);

        // The heading takes the setting_notif_tag text and sits 20 dip from the left, with 5 dip
        // below it.
        TextView view = new TextView(getContext());
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
        view.setTextSize(activity.getEndX()*17);
        // The second call replaces the size set just above, so the heading ends up at 17 dip
        // regardless of endX.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        view.setText(tagText);

        // パディングを設定
        int leftPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int bottomPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        // パネルに追加
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = leftPad;
        param.bottomMargin = bottomPad;
        view.setLayoutParams(param);
        pane.addView(view);

        // オプションメニューを作成
        String text = getResources().getString(R.string.setting_notif_placeholder);
        OptionRow option = new OptionRow(getActivity());
        // Type 1 builds the toggle variant. label exists only after setup, so the colour change
        // must follow it. label is private to OptionRow, but the enclosing class may read an inner
        // class's private members.
        option.setup(text, 1);
        option.label.setTextColor(Color.rgb(187, 187, 187));

        // パネルに追加
        int botom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        // The gap under the push row is 20 dip in dialog mode and 40 dip otherwise.
        int optionBottom = activity.dialogShown ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) : botom;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.bottomMargin = optionBottom;
        option.setLayoutParams(params);
        pane.addView(option);

        if ( transferVisible ) {
            // データ移行(変更)を作成
            String transcodeText3 = getResources().getString(R.string.setting_transcode_change_tag);
            OptionRow transcodeRow3 = new OptionRow(getActivity());
            // Type 0 rows get an arrow and no toggle; the click sends move_settingtrans.
            transcodeRow3.setup(transcodeText3, 0);
            transcodeRow3.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeRow3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onLog(tag, "move_settingtrans", null);
                }
            });

            // パネルに追加
            LinearLayout.LayoutParams transParams3 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            transcodeRow3.setLayoutParams(transParams3);
            pane.addView(transcodeRow3);

            // データ移行を作成
            String transcodeText1 = getResources().getString(R.string.setting_transcode_tag);
            // The second transfer row sends move_transfer when tapped.
            OptionRow transcodeRow1 = new OptionRow(getActivity());
            transcodeRow1.setup(transcodeText1, 0);
            transcodeRow1.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeRow1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onLog(tag, "move_transfer", null);
                }
            });

            // パネルに追加する
            LinearLayout.LayoutParams transParams1 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            transcodeRow1.setLayoutParams(transParams1);
            pane.addView(transcodeRow1);
        }
        return pane;
    }

    /**
     * スイッチ付きの設定メニュー
     *
     */
    public class OptionRow extends FrameLayout {

        /**
         * label is the row title, toggle is a SeekBar used as an on-off switch, and the two
         * backgrounds are swapped to show its state.
         */
        private TextView label;
        private SeekBar toggle;
        private Drawable onBackground;
        private Drawable offBackground;

        /**
         * コンストラクタ
         */
        public OptionRow(Context context) {
            // Empty until setup is called; setup must run before label or toggle are used.
            super(context);
        }

        /**
         * メニューを構築
         *
         * @param title メニューのテキスト
         * @param type  0:矢印、それ以外:スイッチ
         */
        public void setup(String title, int type) {

            // Applies the table background and adds a left title at 0.039 of getDensity(). It then
            // adds either an arrow (type 0, returning early) or, for any other type, the push
            // toggle initialised from userInfo.isPushMessageOn().
            float scale = activity.getEndY() * activity.getEndX();

            setBackgroundResource(R.drawable.favorite_table_bg);

            // タイトルを設定
            label = new TextView(getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(239,59,50));
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Title size is 14*endX sp, red, bold and vertically centred.
            label.setTextSize(activity.getEndX() * 14);
            label.setText(title);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            labelParams.leftMargin = (int)(activity.getDensity() * 0.039);
            label.setLayoutParams(labelParams);
            addView(label);

            // オプションを設定
            if (type == 0) {
                File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmap);
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                FrameLayout.LayoutParams arrowParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                arrowParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                arrowParam.rightMargin = (int) (25 * scale);
                imageView.setLayoutParams(arrowParam);
                addView(imageView);
                // Arrow rows stop here; for them toggle and both backgrounds stay null.
                return;
            }

            File selectFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_bg.png");
            Bitmap selectBg = BitmapFactory.decodeFile(selectFile.getAbsolutePath());
            if (activity.getEndX() != 1) {
                selectBg = AppUtils.scaleBitmap(selectBg, selectBg.getWidth() * activity.getEndX(), selectBg.getHeight() * activity.getEndX());
            }

            onBackground = new BitmapDrawable(getResources(), selectBg);

            toggle = new SeekBar(getActivity());
            int marginX = (int)(activity.getDensity() * 0.115);
            Bitmap thumbBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_thumb.png").getAbsolutePath());
            // The thumb is a square getDensity()*0.115 px wide: 124 for 1080.
            thumbBitmap = AppUtils.scaleBitmap(thumbBitmap, marginX, marginX);
            BitmapDrawable thumb = new BitmapDrawable(getResources(),thumbBitmap);
            toggle.setThumb(thumb);
            toggle.setBackground(onBackground);
            // With no progress drawable, only the background image and the thumb show.
            toggle.setProgressDrawable(null);
            toggle.setPadding(5, 2, 5, 6);
            toggle.setThumbOffset(10);

            File selectOffFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_switch_bg_off.png");
            Bitmap selectBgOff = BitmapFactory.decodeFile(selectOffFile.getAbsolutePath());

            offBackground = new BitmapDrawable(getResources(), selectBgOff);

            // The starting position reflects the saved push setting: full progress with the on
            // background, or 0 with the off one.
            if (RootActivityImpl.userInfo.isPushMessageOn()) {
                toggle.setProgress(toggle.getMax());
                toggle.setBackground(onBackground);
            } else {
                toggle.setProgress(0);
                toggle.setBackground(offBackground);
            }

            toggle.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            // ユーザの設定を保存
                            Bundle args = new Bundle();
                            // On release the toggle snaps to one end, and progress below half of
                            // max turns it off. With SeekBar's default max of 100, progress 49
                            // turns it off and 50 turns it on.
                            if (toggle.getProgress() < toggle.getMax() / 2.0) {
                                RootActivityImpl.userInfo.setPushMessageOn(false);
                                toggle.setProgress(0);
                                args.putInt("NEWS_PUBLISH", 0);
                                toggle.setBackground(offBackground);
                            } else {
                                // Saves the new state to userInfo before sending PUBLISH_UPDATE
                                // with NEWS_PUBLISH 1 or 0; the message is sent on every release,
                                // even if the state did not change.
                                RootActivityImpl.userInfo.setPushMessageOn(true);
                                toggle.setProgress(toggle.getMax());
                                args.putInt("NEWS_PUBLISH", 1);
                                toggle.setBackground(onBackground);
                            }
                            // ニュース配信有無を通知
                            callback.onMessage(tag, "PUBLISH_UPDATE", args);
                        }
                    });

            // The toggle is sized by the scaled background, right-aligned 25*scale in, with a
            // 450*scale left margin.
            FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(selectBg.getWidth(),selectBg.getHeight());
            toggleParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            toggleParams.leftMargin = (int) (450 * scale);
            toggleParams.rightMargin = (int) (25 * scale);
            toggle.setLayoutParams(toggleParams);
            addView(toggle);
        }
    }

    /**
     * お気に入り店舗の行
     */
    private class FavoriteRow extends TableRow {

        /**
         * Divider bitmap from the most recent buildRow call.
         */
        Bitmap lineImage;

        /**
         * コンストラクタ
         */
        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * 1行追加
         *
         */
        private TableRow buildRow(int index) {

            // Builds one favorite row into this TableRow and returns it: a single-line, ellipsized
            // shop name getDensity() wide and rowHeight tall, with a 2*scale divider right below
            // it. index is a position in appsCouponResponse.getShops(), as found by
            // buildSettingLayout.
            float scale = activity.getEndY() * activity.getEndX();

            // フレームを作成
            FrameLayout.LayoutParams params;
            FrameLayout frame = new FrameLayout(getActivity());

            // テキストを表示
            TextView textView = new TextView(getActivity());
            // rowHeight must be set before rows are built; buildSettingLayout sets it before its
            // favorite loop.
            params = new FrameLayout.LayoutParams((int) (activity.getDensity()), rowHeight);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(params);
            textView.setSingleLine();
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            int left = (int) (activity.getDensity() * 0.045);
            int ver = (int) (10 * scale);
            textView.setPadding(left, ver, (int) (15 * scale), ver);
            textView.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setText(((ShopInfo) RootActivityImpl.appsCouponResponse.getShops().get(index)).getName());
            frame.addView(textView);

            // 区切り線を設定
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
            lineImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            // When endX is not 1, the divider is stretched to getDensity() wide and its height is
            // scaled by endX.
            if (activity.getEndX() != 1) {
                float scaleX = activity.getDensity();
                float scaleY = lineImage.getHeight() * activity.getEndX();
                lineImage = AppUtils.scaleBitmap(lineImage, scaleX, scaleY);
            }
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(lineImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * scale));
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider's top equals rowHeight, so it starts where the text ends.
            params.topMargin = rowHeight;
            imageView.setLayoutParams(params);
            frame.addView(imageView);

            // ビューを追加
            addView(frame);
            return this;
        }

    }

    /**
     * サブメニューの生成
     *
     */
    private class SettingCell extends TableRow {

        /**
         * コンストラクタ
         */
        public SettingCell(Context context) {
            super(context);
        }

        /**
         * ビューを構築
         *
         */
        private TableRow buildCell(final int index) {

            // Builds one settings entry: an icon and a bold title, a background chosen by position
            // (top for 0, bottom for 6, centre otherwise), and a click action sent through
            // callback.onLog. All three backgrounds are decoded for every cell.
            float endX = activity.getEndX();
            float scale = activity.getEndY() * endX;

            // 配置用画像
            Bitmap bitmap;

            // 背景画像を読み込み
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_top.png");
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable tableCellTop = new BitmapDrawable(getResources(), bitmap);
            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png");
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable tableCellCenter = new BitmapDrawable(getResources(), bitmap);
            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_bottom.png");
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable tableCellBottom = new BitmapDrawable(getResources(), bitmap);

            // 各値を定義
            String title = "";

            // Each case picks the icon file, background and title; the builders only ever pass 0
            // to 6.
            switch (index) {
                case 0:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_faq.png");
                    setBackground(tableCellTop);
                    title = resources.getString(R.string.setting_table_faq);
                    break;
                case 1:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_howto.png");
                    setBackground(tableCellCenter);
                    title = resources.getString(R.string.setting_howto_app);
                    break;
                case 2:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_guide.png");
                    setBackground(tableCellCenter);
                    title = resources.getString(R.string.app_guide);
                    break;
                case 3:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_license.png");
                    setBackground(tableCellCenter);
                    title = resources.getString(R.string.app_license);
                    break;
                case 4:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_rules.png");
                    setBackground(tableCellCenter);
                    title = resources.getString(R.string.setting_rule);
                    break;
                case 5:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_privacy.png");
                    setBackground(tableCellCenter);
                    title = resources.getString(R.string.setting_privacy);
                    break;
                case 6:
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_contact.png");
                    setBackground(tableCellBottom);
                    title = resources.getString(R.string.app_contact);
                    break;
                default:
                    title = "";
                    file = null;
                    break;
            }

            // アイコン
            int padding = (int) (20 * scale);
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The icon is scaled by endX on both axes when endX is not 1, and padded by 20*scale
            // on every side.
            Bitmap icon = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (activity.getEndX() != 1) {
                icon = AppUtils.scaleBitmap(icon, activity.getEndX() * icon.getWidth(), activity.getEndX() * icon.getHeight());
            }
            imageView.setImageBitmap(icon);
            imageView.setPadding(padding, padding, padding, padding);

            TextView textView = new TextView(getActivity());
            // Title size is 15*endX truncated, in sp: endX 1.5 gives 22.
            int dip = (int) (15 * endX);
            textView.setTextSize(dip);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(Color.parseColor("#5b5b5a"));
            textView.setMaxLines(1);
            textView.setText(title);

            // ビューを追加
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(imageView, params);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (30 * scale);
            addView(textView, params);

            // クリックしたときのイベント
            setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Entry 0 opens activity.nextScreen as a web page in dialog mode;
                            // otherwise it opens the configured FAQ url with SETTING "1" when that
                            // url is non-empty, and the built-in FAQ screen when it is not. Entry
                            // 1 does the same for the how-to url. The rest map to fixed keys, and
                            // any index outside 0 to 5 sends move_contact.
                            if (index == 0) {
                                if (activity.dialogShown) {
                                    Bundle args = new Bundle();
                                    args.putString("MOVE_URL", activity.nextScreen);
                                    args.putString("ACCESS", "1");
                                    callback.onLog(tag, "move_web", args);
                                }else if (RootActivityImpl.appSettingsStore.faqUrl != null && RootActivityImpl.appSettingsStore.faqUrl.length() > 0) {
                                    Bundle args = new Bundle();
                                    args.putString("MOVE_URL", RootActivityImpl.appSettingsStore.faqUrl);
                                    args.putString("ACCESS", "1");
                                    args.putString("SETTING", "1");
                                    callback.onLog(tag, "move_web", args);
                                }else {
                                    callback.onLog(tag, "move_faq", null);
                                }
                            } else if (index == 1) {
                                if (RootActivityImpl.appSettingsStore.howtoUrl != null && RootActivityImpl.appSettingsStore.howtoUrl.length() > 0) {
                                    Bundle args = new Bundle();
                                    args.putString("MOVE_URL", RootActivityImpl.appSettingsStore.howtoUrl);
                                    args.putString("ACCESS", "1");
                                    args.putString("SETTING", "1");
                                    callback.onLog(tag, "move_web", args);
                                }else {
                                    callback.onLog(tag, "move_howto", null);
                                }
                            } else if (index == 2) {
                                callback.onLog(tag, "move_guide", null);
                            } else if (index == 4) {
                                callback.onLog(tag, "move_rule", null);
                            } else if (index == 5) {
                                callback.onLog(tag, "move_privacy", null);
                            } else if (index == 3) {
                                callback.onLog(tag, "move_license", null);
                            } else {
                                callback.onLog(tag, "move_contact", null);
                            }
                        }
                    });

            // Returns this row so the caller can add it to its table.
            return this;
        }

    }
}
