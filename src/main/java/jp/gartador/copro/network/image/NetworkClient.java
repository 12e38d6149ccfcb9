/*
 * Turns a named request type into a server URL, runs it as a background loader, and reports the
 * reply with that type and a caller tag through ResponseCallback. sendRequest picks the URL, packs
 * it with the parameters into a Bundle, and records the type and tag in two maps under the new
 * loader id. onCreateLoader unpacks the Bundle into an XML loader or, for image registration, a
 * Uri loader, adding the configured user id and password. When loading ends, finishLoad destroys
 * the loader and looks the type and tag back up by its id. setCallback must be called before any
 * reply arrives, since finishLoad calls the callback without a null check.
 */
package jp.gartador.copro.network.image;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.HashMap;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.xml.PalletXmlLoader;

public class NetworkClient implements LoaderManager.LoaderCallbacks{
    private RootActivityImpl activity;
    private Context context;
    private String tag = NetworkClient.class.getSimpleName();

    private ResponseCallback callback;
    /**
     * Ids start at 10000 and grow by one per sendRequest; JsonRequestManager starts at 50000, so
     * the two stay apart on a shared LoaderManager until 40000 requests have been sent here.
     */
    private int nextLoaderId = 10000;

    /**
     * Assigned by sendRequest and used by finishLoad, so it is set before any load started here
     * can finish.
     */
    private LoaderManager loaderManager;

    //　リクエストIDに対する種別(String Id)を格納
    private HashMap<Integer, String> requestTypes = new HashMap<Integer, String>();

    //　リクエストIDに対するタグを格納
    private HashMap<Integer, String> requestTags = new HashMap<Integer, String>();

    public interface ResponseCallback {
        /**
         * type and tag are the values given to sendRequest for the loader that finished; response
         * may be null when the loader produced nothing.
         */
        void onResponse(String type, String response, String tag);
    }

    public NetworkClient(Context context) {
        this.context = context;
        context.getResources();
    }

    /**
     * Whether or not response is null, the callback receives the type and tag stored under this
     * loader's id.
     */
    public void finishLoad(Loader<String> loader, String response) {
        // Destroying the loader first frees its id in the LoaderManager before control passes to
        // the callback.
        loaderManager.destroyLoader(loader.getId());

        if (response != null) {
            String type = requestTypes.get(loader.getId());
            String tag = requestTags.get(loader.getId());
            callback.onResponse(type, response, tag);
        } else {
            callback.onResponse(requestTypes.get(loader.getId()), response, requestTags.get(loader.getId()));
        }
    }

