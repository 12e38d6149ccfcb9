/*
 * Displays the user's saved shop list, read as a JSON array from AppPreferences and parsed with
 * Gson into ShopAppInfoList items shown in a RecyclerView through ShopListAdapter. onCreateView
 * builds the screen once and then keeps returning the same rootView. The screen has a navigation
 * bar whose background is a PNG file on disk, a logo ImageView filled later when
 * PalletImageManager calls back onResult, a hidden category bar, and bottom-corner edit and search
 * buttons. reloadItems refills the same list object the adapter holds, so it has an effect only
 * after onCreateView has parsed a non-null list. onResume and onDestroy write navigation, footer
 * and playback flags on the hosting RootActivityImpl.
 */
package jp.gartador.copro.fragment.mylist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.shop.ShopListAdapter;

/**
 * Registers itself as PalletImageManager's listener, so the fetched logo bitmap arrives in
 * onResult.
 */
public class MyListShopFragment extends AbstractCommonFragment implements PalletImageManager.ResultListener {
    RootActivityImpl activity;
    Resources resources;
    FrameLayout rootView;
    DisplayMetrics metrics;

    /**
     * The same list instance is handed to ShopListAdapter in onCreateView; reloadItems mutates it
     * in place rather than replacing it, so the adapter sees the new contents.
     */
    List<ShopAppInfoList> items = null; // 加盟店データ
    /**
     * Height in pixels of the scaled navigation bar bitmap, used as the RecyclerView's top margin
     * so the list starts below the bar.
     */
    int navHeight;

    int gapPx;

    PalletImageManager shopApi;
    ImageView logoView;

    SelectAppDialogFragment searchDialog;
    String title;

    /**
     * Read in onDestroy: when false, the activity's isAutoPlay becomes true as this fragment is
     * destroyed.
     */
    public boolean restored = false;


    public MyListShopFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "MyListShopFragment";
        // The cast requires the host to be a RootActivityImpl; getDensity, getEndX, density2 and
        // navigationFragment used later all come from it.
        this.activity = (RootActivityImpl) this.getActivity();

        this.resources = this.getActivity().getResources();
        this.metrics = this.getActivity().getResources().getDisplayMetrics();

