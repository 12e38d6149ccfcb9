/*
 * Hosts the app's root screen. onCreate sets up storage paths, configuration and services.
 * Notification intents become dialogs that either restart the settings download or return to the
 * top fragment, and picker results are routed back to the fragment that asked for them. Static
 * fields hold the language list, shop list and account settings, so other code can reach them
 * without this instance. Inner classes drive an embedded WebView, relay text from the loaded page
 * through a JavaScript alert, and unpack the shared zip archive before the template unzip step
 * runs.
 */
package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.ImageSaveDialog;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.image.MemoryBitmapCache;
import jp.gartador.copro.common.method.AesFileDecryptor;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.LanguageResponse;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.SettingFragment;
import jp.gartador.copro.fragment.TimelineEditFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.network.social.FacebookFragment;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
        implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconManager.BeaconListener, AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

    /**
     * Static, so it is shared by every instance. The language dialog's click handler passes this
     * field, not its own local choice, to applyLocale.
     */
    public static String language;
    /**
     * Set in onCreate to the app's external files directory. loadAppSettings looks up its
     * encrypted settings files here.
     */
    public static String appDataDir;
    /**
     * Built in onCreate as the package name plus ".broadcastToken", and registered as the only
     * action of broadcastFilter.
     */
    public static String broadcastAction;
    public static boolean callQueueDone;
    public static boolean globalFlag;

    // Data store objects for language list, shop list and app settings
    public static LanguageResponse languageResponse = new LanguageResponse();
    public static ShopAppInfoList shopCodeResponse = new ShopAppInfoList();
    public static AccountData appSettingsStore = new AccountData();

    public boolean busy;
    public boolean cancelled;
    /**
     * Filled in onCreate from the container app id in AppConfig, right after AppConfig is
     * initialized.
     */
    public String deviceKey;
    public RoadServiceInputFragment roadServiceInputFragment;
    public SettingFragment settingFragment;
    /**
     * Target of file-chooser results (request code 1002). Whether it has a pending load decides if
     * it gets a URI or a decoded file path.
     */
    public WebFragment activeFragmentHolder;
    public RegistrationFragment registrationFragment;
    public NetworkClient apiClient;
    SensorManager sensorManager;
    /**
     * loadAppSettings stores the whole decrypted settings text here before parsing it.
     */
    public String currentScreenName;
    /**
     * Rebuilt from the JSON shop array kept in AppPreferences, both in onCreate and after
     * addThemeItem appends a shop.
     */
    List<ShopAppInfoList> couponList;
    public String appId;
    /**
     * Language dialog. showLanguageDialog keeps it so a dialog already showing can be dismissed
     * before a new one is built.
     */
    Dialog alertDialog;
    public ImageSaveDialog commonHelper;
    /**
     * Notification dialog created in onNewIntent. It cannot be cancelled, so only its close button
     * ends it.
     */
    AlertDialog alertDialog2;
    /**
     * Reset to an empty array on every addThemeItem call. It then holds the stored shops plus the
     * one just appended.
     */
    public JSONArray shopJsonArray;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private BeaconManager beaconManager;
    /**
     * Points at the external files directory. onCreate creates that directory when it does not
     * exist yet.
     */
    private File backupFile;
    private TimelineEditFragment timelineEditFragment;
    private FacebookFragment facebookFragment;
    private WebView webView;
    private GoogleCloudMessaging gcmClient;
    private IntentFilter broadcastFilter;
    private GoogleApiClient googleApiClient;
    public boolean hidden;
    public DrawerLayout drawerLayout;
    public DrawerMenuView connectionHelper;
    CookieManager cookieManager;
    public boolean paused;
    public boolean resumed;
    public final String label;
    private String appVersion;
    private String installTag;
    public boolean loaded;
    public boolean started;
    boolean locked;
    public final int primaryValue;
    public final int secondaryValue;
    public boolean shown;
    public float scale;
    /**
     * Set to true on every activity result, whatever the request code.
     */
    private boolean navigationBlocked;
    public String statusText;
    /**
     * Guards initBeacon in onActivityResult so it is only called while this flag is false.
     */
    private boolean beaconInitialized;
    /**
     * While true, onActivityResult skips the beacon start-up that follows other request codes.
     */
    public boolean backgrounded;
    private boolean checkedA;
    /**
     * When false, onCreate runs migrateUserData. When true, closing a notification dialog starts a
     * new settings download instead of returning to the top fragment.
     */
    public boolean hasCachedData;
    private BroadcastReceiver networkReceiver;

    /**
     * Consumes page alerts. Returning true from onJsAlert tells the WebView the alert was handled,
     * so no default dialog appears.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden on every alert, even one with an empty message that is then
            // dropped.
            webView.setVisibility(View.INVISIBLE);
            if (message == null || message.length() == 0) {
                return true; }
            introduceFragment.showMessage(message);

            return true;
        }
    }
    /**
     * Keeps all navigation inside the same WebView and shows a spinner while each page loads.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;


        public PageWebViewClient() {
            super();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // After hiding the spinner, it injects script that alerts the first text node of the
            // page's first code element, if there is one. That alert reaches the view's chrome
            // client, which for JsAlertChromeClient passes the text to introduceFragment.
            progressDialog.hide();
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only this exact authorize address is swapped for authUrl, and only when authUrl is
            // set. Every other URL loads unchanged.
            if(authUrl!=null && url.equals("https://twitter.com/oauth/authorize")) {
                url = authUrl;
            }
            view.loadUrl(url);
            // Returning true after loading the URL ourselves stops the WebView from handling the
            // same navigation a second time.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One ProgressDialog is created lazily per client and reused for every later page
            // start.
            if (progressDialog == null) {
                String loadingString = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadingString);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }
    }

    /**
     * Runs as a raw AsyncTask. doInBackground casts its parameters to String[] and unpacks the
     * shared archive off the main thread, then onPostExecute decides whether to go on to the
     * template step.
     */
    public class ZipExtractTask extends AsyncTask {

        protected String extractCommonZip(String... urls) {
            // The archive always comes from downloadDir/common.zip and is unpacked into cacheDir.
            // The urls argument is not read.
            String sourceFile = downloadDir + "/" + "common.zip";
            String destinationPath = cacheDir;
            String ZIP_PASSWORD = AppConfig.getInstance().getZipPassword();
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(sourceFile);

                // The password from AppConfig is applied only when the archive reports itself as
                // encrypted.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(ZIP_PASSWORD);
                }
                zipFile.extractAll(destinationPath);
            } catch (ZipException exception) {
            }
            return null;
        }

        protected void onZipExtracted(String file) {
            super.onPostExecute(file);
            // More than three retries (extractRetries of 4 or higher) ends in the communication
            // error dialog. Otherwise TemplateUnzipTask is started with no arguments.
            if (extractRetries > 3) {
                showCommError();
            } else {
                new TemplateUnzipTask().execute(new String[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractCommonZip((String[]) params);
        }

        // This method is invoked after doInBackground() returns.
        @Override
        protected void onPostExecute(Object result) {
            onZipExtracted((String)result);
        }
    }

    /**
     * Builds a non-cancellable language picker. Only languages listed in languageResponse get a
     * radio button, and pressing the button applies the checked choice.
     */
    public void showLanguageDialog(){
        // A dialog left open from an earlier call is dismissed first, so only one picker shows at
        // a time.
        if (alertDialog!= null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        alertDialog = new  Dialog(RootActivityImpl.this);
        View viewInflated = getLayoutInflater().inflate(R.layout.custom_dialog_language, null);
        // Set the custom layout
        alertDialog.setContentView(viewInflated);
        // Set the title of the dialog
        alertDialog.setTitle("Choose language");
        // Set whether the dialog is cancelable or not
        alertDialog.setCancelable(false);
        final RadioGroup languageRadioGroup = (RadioGroup)viewInflated.findViewById(R.id.radio_group);
        Button languageDialogButton = (Button) viewInflated.findViewById(R.id.btn_dialog_language);
        final RadioButton radioButtonVN = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Vn);
        final RadioButton radioButtonEN = (RadioButton)viewInflated.findViewById(R.id.rd_btn_En);
        final RadioButton radioButtonJP = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Ja);
        final RadioButton radioButtonTH = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Th);
        final RadioButton radioButtonChina = (RadioButton)viewInflated.findViewById(R.id.rd_btn_china);
        final RadioButton radioButtonYoruba = (RadioButton)viewInflated.findViewById(R.id.rd_btn_yo);
        // Each radio button is hidden unless its code appears in languageResponse.getLanguages().
        // For example, a list of only "en" and "ja" leaves two choices.
        if(!languageResponse.getLanguages().contains("vi"))
            radioButtonVN.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("ja"))
            radioButtonJP.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("th"))
            radioButtonTH.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("en"))
            radioButtonEN.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("zh_TW"))
            radioButtonChina.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("yo"))
            radioButtonYoruba.setVisibility(View.GONE);
        alertDialog.show();
        languageDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = languageRadioGroup.getCheckedRadioButtonId();
               // With no button checked, getCheckedRadioButtonId returns -1. The handler then
               // shows a toast and keeps the dialog open.
               if(selectedId==-1) {
                    Toast.makeText(RootActivityImpl.this, "Choose language!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This local shadows the static language field. It starts as "en", so an id that
                // matches none of the buttons falls back to English.
                String language = "en" ;
                if(selectedId == radioButtonVN.getId())
                    language="vi";
                else if (selectedId == radioButtonJP.getId())
                    language="ja";
                else if (selectedId == radioButtonTH.getId())
                    language="th";
                else if (selectedId == radioButtonEN.getId())
                    language="en";
                else if (selectedId == radioButtonChina.getId())
                    language="zh_TW";
                else if (selectedId == radioButtonYoruba.getId())
                    language="yo";
                setLanguage(language);
                alertDialog.dismiss();
                // applyLocale gets the static RootActivityImpl.language field, read after
                // setLanguage has run, not the local chosen above.
                applyLocale(RootActivityImpl.language);

            }
        });
    }

    /**
     * Appends the shop with the given code to the shop list stored in AppPreferences, but only if
     * that code is not stored yet and appears in shopCodeResponse. It then reloads couponList from
     * the result.
     */
    public void addThemeItem(String  currentShopCode) {
        Gson gson = new Gson();
        ShopAppInfoList item = null;
        shopJsonArray = new JSONArray();

        AppPreferences pre = AppPreferences.getInstance(appContext);
        // Running counter kept in preferences. Each newly added shop takes the current value as
        // its total count, and the counter moves up by one.
        int id = pre .getId();
        String shopId = AppPreferences.getInstance(appContext).getArrayShop();
        ArrayList<ShopAppInfoList> shops = new Gson().fromJson(shopId, new TypeToken<List<ShopAppInfoList>>() {}.getType());
        // Empty or unparsable-to-null stored data becomes an empty list, so the duplicate search
        // below always has a list to walk.
        if(shops==null || shops.size()==0)
            shops = new ArrayList<>();

        ShopAppInfoList storedShop = null;
        for (ShopAppInfoList shop : shops)
            if (shop.getShopCode().equals(currentShopCode)) {
                storedShop = shop;
                break;
            }

        // Only a shop that is not stored yet is taken from the shop list and appended
        if (storedShop == null) {
            for (ShopAppInfoList sP : shopCodeResponse.getApps()) {
                if (sP.getShopCode().equals(currentShopCode)) {
                    item = sP;
                    // Example: the stored id is 5 and code "A" is new. The shop gets total count 5
                    // and the preference becomes 6. A code that is not found leaves the counter
                    // unchanged.
                    item.setTotalCount(id);
                    pre.setId(id + 1);
                    break;
                }
            }

        }

        if (item != null) {
            String data = gson.toJson(item);
            try {
                // An empty string or the literal "null" means nothing is stored yet, so the empty
                // array created above is kept. Otherwise the stored JSON is parsed so the new shop
                // is appended to it.
                if (shopId.length() == 0 || shopId.equals("null")) {

                } else shopJsonArray = new JSONArray(shopId);

                shopJsonArray.put(new JSONObject(data));

            } catch (JSONException je) {
            }

            // The list is rebuilt from the JSON array, so couponList includes the shop just added.
            // When nothing was added, couponList is left as it was.
            couponList = new Gson().fromJson(shopJsonArray.toString(), new TypeToken<List<ShopAppInfoList>>() {
            }.getType());

        }
    }

    /**
     * Decrypts appDataDir/app_setting_<fileName>.dat with the configured key and IV, and parses
     * the JSON into the shared static appSettingsStore. The same object is returned whether or not
     * this succeeded.
     */
    public AccountData loadAppSettings(String fileName) {
        AccountData appSettings = appSettingsStore;
        byte[] decryptedBytes = null;
        String permLevelCacheKey = appDataDir + "/"+"app_setting_"+fileName+".dat";
        String c = AppConfig.getInstance().getConfigKey();
        String d = AppConfig.getInstance().getConfigIv();
        try {
            decryptedBytes =  AesFileDecryptor.decryptFile(c,d,permLevelCacheKey);
            String permLevelCacheRaw = new String(decryptedBytes, "UTF-8");
            currentScreenName = permLevelCacheRaw;
            JSONObject json = new JSONObject(permLevelCacheRaw);
            appSettings.parse(json);
            // The settings file is removed only after decryption and parsing both succeed. On any
            // caught exception it stays on disk and the store keeps its earlier values.
            removeFile(permLevelCacheKey);
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (JSONException e) {
        }
        return appSettings;
    }

    /**
     * Shows a fixed message with an OK button that has no listener, so pressing it only closes the
     * dialog.
     */
    public void showCommError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
        builder.setMessage("通信電波の良い場所で再度お試し下さい");
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set before the request code is checked, so every returning result, including a cancelled
        // one, sets this flag.
        navigationBlocked = true;

        // Request 1000 returns a picked image for the timeline editor. It is decoded at a reduced
        // sample size.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                try {
                    //再度縮小して返す
                    InputStream resultInput = getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int scale = 2;
                    // Doubles the sample size, starting from 2, until halving again would bring
                    // either dimension in options below 100 pixels. The last value is then used as
                    // inSampleSize.
                    while (true) {
                        if (options.outWidth / scale / 2 < 100 || options.outHeight / scale / 2 < 100) {break;}
                        scale *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    Bitmap bitmap = BitmapFactory.decodeStream(resultInput, null, options);
                    resultInput.close();

                    if (timelineEditFragment != null) {
                        // The picked image is passed on only if the timeline editor exists. Any
                        // exception while reading it is swallowed and nothing is delivered.
                        this.timelineEditFragment.setPickedImage(bitmap, data.getData());
                    }
                } catch (Exception e) {
                }
            }

        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    InputStream resultInput = getContentResolver().openInputStream(data.getData());
                    Bitmap bitmap = BitmapFactory.decodeStream(resultInput);
                    resultInput.close();

                    if (settingFragment != null) {
                        this.settingFragment.setPhoto(bitmap, data.getData());
                    }
                } catch (Exception e) {
                }
            }

        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // Chose file on android
                try
                {
                    if(activeFragmentHolder !=null && activeFragmentHolder.hasPendingLoad)
                    {
                        Uri resultUri = null;
                        if (data != null)
                            resultUri = data.getData();
                        activeFragmentHolder.deliverUploadResult(resultUri);
                    }
                    else if(activeFragmentHolder !=null && data.getData().toString().startsWith("file://"))
                    {
                        String path_decrypt= URLDecoder.decode(data.getData().toString().replace("file://",""),"utf-8");
                        activeFragmentHolder.deliverFilePathResult(path_decrypt,data.getData());
                    }//process with uri
                    else if(activeFragmentHolder !=null)
                    {
                        if (data == null || data.getData() == null) {
                            // With no usable data an error dialog is shown. Its close button
                            // reports a null path and URI, so the fragment still gets an answer.
                            AlertDialog builder = new AlertDialog.Builder(this)
                                    .setTitle(resources.getString(R.string.dialog_error_title))
                                    .setMessage(resources.getString(R.string.dialog_error_get_data))
                                    .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            activeFragmentHolder.deliverFilePathResult(null,null);
                                        }
                                    })
                                    .show();

                            builder.setCancelable(false);
                        }
                        else
                        {
                            ContentResolver content = getContentResolver();
                            // Content URIs are resolved to a file path. When no path comes back,
                            // the same error dialog is used.
                            String file_path= AppUtils.getFilePathFromUri(getApplicationContext(),data.getData(),content);

                            if(file_path!=null && file_path.length() != 0)
                            {
                                String path_decrypt= URLDecoder.decode(file_path,"utf-8");

                                activeFragmentHolder.deliverFilePathResult(path_decrypt,data.getData());
                            }
                            else
                            {
                                AlertDialog builder = new AlertDialog.Builder(this)
                                        .setTitle(resources.getString(R.string.dialog_error_title))
                                        .setMessage(resources.getString(R.string.dialog_error_get_data))
                                        .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                activeFragmentHolder.deliverFilePathResult(null,null);
                                            }
                                        })
                                        .show();

                                builder.setCancelable(false);
                            }
                        }

                    }
                } catch (Exception e)
                {
                    // Any exception in the chooser handling ends the method quietly, and no result
                    // reaches the fragment.
                    return;
                }
            } else {
                // Selection was cancelled: report an empty result
                if (activeFragmentHolder.hasPendingLoad) {
                    activeFragmentHolder.deliverUploadResult((Uri) null);
                } else {
                    activeFragmentHolder.deliverFilePathResult(null, null);
                }
            }
        } else {
            // Any other request code is forwarded to the Facebook callback manager when that
            // fragment exists.
            if (facebookFragment != null) {
                facebookFragment.getCallbackManager().onActivityResult(requestCode, resultCode, data);
            }

            if (!backgrounded) {
                // On API 18 and higher, with checkedA set and the activity in the foreground, the
                // call queue is marked done and beacons are started once.
                if (checkedA && Integer.valueOf(Build.VERSION.SDK_INT) >= 18) {
                    callQueueDone = true;
                    if (!beaconInitialized) {
                        initBeacon();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    /**
     * Setup order matters. AppConfig.initialize must come before any getInstance call, and the
     * network check returns early, so the later steps only run when a connection is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        commonHelper = new ImageSaveDialog(this);

        AppConfig.initialize(this);
        this.deviceKey = AppConfig.getInstance().getContainerAppId();

        // Both backupFile and appDataDir come from the external files directory, and the directory
        // is created if it is missing.
        backupFile = new File(this.getExternalFilesDir(null) + "");
        appDataDir = this.getExternalFilesDir(null) + "";
        if (!backupFile.exists()) {
            backupFile.mkdirs();
        }

        broadcastAction = getPackageName() + ".broadcastToken";
        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(broadcastAction);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        //ネットワーク非接続の場合はエラー画面を表示する
        if(!AppUtils.isNetworkConnected(this)){
            // Without a network, the user sees a dialog that cannot be cancelled, and closing it
            // finishes the activity. Because of the early return, cookies, GCM and the API client
            // are never set up in that case.
            AlertDialog fallbackDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.error_title))
                    .setMessage(getResources().getString(R.string.communication_can_not_performed))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            finish();
                        }
                    })
                    .show();

            fallbackDialog.setCancelable(false);
            return;
        }

        // If launched from notification, handle it
        if (getIntent() != null) {
            String type = getIntent().getType();
            // An intent typed "notification" at launch is handled the same way as one arriving
            // later through onNewIntent.
            if (type != null && type.equals("notification")) {
                this.onNewIntent(getIntent());
            }
        }

        Resources res = getResources();
        loadFlags();

        //Initializing
        if (!hasCachedData) {
            migrateUserData();
        }

        appVersion = AppUtils.getAppVersion(this);

        if (res == null) {
            res = getResources();
        }

        try {
            // On re-creation, fragments restored by the framework are released before the screen
            // and services are set up again.
            if (savedInstanceState != null) {
                this.fragmentManager = getSupportFragmentManager();
                if (this.fragmentManager.getFragments() != null && this.fragmentManager.getFragments().size() > 0) {
                    releaseAllComponents();
                }
            }

            initializeScreenAndServices();
            migrateEncryptedTokens();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception e) {}
        String shopId = AppPreferences.getInstance(this).getArrayShop();
        // couponList is loaded from the stored shop JSON only when the stored string is not empty.
        if(!shopId.equals("")) {
            couponList = new Gson().fromJson(shopId, new TypeToken<List<ShopAppInfoList>>() {}.getType());
        }
        // The preferences file name joins the configured key and appId with an underscore, and the
        // install tag key adds appId as well.
        SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + '_' + appId, MODE_PRIVATE);
        installTag = prefs.getString("INSTALL_TAG_"+appId,"");
        try {
            // When the install tag reads INSTALL_END, the saved login is overwritten with an empty
            // string.
            if (installTag.equals("INSTALL_END")) {
                AppUtils.saveLogin(this, "");
            }
        } catch (IOException e) {
        }

        //GCMの利用開始
        // Create a new instance for cloud messaging
        this.gcmClient = GoogleCloudMessaging.getInstance(this);

        // Create Google API Client for Deep Linking
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.root, menu);
        return true;
    }

    /**
     * Clears the bitmap cache and drops the API client. It then unregisters the network receiver
     * and tears the WebView down in order: stop loading, detach both clients, destroy, and clear
     * the field, all before calling the superclass.
     */
    @Override
    public void onDestroy() {
        MemoryBitmapCache.clear();

        apiClient = null;

        unregisterReceiver(networkReceiver);

        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        if (fragmentManager != null && fragmentManager.getFragments() != null) {
            fragmentManager.getFragments().size();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();

        // Show-when-locked is set for every new intent, whether or not it is a notification.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (type != null && type.equals("notification")) {
            Resources res  = getResources();
            String dialogTitle = res.getString(R.string.dialog_notification_title);
            String closeString = res.getString(R.string.dialog_button_close);

            // These extras come from the notification. The news, coupon and ticket ids are stored
            // under the notification's app id only when present.
            String message = intent.getStringExtra("message");
            String appName = intent.getStringExtra("app_name");
            String notificationAppId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponId = intent.getStringExtra("coupons_id");
            String ticketId = intent.getStringExtra("tickets_id");

            // Example: app name "Shop" and message "Sale" give "[Shop]  Sale". Because of the
            // brackets the text is never empty.
            String formatData = "[" + appName + "]" + "  " +  message;

            if(newsId != null)
            {
                AppPreferences.getInstance(getApplicationContext()).setNewsId(notificationAppId, newsId);
            }
            if(couponId!= null)
            {
                AppPreferences.getInstance(getApplicationContext()).setCouponId(notificationAppId, couponId);
            }
            if(ticketId != null)
            {
                AppPreferences.getInstance(getApplicationContext()).setTicketId(notificationAppId, ticketId);
            }

            if (formatData != null && formatData.length() != 0) {
                if (formatData.equals("")) {
                    return;
                }

                alertDialog2 = new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(formatData)
                    .setPositiveButton(closeString, new DialogInterface.OnClickListener() {
                        // getIntent() returns the intent the activity holds, which this method
                        // does not replace. So app_id is read from that intent, not from the
                        // notification intent.
                        public void onClick(final DialogInterface dialog, final int id) {
                            if(hasCachedData) {
                                if (getIntent().getExtras() != null) {
                                    if (getIntent().getExtras().containsKey("app_id"))
                                    appId = getIntent().getExtras().getString("app_id");
                                }
                                AppPreferences.getInstance(getApplicationContext()).setStartActivitySuccess(true);

                                // When cached data exists, the settings and customize files are
                                // downloaded again for appId, and the top-fragment path below is
                                // skipped.
                                new AppDatDownloadTask().execute(new String[]{String.valueOf(appId), "app_setting", "app_customize"});
                                return;
                              }
                                // Flag 0 pops back to the "fragment_top" entry but keeps that
                                // entry itself.
                                getSupportFragmentManager().popBackStack("fragment_top", 0);
                                acquireWakeLock();
                                logEvent("BASE_THEMA_REQUEST_START", (String) null);
                        }
                    })
                    .show();
                alertDialog2.setCancelable(false);
            }

        }
        else
        {
            // A non-notification intent marks the start as successful and takes the wake lock. The
            // request-start event is logged only when the download for appId has finished.
            AppPreferences.getInstance(appContext).setStartActivitySuccess(true);
            acquireWakeLock();
            if(AppPreferences.getInstance(this).isFinishDownload(appId)){
                logEvent("BASE_THEMA_REQUEST_START", (String) null);
            }

        }


    }

}
