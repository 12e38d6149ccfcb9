/*
 * Shows the saved shop list in a RecyclerView below a custom navigation bar, lets the user reorder
 * or swipe the entries, and saves the result when they finish. onCreateView builds the bar with a
 * back button and a complete button. If stored shop JSON exists, it decodes that JSON into shops
 * and hands the same list to ShopEditAdapter, with an ItemTouchHelper driven by DragSwipeCallback.
 * The adapter calls onHolderEvent to start a drag and onItemsChanged to store the new id order.
 * The complete button writes the whole list back as JSON, tells the my-list screen to reload and
 * pages back.
 */
package jp.gartador.copro.fragment.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.shop.ShopEditAdapter;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.touch.DragSwipeCallback;
import jp.gartador.copro.touch.HolderListener;
import jp.gartador.copro.touch.ListChangeListener;
import jp.gartador.copro.prefs.AppPreferences;

public class EditShopFragment extends AbstractCommonFragment implements ListChangeListener, HolderListener {


    //fields
    FrameLayout rootView;
    RootActivityImpl rootActivity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp divided by density2, truncated to int; used for the complete label's right
     * margin.
     */
    int densityScale;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private ShopEditAdapter shopAdapter;
    /**
     * The same list object the adapter displays, so changes made in place through updateShops are
     * visible to it. It stays null when no stored list exists.
     */
    public List<ShopAppInfoList> shops = null;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "EditShopFragment";

        rootActivity = (RootActivityImpl) this.getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (rootView != null) {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
            return rootView;
        }

        if (savedInstanceState == null) {
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // For example, density 3.0 with density2 1.5 gives 2, so the 12-unit margin below
            // becomes 24 pixels.
            densityScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / rootActivity.density2);

            FrameLayout frameNavigation = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            Bitmap forNavigationBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png").getAbsolutePath());

            Bitmap fitNavBarBitmap = null;
            // As on the search screen, bar images are resized only on API 24 and up when getEndX()
            // is not 1.
            if (Build.VERSION.SDK_INT >= 24 && rootActivity.getEndX() != 1) {
                fitNavBarBitmap = AppUtils.scaleBitmap(forNavigationBitmap, forNavigationBitmap.getWidth() * rootActivity.getEndX(), forNavigationBitmap.getHeight() * rootActivity.getEndX());
            } else {
                fitNavBarBitmap = forNavigationBitmap;
            }