        // 10dpの間隔
        this.gapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());
    }


    /**
     * Pixels per dp divided by activity.density2, truncated to int. With a density of 3.0 and
     * density2 of 1.5, one unit is 2 px. Margins and the category bar height are multiples of it.
     */
    int unit;
    /**
     * Subfolder appended to a preference-provided base path when building the file paths of the
     * bar and button PNGs.
     */
    private static final String UI_IMAGES_PATH = "wagamachi/";

    FrameLayout categoryBar;
    TextView categoryLabel;
    FrameLayout.LayoutParams listParams;

    private RecyclerView recyclerView;
    private ShopListAdapter adapter;
    private List<ShopAppInfoList> cachedItems = null;

    /**
     * Re-reads the JSON shop array from preferences and copies its entries into the existing items
     * list. It does nothing while items is null, as it is before onCreateView has parsed the list.
     */
    public void reloadItems() {
        if (this.items != null) {
            this.items.clear();

            String json = AppPreferences.getInstance(getContext()).getArrayShop();

            Gson gson = new Gson();

            ArrayList<ShopAppInfoList> tmpItems = gson.fromJson(json, new TypeToken<List<ShopAppInfoList>>() {
            }.getType());

            // Entries are copied only for a non-empty string; otherwise items stays cleared and
            // the adapter is notified of an empty list.
            if (json.length() != 0) {
                for (int i = 0; i < tmpItems.size(); i++) {
                    this.items.add(tmpItems.get(i));
                }
            }

            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scales the logo so its larger side fits a square of getDensity()*0.44 pixels, truncated to a
     * whole number, keeping the aspect ratio. With getDensity() of 1000 the box is 440, and an
     * 880x220 bitmap gets ratio min(0.5, 2.0)=0.5 and becomes 440x110. A null bitmap leaves the
     * logo view unchanged.
     */
    @Override
    public void onResult(Bitmap bitmap, String message) {

        if (bitmap != null) {

            float normalizeHeight = (int) (activity.getDensity() * 0.44);


            float ratio = Math.min(normalizeHeight / bitmap.getWidth(), normalizeHeight / bitmap.getHeight());

            float resizeWidth = bitmap.getWidth() * ratio;
            float resizeHeight = bitmap.getHeight() * ratio;

            bitmap = AppUtils.scaleBitmap(bitmap, resizeWidth, resizeHeight);


            logoView.setImageBitmap(bitmap);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is built and the fragment has no view.
        if (container == null) {
            return null;
        }

        // rootが存在する場合は使い回す
        if (this.rootView != null) {
            // The cached root may still be attached to the container it was last added to;
            // detaching it first lets the framework add it again.
            ViewGroup parentView = (ViewGroup) this.rootView.getParent();
            if (parentView != null) {
                parentView.removeView(this.rootView);
            }
            return this.rootView;
        }

        // The layout is built only on a fresh creation; with a saved state and no cached root,
        // rootView stays null and null is returned.
        if (savedInstanceState == null) {

            this.rootView = (FrameLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop_wagamachi, null);
            this.rootView.setBackgroundColor(Color.WHITE);

            // The manager must exist and have its listener set before loadImage below, so that the
            // logo result reaches onResult.
            shopApi = new PalletImageManager(getActivity());
            shopApi.setListener(this);

            FrameLayout navBar = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            File sourceNavImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + UI_IMAGES_PATH + "nav_bar_bg.png");
            Bitmap navBarBitmap = BitmapFactory.decodeFile(sourceNavImage.getAbsolutePath());

            // Bitmaps are scaled by getEndX() on both axes unless it is exactly 1.0; with 0.5, a
            // 1080x150 bar becomes 540x75.
            if(activity.getEndX() != 1.0f){
                navBarBitmap = AppUtils.scaleBitmap(navBarBitmap,navBarBitmap.getWidth() * activity.getEndX(),navBarBitmap.getHeight() * activity.getEndX());
            }
            // Taken after scaling, so the list margin matches the bar as drawn.
            navHeight = navBarBitmap.getHeight();
            navBar.setBackground(new BitmapDrawable(getResources(), navBarBitmap));


            logoView = new ImageView(getActivity());
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The logo box is getDensity()*0.55 wide and getDensity()*0.1 tall, each multiplied by
            // density2, and it is centered in the nav bar.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.55 * activity.density2), (int) (activity.getDensity() * 0.1 * activity.density2));

            params.gravity = Gravity.CENTER;
            logoView.setLayoutParams(params);

            // A missing or blank stored id defaults to "0"; only a positive id starts the logo
            // request, which passes "id=" plus the id along with the id itself.
            String shopInfoId = AppPreferences.getInstance(getContext()).getImageOmise();
            if (shopInfoId == null || shopInfoId.equals("")) {
                shopInfoId = 0 + "";
            }
            if (Integer.valueOf(shopInfoId) > 0) {
                // 情報取得を実施します。
                shopApi.loadImage(getActivity(), "id=" + shopInfoId, shopInfoId);
            }

            navBar.addView(logoView);

            unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.density2);

            //カテゴリーバー
            categoryBar = (FrameLayout) this.rootView.findViewById(R.id.frame_category);
            categoryBar.setBackgroundColor(Color.rgb(241, 241, 241));


            // The nav bar image is decoded and scaled again the same way so that the category
            // bar's top margin equals the scaled bar height, placing the bar directly beneath it.
            Bitmap bitmap = BitmapFactory.decodeFile(sourceNavImage.getAbsolutePath());

            if(activity.getEndX() != 1.0f){
                bitmap = AppUtils.scaleBitmap(bitmap,bitmap.getWidth() * activity.getEndX(),bitmap.getHeight() * activity.getEndX());
            }

            // The bar is 34 units tall, so with 2 px per unit it is 68 px.
            FrameLayout.LayoutParams categoryBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(unit*34));
            categoryBarParams.topMargin = bitmap.getHeight();


            categoryBar.setLayoutParams(categoryBarParams);
            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(title);
            categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            categoryLabel.setTextColor(Color.rgb(34, 34, 34));
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            labelParams.gravity = Gravity.CENTER_VERTICAL;
            labelParams.leftMargin = 10 * unit;
            categoryLabel.setLayoutParams(labelParams);
            categoryBar.addView(categoryLabel);
            // INVISIBLE hides the bar but keeps its layout space.
            categoryBar.setVisibility(View.INVISIBLE);

            Gson gson = new Gson();

            String json = AppPreferences.getInstance(getContext()).getArrayShop();

            // Gson yields null for an empty stored string; in that case no adapter is set up and
            // reloadItems later does nothing.
            items = gson.fromJson(json, new TypeToken<List<ShopAppInfoList>>() {
            }.getType());



            if (items != null) { //店情報を取れていたら
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(manager);

                adapter = new ShopListAdapter(items);
                // Single mode from the swipe library lets only one row be swiped open at a time.
                adapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(adapter);

                listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                listParams.topMargin = navHeight;

                recyclerView.setLayoutParams(listParams);
            }

            ImageView editButton;

            // Button images come from getUrlCommon() plus UI_IMAGES_PATH, a different base from
            // the nav bar's getUrlCommonCommon().
            Bitmap image = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + UI_IMAGES_PATH + "list_btn_edit.png").getAbsolutePath());
            Bitmap resizeImage = activity.getEndX() != 1.0f ? AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight() * activity.getEndX()) : image;


            editButton = (ImageView) rootView.findViewById(R.id.img_edit);
            editButton.setImageBitmap(resizeImage);

            FrameLayout.LayoutParams editButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The edit button sits at the bottom left and the search button at the bottom right,
            // each 10 units from its side and 25 from the bottom.
            editButtonParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            editButtonParams.leftMargin = 10 * unit;
            editButtonParams.bottomMargin = 25 * unit;
            editButton.setLayoutParams(editButtonParams);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**編集モード*/
                    activity.onLog(tag, "move_edit_shop_wagamachi", null);

                }
            });

            ImageView searchIcon;
            Bitmap searchBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + UI_IMAGES_PATH + "float_btn_search.png").getAbsolutePath());
            Bitmap resizeSearchImage = activity.getEndX() != 1.0f ? AppUtils.scaleBitmap(searchBitmap, searchBitmap.getWidth() * activity.getEndX(), searchBitmap.getHeight() * activity.getEndX()) : searchBitmap;


            searchIcon = (ImageView) rootView.findViewById(R.id.img_search);
            searchIcon.setImageBitmap(resizeSearchImage);

            FrameLayout.LayoutParams searchIconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            searchIconParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            searchIconParams.rightMargin = 10 * unit;
            searchIconParams.bottomMargin = 25 * unit;
            searchIcon.setLayoutParams(searchIconParams);

            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click creates a new SelectAppDialogFragment with argument TYPE_SEARCH
                    // set to "mylist" and shows it under the tag "Tag"; searchDialog keeps the
                    // latest instance.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH", "mylist");
                    String tag = "Tag";
                    searchDialog = SelectAppDialogFragment.newInstance();
                    searchDialog.setArguments(bundle);
                    searchDialog.show(ft, tag);
                }
            });


        }
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the cached root view so it is not reused after destruction.
        if (this.rootView != null) {
            this.rootView = null;
        }

        // With isReloaded reset, a later onResume here takes the branch that uses navigation icon
        // set 4.
        this.activity.isReloaded = false;

        // オート再生フラグを設定
        this.activity.isAutoPlay = !this.restored;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        String name           = AppConfig.getInstance().getPrefKey() + "_" + this.activity.appId;
        this.getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        if (this.activity != null) {
            // Each resume clears the activity's backgrounded flag, pending state and call
            // attempts, then hides the header.
            this.activity.backgrounded = false;
            this.activity.clearPending();
            this.activity.callAttempts = 0;
            this.activity.setHeaderVisible(false);
            // When not reloaded, the left and right icons and listeners all use 4; otherwise the
            // left side uses 3 and the right side uses 5. NavigationFragment interprets these
            // numbers.
            if (!activity.isReloaded){
                activity.navigationFragment.setLeftIcon(4);
                activity.navigationFragment.setLeftClickListener(4);
                activity.navigationFragment.setRightIcon(4);
                activity.navigationFragment.setRightClickListener(4);
            }else {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setLeftClickListener(3);

                activity.navigationFragment.setRightIcon(5);
                activity.navigationFragment.setRightClickListener(5);
            }
            // The footer is hidden only when a footer fragment exists.
            if (this.activity.footerFragment != null) {
                this.activity.setFooterVisible(false);
            }

        }

        // isAutoPlay is forced to true on every resume, whereas onDestroy derives it from
        // restored.
        activity.isAutoPlay = true;
    }

}
