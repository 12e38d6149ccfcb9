/*
 * Builds a road-service information screen in code once the fragment's view exists, drawing images
 * from files and text from string resources. onCreate turns the activity's loading indicator on.
 * The first onCreateView inflates the base layout and starts a thread whose body is this
 * fragment's run(). run() waits, then posts a task to the main thread that calls buildLayout() and
 * turns the indicator off. rootView is kept between onCreateView calls so the built screen is
 * reused; onDestroy clears it. onResume sets up the activity's navigation icons and footer on
 * every return to the screen.
 */
package jp.gartador.copro.fragment.roadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implementing Runnable lets the fragment itself be the background thread's body; the
 * PalletImageManager callback is implemented with an empty body.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener {

    /**
     * Set by the first onCreateView and cleared in onDestroy. The task posted from run() checks it
     * before building, so a fragment destroyed during the delay builds nothing.
     */
    RelativeLayout rootView;
    // Activity取得
    RootActivityImpl activity;
    /**
     * Cached in onCreate because the apply button's click handler reads the order URL string from
     * it.
     */
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "LoadServiceFragment";
        // The cast throws ClassCastException if the host activity is not a RootActivityImpl. The
        // loading indicator turned on below stays visible until the task posted from run() turns
        // it off.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // ローディング表示
        activity.showLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the kept view is detached from its old container
        // before it is returned for the new one. This branch skips inflation and does not start
        // another thread, so the layout is not built twice.
        if (rootView != null) {
            // Viewの親（画面）からViewをRemoveする
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // 初回時
        if (savedInstanceState == null) {
            // Inflation happens only when there is no saved state. If state is being restored and
            // rootView is null, neither branch assigns it and null is returned.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.fragment_loadservice, null);
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // The thread starts after rootView is assigned, so the posted task finds it non-null
            // and builds into it.
            Thread thread = new Thread(this);
            thread.start();

        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Fragmentが再開した際の処理
    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");

        if (activity != null) {
            activity.clearPending();
            // Pending items are cleared and callAttempts is set to 2 each time the screen resumes.
            activity.callAttempts = 2;

            if (activity.navigationFragment != null) {
                // leftNavigation and rightNavigation come from the superclass. A negative value
                // selects the fixed fallback: icon and listener 0 on the left, 2 on the right.
                if (leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }

            // フッターメッセージを表示
            if (activity.footerFragment != null) {
                // The footer is shown only if the activity already has a footer fragment.
                activity.showFooterMessage("POINT,", null);
                activity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removing the children and nulling rootView means the next onCreateView inflates and
        // builds again. It also makes a still-pending build task skip buildLayout().
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    private void buildLayout() {
        // scale is used only for the title's top margin. For example, a display density of 2.0 and
        // getEndX() of 1.5 give scale 3.0, so the margin is (int)(18 × 3.0) = 54 px.
        float scale = activity.getDisplayDensity() * activity.getEndX();

        // フレーム
        ScrollView fr = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout frame = (LinearLayout) fr.findViewById(R.id.loadService_frame);
        // The frame wraps its content, so its size comes from the views added below.
        frame.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                           LayoutParams.WRAP_CONTENT));

        // 上のバー
        File f = new File(AppPreferences.getInstance(getContext()).getUrlCommon()
                          + "zuttoride/roadservice_bar.png");
        // The image must exist under the getUrlCommon() path. Otherwise decodeFile returns null,
        // and the getWidth and getHeight calls that follow throw. The same holds for each image
        // file read in this method.
        Bitmap bar = BitmapFactory.decodeFile(f.getAbsolutePath());
        // Scaling is skipped only when getEndX() is exactly 1.0. Otherwise both sides are
        // multiplied by it, so a 200×40 image with 1.5 becomes 300×60.
        if (activity.getEndX() != 1.0f) {
            bar = AppUtils.scaleBitmap(bar, bar.getWidth() * activity.getEndX(), bar.getHeight()
                                                                                 * activity.getEndX());
        }
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bar);
        // getDensity() is used as a pixel width throughout this method, and most margins below are
        // fractions of it. Here the bar spans that width at the scaled image's height.
        image.setLayoutParams(new FrameLayout.LayoutParams((int) activity.getDensity(),
                                                           bar.getHeight()));
        frame.addView(image);

        // タイトルフレーム
        FrameLayout titleFrame = new FrameLayout(getActivity());
        titleFrame.setBackgroundColor(Color.WHITE);
        // The title frame's height defaults to 0.58 × getStartX(). An exact getDensity() of 480 or
        // 768 switches the factor to 0.61 or 0.62. For example, getStartX() of 1000 gives 580 px
        // by default and 610 px at 480.
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams((int) activity.getDensity(),
                                                                            (int) (activity.getStartX() * 0.58));
        if (activity.getDensity() == 480.0f) {
            frameLayout = new FrameLayout.LayoutParams((int) activity.getDensity(),
                                                       (int) (activity.getStartX() * 0.61));
        } else if (activity.getDensity() == 768.0f) {
            frameLayout = new FrameLayout.LayoutParams((int) activity.getDensity(),
                                                       (int) (activity.getStartX() * 0.62));
        }
        titleFrame.setLayoutParams(frameLayout);

        // タイトル用TextView
        TextView title = new TextView(getActivity());
        title.setText(R.string.title_load_service);
        title.setTextColor(Color.rgb(0, 90, 177));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        FrameLayout.LayoutParams layoutTitle = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                            LayoutParams.WRAP_CONTENT);
        layoutTitle.gravity = Gravity.CENTER_HORIZONTAL;
        // The title margin scales with display density times getEndX(). The other margins in this
        // frame scale with getDensity() instead.
        layoutTitle.topMargin = (int) (18.0f * scale);
        title.setLayoutParams(layoutTitle);
        titleFrame.addView(title);


        // 注意書き1行目
        TextView caution1 = new TextView(getActivity());
        caution1.setText(R.string.mess_load_service_1);
        caution1.setTextColor(Color.rgb(59, 58, 56));
        caution1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        FrameLayout.LayoutParams layoutCaution = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                              LayoutParams.WRAP_CONTENT);
        layoutCaution.gravity = Gravity.CENTER_HORIZONTAL;
        // A FrameLayout stacks its children at the same origin, so each line's top margin alone
        // fixes its row. With getDensity() of 720, the two caution lines sit at (int)(720 × 0.108)
        // = 77 px and (int)(720 × 0.163) = 117 px.
        layoutCaution.topMargin = (int) (activity.getDensity() * 0.108);
        caution1.setLayoutParams(layoutCaution);
        titleFrame.addView(caution1);

        // 注意書き2行目
        TextView caution2 = new TextView(getActivity());
        caution2.setText(R.string.mess_load_service_2);
        caution2.setTextColor(Color.rgb(59, 58, 56));
        caution2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        layoutCaution = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT);
        layoutCaution.gravity = Gravity.CENTER_HORIZONTAL;
        layoutCaution.topMargin = (int) (activity.getDensity() * 0.163);
        caution2.setLayoutParams(layoutCaution);
        titleFrame.addView(caution2);


        // リンクボタン左
        File f2 = new File(AppPreferences.getInstance(getContext()).getUrlCommon()
                           + "zuttoride/roadservice_btn_left.png");
        Bitmap leftBtnBmp = BitmapFactory.decodeFile(f2.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            leftBtnBmp = AppUtils.scaleBitmap(leftBtnBmp, leftBtnBmp.getWidth()
                                                          * activity.getEndX(),
                                              leftBtnBmp.getHeight() * activity.getEndX());
        }
        ImageView leftBtn = new ImageView(getActivity());
        leftBtn.setImageBitmap(leftBtnBmp);
        FrameLayout.LayoutParams leftBtnParams = new FrameLayout.LayoutParams(leftBtnBmp.getWidth(),
                                                                              leftBtnBmp.getHeight());
        // The left button's top margin is a quarter of the width. Its left inset is 0.055 of the
        // width, which is 39 px at a width of 720.
        leftBtnParams.topMargin = (int) (activity.getDensity() * 0.25);
        leftBtnParams.leftMargin = (int) (activity.getDensity() * 0.055);
        leftBtn.setLayoutParams(leftBtnParams);
        // The two link buttons send the same "move_road_service" event through activity.onLog.
        // They differ only in the title string each stores in AppPreferences just before.
        leftBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zuttorideタイトル設定
                AppPreferences.getInstance(getContext()).setZuttorideTitle("故障");
                activity.onLog(tag, "move_road_service", null);

            }
        });
        titleFrame.addView(leftBtn);

        // リンクボタン右
        File f3 = new File(AppPreferences.getInstance(getContext()).getUrlCommon()
                           + "zuttoride/roadservice_btn_right.png");
        Bitmap rightBtnBmp = BitmapFactory.decodeFile(f3.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            rightBtnBmp = AppUtils.scaleBitmap(rightBtnBmp, rightBtnBmp.getWidth()
                                                            * activity.getEndX(),
                                               rightBtnBmp.getHeight() * activity.getEndX());
        }
        ImageView rightBtn = new ImageView(getActivity());
        rightBtn.setImageBitmap(rightBtnBmp);
        FrameLayout.LayoutParams rightBtnParams = new FrameLayout.LayoutParams(rightBtnBmp.getWidth(),
                                                                               rightBtnBmp.getHeight());
        rightBtnParams.topMargin = (int) (activity.getDensity() * 0.25);
        // This mirrors the left button so the right edge is inset 0.055 of the width. With a width
        // of 720 and a button 300 px wide, the margin is (int)(720 − (39.6 + 300)) = 380.
        rightBtnParams.leftMargin = (int) (activity.getDensity()
                                           - (activity.getDensity() * 0.055 + rightBtnBmp.getWidth()));
        rightBtn.setLayoutParams(rightBtnParams);
        rightBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zuttorideタイトル設定
                AppPreferences.getInstance(getContext()).setZuttorideTitle("事故");
                activity.onLog(tag, "move_road_service", null);

            }
        });
        titleFrame.addView(rightBtn);

        // 入力制限注意ぶん
        File f4 = new File(AppPreferences.getInstance(getContext()).getUrlCommon()
                           + "zuttoride/roadservice_input_caution.png");
        Bitmap caution = BitmapFactory.decodeFile(f4.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            caution = AppUtils.scaleBitmap(caution, caution.getWidth() * activity.getEndX(),
                                           caution.getHeight() * activity.getEndX());
        }
        ImageView cautionImg = new ImageView(getActivity());
        cautionImg.setImageBitmap(caution);
        FrameLayout.LayoutParams cautionParams = new FrameLayout.LayoutParams(caution.getWidth(),
                                                                              caution.getHeight());
        cautionParams.gravity = Gravity.CENTER_HORIZONTAL;
        // At 0.81 of the width, the caution image sits below the two link buttons, which start at
        // 0.25 of the width.
        cautionParams.topMargin = (int) (activity.getDensity() * 0.81);
        cautionImg.setLayoutParams(cautionParams);
        titleFrame.addView(cautionImg);

        // The bar, the title frame and the content frame are added to frame in that order.
        frame.addView(titleFrame);

        /**
         * 2ページ目
         */
        FrameLayout contentFrame = new FrameLayout(getActivity());
        // The content frame is as wide as the bar and takes its height from its children. Each
        // child is placed by its own top margin, from 0.03 to 0.33 of the width.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams((int) activity.getDensity(),
                                                                              LayoutParams.WRAP_CONTENT);
        contentFrame.setLayoutParams(contentParams);
        // コンテンツ文章1
        TextView cont1 = new TextView(getActivity());
        cont1.setText(R.string.content_load_service_1);
        cont1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        FrameLayout.LayoutParams contenttxt1Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                  LayoutParams.WRAP_CONTENT);
        contenttxt1Params.gravity = Gravity.CENTER_HORIZONTAL;
        contenttxt1Params.topMargin = (int) (activity.getDensity() * 0.03);
        cont1.setLayoutParams(contenttxt1Params);
        cont1.setTextColor(Color.rgb(59, 58, 56));
        contentFrame.addView(cont1);
        // コンテンツ文章2
        TextView cont2 = new TextView(getActivity());
        cont2.setText(R.string.content_load_service_2);
        cont2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        FrameLayout.LayoutParams contenttxt2Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                  LayoutParams.WRAP_CONTENT);
        contenttxt2Params.gravity = Gravity.CENTER_HORIZONTAL;
        contenttxt2Params.topMargin = (int) (activity.getDensity() * 0.08);
        cont2.setLayoutParams(contenttxt2Params);
        cont2.setTextColor(Color.rgb(59, 58, 56));
        contentFrame.addView(cont2);

        // ApplyButton
        File f5 = new File(AppPreferences.getInstance(getContext()).getUrlCommon()
                           + "zuttoride/roadservice_btn_apply.png");
        Bitmap applyBtnBmp = BitmapFactory.decodeFile(f5.getAbsolutePath());
        if (activity.getEndX() != 1.0f) {
            applyBtnBmp = AppUtils.scaleBitmap(applyBtnBmp, applyBtnBmp.getWidth()
                                                            * activity.getEndX(),
                                               applyBtnBmp.getHeight() * activity.getEndX());
        }
        ImageView applyBtnImage = new ImageView(getActivity());
        applyBtnImage.setImageBitmap(applyBtnBmp);
        FrameLayout.LayoutParams applyBtnParams = new FrameLayout.LayoutParams(applyBtnBmp.getWidth(),
                                                                               applyBtnBmp.getHeight());
        applyBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
        applyBtnParams.topMargin = (int) (activity.getDensity() * 0.15);
        applyBtnImage.setLayoutParams(applyBtnParams);
        applyBtnImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                mBundle.putString("MOVE_URL", resources.getString(R.string.zuttoride_link_order_url));
                // This handler reports through callback rather than activity. It passes the order
                // URL under the "MOVE_URL" key with the "move_web" event.
                callback.onLog(tag, "move_web", mBundle);

            }
        });
        contentFrame.addView(applyBtnImage);


        // 注意1
        TextView cont3 = new TextView(getActivity());
        FrameLayout.LayoutParams contenttxt3Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                  LayoutParams.WRAP_CONTENT);
        contenttxt3Params.topMargin = (int) (activity.getDensity() * 0.28);
        contenttxt3Params.gravity = Gravity.CENTER_HORIZONTAL;
        cont3.setLayoutParams(contenttxt3Params);
        cont3.setText(R.string.content_load_service_3);
        cont3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        cont3.setTextColor(Color.rgb(59, 58, 56));
        contentFrame.addView(cont3);
        // 注意2
        TextView cont4 = new TextView(getActivity());
        FrameLayout.LayoutParams contenttxt4Params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                  LayoutParams.WRAP_CONTENT);
        contenttxt4Params.topMargin = (int) (activity.getDensity() * 0.33);
        // The last text's bottom margin adds 0.20 of the width of empty space below it inside the
        // wrap-content frame.
        contenttxt4Params.bottomMargin = (int) (activity.getDensity() * 0.20);
        contenttxt4Params.gravity = Gravity.CENTER_HORIZONTAL;
        cont4.setLayoutParams(contenttxt4Params);
        cont4.setText(R.string.content_load_service_4);
        cont4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
        cont4.setTextColor(Color.rgb(59, 58, 56));
        contentFrame.addView(cont4);

        frame.addView(contentFrame);
    }

    @Override
    public void onResult(Bitmap bitmap, String fileName) {
    }

    @Override
    public void run() {
        try {
            // The wait runs off the main thread, so the screen stays responsive while the loading
            // indicator shows. If the sleep is interrupted, the exception is caught and no task is
            // posted, so the layout is never built and loading stays on.
            Thread.sleep(400);

            // UIスレッド
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    // レイアウトを構築
                    if (rootView != null) {
                        // This check covers the case where onDestroy ran during the 400 ms wait.
                        // In that case nothing is built.
                        buildLayout();
                    }

                    // ローディング解除
                    activity.showLoading(false);

                    // The header is made visible only when the activity has a navigation fragment.
                    if (activity != null && activity.navigationFragment != null) {
                        activity.setHeaderVisible(true);
                    }

                }
            };
            // post() queues the task and returns at once, so the background thread ends after
            // posting.
            mainHandler.post(myRunnable);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
