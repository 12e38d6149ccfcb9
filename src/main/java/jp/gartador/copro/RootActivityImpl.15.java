/*
 * Hosts the app's fragments and coordinates its start-up work across the activity lifecycle.
 * onStart and onStop bracket the API client and app indexing. onResume requests runtime
 * permissions and then loadMainContent, which picks appId and starts the settings download. Other
 * steps decrypt a customization file into the shared DisplayStyle, unpack an encrypted zip with an
 * entry-path check, and send user flags as JSON through ConfigLoadTask. A shake detector and the
 * road-service mail builder draw on the static userInfo, appConfig and cardList, and several
 * boolean flags set in one lifecycle callback are read in another.
 */
package jp.gartador.copro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AesFileDecryptor;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LocationService;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.DisplayStyle;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconManager.BeaconListener,
        AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

    public final String logTag;

    SensorManager sensorManager;
    /**
     * Accelerometer axes of the last sample accepted by onSensorChanged; they start at 0, so the
     * first accepted sample is measured against zero.
     */
    private float accelX, accelY, accelZ;
    /**
     * Time in milliseconds of the last accepted accelerometer sample, used both for the 100 ms
     * throttle and as the divisor in the shake speed.
     */
    private long lastClickTime;
    /**
     * True once a permission request has been made since the last onStart, so onResume does not
     * repeat it on every resume unless a rationale should be shown.
     */
    private boolean isRegistering;

    public DrawerLayout drawerLayout;
    public DrawerMenuView drawerMenuView;

    /**
     * Set true in onStart and false in onPause, so after a pause and resume it stays false until
     * the activity is started again.
     */
    public static boolean callQueueDone;


    public String appId;
    public static String appDataDir;
    private boolean isLoading;

    private IntentFilter broadcastFilter;
    private Context appContext;
    private String appVersion;

    // Last known location
    public double latitude;
    public double longitude;

    public static boolean debugMode;

    /**
     * Static and shared by every instance; loadCustomize fills this same object in place rather
     * than replacing it.
     */
    public static DisplayStyle customizeData = new DisplayStyle();
    public static AccountData accountData = new AccountData();

    public static UserDataStore userInfo;
    public static MemberInfoList cardList = new MemberInfoList();
    /**
     * Holds the decrypted customization JSON text once loadCustomize has read it.
     */
    public String currentScreenName;

    /**
     * Returns the shared customizeData whether or not a file was read, so a missing file or any
     * failure leaves the previous style in place.
     */
    public DisplayStyle loadCustomize(String id) {
        String datFilePath = appDataDir + "/app_customize_" + id + ".dat";
        File f = new File(datFilePath);
        if(f.exists()){
            String key = AppConfig.getInstance().getConfigKey();
            String iv = AppConfig.getInstance().getConfigIv();
            try {
                // The key and IV come from AppConfig, and the file content is decoded as UTF-8
                // before parsing.
                byte[] decryptedBytes = AesFileDecryptor.decryptFile(key, iv, datFilePath);
                currentScreenName = new String(decryptedBytes, "UTF-8");
                JSONObject data = new JSONObject(currentScreenName);

                customizeData.parseStyle(data);
                // Deletion happens only after decrypt, decode and parse all succeed; any exception
                // skips it, so a bad file stays on disk and is tried again on the next call.
                removeFile(datFilePath);


            } catch (IOException e) {
            } catch (NoSuchAlgorithmException e1) {
            } catch (NoSuchPaddingException e2) {
            } catch (InvalidKeyException e3) {
            } catch (JSONException e4) {
            }

        }
        return customizeData;

    }


    // Location
    private Location lastLocation;
    /**
     * A new LocationService replaces this on every setupLocation call.
     */
    private LocationService locationHelper2;
    private GoogleApiClient googleApiClient;

    /**
     * Persisted across process recreation under the "isBrowser" preference key by
     * onSaveInstanceState and onRestoreInstanceState.
     */
    public static boolean appReady;
    public static AppConfig2 appConfig;
    public int currentIndex;

    public boolean fromAppLink;
    private boolean activityResultPending;
    boolean downloadStarted;

    List<ShopAppInfoList> couponList;
    public boolean flagS;
    int retryCount2;
    //Resources
    Resources resources;
    public float density;
    public float scaledDensity;

    private FragmentManager fragmentManager;
    private int clickCount;

    private boolean checkedA;

    private boolean isLanguageReady;
    public boolean dialogShown;


    public boolean hasCachedData;
    private BroadcastReceiver networkReceiver;

    public int callAttempts;
    private boolean callDialogShowing;
    private boolean callInProgress;
    private boolean checkDeviceRequested;

    public final int requestCodeCamera;

    AlertDialog alertDialog2;

    private Intent pendingIntent;
    CookieManager cookieManager;

    public boolean checkTokenUpdate;
    public boolean externalLinkOpened;
    public boolean backPressed;

    public RegistrationFragment registrationFragment;
    public RoadServiceMapFragment mapFragment;
    public RoadServiceInputFragment roadServiceInputFragment;


    /**
     * Runs extractCommonZip off the main thread and, on completion, either reports a communication
     * error or starts TemplateUnzipTask.
     */
    public class ZipExtractTask extends AsyncTask {
        /**
         * Unpacks common.zip from downloadDir into cacheDir, applying the configured password only
         * when the archive reports encryption.
         */
        protected String extractCommonZip(String... dif) {
            String sourcePath = downloadDir + "/common.zip";
            String outputPath = cacheDir;
            String pw = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(sourcePath);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(pw);
                }
                // Every entry is checked before anything is written, so one entry resolving
                // outside cacheDir aborts the whole extraction rather than leaving a partial set.
                List<?> headers = zipFile.getFileHeaders();
                if (headers != null) {
                    for (Object header : headers) {
                        String entryName = ((FileHeader) header).getFileName();
                        if (!isWithinDirectory(outputPath, entryName)) {
                            throw new ZipException("Entry is outside of the target directory: " + entryName);
                        }
                    }
                }
                // Errors from the check, from opening the archive or from extraction are caught
                // silently, so the caller cannot tell success from failure.
                zipFile.extractAll(outputPath);
            } catch (ZipException e) {
            } catch (IOException e) {
            }

            // Always returns null, so onZipExtracted receives null as its argument.
            return null;
        }

        /**
         * Resolves the entry against the canonical base and compares canonical paths, so ".."
         * segments and symbolic links are evaluated first; for base /data/cache, entry "../x"
         * becomes /data/x and is rejected, while "a/b" becomes /data/cache/a/b and is accepted.
         */
        private boolean isWithinDirectory(String baseDir, String entryName) throws IOException {
            File base = new File(baseDir).getCanonicalFile();
            String basePath = base.getPath();
            String targetPath = new File(base, entryName).getCanonicalPath();
            // Appending the separator stops a sibling such as /data/cache2/x from matching base
            // /data/cache by plain string prefix.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }

        protected void onZipExtracted(String fileUrl) {
            super.onPostExecute(fileUrl);
            // extractRetries is only read here; more than 3 shows the error, otherwise the
            // template step always follows, even when extraction failed.
            if (extractRetries > 3) {
                showCommError();
            } else {
                new TemplateUnzipTask().execute(new String[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractCommonZip((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Object o) {
            onZipExtracted((String) o);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*************************************/
    @Override
    public void onPause() {
        super.onPause();


        callQueueDone = false;
        debugMode=false;
        // Pairs with startSync in onResume so cookie syncing runs only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();

        // Unregistered here and re-registered in onResume, so shake detection only runs while the
        // activity is resumed.
        sensorManager.unregisterListener(this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a permission that is denied without a rationale to show reaches the handler after the switch
        switch (requestCode){

            // Codes 1000, 1001 and 1002 check the camera, call and phone-state permissions; any
            // other code, including the one onResume passes, checks external storage in the
            // default branch.
            case 1000:
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)
                        ){
                    break;
                }
                return;

            case 1001:

                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)
                        ){
                    break;
                }
                return;

            case 1002:

                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)
                        ){
                    break;
                }
                return;


            default:
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ){
                    break;
                }
                return;

        }
        // Reached only through a break; every other path returns from the case without calling the
        // handler.
        onPermissionsGranted();
    }

    /*************************************/
    @Override
    public void onRestart() {
        super.onRestart();

        // Resets per-visit flags so the next resume starts from a fresh state; onResume then sets
        // isLanguageReady back to false.
        checkDeviceRequested = false;
        isLanguageReady = true;
        checkedA = false;
        callInProgress = false;
        clickCount = 0;

       if (externalLinkOpened) {
            externalLinkOpened = false;
            // Posted to the main looper so the back-stack check runs after restart finishes rather
            // than inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Looks only at the last entry in the fragment list; if its tag is not
                    // "fragment_top", the stack is popped back to that entry, keeping it because
                    // flags are 0.
                    int lastIndex = fragmentManager.getFragments().size()-1;
                    Fragment local = fragmentManager.getFragments().get(lastIndex);
                    if( local!=null){
                        String txt = local.getTag();
                        if(txt!=null && !txt.equals("fragment_top") ) {
                            fragmentManager.popBackStack("fragment_top", 0);
                        }
                    }

                }
            });


        }


    }
    /*************************************/

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        // The preference file name is the config prefix joined to appId, for example "prefix_42",
        // so each app id keeps its own saved value.
        String userPref = AppConfig.getInstance().getPrefKey() + "_" + appId;
        SharedPreferences prefs = getSharedPreferences(userPref, 0);
        SharedPreferences.Editor spe = prefs.edit();

        appReady = prefs.getBoolean("isBrowser", false);
        // The key is removed right after reading, so a saved value is restored once only.
        spe.remove("isBrowser");
        spe.apply();
    }



    /**
     * cacheDir is the extraction target and downloadDir holds common.zip; both are static and
     * shared with ZipExtractTask.
     */
    public static String cacheDir;
    public static String downloadDir;

    /*********************************/
    @Override
    public void onResume() {
        super.onResume();


        // Registered on each resume.
        registerReceiver(networkReceiver, broadcastFilter);

        //Shake Motion
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);

        // Runtime permissions exist only from API 23; older devices skip the request and load
        // content straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] list = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,

            };

            // READ_PHONE_STATE is added to the requested set only when dialogShown is true.
            if(dialogShown ) {
                list = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                };


            }


            boolean hasPermission = hasPermissions(this,list);

           // Storage is tested on its own as well as through the list, and a missing permission
           // from either check triggers the request path.
           if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED

                   || !hasPermission

           ) {
                // Requests are made when the system suggests a rationale or no request has been
                // made since onStart; otherwise nothing loads until permissions change.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) || !this.isRegistering) {
                    this.isRegistering = true;
                    // retryCount2 is used as the request code, so onRequestPermissionsResult
                    // routes it by that value.
                    ActivityCompat.requestPermissions(this, list, retryCount2);
                }
            }else{
               // With every permission held, a pending call dialog takes priority over loading the
               // main content.
               if(callDialogShowing)
                 requestCallPermission();
               else{

                  loadMainContent();
                }
            }

        } else {
            loadMainContent();
        }


        // These resets run on every resume after the permission branch, whichever path it took.
        isLanguageReady = false;
        activityResultPending = false;
        callAttempts = 0;
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Nothing is saved when resources is null.
        if (resources == null) {
            return;
        }
        String userPref = AppConfig.getInstance().getPrefKey() + "_" + appId;
        SharedPreferences prefs = getSharedPreferences(userPref, 0);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("isBrowser", appReady);
        spe.apply();
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {

        // Shakes are ignored unless the app config enables them and a non-empty user id exists.
        if (!appConfig.isShakeMotion()) {
            return;
        }
        if(userInfo.getUserId()==null || userInfo.getUserId().equals("")  ){
            return;

        }

        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long currentTime = System.currentTimeMillis();
        // Take at most one sample every 100 ms
        if ((currentTime - lastClickTime) <= 100) {
            return;
        }
         // Measured from the previous accepted sample, so it is always more than 100 ms here.
         long diffTime = (currentTime - lastClickTime);
        lastClickTime = currentTime;

        float x = values[0];
        float y = values[1];
        float z = values[2];
        // Compares the change in the sum of the three axes per millisecond, scaled by 10000; for
        // example a change of 60 over 150 ms gives 60/150*10000 = 4000.
        float total_speed = Math.abs(x + y + z - accelX - accelY - accelZ) / diffTime * 10000;

        // Above 3500 the shake URL is logged with IS_SHAKE set, unless callAttempts is exactly 8;
        // callAttempts is reset to 0 in onResume.
        if (total_speed > 3500 && callAttempts != 8) {
            Bundle parameters = new Bundle();
            parameters.putString("MOVE_URL", appConfig.getShakeMotionUrl());
            parameters.putBoolean("IS_SHAKE", true);
            onLog("RootActivity", "move_web_shake", parameters);
        }
        // The baseline moves only for samples that pass the throttle, so the next comparison is
        // against this accepted sample.
        accelX = x;
        accelY = y;
        accelZ = z;
    }
    /*********************************/
    @Override
    public void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, bracketing the indexing action started below.
        googleApiClient.connect();

        pendingIntent = null;

        // callQueueDone and debugMode are true from here until onPause clears them.
        callQueueDone=true;
        debugMode = true;

        // Allows onResume to issue a fresh permission request after each start.
        isRegistering = false;
        acquireWakeLock();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "RootActivityImpl Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        AppIndex.AppIndexApi.start(googleApiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "RootActivityImpl Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        // Ends the view action begun in onStart, then disconnects the client.
        AppIndex.AppIndexApi.end(googleApiClient, viewAction);
        googleApiClient.disconnect();
    }

    private class PageWebViewClient extends WebViewClient {

        /**
         * Created on the first page start and reused for every later page in this client.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // Injects script that alerts the text of the first code element; JsAlertChromeClient
            // receives that alert as the message.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                String content = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(content);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // One fixed authorize URL is replaced by authUrl when authUrl is set; every other URL
            // loads unchanged.
            if (authUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = authUrl;
            }
            // Every navigation is loaded in this same view, and returning true stops the WebView
            // from loading the original URL itself.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Turns page alerts, including the one injected after each page load, into an in-app message
     * instead of a dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The view is hidden on every alert, even an empty one, and only a non-empty message
            // is shown.
            webView.setVisibility(View.INVISIBLE);
            if (message == null || message.length() == 0) {
            } else {
                introduceFragment.showMessage(message);

            }
            // Returning true tells the WebView the alert has been handled, so no default dialog
            // appears.
            return true;
        }
    }

    /**
     * Takes appId from accountData and clears loading state before rebuilding, releasing
     * components first and then initializing screen and services.
     */
    public void initState() {
        appId = String.valueOf(accountData.getId());
        this.isLoading = false;
        backPressed = true;

        releaseComponentsKeepSettings();
        initializeScreenAndServices();
    }


    public void postFlag(String change){
        // For user "u1" and change "news" this builds {"u1":{"news": true}}; a quote in either
        // value would fail to parse.
        String param ="{\"" + userInfo.getUserId() +"\":" + "{\"" + change + "\": true" + "}}";

        JSONObject json = null;
        // On a parse failure json stays null and String.valueOf sends the text "null".
        try{json = new JSONObject(param);}catch (JSONException e){}

        // The second argument "1" matches the single user key in the payload, as the count
        // sendFavorites passes for its list.
        new ConfigLoadTask().execute(new String[]{String.valueOf(json),"1"});

    }




    /**
     * Picks appId and starts the download of the app_setting and app_customize data for it.
     */
    public void loadMainContent(){
        String containerAppId;
        if(couponList != null && !couponList.equals("")){
            if (couponList.size() == 1) {
                containerAppId = String.valueOf(couponList.get(0).getId());
                appId = containerAppId;
            }
        }else{
            // Used only when couponList is null; a non-null list with a size other than one leaves
            // appId as it was.
            containerAppId = AppConfig.getInstance().getContainerAppId();
            appId = containerAppId;
        }

        // A one-shot flag: an app_id intent extra overrides the choice above, fromAppLink is set,
        // and the flag is cleared so later loads skip this step.
        if( AppPreferences.getInstance(appContext).isOpenAppIdOmise()){
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("app_id"))
                appId = getIntent().getExtras().getString("app_id");
            fromAppLink = true;
            AppPreferences.getInstance(appContext).setOpenAppIdOmise(false);
        }
        new DatDownloadTask().execute(new String[]{appId, "app_setting", "app_customize"});
    }

    public void postJsonPayload(String json){

        String userId =userInfo.getUserId();

        JSONObject j = null;

        try{j = new JSONObject(json);}catch (JSONException e){}

        // Sends the parsed JSON with no count argument.
        new ConfigLoadTask().execute(new String[]{String.valueOf(j)});

    }

    /**
     * With cached data, sends one key per stored shop, each being the user id saved for that shop;
     * without it, sends only the current user id.
     */
    public void sendFavorites(){
        if(hasCachedData) {
            String myData = AppPreferences.getInstance(appContext).getArrayShop(); //get strings data which is saved as Json format

            Type listType = new TypeToken<List<ShopAppInfoList>>() {
            }.getType();
            Gson g = new Gson();
            // A null or empty stored list yields no request at all.
            ArrayList<ShopAppInfoList> coupons = g.fromJson(myData, listType);
            JSONObject p =new JSONObject();
            if (coupons != null && coupons.size() > 0) {


                for (ShopAppInfoList info : coupons) {

                    // Keys are user ids with empty-string values; a repeated id overwrites the
                    // earlier key while the count stays the list size.
                    String shopId = AppPreferences.getInstance(appContext).getUserId(String.valueOf(info.getId()));
                    try {
                        p.put(shopId, "");
                    } catch (JSONException e) {}

                }
                new ConfigLoadTask().execute(new String[]{String.valueOf(p), String.valueOf(coupons.size())});
            }

        }else{
            JSONObject p= new JSONObject();
            String  userId = userInfo.getUserId();

            try{
                p.put(userId, "");
            }catch(JSONException j){}
            new ConfigLoadTask().execute(new String[]{String.valueOf(p), String.valueOf(1)});

        }



    }

    public void sendNewsFlags(){

        // Builds {"<userId>":{"news" : true , "timeline" : true }} and sends it with a count of 1.
        String param ="{\"" + userInfo.getUserId() +"\":" + "{\"news\" : true , \"timeline\" : true "+ "}}";

        JSONObject json = null;
        try{json = new JSONObject(param);}catch (JSONException e){}

        new ConfigLoadTask().execute(new String[]{String.valueOf(json),"1"});

    }




    /**
     * Shows an error dialog only when offline; when connected it does nothing.
     */
    public void checkConnection(){
        boolean isConnected = AppUtils.isNetworkConnected(this);

        if (!isConnected ) {
            showAlertDialog(getResources().getString(R.string.dialog_error_title), getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }

    }

    public void setupLocation() {

        locationHelper2 = new LocationService(getApplicationContext());
        lastLocation = locationHelper2.getLocation();

        // With no location, latitude and longitude keep their previous values.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
    }


    /**
     * Builds the road-service request text, logs it and returns it; mapFragment and
     * roadServiceInputFragment must be set before the call.
     */
    public String buildMailBody() {
        String memberName = "";
      // The contact name is the first member's name, or empty when there are no members.
      if( cardList.members.size() > 0) {
          memberName = cardList.members.get(0).getName();  // retrieve name from the first member
      }

        String message = "アプリから、ロードサービス依頼が届きました。" + "\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。"+"\n\n" +
                "----------------------------------" +"\n" +
                "■依頼内容： "+AppPreferences.getInstance(appContext).getRequestContent()  + "\n" +
                "■住所：" + " "+ mapFragment.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q=" +
                mapFragment.latitude + ","+
                mapFragment.longitude + "\n" +

                "■お名前：" +" "+ memberName + "\n" +
                "■連絡先：" + roadServiceInputFragment.telInput.getText().toString() + "\n" ;

         // retrieve array member user list
        String encodedArrayMember = AppPreferences.getInstance(appContext).getArrayUser();
        // Entries are matched to cardList.members by position; for "a,,c" members 0 and 2 are
        // added and 1 is skipped, so the members list must be at least as long as the highest
        // non-empty index plus one.
        String[] array_member = encodedArrayMember.split(",");

        for(int i=0; i<array_member.length;i++) {

            if (!array_member[i].equals("")) {  // skip empty entries

                message += "----------------------------------" +"\n" +
                        "■会員番号  :" + cardList.members.get(i).getMemberNumber() +"\n" +
                        "■プラン名  :" + cardList.members.get(i).getPlanName() + "\n" +
                        "■氏名  :   " + cardList.members.get(i).getName() + "\n" +
                        "■有効期限  :" + cardList.members.get(i).getExpireYear() + "/" + cardList.members.get(i).getExpireMonth() + "/"+
                        cardList.members.get(i).getExpireDay()+ "\n" +
                        "■車種   :  " + cardList.members.get(i).getCarType() + "\n" +
                        "■ナンバー  :" + cardList.members.get(i).getNumberPlate() + "\n" ;
            }
        }

        // Ends the body with OS version, device model, user id, app name and app version.
        message +=  "----------------------------------" +"\n" +
                "機種OS： Android "+Build.VERSION.RELEASE +"\n" +
                "機種情報： " +Build.MODEL+"\n" +
                "モバイル会員番号：" +userInfo.getUserId() +"\n" +
                "アプリ名："+appConfig.getAppName() +"\n" +
                "アプリバージョン：" +appVersion  + "\n"
                +"----------------------------------";

        Log.d("mail",message);

        return message;
    }

    /**
     * Pops the top entry, then scans the back stack for the entry named "fragment_load_service"
     * and pops toward it.
     */
    public  void popToLoadService(){
        getSupportFragmentManager().popBackStack();
        // popBackStack is queued rather than immediate, so this loop still sees the stack as it
        // was before the first pop.
        for(int i= 0; i<getSupportFragmentManager().getBackStackEntryCount(); i++){
            if( getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_load_service")  ) {
                getSupportFragmentManager().popBackStack("fragment_load_service", i + 1);
            }
        }

    }
}
