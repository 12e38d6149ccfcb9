package jp.gartador.copro.fragment;


import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;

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
}