            // The bar's height is the scaled image height, and the same value becomes the list's
            // top margin so the first row starts just below the bar.
            frameNavigation.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fitNavBarBitmap.getHeight()));

            frameNavigation.setBackground(new BitmapDrawable(getResources(), fitNavBarBitmap));

            ImageView backButton = new ImageView(getActivity());
            Bitmap backIconBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_top.png").getAbsolutePath());

            Bitmap fitBackIconBitmap = null;
            if (Build.VERSION.SDK_INT >= 24 && rootActivity.getEndX() != 1) {
                fitBackIconBitmap = AppUtils.scaleBitmap(backIconBitmap, backIconBitmap.getWidth() * rootActivity.getEndX(), backIconBitmap.getHeight() * rootActivity.getEndX());
            } else {
                fitBackIconBitmap = backIconBitmap;
            }
            backButton.setImageBitmap(fitBackIconBitmap);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes through onLog with "move_app_omise" and does not save the edits.
                    rootActivity.onLog(tag, "move_app_omise", null);
                }
            });


            FrameLayout.LayoutParams layout_imageLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout_imageLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            backButton.setLayoutParams(layout_imageLeft);
            frameNavigation.addView(backButton);

            TextView editTextView = new TextView(getActivity());
            editTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            editTextView.setTextColor(Color.rgb(34, 34, 34));
            editTextView.setText("\u7de8\u96c6");

            FrameLayout.LayoutParams layout_editTextView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout_editTextView.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            editTextView.setLayoutParams(layout_editTextView);
            frameNavigation.addView(editTextView);

            TextView completeTextView = new TextView(getActivity());
            completeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            completeTextView.setTextColor(Color.rgb(233, 101, 87));
            completeTextView.setText("\u5b8c\u4e86");

            FrameLayout.LayoutParams layout_completeTextView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout_completeTextView.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            layout_completeTextView.rightMargin = densityScale * 12;
            completeTextView.setLayoutParams(layout_completeTextView);
            completeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Gson gson = new Gson();
                    // Saves the current order first, then asks myListShopFragment to reload,
                    // clears shopCodeResponse's apps and pages back. If no list was loaded, shops
                    // is null and Gson writes the text "null", which the check below treats as no
                    // list.
                    String saveShopEdit = gson.toJson(shops);
                    AppPreferences.getInstance(getContext()).setArrayShop(saveShopEdit);
                    rootActivity.myListShopFragment.reloadShops();
                    rootActivity.shopCodeResponse.clearApps();
                    rootActivity.onMessage(tag,"page_back",null);



                }
            });

            frameNavigation.addView(completeTextView);

            String prefArrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
            // With an empty or "null" stored value, the RecyclerView is left without a manager or
            // adapter, and itemTouchHelper stays null.
            if (!prefArrayShop.equals("") && !prefArrayShop.equals("null")) {

                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(mLayoutManager);

                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);


                float factor = rootActivity.density2;

                // loadShops also stores the decoded list in the shops field, so the adapter and
                // this fragment share one instance.
                shops = loadShops();
                shopAdapter = new ShopEditAdapter(shops, getContext(), this, this);

                // The callback works on the adapter, so moves and swipes change the shared shops
                // list through it.
                DragSwipeCallback callback = new DragSwipeCallback(shopAdapter);
                itemTouchHelper = new ItemTouchHelper(callback);

                itemTouchHelper.attachToRecyclerView(recyclerView);

                // Single mode in the swipe library keeps at most one row swiped open at a time.
                shopAdapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(shopAdapter);
                FrameLayout.LayoutParams forRecyclerView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                forRecyclerView.topMargin = fitNavBarBitmap.getHeight();
                recyclerView.setLayoutParams(forRecyclerView);
            }

        }
        return rootView;
    }

    /**
     * Decodes the stored JSON into a list, assigns it to shops as a side effect and returns that
     * same reference.
     */
    private List<ShopAppInfoList> loadShops() {
        String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        Type type = new TypeToken<List<ShopAppInfoList>>() {
        }.getType();
        shops = gson.fromJson(arrayShop, type);
        List<ShopAppInfoList> returnData = shops;
        return returnData;
    }


    @Override
    public void onHolderEvent(RecyclerView.ViewHolder holder) {
        // Called by the adapter's rows to start a drag on that row through the touch helper
        // attached in onCreateView.
        itemTouchHelper.startDrag(holder);
    }

    //save the ids of the items to preferences
    @Override
    public void onItemsChanged(List<ShopAppInfoList> items) {
        // Stores only the ids in their current order as a JSON array; for example, shops with ids
        // 5, 2 and 9 become "[5,2,9]". This is kept separately from the full list saved on
        // completion.
        List<Integer> ids = new ArrayList<>();

        for (ShopAppInfoList item : items) {
            ids.add(item.getId());
        }

        Gson gson = new Gson();

        String jsonText = gson.toJson(ids);
        AppPreferences.getInstance(getContext()).setListSortedDataId(jsonText);

    }

    //replace the list and refresh the view
    public void updateShops(List<ShopAppInfoList> newShops) {
        // Copying first means that passing shops itself still works: without the copy, clear()
        // would empty the source before addAll, leaving the list empty.
        List<ShopAppInfoList> copy = new ArrayList<>(newShops);
        shops.clear();
        shops.addAll(copy);
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {

        if (rootView != null) {
            rootView = null;
        }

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
        String PREF_KEY_NAME = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);

        if (rootActivity != null) {

            rootActivity.backgrounded = false;

            rootActivity.clearPending();
            rootActivity.callAttempts = 0;
            // Hides the header and footer and sets the navigation icons. Unlike the search screen,
            // this does not check that navigationFragment is non-null.
            rootActivity.setHeaderVisible(false);
            rootActivity.navigationFragment.setLeftIcon(3);
            rootActivity.navigationFragment.setRightIcon(4);

            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterVisible(false);
            }

        }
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
