/*
 * Hosts a Facebook login button and, once a session exists, a share dialog whose text is posted to
 * the user's feed through the Graph API. onCreate initialises the SDK and its CallbackManager, and
 * opens the share dialog at once when an access token is already present. onCreateView inflates
 * the layout and starts a short background wait, after which the login button is wired on the main
 * thread. A successful login opens the same dialog, whose send and cancel actions come back
 * through sendShare and cancelShare. onActivityResult forwards login results to the
 * CallbackManager so that the login callback can fire.
 */
package jp.gartador.copro.network.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.fragment.SnsDialogFragment;

public class FacebookFragment extends AbstractCommonFragment implements Runnable, SnsDialogFragment.ShareListener {

    LoginButton loginButton;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    Resources resources;
    RootActivityImpl rootActivity;

    /**
     * Kept across calls so a later login reuses the same dialog instance rather than building a
     * new one; it is also where sendShare reads the text to post.
     */
    private SnsDialogFragment recoverDialog = null;
    private String shareMessage = "";

    RelativeLayout layout;

    public FacebookFragment() {
    }

    /**
     * Called on the main thread from run once the view exists; it needs both layout and
     * rootActivity to be set, so it cannot run before onCreate and onCreateView.
     */
    private void setupLoginButton() {
        loginButton = (LoginButton) layout.findViewById(R.id.login_button);
        loginButton.setReadPermissions("email,publish_actions");
        loginButton.setFragment(this);
        // getApplicationInfo throws NameNotFoundException instead of returning null when the
        // package is absent, so in that case the catch is taken and the button keeps its default
        // login behaviour.
        try {
            // アプリがインストールされている場合、アプリと連携する
            ApplicationInfo applicationInfo = rootActivity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo != null) {
                loginButton.setLoginBehavior(LoginBehavior.KATANA_ONLY);
            } else {
                loginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // なにもしない
        }

        // Registering on the shared callbackManager is what lets a login result forwarded from
        // onActivityResult reach onLoginResult.
        registerLoginCallback(loginButton);
    }

    private void showRecoverDialog() {
        // The first call creates the dialog; later calls reuse it and switch it to page 2 before
        // showing it again.
        if (recoverDialog == null) {
            recoverDialog = new SnsDialogFragment();
            recoverDialog.setShareListener(this);
        } else {
            recoverDialog.updatePage(2);
        }
        // Not cancelable, so the user leaves it only through its own actions, which call back into
        // sendShare or cancelShare.
        recoverDialog.setCancelable(false);
        recoverDialog.setShareListener(this);
        Bundle params = new Bundle();
        params.putInt("PAGE_DIALOG", 2);
        recoverDialog.setArguments(params);
        recoverDialog.show(getActivity().getSupportFragmentManager(), "recover");
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Cancel and error are ignored, so only a successful login moves the flow on to the share
     * dialog.
     */
    protected void registerLoginCallback(LoginButton loginButton) {
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }

            protected void onLoginResult(LoginResult loginResult) {
                showRecoverDialog();
            }

        });
    }

    /**
     * errorFlag picks only the title resource; either way the OK button clears the activity's
     * introduceFragment and reports "move_introduce" through the inherited callback.
     */
    public void showMessageDialog(String message, boolean errorFlag) {
        int titleId;

        if (!errorFlag) {
            titleId = R.string.dialog_confirm_title;
        } else {
            titleId = R.string.dialog_error_title;
        }

        String title  = getActivity().getResources().getString(titleId);

        new AlertDialog.Builder(getActivity()).
                setTitle(title).
                setMessage(message).
                setCancelable(false).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rootActivity.introduceFragment = null;
                        callback.onLog(tag, "move_introduce", -1);
                    }
                }).show();
    }

    /**
     * The null check means a second onCreate on the same instance keeps the existing
     * CallbackManager and does not initialise the SDK again.
     */
    protected void initFacebookSdk() {
        if (callbackManager == null) {
            FacebookSdk.sdkInitialize(getActivity());
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Reads the text from recoverDialog, so it relies on showRecoverDialog having created and
     * shown the dialog first.
     */
    @Override
    public void sendShare() {
        shareMessage = recoverDialog.getShareText();

        Bundle params = new Bundle();
        params.putString("message", shareMessage);

        // The POST runs asynchronously with the current token; the callback shows the Graph error
        // message when the response carries one, otherwise the success string, and both dialogs
        // end the flow the same way.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            showMessageDialog(response.getError().getErrorMessage(), true);
                            return;
                        }
                        String message = getResources().getString(R.string.sns_share_success);
                        showMessageDialog(message, false);
                    }
                }
        ).executeAsync();
    }

    /**
     * Same exit as the OK button in showMessageDialog, except that the log call passes null
     * instead of -1.
     */
    @Override
    public void cancelShare() {
        rootActivity.introduceFragment = null;
        callback.onLog(tag, "move_introduce", null);
    }

    /**
     * callbackManager is created in onCreate, so it is already set when a login activity returns
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tag = "FacebookFragment";

        initFacebookSdk();

        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        rootActivity.showLoading(true);

        shareDialog = new ShareDialog(this);

        // With a token already present, the login step is skipped and the share dialog opens
        // directly.
        if(AccessToken.getCurrentAccessToken() != null) {
            showRecoverDialog();
        }

        rootActivity.showLoading(false);
    }

    /**
     * The inflated layout is kept in a field and returned again on later calls, so the inflation
     * and the login button setup happen only once.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout != null) {
            // A view can have only one parent, so the retained layout is detached from its old
            // container before it is handed back to be attached again.
            ViewGroup parent = (ViewGroup)layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        } else {
            // When restoring from saved state with no retained layout, nothing is inflated and the
            // method returns a null view.
            if (savedInstanceState == null) {
                layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.button_login_layout, null);
                layout.setBackgroundColor(Color.WHITE);

                // The fragment itself is the Runnable; see run for what happens on this thread.
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        return layout;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (rootActivity != null) {
            rootActivity.clearPending();

            rootActivity.callAttempts = 6;

            /*
             * フッタ/ナビゲーションの更新
             */
            if (rootActivity.navigationFragment != null) {
                // A non-negative leftNavigation or rightNavigation selects a configured button for
                // slot 0 or 1, and a negative one falls back to the fixed left or right icon.
                if (leftNavigation >= 0) {
                    rootActivity.navigationFragment.setNavIcon(leftNavigation, 0);
                    rootActivity.navigationFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    rootActivity.navigationFragment.setLeftIcon(0);
                    rootActivity.navigationFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    rootActivity.navigationFragment.setNavIcon(rightNavigation, 1);
                    rootActivity.navigationFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    rootActivity.navigationFragment.setRightIcon(2);
                    rootActivity.navigationFragment.setRightClickListener(2);
                }
            }

            if (rootActivity.footerFragment != null) {
                rootActivity.showFooterMessage("FRIENDS,", (NavigationButton) null);
                rootActivity.setFooterVisible(true);
            }
        }
    }

    /**
     * Sleeps 400 ms off the main thread, then posts the login button setup and the loading cleanup
     * to the main looper, because views may only be touched there. If the sleep is interrupted,
     * the exception is swallowed and the button is never set up.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupLoginButton();
                    rootActivity.showLoading(false);
                    rootActivity.clearPending();
                }
            });
        } catch(Exception ex) {
        }
    }
}
