/*
 * Builds a five-tab footer bar and keeps its selection and badge counts up to date. onCreateView
 * inflates the layout and caches the host RootActivityImpl and its resources. setupItems then
 * creates one NavigationButton per frame: setupNavItem configures it from the activity's settings,
 * bindClick wires its click, and applyLayoutMargin adjusts its spacing. After that, refreshBadges
 * schedules the badge counts. Each tab is addressed by an index from 0 to 4 (home, coupon, access,
 * menu, setting), which setupNavItem, selectTab and updateBadge each map with their own switch.
 * Badge updates run later on a Handler that polls until the activity reports its configuration as
 * loaded.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.UserResource;
import jp.gartador.copro.prefs.AppPreferences;

public class FooterFragment extends AbstractCommonFragment {
    /**
     * Host activity, set in onCreateView and set again on every updateBadge call; all settings,
     * user data and drawer state are read from it.
     */
    RootActivityImpl rootActivity;
    /**
     * Inflated footer root. It is null before onCreateView and after onDestroy, which is why the
     * public methods check it before touching the tab buttons.
     */
    LinearLayout container;
    /**
     * Read from the app config's favorite-shop category flag when the view is created; only
     * bindClick reads it, for the access tab.
     */
    boolean isMember;
    /**
     * Each tab button is created in setupItems; selectAll and selectTab assume all five exist
     * whenever container is non-null.
     */
    NavigationButton homeItem;
    NavigationButton couponItem;
    NavigationButton accessItem;
    NavigationButton menuItem;
    NavigationButton settingItem;
    /**
     * Replaced with a new Bundle on every bindClick call, so after setupItems it holds whatever
     * the last bound tab (index 4) put in it.
     */
    Bundle bundle;
    Resources resources;

    int pendingCount = 0;
    int iconSize = 0;
    /**
     * Pixel height of the tab bar background bitmap after scaling; it stays 0 when that image
     * cannot be decoded.
     */
    float footerHeight = 0;

    /**
     * Shows the count for one tab's badge view, chosen by the badge type of that tab's button. It
     * returns without scheduling anything when there is no user id or no resources, or when the
     * per-app install tag is not "INSTALL_END". The count itself is read on the handler 500 ms
     * later.
     */
    private void updateBadge(final int badgeId, final int tabIndex){
        rootActivity = (RootActivityImpl) getActivity();
        
        if(rootActivity.userInfo.getUserId() == null || rootActivity.userInfo.equals("") || resources == null)
            return;
        
        // The preferences file name is the config's prefix key and the app id joined by an
        // underscore, so each app id reads its own install tag.
        SharedPreferences pref = getActivity().getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId, Context.MODE_PRIVATE);
        String installTag = pref.getString("INSTALL_TAG_" + rootActivity.appId, "");
        
        if(installTag.equals("INSTALL_END") == false || rootActivity.userInfo.getUserId().equals(""))
            return;
        
        // The badge is looked up inside the footer layout; an unknown id ends the call before
        // anything is posted.
        final TextView badgeView = (TextView)container.findViewById(badgeId);
        if(badgeView == null)
            return;

        // Badge Type
        NavigationButton naviItem;
        
        // Index 3 falls to the default branch, so both the menu tab and any out-of-range index
        // read menuItem's badge type.
        switch (tabIndex){
            case 0:
                naviItem = homeItem;
                break;
            case 1:
                naviItem = couponItem;
                break;
            case 2:
                naviItem = accessItem;
                break;
            case 4:
                naviItem = settingItem;
                break;
            default:
                naviItem = menuItem;
                break;
                
        }
        
        // The badge type is captured now, so the delayed runnable uses the type that setupNavItem
        // gave this button.
        final NavigationButton.BadgeType badgeType = naviItem.badgeType;

        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one; refreshBadges calls it from onCreateView on the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {        	
                // Until the activity's configuration is loaded, the same runnable is posted again
                // every 200 ms, with no limit on retries.
                if(rootActivity.configLoaded != true){
                    handler.postDelayed(this, 200);
                    return;
                }
                
                UserResource userRes = rootActivity.appConfig2.findByUsersId(rootActivity.userInfo.getUserId());
                
                int badgeValue;
                // List-backed types show their size; for example, three coupons give 3. Stamps
                // only give 1 or 0 as a flag. A missing user, a null list or any other type gives
                // 0.
                if(userRes == null) {
                    badgeValue = 0;
                } else if(badgeType == NavigationButton.BadgeType.BADGE_COUPON && userRes.coupons != null) {
                    badgeValue = (userRes.coupons == null ? 0 : userRes.coupons.size());
                } else if (badgeType == NavigationButton.BadgeType.BADGE_NEWS && userRes.news != null) {
                    badgeValue = (userRes.news == null ? 0 : userRes.news.size());
                } else if (badgeType == NavigationButton.BadgeType.BADGE_TIMELINE && userRes.timelines != null) {
                    badgeValue = (userRes.timelines == null ? 0 : userRes.timelines.size());
                } else if (badgeType == NavigationButton.BadgeType.BADGE_STAMP) {
                    badgeValue = (userRes.stamps != null && userRes.stamps.size() > 0 && userRes.stamps.size() > 0) ? 1 : 0;
                } else if (badgeType == NavigationButton.BadgeType.BADGE_TICKET && userRes.tickets != null) {
                    badgeValue = (userRes.tickets == null ? 0 : userRes.tickets.size());
                } else {
                    badgeValue = 0;
                }

                FrameLayout.LayoutParams layoutParams;
                // Counts from 1 to 9 get a fixed 21 dp square; other counts wrap their content so
                // wider text fits. Both cases sit 40 dp from the left and a third of that from the
                // top. For example, at density 2.0 that is 80 px left and 26 px top (80 / 3 by
                // integer division).
                if(badgeValue > 0 && badgeValue < 10){
                    int badgeWid;
                    int badgeHei;
                    int screenMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                            resources.getDisplayMetrics());
                    
                    badgeWid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21,
                            resources.getDisplayMetrics());
                    
                    badgeHei = badgeWid;

                    layoutParams = new FrameLayout.LayoutParams(badgeWid, badgeHei);
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.leftMargin = screenMargin;
                    layoutParams.topMargin = screenMargin / 3;
                } else {
                    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    int screenMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                            resources.getDisplayMetrics());
                    layoutParams.leftMargin = screenMargin;
                    layoutParams.topMargin = screenMargin / 3;
                }
                
                // The text is set even for 0, but a zero count is hidden with INVISIBLE, which
                // keeps the badge's space in the layout.
                badgeView.setLayoutParams(layoutParams);
                badgeView.setText(String.valueOf(badgeValue));
                if(badgeValue != 0){
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.INVISIBLE);
                }

                // Drops any copy of this runnable still queued on the handler; the retry path
                // returns before it reaches this line.
                handler.removeCallbacks(this);
            }
        }, 500);

        // Runs right away, before the delayed runnable has changed the badge.
        container.invalidate();
    }
    
    /**
     * Gives one tab button its navigation setting, adds it bottom-centred to its frame, and raises
     * that tab's badge above it. It needs rootActivity and container to be set, and it returns
     * early when resources is null.
     */
    private void setupNavItem(FrameLayout navFrame, NavigationButton naviItem, int index){
        String navigationXml = "";
        TextView badgeView = null;
        
        if(resources == null)
            return;
        
        // Indexes 1 and 2 replace the configured footer setting with fixed values when
        // footerInsideMenu is true. An index outside 0 to 4 leaves the setting empty and no badge
        // view.
        switch (index){
            case 0:
                navigationXml = rootActivity.appSettingsStore.footerTab1;
                badgeView = (TextView)container.findViewById(R.id.navi_badge1);
                break;
            case 1:
                navigationXml = rootActivity.appSettingsStore.footerTab2;
                if(rootActivity.footerInsideMenu){
                    navigationXml = "C2W,";
                }
                
                badgeView = (TextView)container.findViewById(R.id.navi_badge2);
                break;
            case 2:
                navigationXml = rootActivity.appSettingsStore.footerTab3;
                if(rootActivity.footerInsideMenu){
                    navigationXml = "A2W,";
                }
                
                badgeView = (TextView)container.findViewById(R.id.navi_badge3);
                break;
            case 3:
                navigationXml = rootActivity.appSettingsStore.footerTab4;
                badgeView = (TextView)container.findViewById(R.id.navi_badge4);
                break;
            case 4:
                navigationXml = rootActivity.appSettingsStore.footerTab5;
                badgeView = (TextView)container.findViewById(R.id.navi_badge5);
                break;
            default:
                break;
        }
        
        naviItem.setNavigation(navigationXml, NavigationButton.NavigationType.NAVIGATION_FOOTER);
        // The top margin is the base margin times the product of the activity's X and Y end
        // scales. For example, 18 × (1.5 × 1.2 = 1.8) = 32.4, which is truncated to 32 px. Theme
        // id "13" uses a base of 25 instead.
        float textScale = rootActivity.getEndY() * rootActivity.getEndX();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        float predefinedMargin = 18.0f;
        if(AppPreferences.getInstance(rootActivity).getThemeId(rootActivity.appId).equals("13"))
            predefinedMargin = 25.0f;
        
        int topMargin = (int)(predefinedMargin * textScale);

        layoutParams.setMargins(0, topMargin, 0, 0);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        naviItem.setLayoutParams(layoutParams);
        
        navFrame.addView(naviItem);
        // The badge is raised after addView because the newly added button would otherwise be
        // drawn over it.
        badgeView.bringToFront();
        
        navFrame.requestLayout();
    }
    
    /**
     * Decodes the tab bar background from the common template directory and, if it decodes, scales
     * it by getEndX in both directions. For example, 640×98 with endX 1.125 asks for 720×110.25.
     * The resulting bitmap height becomes the container height and footerHeight. Without the file,
     * the container keeps its inflated layout.
     */
    private void setupItems(){
        FrameLayout navFrame;
        
            Bitmap tabBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlTemplateCommon() + "tab_bar_bg.png").getAbsolutePath());
            if(tabBitmap != null){
            if(rootActivity.getEndX() != 1.0f){
                tabBitmap = AppUtils.scaleBitmap(tabBitmap,  tabBitmap.getWidth() * rootActivity.getEndX() , tabBitmap.getHeight() * rootActivity.getEndX());
            }
            
            BitmapDrawable tabDrawable = new BitmapDrawable(getResources(), tabBitmap);
            container.setBackgroundDrawable(tabDrawable);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabBitmap.getHeight()));
            footerHeight = tabBitmap.getHeight();
            }

            // Converts the activity helper's userToken value, truncated to int, plus 3 from dp to
            // pixels.
            iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)rootActivity.apiRequestHelper.userToken + 3,
                    getActivity().getResources().getDisplayMetrics());
            
            // Home
            navFrame = (FrameLayout)container.findViewById(R.id.home_frame);
            // Every tab follows the same order: create the button, add it with setupNavItem,
            // attach the click, then apply the margin. The index passed here must match the
            // mapping in selectTab and updateBadge.
            homeItem = new NavigationButton(getActivity());
            setupNavItem(navFrame, homeItem, 0);
            bindClick(navFrame, homeItem, 0);
            applyLayoutMargin(navFrame);

            // Coupon
            navFrame = (FrameLayout)container.findViewById(R.id.coupon_frame);
            couponItem = new NavigationButton(getActivity());
            setupNavItem(navFrame, couponItem, 1);
            bindClick(navFrame, couponItem, 1);
            applyLayoutMargin(navFrame);

            // Access
            navFrame = (FrameLayout)container.findViewById(R.id.access_frame);
            accessItem = new NavigationButton(getActivity());
            setupNavItem(navFrame, accessItem, 2);
            bindClick(navFrame, accessItem, 2);
            applyLayoutMargin(navFrame);

            // Menu
            navFrame = (FrameLayout)container.findViewById(R.id.menu_frame);
            menuItem = new NavigationButton(getActivity());
            setupNavItem(navFrame, menuItem, 3);
            bindClick(navFrame, menuItem, 3);
            applyLayoutMargin(navFrame);

            // Setting
            navFrame = (FrameLayout)container.findViewById(R.id.setting_frame);
            settingItem = new NavigationButton(getActivity());
            setupNavItem(navFrame, settingItem, 4);
            bindClick(navFrame, settingItem, 4);
            applyLayoutMargin(navFrame);
    }
    
    /**
     * Sets the selected flag on all five buttons; selectTab then clears it only on the chosen tab.
     */
    public void selectAll(){
        if(container == null)
            return;
        
        homeItem.setSelected(true);
        couponItem.setSelected(true);
        accessItem.setSelected(true);
        menuItem.setSelected(true);
        settingItem.setSelected(true);
    }
    
    /**
     * Marks every tab selected, then unselects the one at index; an index outside 0 to 4 leaves
     * all five selected.
     */
    public void selectTab(int index){
        if(container == null)
            return;
        
        selectAll();
            
        switch (index){
            case 0:
                homeItem.setSelected(false);
                break;
            case 1:
                couponItem.setSelected(false);
                break;
            case 2:
                accessItem.setSelected(false);
                break;
            case 3:
                menuItem.setSelected(false);
                break;                
            case 4:
                settingItem.setSelected(false);
                break;
            default:
                break;
        }
    }
    
    public void applyLayoutMargin(FrameLayout layout)
    {
        // The activity helper's tabTopMargin is truncated to int. Zero leaves the frame's inflated
        // layout params untouched.
        final int margin = (int)rootActivity.apiRequestHelper.tabTopMargin;
        if(margin == 0)
            return;
        
        // The new params use weight 1 in the footer's LinearLayout, so the frames they are applied
        // to share the width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.topMargin = margin;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Removes any click listener from the frame and attaches one to the button instead. A click
     * unselects the chosen tab, closes the left drawer if it is open, and reports the button to
     * the fragment callback.
     */
    public void bindClick(FrameLayout navFrame, final NavigationButton naviItem, final int index){

        navFrame.setOnClickListener(null);
        bundle = new Bundle();
        
        // Only the plain footer passes extra arguments
        if(rootActivity.changed == true){
        } else if(rootActivity.isExpanded || rootActivity.footerInsideMenu){
        } else {
            // Only the access tab (index 2) in the plain footer, and only for members, puts
            // memberToShop=false; every other case leaves the bundle empty.
            switch (index){
                case 2:
                    if(isMember)
                        bundle.putBoolean("memberToShop", false);
                    break;
            }
        }

        naviItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();

                NavigationButton btnNav = (NavigationButton)v;
                // The drawer is closed before the event is sent, so the tab's handler runs with
                // the drawer shut.
                if(rootActivity.drawerLayout.isDrawerOpen(Gravity.LEFT)){
                    rootActivity.drawerLayout.closeDrawer(Gravity.LEFT);
                }

                selectTab(index);
                // The callback receives this fragment's tag, set in onCreate, together with the
                // pressed button; both members come from AbstractCommonFragment.
                callback.onEvent(tag, btnNav);
            }
        });
    }
    
    /**
     * Hiding uses INVISIBLE, so the footer keeps its space in the parent layout.
     */
    public void setContainerVisible(boolean isVisible){
        if(container == null)
            return;
        
        if(isVisible){
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Maps loop indexes 0 to 4 to the five badge view ids and calls updateBadge for each, which
     * can post up to five delayed runnables.
     */
    public void refreshBadges(){
        int i;
        int badgeId = 0;
        
        for(i = 0; i < 5; i++){
            switch (i){
                case 0:
                    badgeId = R.id.navi_badge1;
                    break;
                case 1:
                    badgeId = R.id.navi_badge2;
                    break;
                case 2:
                    badgeId = R.id.navi_badge3;
                    break;
                case 3:
                    badgeId = R.id.navi_badge4;
                    break;
                case 4:
                    badgeId = R.id.navi_badge5;
                    break;
            }
            
            updateBadge(badgeId, i);
        }
    }
    
    /**
     * Stays 0 until setupItems has decoded the background image.
     */
    public float getFooterHeight(){
        return footerHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Identifies this fragment as the event source in bindClick's callback.
        tag = "FooterFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on a fresh creation; when restoring from saved state, nothing is
        // inflated and the current field is returned.
        if (savedInstanceState == null) {
            // The view is inflated without a parent; the container parameter is shadowed, so the
            // field is written through this.
            this.container = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);

            RootActivityImpl rootActivity = (RootActivityImpl)getActivity();
            isMember = rootActivity.appConfig.isFavoriteShopCategoryFlag();
            this.rootActivity = rootActivity;
            this.resources = getActivity().getResources();

            // rootActivity and resources must be assigned first, because setupItems and
            // setupNavItem read them; badges are scheduled only after every button and badge view
            // exists.
            setupItems();
            refreshBadges();
        }
        return this.container;
    }

    @Override
    public void onDestroy(){
        // Clearing the field turns selectAll, selectTab and setContainerVisible into no-ops after
        // destruction.
        if(this.container != null){
            this.container.removeAllViews();
            this.container = null;
        }
        super.onDestroy();
    }
}
