/*
 * Shows a four-page image tutorial in a ViewPager, with a dot indicator and a button that switches
 * between skip and start images, all loaded from the common guide directory. onCreate reads
 * GUIDE_ID and turns on the activity's loading indicator. onCreateView inflates the layout and
 * starts a thread whose run waits 400 ms and then calls loadGuideImages on the main thread.
 * loadGuideImages measures the first image to set guideHeight, then builds the pager, indicator,
 * button and click listener in that order. The page-change listener and onPageSelected3 keep the
 * button's selected state and the indicator in step with the current page.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.FavoriteFrame;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.ImagePagerAdapter;
import jp.gartador.copro.common.method.PageControl;
import jp.gartador.copro.prefs.AppPreferences;

public class GuideFragment extends AbstractCommonFragment implements Runnable, FavoriteFrame.FavoriteChangeListener, PageControl.OnPageSelectedListener {
    RootActivityImpl rootActivity;
    /**
     * Inflated layout; every setup method finds the guide frame inside its scroll view through it.
     */
    RelativeLayout rootView;
    Resources resources;

    private PageControl            _pageControl;
    private ImageButton            skipButton;
    /**
     * Taken from the GUIDE_ID argument. With 0, the button returns home once and sets it to 1;
     * with any other value, the button sends "page_back". onResume also picks the header icons by
     * whether it is 1.
     */
    int guideId;
    private ImagePagerAdapter      _pageAdapter;
    /**
     * Number of indicator dots; the pager's four image files are added separately, so both must
     * change together.
     */
    private int                    _pageCount         = 4;
    /**
     * Pixel height of the first tutorial image after scaling. The pager height and the indicator
     * and button offsets all derive from it; it is 0 if the image cannot be decoded.
     */
    private int guideHeight = 0;
    private ViewPager              _pager             = null;
    
    /**
     * Sizes the pager to guideHeight and fills its adapter with tutorial_01 to tutorial_04 from
     * the common URL directory. The adapter is given the activity's support fragment manager.
     */
    private void setupViewPager() {

        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        ScrollView scrollFrame = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollFrame.findViewById(R.id.guide_frame);
        _pager = (ViewPager) guideFrame.findViewById(R.id.viewPager);
        
        // The pager height is fixed to guideHeight, so an undecodable first image leaves a
        // zero-height pager.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, guideHeight);
        _pager.setLayoutParams(layoutParams);
        _pager.setOnPageChangeListener(_onPageChangeListener);

        _pageAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager());
        _pageAdapter.setPageStyle(_pager.getId());
        _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png");
        _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_02.png");
        _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_03.png");
        _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_04.png");

        _pager.setAdapter(_pageAdapter);
    }
    
    /**
     * Adds one dot per page to a PageControl, placed 15 scaled units below the pager. For example,
     * guideHeight 900 with scale 1.5 gives a top margin of 922 (922.5 truncated).
     */
    private void setupIndicator() {
        float textScale = rootActivity.getEndY() * rootActivity.getEndX();

        ScrollView scrollFrame = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollFrame.findViewById(R.id.guide_frame);
        
        _pageControl = new PageControl(getActivity());
        // Registers this fragment, so tapping a dot calls onPageSelected3.
        _pageControl.setOnPageControlGuidListener(this);
        _pageControl.setPageControlSelectedColor(Color.rgb(192, 21, 66));
        _pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        
        for(int i = 0; i < _pageCount; i++){
            _pageControl.addControl(10, 5);
        }
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(guideHeight + (15.0f * textScale));
        _pageControl.setLayoutParams(layoutParams);
        guideFrame.addView(_pageControl);
    }
    
    /**
     * The button's background is a state list: the skip image while selected and the start image
     * otherwise. It starts selected because the pager opens on its first page. It sits 61 scaled
     * units below the pager, under the indicator.
     */
    private void setupSkipButton(){
        float textScale = rootActivity.getEndY() * rootActivity.getEndX();

        ScrollView scrollFrame = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollFrame.findViewById(R.id.guide_frame);

        skipButton = new ImageButton(getActivity());
        skipButton.setSelected(true);
        
        String skipFilename = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_btn_skip.png";
        File skipFile = new File(skipFilename);
        Bitmap skipBitmap = BitmapFactory.decodeFile(skipFile.getAbsolutePath());
        BitmapDrawable skipDrawable = new BitmapDrawable(resources, skipBitmap);

        String startFilename = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_btn_start.png";
        File startFile = new File(startFilename);
        Bitmap startBitmap = BitmapFactory.decodeFile(startFile.getAbsolutePath());
        BitmapDrawable startDrawable = new BitmapDrawable(resources, startBitmap);
        
        StateListDrawable tabSelector = new StateListDrawable();
        tabSelector.addState(new int[] { android.R.attr.state_selected }, skipDrawable);
        tabSelector.addState(new int[] { - android.R.attr.state_selected }, startDrawable);

        // View.setBackground exists from API 16 (Jelly Bean); older versions need
        // setBackgroundDrawable.
        Integer sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(tabSelector);
        } else {
            skipButton.setBackground(tabSelector); 
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(guideHeight + (61.0f * textScale));
        layoutParams.bottomMargin = (int)(20.0f * textScale);
        skipButton.setLayoutParams(layoutParams);
        guideFrame.addView(skipButton);
    }

    /**
     * When scrolling comes to rest, page index 3 (the fourth and last) shows the start image and
     * every other page shows skip. The indicator follows on both idle and page-selected events.
     */
    private ViewPager.OnPageChangeListener _onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {

            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if(_pager.getCurrentItem() == 3)
                        skipButton.setSelected(false);
                    else
                        skipButton.setSelected(true);

                    _pageControl.setSelectedControl(_pager.getCurrentItem());
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            _pageControl.setSelectedControl(_pager.getCurrentItem());            
        }
    };

    /**
     * On the first press with guideId 0, it switches guideId to 1, logs the move home, clears the
     * activity's backgrounded flag and runs its pending calls. Any later press, or a start with
     * another guideId, sends "page_back" with this fragment's tag.
     */
    private void setupClickListener(){
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(guideId == 0){
                    guideId = 1;
                    log("move_home");

                    if(rootActivity != null){
                        rootActivity.backgrounded = false;
                        rootActivity.processPendingCalls();
                    }
                    
                } else {
                    sendMessageWithData(tag, "page_back", null);
                }
            }
        });
    }
    
    /**
     * Must run on the main thread because it creates and adds views. The first image is scaled by
     * getEndX when that differs from 1, and guideHeight is then taken from the result. The whole
     * setup is inside a try, so an exception stops it at that step and leaves the remaining parts
     * unbuilt.
     */
    public void loadGuideImages(){
        Bitmap guideBitmap = null;
        
        try {
            guideBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png").getAbsolutePath());
            if(guideBitmap != null && rootActivity.getEndX() != 1.0f){
                guideBitmap = AppUtils.scaleBitmap(guideBitmap,  guideBitmap.getWidth() * rootActivity.getEndX() , guideBitmap.getHeight() * rootActivity.getEndX());
                guideHeight = guideBitmap.getHeight();
            }

            if(guideBitmap != null){
                guideHeight = guideBitmap.getHeight();
            }

            setupViewPager();
            setupIndicator();
            setupSkipButton();
            setupClickListener();
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onPageSelected3(int page){
        _pager.setCurrentItem(page - 1);
        
        if(this.skipButton != null){

            int lastGuide = 4;            
            if(rootActivity.changed){
                lastGuide = 6;
            }
            
            if(page != lastGuide){
                this.skipButton.setSelected(true);
            } else {
                this.skipButton.setSelected(false);
            }
        }        
    }

    @Override
    public void onFavoriteChanged(Bundle args) {
    }
    
    public int getGuideId(){
        return this.guideId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "GuideFragment";
        
        // Only on fresh creation. The loading indicator turned on here is turned off in run's
        // main-thread task, and GUIDE_ID reads as 0 when the key is absent.
        if (savedInstanceState == null) {
            rootActivity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();
            rootActivity.showLoading(true);
            
            Bundle args = getArguments();
            guideId = args.getInt("GUIDE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, null);
            this.rootView.setBackgroundColor(Color.rgb(241,240,235));

            // Heavy setup is moved off this call. run posts back to the main thread after its
            // delay, so the view is returned first.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if(rootView != null){
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears the activity's pending calls and resets callAttempts to 1. It then sets header
        // icons and listeners 1 and 2 when guideId is 1, otherwise 3 and 4. Finally it marks every
        // footer tab selected and hides the footer.
        super.onResume();
        
        if (rootActivity != null) {
            rootActivity.clearPending();
            rootActivity.callAttempts = 1;
            
            if(rootActivity.navigationFragment != null){
                if(guideId == 1){
                    rootActivity.navigationFragment.setLeftIcon(1);
                    rootActivity.navigationFragment.setLeftClickListener(1);
                    rootActivity.navigationFragment.setRightIcon(2);
                    rootActivity.navigationFragment.setRightClickListener(2);
                } else {
                    rootActivity.navigationFragment.setLeftIcon(3);
                    rootActivity.navigationFragment.setLeftClickListener(3);
                    rootActivity.navigationFragment.setRightIcon(4);
                    rootActivity.navigationFragment.setRightClickListener(4);
                }
            }

            if(rootActivity.footerFragment != null){
                rootActivity.footerFragment.selectAll();
                rootActivity.setFooterVisible(false);
            }
        }
        
        // If the adapter exists but has no pages, its items are destroyed and the same four files
        // are added again before notifying the pager.
        if (_pageAdapter != null) {
            if(_pageAdapter.getCount() == 0){
                _pageAdapter.destroyAllItems(_pager);
                _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_01.png");
                _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_02.png");
                _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_03.png");
                _pageAdapter.addFilename(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "guide/tutorial_04.png");
                _pageAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Runs on the background thread started in onCreateView. It sleeps 400 ms, then posts the
     * setup to the main looper, because views may only be changed there. Any exception, including
     * an interrupt during the sleep, skips the post.
     */
    public void run(){
        try{
            Thread.sleep(400);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    loadGuideImages();
                    // The loading indicator is turned off after loadGuideImages returns, whether
                    // or not its setup completed.
                    rootActivity.showLoading(false);
                    if(rootActivity != null && rootActivity.navigationFragment != null){
                        rootActivity.setHeaderVisible(true);
                    }
                }
            });
        } catch(Exception e){}
    }
}
