package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The news jobs through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** App 105, which has the news tabs: favourite shops with member attributes (AppConfig2.isFavoriteShopFlag). */
    private static RootActivityImpl startWithTabs() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        StartSupport.switchApp(activity, "105", true);
        return activity;
    }

    private static NewsFragment2 openNews(RootActivityImpl activity) throws Exception {
        StartSupport.tapTab(activity, 3);
        return (NewsFragment2) StartSupport.content(activity);
    }

    /** The tab bar's second button (NewsTabBar.favoButton). */
    private static View favouriteTab(NewsFragment2 news) {
        for (int i = 0; i < news.layoutRoot.getChildCount(); i++) {
            View child = news.layoutRoot.getChildAt(i);
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() == 2) {
                return ((LinearLayout) child).getChildAt(1);
            }
        }
        return null;
    }

    private static String readNews() throws Exception {
        return ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).getJSONArray("read_news").toString();
    }

    @Test
    public void newsListPagesToItsLastPageAndShowsTheFavouriteShopsTab() throws Exception {
        NewsFragment2 news = openNews(startWithTabs());

        // 10 news of the app (8 a page, newest first) and 1 of the member's favourite shop
        assertEquals(8, news.rowTable.getChildCount());
        assertTrue(news.pageLabel.getText().toString().startsWith("1～8"));
        assertTrue(news.nextButton.isEnabled());
        news.nextButton.performClick();
        assertEquals(2, news.rowTable.getChildCount());
        assertTrue(news.pageLabel.getText().toString().startsWith("9～10"));
        assertFalse(news.nextButton.isEnabled());
        news.nextButton.performClick();
        assertEquals(1, news.pageIndex);

        favouriteTab(news).performClick();
        assertEquals(1, news.rowTable.getChildCount());
        assertEquals(0, news.pageIndex);
    }

    @Test
    public void switchingAppsShowsEachAppsOwnNewsScreen() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        for (String app : new String[] {"1", "105", "107", "1"}) {
            if (!app.equals(activity.appId)) StartSupport.switchApp(activity, app, true);
            NewsFragment2 news = openNews(activity);
            // the news of the app's own server; only app 105 has the favourite shops tab
            assertTrue((app.equals("1") ? StartSupport.server : StartSupport.appServer(app)).requests().contains("api/news/"));
            assertEquals(8, news.rowTable.getChildCount());
            assertEquals(app.equals("105"), favouriteTab(news) != null);
        }
    }

    @Test
    public void favouriteTabOfAMemberWithoutFavouritesIsEmpty() throws Exception {
        RootActivityImpl activity = startWithTabs();
        ContentRoutes.member(StartSupport.appServer("105"), StartSupport.MEMBER_ID).put("favorites", new JSONArray());
        NewsFragment2 news = openNews(activity);

        favouriteTab(news).performClick();
        assertEquals(0, news.rowTable.getChildCount());
        assertTrue(news.pageLabel.getText().toString().startsWith("0～0"));
        assertFalse(news.nextButton.isEnabled());
    }

    @Test
    public void openingUnreadNewsMarksItReadOnTheServer() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        NewsFragment2 news = openNews(activity);

        // the newest is news 10; the list is newest first
        news.rowTable.getChildAt(0).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) instanceof NewsDetailFragment2);
        assertEquals("[1,\"10\"]", readNews());
        assertEquals(1, ContentRoutes.newsOpened(StartSupport.server, "10"));
        assertFalse(RootActivityImpl.userInfo.hasUnreadNews(10));
    }

    @Test
    public void markAllReadEmptiesTheUnreadList() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        NewsFragment2 news = openNews(activity);
        assertTrue(news.readAllButton.isEnabled());

        news.readAllButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_yes).performClick();
        StartSupport.settle();

        assertEquals(11, ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).getJSONArray("read_news").length());
        assertTrue(RootActivityImpl.userInfo.unreadNewsIds.isEmpty());
        assertFalse(news.readAllButton.isEnabled());
    }
}
