/*
 * Builds a shop-list screen. onCreate reads the TYPE and TYPE_VALUE arguments, and the first
 * onCreateView inflates a layout, decorates its navigation bar with bitmaps decoded from files
 * under app storage paths, and fills a RecyclerView from the activity's shopCodeResponse.
 * Scrolling near the end asks the activity, through onMessage, for the next page when one exists,
 * then refreshes the adapter after a delay. A logo is requested from PalletImageManager with this
 * fragment as listener, and onResult scales the bitmap it receives into logoView. Later
 * onCreateView calls reuse the stored rootLayout, and onResume and onDestroy switch the activity's
 * isAutoPlay flag on and off.
 */
package jp.gartador.copro.fragment.mylist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.fragment.shop.EndlessScrollListener;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.shop.ShopListAdapter3;
import jp.gartador.copro.config.ShopAppInfoList;

/**
 * 店一覧を表示
 */
public class AppSearchOmiseFragment extends AbstractCommonFragment implements PalletImageManager.ResultListener {

    /**
     * Host activity, cast once in onCreate; the click handlers, the scroll listener and the
     * lifecycle methods all read and write its shared fields such as shopCodeResponse, isAutoPlay
     * and navigationFragment.
     */
    RootActivityImpl activity;
    // 画像処理
    PalletImageManager imageLoader;

    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Kept across onCreateView calls so the view tree is built only once; cleared in onDestroy.
     */
    FrameLayout rootLayout;
    //Layout logo view
    ImageView logoView;

    /**
     * Total height above the list: the scaled nav bar bitmap height, plus 34 units when the
     * category strip is shown. It becomes the list's top margin.
     */
    int headerHeight = 0;
    //Shop list
    private List<ShopAppInfoList> shopItems =null;

    private RecyclerView recyclerView;
    private ShopListAdapter3 adapter;

    private final int invalidIndex = -1;
    private final int invalidOffset = -1;

    //Get values
    SelectAppDialogFragment searchDialog;
    /**
     * TYPE argument; the value "industry_category" turns on the category title strip, and both
     * this and typeValue are sent along when more pages are requested.
     */
    String type;
    String typeValue;




    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "AppSearchOmiseFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // 店一覧に渡された値を取得
        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle; without one, bundle is null here.
        type = bundle.getString("TYPE");//業種・カテゴリ
        typeValue = bundle.getString("TYPE_VALUE");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null container means the fragment has no view slot, so nothing is built.
        if ( container == null) {
            // not visible
            return null;
        }
        // A View can have only one parent, so the cached layout is detached first; returning it
        // while still attached would make the new parent's addView fail.
        if( rootLayout != null ) {
            //２度目以降は既存のviewを使う
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if( parent != null )
                parent.removeView( rootLayout );

            return rootLayout;
        }

        // Only a fresh creation builds the UI; with saved state and no cached rootLayout,
        // rootLayout stays null and null is returned after the header is hidden.
        if ( savedInstanceState == null ){

            //画面全体
            rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_list_shop_wagamachi, null);
            rootLayout.setBackgroundColor(Color.WHITE);


            //画像処理を初期化
            imageLoader = new PalletImageManager(getActivity());
            imageLoader.setListener(this);