    /**
     * activity must be a RootActivityImpl, whose appId is added to many URLs. Most URLs are the
     * base URL plus an AppConfig path; some add "apps_id/" + appId, the two APPS_REQUEST types add
     * "id/" + appId, and GET_TEMPLATE_ID, RETRY_DOWNLOAD and GET_LANGUAGE append appId directly.
     * Example: with appId "7", USER_REGIST becomes base URL + user-regist path + "apps_id/7".
     */
    public void sendRequest(String type, FragmentActivity activity, String params, String tag){

        this.activity = (RootActivityImpl)activity;
        loaderManager = activity.getSupportLoaderManager();

        Resources res = context.getResources();

        String appId =  this.activity.appId;
        String request;
        String mParams = params;
        boolean isXmlRequest = true;
        // type is compared with equals on itself, so a null type throws NullPointerException here.
        if(type.equals("USER_REGIST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserRegistUrl() + "apps_id/" + appId;
        } else if(type.equals("BASE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getBasisRequest();
        } else if(type.equals("APPS_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getAppsRequest() + "id/" + appId;
        } else if(type.equals("APPS_REQUEST_COUPON")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getAppsRequest() + "id/" + appId;
        } else if(type.equals("USER_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserRequest();
        } else if(type.equals("USER_CHECK_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserCheckRequest() + "apps_id/" + appId;
        } else if(type.equals("LIST_SHOP_CODE")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getSearchAppOmise();
        } else if(type.equals("LOAD_MORE_APP")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getSearchAppOmise();
        } else if(type.equals("USER_UPDATE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUserUpdateRequest();
        } else if(type.equals("IMAGE_REGIST")) {
            // Only IMAGE_REGIST clears isXmlRequest, which later sends its parameters under the
            // "uri" key so that onCreateLoader builds a UriRequestLoader instead of a
            // PalletXmlLoader.
            isXmlRequest = false;
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRegist();
        } else if(type.equals("IMAGE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest();
        } else if(type.equals("STAMP_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getStampRequest();
        } else if(type.equals("STAMP_ADD_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getStampAddRequest();
        } else if(type.equals("STAMP_COUPON_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getStampCouponRequest() + "apps_id/" + appId;
        } else if(type.equals("RESERVE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getReserveRequest();
        } else if(type.equals("RESERVE_ADD_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getReserveAddRequest() + "apps_id/" + appId;
        } else if(type.equals("TIMELINE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getTimelineRequest();
        } else if(type.equals("TIMELINE_ADD_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getTimelineAddRequest() + "apps_id/" + appId;
        } else if(type.equals("NEWS_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getNewsRequest();
        } else if(type.equals("NEWS_READ_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getNewsReadRequest() + "apps_id/" + appId;
        } else if(type.equals("MENU_REQUEST")) {
            //override params
            mParams = "apps_id=" + appId;
            // For MENU_REQUEST the caller's params are discarded, and apps_id is the only
            // parameter sent.
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getMenuRequest();
        } else  if(type.equals("COUPON_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getCouponRequest();
        } else  if(type.equals("COUPON_ADD_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getCouponAddRequest();
        } else  if(type.equals("COUPON_USE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getCouponUseRequest();
        } else  if(type.equals("COUPON_SCRATCH_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getCouponScratchRequest();
        } else if(type.equals("FAVORITE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getFavoriteRequest();
        } else if(type.equals("FAVORITE_REGIST_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getFavoriteRegistRequest();
        } else if(type.equals("FAVORITE_DELETE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getFavoriteDeleteRequest();
        } else if(type.equals("BEACON_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getBeaconRequest() + "apps_id/" + appId;
        } else if(type.equals("BEACON_AD_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getBeaconAdRequest() + "apps_id/" + appId;
        } else if(type.equals("BEACON_NOTICE_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getBeaconNoticeRequest() + "apps_id/" + appId;
        } else if(type.equals("UPDATE_LANGUAGE")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getUpdateLanguage();
        } else if(type.equals("GET_TEMPLATE_ID")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getThemeId() + appId;
        } else if(type.equals("RETRY_DOWNLOAD")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getRetryDownload() + appId;
        } else if(type.equals("GET_VERSION_UPDATE")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getVersionUpdate();
        } else if(type.equals("QRCODE_STAMP_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getQrcodeCheck();
        } else if(type.equals("GET_LANGUAGE")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getLanguage() + appId;
        } else if(type.equals("GET_POINT")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getPoint() + "apps_id/" + appId;
        } else if(type.equals("TICKET_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getTicketRequest() + "apps_id/" + appId;
        } else if(type.equals("TICKET_READ_REQUEST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getTicketReadRequest() + "apps_id/" + appId;
        }else if(type.equals("FUTUREPAY_REGIST")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getFuturepayApiRegist() + "apps_id/" + appId;
        }else if(type.equals("APP_SETING_OMISE")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getConfigBase();
        } else if(type.equals("SEND_MAIL_ZUTTORIDE")) {
            // This path comes from a string resource instead of AppConfig but is still prefixed by
            // the base URL.
            request = AppConfig.getInstance().getBaseUrl() + res.getString(R.string.send_mail_zuttoride)+ "apps_id/" + appId;
        } else if(type.equals("ZUTTORIDE_LOGIN")) {
            // These two types take the whole URL from a string resource, with no base URL prefix.
            request = res.getString(R.string.member_login_zuttoride);
        } else if(type.equals("ZUTTORIDE_MEMBER_INFO")) {
            request = res.getString(R.string.get_info_member_zuttoride);
        }else if(type.equals("STAMP_QUANTITY")) {
            request = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getStampQuantity();
        } else{
            // 未定義の種別はベースURLのみ
            request = AppConfig.getInstance().getBaseUrl();
        }

        //　パラメータが指定されていない場合は空文字列を設定
        if(mParams == null || mParams.isEmpty()) {
            mParams = "";
        }

        // Bundle にリクエスト種別とリクエストパラメータを指定してローダーを作成
        Bundle payload = new Bundle();
        // Bundles built here always hold url plus exactly one of params or uri, and onCreateLoader
        // picks the loader type by that key.
        payload.putString("url", request);
        if (isXmlRequest) {
            payload.putString("params", mParams);
        } else {
            payload.putString("uri", mParams);
        }

        // ローダーの初期化
        LoaderManager loaderManager = activity.getSupportLoaderManager();
        // The type and tag below are stored under this same id, which finishLoad recovers through
        // loader.getId().
        loaderManager.initLoader(
                nextLoaderId,
                payload,
                this
        );

        //　リクエストIDに対する種別とタグを格納
        requestTypes.put(nextLoaderId, type);
        requestTags.put(nextLoaderId, tag);

        // ローダーIDを進める
        nextLoaderId++;
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Returns null when args is null or any step below throws.
        Loader<String> loader = null;
        if(args != null){
            try{
                //　リクエスト種別に応じたURLを指定して受信処理を行う
                String loaderUrl = args.getString("url");
                // リクエストに認証項目を追加する
                String userId = AppConfig.getInstance().getUserId();
                // Credentials are read from AppConfig each time a loader is created rather than
                // carried in the Bundle.
                String userPass = AppConfig.getInstance().getUserPass();

                if(args.containsKey("uri")) {
                    // The default "" means Uri.parse gets an empty string, not null, if the value
                    // is missing.
                    Uri mUri = Uri.parse(args.getString("uri", ""));
                    loader = new UriRequestLoader(context, loaderUrl, mUri, userId, userPass);
                } else if(args.containsKey("params")) {
                    //　パラメータが指定されていた場合
                    String params = args.getString("params");
                    loader = new PalletXmlLoader(context, loaderUrl, params, userId, userPass);
                } else {
                    //　パラメータが指定されていない場合
                    loader = new PalletXmlLoader(context, loaderUrl, null, userId, userPass);
                }
            }catch (Exception ex){
                loader = null;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // data is cast to String, matching the Loader<String> instances built in onCreateLoader.
        finishLoad(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
