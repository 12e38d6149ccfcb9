/*
 * Builds a two-page setup screen. The first page lists the shops whose ids are stored in a
 * comma-separated preference, with an add button and a next button; the next button builds the
 * second page (a framed WebView plus an agree button) and slides it in. onCreateView inflates the
 * layout once and starts a thread that only posts buildContent back to the main looper, so the
 * views are built on the UI thread after the root view is returned. onResume reloads the id list
 * from preferences, rebuilds the table rows and picks navigation icons from a stored flag.
 * favoriteIds is shared by the change listener, the loaders, row building and getFavoriteIds.
 */
package jp.gartador.copro.fragment.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.FavoriteFrame.FavoriteChangeListener;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Registration screen. Displays favorite setup and terms agreement.
 */
public class RegistrationFragment extends AbstractCommonFragment implements Runnable {

    // ======== References & Layout ========
    RelativeLayout rootView;
    /**
     * Host activity, cast in onCreate. It supplies the navigation and footer fragments, the
     * loading indicator, the image scale factor getEndX, the row width and the logging used by the
     * add button.
     */
    RootActivityImpl activity;

    /**
     * The two page containers. The slide animation on the next button swaps their visibility so
     * only one page shows after it ends.
     */
    private RelativeLayout favoriteView;
    private RelativeLayout agreeView;
    /**
     * Containers that buildFavoritePage and buildPolicyPage add their views into; both are looked
     * up only when rootView is first inflated.
     */
    private LinearLayout favoriteLayout;
    private LinearLayout agreeLayout;

    /**
     * Set in onCreate; every dp conversion in the build methods reads it, so those methods must
     * not run before onCreate.
     */
    private DisplayMetrics metrics;
    /**
     * Null until buildFavoritePage runs; refreshFavoriteList checks for this and does nothing
     * until the table exists.
     */
    private TableLayout favoriteTable;

    // ======== Constants ========
    private final int defaultRowIndex = -1;
    private final int defaultRowCount = -1;

    // ======== App Config Flags ========
    boolean isFavoriteEnabled = false;
    /**
     * Filled in onCreate from the shared static app config.
     */
    boolean isCardPaymentEnabled = false;
    boolean isPointsEnabled = false;
    boolean isCouponEnabled = false;
    boolean isDeliveryEnabled = false;
    /**
     * Read again on every onResume from preferences; it selects which navigation icon set is
     * shown.
     */
    boolean isFuturePayRegistered = false;

    // ======== Favorite Data ========
    private ArrayList<Integer> favoriteIds = new ArrayList<>();

    // ======== Animation ========
    Animation slideAnimation = null;

    // ======== Listeners ========
    FavoriteChangeListener favoriteListener = new FavoriteChangeListener() {
        @Override
        public void onFavoriteChanged(Bundle bundle) {
            // The bundle carries a register/unregister flag and the shop id it applies to.
            boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
            int id = bundle.getInt("FAVORITE_ID");

            if (isRegist) {
                // Registering an id that is already present is ignored, so this path never adds a
                // duplicate. The table is not redrawn here; rows change only on the next onResume.
                if (favoriteIds.size() > 0 && favoriteIds.contains(id)) return;
                favoriteIds.add(id);
            } else {
                if (favoriteIds.contains(id)) {
                    // The index is looked up first because remove(int) on this list removes by
                    // position, so passing the id directly would drop the wrong element. Only the
                    // first match is removed, and an absent id is a no-op.
                    int removeIndex = favoriteIds.indexOf(id);
                    favoriteIds.remove(removeIndex);
                }
            }
        }
    };

    // ======== Lifecycle ========

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is sent with both the add-button log event and the member registration message.
        tag = "RegistrationFragment";
        // The host must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl) getActivity();

        metrics = getActivity().getResources().getDisplayMetrics();

        // The static appConfig must already be set when the fragment is created, since each flag
        // reads it directly.
        isCardPaymentEnabled = RootActivityImpl.appConfig.isUsersPropertyRequire();
        isPointsEnabled = RootActivityImpl.appConfig.isUsersPropertyOn();
        isCouponEnabled = RootActivityImpl.appConfig.isFavoriteShopFlag();
        isDeliveryEnabled = RootActivityImpl.appConfig.isOrixFuturePayOn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has no view and nothing is built.
        if (container == null) return null;

