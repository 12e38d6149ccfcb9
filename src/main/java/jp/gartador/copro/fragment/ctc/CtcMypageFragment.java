/*
 * Shows a member page that switches between a login form and a member information panel, built
 * mostly in code on top of an inflated layout. User actions go to a CtcManager, and its answers
 * come back through one callback object. When the view is created, a worker thread posts back to
 * the main thread, which checks the login state and builds either the login form or the info
 * panel. The other panel is built lazily when a login or registration result needs it, and it
 * slides in under a guard held in a shared field. A successful login triggers a status fetch,
 * whose JSON fills the name, point, count and amount views and is handed to two history dialogs.
 * The page is left through callback.onLog with "move_home" or "move_web" events, and registration
 * mode (taken from the arguments) changes the navigation icons, adds a skip button and sends a
 * successful login home.
 */
package jp.gartador.copro.fragment.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the Runnable started from onCreateView and as the listener for link taps in the
 * explanatory texts. Most view references below stay null until the matching build method runs,
 * and null checks on them decide whether a panel still needs building.
 */
@SuppressLint("ValidFragment")
public class CtcMypageFragment extends AbstractCommonFragment implements Runnable, LinkTouchMovementMethod.OnUrlClickListener {

    /**
     * Set from the isRegist argument in onCreate. When true, a successful login goes straight
     * home, the login form gets a skip button, and onResume picks the alternative left and right
     * navigation icons.
     */
    private boolean registrationMode = false;

    private RootActivityImpl activity;
    /**
     * Created in onCreate with presenterCallback, so every login, register, status and card lookup
     * answer lands in the callback object below.
     */
    private CtcManager loginPresenter;

    DisplayMetrics displayMetrics;

    // UI
    private LinearLayout rootView;

    /**
     * Two stacked containers from the inflated layout; the slide animations swap which one is
     * visible.
     */
    private RelativeLayout loginView, infoView;
    /**
     * Code-built widgets are appended to these inner layouts, never to the outer containers
     * directly.
     */
    private LinearLayout loginLayout, infoLayout;

    /**
     * Created by buildInfoView and createPointPanel and written by updateMemberInfo; amountView
     * also serves as the marker that the info panel has been built.
     */
    private TextView memberNameView, pointView, countView , amountView;
    /**
     * idInput and passwordInput come from createLoginForm, and a non-null idInput tells
     * onRegisterResult that the login form already exists; cardNumberInput comes from
     * buildInfoView.
     */
    private EditText idInput, passwordInput, cardNumberInput;
    /**
     * Created lazily by createDetailDialog the first time the embedded link in the fourth login
     * explanation is tapped.
     */
    private CtcMypageDialog detailDialog;
    /**
     * Both use the same dialog class, told apart by the DialogType argument (0 for use, 1 for
     * delivery), and both are fed the same status JSON.
     */
    private CtcHistoryDialog useDialog, deliveryDialog;

    /**
     * Taken from the host activity in onCreate and used for every string lookup and dp conversion
     * below.
     */
    private Resources resources;
    /**
     * Non-null only while a slide-in runs. The login and register handlers return early when it is
     * set, so a second result cannot start an overlapping animation; onAnimationEnd clears it.
     */
    private Animation slideAnimation = null;

    /**
     * Receives every result from loginPresenter. A result that starts with the STATUS_CODE: prefix
     * is treated as a non-success answer: the login, status and card lookup handlers ignore it,
     * while the register handler uses it to bring up the login form.
     */
    private CtcManager.CtcCallback presenterCallback = new CtcManager.CtcCallback() {
        @Override
        public void onLoginResult(String result) {
            // Only a result without the prefix counts as a login; a prefixed result leaves the
            // screen unchanged.
            if (!result.startsWith("STATUS_CODE:")) {
                // ログイン
                if (registrationMode) {
                    // Posted to the main looper because the host call touches the UI. In
                    // registration mode the user is sent home and the info panel is never built.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLog(tag, "move_home", null);
                        }
                    });
                    return;
                }

                // Drops this result if a slide is already running, so the panel cannot be animated
                // twice at once.
                if (slideAnimation != null) {
                    return;
                }

                // Hidden first so the panel does not appear in its final place before the
                // animation starts.
                infoView.setVisibility(View.INVISIBLE);

                // amountView is only assigned inside createPointPanel, so null means buildInfoView
                // has not run yet, as when the page opened logged out.
                if (amountView == null) {
                    buildInfoView();
                }

