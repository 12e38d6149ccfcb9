/*
 * Shows a full-screen transparent dialog that plays a stamp sound and animates five stacked images
 * around a touch point. onCreate turns that point into an offset from the screen centre, adds the
 * images and builds every animation, so show() must run before any animation starts.
 * startStampEffect scales four images in and, when the first finishes, switches to endless
 * rotation and a glow on the fifth. endStampEffect later fades the four out, dismisses the dialog
 * and notifies a listener.
 */
package com.nortadex.echosdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class StampEffectDialog extends Dialog {

    private Context context; // 현재 context

    /**
     * Touch point in screen pixels; onCreate overwrites it through its setters with the offset
     * from the screen centre that the image margins use.
     */
    private Point position;

    /**
     * mediaPlayer
     */
    private static MediaPlayer mediaPlayer;

    /**
     * 생성자
     *
     * @param context : 현재 화면의 context
     */
    public StampEffectDialog(Context context, Point position) {
        super(context);
        this.context = context;
        this.position = position;
    }

    /**
     * Scales dp by densityDpi/160; at 480 dpi, 175 dp becomes 175 × 3 = 525 px and 230 dp becomes
     * 690 px, truncated to int.
     */
    private int dpToPx(float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * 300 ms entrance: the image shrinks from three times its size to normal around its centre
     * while fading in from transparent.
     */
    private static AnimationSet createScaleInSet() {
        AnimationSet set = new AnimationSet(true);
        set.setDuration(300);
        set.setRepeatCount(0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(3f, 1f, 3f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        set.addAnimation(alphaAnimation);
        return set;
    }

    /**
     * Adds one square image centred in the frame and shifted by the margins from position, so
     * every image sits on the same converted touch point.
     */
    private ImageView addMotionView(Context context, FrameLayout content, String assetFileName, int assetSizeInPixel) {
        ImageView motionView = new ImageView(context);
        EchossManager.loadImage(context.getPackageName(), motionView, assetFileName);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(assetSizeInPixel, assetSizeInPixel);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = (int) position.getPosX();
        lp.topMargin = (int) position.getPosY();
        motionView.setScaleType(ImageView.ScaleType.FIT_XY);
        content.addView(motionView, lp);
        return motionView;
    }

    /**
     * 200 ms exit: the image shrinks to nothing around its centre while fading out.
     */
    private static AnimationSet createFadeOutSet() {
        AnimationSet set = new AnimationSet(true);
        set.setDuration(200);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        set.addAnimation(alphaAnimation);
        return set;
    }

    /**
     * Images 1 to 4 get the entrance and exit, and the first three also rotate; image 5 is the
     * larger glow layer shown only between entrance and exit.
     */
    ImageView motionView1, motionView2, motionView3, motionView4;
    private ImageView motionView5;

    /**
     * One AnimationSet per view, each from the factory methods, so each image runs its own
     * instance.
     */
    private AnimationSet startAnim1 = null, startAnim2 = null, startAnim3 = null, startAnim4 = null;

    private RotateAnimation rotateAnim1 = null, rotateAnim2 = null, rotateAnim3 = null;
    private AnimationSet glowAnim = null;

    private AnimationSet endAnim1 = null, endAnim2 = null, endAnim3 = null, endAnim4 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 기본 Dialog style을 제거
         */
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = .8f;
        getWindow().setAttributes(lpWindow);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // 바깥 레이어 클릭시 종료 되지 않음.
        setCanceledOnTouchOutside(false);
        // Plain FrameLayout built in code; images are layered in the order added, so image 5 draws
        // above images 1 to 4.
        FrameLayout content = new FrameLayout(context);
        setContentView(content);

        /**
         * Dialog 사이즈를 전체 화면으로 설정.
         */
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Converts the touch point to an offset from the centre to match the CENTER gravity in
        // addMotionView; on a 1080 px wide screen a touch at x = 700 becomes 700 − 540 = 160.
        position.setPosX(position.getPosX() - SupportCompatibilityUtil.getWidth(display) / 2);
        position.setPosY(position.getPosY() - SupportCompatibilityUtil.getHeight(display) / 2);

        motionView1 = addMotionView(context, content, "stamp_motion01", dpToPx(175));
        motionView2 = addMotionView(context, content, "stamp_motion02", dpToPx(175));
        motionView3 = addMotionView(context, content, "stamp_motion03", dpToPx(175));
        motionView4 = addMotionView(context, content, "stamp_motion04", dpToPx(175));
        motionView5 = addMotionView(context, content, "stamp_motion05", dpToPx(230));

        // Glow on image 5: in each one-second cycle it grows from nothing to 1.2 times its size
        // while fading from opaque to transparent, restarting endlessly.
        AnimationSet glowAnimationSet = new AnimationSet(true);
        glowAnimationSet.setDuration(1000);
        ScaleAnimation glowScaleAnim = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        glowScaleAnim.setRepeatCount(Animation.INFINITE);
        glowScaleAnim.setRepeatMode(Animation.RESTART);
        glowAnimationSet.addAnimation(glowScaleAnim);
        AlphaAnimation glowAlphaAnim = new AlphaAnimation(1.0f, 0f);
        glowAlphaAnim.setRepeatCount(Animation.INFINITE);
        glowAlphaAnim.setRepeatMode(Animation.RESTART);
        glowAnimationSet.addAnimation(glowAlphaAnim);
        glowAnim = glowAnimationSet;

        startAnim1 = createScaleInSet();
        startAnim2 = createScaleInSet();
        startAnim3 = createScaleInSet();
        startAnim4 = createScaleInSet();

        // Image 1 turns clockwise once every 10 seconds, image 2 counter-clockwise once a second
        // and image 3 clockwise once a second, all endlessly and around their centres.
        rotateAnim1 = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim1.setDuration(10000);
        rotateAnim1.setRepeatCount(Animation.INFINITE);
        rotateAnim2 = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim2.setDuration(1000);
        rotateAnim2.setRepeatCount(Animation.INFINITE);
        rotateAnim3 = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim3.setDuration(1000);
        rotateAnim3.setRepeatCount(Animation.INFINITE);

        endAnim1 = createFadeOutSet();
        endAnim2 = createFadeOutSet();
        endAnim3 = createFadeOutSet();
        endAnim4 = createFadeOutSet();
    }

    /**
     * show() runs first so onCreate has built the views and animations used below.
     */
    public void startStampEffect() {
        show();
        // The sound is set up only while no shared player exists: the mp3 resource is copied once
        // into a file, then the player reads it through that file's descriptor and is prepared
        // synchronously. Any failure releases the player and resets it to null, so a later call
        // retries and the animations still run without sound.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                InputStream in = StampEffectDialog.class.getClassLoader().getResourceAsStream("stamp_sound.mp3");
                File outFile = new File(context.getFilesDir() + "stamp_sound.mp3");

                try {
                    if (!outFile.exists()) {
                        EchossLog.d("StampView", "File Not Exist");
                        OutputStream out = new FileOutputStream(outFile);
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    }
                } finally {
                    if (in != null) in.close();
                }
                FileInputStream fis = new FileInputStream(outFile);
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        // An existing player is started again with looping off, so each stamp plays the sound
        // once.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        }
        // Start time that endStampEffect reads to decide how long to wait.
        lastStampTime = Calendar.getInstance().getTimeInMillis();

        // Only the first image's entrance has a listener; all four entrances last 300 ms, so its
        // end marks when rotations and glow take over.
        startAnim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                motionView5.setVisibility(View.VISIBLE);

                motionView1.startAnimation(rotateAnim1);
                motionView2.startAnimation(rotateAnim2);
                motionView3.startAnimation(rotateAnim3);
                motionView5.startAnimation(glowAnim);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        motionView1.startAnimation(startAnim1);
        motionView2.startAnimation(startAnim2);
        motionView3.startAnimation(startAnim3);
        motionView4.startAnimation(startAnim4);

        // Image 5 stays hidden during the entrance and becomes visible when the rotations begin.
        motionView5.setVisibility(View.INVISIBLE);
    }

    /**
     * Stays 0 until startStampEffect runs, so ending without a start gives a large elapsed time
     * and no delay.
     */
    private long lastStampTime = 0;

    /**
     * Replaced on each endStampEffect call, so only the most recent listener is notified.
     */
    StampEffectListener listener = null;

    public void endStampEffect(StampEffectListener listener) {
        this.listener = listener;
        long current = Calendar.getInstance().getTimeInMillis();
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();
        // The delay is all or nothing: ending 400 ms after the start waits a full 1000 ms, while
        // ending 1500 ms after runs at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The glow image is removed at once, while images 1 to 4 play their 200 ms exit.
                motionView5.setVisibility(View.GONE);
                endAnim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the first exit ends, the images are hidden so they don't snap back
                        // to full size. Then the dialog is dismissed and the listener is told.
                        motionView1.setVisibility(View.GONE);
                        motionView2.setVisibility(View.GONE);
                        motionView3.setVisibility(View.GONE);
                        motionView4.setVisibility(View.GONE);
                        dismiss();
                        if(StampEffectDialog.this.listener != null) StampEffectDialog.this.listener.dismissStampEffectDialog();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                motionView1.startAnimation(endAnim1);
                motionView2.startAnimation(endAnim2);
                motionView3.startAnimation(endAnim3);
                motionView4.startAnimation(endAnim4);
            }
        }, (current - lastStampTime) > 1000 ? 0 : 1000);
    }

    /**
     * Callback fired after the exit animation finishes and the dialog has been dismissed.
     */
    public interface StampEffectListener {
        public void dismissStampEffectDialog();
    }
}
