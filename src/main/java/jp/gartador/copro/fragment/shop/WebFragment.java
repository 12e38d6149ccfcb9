/*
 * Shows a web page inside the app, under a navigation bar drawn from image files and above a
 * footer with back, forward, open-outside and reload buttons. onCreate reads the optional MOVE_URL
 * argument and turns the activity's loading indicator on. onCreateView inflates the layout and
 * starts a thread that posts setUpViews and then bindFooterButtons to the main thread, after which
 * the indicator is turned off. setUpViews configures the WebView and starts the load, and the
 * WebViewClient then keeps the back and forward buttons enabled only when history allows. A logo
 * is fetched through PalletImageManager and sized in onResult, and onDestroy releases the WebView.
 */
package jp.gartador.copro.fragment.shop;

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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Serves as its own Runnable for the setup thread and as the image manager's result listener, so
 * onResult receives the logo requested in setUpViews.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener {

    // activity
    RootActivityImpl activity;
    // リソース
    Resources resources;

    //フッタ追加用
    LinearLayout footerLayout;

    // ---------------------
    // View のインスタンス
    // ---------------------
    // メインレイアウト
    FrameLayout rootView;

    /**
     * Assigned in setUpViews, not in onCreateView, so it stays null until the posted setup has run
     * on the main thread; onDestroy checks for that.
     */
    WebView webView;

    /**
     * Taken from the MOVE_URL argument in onCreate; when it is null or empty, setUpViews loads
     * nothing.
     */
    String initialUrl;

    /**
     * Page navigation policy and footer state updates for the WebView; installed in setUpViews and
     * detached again in onDestroy.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // footerLayout is assigned in setUpViews after loadUrl is called, which is safe
            // because the load finishes later on the main thread, after setUpViews has returned.
            if (view.canGoBack()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }
            // ページロード後にWebViewが最前面に来るように制御
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Raises the WebView above its siblings in the FrameLayout, but only on releases
                // older than KitKat.
                view.bringToFront();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error, including one for a sub-resource on the page, shows the same long
            // toast; the page itself is left as it is.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
            // Hands the certificate error to the default WebViewClient handling, so no custom
            // choice is made here.
            super.onReceivedSslError(view, handler, sslError);
        }
        // Returning false lets the WebView load http and https itself; for every other scheme it
        // returns true and the intent is handed to the system instead.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // httpプロトコルの場合
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // そのまま遷移
                return false;
                // intentプロトコルの場合(スキームで判別)
            } else if (url.startsWith("intent:")) {
                // LINEがインストールされていなければ
                if (!isAppInstalled("jp.naver.line.android")) {
                    // The install check looks only at this one hard-coded package, whatever the
                    // intent URL names. When that package is missing, the store is opened through
                    // a market: URI, and the web store page is the fallback if no app handles
                    // market: links.
                    try {
                        // Playストアに接続
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                    } catch(ActivityNotFoundException e) {
                        // Playストアに接続
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }
                } else {
                    // Parses an intent: URL into an Intent; a malformed URL throws
                    // URISyntaxException and ends in the same failure toast as an unresolved
                    // activity.
                    try {
                        // intentを作成
                        Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Together with the next three lines, marks the intent browsable and
                        // clears any explicit component and selector, so the system resolves it by
                        // action and data instead of a class named in the page's URL.
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setComponent(null);
                        i.setSelector(null);
                        // NEW_TASK opens the target in its own task; setFlags replaces, not adds
                        // to, any flags that were parsed from the URL.
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // activityを開く
                        try {
                            getActivity().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
                        }
                    } catch (URISyntaxException e) {
                        Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
                    }
                }
                // 遷移しない
                return true;
            } else {
                // その他のスキームは外部アプリで開く
                try {
                    // Other schemes, for example tel: or mailto:, are passed to ACTION_VIEW. Any
                    // failure to parse or to start an activity is caught and ignored, and the
                    // WebView still does not navigate.
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(i);
                } catch (Exception e) {
                }
                return true;
            }
        }
    };

    /**
     * The parameter holds a package name. getApplicationInfo throws NameNotFoundException when the
     * package is absent, which leaves ai null and gives false. It reads the activity field, so
     * onCreate must have run first.
     */
    public boolean isAppInstalled(String uri) {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(uri, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (ai != null);
    }


    // =================================================================
    //   Constructor
    // =================================================================

    public WebFragment() {
        super();
    }


    // =================================================================
    //   Override : Activity Method
    // =================================================================

    /**
     *  アクティビティ生成 Android OS により呼出される
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // クラス名をタグに設定
        tag = "WebFragment";

        // activity の取得
        activity = (RootActivityImpl) getActivity();
        // リソースの取得
        resources = getActivity().getResources();

        // The arguments bundle must not be null, because containsKey is called on it directly;
        // only MOVE_URL is optional.
        Bundle bundle = getArguments();
        // 解像度の設定
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        if (bundle.containsKey("MOVE_URL")) {
            initialUrl = bundle.getString("MOVE_URL");
        }

        // Matched by showLoading(false) in the runnable posted from run(), once the views are
        // built.
        activity.showLoading(true);

    }

    /**
     * フラグメント生成 <br>
     * Android OS により呼出される
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating and scheduling setup happen only on a fresh creation; with saved state, the
        // method returns whatever rootView currently holds.
        if (savedInstanceState == null) {
            // ---------------------
            // View のインスタンス化
            // ---------------------
            // メインレイアウトの取得
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise, null);

            // メイン activity の取得
            activity = (RootActivityImpl) getActivity();
            // activity 向けのリソースを取得
            resources = getActivity().getResources();
            //画像取得用生成
            networkClient = new PalletImageManager(getActivity());
            // Registers this fragment as the listener, so onResult gets the logo bitmap when the
            // load started in setUpViews completes.
            networkClient.setListener(this);

            // ---------------------------
            // 画面構築用スレッドの生成
            // ---------------------------
            new Thread(this).start();

        }


        // インスタンスを返す
        return rootView;

    }

    /**
     *  フラグメント終了 Android OS により呼出される
     */
    @Override
    public void onDestroy() {
        // Stops loading and detaches both clients before destroy(), so late callbacks cannot reach
        // this fragment; the field is then nulled so later code can see the view is gone.
        if (webView != null) {
            // WebView関連の解放処理------------
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
            // -------------------------------------------------------------------------------------------
        }
        super.onDestroy();

    }


    /**
     * フラグメント休止 <br>
     * Android OS により呼出される
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     *  フラグメント再開<br>
     * Android OS により呼出される
     */
    @Override
    public void onResume() {

        super.onResume();

        if (activity != null) {
            // On each resume, clears the activity's pending state and resets callAttempts, then
            // hides the header and the footer fragment while this page is shown.
            activity.clearPending();
            activity.callAttempts = 0;

            activity.setHeaderVisible(false);
            // ナビゲーション設定
            if(activity.navigationFragment != null) {
                // The numeric codes select which icon and click behavior the shared navigation
                // fragment uses on each side; their meaning is defined by that fragment.
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setLeftClickListener(3);
                activity.navigationFragment.setRightIcon(5);
                activity.navigationFragment.setRightClickListener(7);
            }
            // footer
            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    // =================================================================
    //   Override : Thread Method
    // =================================================================


    /**
     * runメソッド(画面描画処理)
     */
    @Override
    public void run() {
        try {
            // Posts to the main looper because views may only be touched on the UI thread, so the
            // background thread does nothing except schedule the work.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setUpViews must run before bindFooterButtons, because it assigns
                    // footerLayout and webView, which the click listeners use.
                    setUpViews();
                    bindFooterButtons();
                    activity.showLoading(false);
                }
            });


        } catch (Exception e) {
            // 例外処理
        }
    }

    /**
     * Activity生成時に作成したレイアウトオブジェクトに対して処理
     */
    private void setUpViews() {
        // ナビゲーション背景の設定
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
        // One dp in pixels divided by density2 and truncated to an int. For example, with a
        // display density of 2.0 and density2 of 2, a is 1, so the back icon's left margin comes
        // out to 7 pixels.
        final int a = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.density2);
        File nbFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "omiseapp/nav_bar_bg.png" );
        Bitmap nbBitmap = BitmapFactory.decodeFile(nbFile.getAbsolutePath());
        // The bar background is scaled by getEndX whenever that factor is not 1, on every API
        // level. For example, a 100x40 image with a factor of 1.5 becomes 150x60.
        if (activity.getEndX() != 1) {
            nbBitmap = AppUtils.scaleBitmap(nbBitmap, nbBitmap.getWidth() * activity.getEndX(), nbBitmap.getHeight() * activity.getEndX());
        }
        // Used as the navigation frame's background, so the bar takes the look of the image stored
        // under the common URL path.
        BitmapDrawable bmDrawable = new BitmapDrawable(getResources(), nbBitmap);
        frame.setBackground(bmDrawable);


        // 戻るボタンのイメージのセットと表示
        File hamFile = new File(activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId() + "/template/ja/nav_icon_back.png" );
        // The back icon is read from the app's external files directory, under a folder named from
        // the app name and the container app id.
        Bitmap hamBitmap = BitmapFactory.decodeFile(hamFile.getAbsolutePath());
        // Unlike the bar background, the back icon and the second background decode are scaled
        // only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (activity.getEndX() != 1) {
                hamBitmap = AppUtils.scaleBitmap(hamBitmap, hamBitmap.getWidth() * activity.getEndX(), hamBitmap.getHeight() * activity.getEndX());
            }
        }

        ImageView img = new ImageView(getActivity());
        img.setImageBitmap(hamBitmap);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The margin is seven times a, so it follows the same dp-over-density2 unit as the other
        // sizes in this method.
        layoutParams.leftMargin = (int)(7 * a);
        img.setLayoutParams(layoutParams);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onMessage(tag, "page_back", null );
            }
        });
        frame.addView(img);

        // ロゴ画像の表示
        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 幅、高さ
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (0.55*activity.getDensity()*activity.density2),(int) (0.1*activity.getDensity()*activity.density2) );
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        logoView.setLayoutParams(lp);

        String imageOmise = AppPreferences.getInstance(getContext()).getImageOmise();
        // A null or empty preference leaves the id at 0, and only a positive id starts a network
        // load for the logo.
        int imageOmiseId = 0;
        if(imageOmise != null && !imageOmise.equals("")){
            imageOmiseId =  Integer.valueOf(imageOmise);
        }
        
        if(imageOmiseId > 0){
            networkClient.loadImage(getActivity(), "id="+imageOmise, imageOmise);
        }

        logoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
            }
        });
        frame.addView(logoView);

        //背景画像
        Bitmap tmpBitmap = BitmapFactory.decodeFile(nbFile.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This second decode of the same background file is scaled like the first, and its
            // height becomes the top margin below.
            if (activity.getEndX() != 1.0f) {
                tmpBitmap = AppUtils.scaleBitmap(tmpBitmap, tmpBitmap.getWidth() * activity.getEndX(), tmpBitmap.getHeight() * activity.getEndX());
            }
        }
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the height of the (possibly scaled) bar image.
        layoutParam.topMargin = tmpBitmap.getHeight();

        webView = (WebView) rootView.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String dialog_error_title = getActivity().getResources().getString(R.string.dialog_error_title);
                String dialog_geolocation_error = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String dialog_button_close = getActivity().getResources().getString(R.string.dialog_button_close);
                AppUtils.showDialog(getActivity(), dialog_error_title, dialog_geolocation_error, dialog_button_close);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                String dialog_error_title = getActivity().getResources().getString(R.string.dialog_error_title);
                String dialog_geolocation_enabled = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String dialog_button_yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String dialog_button_no = getActivity().getResources().getString(R.string.dialog_button_no);
                final String _origin = origin;
                // Asks the user before granting geolocation. Yes grants for this origin and No
                // denies, and the final false means the choice is not retained.
                new AlertDialog.Builder(getActivity())
                        .setTitle(dialog_error_title)
                        .setMessage(dialog_geolocation_enabled)
                        .setPositiveButton(dialog_button_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.invoke(_origin, true, false);
                                    }
                                })
                        .setNegativeButton(dialog_button_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Permission Requestをキャンセル
                                        callback.invoke(_origin, false, false);
                                        dialog.dismiss();
                                    }
                                })
                        .show()
                        .setCancelable(false);
            }
        });
        // These settings turn on JavaScript and DOM storage, fit wide pages to the screen with
        // overview mode, and enable plugins.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Forces software rendering for the WebView instead of a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        //UserAgentにPalletAppという文字列を追加（ユーザエージェントの変更）
        String defaultUserAgent = webView.getSettings().getUserAgentString();
        // Keeps the default user agent and appends a suffix, so pages can tell requests from this
        // view apart from ordinary browser traffic.
        webView.getSettings().setUserAgentString(defaultUserAgent + " PalletApp");

        // ズームを有効化
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        //WebSettingsZoomControlsの制御
        try {
            // Enables zoom through the public setter, then sets the settings object's private
            // mBuiltInZoomControls field to false by reflection. If the field is missing or cannot
            // be set, the exception is ignored and the public setting stays as it is.
            Field mBuiltInZoomControls = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            mBuiltInZoomControls.setAccessible(true);
            mBuiltInZoomControls.set(webView.getSettings(), false);
        }
        catch (Exception e) {}

        // Before N, geolocation needs a database path, so an app-private localstorage directory is
        // created when absent and used for it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // データベースフォルダパスの設定
            File localStorage = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!localStorage.exists()) localStorage.mkdirs();
            webView.getSettings().setGeolocationDatabasePath(localStorage.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);
        // Loading starts only after the clients and settings above are applied, so the first page
        // already gets the custom navigation handling and user agent.
        if ( initialUrl != null && !initialUrl.equals("") ) {
            webView.loadUrl(initialUrl);
        }
        webView.setScrollContainer(true);

        //フッタ追加処理
        footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);


        // 戻る
        ImageButton imageButton1 = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
        File imageButtonFileBack = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png");
        Bitmap imageButtonBitmap = BitmapFactory.decodeFile(imageButtonFileBack.getAbsolutePath());
        BitmapDrawable imageButtonDrawable = new BitmapDrawable(resources, imageButtonBitmap);

        File imageButtonFileBackDisabled = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png");
        Bitmap imageButtonBitmapDisabled = BitmapFactory.decodeFile(imageButtonFileBackDisabled.getAbsolutePath());
        BitmapDrawable imageButtonDrawableDisabled = new BitmapDrawable(resources, imageButtonBitmapDisabled);

        // State entries are matched in the order they are added. The enabled drawable comes first,
        // and the -state_enabled entry covers the disabled state, which onPageFinished toggles.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(
                new int[]{android.R.attr.state_enabled},
                imageButtonDrawable);
        stateListDrawable.addState(
                new int[]{-android.R.attr.state_enabled},
                imageButtonDrawableDisabled);

        imageButton1.setImageDrawable(stateListDrawable);

        //進む
        ImageButton imageButton2 = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
        File imageButtonFileNext = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "web/homepage_controll_next.png");
        Bitmap imageButtonBitmapNext = BitmapFactory.decodeFile(imageButtonFileNext.getAbsolutePath());
        BitmapDrawable imageButtonDrawableNext = new BitmapDrawable(resources, imageButtonBitmapNext);

        File imageButtonFileNextDisabled = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "web/homepage_controll_next_disabled.png");
        Bitmap imageButtonBitmapNextDisabled = BitmapFactory.decodeFile(imageButtonFileNextDisabled.getAbsolutePath());
        BitmapDrawable imageButtonDrawableNextDisabled = new BitmapDrawable(resources, imageButtonBitmapNextDisabled);

        StateListDrawable stateListDrawableNext = new StateListDrawable();
        stateListDrawableNext.addState(
                new int[]{android.R.attr.state_enabled},
                imageButtonDrawableNext);
        stateListDrawableNext.addState(
                new int[]{-android.R.attr.state_enabled},
                imageButtonDrawableNextDisabled);

        imageButton2.setImageDrawable(stateListDrawableNext);


        //Outアプリ起動ボタン
        ImageButton imageButton3 = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
        File imageButtonFileOut = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "web/homepage_controll_out.png");
        Bitmap imageButtonBitmapOut = BitmapFactory.decodeFile(imageButtonFileOut.getAbsolutePath());
        BitmapDrawable imageButtonDrawableOut = new BitmapDrawable(resources, imageButtonBitmapOut);

        // The open-outside and reload buttons get only an enabled entry, because nothing in this
        // fragment disables them.
        StateListDrawable stateListDrawableOut = new StateListDrawable();
        stateListDrawableOut.addState(
                new int[]{android.R.attr.state_enabled},
                imageButtonDrawableOut);

        imageButton3.setImageDrawable(stateListDrawableOut);

        ImageButton imageButton4 = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
        File imageButtonFileReload = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "web/homepage_controll_reload.png");
        Bitmap imageButtonBitmapReload = BitmapFactory.decodeFile(imageButtonFileReload.getAbsolutePath());
        BitmapDrawable imageButtonDrawableReload = new BitmapDrawable(resources, imageButtonBitmapReload);

        StateListDrawable stateListDrawableReload = new StateListDrawable();
        stateListDrawableReload.addState(
                new int[]{android.R.attr.state_enabled},
                imageButtonDrawableReload);

        imageButton4.setImageDrawable(stateListDrawableReload);


        // フッターの位置調整
        if(footerAdjust) {
            LinearLayout root = (LinearLayout) rootView.findViewById(R.id.web_footer);

            // Converts 15dp and 50dp to pixels with the resource display metrics. For example, at
            // density 2 these are 30 and 100 pixels.
            int mMarginDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
            int mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mHeight);
            // The bottom margin is the footer fragment's height minus 15dp. For example, with a
            // footer height of 150 pixels at density 2, the margin is 150 - 30 = 120. It requires
            // footerFragment to be non-null when footerAdjust is true.
            params.bottomMargin = (int)activity.footerFragment.getFooterHeight() - mMarginDP;
            root.setLayoutParams(params);
        }
    }

    //フッターボタンクリック反映
    private void bindFooterButtons() {
        // 戻るボタン
        ImageButton imageButton1 = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward act on the WebView's own history, and onPageFinished refreshes
                // whether each button is enabled.
                webView.goBack();
            }
        });
        // 進むボタン
        ImageButton imageButton2 = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        // Outボタン
        ImageButton imageButton3 = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the current page in an outside app through ACTION_VIEW. Nothing happens
                // when no URL is loaded yet, and a missing handler is caught and ignored.
                String url = webView.getUrl();
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        // reloadボタン
        ImageButton imageButton4 = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Omiseロゴイメージの設定
     * @param bitmap 読み込んだ画像
     */
    @Override
    public void onResult(Bitmap bitmap, String url) {
        // The bitmap is scaled so that its longer side equals maxWidth. For example, with
        // getDensity at 1000, maxWidth is 440, so an 880x440 image gets the factor 0.5 and is
        // drawn at 440x220. A null bitmap leaves the logo empty.
        float maxWidth = (int)(0.44*activity.getDensity());
        if(bitmap != null) {
            float wh = maxWidth/Math.max(bitmap.getWidth(), bitmap.getHeight());
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * wh, bitmap.getHeight() * wh);
            logoView.setImageBitmap(bitmap);
        }
    }
    /**
     * ロゴ画像用ローダー
     */
    PalletImageManager networkClient;
    /**
     * Created in setUpViews, so it is non-null by the time the image load started there reports
     * back through onResult.
     */
    ImageView logoView;
    /**
     * Set in onCreate and used in setUpViews to convert dp to pixels.
     */
    DisplayMetrics displayMetrics;
    /**
     * When true, setUpViews gives the footer a fixed 50dp height and a bottom margin derived from
     * the footer fragment's height.
     */
    boolean footerAdjust = false;

}
