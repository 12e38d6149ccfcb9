package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.twitter.server.TwitterServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.member.MemberJobsTest;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Inviting friends (IntroduceFragment, SnsDialogFragment): the LINE share, the Twitter share, Facebook's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
        if (StartSupport.twitter != null) {
            StartSupport.twitter.stop();
            StartSupport.twitter = null;
        }
        System.clearProperty("twitter.base_url");
    }

    private static IntroduceFragment openIntroduce(RootActivityImpl activity) throws Exception {
        StartSupport.tapDrawer(activity, "FRIENDS");
        return (IntroduceFragment) StartSupport.content(activity);
    }

    /** The LINE button: the first of the screen's buttons (LINE, Twitter, Facebook). */
    private static ImageButton lineButton(IntroduceFragment introduce) {
        return HistoryScreensTest.clickable(introduce.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(0);
    }

    @Test
    public void lineShareSendsTheTextToLine() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        // LINE on the phone's launcher
        ResolveInfo line = new ResolveInfo();
        line.activityInfo = new ActivityInfo();
        line.activityInfo.packageName = "jp.naver.line.android";
        line.activityInfo.name = "jp.naver.line.android.activity.SplashActivity";
        line.nonLocalizedLabel = "LINE";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), line);
        IntroduceFragment introduce = openIntroduce(activity);

        lineButton(introduce).performClick();
        StartSupport.settle();
        SnsDialogFragment share = (SnsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recover");
        String text = share.getShareText();
        HistoryScreensTest.clickable(share.getDialog().getWindow().getDecorView(), ImageButton.class,
                new ArrayList<ImageButton>()).get(1).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("line://msg/text/" + android.net.Uri.encode(text), sent.getDataString());
    }

    @Test
    public void lineShareWithoutLineAsksToInstallIt() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        IntroduceFragment introduce = openIntroduce(activity);

        lineButton(introduce).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_install_line), shadowOf(dialog).getMessage().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("recover"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(introduce.clickLocked);
    }

    @Test
    public void twitterShareSignsInAndPostsTheText() throws Exception {
        TwitterServer twitter = StartSupport.startTwitter();
        RootActivityImpl activity = ContentSupport.start();
        IntroduceFragment introduce = openIntroduce(activity);

        // LINE, Twitter, Facebook; the user writes an own text and sends it
        HistoryScreensTest.clickable(introduce.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(1).performClick();
        StartSupport.settle();
        SnsDialogFragment share = (SnsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recover");
        MemberJobsTest.find(share.getDialog().getWindow().getDecorView(), EditText.class, 0).setText("友だちにも教えたいお店です");
        HistoryScreensTest.clickable(share.getDialog().getWindow().getDecorView(), ImageButton.class,
                new ArrayList<ImageButton>()).get(1).performClick();
        StartSupport.settle();

        // the sign-in page opens in the app's WebView; Robolectric's WebView has no engine, so the test
        // loads the page and delivers the alert of the script the app injects (the text of <code>)
        WebView web = (WebView) activity.findViewById(R.id.link_web);
        ShadowWebView browser = shadowOf(web);
        String url = browser.getLastLoadedUrl();
        assertTrue(url, url.startsWith(twitter.baseUrl() + "/oauth/authorize?oauth_token="));
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher pin = Pattern.compile("<code>([^<]*)</code>").matcher(page);
        assertTrue(pin.find());
        browser.getWebViewClient().onPageStarted(web, url, null);
        browser.getWebViewClient().onPageFinished(web, url);
        assertTrue(browser.getLastLoadedUrl().contains("getElementsByTagName('code')"));
        browser.getWebChromeClient().onJsAlert(web, url, pin.group(1), null);
        StartSupport.settle();

        assertEquals(Arrays.asList("友だちにも教えたいお店です"), twitter.statuses);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sns_share_success), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        assertFalse(introduce.clickLocked);
    }

    @Test
    public void facebookWithoutSignInOpensTheFacebookScreen() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        IntroduceFragment introduce = openIntroduce(activity);

        // LINE, Twitter, Facebook
        HistoryScreensTest.clickable(introduce.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(2).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.network.social.FacebookFragment);
    }
}
