/*
 * Shows the user's favorite shops as a list, each row with a shop name, a shop image and a button
 * that opens the shop's link. onCreate reads the memberToShop and isAD arguments and shows the
 * loading indicator. onCreateView inflates the root layout once and starts a thread that waits 400
 * ms and then posts buildListView to the main thread. buildListView adds a header image and a
 * divider line, then fills a ListView from activity.favoriteResponse in reverse order, pairing
 * each favorite with its ShopInfo and a link taken from extension1 (ad) or extension2 (shop news).
 * FavoriteAdapter draws the rows and requests shop images from PalletImageManager; onResult finds
 * the row to update by matching the ImageView tag against the item's position. onResume sets the
 * navigation icons and the footer from memberToShop and isAd.
 */
package jp.gartador.copro.fragment.ctc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.FavoriteResponse;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * 「追加したお気に入りショップの一覧」のページ
 * 
 * 　- ショップ名　
 * 　- ショップ画像
 * 　- チラシリンク
 */

public class CtcFavoriteFragment extends AbstractCommonFragment implements Runnable {
    // 状態保持
    boolean paused = false;
    /**
     * Comes from the "memberToShop" argument. It chooses the left navigation icon, whether the
     * right icon is set, and whether the footer is hidden, and syncMemberFlag copies it into
     * activity.isFirstRun.
     */
    public boolean memberToShop = false;
    /**
     * Comes from the "isAD" argument. It chooses extension1 or extension2 as the row link, the
     * chirashi or news button image, and the footer message.
     */
    boolean isAd = false; // falseの場合shopnewsから来た

    private RootActivityImpl activity; // 生成元のActivityインスタンスを保持
    ArrayList<Object> cachedItems; // リスト画面で表示する項目
    private int lastPosition = 0;
    private ListView listView;

    private Resources resources;
    private LinearLayout rootView;
    private FavoriteAdapter adapter;

    private boolean restoreOnResume = true;

    int pendingIndex = 0;
    int currentIndex = 0;
    /**
     * Filled by buildListView and shared by the adapter: getCount returns its size, and onResult
     * searches it for the row that should receive a loaded bitmap.
     */
    private ArrayList<ShopItem> shopItems;
    /**
     * Holds one row's state. position is the 1-based favorite index as a string; getView stores it
     * as the row ImageView's tag so that onResult can check the view still shows this item.
     */
    public class ShopItem{
        private ShopInfo info;
        private ImageView imageView;
        private String url;
        private String position;
    }

