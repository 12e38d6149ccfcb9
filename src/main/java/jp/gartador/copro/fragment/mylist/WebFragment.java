/*
 * Shows a web page in a WebView under a navigation bar and above a footer, both drawn from image
 * files on disk; the footer has back, forward, open-externally and reload buttons. onCreate reads
 * the target URL from the "MOVE_URL" argument and shows the loading indicator. onCreateView
 * inflates the layout, creates the image loader with this fragment as its listener, and starts a
 * thread whose run method posts setupViews, setupFooterButtons and the hiding of the loading
 * indicator to the main thread. setupViews must run before setupFooterButtons because it assigns
 * footerLayout and webView, which the button listeners use. The WebViewClient keeps the back and
 * forward buttons in step with the page history, onResult fills in the banner, and onDestroy stops
 * and releases the WebView.
 */
package jp.gartador.copro.fragment.mylist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Webビューを表示するフラグメント
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener{
    Resources resources;
    RootActivityImpl activity;
    LinearLayout footerLayout;
    WebView webView;
    /**
     * Set from the "MOVE_URL" argument in onCreate and left null when that key is absent;
     * setupViews loads it only when it is non-empty, and onResume puts it into the footer message.
     */
    String moveUrl;
    PalletImageManager apiClient;
    ImageView bannerView;
    boolean isLoaded = false;
    DisplayMetrics displayMetrics;
    /**
     * Inflated in onCreateView only when there is no saved state; every findViewById in setupViews
     * goes through it.
     */
    FrameLayout rootView;
    /**
     * フッター再配置変数
     */
    boolean needsFooterResize = false;

    /**
     * Decides which URLs load inside the WebView and which go to other apps, and refreshes the
     * footer's back and forward buttons after each page finishes.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        /**
         * 戻る・進むボタンの活性、非活性を切り替える
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Page callbacks come later on the main thread, after setupViews has returned, so
            // footerLayout is already set here even though loadUrl is called before footerLayout
            // is assigned. A disabled button shows the disabled icon from its StateListDrawable.
            if(webView.canGoBack()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            }else{
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            if(webView.canGoForward()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            }else{
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }
            // API Level 19未満では最前面に移動する
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.bringToFront();
            }
        }


        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Every load error reported through this callback shows the same long toast, whatever
            // the error code or URL.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // HTTPプロトコルの場合は、WebViewでそのまま表示
            if (url.startsWith("http:") || url.startsWith("https:")) { return false; }

            // HTTPプロトコル以外の場合は、該当アプリを立ち上げ
            if(url.startsWith("intent:")) {
                // Whether an intent: URL is launched depends only on whether this one fixed
                // package is installed, not on which app the intent names. If the package is
                // missing, the user is sent to its store page instead.
                if(isAppInstalled("jp.naver.line.android")) {
                    try {
                        // URI_INTENT_SCHEME turns the intent: URL into an Intent. A malformed URL
                        // throws URISyntaxException, which is caught below and shown as a toast.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing the explicit component and the selector
                        // means the intent can only go to activities found through normal intent
                        // filtering. It cannot name a particular component directly.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        // Replaces any flags that came from the parsed URI. The activity starts in
                        // a new task and reuses an instance that is already on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
                        }
                    } catch (URISyntaxException e) {
                        Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Tries the market: scheme first. If no app handles that scheme, it falls back
                    // to the store's web page over http.
                    try {
                        startActivity(
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse("market://details?id=jp.naver.line.android")));
                    } catch(android.content.ActivityNotFoundException anfe) {
                        startActivity(
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }
                }
            } else {
                // Any other scheme, such as mailto: or tel:, is handed to whichever app handles
                // ACTION_VIEW. Failures are silently ignored, and true is still returned so the
                // WebView does not try to load the URL.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                } catch(Exception e) {}
            }
            return true;
        }
    };


    /**
     * 画面を構成する
     */
    private void setupViews() {

        // Builds the navigation bar in this order: the background from the cached common
        // directory, a back icon on the left, the banner in the centre and a close icon on the
        // right. It then configures the WebView and the footer icons. It must run on the main
        // thread; run posts it there.
        FrameLayout navigationLayout = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
        ScrollView web_scroll = (ScrollView) rootView.findViewById(R.id.web_scroll);
        // One dp in pixels divided by activity.density2 and truncated. For example, 3.0 px per dp
        // with a density2 of 2 gives (int)1.5 = 1. The result is used as the unit for the icon
        // margins.
        int size1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics) / activity.density2);

        // Paths are made by plain string concatenation onto this preference value, so it must end
        // with a path separator.
        String cacheDir_root = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
        File theFile_bg = new File(cacheDir_root + "omiseapp/nav_bar_bg.png");
        Bitmap bitmap = BitmapFactory.decodeFile(theFile_bg.getAbsolutePath());
        // Each image decoded here is rescaled by getEndX unless that value is exactly 1. For
        // example, a 100×40 bitmap with getEndX 1.5 becomes 150×60.
        if ((float) activity.getEndX() != 1f) {
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }

        navigationLayout.setBackground(new BitmapDrawable(getResources(), bitmap));

        // assets読み込み系
        String assets_base    = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();
        // assets_base is the external files directory, then "/", the app name, "_" and the
        // container app id. The back icon comes from its template/ja folder and the close icon
        // from common/ja/omiseapp.
        File theFile = new File(assets_base + "/template/ja/nav_icon_back.png");
        Bitmap bmp = BitmapFactory.decodeFile(theFile.getAbsolutePath());
        if ((float) activity.getEndX() != 1f) {
            bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
        }

        ImageView iconView = new ImageView(getActivity());
        iconView.setImageBitmap(bmp);
        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // A left margin of 7 units of size1. The close icon's right margin copies this value so
        // the two icons sit symmetrically.
        iconLayoutParams.leftMargin = 7 * size1;
        iconView.setLayoutParams(iconLayoutParams);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not navigate the WebView's history. It sends "page_back" with this
                // fragment's tag to the activity, which decides what to do.
                activity.onMessage(tag, "page_back", null);
            }
        });
        navigationLayout.addView(iconView);

        /* バナーの表示サイズ */
        bannerView = new ImageView(getActivity());
        bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The banner box is 0.55 × getDensity() × density2 wide and 0.1 × that product high.
        // CENTER_INSIDE shrinks the image to fit without cropping.
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams((int)(0.55*activity.getDensity()*activity.density2), (int)(0.1*activity.getDensity()*activity.density2));
        bannerLayoutParams.gravity = Gravity.CENTER;
        bannerView.setLayoutParams(bannerLayoutParams);
        String bannerImageId = AppPreferences.getInstance(getContext()).getImageOmise();

        // バナー画像ID
        int bannerId = 0;
        // A null or empty preference leaves bannerId at 0, so no request is made. Integer.valueOf
        // throws NumberFormatException on a non-numeric value.
        if (bannerImageId != null && !bannerImageId.equals("")) {
            bannerId = Integer.valueOf(bannerImageId);
        }
        if (bannerId > 0) {
            // The query is "id=<id>", and the same id is passed as the key. The bitmap arrives
            // later through onResult, which puts it into bannerView.
            apiClient.loadImage(getActivity(), "id=" + bannerImageId, bannerImageId);
        }

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
            }
        });
        navigationLayout.addView(bannerView);

        // assets読み込み系
        File theFile_close = new File(assets_base + "/common/ja/omiseapp/nav_icon_close.png");
        Bitmap bmp_close = BitmapFactory.decodeFile(theFile_close.getAbsolutePath());
        if ((float) activity.getEndX() != 1f) {
            bmp_close = AppUtils.scaleBitmap(bmp_close, bmp_close.getWidth() * activity.getEndX(), bmp_close.getHeight() * activity.getEndX());
        }

        ImageView iconView2 = new ImageView(getActivity());
        iconView2.setImageBitmap(bmp_close);
        FrameLayout.LayoutParams iconLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        iconLayoutParams2.rightMargin = iconLayoutParams.leftMargin;
        iconView2.setLayoutParams(iconLayoutParams2);
        iconView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends "back_wagamachi_app" to the activity, which handles the close action.
                activity.onMessage(tag, "back_wagamachi_app", null);
            }
        });
        navigationLayout.addView(iconView2);

        // assets読み込み系
        File theFile3 = new File(cacheDir_root + "omiseapp/nav_bar_bg.png");
        Bitmap bmp3 =  BitmapFactory.decodeFile(theFile3.getAbsolutePath());
        if (activity.getEndX() != (float)1 ) {
            bmp3 = AppUtils.scaleBitmap(bmp3, bmp3.getWidth() * activity.getEndX(), bmp3.getHeight()*activity.getEndX());
        }

        FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webLayoutParams.topMargin = bmp3.getHeight();
        webView = (WebView) rootView.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);
        // Handles the page's geolocation requests with app dialogs instead of answering
        // automatically.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Runs when a pending geolocation prompt is withdrawn, and shows an error dialog
                // with a single close button.
                String strTitle     = getActivity().getResources().getString(R.string.dialog_error_title);
                String strMsg       = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String strClose     = getActivity().getResources().getString(R.string.dialog_button_close);
                AppUtils.showDialog(getActivity(), strTitle, strMsg, strClose);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String strTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                String strMsg   = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yesBtn   = getActivity().getResources().getString(R.string.dialog_button_yes);
                String nobtn    = getActivity().getResources().getString(R.string.dialog_button_no);

                // The dialog is made non-cancelable after it is shown, so the user must answer yes
                // or no. Both answers pass retain = false, so the page asks again on each request.
                new AlertDialog.Builder(getActivity())
                    .setTitle(strTitle)
                    .setMessage(strMsg)
                    .setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // originに位置情報を許可する（許可は保持しない）
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(nobtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // originに位置情報を許可しない（許可は保持しない）
                            callback.invoke(origin, false, false);
                            dialog.dismiss();
                        }
                    })
                    .show().setCancelable(false);
            }
        });

        // Turns on JavaScript, DOM storage, wide viewport with overview mode and single-column
        // layout so pages scale to the screen width. The WebView also draws with a software layer.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Android6以下の場合のみ実施
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Only below Android N: geolocation data goes into the app-private "localstorage"
            // directory, which is created if it is missing.
            File localStorageDir = getActivity().getDir("localstorage", 0);
            if(!localStorageDir.exists()){
                localStorageDir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(localStorageDir.getPath());
        }

        webView.getSettings().setGeolocationEnabled(true);

        // The first load starts here, before the footer is set up. Its finish callback updates the
        // buttons later.
        if (moveUrl != null && !moveUrl.equals("")) {
            webView.loadUrl(moveUrl);
        }

        webView.setScrollContainer(true);

        footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
        ImageButton imageButton1 = (ImageButton) footerLayout.findViewById(R.id.imageButton1);


        // 「戻る」の通常時のアイコンを設定
        Bitmap back      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
        BitmapDrawable backBtn = new BitmapDrawable(resources, back);
        // ボタンが非活性の時のアイコンを設定
        Bitmap back_dis      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());

        BitmapDrawable backDis = new BitmapDrawable(resources, back_dis);
        // A StateListDrawable picks the first state that matches. An enabled button shows the
        // normal icon and a disabled one shows the disabled icon; onPageFinished sets the enabled
        // state.
        StateListDrawable backSelect = new StateListDrawable();

        backSelect.addState(new int[] { android.R.attr.state_enabled }, backBtn);
        backSelect.addState(new int[] {-android.R.attr.state_enabled }, backDis);
        imageButton1.setImageDrawable(backSelect);

        ImageButton imageButton2 = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
        // 「進む」の通常時のアイコンを設定
        Bitmap next      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
        BitmapDrawable nextBtn = new BitmapDrawable(resources, next);
        // ボタンが非活性の時のアイコンを設定
        Bitmap next_dis      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());

        BitmapDrawable nextDis = new BitmapDrawable(resources, next_dis);
        StateListDrawable nextSelect = new StateListDrawable();
        nextSelect.addState(new int[] { android.R.attr.state_enabled }, nextBtn);
        nextSelect.addState(new int[] {-android.R.attr.state_enabled }, nextDis);
        imageButton2.setImageDrawable(nextSelect);

        ImageButton imageButton3 = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
        // 外部ブラウザで開くボタンのアイコンを設定
        Bitmap out      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
        BitmapDrawable outBtn = new BitmapDrawable(resources, out);
        // The open-externally and reload icons only have an enabled state. The shown code never
        // disables these two buttons.
        StateListDrawable outSelect = new StateListDrawable();
        outSelect.addState(new int[] { android.R.attr.state_enabled }, outBtn);
        imageButton3.setImageDrawable(outSelect);

        ImageButton imageButton4 = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
        // リロードボタンのアイコンを設定
        Bitmap reload      = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
        BitmapDrawable reloadBtn = new BitmapDrawable(resources, reload);
        StateListDrawable reloadSelect = new StateListDrawable();
        reloadSelect.addState(new int[] { android.R.attr.state_enabled }, reloadBtn);
        imageButton4.setImageDrawable(reloadSelect);

        // When the flag is set, the footer is given a height of 50 dp and a bottom margin equal to
        // the footer fragment's height minus 15 dp. For example, with a footer height of 150 px at
        // 3 px per dp, the margin is 150 − 45 = 105 px.
        if(needsFooterResize){

            LinearLayout inflate_footerLayout = (LinearLayout) rootView.findViewById(R.id.web_footer);
            int marginValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.getDisplayMetrics());
            int hgt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics());
            LinearLayout.LayoutParams inflate_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hgt);
            inflate_params.bottomMargin = (int) activity.footerFragment.getFooterHeight() - marginValue;
            inflate_footerLayout.setLayoutParams(inflate_params);
        }
    }

    /**
     * フッターのボタンを活性化する
     */
    private void setupFooterButtons() {
        // 戻るボタンの設定
        ImageButton imageButton1 = (ImageButton) footerLayout.findViewById(R.id.imageButton1);
        // Needs footerLayout and webView, which setupViews assigns; run calls this method right
        // after setupViews.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        // 進むボタンの設定
        ImageButton imageButton2 = (ImageButton) footerLayout.findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        // アウトボタンの設定
        ImageButton imageButton3 = (ImageButton) footerLayout.findViewById(R.id.imageButton3);
        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUrl is null before any page has loaded, and then the tap does nothing.
                // Otherwise the current page opens in another app through ACTION_VIEW.
                String url = webView.getUrl();
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // リロードボタンの設定
        ImageButton imageButton4 = (ImageButton) footerLayout.findViewById(R.id.imageButton4);
        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Receives the banner requested in setupViews and scales it to fit a square whose side is 0.44
     * × getDensity(), truncated. For example, with getDensity 500 the side is 220; a 440×110 image
     * gives ratio min(0.5, 2) = 0.5, so it becomes 220×55. A null bitmap leaves the banner empty.
     */
    @Override
    public void onResult(Bitmap loadImage, String id) {
        if (loadImage == null) {
            return;
        }

        // 表示するバナー画像のサイズを取得
        float maxWidth = (int)(0.44 * activity.getDensity());

        // 表示サイズに収まるよう縮小する
        float ratio = Math.min( maxWidth / loadImage.getWidth(), maxWidth / loadImage.getHeight() );

        Bitmap resizedBitmap = AppUtils.scaleBitmap(loadImage, loadImage.getWidth() * ratio, loadImage.getHeight() * ratio);
        bannerView.setImageBitmap(resizedBitmap);
    }
    
    /**
     * 指定されたパッケージのアプリがインストールされているかを返す
     *
     * @param uri パッケージ名
     * @return インストールされていればtrue
     */
    public boolean isAppInstalled(String uri) {
        // getApplicationInfo throws NameNotFoundException when the package is absent, and that
        // exception is turned into false.
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        try{
            ApplicationInfo info = pm.getApplicationInfo(uri, 0);
            installed = true;
        }catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Arguments must be set before the fragment is created, because containsKey is called on them
     * without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is the sender name passed to activity.onMessage by the navigation icons.
        tag = "WebFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        Bundle bundle = getArguments();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        if (bundle.containsKey("MOVE_URL")) {
            this.moveUrl = bundle.getString("MOVE_URL");
        }

        // The loading indicator stays on until the task posted by run finishes setting up the
        // views.
        activity.showLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only when there is no saved state. The layout is inflated without a
        // parent, and the image loader reports back to this fragment through onResult.
        if (savedInstanceState == null) {
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_wagamachi, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            apiClient = new PalletImageManager(getActivity());
            apiClient.setListener(this);
            // The thread only posts work to the main looper; all view setup runs on the main
            // thread.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The clients are detached before destroy so no more callbacks reach this fragment.
        // webView is set to null so a second call skips this block.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it hides the header, sets navigation icons 3 and 4,
        // sends "WEB," plus moveUrl to the footer and hides the footer. When moveUrl is null, the
        // message is "WEB,null".
        if (activity != null) {
            activity.clearPending();

            activity.setHeaderVisible(false);
            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setRightIcon(4);
            }
            if (activity.footerFragment != null) {
                activity.showFooterMessage("WEB," + moveUrl, null);
                activity.setFooterVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        try {
            // A Handler on the main looper moves the setup from the worker thread onto the UI
            // thread, where views may be changed.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    setupFooterButtons();
                    // Hides the loading indicator that onCreate showed, once both setup steps have
                    // finished.
                    activity.showLoading(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
