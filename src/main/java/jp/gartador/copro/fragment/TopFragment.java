/*
 * Builds a home screen inside a ScrollView: a slideshow ViewPager with an optional page indicator,
 * an optional embedded WebView, navigation buttons placed by fixed formulas or by JSON positions,
 * and a footer bar that drives the WebView. onCreate copies layout flags and ratios from the host
 * activity. onCreateView inflates the layout once and starts a thread whose run only posts
 * applyLayout and bindFooterListeners to the main looper. Sizes are derived from
 * activity.getDensity() used as a width, getStartX() used as a height, and scale. Slides advance
 * through a self-reposting Runnable on mainHandler, which onPause stops and onResume restarts.
 */
package jp.gartador.copro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.FixedSpeedScroller;
import jp.gartador.copro.common.method.PageIndicatorView;
import jp.gartador.copro.common.method.SlideImageAdapter;
import jp.gartador.copro.config.CustomLayout;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onCreateView can start it on a background thread, which only hands
 * the layout work back to the main looper. Implements PageSelectListener so that taps on the page
 * indicator reach onPageSelected2 and move the ViewPager.
 */
public class TopFragment extends AbstractCommonFragment implements Runnable, PageIndicatorView.PageSelectListener {
    /**
     * Only setupWebView creates this view, and it stays null otherwise. The footer listeners,
     * onResume and reloadHome check it for null before use, and onDestroy destroys it and sets it
     * back to null.
     */
    private ScrollWebView webView;
    /**
     * url is the address actually loaded, and it can gain a members query parameter. The three
     * memberPath fields hold path fragments from accountData that appendMembersParam uses to
     * decide whether that parameter is added.
     */
    private String url, memberPathFirst, memberPathSecond, memberPathThird;
    /**
     * Holds the tags of the buttons created from JSON, in creation order. bindButtonListeners
     * looks each tag up in the top frame to attach the shared click handler.
     */
    private List<String> buttonTags;
    /**
     * addNavigationButtons fills only one of these button sets, chosen by activity.changed and
     * activity.isExpanded, and the rest stay null. layoutNavButtons and bindButtonListeners test
     * the same two flags, so they touch only the set that was created.
     */
    private NavigationButton topButton1, topButton2, topButton3, topButton4, topButton5;
    private NavigationButton moveButton1, moveButton3, moveButton2;
    private NavigationButton zuttorideButton1, zuttorideButton2;
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    Resources resources;
    Animation buttonAnimation;
    /**
     * startAutoScroll sets this to pageCount + 1 on each step. In its branch for more than two
     * pages this equals the adapter size, because setupViewPager appends a copy of the first slide
     * as the last item.
     */
    int cycleLength;
    /**
     * Holds the next pager item the auto-scroll task will show. When it is 0, startAutoScroll uses
     * the short 550 ms delay, so resetting it to 0 starts a new cycle quickly.
     */
    int currentPage;
    /**
     * Holds the delay in milliseconds before the next auto-scroll step. startAutoScroll recomputes
     * it from currentPage each time it posts.
     */
    int scrollDelay;
    int pageCount;
    /**
     * Holds the most recently posted auto-scroll step. A non-null value means auto-scroll was
     * started at least once, and onResume uses that to decide whether to restart it.
     */
    Runnable autoScrollTask;
    /**
     * setupViewPager installs this scroller in the ViewPager by reflection, so each step can set
     * its own slide animation length (0, 100 or 500 ms). It stays null if the reflection fails.
     */
    FixedSpeedScroller scroller;
    int defaultDelay;
    float scale;
    ImageView uploadImageView;
    Bitmap uploadBitmap;
    private PageIndicatorView pageControl;
    private SlideImageAdapter pagerAdapter;
    private ViewPager viewPager = null;
    /**
     * The first auto-scroll step sets autoScrolling. touchScrolling marks a drag that interrupted
     * auto-scroll, so that the following ACTION_UP knows it must restart it.
     */
    boolean autoScrolling = false;
    boolean touchScrolling = false;
    boolean reachedEnd = false;
    /**
     * In this class only auto-scroll steps are posted to this handler, which lets stopAutoScroll
     * clear it wholesale with removeCallbacksAndMessages(null).
     */
    final Handler mainHandler = new Handler();
    /**
     * onCreate copies this from activity.isNetworkAvailable, and onResume applies it as the header
     * visibility.
     */
    private boolean menuVisible = true;
    /**
     * When this is false together with a custom layout or hideNavigation, the slideshow frame is
     * hidden. It also picks the top-margin formula for the WebView and for the JSON buttons.
     */
    private boolean layoutFixed = true;
    /**
     * Only appInfo.webviewVisible sets this. When it is true, applyLayout creates the WebView even
     * if hideNavigation is false.
     */
    private boolean overlayMode = false;
    /**
     * Set from appInfo.buttonVisible, or cleared in onCreate when there is no custom layout and
     * hideNavigation is on. Either way applyLayout then skips the navigation buttons.
     */
    private boolean showNavButtons = true;
    /**
     * When true, vertical positions are measured against a height reduced by 200 * scale. It also
     * makes the lowest button's bottom margin cover the footer fragment's height.
     */
    private boolean topAligned = true;
    /**
     * accountData.topAlignedOverride sets this together with topAligned. It lifts the footer bar
     * above the footer fragment and enlarges the bottom margins of the WebView area and of the
     * lowest button to match.
     */
    private boolean footerRaised = false;
    /**
     * When true, the footer bar is shown at the bottom and onResume hides the activity's footer
     * instead. The lowest button then gets a 50 dp bottom margin.
     */
    private boolean footerVisible = false;
    /**
     * These custom-layout ratios size and place the slideshow. widthRatio scales its width,
     * heightRatio scales the 536 * scale image height, leftRatio scales the screen width into a
     * left margin, and topRatio scales the available height into a top margin.
     */
    private double widthRatio = 1.0;
    private double heightRatio = 1.0;
    private double leftRatio = 0.0;
    private double topRatio = 0.0;
    /**
     * Both values come from appInfo. They choose the extra height added under the slideshow (44 or
     * 11 times scale in setupViewPager; 74, 33 or 11 times scale for JSON buttons), and
     * showSidebar also decides whether the page indicator is added.
     */
    private boolean compactHeader = true;
    private boolean showSidebar = true;
    /**
     * Holds the URL chosen by setupWebView before any members parameter is appended. reloadHome
     * restores it, so the parameter can be worked out again from a fresh base.
     */
    private String originalUrl = null;
    private boolean hideNavigation = false;
    private boolean useBizToken = false;
    /**
     * appendMembersParam sets this when the URL matches one of the member paths. loadHomeUrl then
     * installs a client that adds the members parameter to every later navigation.
     */
    private boolean membersAppended = false;
    /**
     * These custom-layout ratios size and place the WebView. Width uses the screen width, height
     * uses the available height minus the reserved space, and the offsets use the same bases as
     * its margins.
     */
    private double contentWidthRatio = 1.0;
    private double contentHeightRatio = 1.0;
    private double leftOffsetRatio = 0.0;
    private double topOffsetRatio = 0.0;
    /**
     * Mirrors activity.appInfo.loaded. When true, buttons come from the JSON in appInfo and all
     * ratio fields above are read from appInfo.
     */
    private boolean customLayoutEnabled = false;
    final Handler idleHandler = new Handler();
    private float screenWidth = 0;

