package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Inviting friends (IntroduceFragment, SnsDialogFragment): the LINE share, Facebook's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    private static IntroduceFragment openIntroduce(RootActivityImpl activity) throws Exception {
        StartSupport.open(activity, "move_introduce");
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
    public void facebookWithoutSignInOpensTheFacebookScreen() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        IntroduceFragment introduce = openIntroduce(activity);

        // LINE, Twitter, Facebook
        HistoryScreensTest.clickable(introduce.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(2).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.network.social.FacebookFragment);
    }
}
