/*
 * Shows the user's saved shop list. onCreateView builds the layout once: it decodes header and
 * button images from files under paths taken from preferences, and requests a banner image that
 * comes back in onResult. It also parses the shop list, stored as JSON in AppPreferences, into
 * myShops, which ShopListAdapter displays. reloadShops and filterByCategory clear and refill that
 * same list from the stored JSON and notify the adapter, so they change nothing until onCreateView
 * has parsed a non-null list. onResume and onDestroy adjust navigation icons and shared flags on
 * the host RootActivityImpl.
 */
package jp.gartador.copro.fragment.shop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import jp.gartador.copro.shop.ShopListAdapter;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class MyShopListFragment extends AbstractCommonFragment implements PalletImageManager.ResultListener{

    FrameLayout rootLayout;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    Resources resources;
    ImageView bannerImage;
    TextView categoryTitle;
    PalletImageManager apiClient;
    AppSelectDialogFragment searchFragment;
    FrameLayout.LayoutParams categoryParams;
    /**
     * Stays null until onCreateView parses the stored JSON. The refill and header methods skip
     * their list work while it is null, and they clear and refill this instance rather than
     * replacing it.
     */
    private List<ShopAppInfoList> myShops = null;
    private List<ShopAppInfoList> unusedShops = null;
    private ShopListAdapter shopAdapter;
    private RecyclerView recyclerView;
    /**
     * Read in onDestroy: when true, the activity's isAutoPlay is set false instead of true.
     */
    public boolean pendingReload = false;
    /**
     * headerHeight is the height of the scaled navigation background and becomes the list's top
     * margin; dp10 is 10 dp in pixels.
     */
    int headerHeight, dp10;
    String title;
    FrameLayout categoryLayout;
    /**
     * Pixels per dp divided by activity.density2, truncated to an int; the category bar height and
     * the button margins are multiples of it.
     */
    int unit;

    /**
     * Rebuilds myShops from the whole stored list with no category filter, then refreshes the
     * adapter.
     */
    public void reloadShops() {
        if(myShops!=null){
            myShops.clear();
            String jsonAppList = AppPreferences.getInstance(getContext()).getArrayShop();
            ArrayList<ShopAppInfoList> appListArray = new Gson().
                    fromJson(jsonAppList, new TypeToken<List<ShopAppInfoList>>(){}.getType());
            // Only a non-empty stored string is copied; for an empty one the list is left cleared.
            if(jsonAppList.length()!=0) {
                for(int i = 0; i<appListArray.size();i++){
                    myShops.add(appListArray.get(i));
                }
            }
            shopAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(Bitmap bitmap, String url) {
        if(bitmap!=null) {
            int basedImage = (int) (0.44 * activity.getDensity());
            float ratioSize = Math.min(basedImage / (float) bitmap.getWidth(), basedImage / (float) bitmap.getHeight());

            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratioSize, bitmap.getHeight() * ratioSize);
            bannerImage.setImageBitmap(bitmap);
        }
    }

    /**
     * The myShops check matters because categoryParams, the params object set on recyclerView, is
     * only created when the parsed list was non-null. The new margin places the list below both
     * the header and the 34-unit bar.
     */
    public void showCategoryHeader() {
        categoryLayout.setVisibility(View.VISIBLE);
        categoryTitle.setText(title);
        if(myShops!=null) {
            categoryParams.topMargin = headerHeight + 34*unit;
        }
    }

    /**
     * Keeps only stored shops whose getIndustryType equals category exactly, and records category
     * as the header title. The header is shown even when nothing matched or the list was never
     * parsed.
     */
    public void filterByCategory(String category) {
        title = category;
        if(myShops!=null){
            myShops.clear();
            String jsonAppList = AppPreferences.getInstance(getContext()).getArrayShop();
            ArrayList<ShopAppInfoList> appListArray = new Gson().
                    fromJson(jsonAppList, new TypeToken<List<ShopAppInfoList>>() {
                    }.getType());
            if (jsonAppList.length() != 0) {
                for (int i = 0; i < appListArray.size(); i++) {
                    if (appListArray.get(i).getIndustryType().equals(category)) {
                        myShops.add(appListArray.get(i));
                    }
                }
            }
            shopAdapter.notifyDataSetChanged();
        }
        showCategoryHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MyListShopFragment";
        // The host activity must be a RootActivityImpl; the cast is done once here and later
        // methods use this field.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // At a display density of 2.0 this gives 20 pixels.
        dp10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10 , getActivity().getResources().getDisplayMetrics());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach, so no view is created.
        if (container == null) {
            return null;
        }
        // The built layout is reused when the view is recreated. It is first detached from its old
        // parent, since a view can have only one parent, and it is returned without being rebuilt.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        // The layout is only built when there is no saved state; otherwise rootLayout stays null
        // and null is returned.
        if (savedInstanceState == null) {
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            apiClient = new PalletImageManager(getActivity());
            apiClient.setListener(this);

            // Header ----------------------------
            FrameLayout frameNav = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);
            File fileHeaderBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            Bitmap headerBg = BitmapFactory.decodeFile(fileHeaderBg.getAbsolutePath());
            // Header Size
            int sdkVersion = Build.VERSION.SDK_INT;
            // On Android N and later, when getEndX is not 1, the bitmap is scaled by getEndX in
            // both directions before its height is read. For example, 750x128 with 0.5 becomes
            // 375x64, so headerHeight is 64.
            if (sdkVersion >= Build.VERSION_CODES.N && activity.getEndX() != 1.0f) {
                headerBg = AppUtils.scaleBitmap(headerBg, headerBg.getWidth() * activity.getEndX(), headerBg.getHeight() * activity.getEndX());
            }
            headerHeight = headerBg.getHeight();
            Drawable dwhHeaderBg = new BitmapDrawable(getResources(), headerBg);
            frameNav.setBackground(dwhHeaderBg);

            bannerImage = new ImageView(getActivity());
            bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The banner box is 0.55 by 0.1 of getDensity() × density2, so its width is always 5.5
            // times its height.
            FrameLayout.LayoutParams paramsLogo = new FrameLayout.LayoutParams(
                    (int) (0.55 * activity.getDensity() * activity.density2),
                    (int) (0.1 * activity.getDensity() * activity.density2)
            );
            paramsLogo.gravity = Gravity.CENTER;
            bannerImage.setLayoutParams(paramsLogo);
            String imageMOId = AppPreferences.getInstance(getContext()).getImageOmise();
            // imId stays 0 unless the stored id string is non-empty; Integer.valueOf throws
            // NumberFormatException for a non-numeric string.
            int imId = 0;
            if(imageMOId!=null && !imageMOId.equals("")){
                imId = Integer.valueOf(imageMOId);
            }

            // Only a positive id triggers a banner request. The id is passed both in the query and
            // as the key, and because this fragment is the listener, the image arrives in
            // onResult.
            if (imId > 0) {
                apiClient.loadImage(getActivity(), "id=" + imageMOId, imageMOId);
            }
            frameNav.addView(bannerImage);
            // END Header ------------------------
            // Category
            unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.density2);
            categoryLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_category);
            categoryLayout.setBackgroundColor(Color.rgb(241, 241, 241));
            // The same header file is decoded and scaled the same way, so the category bar's top
            // margin equals headerHeight.
            Bitmap navBG = BitmapFactory.decodeFile(fileHeaderBg.getAbsolutePath());
            // SET ENDX
            if (sdkVersion >= Build.VERSION_CODES.N && activity.getEndX() != 1.0f) {
                navBG = AppUtils.scaleBitmap(navBG, navBG.getWidth() * activity.getEndX(), navBG.getHeight() * activity.getEndX());
            }
            // The bar is 34 units tall; showCategoryHeader adds the same 34 units to the list's
            // top margin.
            FrameLayout.LayoutParams paramsCategory = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (34*unit));
            paramsCategory.topMargin = navBG.getHeight();
            categoryLayout.setLayoutParams(paramsCategory);
            categoryTitle = new TextView(getActivity());
            categoryTitle.setText(title);
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            categoryTitle.setTextColor(Color.rgb(34,34,34));
            FrameLayout.LayoutParams paramCategory = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramCategory.gravity=Gravity.CENTER_VERTICAL;
            paramCategory.leftMargin = 10*unit;
            categoryTitle.setLayoutParams(paramCategory);
            categoryLayout.addView(categoryTitle);
            // Hidden until showCategoryHeader runs, which filterByCategory calls.
            categoryLayout.setVisibility(View.INVISIBLE);

            String jsonAppList = AppPreferences.getInstance(getContext()).getArrayShop();
            // When parsing yields null, no RecyclerView setup, adapter or categoryParams are
            // created, which is why the other methods test myShops.
            myShops = new Gson().
                    fromJson(jsonAppList, new TypeToken<List<ShopAppInfoList>>(){}.getType());
            if(myShops!=null) {
                recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(linearLayoutManager);

                shopAdapter = new ShopListAdapter(myShops);
                // Single mode lets only one swiped row stay open at a time.
                shopAdapter.setMode(Attributes.Mode.Single);

                recyclerView.setAdapter(shopAdapter);

                categoryParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The list starts directly below the header; showCategoryHeader later changes this
                // same params object.
                categoryParams.topMargin = headerHeight;
                recyclerView.setLayoutParams(categoryParams);
            }

            // Button Edit.
            File fileEdit = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/list_btn_edit.png");
            Bitmap iconEdit = BitmapFactory.decodeFile(fileEdit.getAbsolutePath());

            // SET ENDX
            if (activity.getEndX() != 1.0f) {
                iconEdit = AppUtils.scaleBitmap(iconEdit, iconEdit.getWidth() * activity.getEndX(), iconEdit.getHeight() * activity.getEndX());
            }

            ImageView editImage = (ImageView) rootLayout.findViewById(R.id.img_edit);
            editImage.setImageBitmap(iconEdit);
            FrameLayout.LayoutParams paramsToolTip = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsToolTip.gravity = Gravity.BOTTOM | Gravity.LEFT;
            paramsToolTip.leftMargin = 10*unit;
            paramsToolTip.bottomMargin = (int) (25*unit);
            editImage.setLayoutParams(paramsToolTip);

            // Click to Go Edit
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking edit sends a log event through the activity under this fragment's
                    // tag.
                    activity.onLog(tag, "move_edit_shop",null);
                }
            });

            File fileFavo = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png");
            Bitmap iconFavo = BitmapFactory.decodeFile(fileFavo.getAbsolutePath());

            // SET ENDX
            if (activity.getEndX() != 1.0f) {
                iconFavo = AppUtils.scaleBitmap(iconFavo, iconFavo.getWidth() * activity.getEndX(), iconFavo.getHeight() * activity.getEndX());
            }

            ImageView search = (ImageView) rootLayout.findViewById(R.id.img_search);
            search.setImageBitmap(iconFavo);
            FrameLayout.LayoutParams paramSearch = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramSearch.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            paramSearch.rightMargin = (int)(10*unit);
            paramSearch.bottomMargin = (int) (25*unit);
            search.setLayoutParams(paramSearch);

            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens AppSelectDialogFragment as a dialog with TYPE_SEARCH "mylist", while
                    // ShopListFragment passes "searchList".
                    android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH","mylist");

                    searchFragment = AppSelectDialogFragment.newInstance();
                    searchFragment.setArguments(bundle);
                    searchFragment.show(fragmentTransaction, "Tag");
                }
            });
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            rootLayout = null;
        }
        // Clears the activity's reload flag and sets isAutoPlay to the opposite of pendingReload.
        activity.isReloaded=false;
        activity.isAutoPlay=pendingReload?false:true;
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
        String prefName = AppConfig.getInstance().getPrefKey()+ "_" + activity.appId;
        getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if(activity!= null){
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;
            activity.setHeaderVisible(false);
            // The navigation icon codes depend on isReloaded: 4 on both sides normally, or 3 on
            // the left and 5 on the right after a reload, the same pair ShopListFragment always
            // uses.
            if(!activity.isReloaded){
                activity.navigationFragment.setLeftIcon(4);
                activity.navigationFragment.setLeftClickListener(4);
                activity.navigationFragment.setRightIcon(4);
                activity.navigationFragment.setRightClickListener(4);
            }
            else {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setLeftClickListener(3);
                activity.navigationFragment.setRightIcon(5);
                activity.navigationFragment.setRightClickListener(5);
            }
            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        // isAutoPlay is set true on every resume, after the navigation and footer updates.
        activity.isAutoPlay=true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
