package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app web pages (fragment/WebFragment) and the replacement server's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @After
    public void stopServer() {
        StartSupport.stop();
    }

    /** The page the WebView asked for, fetched from the local server at its path and query. */
    private static String served(String loaded) throws Exception {
        Uri uri = Uri.parse(loaded);
        String address = AppConfig.getInstance().getBaseUrl() + uri.getEncodedPath().substring(1)
                + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String loadedUrl(RootActivityImpl activity) {
        return shadowOf(((WebFragment) StartSupport.content(activity)).webView).getLastLoadedUrl();
    }

    @Test
    public void webTabShowsTheServersPageForTheMember() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        NavigationButton web = new NavigationButton(activity);
        web.moveTarget = NavigationButton.MoveTarget.MOVE_WEB;
        web.target = AppConfig.getInstance().getBaseUrl() + "pages/web.html?shop=1";
        activity.onEvent("", web);
        StartSupport.settle();

        String loaded = loadedUrl(activity);
        assertTrue(loaded, loaded.startsWith(web.target) && loaded.endsWith("&members=0000001"));
        String page = served(loaded);
        assertTrue(page, page.contains("Copro Cafe") && page.contains("Member: Hanako"));

        // the members page's client hands a link of another kind to the main client: the dialer opens
        WebFragment fragment = (WebFragment) StartSupport.content(activity);
        assertTrue(fragment.membersRequired);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, "tel:0300000001");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:0300000001", started == null ? loadedUrl(activity) : started.getDataString());
    }

    @Test
    public void ruleAndPrivacyPagesAreServed() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        StartSupport.tapTab(activity, 4);
        StartSupport.tapSettingsRow(activity, R.string.setting_rule);
        assertTrue(served(loadedUrl(activity)).contains("Terms of use"));

        activity.onBackPressed();
        StartSupport.settle();
        StartSupport.tapSettingsRow(activity, R.string.setting_privacy);
        assertTrue(served(loadedUrl(activity)).contains("Privacy policy"));
    }

    @Test
    public void leavingTheWebPageBeforeItIsSetUpDoesNotCrash() throws Exception {
        // the user opens the drawer's web page and presses Back at once
        RootActivityImpl activity = ContentSupport.start();
        Fragment home = StartSupport.content(activity);
        NavigationButton web = new NavigationButton(activity);
        web.moveTarget = NavigationButton.MoveTarget.MOVE_WEB;
        web.target = AppConfig.getInstance().getBaseUrl() + "pages/web.html";
        assertTrue(ContentSupport.openAndLeaveAtOnce(activity, web) instanceof WebFragment);
        assertSame(home, StartSupport.content(activity));
    }

    @Test
    public void oneBackLeavesAPageALinkOpened() throws Exception {
        // the user taps app 110's web tile (a link to a page) and presses Back once
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.switchApp(activity, "110", true);
        StartSupport.tapDrawer(activity, "WEB_SELECTED");
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        ShopInfoTest.choose(activity, "WEB_SELECTED", 0);
        assertTrue(StartSupport.content(activity) instanceof WebFragment);

        activity.onBackPressed();
        StartSupport.settle();
        assertFalse(StartSupport.content(activity) instanceof WebFragment);
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
