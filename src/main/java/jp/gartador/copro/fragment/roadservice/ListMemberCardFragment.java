/*
 * Shows the host activity's member cards as horizontally paged cards inside a vertical scroll
 * view, with a title image above them and an add button below. onCreateView inflates the layout
 * once and starts a thread. That thread waits 400 ms and then posts setupViews to the main thread,
 * which loads and scales images from the common asset folder and wires the pager to a
 * MemberCardPagerAdapter built from host.cardList.members. The adapter calls back into
 * showNotification for expiry reminders and into refreshList after a card is deleted. Both of
 * those methods rely on setupViews having already set members, memberAdapter and memberPager.
 */
package jp.gartador.copro.fragment.roadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.FixedSpeedScroller;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.common.method.ViewPager;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class ListMemberCardFragment extends AbstractCommonFragment
        implements
            Runnable, PalletImageManager.ResultListener{

    /**
     * Root view inflated in onCreateView. It is kept and reused across view recreations and
     * cleared in onDestroy.
     */
    RelativeLayout contentView;
    RootActivityImpl host;
    /**
     * Holds the same list object as host.cardList.members. The adapter's delete handler replaces
     * it with the remaining members before calling refreshList.
     */
    public ArrayList<MemberInfoList.MemberInfo> members = null;
    public MemberCardPagerAdapter memberAdapter;
    public ViewPager memberPager;
    Resources resources;
    private NotificationManager notificationManager;
    @SuppressWarnings("deprecation")
    private Notification notification;
    /**
     * Holds the player from the last reminder so it can be released before a new one is created
     * and again in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Picks the transfer icon from API 21 (Lollipop) up, and the other icon on older releases.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }
    ScrollView scrollView;
    FixedSpeedScroller scroller;

    /**
     * Runs on the main thread from the runnable posted in run, and only while contentView exists.
     * Every bitmap below is decoded from a file under AppPreferences' getUrlCommon() path, and
     * most sizes are fractions of host.getDensity().
     */
    public void setupViews() {

        //初始化
        scrollView = (ScrollView)contentView.findViewById(R.id.scrollView1);
        FrameLayout listCarFrame = (FrameLayout)scrollView.findViewById(R.id.listCar_frame);
        ImageView title = (ImageView)listCarFrame.findViewById(R.id.title);
        memberPager = (ViewPager)listCarFrame.findViewById(R.id.viewPager);
        ImageView btnAddCar = (ImageView)listCarFrame.findViewById(R.id.btn_add_car);

        try{
            Interpolator sInterpolator = new AccelerateInterpolator();
            Field mScroller;
            // Replaces the scroller inside the ViewPager's superclass by reflection so page
            // changes use the FixedSpeedScroller. The field is looked up on the superclass because
            // that is where it is declared.
            mScroller = ViewPager.class.getSuperclass().getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            scroller = new FixedSpeedScroller(memberPager.getContext(), sInterpolator);
            mScroller.set(memberPager, scroller);

        }catch(NoSuchFieldException e){
        }
        catch(IllegalArgumentException e){
        }
        catch(IllegalAccessException e){
        }

        // An 80 ms duration on the injected scroller makes the pager settle quickly onto a page
        // after a swipe.
        scroller.setDuration(80);

        FrameLayout.LayoutParams layoutListCarFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listCarFrame.setLayoutParams(layoutListCarFrame);

        File fileTitle = new File(AppPreferences.getInstance(getContext())
                .getUrlCommon() + "zuttoride/member_bar.png");
        Bitmap bmpTitle = BitmapFactory.decodeFile(fileTitle.getAbsolutePath());
        // When getEndX() is not 1, the bitmap's width and height are both multiplied by it. For
        // example, a 300x60 image with a factor of 1.5 becomes 450x90.
        if(host.getEndX() != 1) {
            bmpTitle = AppUtils.scaleBitmap(bmpTitle,
                    bmpTitle.getWidth() * host.getEndX(),
                    bmpTitle.getHeight() * host.getEndX());
        }
        title.setImageBitmap(bmpTitle);

        // The title is as wide as getDensity() cast to int and as tall as the scaled bitmap.
        FrameLayout.LayoutParams layoutTitle = new FrameLayout.LayoutParams((int)host.getDensity(), bmpTitle.getHeight());
        layoutTitle.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(layoutTitle);

        File file = new File(AppPreferences.getInstance(getContext())
                .getUrlCommon() + "zuttoride/member_card_bg.png");
        // Only this background's height is used here, to size the pager further down. The adapter
        // decodes the same file again for each page.
        Bitmap bitmapBg = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(host.getEndX() != 1) {
            bitmapBg = AppUtils.scaleBitmap(bitmapBg,
                    bitmapBg.getWidth() * host.getEndX(),
                    bitmapBg.getHeight() * host.getEndX());
        }

        members = host.cardList.members;
        memberAdapter = new MemberCardPagerAdapter(getActivity(), members);
        memberPager.setAdapter(memberAdapter);
        // Asks the pager to keep as many offscreen pages as there are members, so every card page
        // can stay built while the user swipes.
        memberPager.setOffscreenPageLimit(members.size());
        memberPager.f();

        memberPager.setCurrentItemInCenter(memberPager.getCurrentItem());
        // Decides for each gesture whether the horizontal pager or the vertical scroll view gets
        // the drag. It always returns false, so the ViewPager still handles every event itself.
        memberPager.setOnTouchListener(new View.OnTouchListener() {
            /**
             * 记录手指XY坐标
             **/
            int downX, downY;
            /**
             * 滑动判定的最小距离
             */
            int slop = 30;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean b = false;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        b = false;
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    // Example: a down at (100,100) followed by a move to (150,110) gives x 50 and
                    // y 10, so the horizontal branch stops the pager's ancestors from
                    // intercepting. A move to (105,160) gives y 60, and the vertical branch lets
                    // them intercept again. A movement of 30 px or less on the larger axis changes
                    // nothing.
                    case MotionEvent.ACTION_MOVE:{
                        int moveX = (int) event.getRawX();
                        int moveY = (int) event.getRawY();
                        int x_distance = Math.abs(moveX - downX);
                        int y_distance = Math.abs(moveY - downY);
                        //如果Y方向距离大于x方向距离 则 让父类容器处理Touch事件,自身不能处理
                        if (y_distance > x_distance && y_distance > slop)
                        {
                            memberPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            b = false;
                        }
                        else if(x_distance > y_distance && x_distance > slop)
                        {
                            /**
                             * 函数的作用是用来设置子View是否拦截滑动事件，如果传入true，就代表不拦截子View，反之则是拦截
                             */
                            memberPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                            b = false;
                        }else {
                            b = false;
                        }
                        break;
                    }
                    // Lifting the finger clears both requests so the next gesture starts with
                    // normal interception.
                    case MotionEvent.ACTION_UP:
                        b = false;
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        memberPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return b;
            }
        });

        // The pager is as tall as the scaled card background plus 0.07 of getDensity(). For
        // example, 400 + 0.07 * 1000 = 470 px when getDensity() is 1000.
        FrameLayout.LayoutParams layoutMemberPager = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(bitmapBg.getHeight() + host.getDensity() * 0.07));
        layoutMemberPager.topMargin = (int)(0.13 * host.getDensity());
        memberPager.setLayoutParams(layoutMemberPager);

        //注册
        File fileAdd = new File(AppPreferences.getInstance(getContext())
                .getUrlCommon() + "zuttoride/member_card_addbtn.png");
        Bitmap btnAdd = BitmapFactory.decodeFile(fileAdd.getAbsolutePath());
        if(host.getEndX() != 1) {
            btnAdd = AppUtils.scaleBitmap(btnAdd,
                    btnAdd.getWidth() * host.getEndX(),
                    btnAdd.getHeight() * host.getEndX());
        }
        btnAddCar.setImageBitmap(btnAdd);

        FrameLayout.LayoutParams layoutBtnAddCar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutBtnAddCar.gravity = Gravity.CENTER_HORIZONTAL;
        // The add button sits 1.42 getDensity() below the frame's top, under the pager that starts
        // at 0.13 getDensity().
        layoutBtnAddCar.topMargin = (int)(1.42 * host.getDensity());
        layoutBtnAddCar.bottomMargin = (int)(0.05 * host.getDensity());
        btnAddCar.setLayoutParams(layoutBtnAddCar);

        // Tapping add moves to the member login step through host.onLog with ICON_MENU false.
        // refreshList sends the same step with true when no members remain.
        btnAddCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ICON_MENU", false);
                host.onLog(tag, "move_zuttoride_member_login", bundle);
            }
        });
    }

    /**
     * Called by MemberCardPagerAdapter.checkExpiry with 7, 30 or 60. The days value only selects
     * which reminder flag is set at the end; the message text is the same in each case. The steps
     * are: post a system notification, play a sound, show an in-app dialog, then mark the reminder
     * as sent.
     */
    public void showNotification(int days){
        String title, closeText;
        title = resources.getString(R.string.dialog_notification_title);
        closeText = resources.getString(R.string.dialog_button_close);
        String message;
        message = resources.getString(R.string.notification_zuttoride);
        String contentTitle = resources.getString(R.string.app_name)+resources.getString(R.string.from);
        String ticker =  contentTitle + resources.getString(R.string.dialog_notification_title);

        // Tapping the notification opens RootActivityImpl with the dialog texts as extras.
        // NEW_TASK with CLEAR_TOP brings the activity to the top, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with request code 0.
        Intent intent = new Intent(getActivity(), RootActivityImpl.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("notification");
        intent.putExtra("title", title);
        intent.putExtra("button", closeText);
        intent.putExtra("message", message);
        PendingIntent pending = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification =
                new Notification.Builder(getActivity())
                        .setContentIntent(pending)
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(ticker) // ステータスバーに表示
                        .setContentTitle(contentTitle)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false) //OnGoingの場合は、ユーザーが終了した時にも監視する
                        .setAutoCancel(true) // 通知をタップ時に削除
                        .build();

        // 振動をさせる場合に設定する。
        // [ 停止時間, 振動時間, 停止時間, 振動時間, 停止時間, …]の配列。（ms）
        notification.vibrate = new long[] {
                0, 100, 300, 1000,
        };
        // ライトの設定
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Releases the player from an earlier reminder first, so only one is held at a time.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.push_sound);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        //通知
        notificationManager = (NotificationManager) host.getSystemService(Service.NOTIFICATION_SERVICE);
        // Using R.string.app_name as the notification id means a newer reminder replaces an
        // earlier one that is still shown.
        notificationManager.notify(R.string.app_name, notification);
        // 受信ポップアップの表示
        host.showAlertDialog(title, message, closeText);
        // Setting the flag for this days value stops checkExpiry from raising the same reminder
        // again until clearReminders resets it.
        AppPreferences.getInstance(getContext()).setOnPush(days, true);
    }

    /**
     * Image callback required by PalletImageManager.ResultListener. This fragment does nothing
     * with the result.
     */
    @Override
    public void onResult(Bitmap bm, String url) {
    }

    /**
     * Called after a card is deleted, once members holds the remaining cards. A non-empty list
     * gets a fresh adapter, because the adapter copies the list it is given. An empty list sends
     * the user to the login step with ICON_MENU true and clears host.cardList.
     */
    public void refreshList(){
        if (members.size()!=0) {
            memberAdapter = new MemberCardPagerAdapter(getActivity(), members);
            memberPager.setAdapter(memberAdapter);
            memberPager.setCurrentItemInCenter(memberPager.getCurrentItem());
        }else{
            Bundle bundle = new Bundle();
            //没有注册会员
            bundle.putBoolean("ICON_MENU", true);
            host.onLog(tag, "move_zuttoride_member_login", bundle);
           host.cardList.clear();
        }
    }

    /****************************************************************
     * フラグメント：処理
     ****************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LogCat出力用のタグ設定
        tag = "ListMemberCardFragment";

        // setupViews, run and onResume all read host, so it must be set here before the view
        // thread starts. The loading indicator shown below is hidden by the runnable that run
        // posts.
        this.host = (RootActivityImpl)this.getActivity();
        resources = getActivity().getResources();

        // ローディング表示
        ((RootActivityImpl)getActivity()).showLoading(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A kept view is detached from its old parent before being returned, since a view can have
        // only one parent at a time.
        if (contentView != null) {
            // Reuse the existing view.
            ViewGroup vg = (ViewGroup)contentView.getParent();
            if (vg != null)
                vg.removeView(contentView);
            return contentView;
        }

        // The layout is inflated and the setup thread started only on a fresh creation. When there
        // is saved state and no kept view, nothing is built and null is returned.
        if (null == savedInstanceState) {

            contentView = (RelativeLayout)getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_list_member_car, null);
            contentView.setBackgroundColor(Color.rgb(238, 238, 238));
            // display screen

            Thread thread = new Thread(this);
            // The thread only waits and posts; all view work happens on the main thread.
            thread.start();

        }

        return contentView;
    }

    /**
     * 別スレッド実行
     */
    @Override
    public void run() {

        try {
            // setupViews runs at least 400 ms after the view is created, while the loading
            // indicator shown in onCreate is visible.
            Thread.sleep(400);

            // UIスレッドで描画
            Handler handler = new Handler(Looper.getMainLooper());
            // If onDestroy has cleared contentView before this runs, setup is skipped but the
            // loading indicator is still hidden.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // 描画処理
                    if (contentView != null) {
                        setupViews();
                    }

                    // ローディング非表示
                    host.showLoading(false);
                    if (host != null && host.navigationFragment != null) {
                        host.setHeaderVisible(true);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Clearing contentView makes the next onCreateView inflate a new layout instead of reusing
        // this one. It also makes a pending setup in run skip setupViews.
        if (contentView != null) {
            contentView.removeAllViews();
            contentView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        if (host != null) {
            host.clearPending();

            host.callAttempts = 2;

            // Each side uses the navigation index from the base class when it is 0 or more,
            // passing 0 for left and 1 for right. A negative index falls back to fixed icon and
            // listener values.
            if (host.navigationFragment != null) {
                if (leftNavigation >= 0) {
                    host.navigationFragment.setNavIcon(leftNavigation, 0);
                    host.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    host.navigationFragment.setLeftIcon(1);
                    host.navigationFragment.setLeftClickListener(6);
                }
                if (rightNavigation >= 0) {
                    host.navigationFragment.setNavIcon(rightNavigation, 1);
                    host.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    host.navigationFragment.setRightIcon(2);
                    host.navigationFragment.setRightClickListener(2);
                }
            }

            // Hides the footer on this screen whenever a footer fragment exists.
            if (host.footerFragment != null) {
                host.setFooterVisible(false);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

}
