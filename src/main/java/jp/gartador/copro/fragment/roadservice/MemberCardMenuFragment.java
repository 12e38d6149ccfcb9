/*
 * Shows a full-screen, transparent dialog with actions for one member. Two buttons log a
 * "move_web_zuttoride" event carrying the edit or benefit URL. A delete button removes the member
 * from stored preferences and from the activity's member list, and several controls close the
 * dialog. onCreate builds the Dialog, reads the member and URLs from the arguments and calls
 * buildMenu, and onCreateDialog hands back that prebuilt dialog. Each image is decoded from a file
 * under a base path from AppPreferences and resized when the activity's image scale is not 1.0.
 */
package jp.gartador.copro.fragment.roadservice;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.prefs.AppPreferences;

public class MemberCardMenuFragment extends DialogFragment {

    /**
     * Created once in onCreate and returned by onCreateDialog; every button handler closes the
     * menu by dismissing this dialog.
     */
    private Dialog menuDialog;
    private FrameLayout menuRoot;

    /**
     * Host activity, cast in onCreate; the layout code and the click handlers read screen size,
     * image scale and the member list fragment from it.
     */
    RootActivityImpl activity;
    int screenWidth;

    // Web表示用URL
    String editUrl = "";
    /**
     * Both URLs and targetMember come from the arguments; Bundle.getString yields null for a
     * missing key.
     */
    String benefitUrl = "";
    String targetMember = "";

    /**
     * Collects the members that survive a delete, and is then installed as the list fragment's
     * members.
     */
    ArrayList<MemberInfoList.MemberInfo> filteredItems = new ArrayList<>();

    Resources resources;

    /**
     * Sets no arguments, so the caller must supply them with setArguments before the fragment is
     * created, because onCreate copies getArguments() to read the member and URLs.
     */
    public static MemberCardMenuFragment newInstance() {
        MemberCardMenuFragment fragment = new MemberCardMenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // A fullscreen theme plus a transparent window background lets the translucent layers
        // built in buildMenu show over the app; the flags let the dialog appear over the lock
        // screen, turn the screen on and keep it on.
        menuDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.setContentView(R.layout.member_card_menu_layout);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Reads the keys ZUTTORIDE_MEMBER, EDIT_URL and BENEFIT_URL from a copy of the arguments.
        Bundle bundle = new Bundle(getArguments());
        targetMember = bundle.getString("ZUTTORIDE_MEMBER");
        editUrl = bundle.getString("EDIT_URL");
        benefitUrl = bundle.getString("BENEFIT_URL");

        // Runs before onCreateDialog, so the dialog's view tree is complete by the time it is
        // shown.
        buildMenu();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate instead of making a new one, and ignores
        // savedInstanceState.
        return menuDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls clearPending on the host, passes 1 and 2 to the navigation bar's left and right
        // setters, hides the footer and shows the header, each only when that fragment exists.
        if( activity != null ){
            activity.clearPending();

            // ナビゲーションバーボタン選択の解除
            if( activity.navigationFragment != null ){
                activity.navigationFragment.setLeftIcon( 1 );
                activity.navigationFragment.setLeftClickListener( 1 );
                activity.navigationFragment.setRightIcon( 2 );
                activity.navigationFragment.setRightClickListener( 2 );
            }
            // メニューボタンの非表示
            if( activity.footerFragment != null ){
                activity.setFooterVisible(false);
            }
            // メインヘッダーの表示
            if (activity != null && activity.navigationFragment != null) {
                activity.setHeaderVisible(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Depends on activity having been set in onCreate.
        activity.isSelectMode = false;
    }


    private void buildMenu() {

        menuRoot = (FrameLayout) menuDialog.findViewById(R.id.member_card_menu_dialog);

        // Everything is added to the frame inside scrollView1, and as FrameLayout children later
        // views draw on top: translucent layer, pop box, two corner close areas, then the close
        // button.
        ScrollView mScrollMapr = (ScrollView) menuDialog.findViewById(R.id.scrollView1);
        FrameLayout mFrameMapr = (FrameLayout) mScrollMapr.findViewById(R.id.member_card_menu_frame);

        // ナビゲーションバー背景画像の読み込みと倍率にあわせた変更
        Bitmap bmpBar = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlTemplateCommon() + "nav_bar_bg.png" ).getAbsolutePath() );//画像のリソースを定義
        // decodeFile gives null for a missing or unreadable file, and getWidth would then throw.
        // Scaling example: a 100x40 image at scale 1.5 is resized to 150.0 by 60.0.
        if( activity.getImageScale() != 1.0f ){
            bmpBar = AppUtils.resizeBitmap( bmpBar, bmpBar.getWidth()*activity.getImageScale(), bmpBar.getHeight()*activity.getImageScale() );
        }

        // 半透明背景の追加
        RelativeLayout uptransparent = new RelativeLayout(getActivity());
        // The layer is the screen width wide and the screen height minus the nav bar image's
        // height tall. On a 1080-wide screen the top margin is (int)130.68 = 130. Alpha is
        // (int)(0.8*255) = 204, giving 80% opaque white.
        FrameLayout.LayoutParams prame = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)activity.getScreenHeight()-bmpBar.getHeight()); //画面サイズに応じて
        prame.topMargin = (int)(activity.getScreenWidth() * 0.121);
        uptransparent.setLayoutParams(prame);
        uptransparent.setBackgroundColor( Color.argb((int)(0.8 * 255.0f), 255, 255, 255));
        mFrameMapr.addView(uptransparent);