    /**
     * Keeps the page indicator in step with the pager when the user swipes. It is used on the
     * non-auto-scroll path and is re-attached by each auto-scroll step.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // On the idle state, the indicator is updated only when activity.changed is
                    // false. A pager that has not yet been set up, with pageControl still null, is
                    // skipped.
                    if (!activity.changed && pageControl != null) {
                        pageControl.setSelectedControl(viewPager.getCurrentItem());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };

    /**
     * A WebView nested inside the fragment's ScrollView. It decides, move by move, whether the
     * outer ScrollView may take over the gesture, so the page can scroll until it hits an edge and
     * then hand off.
     */
    public class ScrollWebView extends WebView {
        /**
         * These hold the Y of the current and the previous ACTION_MOVE. ACTION_DOWN does not reset
         * them, so the first move of a gesture is compared with the last Y of the gesture before
         * it.
         */
        private float lastTouchY, previousTouchY;

        public ScrollWebView(Context context) {
            super(context);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // After the page over-scrolls, the parent is kept from intercepting, so it cannot
            // steal the touch from the WebView.
            requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float scrollTop = 0;
            float contentHeight = 0;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Shifts the last Y into previousTouchY before reading the new one. The
                    // comparison below therefore uses two consecutive move events.
                    previousTouchY = lastTouchY;
                    lastTouchY = ev.getY();

                    // When Y grows, the visible bottom (view height + scrollY) is checked against
                    // the full content height. Otherwise 0 is checked against scrollY, which
                    // succeeds only when the page is scrolled to its top.
                    if (lastTouchY > previousTouchY) {
                        scrollTop = this.getHeight() + webView.getScrollY();
                        contentHeight = webView.computeVerticalScrollRange();
                    } else {
                        scrollTop = 0;
                        contentHeight = webView.getScrollY();
                    }

                    // Reaching the edge lets the ScrollView intercept. For example, with a height
                    // of 800, scrollY 1200 and a range of 2000, 2000 >= 2000 hands the gesture to
                    // the parent.
                    if (scrollTop >= contentHeight) {
                        requestDisallowInterceptTouchEvent(false);
                    } else {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                // Each gesture starts with the WebView owning the touch, until a move reaches an
                // edge.
                case MotionEvent.ACTION_DOWN:
                    this.requestDisallowInterceptTouchEvent(true);
                    break;
            }

            return super.onTouchEvent(ev);
        }
    }

