/*
 * Hosts a three-page tutorial: two TutorialPageFragment pages followed by a CtcMypageFragment
 * given isRegist = true. onCreateView inflates the root layout once. On a fresh start it runs this
 * class as a thread whose only job is to post setupPager and the loading-indicator hide to the
 * main looper, so the pager is built after the view has been returned. Once the pager scrolls onto
 * the last page, swiping is locked. onResume configures the shared navigation bar and hides the
 * footer.
 */
package jp.gartador.copro.fragment.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;

public class CtcTutorialFragment extends AbstractCommonFragment implements Runnable
{

    private RootActivityImpl activity;
    private Resources resources;
    private DisplayMetrics displayMetrics;

    // レイアウト
    private LinearLayout rootLayout;
    private FrameLayout tutorialLayout;

    private LockableViewPager pager;
    private TutorialPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity
        tag = "CTCTutorialFragment";
        activity = (RootActivityImpl) getActivity();
        resources = activity.getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept rootLayout is reused, but it must first be detached from its old parent, because
        // a view that already has a parent cannot be added to another.
        if (rootLayout != null) {
            //既存Viewを取り外す
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        rootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_tutorial, null);
        rootLayout.setBackgroundColor(Color.rgb(248,241,230));
        // When there is a saved state, nothing here starts the pager setup.
        if (savedInstanceState == null) {
            Thread t = new Thread(this);
            t.start();

        }
        return rootLayout;
    }

    @Override
    public void run() {
        try {

            // Views may only be changed on the main thread, so the pager work is posted to a
            // Handler on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupPager();
                    activity.showLoading(false);
                }
            });
        } catch (Exception e) {
        }
    }

    private void prepareState() {
    }

    @SuppressLint("ResourceType")
    public void setupPager() {

        // Viewの対応付け
        tutorialLayout = (FrameLayout)rootLayout.findViewById(R.id.ctc_tutorial_layout);


        prepareState();

        // ViewPagerの作成
        pager = new CtcTutorialFragment.LockableViewPager(getActivity());
        // FragmentPagerAdapter needs the pager to have an id, since it names its page fragments
        // after the container id.
        pager.setId(1000);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pageNum) {
            }

            @Override
            public void onPageScrolled(int pageNum, float pos, int posPix) {
                // 最終ページではスワイプを止める
                if (pageNum == 2) {
                    pager.swipeEnabled = false;
                }
            }

            @Override
            public void onPageSelected(int pageNum) {
            }
        });
        // ViewPagerにAdapterを設定
        adapter = new CtcTutorialFragment.TutorialPagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        // レイアウトの調整
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        pager.setLayoutParams(params);

        // Viewを配置する
        tutorialLayout.addView(pager);
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Clearing rootLayout makes the next onCreateView inflate a new layout instead of
            // reusing this one.
            rootLayout = null;
        }
        //GCをひっ叩く
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activityが残っている場合
        if (activity != null) {
            activity.clearPending();

            // ナビゲーション設定
            if (activity.navigationFragment != null) {
                // Each side of the navigation bar gets matching icon and click-listener ids.
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setLeftClickListener(3);
                activity.navigationFragment.setRightIcon(4);
                activity.navigationFragment.setRightClickListener(4);
            }
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * ページャー用アダプタ
     */
    private static class TutorialPagerAdapter extends FragmentPagerAdapter {

        private RootActivityImpl activity;

        public TutorialPagerAdapter(FragmentActivity activity){
            this(activity, activity.getSupportFragmentManager());
        }

        TutorialPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager){
            super(fragmentManager);
            this.activity = (RootActivityImpl)activity;
        }

        @Override
        public Fragment getItem(int pos) {
            // Positions 0 and 1 give tutorial pages numbered 1 and 2, and position 2 gives the
            // registration page. getCount limits the pager to positions 0 to 2.
            switch (pos) {
                case 0:
                    return new TutorialPageFragment(activity, pos + 1);
                case 1:
                    return new TutorialPageFragment(activity, pos + 1);
                case 2:
                    return createRegistrationFragment(activity);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        private static CtcMypageFragment createRegistrationFragment(RootActivityImpl activity) {
            CtcMypageFragment fragment = new CtcMypageFragment();
            // The page receives the activity through setRootActivity and isRegist = true in its
            // arguments.
            fragment.setRootActivity(activity);

            Bundle data = new Bundle();
            data.putBoolean("isRegist", true);
            fragment.setArguments(data);

            return fragment;
        }
    }

    private class LockableViewPager extends ViewPager {

        public boolean swipeEnabled = true;

        public LockableViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event){
            // While locked, returning false means the pager neither intercepts nor consumes
            // touches, so its children still receive them.
            return swipeEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event){
            return swipeEnabled && super.onTouchEvent(event);
        }
    }

}