        Bitmap bmpPopBox = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "zuttoride/member_pop_box.png" ).getAbsolutePath() );
        if( activity.getImageScale() != 1.0f ){
            bmpPopBox = AppUtils.resizeBitmap( bmpPopBox, bmpPopBox.getWidth()*activity.getImageScale(), bmpPopBox.getHeight()*activity.getImageScale() );
        }
        BitmapDrawable boxBackground = new BitmapDrawable(getResources(), bmpPopBox);
        FrameLayout popBox = new FrameLayout(getActivity());
        popBox.setBackground(boxBackground);
        // The box takes the scaled pop box image's own pixel size and sits centered in the frame;
        // the three buttons below are positioned inside it.
        FrameLayout.LayoutParams popBoxParams = new FrameLayout.LayoutParams( bmpPopBox.getWidth(), bmpPopBox.getHeight() );
        popBoxParams.gravity = Gravity.CENTER;
        popBox.setLayoutParams(popBoxParams);

        //　契約状況確認ボタン
        Bitmap bmpContractStatus = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "zuttoride/member_pop_btn_contract.png" ).getAbsolutePath() );
        if( activity.getImageScale() != 1.0f ){
            bmpContractStatus = AppUtils.resizeBitmap( bmpContractStatus, bmpContractStatus.getWidth()*activity.getImageScale(), bmpContractStatus.getHeight()*activity.getImageScale() );
        }

        ImageView callStatusBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams csbParams = new FrameLayout.LayoutParams(bmpContractStatus.getWidth(), bmpContractStatus.getHeight());
        csbParams.gravity = Gravity.LEFT;
        // Top-left inside the box with a 5.5% screen-width margin on top and left, e.g. (int)59.4
        // = 59 px on a 1080-wide screen.
        csbParams.setMargins( (int)(activity.getScreenWidth()*0.055),(int)(activity.getScreenWidth()*0.055),0,0);
        callStatusBtn.setLayoutParams(csbParams);
        callStatusBtn.setImageBitmap(bmpContractStatus);
        // Opens nothing directly. It passes editUrl to activity.onLog under the key MOVE_URL and
        // then closes the dialog.
        callStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putString( "MOVE_URL", editUrl );
                activity.onLog( "MemberCardMenuFragment", "move_web_zuttoride", data );

                menuDialog.dismiss();
            }
        });

        popBox.addView(callStatusBtn);

        //　特典確認ボタン
        Bitmap bmpBenefitCheck = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "zuttoride/member_pop_btn_privilege.png" ).getAbsolutePath() );
        if( activity.getImageScale() != 1.0f ){
            bmpBenefitCheck = AppUtils.resizeBitmap( bmpBenefitCheck, bmpBenefitCheck.getWidth()*activity.getImageScale(), bmpBenefitCheck.getHeight()*activity.getImageScale() );
        }

        ImageView benefitCheckBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams bcbParams = new FrameLayout.LayoutParams(bmpBenefitCheck.getWidth(), bmpBenefitCheck.getHeight());
        bcbParams.gravity = Gravity.RIGHT;
        // Mirrors the contract button in the box's top-right corner and passes benefitUrl instead
        // of editUrl.
        bcbParams.setMargins( 0, (int)(activity.getScreenWidth()*0.055), (int)(activity.getScreenWidth()*0.055), 0);
        benefitCheckBtn.setLayoutParams(bcbParams);
        benefitCheckBtn.setImageBitmap(bmpBenefitCheck);
        benefitCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putString( "MOVE_URL", benefitUrl );
                activity.onLog( "MemberCardMenuFragment", "move_web_zuttoride", data );
                menuDialog.dismiss();
            }
        });
        popBox.addView(benefitCheckBtn);

        //　削除ボタン
        Bitmap bmpDeleteBtn = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "zuttoride/member_pop_delete.png" ).getAbsolutePath() );
        if( activity.getImageScale() != 1.0f ){
            bmpDeleteBtn = AppUtils.resizeBitmap( bmpDeleteBtn, bmpDeleteBtn.getWidth()*activity.getImageScale(), bmpDeleteBtn.getHeight()*activity.getImageScale() );
        }

        ImageView deleteBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams dbParams = new FrameLayout.LayoutParams(bmpDeleteBtn.getWidth(), bmpDeleteBtn.getHeight());
        dbParams.gravity = Gravity.CENTER;
        // Centered in the box and pushed down by a top margin of 18% of screen width, placing it
        // below the two upper buttons.
        dbParams.setMargins( 0, (int)(activity.getScreenWidth()*0.18),0,0);
        deleteBtn.setLayoutParams(dbParams);
        deleteBtn.setImageBitmap(bmpDeleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 会員一覧から対象会員を除いた一覧を作成
                String memberArray = AppPreferences.getInstance( getContext() ).getArrayUser();
                String[] memberList = memberArray.split(",");
                StringBuilder str = new StringBuilder();
                for( int i=0; i<memberList.length; i++ ){
                    if( !memberList[i].equals( targetMember ) ){
                        str.append(memberList[i]);
                        str.append(",");
                    }
                }
                // 対象の会員情報を削除
                AppPreferences.getInstance( getContext() ).setZuttorideToken( targetMember, "" );

                // 会員一覧を設定
                if( !str.toString().equals("") && !str.toString().equals(",") ){
                    String memberData = str.substring( 0, str.length() - 1 );
                    AppPreferences.getInstance( getContext() ).setArrayUser( memberData );
                } else {
                    AppPreferences.getInstance( getContext() ).setArrayUser("");
                }

                // members変数内情報を変更
                // 該当の会員情報を除外
                for( MemberInfoList.MemberInfo item : activity.memberCarListFragment.members ){
                    if( !item.getMember().equals( targetMember ) ){
                        filteredItems.add(item);
                    }
                }

                // 一覧を再構築
                activity.memberCarListFragment.members = filteredItems;
                // Redraws the list from the members just assigned, before the dialog closes.
                activity.memberCarListFragment.refreshList();

                menuDialog.dismiss();
            }
        });
        popBox.addView(deleteBtn);

        mFrameMapr.addView(popBox);

        //閉じるボタン
        FrameLayout btnLeftClose = new FrameLayout(getActivity());
        // An invisible square 12% of screen width on a side (129 px on a 1080-wide screen) in the
        // top-left corner; tapping it only closes the dialog.
        FrameLayout.LayoutParams lclose = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.12),(int)(activity.getScreenWidth() * 0.12));
        lclose.gravity = Gravity.LEFT;
        btnLeftClose.setLayoutParams(lclose);
        btnLeftClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });

        mFrameMapr.addView(btnLeftClose);

        FrameLayout btnRightClose = new FrameLayout(getActivity());
        FrameLayout.LayoutParams rclose = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.12),(int)(activity.getScreenWidth() * 0.12));
        rclose.gravity = Gravity.RIGHT;
        btnRightClose.setLayoutParams(rclose);
        btnRightClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // The top-right square also pops the back stack down to the entry named
                // "fragment_top"; flags 0 keeps that entry itself.
                activity.getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
        });

        mFrameMapr.addView(btnRightClose);

        // 閉じるボタン画像の読み込みとリサイズ
        Bitmap bmpClose;
        // The close image comes from a different base path, getUrlCommonCommon, rather than
        // getUrlCommon.
        bmpClose = BitmapFactory.decodeFile( new File(AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommonCommon() + "beacon/pop_close.png" ).getAbsolutePath() );
        if( activity.getImageScale() != 1.0f ){
            bmpClose = AppUtils.resizeBitmap( bmpClose, bmpClose.getWidth()*activity.getImageScale(), bmpClose.getHeight()*activity.getImageScale() );
        }

        ImageButton closeBtn = new ImageButton(getActivity());
        closeBtn.setImageBitmap(bmpClose);//ボタンに画像を設定
        closeBtn.setBackground(null);// 背景削除
        closeBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ) {
                // Closes through the DialogFragment's dismiss first, then dismisses the dialog
                // directly when activity is set.
                dismiss();
                if( activity != null ){
                    menuDialog.dismiss();
                }
            }
        } );
        // 端末の解像度によってレイアウトマージンを調整
        boolean menuKey = ViewConfiguration.get( getContext() ).hasPermanentMenuKey();
        boolean backKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
        // The button's box is 1.2765 times the scaled image, e.g. an 80 px image gives (int)102.12
        // = 102 px. On a 1080-wide screen the default margins come to 496 px top and 54 px right.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( (int)(bmpClose.getWidth()*1.2765), (int)(bmpClose.getHeight()*1.2765) );
        params.gravity = Gravity.RIGHT;
        params.setMargins( 0, (int)(activity.getScreenWidth()*0.46), (int)(activity.getScreenWidth()*0.05), 0 );
        if( activity.getScreenWidth() == 768 || activity.getScreenWidth() == 480 ){
            params.setMargins(0, (int) (activity.getScreenWidth() * 0.41), (int) (activity.getScreenWidth() * 0.05), 0);
        } else if( activity.density == 1440.0f && activity.currentIndex == 640 ){
            params.setMargins(0, (int) (activity.getScreenWidth() * 0.6), (int) (activity.getScreenWidth() * 0.05), 0);
        }
        if( menuKey && backKey && (activity.getScreenWidth() == 540) ){
            params.setMargins( 0, (int)(activity.getScreenWidth()*0.53), (int)(activity.getScreenWidth()*0.05), 0 );
        }
        closeBtn.setLayoutParams( params );

        mFrameMapr.addView( closeBtn );

    }
}
