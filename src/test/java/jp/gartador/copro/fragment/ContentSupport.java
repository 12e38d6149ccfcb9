package jp.gartador.copro.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.time.Duration;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.NavigationButton;

/** The start for the content screens' tests (news, menu, history, timeline, web pages). */
final class ContentSupport {

    private ContentSupport() {
    }

    /**
     * The app started to its home screen. RootActivityImpl.onLog hides the keyboard through the
     * focused view, which a phone's window has; Robolectric's activity is told of one.
     */
    static RootActivityImpl start() throws Exception {
        StartSupport.startServer();
        return launch();
    }

    /** The same, on the server a test started and changed (StartSupport.startServer()). */
    static RootActivityImpl launch() throws Exception {
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        return activity;
    }

    /**
     * Opens a drawer page as its row does and presses Back at once, before the page's 400 ms delayed
     * build runs (the 300 ms slide out ends first); returns the page that was opened.
     */
    static Fragment openAndLeaveAtOnce(RootActivityImpl activity, NavigationButton page) throws InterruptedException {
        StartSupport.focus(activity);
        activity.onEvent("Drawer", page);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment opened = StartSupport.content(activity);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(600);
        StartSupport.settle();
        return opened;
    }
}