            //ユニットサイズを設定
            float actionBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics);
            // applyDimension with 1 dip gives pixels per dp, and dividing by density2 gives an
            // integer unit used for margins. For example 3.0 px per dp with density2 1.5 gives
            // unitSize 2, so the 7-unit icon margin is 14 px.
            int unitSize = (int)(actionBarHeight/activity.density2);


            //ナビゲーションバー
            FrameLayout bar = (FrameLayout)rootLayout.findViewById(R.id.frame_navigation);
            // decodeFile returns null when the file is missing, and the scaling and getHeight
            // calls below expect a decoded bitmap.
            File fileBarBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"wagamachi/nav_bar_bg.png");
            Bitmap barBg = BitmapFactory.decodeFile(fileBarBg.getAbsolutePath());
            // At getEndX() == 1 the bitmap keeps its decoded size; otherwise both sizes passed to
            // AppUtils.scaleBitmap are multiplied by it, e.g. 640x88 at 1.5 asks for 960x132.
            if(activity.getEndX() != 1) {
                barBg = AppUtils.scaleBitmap(barBg, barBg.getWidth() * activity.getEndX(), barBg.getHeight() * activity.getEndX());
            }

            // Taken from the scaled bar so the list margin matches the bar as drawn.
            headerHeight = barBg.getHeight();

            bar.setBackground(new BitmapDrawable(getResources(), barBg));

            // Icon folder is the external files dir, then app_name, an underscore and the
            // container app id; the back and close icons are read from its template and common
            // subfolders.
            String urlPictImage = activity.getExternalFilesDir(null)+"/"+getResources().getString(R.string.app_name)
                                    +"_"+ AppConfig.getInstance().getContainerAppId()+"";
            File fileIcon = new File(urlPictImage+"/template/ja/nav_icon_back.png");
            Bitmap navIcon = BitmapFactory.decodeFile(fileIcon.getAbsolutePath());
            if(activity.getEndX() != 1) {
                navIcon = AppUtils.scaleBitmap(navIcon, navIcon.getWidth() * activity.getEndX(), navIcon.getHeight() * activity.getEndX());
            }

            ImageView navIconLeft = new ImageView(getActivity());
            navIconLeft.setImageBitmap(navIcon);

            FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            paramsLeft.leftMargin = 7*unitSize;
            navIconLeft.setLayoutParams(paramsLeft);
            navIconLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back and close send the same back_wagamachi_app message to the activity.
                    activity.onMessage(tag, "back_wagamachi_app", null);
                }
            });

            bar.addView(navIconLeft);

            //中央ロゴ
            logoView = new ImageView(getActivity());
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Logo box is getDensity() times density2, scaled by 0.55 for width and 0.1 for
            // height; e.g. 720 and 1.0 give 396x72 px.
            FrameLayout.LayoutParams paramsUser = new FrameLayout.LayoutParams((int)(activity.getDensity()*0.55*activity.density2),
                                                    (int)(activity.getDensity()*0.1*activity.density2));
            paramsUser.gravity = Gravity.CENTER;
            logoView.setLayoutParams(paramsUser);

            // Logo id is stored as a string; null or empty leaves _id at 0 so no image is
            // requested, and a non-numeric value makes Integer.valueOf throw.
            String idimage = AppPreferences.getInstance(getContext()).getImageOmise();
            int _id = 0;
            if(idimage != null && !idimage.equals("")){
                _id = Integer.valueOf(idimage);
            }

            if(_id > 0) {
                // The bitmap is delivered to onResult through the listener set above, which is why
                // logoView is kept as a field.
                imageLoader.loadImage(getActivity(), "id=" + idimage, idimage);
            }

            bar.addView(logoView);

            File fileIconRight = new File(urlPictImage+"/common/ja/omiseapp/nav_icon_close.png");
            Bitmap navIconR = BitmapFactory.decodeFile(fileIconRight.getAbsolutePath());
            if(activity.getEndX() != 1) {
                navIconR = AppUtils.scaleBitmap(navIconR, navIconR.getWidth() * activity.getEndX(), navIconR.getHeight() * activity.getEndX());
            }

            ImageView navIconRight = new ImageView(getActivity());
            navIconRight.setImageBitmap(navIconR);

            FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            paramsRight.rightMargin = 7*unitSize;
            navIconRight.setLayoutParams(paramsRight);
            navIconRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMessage(tag, "back_wagamachi_app", null);
                }
            });

            bar.addView(navIconRight);

            /*------------------------------------
                Layout Title Category
                To show only industry
            -------------------------------------*/
            if (type.equals("industry_category")) {

                FrameLayout frameCategory = (FrameLayout)rootLayout.findViewById(R.id.frame_category);
                frameCategory.setBackgroundColor(Color.rgb(241,241,241));

                // The bar image is decoded again only for its scaled height, which places the
                // strip directly below the bar.
                Bitmap barBgtitle = BitmapFactory.decodeFile(fileBarBg.getAbsolutePath());
                if(activity.getEndX() != 1) {
                    barBgtitle = AppUtils.scaleBitmap(barBgtitle, barBgtitle.getWidth() * activity.getEndX(), barBgtitle.getHeight() * activity.getEndX());
                }

                FrameLayout.LayoutParams paramsBartitle = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,34*unitSize);
                paramsBartitle.topMargin = barBgtitle.getHeight();
                frameCategory.setLayoutParams(paramsBartitle);

                TextView txtCategory = new TextView(getActivity());
                txtCategory.setText(typeValue);
                txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                txtCategory.setTextColor(Color.rgb(34,34,34));

                FrameLayout.LayoutParams paramscategory = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                paramscategory.gravity = Gravity.CENTER_VERTICAL;
                paramscategory.leftMargin = 10*unitSize;
                txtCategory.setLayoutParams(paramscategory);
                frameCategory.addView(txtCategory);

                // E.g. a 132 px bar with unitSize 2 gives headerHeight 132 + 68 = 200.
                headerHeight += 34*unitSize;

            }



            /**------------------------------------
                        List
             ------------------------------------*/

            recyclerView = (RecyclerView)rootLayout.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // Items come from the response already stored on the activity; this fragment makes no
            // request for the first page.
            shopItems = activity.shopCodeResponse.getApps();

            adapter = new ShopListAdapter3(shopItems);
            recyclerView.setAdapter(adapter);

            EndlessScrollListener mScrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {

                    // Only when the next page is greater than the current one, e.g. current 1 and
                    // next 2, is load_more_app_shop sent with TYPE, TYPE_VALUE and Page "2". The
                    // spinner is shown either way and hidden by the delayed task.
                    int npage = activity.shopCodeResponse.getNextPage();
                    int mpage = activity.shopCodeResponse.getCurrentPage();
                    activity.showLoading(true);
                    if(npage > mpage) {

                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE",type);
                        bundle.putString("TYPE_VALUE",typeValue);
                        bundle.putString("Page",String.valueOf(npage));
                        //message load more shop
                        activity.onMessage(tag, "load_more_app_shop",bundle);
                    }
                    // After 800 ms the adapter is notified and the spinner hidden, posted through
                    // the RecyclerView so the work runs on its UI thread; this happens whether or
                    // not a page request was sent.
                    Handler handler = new Handler();
                    final RecyclerView mRecyclerView = recyclerView;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.post(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    activity.showLoading(false);
                                }
                            });
                        }
                    }, 800);

                }
            };

            recyclerView.addOnScrollListener(mScrollListener);

            FrameLayout.LayoutParams paramsList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // headerHeight is complete at this point, after the optional category strip was
            // counted.
            paramsList.topMargin = headerHeight;
            recyclerView.setLayoutParams(paramsList);



            /*------------------------------------
                        SEARCH BUTTON
             ------------------------------------*/

            File imgKey =new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"wagamachi/float_btn_search.png");
            // Unlike the bar image, this one is read from the getUrlCommon() path.
            Bitmap iconkey = BitmapFactory.decodeFile(imgKey.getAbsolutePath());
            if(activity.getEndX() != 1) {
                iconkey = AppUtils.scaleBitmap(iconkey, iconkey.getWidth() * activity.getEndX(), iconkey.getHeight() * activity.getEndX());
            }
            ImageView search = (ImageView) rootLayout.findViewById(R.id.img_search);
            search.setImageBitmap(iconkey);
            FrameLayout.LayoutParams paramsSearch = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Floats over the list at bottom-right, 10 units from the right edge and 25 from the
            // bottom.
            paramsSearch.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            paramsSearch.rightMargin = 10*unitSize;
            paramsSearch.bottomMargin = 25*unitSize;
            search.setLayoutParams(paramsSearch);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // This file never hides this spinner again; showLoading(false) is called only
                    // from the load-more task.
                    activity.showLoading(true);

                    //create bundle send value from Activity
                    Bundle bundle = new Bundle();
                    // The dialog receives only TYPE_SEARCH "searchList", not the current type or
                    // typeValue.
                    bundle.putString("TYPE_SEARCH", "searchList");

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Create and show the dialog.
                    searchDialog = SelectAppDialogFragment.newInstance();
                    searchDialog.setArguments(bundle);
                    searchDialog.show(ft, "Tag");

                }
            });

        }

        // ヘッダを隠す
        activity.setHeaderVisible(false);

        return rootLayout;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Dropping rootLayout makes any later onCreateView build a fresh view; isAutoPlay is
        // turned off here and back on in onResume.
        if( rootLayout != null ) {
            rootLayout = null;
        }

        //停止自動再生
        activity.isAutoPlay  = false;

        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        String prefs_key = AppConfig.getInstance().getPrefKey()+"_"+activity.appId;
        SharedPreferences prefs = getActivity().getSharedPreferences(prefs_key, Context.MODE_PRIVATE);

        // On each return to the foreground this resets backgrounded and callAttempts, calls
        // clearPending, sets navigation icons 3 and 4 and hides the footer.
        if ( activity != null) {
            activity.backgrounded = false;
            activity.clearPending();
            // resume時は初期化
            activity.callAttempts = 0;

            if(activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setRightIcon(4);
            }

            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        //再生自動
        activity.isAutoPlay  = true;

    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    //画像表示
    @Override
    public void onResult(Bitmap getImage, String imageid) {

        // A null bitmap leaves logoView unchanged. Otherwise the smaller ratio keeps the aspect
        // and fits the logo in a square of 0.44 x getDensity() px; e.g. 720 gives 316, so a
        // 600x200 logo scales by 0.527 to about 316x105, and CENTER_INSIDE then fits that into
        // logoView's box.
        if(getImage != null) {

            double tmpimagesize = 0.44;
            int minCanvas = (int) (activity.getDensity() * tmpimagesize);
            float scalelogo = Math.min(((float) minCanvas) / getImage.getWidth(), ((float) minCanvas) / getImage.getHeight());

            Bitmap stipleLogo = AppUtils.scaleBitmap(getImage, getImage.getWidth() * scalelogo, getImage.getHeight() * scalelogo);
            logoView.setImageBitmap(stipleLogo);

        }
    }


}
