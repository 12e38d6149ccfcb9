/*
 * Shows a screen of seven shop image buttons under two header images, all decoded from files under
 * the path from AppPreferences.getUrlCommonCommon(), and passes a tapped button's choice to the
 * host through callback.onLog. onCreate turns on the activity's loading indicator and reads
 * CHOICE_ID. onCreateView inflates the layout once and starts this Runnable on a worker thread,
 * which waits 400 ms and then posts loadImages to the main thread and turns the loading state off.
 * choiceId picks both the title image and the click listener of every grid button: 2 selects the
 * access listener, and any other value selects the web listener. Each listener maps a button's tag
 * "1" to "7", set from its grid position, to one field of the activity.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class ShopChoiceFragment extends AbstractCommonFragment implements Runnable{
    RootActivityImpl activity;
    RelativeLayout rootView;
    
    /**
     * Filled by loadImages with the seven button image paths; the adapter reads this list directly
     * for its count and for each row's image.
     */
    private List<String> imagePaths = new ArrayList<String>();
    
    /**
     * The value 2 means access mode; any other value, including the default 0, means web mode.
     */
    int choiceId = 0;
    
    Resources resources;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback receives this tag as the source name with every event sent from the
        // listeners below.
        tag = "GridFragment";
        
        // Setup runs only on a fresh creation. On restore from saved state, activity, resources
        // and choiceId stay at their defaults.
        if (savedInstanceState == null)
        {
            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            // flagS stays true, and the loading indicator stays visible, until the posted task in
            // run() clears them after the images load.
            activity.flagS = true;
            
            //▼ローディングアニメーション開始
            activity.showLoading(true);
            
            Bundle args = getArguments();
            // The creator must supply arguments; a missing CHOICE_ID reads as 0, which selects web
            // mode.
            choiceId = args.getInt("CHOICE_ID");
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // viewインスタンスの再生成を避ける
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }
        else
        {
            
            // The view is inflated, and the loading thread started, only on the first creation
            // without saved state. In every other case this returns the existing view or null.
            if (savedInstanceState == null)
            {
            
                //▼レイアウトをセット
                rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
                rootView.setBackgroundColor(Color.rgb(231, 231, 231));

                //▼画像ロードスレッド開始
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (rootView != null)
        {
            // Emptying and dropping the view also makes a loadImages call posted later return at
            // once.
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (activity != null)
        {
            // Each time the screen resumes, it resets the activity's pending state and sets
            // callAttempts to 3.
            activity.clearPending();
            activity.callAttempts = 3;
            
            if (activity.navigationFragment != null)
            {
                // leftNavigation and rightNavigation come from the base fragment. A value of 0 or
                // more picks a specific navigation icon and its click action for slot 0 (left) or
                // slot 1 (right); a negative value falls back to left icon 0 or right icon 2.
                if (leftNavigation >= 0)
                {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                }
                else
                {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }
                
                if (rightNavigation >= 0)
                {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                }
                else
                {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }
            
            if (activity.footerFragment != null)
            {
                activity.footerFragment.selectAll();
                activity.setFooterVisible(true);
            }
        }
    }
    
    @Override
    public void run() {
    
        try
        {
            // The sleep runs on the worker thread. After 400 ms, all view work is posted to the
            // main looper, because views may only be touched on the UI thread.
            Thread.sleep(400);
            
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                
                @Override
                public void run() {
                    // Loads the images first, then clears the loading flag and hides the
                    // indicator, so the indicator stays up until the grid is filled.
                    loadImages();
                    
                    activity.flagS = false;
                    
                    //▼ローディングアニメーション終了
                    activity.showLoading(false);
                    
                    if(activity != null)
                    {
                        if (activity.navigationFragment != null)
                        {
                            //▼ヘッダー表示
                            activity.setHeaderVisible(true);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }
    
    private void loadImages()
    {
        // The fragment may have been destroyed during the 400 ms wait, which leaves rootView null;
        // nothing is loaded then.
        if (rootView == null)
        {
            return;
        }
        
        File firstImg = null;
        
        // In access mode the title is choose_access_title.png; in every other mode it is
        // choose_event_title.png. Both live in the shop folder under the common path.
        if (choiceId == 2)
        {
            firstImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_access_title.png");
        }
        else
        {
            firstImg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_event_title.png");
        }
        
        if (firstImg == null)
        {
            return;
        }
        
        Bitmap image = BitmapFactory.decodeFile(firstImg.getAbsolutePath());
        
        // Scales only when getEndX() differs from 1.0. For example, a 200 x 100 image with endX
        // 1.5 becomes 300 x 150.
        if (activity.getEndX() != 1.0)
        {
            image = AppUtils.scaleBitmap(image, image.getWidth() * activity.getEndX(), image.getHeight() * activity.getEndX());
        }
        
        ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView1);
        imageView.setImageBitmap(image);
        imageView.setVisibility(View.VISIBLE);
        
        Bitmap chooseStoreImg = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_store_txt.png").getAbsolutePath());
        
        if (activity.getEndX() != 1.0)
        {
            chooseStoreImg = AppUtils.scaleBitmap(chooseStoreImg, chooseStoreImg.getWidth() * activity.getEndX(), chooseStoreImg.getHeight() * activity.getEndX());
        }
        
        ImageView imageView2 = (ImageView)rootView.findViewById(R.id.imageView2);
        imageView2.setImageBitmap(chooseStoreImg);
        
        GridView gridView = (GridView)rootView.findViewById(R.id.gridView1);
        
        // setBackground was added in API 16, so older versions use the deprecated
        // setBackgroundDrawable to clear the background.
        if (android.os.Build.VERSION.SDK_INT < 16)
        {
            gridView.setBackgroundDrawable(null);
        }
        else
        {
            gridView.setBackground(null);
        }
        
        // Seven paths, one per grid cell, in display order. A cell's position 0..6 later becomes
        // button tag "1".."7".
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_01.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_02.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_03.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_04.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_05.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_06.png");
        imagePaths.add(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/choose_shop_07.png");
        
        gridView.setAdapter(new ChoiceAdapter(getActivity(), R.layout.grid_layout, imagePaths));
        // The grid fills the parent in both directions, with a weight of 1.
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }
    
    /**
     * Cached on each row view through setTag, so a recycled row finds its frame and its added
     * ImageButton without searching the view tree again.
     */
    class ViewHolder {
        FrameLayout detailFrame;
        ImageButton button;
    }
    
    class ChoiceAdapter extends BaseAdapter
    {
        
        private LayoutInflater inflater;
        
        /**
         * The layout id and data arguments go unused. Rows come from timeline_layout, and the
         * count comes from the fragment's imagePaths.
         */
        public ChoiceAdapter(Context context, int layoutResourceId, List<String> data) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return imagePaths.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        
            String url = null;
            View v = convertView;
            
            try
            {
                url = imagePaths.get(position);
                ViewHolder holder;
                // The combined scale for the margins. For example, endX 1.5 and endY 1.2 give 1.8,
                // which makes the top and bottom margins 18 and the side margin 9.
                float ratio = activity.getEndY() * activity.getEndX();
                
                // Only a new row gets a button and a listener. choiceId is fixed for the fragment,
                // so a recycled row already carries the right listener.
                if (v == null)
                {
                    v = inflater.inflate(R.layout.timeline_layout, null);

                    holder = new ViewHolder();
                    holder.detailFrame = (FrameLayout)v.findViewById(R.id.timeline_detail_frame);
                    
                    holder.button = new ImageButton(getActivity());

                    if (choiceId == 2)
                    {
                        holder.button.setOnClickListener(accessClickListener);
                    }
                    else
                    {
                        holder.button.setOnClickListener(webClickListener);
                    }
                    
                    //▼ImageButton背景Nullセット
                    if (android.os.Build.VERSION.SDK_INT < 16)
                    {
                        holder.button.setBackgroundDrawable(null);
                    }
                    else
                    {
                        holder.button.setBackground(null);
                    }
                    
                    ((ViewGroup)v).addView(holder.button);

                    v.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)v.getTag();
                }
                    
                    // The image is decoded from file on every call, including for recycled rows,
                    // and is set as the button's background rather than its image source.
                    Bitmap bitmap = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
                    BitmapDrawable myDraw = new BitmapDrawable(getResources(), bitmap);
                    
                    //▼Iconセット
                    if (android.os.Build.VERSION.SDK_INT < 16)
                    {
                        holder.button.setBackgroundDrawable(myDraw);
                    }
                    else
                    {
                        holder.button.setBackground(myDraw);
                    }
                    
                    holder.button.setScaleType(ImageView.ScaleType.FIT_XY);

                    // The button is 0.45 * getDensity() wide, with a height of 0.76 of that width.
                    // With 1080 it is 486 x 369.
                    FrameLayout.LayoutParams mParam = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.45), (int)(activity.getDensity() * 0.45 * 0.76));
                    mParam.gravity = Gravity.CENTER;
                    mParam.topMargin = (int)(10 * ratio);
                    mParam.bottomMargin = (int)(10 * ratio);
                    
                    // Even positions get a left margin and odd positions a right margin, each 5 *
                    // ratio.
                    if (position % 2 == 0)
                    {
                        mParam.leftMargin = (int)(5 * ratio);
                    }
                    else
                    {
                        mParam.rightMargin = (int)(5 * ratio);
                    }
                    
                    holder.button.setLayoutParams(mParam);
                
                // The tag is the position plus one, as a string. The listeners use it to choose
                // which activity field to read; a position above 6 keeps whatever tag the recycled
                // button already had.
                switch (position)
                {
                    case 0:
                    {
                        holder.button.setTag("1");
                        break;
                    }
                    case 1:
                    {
                        holder.button.setTag("2");
                        break;
                    }
                    case 2:
                    {
                        holder.button.setTag("3");
                        break;
                    }
                    case 3:
                    {
                        holder.button.setTag("4");
                        break;
                    }
                    case 4:
                    {
                        holder.button.setTag("5");
                        break;
                    }
                    case 5:
                    {
                        holder.button.setTag("6");
                        break;
                    }
                    case 6:
                    {
                        holder.button.setTag("7");
                        break;
                    }
                }
                
                return v;
            }
            catch (Exception e)
            {
                // On any exception during binding, the row view is returned as it stands at that
                // point.
                return v;
            }
        }
    }
    
    // WebViewへの遷移ボタン
    private View.OnClickListener webClickListener = new View.OnClickListener()
    {
        // The button first plays top_btn_anim, and its action runs only when the animation ends.
        public void onClick(final View v)
        {
            Animation mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

            mAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation) {
                    String url = null;
                    
                    // Each tag reads a different activity field as the destination URL: "1"
                    // lastUrl3, "2" lastTitle, "3" shareText, "4" shareUrl, "5" errorCode, "6"
                    // errorMessage, "7" userName.
                    if (v.getTag().equals("1"))
                    {
                        url = activity.lastUrl3;
                    }
                    else if (v.getTag().equals("2"))
                    {
                        url = activity.lastTitle;
                    }
                    else if (v.getTag().equals("3"))
                    {
                        url = activity.shareText;
                    }
                    else if (v.getTag().equals("4"))
                    {
                        url = activity.shareUrl;
                    }
                    else if (v.getTag().equals("5"))
                    {
                        url = activity.errorCode;
                    }
                    else if (v.getTag().equals("6"))
                    {
                        url = activity.errorMessage;
                    }
                    else if (v.getTag().equals("7"))
                    {
                        url = activity.userName;
                    }
                    
                    // A null or empty value sends nothing. Otherwise the host gets a "move_web"
                    // event with ACCESS "1" and the URL under MOVE_URL.
                    if (url != null)
                    {
                        if (url.length() == 0)
                        {
                            return;
                        }
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("ACCESS", "1");
                        bundle.putString("MOVE_URL", url);
                        callback.onLog(tag, "move_web", bundle);
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            v.startAnimation(mAnim);
        }
    };
    
    // アクセス情報への遷移ボタン
    private View.OnClickListener accessClickListener = new View.OnClickListener()
    {
        public void onClick(final View v)
        {
            // Plays the same press animation and acts only once the animation has ended.
            Animation mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

            mAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation) {
                    String info = null;
                    Bundle bundle = new Bundle();
                    
                    // Each tag reads one activity field and records the tag's number as
                    // ACCESS_IMG: "1" userEmail, "2" userToken, "3" deviceId, "4" pushToken, "5"
                    // selectedId, "6" searchKeyword, "7" sortOrder.
                    if (v.getTag().equals("1"))
                    {
                        info = activity.userEmail;
                        bundle.putInt("ACCESS_IMG", 1);
                    }
                    else if (v.getTag().equals("2"))
                    {
                        info = activity.userToken;
                        bundle.putInt("ACCESS_IMG", 2);
                    }
                    else if (v.getTag().equals("3"))
                    {
                        info = activity.deviceId;
                        bundle.putInt("ACCESS_IMG", 3);
                    }
                    else if (v.getTag().equals("4"))
                    {
                        info = activity.pushToken;
                        bundle.putInt("ACCESS_IMG", 4);
                    }
                    else if (v.getTag().equals("5"))
                    {
                        info = activity.selectedId;
                        bundle.putInt("ACCESS_IMG", 5);
                    }
                    else if (v.getTag().equals("6"))
                    {
                        info = activity.searchKeyword;
                        bundle.putInt("ACCESS_IMG", 6);
                    }
                    else if (v.getTag().equals("7"))
                    {
                        info = activity.sortOrder;
                        bundle.putInt("ACCESS_IMG", 7);
                    }
                    
                    // A null or empty value sends nothing, even though ACCESS_IMG is already in
                    // the bundle.
                    if (info != null)
                    {
                        if (info.length() == 0)
                        {
                            return;
                        }
                        
                        // The value is parsed as a decimal integer and stored under both INFO_ID
                        // and shop_id before the "move_access_branch" event is sent. For example,
                        // "12" gives 12 under both keys.
                        bundle.putInt("INFO_ID", Integer.valueOf(info));
                        bundle.putInt("shop_id", Integer.valueOf(info));
                        callback.onLog(tag, "move_access_branch", bundle);
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            v.startAnimation(mAnim);
        }
    };
}