        // A cached root is reused, but it is detached from its previous parent first because a
        // view can have only one parent and re-adding it would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        } else {
            // When restoring from saved state with no cached root, nothing is inflated and null is
            // returned.
            if (savedInstanceState == null) {
                rootView = (RelativeLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.fragment_ctc_registration, null);

                rootView.setBackgroundColor(Color.rgb(248, 241, 230));

                favoriteView = (RelativeLayout) rootView.findViewById(R.id.ctcFavoriteView);
                agreeView = (RelativeLayout) rootView.findViewById(R.id.ctcAgreeView);
                favoriteLayout = (LinearLayout) rootView.findViewById(R.id.ctcFavoriteLayout);
                agreeLayout = (LinearLayout) rootView.findViewById(R.id.ctcAgreeLayout);

                // The worker thread does no work of its own beyond posting the build to the main
                // looper.
                new Thread(this).start();
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference file name joins two config values with an underscore, e.g. "app" and "7"
        // give "app_7".
        String key = AppConfig.getInstance().getPrefKey() + "_" +
                AppConfig.getInstance().getContainerAppId();
        SharedPreferences pref = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        // A missing key counts as registered.
        isFuturePayRegistered = pref.getBoolean("FuturePayRegist", true);

        if (activity != null) {
            // Resets the host's background and call-retry state whenever this screen comes to the
            // front.
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;

            if (activity.navigationFragment != null) {
                // The icon codes are passed through unchanged: the registered state uses left 0
                // and right 2; otherwise left 3 and right 4. Each icon is paired with the click
                // listener of the same code.
                if (isFuturePayRegistered) {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                } else {
                    activity.navigationFragment.setLeftIcon(3);
                    activity.navigationFragment.setLeftClickListener(3);
                    activity.navigationFragment.setRightIcon(4);
                    activity.navigationFragment.setRightClickListener(4);
                }
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        // Ids must be loaded before the refresh, because the refresh filters rows by favoriteIds.
        loadFavoriteIds();
        refreshFavoriteList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears a static flag on the root activity, so it is false again once this fragment is
        // destroyed.
        RootActivityImpl.callQueueDone = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // ======== Threading ========

    @Override
    public void run() {
        // The catch covers only creating the handler and posting. buildContent runs later on the
        // main thread, so its exceptions are not caught here.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Views are created and attached here because view changes must happen on the
                    // main thread.
                    buildContent();
                    activity.showLoading(false);
                    if (activity != null) {
                        if (activity.navigationFragment != null) {
                            // The header is shown only when a navigation fragment exists.
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    // ======== UI Building ========

    private void buildContent() {
        // Only the first page is built up front; the policy page is built each time the next
        // button is tapped.
        buildFavoritePage();
    }

    private void buildFavoritePage() {
        // Title
        LinearLayout titleLayout = new LinearLayout(getActivity());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        String titleText = getActivity().getResources().getString(R.string.ctc_favorite_regist_title);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextColor(Color.rgb(146, 115, 74));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setText(titleText);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.gravity = Gravity.CENTER_VERTICAL;
        titleTextView.setLayoutParams(textParam);

        titleLayout.addView(titleTextView);

        // Option badge icon
        File imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/install_badge_option.png");
        // decodeFile returns null if the badge file is missing or unreadable, and the ImageView
        // then simply shows no image.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        ImageView prtImage = new ImageView(getActivity());
        prtImage.setImageBitmap(bitmap);
        // dp values become pixels through the display density, e.g. 5dp at density 2.0 gives 10
        // px.
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));
        LinearLayout.LayoutParams prtParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prtParam.gravity = Gravity.CENTER_VERTICAL;
        prtParam.leftMargin = padding;
        prtImage.setLayoutParams(prtParam);

        titleLayout.addView(prtImage);

        padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childParam.gravity = Gravity.CENTER_HORIZONTAL;
        childParam.topMargin = padding;
        titleLayout.setLayoutParams(childParam);

        favoriteLayout.addView(titleLayout);

        // Explanation text
        float letterSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        float lineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        String explanText = getResources().getString(R.string.ctc_favorite_regist_explain);
        TextView explanTextView = new TextView(getContext());
        explanTextView.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices keep default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            explanTextView.setLetterSpacing(letterSpace);
        }
        explanTextView.setLineSpacing(0, lineSize);
        explanTextView.setTextColor(Color.rgb(95, 95, 95));
        explanTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        explanTextView.setText(explanText);

        padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics));
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
        childParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childParam.topMargin = padding;
        childParam.leftMargin = margin;
        childParam.rightMargin = margin;
        explanTextView.setLayoutParams(childParam);

        favoriteLayout.addView(explanTextView);

        // Button image
        imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/install_list_add.png");
        // This image must decode, because its width and height are read below to scale it and size
        // the button.
        Bitmap buttonImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        // When the activity's scale factor is not 1.0, the bitmap is resized by it, e.g. a 200x80
        // image with factor 1.5 is passed to scaleBitmap as 300x120.
        if (activity.getEndX() != 1.0) {
            buttonImage = AppUtils.scaleBitmap(buttonImage, buttonImage.getWidth() * activity.getEndX(), buttonImage.getHeight() * activity.getEndX());
        }
        BitmapDrawable buttonDraw = new BitmapDrawable(getResources(), buttonImage);

        Button button = new Button(getActivity());
        button.setBackground(buttonDraw);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putBoolean("memberToShop", true);
                activity.onLog(tag, "move_category", data);
            }
        });

        padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
        // The button is sized to the bitmap's pixel size so its background is drawn without
        // stretching.
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(buttonImage.getWidth(), buttonImage.getHeight());
        buttonParam.topMargin = padding;
        button.setLayoutParams(buttonParam);

        favoriteLayout.addView(button);

        // Favorite list
        ArrayList<ShopInfo> shops = RootActivityImpl.appsCouponResponse.getShops();
        favoriteTable = new TableLayout(getActivity());

        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics));
        TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);

        for (int i = 0; i < shops.size(); i++) {
            if (favoriteIds != null) {
                int id = shops.get(i).getId();
                if (favoriteIds.contains(id)) {
                    // Each row gets a new FavoriteRow. buildRow receives the shop's list position
                    // and re-reads the same static list by that position, so the list must not
                    // change in between.
                    FavoriteRow row = new FavoriteRow(getActivity());
                    favoriteTable.addView(row.buildRow(i), rowParam);
                }
            }
        }

        LinearLayout.LayoutParams childParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childParent.gravity = Gravity.TOP;
        favoriteTable.setLayoutParams(childParent);

        favoriteLayout.addView(favoriteTable);

        // Next button
        imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/install_btn_next.png");
        buttonImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if (activity.getEndX() != 1.0) {
            buttonImage = AppUtils.scaleBitmap(buttonImage, buttonImage.getWidth() * activity.getEndX(), buttonImage.getHeight() * activity.getEndX());
        }
        buttonDraw = new BitmapDrawable(getResources(), buttonImage);

        Button nextButton = new Button(getActivity());
        nextButton.setBackground(buttonDraw);
        nextButton.setTag("Use");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second page is hidden, rebuilt from scratch and animated in. Only when the
                // animation ends is it made visible and the first page hidden, so repeated taps
                // rebuild rather than stack views.
                agreeView.setVisibility(View.INVISIBLE);
                buildPolicyPage();
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoriteView.setVisibility(View.INVISIBLE);
                        agreeView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                agreeView.startAnimation(slideAnimation);
            }
        });

        // Uses the next button's own scaled bitmap size, like the add button above.
        padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        LinearLayout.LayoutParams nextParam = new LinearLayout.LayoutParams(buttonImage.getWidth(), buttonImage.getHeight());
        nextParam.gravity = Gravity.CENTER_HORIZONTAL;
        nextParam.topMargin = padding;
        nextButton.setLayoutParams(nextParam);

        favoriteLayout.addView(nextButton);
    }

    private void buildPolicyPage() {
        // Clearing first keeps each rebuild from appending a second copy of the page.
        agreeLayout.removeAllViews();
        agreeLayout.setBackgroundColor(Color.rgb(248, 241, 230));

        String title = getActivity().getResources().getString(R.string.ctc_agree_title);
        TextView titleText = new TextView(getActivity());
        titleText.setTextColor(Color.rgb(146, 115, 74));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setText(title);

        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childParam.gravity = Gravity.CENTER_HORIZONTAL;
        childParam.topMargin = padding;
        titleText.setLayoutParams(childParam);

        agreeLayout.addView(titleText);

        FrameLayout frameLayout = new FrameLayout(getActivity());

        // The frame image's scaled size sets both the frame and the WebView size below, so this
        // file must decode.
        File imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/install_box_white.png");
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if (activity.getEndX() != 1.0) {
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }
        ImageView frameView = new ImageView(getActivity());
        frameView.setImageBitmap(bitmap);

        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        frameView.setLayoutParams(frameParam);

        frameLayout.addView(frameView);

        WebView webView = new WebView(getActivity());
        // webClient is a field initializer, so it is already set when this method runs.
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("http://policy.app-service.example/terms/");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to intercept touches so the WebView can scroll inside its
                // container. Returning false still lets the WebView handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // These use pixel units, so they are not density-scaled: margin is 5 px and halfWidth 15
        // px. A 600x800 frame gives a 585x755 WebView with a 10 px top margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 5, metrics);
        int halfWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 15, metrics);
        FrameLayout.LayoutParams webParam = new FrameLayout.LayoutParams(bitmap.getWidth() - halfWidth, (bitmap.getHeight() - (halfWidth) * 3));
        webParam.gravity = Gravity.CENTER_HORIZONTAL;
        webParam.topMargin = margin * 2;
        webParam.leftMargin = margin;
        webParam.rightMargin = margin;
        webView.setLayoutParams(webParam);

        padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
        halfWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        LinearLayout.LayoutParams frameLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        frameLayoutParam.topMargin = padding;
        frameLayout.setLayoutParams(frameLayoutParam);
        frameLayout.addView(webView);

        agreeLayout.addView(frameLayout);

        File imgFile2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/install_btn_policy.png");
        Bitmap agreeImage = BitmapFactory.decodeFile(imgFile2.getAbsolutePath());
        if (activity.getEndX() != 1.0) {
            agreeImage = AppUtils.scaleBitmap(agreeImage, agreeImage.getWidth() * activity.getEndX(), agreeImage.getHeight() * activity.getEndX());
        }

        BitmapDrawable agreeDraw = new BitmapDrawable(getResources(), agreeImage);

        Button agreeButton = new Button(getActivity());
        agreeButton.setBackground(agreeDraw);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2度押し防止
                ((Button) v).setClickable(false);
                // 会員登録の実施
                Bundle data = new Bundle();
                data.putBoolean("ATTR_REGIST", false);
                // Registration is requested through the base fragment's messaging under this
                // fragment's tag, with ATTR_REGIST set to false.
                sendMessageWithData(tag, "member_regist", data);
            }
        });

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);
        LinearLayout.LayoutParams agreeButtonParam = new LinearLayout.LayoutParams(agreeImage.getWidth(), agreeImage.getHeight());
        agreeButtonParam.gravity = Gravity.CENTER_HORIZONTAL;
        agreeButtonParam.topMargin = margin;
        agreeButtonParam.bottomMargin = padding;
        agreeButton.setLayoutParams(agreeButtonParam);

        agreeLayout.addView(agreeButton);
    }

    // ======== Favorite Data ========

    private void loadFavoriteIds() {
        // A non-empty list is replaced by a new one. The listener and getFavoriteIds read the
        // field, so they see the new list.
        if (favoriteIds != null && favoriteIds.size() > 0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList<>();
        }

        // The stored value is a comma-separated id list keyed by the activity's app id. When it is
        // null or empty the method returns early, leaving the list cleared.
        String favoritePref = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);

        if (favoritePref == null) return;
        if (favoritePref.equals("")) return;

        // For example, "3,7,15" becomes [3, 7, 15]. A piece that is not a plain integer, such as "
        // 7" with a space, makes parseInt throw NumberFormatException.
        List<String> array = new ArrayList<>(Arrays.asList(favoritePref.split(",")));

        if (favoritePref != null) {
            if (!favoritePref.equals("")) {
                for (int i = 0; i < array.size(); i++) {
                    favoriteIds.add(Integer.parseInt(array.get(i)));
                }
            }
        }
    }

    private void refreshFavoriteList() {
        if (favoriteTable == null) return;

        // Each row is emptied before the rows themselves are removed, so the table ends up with no
        // rows.
        for (int i = 0; i < favoriteTable.getChildCount(); i++) {
            View childView = favoriteTable.getChildAt(i);
            if (!(childView instanceof TableRow)) continue;
            TableRow row = (TableRow) childView;
            row.removeAllViews();
        }
        favoriteTable.removeAllViews();

        ArrayList<ShopInfo> shops = RootActivityImpl.appsCouponResponse.getShops();

        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics));
        TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);

        // Applies the same id filter and row height as buildFavoritePage, so a refresh produces
        // the same rows a fresh build would.
        for (int i = 0; i < shops.size(); i++) {
            if (favoriteIds == null) continue;
            int id = shops.get(i).getId();
            if (favoriteIds.contains(id)) {
                FavoriteRow row = new FavoriteRow(getActivity());
                favoriteTable.addView(row.buildRow(i), rowParam);
            }
        }
    }

    /**
     * Returns null rather than an empty list when there are no ids, so callers must check for
     * null. A non-empty result is the fragment's own list, so changes made by a caller change its
     * state.
     */
    public ArrayList<Integer> getFavoriteIds() {
        if (favoriteIds.size() != 0) {
            return favoriteIds;
        }
        return null;
    }

    // ======== Inner Class: FavoriteRow ========

    public class FavoriteRow extends TableRow {
        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * position is an index into the shop list, not a shop id. Each call adds another frame to
         * this row, so every row is built by exactly one call, and the row itself is returned for
         * the caller to add.
         */
        public TableRow buildRow(int position) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setBackgroundColor(Color.WHITE);

            TextView nameText = new TextView(getActivity());
            nameText.setTextColor(Color.rgb(32, 32, 32));
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setSingleLine();
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            ArrayList<ShopInfo> item = RootActivityImpl.appsCouponResponse.getShops();
            nameText.setText(item.get(position).getName());
            nameText.setGravity(Gravity.CENTER_VERTICAL);

            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, metrics));
            FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParam.gravity = Gravity.CENTER_VERTICAL;
            textParam.leftMargin = margin;
            nameText.setLayoutParams(textParam);
            frameLayout.addView(nameText);

            // A 1dp grey line pinned to the bottom-left of the frame separates consecutive rows.
            int lineHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
            ImageView lineView = new ImageView(getActivity());
            lineView.setBackgroundColor(Color.rgb(200, 199, 204));
            FrameLayout.LayoutParams lineParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, lineHeight);
            lineParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lineView.setLayoutParams(lineParam);
            frameLayout.addView(lineView);

            int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics));
            // The frame's width is the activity's getDensity() value truncated to int; its height
            // matches the 45dp row height used by the table.
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams((int) activity.getDensity(), height);
            frameLayout.setLayoutParams(layoutParam);

            this.addView(frameLayout);

            return this;
        }
    }

    // ======== WebView ========

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links load inside the WebView. Any other scheme returns true, so the
            // WebView skips it and nothing else here opens it.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Before API 19 the WebView is raised above its sibling frame image after each page
            // loads.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler,
                                       SslError error) {
            // The default handling cancels the load when an SSL error occurs.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            // Shows a long "communication error" toast each time this callback reports a load
            // error.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }
    };
}
