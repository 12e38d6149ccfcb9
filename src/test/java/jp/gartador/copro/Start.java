package jp.gartador.copro;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs RootActivityImpl under Robolectric (the host) against the local replacement of the
 * app's server, as the server's seeded member, prints the texts of the screen (and of a dialog) that
 * shows and saves the window as target/start.png. -Dlanguage=en picks another language in the
 * app's language picker; -Dscreen=move_xxx opens that screen once the app has started and
 * -Dscreen=N (0-4) taps footer tab N, -Dscreen=drawer:NAME the drawer's row NAME; -Dapp=103 first opens
 * that app of the directory and -Dmember=new starts as a fresh install. Run it as the README says (NATIVE graphics need
 * --add-opens java.base/java.io to read the design images).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StartSupport.startServer();
        StartSupport.startTwitter();
        // the check-in SDK's servers (app 105's check-in home)
        System.setProperty("reaf.base_url", new com.alvorix.server.ReafServer().baseUrl());
        System.setProperty("gcp.base_url", new com.alvorix.server.GcpServer().baseUrl());
        // the touch stamp's licence server and stamp endpoint (app 113's stamp tab)
        System.setProperty("echosdk.base_url", new com.nortadex.server.EchossServer().baseUrl());
        System.setProperty("necstamp.endpoint_url", "https://127.0.0.1:" + jp.gartador.copro.server.LocalServer.PORT + "/app/EG1200.action");
        StartSupport.signedPhone();
        // -Dmember=new: a fresh install, no member stored yet
        if (!"new".equals(System.getProperty("member"))) StartSupport.signIn();
        // The user allows what the app asks for at its start and picks a language when asked.
        RootActivityImpl activity = StartSupport.launch(System.getProperty("language", "ja"));
        // -Dapp=103: that app of the directory opened, as its row's button does
        if (System.getProperty("app") != null) {
            StartSupport.switchApp(activity, System.getProperty("app"), !"new".equals(System.getProperty("member")));
        }
        String screen = System.getProperty("screen");
        if (screen != null && screen.matches("[0-4]")) {
            StartSupport.tapTab(activity, Integer.parseInt(screen));
        } else if (screen != null && screen.startsWith("drawer:")) {
            StartSupport.tapDrawer(activity, screen.substring("drawer:".length()));
        } else if (screen != null && !screen.isEmpty()) {
            StartSupport.open(activity, screen);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("--- screen texts ---");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog texts ---");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- window saved as " + png.getAbsolutePath() + " ---");
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