    /**
     * Runs on the main thread once the layout is inflated. The expanded mode takes a fixed
     * sequence and returns early. Every other mode places the slideshow, optionally creates the
     * WebView, sets the background, adds and lays out buttons, and then styles or hides the footer
     * bar.
     */
    private void applyLayout() {
        ScrollView scrollView;
        LinearLayout layout;

        // In the expanded mode the frame wraps its content and the upload image is added.
        // addNavigationButtons and layoutNavButtons must run before bindButtonListeners, because
        // the listeners go on the buttons those two create.
        if (activity.isExpanded) {
            scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            layout = (LinearLayout) scrollView.findViewById(R.id.top_image_frame);
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            applyBackgroundImage();
            setupUploadImage();
            addNavigationButtons();
            layoutNavButtons();
            bindButtonListeners();
            setupViewPager();
            return;
        }

        scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        layout = (LinearLayout) scrollView.findViewById(R.id.top_image_frame);

        // The slideshow is hidden only when layoutFixed is off and either a custom layout or
        // hideNavigation is in effect. Otherwise the pager, and the indicator if showSidebar is
        // set, are built and positioned.
        if (!layoutFixed && (customLayoutEnabled || hideNavigation)) {
            layout.setVisibility(View.GONE);
        } else {
            setupViewPager();

            if (showSidebar) {
                setupPageControl();
            }

            double left = 0;
            double top = 0;

            // The margins stay 0 unless appInfo is loaded. The top margin is non-zero only for
            // style "free". For example, with startX 1600 and scale 1.5, topAligned gives 1600 -
            // 300 = 1300, and topRatio 0.5 gives a top margin of 650.
            if (activity.appInfo.loaded) {
                left = (activity.getDensity() * leftRatio);

                if (!activity.appInfo.style.equals("free")) {
                    top = 0;
                } else {
                    float offset = topAligned ? activity.getStartX() - (200f * scale) : activity.getStartX();

                    top = offset * topRatio;
                }
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) top;
            lp.leftMargin = (int) left;
            layout.setLayoutParams(lp);
        }

        // Without a custom layout, overlayMode stays false, so the WebView is created exactly when
        // hideNavigation is on.
        if (overlayMode || (!customLayoutEnabled && hideNavigation)) {
            setupWebView();
        }

        applyBackgroundImage();

        // With a custom layout, addNavigationButtons returns at once and layoutButtonsFromJson
        // creates the buttons itself. Without one, the fixed sets are created and positioned. In
        // both cases bindButtonListeners must come last.
        if (showNavButtons || (!customLayoutEnabled && !hideNavigation)) {
            addNavigationButtons();
            if (customLayoutEnabled) {
                layoutButtonsFromJson();
            } else {
                layoutNavButtons();
            }
            bindButtonListeners();
        }

        // The footer images are decoded from files under the common URL path. Back and next also
        // get a disabled image, so that onPageFinished only has to call setEnabled for the look to
        // change.
        if (footerRaised || footerVisible) {
            ImageButton backButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
            Bitmap b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
            BitmapDrawable back1 = new BitmapDrawable(resources, b1);
            b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
            BitmapDrawable back2 = new BitmapDrawable(resources, b1);
            // A StateListDrawable picks the first matching state. An enabled button shows the
            // normal image, and a disabled one (-state_enabled) shows the disabled image.
            StateListDrawable backState = new StateListDrawable();
            backState.addState(new int[]{android.R.attr.state_enabled}, back1);
            backState.addState(new int[]{-android.R.attr.state_enabled}, back2);
            backButton.setImageDrawable(backState);

            ImageButton nextButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
            b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
            BitmapDrawable next1 = new BitmapDrawable(resources, b1);
            b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
            BitmapDrawable next2 = new BitmapDrawable(resources, b1);
            StateListDrawable nextState = new StateListDrawable();
            nextState.addState(new int[]{android.R.attr.state_enabled}, next1);
            nextState.addState(new int[]{-android.R.attr.state_enabled}, next2);
            nextButton.setImageDrawable(nextState);

            // The open and reload buttons have only an enabled image, because nothing in this
            // class disables them.
            ImageButton outButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
            b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
            BitmapDrawable out1 = new BitmapDrawable(resources, b1);
            StateListDrawable outState = new StateListDrawable();
            outState.addState(new int[]{android.R.attr.state_enabled}, out1);
            outButton.setImageDrawable(outState);

            ImageButton reloadButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
            b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
            BitmapDrawable reload1 = new BitmapDrawable(resources, b1);
            StateListDrawable reloadState = new StateListDrawable();
            reloadState.addState(new int[]{android.R.attr.state_enabled}, reload1);
            reloadButton.setImageDrawable(reloadState);

            LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
            // When footerRaised is set, the 50 dp bar sits above the footer fragment but overlaps
            // it by 15 dp. For example, at density 2 with a 120 px footer, the bottom margin is
            // 120 - 30 = 90 px.
            if (footerRaised) {
                int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.bottomMargin = (int) activity.footerFragment.getFooterHeight() - inset;
                footer.setLayoutParams(lp);
            } else {
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                footer.setLayoutParams(lp);
            }
        } else {
            // With neither footer flag set, the bar is hidden and its listeners stay attached but
            // cannot be reached.
            LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Used only in the expanded mode. It sizes the top frame to the screen width by 500 * scale
     * and adds a tappable image. The image shows a picture saved by the user if one exists, or
     * otherwise the packaged default.
     */
    private void setupUploadImage() {
        float scale = activity.getEndY() * activity.getEndX();
        FrameLayout topFrame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) activity.getDensity(), (int) (500f * scale));
        topFrame.setLayoutParams(lp);
        // The default image is scaled to the screen width, and its height is multiplied by
        // getEndX() whenever getEndX() is not 1. uploadBitmap keeps this default so it can be
        // restored later.
        uploadBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "zuttoride/home_upload.png").getAbsolutePath());

        if (activity.getEndX() != 1f) {
            uploadBitmap = AppUtils.scaleBitmap(uploadBitmap, activity.getDensity(), (uploadBitmap.getHeight() * activity.getEndX()));
        }

        uploadImageView = new ImageView(getActivity());
        uploadImageView.setImageBitmap(uploadBitmap);
        uploadImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Reads the URI string saved by onActivityResult. If the image cannot be read, the
        // IOException is only printed and the default image stays.
        Uri uri = Uri.parse(AppPreferences.getInstance(getContext()).getImageUpload());

        if (uri != null && !uri.equals("")) {
            try {
                Bitmap b = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                uploadImageView.setImageBitmap(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        lp = new FrameLayout.LayoutParams(uploadBitmap.getWidth(), uploadBitmap.getHeight());
        uploadImageView.setLayoutParams(lp);

        // The click handler opens a picker. The result comes back to onActivityResult with request
        // code 1.
        uploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ***** 選択画面を起動 ****
                Intent chooserIntent;

                // Below API 19 the picker uses ACTION_GET_CONTENT. From API 19 on it uses
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE, which can grant the persistable
                // permission that onActivityResult takes.
                if (Build.VERSION.SDK_INT < 19) {
                    chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                }

                chooserIntent.setType("image/*");
                // An ACTION_PICK intent on the media store is offered in the chooser through
                // EXTRA_INITIAL_INTENTS, next to the document picker.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                contentSelectionIntent.setType("image/*");
                Intent intentChooser = Intent.createChooser(chooserIntent, "Select Image");
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{contentSelectionIntent});
                // Request code 1 is the only case onActivityResult handles.
                startActivityForResult(intentChooser, 1);
            }
        });

        // The long-press handler offers to remove the saved picture. It acts only when a non-empty
        // URI string is stored.
        uploadImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!AppPreferences.getInstance(getContext()).getImageUpload().equals("")) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String msg = resources.getString(R.string.dialog_confirm_delete);
                    String ok = resources.getString(R.string.dialog_button_yes);
                    String cancel = resources.getString(R.string.dialog_button_cancel);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                // Confirming the dialog puts the default bitmap back and clears
                                // the stored URI, so the next setupUploadImage shows the default
                                // as well.
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadImageView.setImageBitmap(uploadBitmap);
                                    AppPreferences.getInstance(getActivity()).setImageUpload("");
                                }
                            })
                            .setNegativeButton(cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show()
                            .setCancelable(false);
                }

                // Returning false leaves the long press unconsumed, so the view can still treat
                // the release as a click.
                return false;
            }
        });

        topFrame.addView(uploadImageView);
    }

    /**
     * Sizes the slideshow, installs the custom scroller, fills the adapter with the configured top
     * images, and chooses between auto-scroll and a plain swipe pager. Its local scale repeats the
     * field's formula, getEndY() * getEndX().
     */
    private void setupViewPager() {
        float scale = activity.getEndY() * activity.getEndX();
        float customPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
        int width = (int) activity.getDensity();
        int height = (int) (580f * scale);
        LinearLayout.LayoutParams lp;
        defaultDelay = activity.currentTab;

        FrameLayout topImage = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image);
        viewPager = (ViewPager) topImage.findViewById(R.id.viewPager);
        viewPager.setBackground(null);

        // ViewPager's private mScroller field is replaced so that slide durations can be set. If
        // the field is missing or not accessible, the exception is swallowed and scroller stays
        // null.
        try {
            AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new FixedSpeedScroller(viewPager.getContext(), sInterpolator);
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // With appInfo loaded, the width is scaled and the height becomes the image part plus an
        // extra band. For example, with scale 1.5 and heightRatio 1, compactHeader gives 804 + 66
        // = 870 px, and without it 804 + 16 = 820 px.
        if (activity.appInfo.loaded) {
            width *= widthRatio;

            if (compactHeader) {
                height = (int) (536f * scale * heightRatio + 44f * scale);
            } else {
                height = (int) (536f * scale * heightRatio + 11f * scale);
            }
        }

        lp = new LinearLayout.LayoutParams(width, height);

        // The expanded mode replaces those sizes. The pager is 96 percent of the width and a
        // quarter of the screen width high, placed 877 * scale from the top.
        if (activity.isExpanded) {
            height = (int) (0.25 * activity.getDensity());
            lp = new LinearLayout.LayoutParams((int) (width * 0.96), height);
            lp.topMargin = (int) (877f * scale);
            lp.bottomMargin = (int) (0.15 * activity.getDensity());
            lp.leftMargin = (int) (14f * scale);
        }

        topImage.setLayoutParams(lp);

        // pageCount stays the number of real images, even when a wrap-around copy is appended
        // below. The auto-scroll and touch logic depend on that difference.
        pageCount = activity.appConfig.getTopImages().size();

        try {
            pagerAdapter = new SlideImageAdapter(getActivity());

            for (int i = 0; i < pageCount; i++) {
                pagerAdapter.addPageId(activity.appConfig.getTopImages().get(i).getImageId());
            }

            // Auto-scroll needs accountData.useBackEnabled and more than one image. With three or
            // more images, the first one is appended again, so the pager can step onto the copy
            // and then jump back to item 0 without a visible reverse slide.
            if (activity.accountData.useBackEnabled && (pageCount > 1)) {
                if (pageCount > 2) {
                    pagerAdapter.addPageId(activity.appConfig.getTopImages().get(0).getImageId());
                }

                viewPager.setAdapter(pagerAdapter);
                startAutoScroll(viewPager);

                // A drag during auto-scroll stops the timer. Returning false on every path leaves
                // the touch to the ViewPager's own swiping.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if ((event.getActionMasked() == MotionEvent.ACTION_MOVE) && autoScrolling) {
                            touchScrolling = true;
                            stopAutoScroll();
                            return false;
                        }

                        // When the finger lifts after such a drag, auto-scroll restarts with a 100
                        // ms slide. If the user stopped on the last real image or later,
                        // currentPage is reset to 0, so the next step starts a new cycle after the
                        // 550 ms delay.
                        if ((event.getAction() == MotionEvent.ACTION_UP) && touchScrolling) {
                            touchScrolling = false;
                            stopAutoScroll();
                            scroller.setDuration(100);
                            if (viewPager.getCurrentItem() >= pageCount - 1) {
                                reachedEnd = true;
                                scrollDelay = 100;
                                currentPage = 0;
                            }
                            startAutoScroll(viewPager);
                            return false;
                        }

                        return false;
                    }
                });
            } else {
                // With auto-scroll off, only the page-change listener is attached, and it keeps
                // the indicator in step with manual swipes.
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(pageChangeListener);
            }

            // The pager is made visible only if the whole block succeeds. Any exception, for
            // example from the adapter, is swallowed and leaves the pager in its inflated state.
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the page indicator under the pager. It creates one indicator button per configured
     * top image, and it does not count the wrap-around copy. This fragment receives its taps.
     */
    private void setupPageControl() {
        LinearLayout topImages = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);
        pageControl = new PageIndicatorView(getActivity());
        pageControl.setOnPageControlListener(this);
        int size = activity.appConfig.getTopImages().size();

        for (int i = 0; i < size; i++) {
            pageControl.initButtons();
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        pageControl.setLayoutParams(lp);

        topImages.addView(pageControl);
    }

    /**
     * Picks the home URL from the app config, creates and configures a ScrollWebView, starts the
     * load, and places the view in the top frame. The view's height leaves room for the footer and
     * header when footerRaised is set.
     */
    private void setupWebView() {
        String buttonName = activity.baseResponse.getButtonName(activity.appConfig.getButtonId2());

        // The URL choice in order: payment on, or a second button named "Payment", gives the
        // payment URL. Otherwise the store or reserve flag gives the reserve URL. Otherwise the
        // favorite-shop flag gives the shop link, falling back to the registrar URL when that link
        // is null or empty. In all remaining cases the registrar URL is used.
        if (!activity.appConfig.isPaymentOn() && !buttonName.equals("Payment")) {
            if (!activity.appConfig.isBizPaletteStoreOn()) {
                if (!activity.appConfig.isReserveFlag()) {
                    if (activity.appConfig.isFavoriteShopCategoryFlag()) {
                        url = activity.appConfig.getShopLink();
                        if (url == null || url.equals("")) {
                            url = activity.paymentRegistrar.getUrl();
                        }
                    } else {
                        url = activity.paymentRegistrar.getUrl();
                    }
                } else {
                    url = activity.appConfig.getReserveUrl();
                }
            } else {
                url = activity.appConfig.getReserveUrl();
            }
        } else {
            url = activity.appConfig.getPaymentUrl();
        }

        // The URL is saved before loadHomeUrl can append members to url.
        originalUrl = url;
        FrameLayout.LayoutParams lp;
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);
        webView = new ScrollWebView(getActivity());
        webView.setWebViewClient(webViewClient);
        // The Chrome client handles geolocation only. A page that asks for location gets a yes/no
        // dialog, and hiding the prompt shows an error dialog.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String close = getActivity().getResources().getString(R.string.dialog_button_close);
                AppUtils.showDialog(getActivity(), title, message, close);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String ok = getActivity().getResources().getString(R.string.dialog_button_yes);
                String cancel = getActivity().getResources().getString(R.string.dialog_button_no);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The last argument, false, means the decision is not retained.
                                // The origin is therefore asked again on its next request.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.invoke(origin, false, false);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show()
                        .setCancelable(false);
            }
        });
        // These settings enable JavaScript and DOM storage, lay the page out at its full viewport
        // width scaled to fit, and allow pinch zoom.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // A fixed suffix is appended to the WebView's default user agent, so pages can tell
        // requests from this screen apart.
        String customUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(customUserAgent + " PalletApp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // From API 11 on, the on-screen zoom buttons are hidden while pinch zoom stays on. Older
        // versions try to clear a private settings field by reflection, and turn built-in zoom off
        // entirely if that fails.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                Field mBuiltInZoomControls = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
                mBuiltInZoomControls.setAccessible(true);
                mBuiltInZoomControls.set(webView.getSettings(), false);
            } catch (Exception e) {
                webView.getSettings().setBuiltInZoomControls(false);
            }
        }

        // Below API 24 a private "localstorage" directory is created if needed and set as the
        // geolocation database path.
        if (Build.VERSION.SDK_INT < 24) {
            File databaseStorage = getActivity().getDir("localstorage", Context.MODE_PRIVATE);

            if (!databaseStorage.exists()) {
                databaseStorage.mkdirs();
            }

            webView.getSettings().setGeolocationDatabasePath(databaseStorage.getPath());
        }

        webView.getSettings().setGeolocationEnabled(true);
        // The load starts before the view is sized and added to the frame. loadHomeUrl needs only
        // webView and url.
        loadHomeUrl();
        webView.setScrollContainer(true);
        // space below the web view that stays free of it
        float reservedHeight = scale * 200f;

        // By default 200 * scale is left below the WebView. With footerRaised, the reserve becomes
        // the footer height plus 25 dp (50 - 25) plus the navigation bar height.
        if (footerRaised) {
            int footer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            reservedHeight = (int) activity.footerFragment.getFooterHeight() + (height - footer) + activity.navigationFragment.getNavHeight();
        }

        // For example, with screen width 1080, startX 1600, scale 1.5 and both ratios 1, the
        // WebView is 1080 by 1600 - 300 = 1300 px.
        lp = new FrameLayout.LayoutParams((int) (activity.getDensity() * contentWidthRatio), (int) ((activity.getStartX() - reservedHeight) * contentHeightRatio));
        lp.gravity = Gravity.TOP;

        int topMargin = 0;

        // In non-free styles with the slideshow shown, the WebView starts below the 620 * scale
        // image area plus its scaled offset. Otherwise the offset is measured from the top of the
        // frame, using the same topAligned reduction as the slideshow.
        if ((CustomLayout.getInstance(getActivity()).getStyle() != CustomLayout.LayoutStyle.LAYOUT_STYLE_FREE) && layoutFixed) {
            topMargin = (int) (620f * scale) + (int) ((activity.getStartX() - 200f * scale) * topOffsetRatio);
        } else {
            float offset = topAligned ? activity.getStartX() - (200f * scale) : activity.getStartX();

            topMargin = (int) (offset * topOffsetRatio);
        }

        lp.topMargin = topMargin;
        lp.leftMargin = (int) (activity.getDensity() * leftOffsetRatio);
        webView.setLayoutParams(lp);
        topFrame.addView(webView);
    }

    /**
     * The default client. It updates the back/next footer buttons after each load and decides
     * which URLs stay in the WebView and which go to other apps.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Enables back and next from the WebView's history after every finished page, so the
            // StateListDrawable shows the disabled image when there is nowhere to go.
            if (view.canGoBack()) {
                ImageButton backButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                backButton.setEnabled(true);
            } else {
                ImageButton backButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                backButton.setEnabled(false);
            }

            if (view.canGoForward()) {
                ImageButton nextButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
                nextButton.setEnabled(true);
            } else {
                ImageButton nextButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
                nextButton.setEnabled(false);
            }

            // Below API 19 the finished page's view is brought to the front of its parent frame.
            if (Build.VERSION.SDK_INT < 19) {
                view.bringToFront();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps http and https links inside the WebView. Every other scheme
            // returns true below, so the WebView never loads it itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            // An intent: URL is handed to one fixed package if it is installed. If it is not, the
            // store listing for that package is opened.
            if (url.startsWith("intent:")) {
                if (isAppInstalled("jp.naver.line.android")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector and adding CATEGORY_BROWSABLE lets
                        // the intent resolve only by its action and data. An unparsable URI or a
                        // missing activity is ignored, but the URL is still reported as handled.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                        }

                        return true;
                    } catch (URISyntaxException e) {
                        return true;
                    }
                } else {
                    // The store app's URI is tried first. If no activity handles it, the store's
                    // web page opens instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }

                    return true;
                }
            }

            // Other schemes, such as tel: or mailto:, are passed to any app that can view them.
            // Failures are ignored and the WebView stays on its current page.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
            }

            return true;
        }
    };

    /**
     * Loads url in one of three ways. The payment URL is sent with client id and secret headers.
     * The point flag with useBizToken sends a token header. Every other URL gets a members
     * parameter, and loading is skipped when url is null or empty.
     */
    private void loadHomeUrl() {
        if (url == null || url.equals("")) {
            return;
        } else if (url.equals(activity.appConfig.getPaymentUrl())) {
            // The match is by string equality with the configured payment URL, so any change to
            // url before this call selects the plain branch instead.
            String apiId = activity.appConfig.getPaymentClientId();
            String secret = activity.appConfig.getPaymentClientSecret();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Pallet-Client-Id", apiId);
            headers.put("X-Pallet-Client-Secret", secret);
            webView.loadUrl(url, headers);
        } else if ((activity.appConfig.isPointFlag()) && useBizToken) {
            // The stored auth token goes in a header. When it is empty, appendMembersParam may add
            // the members parameter as well.
            String token = AppPreferences.getInstance(getContext()).getAuthToken(activity.appId);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-BizPalletStore-Token", token);

            if ("".equals(token)) {
                appendMembersParam();
            }

            webView.loadUrl(url, headers);
        } else {
            if (activity.authenticated) {
                String number = String.format("%1$07d", Integer.valueOf(activity.userInfo.getUserId()));

                if (!url.contains("&members") && !url.contains("?members")) {
                    url += (url.contains("?") ? "&" : "?") + "members=" + number;
                }
            } else {
                // Without authentication, the parameter is added only when the URL contains one of
                // the member paths. That call also sets membersAppended.
                appendMembersParam();
            }

            webView.loadUrl(url);

            // Once the parameter was added, this client replaces webViewClient. Later link taps
            // then get members appended, but the footer button updates and the handling of
            // non-http schemes above no longer run.
            if (membersAppended) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String number = String.format("%1$07d", Integer.valueOf(activity.userInfo.getUserId()));

                        if (!url.contains("&members") && !url.contains("?members")) {
                            view.loadUrl(url + (url.contains("?") ? "&" : "?") + "members=" + number);
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Creates the buttons for the fixed layouts and adds them to the top frame. It must run before
     * layoutNavButtons and bindButtonListeners, which use the fields it fills.
     */
    private void addNavigationButtons() {
        // Custom layouts get their buttons from layoutButtonsFromJson instead, so this method
        // creates none.
        if (customLayoutEnabled) {
            return;
        }

        RootActivityImpl activity = (RootActivityImpl) getActivity();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);

        // activity.changed takes priority over isExpanded. The same order of tests in
        // layoutNavButtons and bindButtonListeners means all three handle the same set.
        if (activity.changed) {
            moveButton1 = new NavigationButton(getActivity());
            moveButton2 = new NavigationButton(getActivity());
            moveButton3 = new NavigationButton(getActivity());
            topFrame.addView(moveButton1);
            topFrame.addView(moveButton2);
            topFrame.addView(moveButton3);
        } else if (activity.isExpanded) {
            zuttorideButton1 = new NavigationButton(getActivity());
            zuttorideButton2 = new NavigationButton(getActivity());
            topButton2 = new NavigationButton(getActivity());
            topButton4 = new NavigationButton(getActivity());
            topButton5 = new NavigationButton(getActivity());
            topFrame.addView(zuttorideButton1);
            topFrame.addView(zuttorideButton2);
            topFrame.addView(topButton2);
            topFrame.addView(topButton4);
            topFrame.addView(topButton5);
        } else {
            topButton1 = new NavigationButton(getActivity());
            topButton2 = new NavigationButton(getActivity());
            topButton3 = new NavigationButton(getActivity());
            topButton4 = new NavigationButton(getActivity());
            topButton5 = new NavigationButton(getActivity());
            topFrame.addView(topButton1);
            topFrame.addView(topButton2);
            topFrame.addView(topButton3);
            topFrame.addView(topButton4);
            topFrame.addView(topButton5);
        }
    }

    /**
     * Sets the home background image on the root layout. The scroll view and top frame backgrounds
     * are cleared so that the image shows through them.
     */
    private void applyBackgroundImage() {
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);
        scrollView.setBackground(null);
        topFrame.setBackground(null);
        Bitmap b1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "home_bg.png").getAbsolutePath());
        BitmapDrawable back = new BitmapDrawable(getResources(), b1);
        rootLayout.setBackgroundDrawable(back);
    }

    /**
     * Sets each fixed-layout button's image or navigation type, then its size and margins. The
     * last button's bottom margin sets how far the ScrollView can scroll, because the FrameLayout
     * counts child margins in its height.
     */
    private void layoutNavButtons() {
        Bitmap button;
        BitmapDrawable background;
        FrameLayout.LayoutParams lp;
        int width = 0, height = 0, topMargin = 0, bottomMargin = 0;
        // 1 dp and 10 dp converted to pixels for the current display. The 10 dp value is the usual
        // gap under a row of buttons.
        int customPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());
        int customPadding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        float scale = activity.getEndY() * activity.getEndX();

        // The three changed-mode buttons use full-width images, each density / 5.3 high, stacked
        // at 620, 760 and 900 times scale. For example, a width of 1080 gives buttons about 203 px
        // high.
        if (activity.changed) {
            button = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_arbeit.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                button = AppUtils.scaleBitmap(button, activity.getDensity(), (button.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), button);
            moveButton1.setBackgroundDrawable(background);

            button = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_shain.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                button = AppUtils.scaleBitmap(button, activity.getDensity(), (button.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), button);
            moveButton2.setBackgroundDrawable(background);

            button = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_night.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                button = AppUtils.scaleBitmap(button, activity.getDensity(), (button.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), button);
            moveButton3.setBackgroundDrawable(background);

            lp = new FrameLayout.LayoutParams((int) activity.getDensity(), (int) (activity.getDensity() / 5.3));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = (int) (620f * scale);
            lp.bottomMargin = customPadding2;
            moveButton1.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) activity.getDensity(), (int) (activity.getDensity() / 5.3));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = (int) (760f * scale);
            lp.bottomMargin = customPadding2;
            moveButton2.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) activity.getDensity(), (int) (activity.getDensity() / 5.3));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = (int) (900f * scale);
            lp.bottomMargin = (int) (110f * scale);
            moveButton3.setLayoutParams(lp);
        } else if (activity.isExpanded) {
            // Images are scaled by getEndX() in both directions, and the button sizes below come
            // from the scaled bitmaps. Three buttons form a row at 435 * scale (left, center,
            // right), and two more sit at 0.912 times the width.
            Bitmap serviceButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-1_service.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                serviceButton = AppUtils.scaleBitmap(serviceButton, (serviceButton.getWidth() * activity.getEndX()), (serviceButton.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), serviceButton);
            zuttorideButton1.setBackgroundDrawable(background);

            Bitmap memberButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-2_member.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                memberButton = AppUtils.scaleBitmap(memberButton, (memberButton.getWidth() * activity.getEndX()), (memberButton.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), memberButton);
            zuttorideButton2.setBackgroundDrawable(background);

            Bitmap stampButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-3_stamp.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                stampButton = AppUtils.scaleBitmap(stampButton, (stampButton.getWidth() * activity.getEndX()), (stampButton.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), stampButton);
            topButton2.setBackgroundDrawable(background);

            Bitmap columnButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-4_column.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                columnButton = AppUtils.scaleBitmap(columnButton, (columnButton.getWidth() * activity.getEndX()), (columnButton.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), columnButton);
            topButton4.setBackgroundDrawable(background);

            Bitmap newsButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "top_btn_m-5_news.png").getAbsolutePath());
            if (activity.getEndX() != 1f) {
                newsButton = AppUtils.scaleBitmap(newsButton, (newsButton.getWidth() * activity.getEndX()), (newsButton.getHeight() * activity.getEndX()));
            }
            background = new BitmapDrawable(getResources(), newsButton);
            topButton5.setBackgroundDrawable(background);

            topMargin = (int) (435f * scale);
            bottomMargin = customPadding * 16;

            lp = new FrameLayout.LayoutParams(serviceButton.getWidth(), serviceButton.getHeight());
            lp.gravity = Gravity.TOP;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;
            zuttorideButton1.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(memberButton.getWidth(), memberButton.getHeight());
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin = topMargin;
            lp.rightMargin = (int) (0.005 * activity.getDensity());
            lp.bottomMargin = bottomMargin;
            zuttorideButton2.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(stampButton.getWidth(), stampButton.getHeight());
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.topMargin = topMargin;
            topButton2.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(columnButton.getWidth(), columnButton.getHeight());
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.rightMargin = (int) (0.005 * activity.getDensity());
            lp.topMargin = (int) (0.912 * activity.getDensity());
            topButton4.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(newsButton.getWidth(), newsButton.getHeight());
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.topMargin = (int) (0.912 * activity.getDensity());
            lp.bottomMargin = (int) (110f * scale);
            topButton5.setLayoutParams(lp);
        } else {
            // The default layout takes each button's navigation type from accountData.
            topButton1.setNavigation(activity.accountData.topButtonType1, NavigationButton.NavigationType.NAVIGATION_TOP);
            topButton2.setNavigation(activity.accountData.topButtonType2, NavigationButton.NavigationType.NAVIGATION_TOP);
            topButton3.setNavigation(activity.accountData.topButtonType3, NavigationButton.NavigationType.NAVIGATION_TOP);
            topButton4.setNavigation(activity.accountData.topButtonType4, NavigationButton.NavigationType.NAVIGATION_TOP);
            topButton5.setNavigation(activity.accountData.topButtonType5, NavigationButton.NavigationType.NAVIGATION_TOP);

            // The first row is two half-width buttons, each two sixths of the width high. For
            // example, a width of 1080 gives 540 by 360 px at a top of 620 * scale.
            width = (int) (activity.getDensity() / 2);
            height = (int) ((activity.getDensity() / 6) * 2);
            topMargin = (int) (620f * scale);
            bottomMargin = customPadding2;

            lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;
            topButton1.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;
            topButton2.setLayoutParams(lp);

            // The second row is three buttons a third of the width wide. Their height comes from
            // 0.334 times the width times 0.801. For example, 1080 gives 360 and then 288 px,
            // placed 850 * scale plus about 3 dp down.
            width = (int) (activity.getDensity() * 0.334);
            height = (int) (width * 0.801);
            int margin = (int) (850f * scale);
            lp = new FrameLayout.LayoutParams((int) activity.getDensity() / 3, height);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.topMargin = margin + customPadding2 / 3;
            topButton3.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) activity.getDensity() / 3, height);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin = margin + customPadding2 / 3;
            topButton4.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams((int) activity.getDensity() / 3, height);
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.topMargin = margin + customPadding2 / 3;
            lp.bottomMargin = (int) (110f * scale);

            // The right-hand button in the second row carries the bottom margin that leaves room
            // for whatever footer covers the screen. With footerRaised that is the footer fragment
            // plus 35 dp, with footerVisible it is 50 dp, and otherwise it is the footer height or
            // 0.
            if (footerRaised) {
                int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                int footer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lp.bottomMargin = (int) activity.footerFragment.getFooterHeight() + (footer - inset);
            } else if (footerVisible) {
                int footer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lp.bottomMargin = footer;
            } else {
                if (!topAligned) {
                    lp.bottomMargin = 0;
                } else {
                    lp.bottomMargin = (int) activity.footerFragment.getFooterHeight();
                }
            }

            topButton5.setLayoutParams(lp);
        }
    }

    /**
     * Creates one NavigationButton per visible "buttonN" entry in appInfo.json, positioned by its
     * x_position and y_position ratios. The lowest button then gets a footer-aware bottom margin,
     * as layoutNavButtons does.
     */
    private void layoutButtonsFromJson() {
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);

        if (buttonTags != null && buttonTags.size() > 0) {
            buttonTags.clear();
        }

        buttonTags = new ArrayList<String>();

        try {
            int customPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            JSONObject buttonsJson = activity.appInfo.json;
            String topButtonTag = "";
            int buttonTop = Integer.MIN_VALUE;
            int buttonCount = 1;

            // Keys are read as button1, button2 and so on, until the first missing number. A gap,
            // such as button3 without button2, ends the loop. A JSONException from a malformed
            // entry also ends it, and buttons added so far stay in place.
            while (buttonsJson.has("button" + String.valueOf(buttonCount))) {
                String buttonType = buttonsJson.getJSONObject("button" + String.valueOf(buttonCount)).getString("type");
                double xPos = buttonsJson.getJSONObject("button" + String.valueOf(buttonCount)).getDouble("x_position");
                double yPos = buttonsJson.getJSONObject("button" + String.valueOf(buttonCount)).getDouble("y_position");

                // a missing top_visible counts as visible
                boolean visible = buttonsJson.getJSONObject("button" + String.valueOf(buttonCount)).isNull("top_visible");

                // visible starts true when top_visible is absent or JSON null. Only a value that
                // is present is read as a boolean.
                if (!visible) {
                    visible = buttonsJson.getJSONObject("button" + String.valueOf(buttonCount)).getBoolean("top_visible");
                }

                // A hidden entry still advances the counter, so the next key is checked and the
                // hidden entry's tag is never used.
                if (!visible) {
                    buttonCount++;
                    continue;
                }

                NavigationButton button = new NavigationButton(getActivity());
                button.setNavigation(buttonType, NavigationButton.NavigationType.NAVIGATION_TOP);
                button.setTag("button" + String.valueOf(buttonCount));

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.TOP;

                // In free style, or when neither the slideshow nor the WebView is fixed,
                // y_position scales the available height directly. topAligned and footerRaised
                // both subtract 200 * scale first.
                if ((CustomLayout.getInstance(getActivity()).getStyle() == CustomLayout.LayoutStyle.LAYOUT_STYLE_FREE) || !(layoutFixed || overlayMode)) {
                    if (footerRaised) {
                        lp.topMargin = (int) ((activity.getStartX() - 200f * scale) * yPos);
                    } else {
                        if (!topAligned) {
                            lp.topMargin = (int) (activity.getStartX() * yPos);
                        } else {
                            lp.topMargin = (int) ((activity.getStartX() - 200f * scale) * yPos);
                        }
                    }
                } else {
                    // Otherwise the top margin is measured from the content above. Slideshow plus
                    // WebView starts after both. The WebView alone starts after its area. The
                    // slideshow alone starts after the image height plus a band chosen by
                    // compactHeader and showSidebar.
                    int top = 0;

                    if (layoutFixed && overlayMode) {
                        top += (int) (620f * scale);
                        top += ((int) activity.getStartX() - (int) (200f * scale));
                        top += (int) (445f * scale * yPos);
                    } else if (!layoutFixed) {
                        top += ((int) activity.getStartX() - (int) (200f * scale));
                        top += (int) (445f * scale * yPos);
                    } else {
                        // For example, with scale 1.5 and heightRatio 1, both flags give 804 + 111
                        // = 915. A topAligned y_position of 0.5 then adds 333, for a top of 1248
                        // px.
                        if (compactHeader && showSidebar) {
                            top = (int) (536f * scale * heightRatio + 74f * scale);
                        } else if ((!compactHeader && showSidebar) || (compactHeader && !showSidebar)) {
                            top = (int) (536f * scale * heightRatio + 33f * scale);
                        } else {
                            top = (int) (536f * scale * heightRatio + 11f * scale);
                        }

                        if (topAligned) {
                            top += (int) (445f * scale * yPos);
                        } else {
                            top += (int) (645f * scale * yPos);
                        }
                    }

                    lp.topMargin = top;
                }

                // x_position scales the screen width. For example, 0.5 on a 1080 px screen gives a
                // left margin of 540 px.
                lp.leftMargin = (int) (activity.getDensity() * xPos);
                lp.bottomMargin = customPadding;
                button.setLayoutParams(lp);
                topFrame.addView(button);

                // Tracks the button with the largest top margin. Because the comparison is strict,
                // the first one listed wins a tie.
                if (buttonTop < lp.topMargin) {
                    buttonTop = lp.topMargin;
                    topButtonTag = "button" + String.valueOf(buttonCount);
                }

                buttonTags.add("button" + String.valueOf(buttonCount));
                buttonCount++;
            }

            // If no button was visible, the tag stays empty, the lookup finds nothing, and the
            // method returns without touching any margin.
            NavigationButton topButton = (NavigationButton) topFrame.findViewWithTag(topButtonTag);

            if (topButton == null) {
                return;
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topButton.getLayoutParams();

            if (footerRaised) {
                int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                int footer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lp.bottomMargin = (int) activity.footerFragment.getFooterHeight() + (footer - inset);
            } else if (footerVisible) {
                int footer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                lp.bottomMargin = footer;
            } else {
                if (!topAligned) {
                    lp.bottomMargin = 0;
                } else {
                    lp.bottomMargin = (int) activity.footerFragment.getFooterHeight();
                }
            }

            topButton.setLayoutParams(lp);
        } catch (JSONException e) {
        }
    }

    /**
     * Attaches click handlers to the buttons created for the current mode. Each handler plays
     * buttonAnimation and acts only when it ends: it logs an event or sends a message through
     * callback, carrying a URL or the tapped button.
     */
    private void bindButtonListeners() {
        if (activity.changed) {
            moveButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // buttonAnimation is one shared instance, so each tap replaces its listener.
                    // If two buttons are tapped during one animation, only the last tap's action
                    // runs when it ends.
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.lastUrl);
                            callback.onLog(tag, "move_web", bundle);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            moveButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.beaconKey);
                            callback.onLog(tag, "move_web", bundle);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            moveButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", activity.lastUrl2);
                            callback.onLog(tag, "move_web", bundle);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
        } else if (activity.isExpanded) {
            zuttorideButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clears activity.cardList before asking for member info, so that the
                            // reply fills an empty list.
                            activity.cardList.clear();
                            callback.onMessage(tag, "get_zuttoride_member_info", null);
                            callback.onLog(tag, "move_loadservice", null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            zuttorideButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            activity.cardList.clear();
                            callback.onLog(tag, "move_zuttoride_login", null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            topButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            callback.onLog(tag, "move_stamp", null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            topButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
                            callback.onLog(tag, "move_web", bundle);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
            topButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            callback.onLog(tag, "move_news", null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(buttonAnimation);
                }
            });
        } else {
            // Custom layouts have no fixed fields. Their buttons are found by the tags that
            // layoutButtonsFromJson recorded, which is why that method must run first.
            if (customLayoutEnabled) {
                ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
                FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);

                for (String buttonTag : buttonTags) {
                    NavigationButton button = (NavigationButton) topFrame.findViewWithTag(buttonTag);
                    button.setOnClickListener(buttonClickListener);
                }
            } else {
                topButton1.setOnClickListener(buttonClickListener);
                topButton2.setOnClickListener(buttonClickListener);
                topButton3.setOnClickListener(buttonClickListener);
                topButton4.setOnClickListener(buttonClickListener);
                topButton5.setOnClickListener(buttonClickListener);
            }
        }
    }

    /**
     * The shared handler for configurable buttons. When the animation ends it passes the tapped
     * NavigationButton to callback.onEvent, which reads the button's navigation type.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The final local keeps the tapped button for the listener, which runs after onClick
            // has returned.
            final NavigationButton button = (NavigationButton) v;
            buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    callback.onEvent(tag, button);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(buttonAnimation);
        }
    };

    /**
     * Connects the footer bar to the WebView: back, forward, open in another app, and reload. Each
     * handler does nothing when no WebView was created.
     */
    private void bindFooterListeners() {
        ImageButton backButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.goBack();
                }
            }
        });

        ImageButton nextButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.goForward();
                }
            }
        });

        ImageButton outButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
        outButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page is opened in an external viewer only when it has a URL.
                if (webView == null || webView.getUrl() == null) {
                    return;
                }

                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        ImageButton reloadButton = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * Drops every pending step from mainHandler. The chain stops, because each step reposts itself
     * only when it runs.
     */
    public void stopAutoScroll() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageSelected2(int position) {
        // Converts the indicator's position to a pager item by subtracting one. For example,
        // position 1 selects item 0.
        viewPager.setCurrentItem(position - 1);
    }

    /**
     * Posts one step after scrollDelay. Each step moves the pager and then calls this method
     * again, so the chain continues until stopAutoScroll clears mainHandler.
     */
    public void startAutoScroll(final ViewPager pager) {
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // Each step reinstalls pageChangeListener after moving the pager, so the indicator
                // follows the automatic page changes.
                autoScrolling = true;
                int previousPage = pager.getCurrentItem();
                cycleLength = pageCount + 1;
                // With exactly two images there is no wrap-around copy. currentPage alternates 0,
                // 1, 0, 1 and wraps as soon as it reaches 2, and every move animates over 500 ms.
                if (pageCount == 2) {
                    if (currentPage == pageCount) {
                        currentPage = 0;
                    }

                    scroller.setDuration(500);
                    pager.setCurrentItem(currentPage++, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                } else {
                    // If the user moved the pager away from the expected page (ahead of it but not
                    // on the copy, or more than one behind), the next target becomes the page
                    // after the one shown. For example, currentPage 1 while item 2 is shown gives
                    // a target of 3.
                    if ((previousPage > currentPage) && (previousPage != cycleLength - 1) || (previousPage < currentPage - 1)) {
                        currentPage = previousPage;
                        currentPage++;
                    }

                    // With three images, items are 0, 1, 2 and 3 (the copy), and cycleLength is 4.
                    // Landing on item 3 is animated. The next step jumps from 3 to item 0 with
                    // duration 0, which looks seamless because both show the same image.
                    if (previousPage == cycleLength - 1) {
                        scroller.setDuration(0);
                    } else {
                        scroller.setDuration(500);
                    }

                    pager.setCurrentItem(currentPage, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                    currentPage++;

                    // After the copy is targeted, currentPage wraps to 0. The next step then uses
                    // the 550 ms first delay and the zero-length jump.
                    if (currentPage >= cycleLength) {
                        scroller.setDuration(0);
                        currentPage = 0;
                    }
                }

                startAutoScroll(pager);
            }
        };

        // The delay is 550 ms at the start of a cycle. Between other steps it is
        // activity.currentTab milliseconds.
        scrollDelay = currentPage == 0 ? 550 : activity.currentTab;
        mainHandler.postDelayed(autoScrollTask, scrollDelay);
    }

    /**
     * Adds members=<seven-digit user id> when the URL contains any of the three member paths from
     * accountData, and sets membersAppended. It changes url in place.
     */
    public void appendMembersParam() {
        memberPathFirst = activity.accountData.getMemberPathFirst();
        memberPathSecond = activity.accountData.getMemberPathSecond();
        memberPathThird = activity.accountData.getMemberPathThird();

        if (url.contains(memberPathFirst) || url.contains(memberPathSecond) || url.contains(memberPathThird)) {
            membersAppended = true;
            String number = String.format("%1$07d", Integer.valueOf(activity.userInfo.getUserId()));

            // With an existing query the parameter is joined with &, and without one it starts the
            // query with ?. For example, id 7 turns /shop into /shop?members=0000007.
            if (url.contains("?") && !url.contains("&members")) {
                url += "&members=" + number;
            } else if (!url.contains("?") && !url.contains("?members")) {
                url += "?members=" + number;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Caches the activity, resources and scale, sets up the navigation icons from the arguments,
     * and copies every layout flag and ratio. applyLayout, which runs later, reads only these
     * fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "TopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        screenWidth = activity.getDensity();
        scale = activity.getEndY() * activity.getEndX();

        if (activity != null) {
            activity.backgrounded = false;
            activity.clearPending();
            Bundle bundle = getArguments();
            activity.callAttempts = 0;

            // The icon ids come from the fragment arguments and are kept in leftNavigation and
            // rightNavigation, which onResume reads again.
            if (activity.navigationFragment != null) {
                leftNavigation = bundle.getInt("LEFT_NAVIGATION");
                activity.navigationFragment.setLeftIcon(leftNavigation);
                activity.navigationFragment.setLeftClickListener(leftNavigation);
                rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
                activity.navigationFragment.setRightIcon(rightNavigation);
                activity.navigationFragment.setRightClickListener(rightNavigation);
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(true);
            }

            // These three flags are copied from activity fields as they stand. Their effects are
            // described at the field declarations.
            menuVisible = activity.isNetworkAvailable;
            hideNavigation = activity.isTokenValid;
            topAligned = activity.isLocationEnabled;

            // The overrides only turn flags on. topAlignedOverride forces the top-aligned
            // measurement and lifts the footer bar.
            if (activity.accountData.topAlignedOverride) {
                topAligned = true;
                footerRaised = true;
            }

            if (activity.accountData.footerOverride) {
                footerVisible = true;
            }

            // With a custom layout, every ratio is replaced from appInfo. Without one,
            // hideNavigation hides the slideshow and buttons, which leaves the WebView as the
            // content.
            customLayoutEnabled = activity.appInfo.loaded;

            if (customLayoutEnabled) {
                layoutFixed = activity.appInfo.imageVisible;
                overlayMode = activity.appInfo.webviewVisible;
                showNavButtons = activity.appInfo.buttonVisible;
                widthRatio = activity.appInfo.imageWidth;
                heightRatio = activity.appInfo.imageHeight;
                leftRatio = activity.appInfo.imageX;
                topRatio = activity.appInfo.imageY;
                compactHeader = activity.appInfo.textVisible;
                showSidebar = activity.appInfo.ctrlVisible;

                contentWidthRatio = activity.appInfo.webviewWidth;
                contentHeightRatio = activity.appInfo.webviewHeight;
                leftOffsetRatio = activity.appInfo.webviewX;
                topOffsetRatio = activity.appInfo.webviewY;
            } else if (hideNavigation) {
                layoutFixed = false;
                showNavButtons = false;
            }
        }
    }

    /**
     * Returns the same rootLayout each time the view is recreated. It detaches the layout from its
     * old parent first, because a view cannot be added to a second parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();

            if (parent != null) {
                parent.removeView(rootLayout);
            }
        } else {
            // Inflation, the animation load and the layout thread happen only on the first
            // creation without saved state. A restore with saved state and no layout returns null.
            if (savedInstanceState == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);
                buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
                // The thread only posts work to the main looper. applyLayout therefore runs in a
                // later message, after onCreateView has returned the inflated layout.
                new Thread(this).start();
            }
        }

        return rootLayout;
    }

    /**
     * Stops and destroys the WebView, and detaches its clients, before the fragment is destroyed.
     * The null keeps later footer taps and reloadHome from touching a destroyed view.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
        RootActivityImpl.callQueueDone = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.exitOnBack = false;
    }

    /**
     * Stopping here keeps slide steps from running while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
    }

    /**
     * Each time the fragment becomes visible, it scrolls back to the top, resets activity state,
     * restores the navigation icons and header, and picks which footer to show. It then reloads
     * the home URL and restarts auto-scroll if it was ever started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            activity.backgrounded = false;
            activity.clearPending();
            activity.sendFavorites();
            activity.exitOnBack = true;
            activity.callAttempts = 0;

            if (activity.navigationFragment != null) {
                // A non-negative id sets the icon and listener for side 0 (left) or 1 (right). A
                // negative id falls back to icon 0.
                if (leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }

                if (rightNavigation >= 0) {
                    // When the display_button_right_navigation resource is "0", the right side
                    // uses the fixed id 4 instead of the configured one.
                    if (resources.getString(R.string.display_button_right_navigation).equals("0")) {
                        activity.navigationFragment.setRightIcon(4);
                        activity.navigationFragment.setRightClickListener(4);
                    } else {
                        activity.navigationFragment.setNavIcon(rightNavigation, 1);
                        activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                    }
                } else {
                    activity.navigationFragment.setRightIcon(0);
                    activity.navigationFragment.setRightClickListener(0);
                }

                activity.setHeaderVisible(menuVisible);
            }

            if (activity.footerFragment != null) {
                // When the fragment shows its own footer bar, the activity's footer is hidden.
                // Otherwise the activity footer shows the HOME message, and it is visible only
                // when topAligned is set.
                if (footerVisible) {
                    activity.setFooterVisible(false);
                } else {
                    activity.showFooterMessage("HOME,", (NavigationButton) null);
                    activity.setFooterVisible(topAligned);
                }
            }
        }

        // The home URL is reloaded on every resume. The contains checks in loadHomeUrl keep the
        // members parameter from being appended twice.
        if (webView != null) {
            loadHomeUrl();
        }

        // Restarting after stopAutoScroll keeps only one chain running. It resumes from the
        // current currentPage.
        if (autoScrollTask != null) {
            stopAutoScroll();
            startAutoScroll(viewPager);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the thread started in onCreateView. It only builds a main-looper Handler and posts
     * the layout and footer setup, because views must be changed on the main thread.
     */
    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyLayout();
                    bindFooterListeners();
                    activity.showLoading(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_top));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether a package is installed. getApplicationInfo throws NameNotFoundException for
     * a missing package, which leaves appinfo null and returns false.
     */
    public boolean isAppInstalled(String packageName) {
        final PackageManager pm = activity.getPackageManager();
        ApplicationInfo appinfo = null;

        try {
            appinfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return (appinfo != null);
    }

    /**
     * Reloads the home page from the URL saved before any members parameter was added. loadHomeUrl
     * then adds the parameter again for the current user. Nothing happens without a WebView.
     */
    public void reloadHome() {
        if (webView == null) {
            return;
        }

        if (originalUrl != null) {
            url = originalUrl;
        }

        loadHomeUrl();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Receives the picture chosen from the upload image's picker. Request code 1 is the only case.
     * A null intent, which is what a canceled pick usually returns, leaves the image and the
     * stored URI unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data == null) {
                    return;
                }

                // ****** 選択された写真を取得
                Uri uri = data.getData();

                try {
                    // On API 19 and later, a persistable grant is taken when the picker offers
                    // one. The saved URI then stays readable after a restart, when
                    // setupUploadImage loads it again.
                    if (Build.VERSION.SDK_INT >= 19 && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                        getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    Bitmap b = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    uploadImageView.setImageBitmap(b);

                    // The URI is stored only after the bitmap loads. A failed read is printed and
                    // leaves the previous picture and URI in place.
                    AppPreferences.getInstance(getActivity()).setImageUpload(uri.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
