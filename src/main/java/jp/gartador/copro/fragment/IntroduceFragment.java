/*
 * Builds an introduction screen from image files stored under a base path, with a picture, LINE,
 * Twitter and Facebook share buttons, and a caption, all placed at fixed offsets multiplied by the
 * host activity's scale factors. onCreateView inflates the layout, sets a background bitmap and
 * starts a thread on this fragment. run waits 400 ms and then posts buildIntroduceView and the
 * loading and header updates to the main looper. A button click records the network in selectedSns
 * through showRecoverDialog, and the dialog calls back sendShare or cancelShare. sendShare reads
 * the text from the dialog and dispatches to a LINE intent, the Twitter helper or a Graph API
 * post, while clickLocked blocks further clicks until one of these paths clears it.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.network.social.TwitterShareHelper;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * The fragment itself is the Runnable run by the background thread started in onCreateView, and it
 * listens both to the share dialog and to the Twitter helper.
 */
public class IntroduceFragment extends AbstractCommonFragment
        implements Runnable , SnsDialogFragment.ShareListener, TwitterShareHelper.Listener {

    RootActivityImpl rootActivity;
    Resources resources;
    RelativeLayout rootLayout;

    /**
     * Captured once in onCreate. The Facebook button opens the share dialog only when this is
     * non-null; otherwise it logs "move_facebook" through callback.
     */
    AccessToken accessToken ;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * A new helper is created on every shareToTwitter call. submitTwitterPin uses whichever helper
     * was created last, so it must follow shareToTwitter.
     */
    TwitterShareHelper twitterClient = null;
    /**
     * One dialog instance is created lazily and reused for every click, and sendShare reads the
     * text typed into it.
     */
    private SnsDialogFragment recoverDialog = null;

    private String shareText = "";
    private String campaignCode = "";
    /**
     * Holds "LINE", "TW" or "FB", is set by showRecoverDialog and is read by sendShare to choose
     * the share path.
     */
    private String selectedSns = "";

    /**
     * Set when a share flow starts and cleared by the dialog close buttons, cancelShare,
     * onComplete, onAuthError, shareToLine and shareToFacebook, so that a second click is ignored
     * while a flow is open.
     */
    public boolean clickLocked = false;

    //カスタムダイアログ
    private void showRecoverDialog(int page){
        // Page 0 selects LINE, 1 selects Twitter and 2 selects Facebook. Any other page leaves
        // selectedSns as the previous click set it.
        switch (page){
            case 0:
                selectedSns = "LINE";
                break;
            case 1:
                selectedSns = "TW";
                break;
            case 2:
                selectedSns = "FB";
                break;
            default:

                break;
        }

        // The first call creates the dialog. Later calls move the existing dialog to the new page
        // before its arguments are replaced below.
        if(recoverDialog == null){
            recoverDialog = new SnsDialogFragment();
            recoverDialog.setShareListener(this);
        }else{
            recoverDialog.updatePage(page);
        }
        recoverDialog.setCancelable(false);
        recoverDialog.setShareListener(this);
        Bundle arg = new Bundle();
        arg.putInt("PAGE_DIALOG", page);
        recoverDialog.setArguments(arg);

        // Shown on the activity's support fragment manager under the tag "recover".
        recoverDialog.show(getActivity().getSupportFragmentManager(), "recover");
    }

    private void buildIntroduceView(){

        // onDestroy sets rootLayout to null, so a post that arrives after the view is gone returns
        // here without building anything.
        if (rootLayout == null) {
            return;
        }
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout introduceFrame = (FrameLayout)scrollView.findViewById(R.id.introduce_frame);

        // Each image path is this stored base path plus a relative file name.
        String basePath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon();
        String path;
        Bitmap bmp;

		path = basePath + "/introduce/recommended_pic.png";
        bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());

        // Scaling happens only when the horizontal factor is not 1, and both sides use getEndX.
        // For example, a factor of 2 turns a 320x100 image into 640x200.
        if(rootActivity.getEndX() != 1){
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() *  rootActivity.getEndX(), bmp.getHeight() * rootActivity.getEndX());
        }
        // Margins use the product of both factors. With endX 1.5 and endY 1.2, scale is 1.8, so
        // the LINE button's top margin below is (int)(430 * 1.8) = 774 px.
        float scale =  rootActivity.getEndX() *  rootActivity.getEndY();

        // おすすめ画像
        ImageView recommendedImageView = new ImageView(getActivity());
        recommendedImageView.setImageBitmap(bmp);
            // The view is sized to the scaled bitmap, so the layout matches the image pixels.
            FrameLayout.LayoutParams recommendedParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            recommendedParams.gravity = Gravity.TOP;
            recommendedImageView.setLayoutParams(recommendedParams);
        introduceFrame.addView(recommendedImageView);

        // LINEボタン
		path = basePath + "introduce/introduce_sns_line.png";
		bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        if(rootActivity.getEndX() != 1){
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() *  rootActivity.getEndX(), bmp.getHeight() * rootActivity.getEndX());
        }
        ImageButton lineButton = new ImageButton(getActivity());
        lineButton.setImageBitmap(bmp);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        // Passing null removes the default button frame so that only the image shows.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            lineButton.setBackgroundDrawable(null);
        }else{
            lineButton.setBackground(null);
        }
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the click while another share flow holds the lock.
                if (clickLocked == true){return;}
                clickLocked = true;
                // When no LINE launcher entry is found, an alert is shown instead. It cannot be
                // cancelled, so its close button is the only way to release the lock.
                if(!isLineInstalled()){
                    String message = resources.getString(R.string.dialog_confirm_title);
                    String err = resources.getString(R.string.dialog_install_line);
                    String close = resources.getString(R.string.dialog_button_close);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    AlertDialog baseDialog = dialog.setTitle(message).setMessage(err)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clickLocked = false;
                                }
                            }).show();
                    baseDialog.setCancelable(false);
                 }else{
                    showRecoverDialog(0);
                    rootActivity.trackScreen(getActivity().getString(R.string.ga_line));
                }
            }
        });
        // Here bmp is the LINE button's scaled bitmap. The button sits 430 and 12 unscaled units
        // from the top and left.
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        lineParams.gravity = Gravity.TOP;
        lineParams.topMargin = (int) (430.0 * scale);
        lineParams.leftMargin = (int) (12.0 * scale);
        lineButton.setLayoutParams(lineParams);
        introduceFrame.addView(lineButton);

        // Twitterボタン
		path = basePath + "introduce/introduce_sns_twitter.png";
		bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        if(rootActivity.getEndX() != 1){
            bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() *  rootActivity.getEndX(), bmp.getHeight() *  rootActivity.getEndX());
        }
        ImageButton twitterButton = new ImageButton(getActivity());
        twitterButton.setImageBitmap(bmp);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            twitterButton.setBackgroundDrawable(null);
        }else{
            twitterButton.setBackground(null);
        }

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twitter has no install check; it always takes the lock and opens page 1.
                if (clickLocked == true){return;}
                clickLocked = true;

                showRecoverDialog(1);
                //Twitterボタン
                rootActivity.trackScreen(getActivity().getString(R.string.ga_twitter));

            }
        });
        FrameLayout.LayoutParams twitterParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        twitterParams.gravity = Gravity.TOP;
        twitterParams.topMargin = (int) ( 607.0 * scale) ;
        twitterParams.leftMargin = (int) (12.0 * scale);
        twitterButton.setLayoutParams(twitterParams);
        introduceFrame.addView(twitterButton);

        // Facebookボタン
		path = basePath + "introduce/introduce_sns_facebook.png";
		bmp = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        if(rootActivity.getEndX() != 1){
            bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() *  rootActivity.getEndX(), bmp.getHeight() *  rootActivity.getEndX());
        }

        ImageButton facebookButton = new ImageButton(getActivity());
        facebookButton.setImageBitmap(bmp);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            facebookButton.setBackgroundDrawable(null);
        }else{
            facebookButton.setBackground(null);
        }

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tracking runs before the token check, so it is recorded whether or not the
                // dialog opens. The lock is taken only when a token exists.
                if (clickLocked == true){return;}
                rootActivity.trackScreen(getActivity().getString(R.string.ga_facebook));

            if ( accessToken != null){
                    clickLocked = true;
                    showRecoverDialog(2);
                }
                else{
				// Without a token no lock is taken, and the event goes to the superclass callback
				// under this fragment's tag.
				callback.onLog(tag, "move_facebook", null);
                }
            }
        });

        FrameLayout.LayoutParams facebookParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        facebookParams.gravity = Gravity.TOP;
        facebookParams.topMargin = (int) (784.0 * scale);
        facebookParams.leftMargin = (int) (12.0 * scale);
        facebookButton.setLayoutParams(facebookParams);
        introduceFrame.addView(facebookButton);

        // 説明文
        TextView exp = new TextView(getActivity());
        // The text size follows the horizontal factor, for example 10 * 1.5 = 15.
        exp.setTextSize(10* rootActivity.getEndX());
        exp.setTextColor(Color.DKGRAY);
        exp.setGravity(Gravity.LEFT);
        exp.setPadding( (int) (30.0*scale),0, (int) (30.0*scale),0 );
        exp.setText(resources.getString(R.string.introduce_expline));
        // At this point bmp is the Facebook button's bitmap, so the caption's height equals that
        // button's height.
        FrameLayout.LayoutParams expParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
        expParams.gravity = Gravity.TOP;
        expParams.topMargin = (int) (954.0 * scale) ;
        exp.setLayoutParams(expParams);
        introduceFrame.addView(exp);
    }

    // LINEインストールされているか確認
    private boolean isLineInstalled(){

        // Lists the launcher activities and matches on the label returned by loadLabel against
        // either string. The loop stops at the first match and returns false for an empty or null
        // list.
        boolean installed = false;

        PackageManager manager = getActivity().getPackageManager();
        // ランチャーに表示されるアプリを検索
        Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = manager.queryIntentActivities(mainIntent, 0);
        if(pkgAppsList != null){
            for(ResolveInfo info : pkgAppsList){
         		if(info.loadLabel(manager).toString().equals("jp.naver.line.android") ||
                        info.loadLabel(manager).toString().equals("LINE")){
                     installed = true;
                     break;
                }
            }
         }

        return installed;
    }
    // twitter投稿
    private void shareToTwitter(){

        twitterClient = new TwitterShareHelper(getActivity(), shareText);
        twitterClient.setListener(this);

        String appVendor = AppConfig.getInstance().getPrefKey();
        // Tokens are stored in a preferences file named prefKey + "_" + appId, so each app id
        // keeps its own credentials.
        String twitter_pref_filename = appVendor + "_" + rootActivity.appId;
        SharedPreferences settings = getActivity().getSharedPreferences(twitter_pref_filename, 0);
        String w_token = settings.getString("OAUTH_TOKEN", null);
        String w_secret = settings.getString("OAUTH_TOKEN_SECRET", null);

        // If the token or the secret is missing, the OAuth request-token step starts. The helper
        // then calls onAuthorizeUrl, and the user's PIN comes back through submitTwitterPin.
        if (w_token == null || w_secret == null) {
            //認証取得

            twitterClient.requestRequestToken();

        } else {
            //２回目以降または認証済み状態
            if (shareText.length() > 140) {
                String message = resources.getString(R.string.dialog_confirm_title);
                String err = resources.getString(R.string.twitter_share_error) + "\n"
                        + resources.getString(R.string.number_of_characters) + ":"
                        + String.valueOf(shareText.length());
                String close = resources.getString(R.string.dialog_button_close);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                AlertDialog baseDialog = dialog.setTitle(message)
                        .setMessage(err)
                        .setPositiveButton(close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which_button) {
                                clickLocked = false;
                                dialog.cancel();
                            }
                        }).show();
                baseDialog.setCancelable(false);
            } else {
                // The lock stays set until the helper calls onComplete or onAuthError.
                twitterClient.postStatus();
            }
        }
    }

    private void shareToLine(){
        // Clears the selection and the lock before leaving the app, because no callback returns
        // from LINE.
        selectedSns = null;
        clickLocked = false;
        Intent intent =new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("line://msg/text/" + Uri.encode(shareText)));

        startActivity(intent);
    }

    // Share Dialog------------------------------------------------

    @Override
    public void onAuthError() {
        clickLocked = false;

    }

    /**
     * Posts shareText as the "message" field to /me/feed with the SDK's current token. The result
     * dialog is shown from the asynchronous callback.
     */
    public void shareToFacebook() {
        Bundle params = new Bundle();
        params.putString("message", shareText);
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // On failure the SDK's error message is shown with the error title, and
                        // the success text is skipped.
                        if (response.getError() != null) {
                            showMessageDialog(response.getError().getErrorMessage(), true);
                            return;
                        }
                        //成功ダイアログ
                        String msg = getResources().getString(R.string.sns_share_success);
                        showMessageDialog(msg, false);
                    }
                }
        );
        request.executeAsync();
        // The lock is cleared right after the request is queued, without waiting for the response.
        clickLocked = false;

    }

    private void showMessageDialog(String message, boolean error) {
        String title = null;
        // false selects the confirm title and true selects the error title. The dialog cannot be
        // cancelled, so OK is the only way to close it.
        if (error == false) {
            title = getActivity().getResources().getString(R.string.dialog_confirm_title);
        } else {
            title = getActivity().getResources().getString(R.string.dialog_error_title);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).show();

    }

    /**
     * Sets the PIN as the OAuth verifier and then exchanges it for an access token. twitterClient
     * must already exist from shareToTwitter.
     */
    public void submitTwitterPin(String pin) {
        //認証用PIN受け取り
        twitterClient.setVerifier(pin);
        // AccessToken取得
        twitterClient.requestAccessToken();
    }


    // ここからTwitterListenerの実装(固定的な実装)
    @Override
    public void onComplete() {
        clickLocked = false;
    }
    @Override
    public void onAuthorizeUrl(String url) {
        // Passes the authorization URL to the superclass callback for display.
        callback.onAlert(url);
    }

    //-----ShareListener
    @Override
    public void sendShare() {
        // Reads the text from the dialog, then dispatches on the recorded network. Any other value
        // only releases the lock.
        shareText = recoverDialog.getShareText();
        if (selectedSns.equals("TW")) {
            shareToTwitter();
        }else if (selectedSns.equals("LINE")) {
            shareToLine();
        }else if (selectedSns.equals("FB")) {
            shareToFacebook();
        }else{
            clickLocked = false;
        }
    }

    @Override
    public void cancelShare() {
        clickLocked = false;
    }


    //-----FacebookSdk
    protected void initFacebookSdk()  {
        // The SDK is initialised here, before onCreate builds the ShareDialog, and callbackManager
        // is created for onActivityResult.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so that Facebook SDK flows can finish. This relies on
        // callbackManager having been created in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //-----Life Cycle----
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "IntroduceFragment";
        initFacebookSdk();

        // The fragment must be hosted by RootActivityImpl, or this cast fails.
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        campaignCode = rootActivity.pageTitle;

        // The loading indicator stays visible until the delayed post in run hides it.
        rootActivity.showLoading(true);

        shareDialog = new ShareDialog(this);
        // The token is kept only if a current one exists at creation time.
        if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
            accessToken = AccessToken.getCurrentAccessToken();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // When saved state is present, nothing is inflated and the current rootLayout field is
        // returned unchanged.
        if( savedInstanceState == null ){
            // 背景
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);

            // The background uses a separate base path from the introduce images.
            String bgpath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png";
            Bitmap bg_bmp = BitmapFactory.decodeFile(new File(bgpath).getAbsolutePath());


            BitmapDrawable drawable = new BitmapDrawable(getResources(), bg_bmp);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                rootLayout.setBackgroundDrawable(drawable);
            }else{
                rootLayout.setBackground(drawable);
            }

            // The view is returned at once, and its contents are filled in later by run.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy(){
        // Removing the children and setting the field to null makes a later buildIntroduceView
        // call return early.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(rootActivity == null){
            return;
        }
        // On every resume, pending work is cleared and callAttempts is reset to 6.
        rootActivity.clearPending();
        rootActivity.callAttempts = 6;
        if(rootActivity.navigationFragment != null){

            // leftNavigation and rightNavigation come from the superclass. A value of 0 or more
            // selects that navigation icon, and a negative value selects the fixed icons 0 and 2.
            if(leftNavigation >= 0){
                rootActivity.navigationFragment.setNavIcon(leftNavigation,0);
                rootActivity.navigationFragment.setNavClickListener(leftNavigation,0);
            }else {
                rootActivity.navigationFragment.setLeftIcon(0);
                rootActivity.navigationFragment.setLeftClickListener(0);
            }
            if(rightNavigation >= 0){
                rootActivity.navigationFragment.setNavIcon(rightNavigation,1);
                rootActivity.navigationFragment.setNavClickListener(rightNavigation,1);
            }else {
                rootActivity.navigationFragment.setRightIcon(2);
                rootActivity.navigationFragment.setRightClickListener(2);
            }
        }

        if(rootActivity.footerFragment != null){
            // The footer shows "FRIENDS," with no button attached.
            rootActivity.showFooterMessage("FRIENDS,",(NavigationButton)null);
            rootActivity.setFooterVisible( true );

        }
    }

    @Override
    public void run(){
        // If the sleep is interrupted or anything in this block throws, the exception is ignored
        // and no post is made.
        try {

            // 少し待ってからメインスレッドで画面を構築する
            Thread.sleep(400);
            // Views must be created on the main thread, so building is posted to the main looper
            // instead of run on this thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildIntroduceView();
                    // Loading is hidden and the screen is tracked only after the views have been
                    // added.
                    rootActivity.showLoading( false );
                    rootActivity.trackScreen(rootActivity.getString(R.string. ga_introduce));

                    // The header is shown only when the activity has a navigation fragment.
                    if(rootActivity != null) {
                        if (rootActivity.navigationFragment!= null) {
                            rootActivity.setHeaderVisible(true);
                        }
                    }
                }
            });
        }catch(Exception e){}
    }
}
