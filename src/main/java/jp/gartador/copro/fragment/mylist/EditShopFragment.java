/*
 * Shows an editable, reorderable list of saved shops. onCreateView builds a navigation bar from
 * image files and, when the shop JSON in AppPreferences is not empty, loads the shops through
 * loadShopOrder, which reorders them by a saved id list, and attaches an ItemTouchHelper so rows
 * can be dragged. The fragment is passed to ShopEditAdapter2 as both listeners: onItemsChanged
 * saves the id order and onHolderEvent starts a drag. The 完了 button writes shopList back as JSON,
 * asks the detail fragment to reload and goes back.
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
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.touch.DragSwipeCallback;
import jp.gartador.copro.touch.HolderListener;
import jp.gartador.copro.touch.ListChangeListener;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.shop.ShopEditAdapter2;

/**
 * 店一覧編集画面を表示
 */
public class EditShopFragment extends AbstractCommonFragment implements ListChangeListener,HolderListener {

    RootActivityImpl activity;

    Resources resources;
    DisplayMetrics displayMetrics;

    FrameLayout rootLayout;

    /**
     * Pixels per unit set in onCreateView and used for the done button margin; the list block
     * declares a local of the same name.
     */
    int unitSize = 0;

    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private ShopEditAdapter2 adapter;

