package jp.gartador.copro.common.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.UserResource;

/**
 * The drawer (side) menu of the root activity: one NavigationButton per entry of the "drawer"
 * list of the app settings (entries in the same "TARGET,url,page,..." form as the footer tabs),
 * each with an unread badge. The click listener given by setOnClickListener goes to every button.
 */
public class DrawerMenuView extends LinearLayout {
    private RootActivityImpl activity;
    private OnClickListener itemClickListener;
    private ArrayList<String> mSlideMenuContents;
    private ArrayList<NavigationButton> buttons = new ArrayList<NavigationButton>();
    private ArrayList<TextView> badges = new ArrayList<TextView>();

    public DrawerMenuView(Context context) {
        super(context);
        activity = (RootActivityImpl) context;
        setOrientation(VERTICAL);
    }

    /** The listener is given to the menu buttons, not to the menu itself. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        itemClickListener = listener;
        for (NavigationButton button : buttons) {
            button.setOnClickListener(listener);
        }
    }

    public void buildMenu() {
        removeAllViews();
        buttons.clear();
        badges.clear();
        mSlideMenuContents = new ArrayList<String>();
        JSONArray drawer = RootActivityImpl.appSettingsStore.drawer;
        if (drawer == null) {
            return;
        }
        for (int i = 0; i < drawer.length(); i++) {
            String entry = drawer.optString(i);
            if (entry == null || entry.length() == 0) {
                continue;
            }
            mSlideMenuContents.add(entry);

            FrameLayout frame = new FrameLayout(getContext());
            NavigationButton button = new NavigationButton(getContext());
            button.setNavigation(entry, NavigationButton.NavigationType.NAVIGATION_DRAWER, true);
            button.setOnClickListener(itemClickListener);
            // as tall as its image: the Button's default minimum (48dp) let 13 rows outgrow the drawer
            button.setMinimumHeight(0);
            frame.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView badge = new TextView(getContext());
            badge.setVisibility(View.INVISIBLE);
            frame.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

            addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            buttons.add(button);
            badges.add(badge);
        }
        refreshBadges();
    }

    public ArrayList<String> getmSlideMenuContents() {
        return mSlideMenuContents;
    }

    public void addToLayout(LinearLayout layout) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        layout.addView(this);
    }

    /** Shows, for each button, the unread count of its kind for the current user. */
    public void refreshBadges() {
        String userId = RootActivityImpl.userInfo == null ? null : RootActivityImpl.userInfo.getUserId();
        UserResource userRes = userId == null ? null : RootActivityImpl.appConfig2.findByUsersId(userId);
        for (int i = 0; i < buttons.size(); i++) {
            NavigationButton.BadgeType badgeType = buttons.get(i).badgeType;
            int badgeValue = 0;
            if (userRes != null) {
                if (badgeType == NavigationButton.BadgeType.BADGE_COUPON && userRes.coupons != null) {
                    badgeValue = userRes.coupons.size();
                } else if (badgeType == NavigationButton.BadgeType.BADGE_NEWS && userRes.news != null) {
                    badgeValue = userRes.news.size();
                } else if (badgeType == NavigationButton.BadgeType.BADGE_TIMELINE && userRes.timelines != null) {
                    badgeValue = userRes.timelines.size();
                } else if (badgeType == NavigationButton.BadgeType.BADGE_STAMP) {
                    badgeValue = (userRes.stamps != null && userRes.stamps.size() > 0) ? 1 : 0;
                } else if (badgeType == NavigationButton.BadgeType.BADGE_TICKET && userRes.tickets != null) {
                    badgeValue = userRes.tickets.size();
                }
            }
            TextView badge = badges.get(i);
            badge.setText(String.valueOf(badgeValue));
            badge.setVisibility(badgeValue != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Index (0-4) of the footer tab that leads where the button leads, from the five footer
     * definitions of the app settings; -1 when no tab does.
     */
    public int indexOfFooter(NavigationButton button) {
        AccountData settings = RootActivityImpl.appSettingsStore;
        String[] footer = {settings.footerTab1, settings.footerTab2, settings.footerTab3,
                settings.footerTab4, settings.footerTab5};
        for (int i = 0; i < footer.length; i++) {
            if (footer[i] == null || footer[i].length() == 0) {
                continue;
            }
            NavigationButton tab = new NavigationButton(activity);
            tab.setNavigation(footer[i], NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
            if (tab.moveTarget == button.moveTarget) {
                return i;
            }
        }
        return -1;
    }
}