    /**
     * 初期化処理
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フラグタイプの判別
        tag = "CTCFavoriteFragment";

        // 引数取得
        Bundle args = getArguments();
        // Both arguments are optional, and the flags stay false when a key is missing.
        if (args.containsKey("memberToShop")) {
            memberToShop = args.getBoolean("memberToShop");
        }
        if (args.containsKey("isAD")) {
            isAd = args.getBoolean("isAD");
        }

        // 生成元のActivityインスタンスを保持
        activity = (RootActivityImpl) getActivity();
        // Sets the activity's restore flag and clears its pending state before loading is shown.
        // The posted runnable in run hides the loading indicator again.
        activity.fragmentRestored = true;
        activity.clearPending();

        // リソース
        resources = getActivity().getResources();

        // ローディング表示
        activity.showLoading(true);
    }

    /**
     * 画面を構築
     *
     * @param inflater
     * @param contoainer
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contoainer, Bundle sevedInstanceState) {

        // On a second onCreateView call the view built earlier is returned instead of being
        // inflated again. It must first be detached from its old parent, because a view can have
        // only one parent and adding it again would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The layout and the build thread are created only on a fresh start. When state was saved
        // and rootView is still null, the method returns null.
        if (sevedInstanceState == null) {
            rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctcfavorite, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));

            // 一覧作成スレッドへ
            Thread thread = new Thread(this);
            // The thread itself only waits. All view work happens in the runnable it posts to the
            // main looper.
            thread.start();
        }

        return rootView;
    }

    /**
     * 画面破棄
     */
    @Override
    public void onDestroy() {

        //  リソース解放
        if (cachedItems != null) {
            // Drops the references so the views and items can be collected once the fragment is
            // gone.
            cachedItems = null;
        }
        if (rootView != null) {
            rootView = null;
        }
        // ガベージコレクタ
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // ボタンを有効化
        if (activity != null) {

            // Runs on every resume, so the navigation and footer are set up again each time this
            // page comes back to the front.
            activity.clearPending();

            // ナビゲーションボタン押下可に
            syncMemberFlag();
            if (activity.navigationFragment != null) {
                // A non-negative leftNavigation overrides the default. Otherwise memberToShop
                // picks left icon 1, and false picks icon 0.
                if (leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    if (memberToShop) {
                        activity.navigationFragment.setLeftIcon(1);
                        activity.navigationFragment.setLeftClickListener(1);
                    } else {
                        activity.navigationFragment.setLeftIcon(0);
                        activity.navigationFragment.setLeftClickListener(0);
                    }
                }
                // A right icon is set by default only outside the member flow. When memberToShop
                // is true and rightNavigation is negative, the right button is left as it was.
                if (rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    if (!memberToShop) {
                        activity.navigationFragment.setRightIcon(2);
                        activity.navigationFragment.setRightClickListener(2);
                    }
                }
            }
            // The member flow hides the footer. Otherwise the footer shows "AD," or "SHOPNEWS,"
            // depending on isAd, but only when footerFragment exists.
            if(memberToShop){
                activity.setFooterVisible(false);
            }else{
                if (activity.footerFragment != null) {
                    if(isAd){
                        activity.showFooterMessage("AD,", null);
                    }else{
                        activity.showFooterMessage("SHOPNEWS,", null);
                    }
                    activity.setFooterVisible(true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    /**
     * 同期フラグ同期
     */
    public void syncMemberFlag() {
        // isFirstRun simply mirrors memberToShop: true in the member flow, false otherwise.
        activity.isFirstRun = memberToShop ? true : false;
    }

    /**
     * スレッド実行
     */
    public void run() {
        // The 400 ms pause comes before the list is built. If any exception ends the wait, nothing
        // is posted, so the list is not built and the loading indicator stays on.
        try {
            // すこし待つ
            Thread.sleep(400);
            // UIスレッドで表示
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // リスト画面構築
                    if (rootView != null) {
                        // onDestroy sets rootView to null, so this check skips building when the
                        // fragment was destroyed during the delay.
                        buildListView();
                    }

                    activity.showLoading(false);
                    if (activity != null && activity.navigationFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            // 中断
        }

    }

    /**
     * リスト画面の構築
     */
    private void buildListView() {
        /*******************
         * リストのヘッダーイメージ
         *******************/
        {
            ImageView imageView = new ImageView(getActivity());
            // The header image is read from a local file under the common URL path. When getEndX
            // is not 1.0 both sides are multiplied by it; for example, 640×100 with endX 1.5
            // becomes 960×150.
            File hederImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_title.png");
            Bitmap assetBitmap = BitmapFactory.decodeFile(hederImage.getAbsolutePath());
            if (activity.getEndX() != 1.0f) {
                // 拡大・縮小
                float scaledW = assetBitmap.getWidth() * activity.getEndX();
                float scaledH = assetBitmap.getHeight() * activity.getEndX();
                assetBitmap = AppUtils.scaleBitmap(assetBitmap, scaledW, scaledH);
            }
            // The ImageView is sized to the scaled bitmap, so the header keeps exactly the scaled
            // pixel size.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(assetBitmap.getWidth(),assetBitmap.getHeight());
            llp.gravity = Gravity.TOP;
            imageView.setLayoutParams(llp);
            imageView.setImageBitmap(assetBitmap);
            rootView.addView(imageView);
        }

        /**
         * リスト表示部の境界線を引く
         */
        {
            View view = new View(getActivity());
            view.setBackgroundColor(Color.rgb(226, 226, 226));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
            view.setLayoutParams(llp);
            rootView.addView(view);
        }
        /*********************
         * お気に入りリストの動作部分
         ********************/
        // ListViewの作成
        listView = new ListView(getActivity());
        // onScroll does nothing. When the scroll state changes, the list is invalidated to force a
        // redraw.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            /**
             * スクロール中に処理
             * @param view
             * @param first
             * @param visible
             * @param total
             */
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
            /**
             * スクロールの状態
             * @param v
             * @param state
             */
            public void onScrollStateChanged(AbsListView v, int state) {
                // ListViewを再描画(強制)
                v.invalidate();
            }
        });

        // listの区切り線の色
        listView.setDivider( new ColorDrawable(Color.rgb(226, 226, 226)) );
        // 線の太さを定義
        listView.setDividerHeight(1);
        // 画面いっぱいに広がるように
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // These params are replaced further down by listParams3, before the list is added.
        listView.setLayoutParams(listParams);
        // お気に入りの一覧を動的にもってくる
        shopItems = new ArrayList<ShopItem>();
        // 逆順ループ
        int favoriteMax = activity.favoriteResponse.getShops().size();
        // The loop runs from the last favorite to the first, so the newest entry comes first. With
        // three favorites the rows get positions "3", "2", "1".
        for (int i = favoriteMax - 1; 0 <= i; i--) {
            // ID取得
            FavoriteResponse.ShopRecord record = (FavoriteResponse.ShopRecord) activity.favoriteResponse.getShops().get(i);
            // ショップID
            int shopID = record.getShopsId();
            // shopIDに一致したショップ情報がShopInfoとして取得
            ShopInfo info = activity.appsCouponResponse.findShop(shopID);
            // info is whatever findShop returns for the favorite's shop ID. getView sets a row's
            // name, image and click handler only when info is not null.
            ShopItem shopItem = new ShopItem();
            // チラシならextension1を表示　SHOPNEWSならextention2を表示

            if(isAd){
                // This url decides the button's visibility only when a row view is first inflated.
                // For rows that have info, getView checks the link again from ShopInfo.
                shopItem.url = activity.appsCouponResponse.getExtensionValue(record.getShopsId(),"extension1");
            }else{
                shopItem.url = activity.appsCouponResponse.getExtensionValue(record.getShopsId(),"extension2");
            }

            shopItem.info = info;
            // リストの表示順をここで明示的に記録
            shopItem.position = String.valueOf(i+1);
            shopItems.add(shopItem);
        }
        // カスタムアダプタを生成
        adapter = new FavoriteAdapter(getActivity(), 0, shopItems);
        // 表示する
        listView.setAdapter(adapter);

        // フッター分余白を設けてリストを生成
        LinearLayout.LayoutParams listParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The bottom margin equals the footer height, so the last rows are not hidden behind the
        // footer.
        listParams3.bottomMargin = (int)activity.footerFragment.getFooterHeight();
        listView.setLayoutParams(listParams3);

        // ここで追加
        rootView.addView(listView);

    }

    /**
     * ListView(リスト画面)内でチラシページを表示するのに必要
     */
    public class FavoriteAdapter extends ArrayAdapter<ShopItem> implements PalletImageManager.ResultListener {

        /**
         * LayoutInflater
         */
        private LayoutInflater inflater;
        /**
         * 非同期読み込みツール
         */
        private PalletImageManager imageLoader;

        /**
         * Each adapter has its own image loader, with itself registered as the listener, so
         * finished loads come back through onResult.
         */
        public FavoriteAdapter(Context context, int textViewResourceId, List<ShopItem> items) {
            super(context, textViewResourceId, items);

            // LayoutInflaterを用意
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 非同期読み込み初期化
            imageLoader = new PalletImageManager(getActivity());

            // リスナーを有効化（非同期処理終了のコールバック呼出を有効化）
            imageLoader.setListener(this);
        }

        @Override
        public void onResult(Bitmap bitmap,String id) {
            if (bitmap != null) {
                // 表示位置と画像IDが一致する最初のImageViewに設定
                for (ShopItem shopItem : shopItems) {
                    if(shopItem.imageView != null && shopItem.position.equals(shopItem.imageView.getTag()))
                    {
                        if(shopItem.info != null && shopItem.info.getImageId().equals(id)){
                            shopItem.imageView.setImageBitmap(bitmap);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // The count is read from shopItems rather than from the list passed to super, and both
            // are the same list.
            return shopItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShopItem shopItem = (ShopItem) getItem(position);

            // Styling, the divider image, the placeholder image and the button image are applied
            // only when a new row view is inflated. Recycled views keep them and get only the data
            // binding below.
            View view = convertView;
            // レイアウトの生成を最小限にして繰り返しスクロールの軽量化
            if (view == null) {
                // ctc_layout.xmlをソースに利用
                view = inflater.inflate(R.layout.ctc_layout, null);

                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10.0f, resources.getDisplayMetrics());
                // ショップ名
                TextView textView = (TextView) view.findViewById(R.id.ctc_shop_name);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                // テキストカラー
                textView.setTextColor(Color.parseColor("#3F3F3F"));
                // id.ctc_shop_name区切り線
                {
                    // The divider image is scaled by getEndX in the same way as the header.
                    File line = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/favorite_list_line.png");
                    Bitmap assetBitmap_line = BitmapFactory.decodeFile(line.getAbsolutePath());

                    if (activity.getEndX() != 1.0f) {
                        // 拡大・縮小
                        float scaledW = assetBitmap_line.getWidth() * activity.getEndX();
                        float scaledH = assetBitmap_line.getHeight() * activity.getEndX();
                            assetBitmap_line = AppUtils.scaleBitmap(assetBitmap_line, scaledW, scaledH);
                    }
                    ImageView imageView_line = (ImageView) view.findViewById(R.id.ctc_dot_image);
                    imageView_line.setImageBitmap(assetBitmap_line);
                }

                // id.ctc_shop_image
                {
                    // The placeholder goes in first, so the row shows something until an async
                    // load or the no-image branch below replaces it.
                    File noimg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_noimg.png");
                    Bitmap assetBitmap = BitmapFactory.decodeFile(noimg.getAbsolutePath());
                    // 表示サイズ指定のため画像を読み込んで再
                    if (activity.getEndX() != 1.0f) {
                        // 拡大・縮小
                        float scaledW = assetBitmap.getWidth() * activity.getEndX();
                        float scaledH = assetBitmap.getHeight() * activity.getEndX();
                        assetBitmap = AppUtils.scaleBitmap(assetBitmap, scaledW, scaledH);
                    }
                    ImageView imageView = (ImageView) view.findViewById(R.id.ctc_shop_image);
                    shopItem.imageView = imageView;
                    imageView.setImageBitmap(assetBitmap);
                }

                // id.ctc_shop_button chirashiボタン
                {
                    Button button = (Button) view.findViewById(R.id.ctc_shop_button);


                    File newsFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_news.png");
                    File ChiraFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/favorite_list_btn_chirashi.png");
                    // When isAd is true the chirashi button image is used; otherwise the news
                    // image is used.
                    File use = isAd ? ChiraFile:newsFile;
                    Bitmap assetBitmap = BitmapFactory.decodeFile(use.getAbsolutePath());
                    if (activity.getEndX() != 1.0f) {
                        // 拡大・縮小
                        float scaledW = assetBitmap.getWidth() * activity.getEndX();
                        float scaledH = assetBitmap.getHeight() * activity.getEndX();
                        assetBitmap = AppUtils.scaleBitmap(assetBitmap, scaledW, scaledH);
                    }
                    // Drawable作成
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), assetBitmap);

                    // Buttonの表示をDrawableに
                    button.setText("");
                    button.setBackground(drawable);
                    // The margins are 20 dp above and below and 10 dp on each side. At a display
                    // density of 2.0 that gives 40 px and 20 px.
                    int topms = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
                    int sideMergin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
                    LinearLayout.LayoutParams llp_button = new LinearLayout.LayoutParams(assetBitmap.getWidth(), assetBitmap.getHeight());
                    llp_button.topMargin = topms;
                    llp_button.leftMargin = sideMergin;
                    llp_button.rightMargin = sideMergin;
                    llp_button.bottomMargin = topms;
                    button.setLayoutParams(llp_button);
                    if (shopItem.url==null || shopItem.url.length() <= 0) {
                        button.setVisibility(View.INVISIBLE);
                    } else {
                        // 表示
                        button.setVisibility(View.VISIBLE);
                    }

                }

            } else {
                // 既存のviewからデータ部分だけを更新して再利用
            }

            /**
             * View(初回は作成している)の情報をもとに表示の調整を行う
             */
            TextView textView = (TextView) view.findViewById(R.id.ctc_shop_name);  // ctc_shop_name
            Button button = (Button) view.findViewById(R.id.ctc_shop_button);

            // Name, image, link visibility and click handler are bound on every call, so recycled
            // views show the current item.
            if (shopItem.info != null) {
                textView.setText(shopItem.info.getName());
                // id.ctc_shop_image
                {

                    shopItem.imageView = (ImageView) view.findViewById(R.id.ctc_shop_image);

                    // 現在の要素の順番をタグに入れておく
                    shopItem.imageView.setTag(shopItem.position);   // imageViewを参照してpositionで検索

                    // A positive image id starts an async load, with the request "id=<imageId>"
                    // and the id itself as the key that comes back to onResult. Otherwise the
                    // placeholder file is decoded, scaled and shown directly.
                    if(Integer.valueOf(shopItem.info.getImageId()) > 0){
                        imageLoader.loadImage(getActivity(),"id=" + shopItem.info.getImageId(),shopItem.info.getImageId());
                    }else{
                        File noimg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"coopdeli/favorite_list_noimg.png");
                        Bitmap tBmp = BitmapFactory.decodeFile(noimg.getAbsolutePath());
                        if (activity.getEndX() != 1.0f) {
                            // 拡大・縮小
                            float scaledW = tBmp.getWidth() * activity.getEndX();
                            float scaledH = tBmp.getHeight() * activity.getEndX();
                            tBmp = AppUtils.scaleBitmap(tBmp, scaledW, scaledH);
                        }

                        shopItem.imageView.setImageBitmap(tBmp);
                    }
                }
                // 遷移先URL
                final ShopInfo shop = shopItem.info;
                // The link follows the same rule as in buildListView: extension1 for ad,
                // extension2 for shop news. An empty or null link hides the button but keeps its
                // space.
                String uri = shop.getExtensionValue(shop.getId(),"extension1");
                if(!isAd){
                    uri = shop.getExtensionValue(shop.getId(),"extension2");
                }

                if (uri==null || uri.length() <= 0) {
                    // 非表示
                    button.setVisibility(View.INVISIBLE);
                } else {
                    // 表示
                    button.setVisibility(View.VISIBLE);
                }

                // The click handler reads the link again at click time. It sends the link as
                // MOVE_URL with ACCESS "1" through callback.onLog under the "move_web" event.
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        String moveUrl = shop.getExtensionValue(shop.getId(),"extension1");
                        if(!isAd){
                            moveUrl = shop.getExtensionValue(shop.getId(),"extension2");
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", moveUrl);
                        // フラグ立てて画面遷移
                        bundle.putString("ACCESS", "1");
                        callback.onLog(tag, "move_web", bundle);
                    }
                });
            }

            // The returned view has the static parts from its first inflate and the data from this
            // call.
            return view;
        }
    }
}