    /**
     * Set by loadShopOrder and updateShops; the done button serialises whatever this holds when
     * tapped.
     */
    public List<ShopAppInfoList> shopList = null;



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "EditShopFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if ( container == null) {
            // not visible
            return null;
        }


        // The cached layout is detached from its old parent before being returned, since a View
        // can have only one parent.
        if( rootLayout != null ) {
            //２度目以降は既存のviewを使う
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if( parent != null )
                parent.removeView( rootLayout );

            return rootLayout;
        }

        // Only a fresh creation builds the UI; with saved state and no cached layout, null is
        // returned.
        if ( savedInstanceState == null ){

            //画面全体
            rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_edit_shop_wagamachi, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            //ユニットサイズを設定
            float actionBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics);
            // Pixels per dp divided by density2, truncated; e.g. 3.0 and 1.5 give 2.
            unitSize = (int)(actionBarHeight/activity.density2);


            //ナビゲーションバー
            FrameLayout bar = (FrameLayout)rootLayout.findViewById(R.id.frame_navigation);

            File fileBarBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"wagamachi/nav_bar_bg.png");
            Bitmap barBg = BitmapFactory.decodeFile(fileBarBg.getAbsolutePath());
            if(activity.getEndX() != 1) {
                barBg = AppUtils.scaleBitmap(barBg, barBg.getWidth() * activity.getEndX(), barBg.getHeight() * activity.getEndX());
            }
            // The bar takes the scaled background's height, and the list's top margin later uses
            // the same height.
            FrameLayout.LayoutParams paramsBar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,barBg.getHeight());
            bar.setLayoutParams(paramsBar);
            bar.setBackground(new BitmapDrawable(getResources(), barBg));


            //トップ戻るボタン
            ImageView navIconLeft = new ImageView(getActivity());
            File fileIcon = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"wagamachi/nav_icon_top.png");
            Bitmap navIcon = BitmapFactory.decodeFile(fileIcon.getAbsolutePath());
            if(activity.getEndX() != 1) {
                navIcon = AppUtils.scaleBitmap(navIcon, navIcon.getWidth() * activity.getEndX(), navIcon.getHeight() * activity.getEndX());
            }
            navIconLeft.setImageBitmap(navIcon);
            navIconLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top button only calls onLog with move_app_omise.
                    activity.onLog(tag,"move_app_omise",null);
                }
            });
            FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            navIconLeft.setLayoutParams(paramsLeft);
            bar.addView(navIconLeft);

            //中央
            TextView txtTitle = new TextView(getActivity());
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtTitle.setTextColor(Color.rgb(34,34,34));
            txtTitle.setText("編集");
            FrameLayout.LayoutParams paramsTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsTitle.gravity = Gravity.CENTER;
            txtTitle.setLayoutParams(paramsTitle);
            bar.addView(txtTitle);


            //確定ボタン
            TextView txtRight = new TextView(getActivity());
            txtRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtRight.setTextColor(Color.rgb(87,196,235));
            txtRight.setText("完了");
            FrameLayout.LayoutParams paramsOk = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsOk.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            paramsOk.rightMargin = 12*unitSize;
            txtRight.setLayoutParams(paramsOk);
            txtRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When the list was never loaded, shopList is null and Gson writes "null", a
                    // value the load check below skips. Saving comes before reloadItems so any
                    // reload that reads arrayShop sees the edit; detailFragment must be set.
                    Gson gson = new Gson();
                    String json = gson.toJson(shopList);
                    AppPreferences.getInstance(getContext()).setArrayShop(json);
                    activity.detailFragment.reloadItems();
                    activity.onMessage(tag,"page_back",null);
                }
            });

            bar.addView(txtRight);

            //Adapter get all ShopAppInfoList from Preferences (arrayShop)
            String json = AppPreferences.getInstance(getContext()).getArrayShop();
            // Empty or "null" JSON leaves only the bar, with no list, adapter or touch helper;
            // getArrayShop must not return null.
            if (!json.equals("") && !json.equals("null")) {

                recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);

                final float px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
                final float unitSize = activity.density2;

                // shopList is set before the adapter is built because the adapter and the done
                // button both use it.
                shopList = loadShopOrder();
                adapter = new ShopEditAdapter2(shopList, this.getContext(),this,this);
                DragSwipeCallback callback =
                        new DragSwipeCallback(adapter);
                // The helper lets rows be moved by drag, and onHolderEvent uses it to start drags
                // by hand.
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);
                // Single mode of the swipe library lets only one row be swiped open at a time.
                adapter.setMode(Attributes.Mode.Single);



                recyclerView.setAdapter(adapter);


                FrameLayout.LayoutParams paramsList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                paramsList.topMargin = barBg.getHeight();
                recyclerView.setLayoutParams(paramsList);

            }


        }
        return rootLayout;
    }

    /**
     * Parses arrayShop into shopList, then, when a saved id order exists, moves, for each saved id
     * in turn, the first shop with that id into a new list; shops not named follow in their
     * original order. E.g. shops [A1, B2, C3] and saved [3, 1] give [C3, A1, B2]; ids with no
     * matching shop are skipped. With an empty saved order the parsed list is returned as is.
     */
    private List<ShopAppInfoList> loadShopOrder(){


        String json = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        shopList = gson.fromJson(json, new TypeToken<List<ShopAppInfoList>>(){}.getType());

        // listshoptmp is the same list object as shopList, so the break right after remove ends
        // the inner loop before that list is iterated further.
        List<ShopAppInfoList> listshoptmp = shopList;
        List<ShopAppInfoList> listshopSorted = new ArrayList<ShopAppInfoList>();

        //Saved order of shop ids
        String listsortmp = AppPreferences.getInstance(getContext()).getListSortedDataId();

        // getListSortedDataId must not return null; an empty string means no order was ever saved.
        if(listsortmp.isEmpty()) {
            return shopList;
        } else {
            List<Integer> listitems;
            listitems = gson.fromJson(listsortmp,new TypeToken<List<Integer>>(){}.getType());

            if(listitems != null && listitems.size() > 0) {

                for (Integer indexTemp : listitems ) {
                    for(ShopAppInfoList itemshop: listshoptmp) {
                        if(itemshop.getId() == indexTemp) {
                            listshopSorted.add(itemshop);
                            shopList.remove(itemshop);
                            break;
                        }
                    }
                }
            }

            //if there are any item on Preferences
            //and sorting items are less than total items on Preferences
            //this statement used to get remaining items what was sorted by default
            if(shopList.size() > 0) {
                listshopSorted.addAll(shopList);
            }

            return  listshopSorted;
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if( rootLayout != null ) {
            rootLayout = null;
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
        String prefs_key = AppConfig.getInstance().getPrefKey()+"_"+activity.appId;
        SharedPreferences prefs = getActivity().getSharedPreferences(prefs_key, Context.MODE_PRIVATE);

        if ( activity != null) {
            activity.backgrounded = false;
            activity.clearPending();
            // resume時は初期化
            activity.callAttempts = 0;

            activity.setHeaderVisible(false);
            activity.navigationFragment.setLeftIcon(3);
            activity.navigationFragment.setRightIcon(4);

            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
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



    //replace the list and refresh the view
    public void updateShops(List<ShopAppInfoList> newShops) {
        // adapter exists only when onCreateView built the list, so this must be called after that.
        shopList = newShops;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsChanged(List<ShopAppInfoList> items) {

        // Saves only the ids in their new order, e.g. rows C3, A1, B2 store [3, 1, 2], which
        // loadShopOrder applies the next time the screen is built; the shop JSON itself is
        // rewritten only by the done button.
        List<Integer> itemCount = new ArrayList<Integer>();
        for (ShopAppInfoList s: items) {
            itemCount.add(s.getId());
        }

        Gson gson = new Gson();
        String json = gson.toJson(itemCount);
        AppPreferences.getInstance(getContext()).setListSortedDataId(json);

    }

    @Override
    public void onHolderEvent(RecyclerView.ViewHolder viewHolder) {
        // Uses the helper attached in onCreateView; touchHelper is null if the list was never
        // built.
        touchHelper.startDrag(viewHolder);
    }

}
