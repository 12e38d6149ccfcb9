/*
 * Coordinates image requests for an activity. loadImage answers from the in-memory cache or the
 * activity's storage cache when it can; otherwise it starts a PalletImageLoader under a new loader
 * ID and records the target name and a cache-file path for that ID. onCreateLoader builds the
 * loader from the stored URL and body plus credentials from AppConfig, and onLoadFinished hands
 * the result to deliverBitmap. deliverBitmap destroys the loader, looks up the records by ID, may
 * substitute a fixed icon, fills both caches and reports to the single ResultListener, which must
 * be set before loadImage or loadImage returns false.
 */
package jp.gartador.copro.network.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.image.MemoryBitmapCache;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.prefs.AppPreferences;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 画像のローダーマネージャークラスです。
 */
public class PalletImageManager implements LoaderManager.LoaderCallbacks{

    /**
     * Receives each loaded Bitmap, or null, with the requested target name, or with "maintenance"
     * when the maintenance branch is taken.
     */
    public interface ResultListener {
        /**
         * Bitmap読み込み結果通知ユーザーインターフェース
         */
        void onResult(Bitmap bitmap, String target);
    }

    private String dataFolder = "PalletImageData";

    //ユニークなLoaderのID
    private int loaderIdBase = 20000;

    //LoaderのIDとターゲット名・キャッシュパスの関連付けテーブル
    private HashMap<Integer, String> idHistory = new HashMap<Integer, String >();
    private HashMap<Integer, String> requestNames = new HashMap<Integer, String >();
    /**
     * Both maps are filled in loadImage and read in deliverBitmap by loader ID; entries stay after
     * delivery.
     */
    private HashMap<Integer, String> cachePaths = new HashMap<Integer, String >();


    private RootActivityImpl activity;
    /**
     * Holds only the most recently created loader, and deliverBitmap checks its loading flag
     * whichever loader finished.
     */
    private PalletImageLoader loader;
    private Context context;
    private ResultListener listener;
    private LoaderManager loaderManager;

    /**
     * Passed to each new loader as keepFullSize, so setting it turns off downscaling.
     */
    public boolean maintenanceMode;

    public PalletImageManager(Context context) {
        this.context = context;
        Resources res = context.getResources();
    }

    /**
     * ローダーをdestroyし、取得した画像を通知します。
     * @param loaderId
     */
    public void deliverBitmap(Loader<Bitmap> loaderId, Bitmap bitmap){

        // Destroying the loader first frees the ID, so a later initLoader with the same ID creates
        // a new loader instead of returning this one.
        loaderManager.destroyLoader(loaderId.getId());

        if(listener == null){
            return;
        }

        //ターゲット名とキャッシュパスを取得
        String targetName = requestNames.get(loaderId.getId());
        String cachePath = cachePaths.get(loaderId.getId());

        //マップ画像の場合、何もせずそのまま通知
        if(targetName.equals("request_map")){
            listener.onResult(bitmap, targetName);
            return;
        }

        //メンテナンス中
        if(loader != null && loader.loading){
            listener.onResult(null, "maintenance");
            return;
        }


        //キャッシュファイルが存在する場合、代替アイコンを読み込んでキャッシュファイルを削除
        Bitmap cache = null;
        // If a file already exists at the cache path, a fixed icon is read from the history folder
        // under the common URL preference, and that file is deleted.
        if(cachePath != null) {
            File fileCheck = new File(cachePath);
            if (fileCheck.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
                options.inScaled = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeFile(cachePath, options);

                File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() +
                        "history/" +
                        "timeline_icon_link.png");
                cache = BitmapFactory.decodeFile(file.getAbsolutePath());
                fileCheck.delete();
            }
        }


        // A downloaded bitmap takes priority for caching; the icon is cached only when the
        // download returned null. Save failures are ignored.
        if(bitmap != null){
            //取得成功
            MemoryBitmapCache.put(targetName, bitmap);
            //外部記憶領域用キャッシュに画像を保存
            try {
                activity.commonManager.saveBitmap(targetName, bitmap);
            }catch (FileNotFoundException ex){

            }

        }else if(cache != null) {
            //キャッシュ取得成功
            MemoryBitmapCache.put(targetName, cache);
            //外部記憶領域用キャッシュに画像を保存
            try {
                activity.commonManager.saveBitmap(targetName, cache);
            }catch (FileNotFoundException ex){

            }
        }

        //コールバック通知
        if(cache != null){
            listener.onResult(cache, targetName);
        }else {
            listener.onResult(bitmap, targetName);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public boolean loadImage(FragmentActivity activity, String postData, String target){
        return loadImage(activity, postData, target, false);
    }

    public boolean loadImage(FragmentActivity activity, String postData, String target, boolean keepOnMaintenance) {

        // The activity is cast before the null check, so any FragmentActivity passed in must be a
        // RootActivityImpl.
        this.activity = (RootActivityImpl)activity;

        if (activity == null) {
            return false;
        }

        if (listener == null) {
            return false;
        }

        // With keepOnMaintenance set, both caches are skipped. A NullPointerException from either
        // lookup is swallowed, and the request proceeds to the network step.
        if (!keepOnMaintenance) {
            try {
                //メモリキャッシュが生きていたら、そちらを使う
                if (MemoryBitmapCache.contains(target)) {
                    Bitmap cache = MemoryBitmapCache.getBitmap(target);
                    listener.onResult(cache, target);
                    return true;
                }

                //外部記憶領域用キャッシュが利用可能なら、そちらを使用
                if(this.activity.commonManager.loadBitmap(target) != null) {
                    Bitmap cache = this.activity.commonManager.loadBitmap(target);
                    listener.onResult(cache, target);
                    return true;
                }
            } catch (NullPointerException ex) {

            }
        }


        Resources res = context.getResources();
        String postUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest();

        // A null body and an empty body both return false; only a non-empty body starts a loader.
        if (postData != null) {
            //POST用データ
            if (postData.isEmpty()) {
                return false;
            }

            //キャッシュをとりあえず前準備
            String prefKey = AppConfig.getInstance().getPrefKey();

            String cachePath = context.getApplicationContext().getFilesDir() + "/" + prefKey + "/" + target;

            //ローダーにパラメータ付与
            Bundle args = new Bundle();
            args.putString("url", postUrl);
            args.putString("params", postData);

            //ローダーのID設定
            if(target.equals("StampPlus") || !NumberUtils.isNumber(target) || Integer.valueOf(target) <= 0){
                loaderIdBase += 1;
            }else{
                //Numberの部分に+
                loaderIdBase += Integer.valueOf(target);
            }

            // The manager is kept for destroyLoader in deliverBitmap. The result arrives later on
            // the main thread, after the map entries below exist.
            loaderManager = activity.getSupportLoaderManager();
            activity.getSupportLoaderManager().initLoader(loaderIdBase, args, this);

            requestNames.put(loaderIdBase, target);
            cachePaths.put(loaderIdBase, cachePath);
            return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Without args, no loader is created and null is returned.
        if(args != null) {

            String userName = AppConfig.getInstance().getUserId();
            String password = AppConfig.getInstance().getUserPass();
            String url = args.getString("url");
            // A missing params key yields an empty body, which the loader does not send.
            String bundleParam = args.containsKey("params") ? args.getString("params") : "";

            loader = new PalletImageLoader(
                            context,
                            url,
                            bundleParam,
                            userName,
                            password,
                            maintenanceMode
                        );

            //このローダーを画像の通信処理に利用
            return loader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The result is cast to Bitmap; a failed load arrives here as null.
        deliverBitmap(loader, (Bitmap)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