                // The slide runs on infoView, which enters over the login view.
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is swapped only once the animation ends, so both panels stay
                        // in place while it plays.
                        infoView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.INVISIBLE);

                        // Cleared before fetchStatus so that later results are no longer blocked
                        // by the guard; the status answer arrives in onStatusResult.
                        slideAnimation = null;
                        loginPresenter.fetchStatus();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Starting the animation also makes infoView draw again during the slide even
                // though it was set invisible above.
                infoView.startAnimation(slideAnimation);
            }
        }

        @Override
        public void onRegisterResult(String result) {
            // Unlike the login handler, here the prefixed result is the one that brings up the
            // login form; any other result goes straight to a status fetch.
            if (result.startsWith("STATUS_CODE:")) {
                if (slideAnimation != null) {
                    return;
                }

                loginView.setVisibility(View.INVISIBLE);

                // idInput is only set by createLoginForm, so null means the login form has not
                // been built yet, as when the page opened logged in.
                if (idInput == null) {
                    buildLoginView();
                }

                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Mirrors the login slide in reverse: loginView enters and infoView is
                        // hidden only at the end, and no fetch follows.
                        loginView.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.INVISIBLE);

                        slideAnimation = null;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                loginView.startAnimation(slideAnimation);
                return;
            }

            // Without the prefix, the member status is requested and answered in onStatusResult.
            loginPresenter.fetchStatus();
        }

        @Override
        public void onStatusResult(String result) {
            // A prefixed answer leaves the previous values and dialog contents in place.
            if (result.startsWith("STATUS_CODE:")) {
                return;
            }

            // Fills the name, point, count and amount views from the same JSON that the two
            // dialogs parse below.
            updateMemberInfo(result);

            // Created here if neither button has created the dialog yet, so both dialogs already
            // hold data when first shown.
            if (useDialog == null) {
                createUseDialog();
            }
            useDialog.parseJson(result);

            if (deliveryDialog == null) {
                createDeliveryDialog();
            }
            deliveryDialog.parseJson(result);
        }

        @Override
        public void onUserInfoResult(String result) {
        }

        @Override
        public void onHistoryResult(String result) {
        }

        @Override
        public void onCardLookupResult(String result) {
            // A prefixed answer means there is no page to open.
            if (result.startsWith("STATUS_CODE:")) {
                return;
            }

            // The whole result string is used as the destination URL. It is sent to the host
            // through callback.onLog with ACCESS and OPENWEB set to "1".
            Bundle param = new Bundle();
            param.putString("MOVE_URL", result );
            param.putString("ACCESS", "1");

            param.putString("OPENWEB", "1");

            callback.onLog(tag, "move_web", param);
        }
    };


    /*********** Initialization ***********/
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // tag identifies this fragment in every callback.onLog call made below.
        this.tag = "RegistrationFragment";
        // The host must be a RootActivityImpl; its navigation, footer, loading indicator, image
        // scale and appId are used throughout.
        this.activity = (RootActivityImpl) getActivity();
        this.resources = activity.getResources();

        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        // The presenter is given the callback object above, which is the only path results take
        // back into this fragment.
        loginPresenter = new CtcManager(getActivity(), presenterCallback);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle. isRegist itself is optional and leaves registrationMode false when
        // absent.
        Bundle args = getArguments();
        if (args.containsKey("isRegist")) {
            registrationMode = args.getBoolean("isRegist");
        }
    }

    /**
     * Returns the same root view across view recreation. An existing rootView is detached from its
     * old parent before being returned, because a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Inflates and starts the build only on a fresh start. When state is being restored
            // and no root exists, nothing is inflated and null is returned.
            if (savedInstanceState == null) {
                rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_mypage, null);
                // The same background colour is set on the root and on both inner layouts, so the
                // gaps between code-built widgets match.
                rootView.setBackgroundColor(Color.rgb(0xf8, 0xf1, 0xe6));

                loginView = (RelativeLayout) rootView.findViewById(R.id.ctcLoginView);
                infoView = (RelativeLayout) rootView.findViewById(R.id.ctcInfoView);

                loginLayout = (LinearLayout)rootView.findViewById(R.id.ctcLoginLayout);
                infoLayout = (LinearLayout)rootView.findViewById(R.id.ctcInfoLayout);
                loginLayout.setBackgroundColor(Color.rgb(0xf8, 0xf1, 0xe6));
                infoLayout.setBackgroundColor(Color.rgb(0xf8, 0xf1, 0xe6));

                // Runs run() on a worker thread, which posts the actual view building back to the
                // main thread. The panels are therefore added only after this method has returned
                // rootView.
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the root reference means a later onCreateView would inflate afresh; System.gc()
        // below only requests a collection.
        if ( rootView != null ) {
            rootView = null;
        }

        System.gc();

        // fragmentの終了時処理
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resets the host's shared navigation bar and footer each time this page becomes visible,
        // and re-registers the device when already logged in.
        super.onResume();

        if (activity != null) {
            // Clears whatever the host had pending before this page sets up its navigation.
            activity.clearPending();

            if (activity.navigationFragment != null) {
                // leftNavigation and rightNavigation come from the base class. A value of zero or
                // more overrides the defaults, and a negative value picks the default icon for the
                // current mode.
                if (leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    if (registrationMode) {
                        activity.navigationFragment.setLeftIcon( 3 );
                        activity.navigationFragment.setLeftClickListener( 3 );
                    } else {
                        activity.navigationFragment.setLeftIcon( 0 );
                        activity.navigationFragment.setLeftClickListener( 0 );
                    }
                }
                if (rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);

                } else {
                    if (registrationMode) {
                        activity.navigationFragment.setRightIcon( 4 );
                        activity.navigationFragment.setRightClickListener( 4 );
                    } else {
                        activity.navigationFragment.setRightIcon( 2 );
                        activity.navigationFragment.setRightClickListener( 2 );
                    }
                }
            }

            // Whenever the host has a footer, it is hidden for this page.
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        // Runs on every resume, not just the first, as long as loginPresenter reports a login.
        if (loginPresenter != null && loginPresenter.isLoggedIn()) {
            loginPresenter.registerDevice();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // Body of the worker thread from onCreateView. It only hands work to the main looper,
        // since views can be built only there. Any exception while posting is swallowed, and the
        // loading indicator then stays as it was.
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAppropriateView();
                    activity.showLoading(false);
                }
            });
        } catch(Exception e) {
        }
    }



    /*********** Create View ***********/
    private void buildLoginView() {
        // Fills loginLayout with, in order: the title, the login form box, four explanation texts,
        // the register button and, in registration mode only, the skip button. It appends without
        // clearing, so each call adds another full set.
        String title = resources.getString(R.string.ctc_mypage_login_title);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleTextView.setTextColor(Color.rgb(0x92, 0x73, 0x4a));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleTextView.setText(title);

        // applyDimension converts dp to pixels for this screen: at density 2.0, 20dp gives 40 px
        // and 10dp gives 20 px, and the int cast drops any fraction.
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        titleTextView.setLayoutParams(params);
        loginLayout.addView(titleTextView);

        // login box
        LinearLayout loginBox = createLoginForm();
        // The box returned by createLoginForm also assigns idInput and passwordInput as a side
        // effect.
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        boxParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBox.setLayoutParams(boxParams);
        loginLayout.addView(loginBox);

        // explain
        String explain1 = resources.getString(R.string.ctc_mypage_login_explain1);
        TextView explain1TextView = new TextView(getActivity());
        explain1TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // setLineSpacing(add, mult) makes each line the normal height times 0.4 plus the text size
        // in pixels. With 10dp text at density 2.0, that is 0.4 of the normal line plus 20 px.
        explain1TextView.setLineSpacing(explain1TextView.getTextSize(), 0.4f);
        explain1TextView.setTextColor(Color.rgb(0x22,0x22,0x22));
        explain1TextView.setTypeface(Typeface.DEFAULT);
        explain1TextView.setText(explain1);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
        // Shared by all four explanation texts as both the left and right margin.
        int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explain1Params.topMargin = topMargin;
        explain1Params.leftMargin = leftMargin;
        explain1Params.rightMargin = leftMargin;
        explain1TextView.setLayoutParams(explain1Params);
        loginLayout.addView(explain1TextView);

        String explain2 = resources.getString(R.string.ctc_mypage_login_explain2);
        TextView explain2TextView = new TextView(getActivity());
        explain2TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // Line spacing is taken from the first explanation's text size; all four texts use 10dp,
        // so the value is the same.
        explain2TextView.setLineSpacing(explain1TextView.getTextSize(), 0.4f);
        explain2TextView.setTextColor(Color.rgb(0x22,0x22,0x22));
        explain2TextView.setTypeface(Typeface.DEFAULT);
        explain2TextView.setText(explain2);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explain2Params.topMargin = topMargin;
        explain2Params.leftMargin = leftMargin;
        explain2Params.rightMargin = leftMargin;
        explain2TextView.setLayoutParams(explain2Params);
        loginLayout.addView(explain2TextView);

        String explain3 = resources.getString(R.string.ctc_mypage_login_explain3);
        TextView explain3TextView = new TextView(getActivity());
        explain3TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        explain3TextView.setLineSpacing(explain1TextView.getTextSize(), 0.4f);
        explain3TextView.setTextColor(Color.rgb(0x22,0x22,0x22));
        explain3TextView.setTypeface(Typeface.DEFAULT);
        explain3TextView.setText(explain3);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explain3Params.topMargin = topMargin;
        explain3Params.leftMargin = leftMargin;
        explain3Params.rightMargin = leftMargin;
        explain3TextView.setLayoutParams(explain3Params);
        loginLayout.addView(explain3TextView);

        // The link text from resources is searched for inside the fourth explanation and wrapped
        // in an anchor whose href is the literal OpenDialog, which onUrlClick checks for. For "See
        // terms here" with link text "terms", the result is "See <a href="OpenDialog">terms</a>
        // here". replace wraps every occurrence, and if the link text is absent the explanation
        // stays plain.
        String explain4Url = resources.getString(R.string.ctc_mypage_login_explain4_link);
        String replaceFrom = explain4Url;
        String replaceTo = "<a href=\"" + "OpenDialog" + "\">" + explain4Url + "</a>";

        String explain4 = resources.getString(R.string.ctc_mypage_login_explain4);
        explain4 = explain4.replace(replaceFrom, replaceTo);

        Spanned spanned = null;
        // From Android N on, the two-argument fromHtml is used in legacy mode; older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(explain4, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(explain4);
        }

        TextView explain4TextView = new TextView(getActivity());
        explain4TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        explain4TextView.setLineSpacing(explain1TextView.getTextSize(), 0.4f);
        explain4TextView.setTextColor(Color.rgb(0x22,0x22,0x22));
        explain4TextView.setLinkTextColor(Color.rgb(0x39,0xaa,0xe7));
        explain4TextView.setTypeface(Typeface.DEFAULT);
        explain4TextView.setText(spanned);

        // The result of getInstance() is cast to LinkTouchMovementMethod, so it must return that
        // type. The same setup is repeated in createLoginForm, and taps on any link reach
        // onUrlClick.
        LinkTouchMovementMethod linkTouchMovementMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        linkTouchMovementMethod.setOnUrlClickListener(this);
        explain4TextView.setMovementMethod(linkTouchMovementMethod);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain4Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explain4Params.topMargin = topMargin;
        explain4Params.leftMargin = leftMargin;
        explain4Params.rightMargin = leftMargin;
        explain4TextView.setLayoutParams(explain4Params);
        loginLayout.addView(explain4TextView);

        // regist button
        Bitmap registBtnBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/login_btn_new.png").getAbsolutePath());
        // Button images are decoded from local files under AppPreferences' common path, not from
        // app resources. They are resized by the host's image scale when it differs from 1.0, so a
        // 200 x 60 image at scale 1.5 becomes 300 x 90. The decoded bitmap is dereferenced here,
        // so the file must exist and decode.
        if ( activity.getImageScale() != 1.0f ) {
            registBtnBitmap = AppUtils.scaleBitmap( registBtnBitmap, registBtnBitmap.getWidth()*activity.getImageScale(), registBtnBitmap.getHeight()*activity.getImageScale());
        }
        // The button has no text; its look comes entirely from the bitmap, which with WRAP_CONTENT
        // also sets its size.
        Drawable registDrawable = new BitmapDrawable(getResources(), registBtnBitmap);
        Button registBtn = new Button(getActivity());
        registBtn.setBackground(registDrawable);
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration page address comes from AppConfig and is opened through the
                // host as a move_web event. Unlike the card lookup, OPENWEB is not set.
                String url = AppConfig.getInstance().getCtcEfiendsRegist();

                Bundle param = new Bundle();
                param.putString("MOVE_URL", url );
                param.putString("ACCESS", "1");

                callback.onLog(tag, "move_web", param);
            }
        });

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams registParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registParams.topMargin = topMargin;
        registParams.gravity = Gravity.CENTER_HORIZONTAL;
        registBtn.setLayoutParams(registParams);
        loginLayout.addView(registBtn);

        // skip btn
        if (registrationMode) {
            // Uses the same file-based loading and scaling as the register button.
            Bitmap skipBtnBitmap = BitmapFactory.decodeFile(
                    new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/login_btn_skip.png").getAbsolutePath());
            if ( activity.getImageScale() != 1.0f ) {
                skipBtnBitmap = AppUtils.scaleBitmap( skipBtnBitmap, skipBtnBitmap.getWidth()*activity.getImageScale(), skipBtnBitmap.getHeight()*activity.getImageScale());
            }
            Drawable skipDrawable = new BitmapDrawable(getResources(), skipBtnBitmap);
            Button skipBtn = new Button(getActivity());
            skipBtn.setBackground(skipDrawable);
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // skip実行
                    callback.onLog(tag, "move_home", null);
                }
            });

            // bottomMargin (10dp) is applied as the top margin and topMargin (22dp) as the bottom
            // margin, giving the skip button 10dp above it and 22dp below.
            bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
            LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skipParams.topMargin = bottomMargin;
            skipParams.bottomMargin = topMargin;
            skipParams.gravity = Gravity.CENTER_HORIZONTAL;
            skipBtn.setLayoutParams(skipParams);
            loginLayout.addView(skipBtn);
        }
    }

    /**
     * Reads memberName and point from the top level and count and amount from the first element of
     * the store array. org.json's getString and getJSONArray throw JSONException for a missing
     * key, and getJSONObject(0) throws on an empty array. The catch then returns, so views set
     * before the failure keep their new values and the rest keep their old ones.
     */
    private void updateMemberInfo(String result) {
        try {
            JSONObject root = new JSONObject(result);
            String memberName = (root.getString("memberName") != null) ? root.getString("memberName") : "";
            memberNameView.setText(memberName);

            String point = (root.getString("point") != null) ? root.getString("point") : "";
            // point must be decimal integer text. %,d adds grouping separators for the default
            // locale, so "12345" shows as "12,345" in an English locale.
            pointView.setText(String.format("%,d", Integer.valueOf(point)));

            JSONArray todayStore = root.getJSONArray("store");
            if (todayStore == null) return;

            // Only the first store entry is shown; count and amount follow the same integer-text
            // and grouping rule as point.
            JSONObject todayJson = todayStore.getJSONObject(0);
            if (todayJson != null) {
                String count = (todayJson.getString("count") != null) ? todayJson.getString("count") : "0";
                String amount = (todayJson.getString("amount") != null) ? todayJson.getString("amount") : "0";

                countView.setText(String.format("%,d", Integer.valueOf(count)));
                amountView.setText(String.format("%,d", Integer.valueOf(amount)));
            }
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Builds the white login box: a row with a label column and an input column, then the login
     * button and the forgot-password link. As a side effect it assigns idInput and passwordInput,
     * which the login button reads.
     */
    private LinearLayout createLoginForm() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        Bitmap loginBoxBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/login_box_white.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            loginBoxBitmap = AppUtils.scaleBitmap( loginBoxBitmap, loginBoxBitmap.getWidth()*activity.getImageScale(), loginBoxBitmap.getHeight()*activity.getImageScale());
        }
        Drawable loginBoxInputDrawable = new BitmapDrawable(getResources(), loginBoxBitmap);
        layout.setBackground(loginBoxInputDrawable);

        // input
        Bitmap inputBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_input.png").getAbsolutePath());
        // inputBitmap is the background of both fields and also sets their size. Its height is
        // reused for the label rows so that each label lines up with its field.
        if (activity.getImageScale() != 1.0f) {
            inputBitmap = AppUtils.scaleBitmap(inputBitmap, inputBitmap.getWidth() * activity.getImageScale(), inputBitmap.getHeight() * activity.getImageScale());
        }

        LinearLayout labelLayer = new LinearLayout(getActivity());
        labelLayer.setOrientation(LinearLayout.VERTICAL);

            // login id label
            String loginId = resources.getString(R.string.ctc_mypage_members_title);
            TextView idTextView = new TextView(getActivity());
            idTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            idTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            idTextView.setTypeface(Typeface.DEFAULT);
            idTextView.setGravity(Gravity.CENTER_VERTICAL);
            idTextView.setText(loginId);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
            int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
            // The label's height equals the input image height and its 20dp top margin equals the
            // id field's margin, so the vertically centred label sits level with the field beside
            // it.
            LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, inputBitmap.getHeight());
            idParams.topMargin = topMargin;
            idParams.leftMargin = leftMargin;
            idTextView.setLayoutParams(idParams);
            labelLayer.addView(idTextView);

            // password label
            String password = resources.getString(R.string.ctc_mypage_password_title);
            TextView pwTextView = new TextView(getActivity());
            pwTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            pwTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            pwTextView.setTypeface(Typeface.DEFAULT);
            pwTextView.setGravity(Gravity.CENTER_VERTICAL);
            pwTextView.setText(password);
            // The 10dp here mirrors the password field's top margin below, keeping the second
            // label level with its field.
            topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
            LinearLayout.LayoutParams pwParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, inputBitmap.getHeight());
            pwParams.topMargin = topMargin;
            pwParams.leftMargin = leftMargin;
            pwTextView.setLayoutParams(pwParams);
            labelLayer.addView(pwTextView);

        int inputPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, resources.getDisplayMetrics());
        Drawable inputDrawable = new BitmapDrawable(getResources(), inputBitmap);

        LinearLayout inputLayer = new LinearLayout(getActivity());
        inputLayer.setOrientation(LinearLayout.VERTICAL);

        idInput = new EditText(getActivity());
        // Only a numeric keyboard is offered for the id.
        idInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        idInput.setGravity(Gravity.CENTER_VERTICAL);
        idInput.setBackground(inputDrawable);
        // Padding is given in raw pixels, not dp, so the text inset looks smaller on denser
        // screens.
        idInput.setPadding(20, 0, 0, 0);
        inputLayer.addView(idInput);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int spaceMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        // Both fields take exactly the scaled input image's width and height.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(inputBitmap.getWidth(), inputBitmap.getHeight());
        inputParams.topMargin = topMargin;
        inputParams.leftMargin = spaceMargin;
        inputParams.rightMargin = rightMargin;
        idInput.setLayoutParams(inputParams);

        // A separate BitmapDrawable over the same bitmap, so the two fields do not share one
        // drawable object.
        Drawable pwDrawable = new BitmapDrawable(getResources(), inputBitmap);
        passwordInput = new EditText(getActivity());
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setBackground(pwDrawable);
        passwordInput.setPadding(10, 0, 0, 0);
        // Combines the text class with the password variation so typed characters are masked.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        inputParams = new LinearLayout.LayoutParams(inputBitmap.getWidth(), inputBitmap.getHeight());
        inputParams.topMargin = topMargin;
        inputParams.leftMargin = spaceMargin;
        inputParams.rightMargin = rightMargin;
        passwordInput.setLayoutParams(inputParams);
        inputLayer.addView(passwordInput);


        // Labels sit on the left and fields on the right; the matching heights and margins above
        // keep the two columns in step.
        LinearLayout inputBoxLayout = new LinearLayout(getActivity());
        inputBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputBoxLayout.addView(labelLayer);
        inputBoxLayout.addView(inputLayer);
        layout.addView(inputBoxLayout);

        //login button
        Bitmap loginBtnBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/login_btn_login.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            loginBtnBitmap = AppUtils.scaleBitmap( loginBtnBitmap, loginBtnBitmap.getWidth()*activity.getImageScale(), loginBtnBitmap.getHeight()*activity.getImageScale());
        }
        Drawable loginDrawable = new BitmapDrawable(getResources(), loginBtnBitmap);
        Button loginBtn = new Button(getActivity());
        loginBtn.setBackground(loginDrawable);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is in the fields, empty included, goes to login; the answer arrives in
                // onLoginResult.
                String id = AppUtils.readText(idInput);
                String pass = AppUtils.readText(passwordInput);
                loginPresenter.login(id, pass);
            }
        });

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginParams.topMargin = topMargin;
        loginParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBtn.setLayoutParams(loginParams);
        layout.addView(loginBtn);

        // link
        String url = AppConfig.getInstance().getCtcForgetPassword();
        // Here the whole title is the link text, so the replace below turns the title into a
        // single anchor pointing at the forgot-password URL from AppConfig.
        String title = resources.getString(R.string.ctc_mypage_password_link);
        String replaceFrom = title;
        String replaceTo = "<a href=\"" + url + "\">" + title + "</a>";

        // Replacing the title inside itself yields just the anchor string.
        String link = title.replace(replaceFrom, replaceTo);

        Spanned spanned  = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(link, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(link);
        }

        TextView linkTextView = new TextView(getActivity());
        linkTextView.setLinkTextColor(Color.rgb(0x39,0xaa,0xe7));
        linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        linkTextView.setLineSpacing(linkTextView.getTextSize(), 0.4f);
        linkTextView.setTypeface(Typeface.DEFAULT);
        linkTextView.setText(spanned);

        // Taps on this link also reach onUrlClick, which opens the forgot-password page through
        // the host.
        LinkTouchMovementMethod linkTouchMovementMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
        linkTouchMovementMethod.setOnUrlClickListener(this);
        linkTextView.setMovementMethod(linkTouchMovementMethod);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams linkTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkTextViewParams.topMargin = topMargin;
        linkTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        linkTextView.setLayoutParams(linkTextViewParams);
        layout.addView(linkTextView);

        return layout;
    }

    /**
     * Appends the logged-in panel to infoLayout: the member name row, the point panel, an info
     * title and text, a card number field prefilled from preferences, and the card button. It
     * assigns memberNameView and, through createPointPanel, pointView, countView and amountView.
     * The lint suppression covers the literal view ids passed to setId.
     */
    @SuppressLint("ResourceType")
    private void buildInfoView() {
        int topMargin = 0;
        int leftMargin = 0;
        int bottomMargin = 0;
        int rightMargin = 0;

        // member
        RelativeLayout memberLayout = new RelativeLayout(getActivity());

        String memberTitle = resources.getString(R.string.ctc_mypage_login_title);
        memberNameView = new TextView(getActivity());
        // The literal id lets the suffix text below be placed RIGHT_OF this view; ids only need to
        // be unique within memberLayout.
        memberNameView.setId(100);
        memberNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        memberNameView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
        memberNameView.setTypeface(Typeface.DEFAULT);
        // Shows placeholder text until updateMemberInfo writes the real name.
        memberNameView.setText(memberTitle);
        memberLayout.addView(memberNameView);

            TextView honorificTextView = new TextView(getActivity());
            honorificTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            honorificTextView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
            honorificTextView.setTypeface(Typeface.DEFAULT);
            honorificTextView.setGravity(Gravity.LEFT|Gravity.BOTTOM);
            // Fixed suffix text shown after the name, at a smaller size and aligned to the bottom.
            honorificTextView.setText("さま");

            RelativeLayout.LayoutParams honorificParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            honorificParams.addRule(RelativeLayout.RIGHT_OF, memberNameView.getId());
            topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
            // The suffix's top margin is a fifth of the name's text size in pixels. For example,
            // 12dp at density 3.0 is 36 px, giving 7 px, which moves the smaller suffix down
            // toward the name's baseline.
            honorificParams.topMargin = (int)(memberNameView.getTextSize() * 0.2);
            honorificParams.leftMargin = leftMargin;
            honorificTextView.setLayoutParams(honorificParams);
            memberLayout.addView(honorificTextView);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams info_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        info_layout_params.gravity = Gravity.TOP|Gravity.LEFT;
        info_layout_params.topMargin = topMargin;
        info_layout_params.leftMargin = leftMargin;
        memberLayout.setLayoutParams(info_layout_params);
        infoLayout.addView(memberLayout);


        // panel
        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, resources.getDisplayMetrics());
        LinearLayout pointLayout = createPointPanel();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The panel's top margin is 23dp minus the name's text size in pixels: at density 2.0 that
        // is 46 − 24 = 22 px.
        params.topMargin = topMargin - (int)memberNameView.getTextSize();
        pointLayout.setLayoutParams(params);
        infoLayout.addView(pointLayout);


        // info title
        String title = resources.getString(R.string.ctc_mypage_info_title);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleTextView.setTextColor(Color.rgb(0x92, 0x73, 0x4a));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setLineSpacing(titleTextView.getTextSize(), 0.4f);
        titleTextView.setText(title);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = topMargin;
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleTextView.setLayoutParams(titleParams);
        infoLayout.addView(titleTextView);

        String explain = resources.getString(R.string.ctc_mypage_info_explain);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        explainTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainTextView.setTypeface(Typeface.DEFAULT);
        explainTextView.setLineSpacing(titleTextView.getTextSize(), 0.4f);
        explainTextView.setText(explain);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = topMargin;
        explainParams.leftMargin = leftMargin;
        explainParams.rightMargin = leftMargin;
        explainParams.gravity = Gravity.CENTER_HORIZONTAL;
        explainTextView.setLayoutParams(explainParams);
        infoLayout.addView(explainTextView);


        // card number input
        Bitmap cardBoxBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/mypage_card_input.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            cardBoxBitmap = AppUtils.scaleBitmap( cardBoxBitmap, cardBoxBitmap.getWidth()*activity.getImageScale(), cardBoxBitmap.getHeight()*activity.getImageScale());
        }
        Drawable cardBoxInputDrawable = new BitmapDrawable(getResources(), cardBoxBitmap);

        int inputPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 8, resources.getDisplayMetrics());

        cardNumberInput = new EditText(getActivity());
        cardNumberInput.setBackground(cardBoxInputDrawable);
        cardNumberInput.setGravity(Gravity.CENTER_VERTICAL);
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setPadding(10, 0 , 0, 0);
        // This sample hint is seen only when no card number has been saved.
        cardNumberInput.setHint("1234 5678 9012 3465");

        // The preferences file is named from AppConfig's prefix key and the host's appId; the card
        // button writes CTC_CARD_NO to the same file.
        String appId = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences pref = getActivity().getSharedPreferences(appId, Context.MODE_PRIVATE);
        String cardstr = pref.getString("CTC_CARD_NO", "");
        // A saved number becomes both the text and the hint, so the hint still shows it if the
        // user clears the field.
        if (cardstr != null && cardstr.length() > 0) {
            cardNumberInput.setHint(cardstr);
            cardNumberInput.setText(cardstr);
        }

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        // The field takes the scaled card image's size.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardBoxBitmap.getWidth(), cardBoxBitmap.getHeight() );
        cardParams.topMargin = topMargin;
        cardParams.leftMargin = leftMargin;
        cardParams.rightMargin = rightMargin;
        cardNumberInput.setLayoutParams(cardParams);
        infoLayout.addView(cardNumberInput);

        // card button
        Bitmap cardBtnBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/mypage_card_btn.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            cardBtnBitmap = AppUtils.scaleBitmap( cardBtnBitmap, cardBtnBitmap.getWidth()*activity.getImageScale(), cardBtnBitmap.getHeight()*activity.getImageScale());
        }
        Drawable cardDrawable = new BitmapDrawable(getResources(), cardBtnBitmap);
        Button cardBtn = new Button(getActivity());
        cardBtn.setBackground(cardDrawable);
        cardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // regist card number and get url.
                String cardno = AppUtils.readText(cardNumberInput);

                // Only a non-empty number is saved, and commit() writes it synchronously. The
                // lookup below still runs when the field is empty.
                if (cardno != null && cardno.length() > 0) {
                    String appId = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
                    SharedPreferences pref = getActivity().getSharedPreferences(appId, Context.MODE_PRIVATE);

                    // put parameters
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("CTC_CARD_NO", cardno);
                    editor.commit();
                }

                // The answer arrives in onCardLookupResult, which opens the returned URL.
                loginPresenter.searchByCardNo(cardno);
            }
        });

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
        LinearLayout.LayoutParams cardButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardButtonParams.topMargin = topMargin;
        cardButtonParams.bottomMargin = bottomMargin;
        cardButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardBtn.setLayoutParams(cardButtonParams);
        infoLayout.addView(cardBtn);
    }


    /**
     * Builds the white point panel of the info view: a row with the point total, a gray box
     * showing count and amount side by side, and the use and delivery buttons, each followed by a
     * note. It assigns pointView, countView and amountView, so a non-null amountView marks the
     * panel as built.
     */
    @SuppressLint("ResourceType")
    private LinearLayout createPointPanel() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        // point panel
        RelativeLayout timePointLayer = new RelativeLayout(getActivity());

            String ystday = resources.getString(R.string.ctc_mypage_info_yesterday_label);
            TextView ystTextView = new TextView(getActivity());
            // Ids 101 to 107 are distinct within this panel, so the RelativeLayout rules below can
            // refer to each view.
            ystTextView.setId(101);
            ystTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            ystTextView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
            ystTextView.setTypeface(Typeface.DEFAULT);
            ystTextView.setGravity(Gravity.CENTER_VERTICAL);
            ystTextView.setText(ystday);
            timePointLayer.addView(ystTextView);

            pointView = new TextView(getActivity());
            pointView.setId(102);
            pointView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            pointView.setTextColor(Color.rgb(0xe3, 0x12, 0x12));
            pointView.setTypeface(null, Typeface.BOLD);
            pointView.setIncludeFontPadding(false);
            // Holds a placeholder until updateMemberInfo sets the value. Font padding is off so
            // the 30dp digits sit tight against the unit text.
            pointView.setText("0");

            RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pointParams.addRule(RelativeLayout.RIGHT_OF, ystTextView.getId());
            int xSpace = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            pointParams.leftMargin = xSpace;
            pointView.setLayoutParams(pointParams);
            timePointLayer.addView(pointView);

            // The label's params are set only after pointView has been created, because the rule
            // refers to pointView's id; the label is centred vertically in the row.
            pointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pointParams.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
            ystTextView.setLayoutParams(pointParams);

            String pointStr = resources.getString(R.string.ctc_mypage_info_point_unit);
            TextView pointTextView = new TextView(getActivity());
            pointTextView.setId(103);
            pointTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            pointTextView.setTextColor(Color.rgb(0xe3, 0x12, 0x12));
            pointTextView.setTypeface(null, Typeface.BOLD);
            pointTextView.setGravity(Gravity.CENTER_VERTICAL);
            pointTextView.setText(pointStr);

            // The unit text sits to the right of the number, centred on the same row.
            pointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pointParams.addRule(RelativeLayout.RIGHT_OF, pointView.getId());
            pointParams.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
            pointParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
            pointTextView.setLayoutParams(pointParams);
            timePointLayer.addView(pointTextView);

        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        timePointLayer.setLayoutParams(params);
        layout.addView(timePointLayer);


        // count and amount panel
        FrameLayout desktopLayer = new FrameLayout(getActivity());

            Bitmap countBitmap = BitmapFactory.decodeFile(
                    new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/mypage_box_gray.png").getAbsolutePath());
            if ( activity.getImageScale() != 1.0f ) {
                countBitmap = AppUtils.scaleBitmap( countBitmap, countBitmap.getWidth()*activity.getImageScale(), countBitmap.getHeight()*activity.getImageScale());
            }

            // The gray box image is the first child of the FrameLayout, so the count and amount
            // groups added after it are drawn on top.
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(countBitmap);
            desktopLayer.addView(imageView);

            RelativeLayout countLayout = new RelativeLayout(getActivity());

                countView = new TextView(getActivity());
                countView.setId(104);
                countView.setIncludeFontPadding(false);
                countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                countView.setTextColor(Color.rgb(0xf9, 0x70, 0x11));
                countView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
                countView.setText("0");

                RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                countParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                countView.setLayoutParams(countParams);
                countLayout.addView(countView);

                String countStr = resources.getString(R.string.ctc_mypage_info_use_unit);
                TextView countTextView = new TextView(getActivity());
                countTextView.setId(105);
                countTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                countTextView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
                countTextView.setTypeface(null, Typeface.BOLD);
                countTextView.setText(countStr);

                countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                countParams.addRule(RelativeLayout.RIGHT_OF, countView.getId());
                countParams.addRule(RelativeLayout.ALIGN_BOTTOM, countView.getId());
                countParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
                // Lifts the unit text by a fifth of the number's text size, so it sits near the
                // digits' baseline: 24dp at density 2.0 is 48 px, giving 9 px.
                countParams.bottomMargin = (int)(countView.getTextSize() * 0.2);

                countTextView.setLayoutParams(countParams);
                countLayout.addView(countTextView);

            // Each group is half the scaled image's width; a 600 px image gives two 300 px groups,
            // one with gravity LEFT and one with RIGHT, both 27dp below the top.
            int space = (int)(countBitmap.getWidth() / 2);
            topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, resources.getDisplayMetrics());

            FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(space, LinearLayout.LayoutParams.WRAP_CONTENT);
            parentParams.gravity = Gravity.LEFT;
            parentParams.topMargin = topMargin;
            countLayout.setLayoutParams(parentParams);
            desktopLayer.addView(countLayout);


            RelativeLayout amountLayout = new RelativeLayout(getActivity());

                amountView = new TextView(getActivity());
                amountView.setId(106);
                amountView.setIncludeFontPadding(false);
                amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                amountView.setTextColor(Color.rgb(0xf9, 0x70, 0x11));
                amountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
                amountView.setText("0");

                countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                countParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                amountView.setLayoutParams(countParams);
                amountLayout.addView(amountView);

                String amountStr = resources.getString(R.string.ctc_mypage_info_amount_unit);
                TextView amountTextView = new TextView(getActivity());
                amountTextView.setId(107);
                amountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                amountTextView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
                amountTextView.setTypeface(null, Typeface.BOLD);
                amountTextView.setText(amountStr);

                countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                countParams.addRule(RelativeLayout.RIGHT_OF, amountView.getId());
                countParams.addRule(RelativeLayout.ALIGN_BOTTOM, amountView.getId());
                countParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
                countParams.bottomMargin = (int)(amountView.getTextSize() * 0.2);

                amountTextView.setLayoutParams(countParams);
                amountLayout.addView(amountTextView);

            parentParams = new FrameLayout.LayoutParams(space, LinearLayout.LayoutParams.WRAP_CONTENT);
            parentParams.gravity = Gravity.RIGHT;
            parentParams.topMargin = topMargin;
            amountLayout.setLayoutParams(parentParams);
            desktopLayer.addView(amountLayout);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        desktopLayer.setLayoutParams(params);
        layout.addView(desktopLayer);




        // btn set
        Bitmap useBtnBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/mypage_btn_store.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            useBtnBitmap = AppUtils.scaleBitmap( useBtnBitmap, useBtnBitmap.getWidth()*activity.getImageScale(), useBtnBitmap.getHeight()*activity.getImageScale());
        }
        Drawable useDrawable = new BitmapDrawable(getResources(), useBtnBitmap);
        Button useBtn = new Button(getActivity());
        useBtn.setBackground(useDrawable);
        useBtn.setTag("Use");
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Created here if onStatusResult has not created it yet; in that case the dialog
                // opens without status data.
                if (useDialog == null) {
                    createUseDialog();
                }

                // Shown through the activity's support fragment manager under the tag CTCUse.
                useDialog.show(getActivity().getSupportFragmentManager(), "CTCUse");
            }
        });

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        useParams.topMargin = topMargin;
        useParams.gravity = Gravity.CENTER_HORIZONTAL;
        useBtn.setLayoutParams(useParams);
        layout.addView(useBtn);


        String explain = resources.getString(R.string.ctc_mypage_info_explain1);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        explainTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainTextView.setTypeface(Typeface.DEFAULT);
        explainTextView.setLineSpacing(explainTextView.getTextSize(), 0.4f);
        explainTextView.setText(explain);

        // Both notes are 300dp wide and centred, so their text wraps at the same width.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics());
        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = topMargin;
        explainParams.gravity = Gravity.CENTER_HORIZONTAL;
        explainTextView.setLayoutParams(explainParams);
        layout.addView(explainTextView);


        // delivery button
        Bitmap checkBtnBitmap = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "coopdeli/mypage_btn_delivery.png").getAbsolutePath());
        if ( activity.getImageScale() != 1.0f ) {
            checkBtnBitmap = AppUtils.scaleBitmap( checkBtnBitmap, checkBtnBitmap.getWidth()*activity.getImageScale(), checkBtnBitmap.getHeight()*activity.getImageScale());
        }
        Drawable checkDrawable = new BitmapDrawable(getResources(), checkBtnBitmap);
        Button checkBtn = new Button(getActivity());
        checkBtn.setBackground(checkDrawable);
        checkBtn.setTag("Delivery");
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lazy creation as the use button, shown under the tag CTCDelivery.
                if (deliveryDialog == null) {
                    createDeliveryDialog();
                }

                deliveryDialog.show(getActivity().getSupportFragmentManager(), "CTCDelivery");
            }
        });

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams deliParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deliParams.topMargin = topMargin;
        deliParams.gravity = Gravity.CENTER_HORIZONTAL;
        checkBtn.setLayoutParams(deliParams);
        layout.addView(checkBtn);


        explain = resources.getString(R.string.ctc_mypage_info_explain2);
        TextView explainTextView2 = new TextView(getActivity());
        explainTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        explainTextView2.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainTextView2.setTypeface(Typeface.DEFAULT);
        // Line spacing reuses the first note's text size; both notes are 10dp.
        explainTextView2.setLineSpacing(explainTextView.getTextSize(), 0.4f);
        explainTextView2.setText(explain);

        topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());
        int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams explainParams2 = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams2.topMargin = topMargin;
        explainParams2.bottomMargin = bottomMargin;
        explainParams2.gravity = Gravity.CENTER_HORIZONTAL;
        explainTextView2.setLayoutParams(explainParams2);
        layout.addView(explainTextView2);


        return layout;
    }

    /**
     * A single instance is stored in detailDialog and reused on later taps.
     */
    private void createDetailDialog(){
        this.detailDialog = new CtcMypageDialog();
    }

    /**
     * Opened by the OpenDialog link in the fourth login explanation; creating the dialog on first
     * use keeps one instance for repeated taps.
     */
    private void showDetailDialog() {
        if (this.detailDialog == null) {
            createDetailDialog();
        }

        detailDialog.show(getActivity().getSupportFragmentManager(), "CTCDetail");
    }

    /**
     * DialogType 0 marks the use-history variant. The instance is kept so that onStatusResult and
     * the use button fill and show the same object.
     */
    private void createUseDialog() {
        useDialog = new CtcHistoryDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 0);
        useDialog.setArguments(bundle);
    }

    /**
     * DialogType 1 marks the delivery variant of the same dialog class.
     */
    private void createDeliveryDialog() {
        deliveryDialog = new CtcHistoryDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 1);
        deliveryDialog.setArguments(bundle);
    }


    /**
     * Runs on the main thread through run() and builds just one panel. When logged out, loginView
     * stays visible; when logged in, loginView collapses with GONE so infoView takes its place.
     * The other panel is built later by the callback if a login or register result calls for it.
     */
    public void showAppropriateView() {
        if (!loginPresenter.isLoggedIn()) {
            buildLoginView();
        } else {
            loginView.setVisibility(View.GONE);
            buildInfoView();
        }
    }

    /**
     * Handles taps on links in both explanatory texts. The OpenDialog href from the fourth login
     * explanation opens the detail dialog. Any other URL, here the forgot-password link, is not
     * used as given: the address is read again from AppConfig and sent to the host as a move_web
     * event.
     */
    @Override
    public void onUrlClick(TextView view, Uri url) {
        // Must match exactly the href built in buildLoginView; changing one string means changing
        // the other.
        if (url.toString().equals("OpenDialog")) {
            showDetailDialog();
        } else {
            String url2 = AppConfig.getInstance().getCtcForgetPassword();

            Bundle param = new Bundle();
            param.putString("MOVE_URL", url2);
            param.putString("ACCESS", "1");

            callback.onLog(tag, "move_web", param);
        }
        return;
    }
}
