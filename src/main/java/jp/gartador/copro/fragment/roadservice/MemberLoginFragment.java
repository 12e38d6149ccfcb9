/*
 * Builds a login screen for a mobile number and user name, shown after a short delay and handed
 * off through the fragment callback when both values pass local checks. onCreate turns on the
 * activity's loading indicator, and onCreateView inflates the root layout and starts a background
 * thread running run(). That thread sleeps, then posts buildLoginView to the main thread, which
 * adds images, inputs and notice text to the inflated frame and then clears the loading indicator.
 * onResume sets the navigation icons from the ICON_MENU argument. The submit button either shows
 * an error dialog or sends "zuttoride_login" with the trimmed inputs in a Bundle.
 */
package jp.gartador.copro.fragment.roadservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
 * 会員ログイン画面.
 */
public class MemberLoginFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener {

    /**
     * Host activity cast once in onCreate; used for loading state, navigation, scale values,
     * dialogs and the member list.
     */
    RootActivityImpl activity;
    /**
     * Copied from the ICON_MENU argument; it picks which left icon and left click listener
     * onResume installs.
     */
    boolean iconMenu = false;
    /**
     * Created in onCreateView with this fragment as its listener, so results arrive at onResult.
     */
    PalletImageManager networkClient;
    /**
     * Inflated root view; onDestroy sets it to null, and the delayed UI task checks for null
     * before building into it.
     */
    RelativeLayout contentView;
    /**
     * Taken in onCreate and used later for colors and dialog message strings.
     */
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag is also the sender name passed to callback.onMessage when the form is
        // submitted.
        tag = "MemberLoginFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // Bundle.getBoolean returns false when the key is absent, so a missing argument selects
        // the non-menu icon set.
        iconMenu = getArguments().getBoolean("ICON_MENU");

        // Stays on until the posted task in run() calls showLoading(false) after the view is
        // built.
        activity.showLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Thread th;

        // Only a fresh creation inflates and schedules the build; with saved state the method
        // returns the contentView field as it currently is.
        if (savedInstanceState == null) {
            //レイアウトの生成
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zuttoride_member_login, null);
            // White background for the whole screen; the panel added later is also white.
            contentView.setBackgroundColor(Color.rgb(255, 255, 255));

            networkClient = new PalletImageManager(getActivity());

            // Registers this fragment so image results come to onResult, which does nothing with
            // them.
            networkClient.setListener(this);

            // The thread only waits and then posts work to the main thread; no views are touched
            // off the UI thread.
            th = new Thread(this);
            th.start();

        }

        return contentView;
    }

    /**
     * 画像受信時のコールバック（処理なし）.
     */
    @Override
    public void onResult(Bitmap bitmap, String imageId) {

    }

    /**
     * ビューの破棄.
     */
    @Override
    public void onDestroy() {
        if (contentView != null) {
            // Detaching children first and then nulling the field makes a delayed build that fires
            // after destruction skip buildLoginView.
            contentView.removeAllViews();
            contentView = null;
        }
        super.onDestroy();
    }

    /**
     * 各種フラグメントのデータをセット.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Called on every resume, before the navigation icons are set.
            activity.clearPending();

            if (activity.navigationFragment != null) {
                // Icon and listener slot 0 go with the ICON_MENU case, slot 1 with the ordinary
                // case; each branch sets both so icon and action stay paired.
                if (iconMenu) {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }
                else {
                    activity.navigationFragment.setLeftIcon(1);
                    activity.navigationFragment.setLeftClickListener(1);
                }
                // The right side always gets slot 2, whichever left slot was chosen.
                activity.navigationFragment.setRightIcon(2);
                activity.navigationFragment.setRightClickListener(2);

            }

            if (activity.footerFragment != null) {
                // The footer is made visible only when a footer fragment exists on the activity.
                activity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // 最低でも0.5秒以上は空ける.
        try {
            // 700 ms delay before the layout is built; an interrupt during the sleep is caught
            // below and nothing is posted.
            Thread.sleep(700);
            // Views can only be changed on the main thread, so the build is posted to a Handler on
            // the main Looper.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // contentView is null here if onDestroy ran during the delay; in that case no
                    // build is attempted.
                    if (contentView != null) {
                        buildLoginView();
                    }
                    // Clears the indicator turned on in onCreate, after the build has been
                    // attempted.
                    activity.showLoading(false);

                    if (activity != null && activity.navigationFragment != null) {
                    // The header is shown only when a navigation fragment exists.
                    activity.setHeaderVisible(true);

                    }

                }
            });
        } catch (Exception e) {
            // Any exception from the sleep or the post is only printed; the screen is then not
            // built by this path.
            e.printStackTrace();
        }
    }

    // 会員ログイン画面のレイアウト構築
    public void buildLoginView() {
        FrameLayout panel;
        FrameLayout.LayoutParams panelParams;
        TextView bodyTv;
        TextView titleTv;
        FrameLayout.LayoutParams bodyTvParams;
        FrameLayout.LayoutParams titleTvParams;
        ScrollView scrollView;
        LinearLayout zuttorideLoginFrame;
        ImageView bar;
        FrameLayout.LayoutParams barParams;
        Bitmap bar_bit;

        activity.getEndY();
        activity.getEndX();

        // Both views come from the inflated layout, so this method needs contentView to be
        // non-null.
        scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);

        zuttorideLoginFrame = (LinearLayout) scrollView.findViewById(R.id.zuttoride_login_frame);
        FrameLayout.LayoutParams zuttorideFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The container spans the full width and grows with its content, which lets the scroll
        // view scroll the added panel.
        zuttorideLoginFrame.setLayoutParams(zuttorideFrameParams);


        // Asset paths are formed by appending a relative name to the stored common prefix with no
        // separator added, so the prefix supplies any trailing slash.
        String loginFilename = "zuttoride/member_login-box.png";
        File loginBox = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + loginFilename);
        String barFilename = "zuttoride/member_bar.png";
        File bar_bit_fl = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + barFilename);
        bar_bit = BitmapFactory.decodeFile(bar_bit_fl.getAbsolutePath());

        // Each image is scaled by getEndX in both directions unless the factor is exactly 1; a
        // factor of 1.5 turns a 600 by 80 bitmap into 900 by 120.
        if (activity.getEndX() != 1) {
            bar_bit = AppUtils.scaleBitmap(bar_bit, (bar_bit.getWidth() * activity.getEndX()), (bar_bit.getHeight() * activity.getEndX()));
        }
        bar = new ImageView(getActivity());
        bar.setImageBitmap(bar_bit);
        // Width is the getDensity value cast to int, height is the scaled bitmap height; with
        // getDensity at 1000 the bar is 1000 pixels wide.
        barParams = new FrameLayout.LayoutParams(
                (int) activity.getDensity(), bar_bit.getHeight());
        barParams.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setLayoutParams(barParams);
        zuttorideLoginFrame.addView(bar);

        // Children of this FrameLayout overlap, so their vertical order comes only from top
        // margins, each a fraction of getDensity.
        panel = new FrameLayout(getActivity());
        panel.setBackgroundColor(Color.rgb(255, 255, 255));
        panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        panel.setLayoutParams(panelParams);

        titleTv = new TextView(getActivity());
        titleTv.setText(R.string.title_zuttoride_login);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleTv.setTextColor(Color.rgb(57, 57, 57));
        titleTvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTvParams.gravity = Gravity.CENTER_HORIZONTAL;
        // With getDensity at 1000 the title sits 30 pixels down and the body text below it at 80.
        titleTvParams.topMargin = (int) (0.03 * activity.getDensity());
        titleTv.setLayoutParams(titleTvParams);
        panel.addView(titleTv);

        bodyTv = new TextView(getActivity());
        bodyTv.setText(R.string.body_zuttoride_login);
        bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        bodyTv.setTextColor(Color.rgb(57, 57, 57));
        bodyTvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bodyTvParams.gravity = Gravity.CENTER_HORIZONTAL;
        bodyTvParams.topMargin = (int) (0.08 * activity.getDensity());
        bodyTv.setLayoutParams(bodyTvParams);
        panel.addView(bodyTv);


        ////////////////////////////////////////////////////----ログイン入力フレーム----/////////////////////////////////////////////////////////
        FrameLayout formLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams formLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The form block starts at 0.15 of getDensity; the offsets of its own children are
        // measured from this point.
        formLayoutParams.topMargin = (int) (0.15 * activity.getDensity());
        formLayout.setLayoutParams(formLayoutParams);

        // The same login box file is decoded again later to size the notice frame, so both blocks
        // share its scaled width.
        Bitmap loginBit = BitmapFactory.decodeFile(loginBox.getAbsolutePath());

        if (activity.getEndX() != 1) {
            loginBit = AppUtils.scaleBitmap(loginBit, (loginBit.getWidth() * activity.getEndX()), (loginBit.getHeight() * activity.getEndX()));
        }
        ImageView loginBox_b = new ImageView(getActivity());
        loginBox_b.setImageBitmap(loginBit);
        // Like the bar, the box width comes from getDensity while its height follows the scaled
        // image.
        FrameLayout.LayoutParams loginParams = new FrameLayout.LayoutParams(
                (int) activity.getDensity(), loginBit.getHeight());
        loginParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBox_b.setLayoutParams(loginParams);
        formLayout.addView(loginBox_b);

        String loginInputFilename = "zuttoride/member_login-input.png";
		// The input background image uses the getUrlCommonCommon prefix, unlike the other images
		// here, which use getUrlCommon.
		File loginFileInput = new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + loginInputFilename);
		Bitmap inputBit = BitmapFactory.decodeFile(loginFileInput.getAbsolutePath());
		if(activity.getEndX() != 1) {
			inputBit = AppUtils.scaleBitmap(inputBit, (inputBit.getWidth()*activity.getEndX()), (inputBit.getHeight()*activity.getEndX()));
		}
		// One drawable instance is used as the background of both input frames.
		final BitmapDrawable drawable = new BitmapDrawable(getResources(),inputBit);

        //携帯番号枠
        final FrameLayout mailLayout = new FrameLayout(getActivity());
        // The frame is sized to the scaled input image, so the text field inside fills exactly the
        // image area.
        mailLayout.setBackground(drawable);
        FrameLayout.LayoutParams mailLayoutParams = new FrameLayout.LayoutParams(
                inputBit.getWidth(),inputBit.getHeight());
        // Inside the form, the mobile field sits at 0.14 and the name field at 0.3 of getDensity,
        // keeping them from overlapping.
        mailLayoutParams.topMargin = (int) (0.14 * activity.getDensity());
        mailLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mailLayout.setLayoutParams(mailLayoutParams);

        //携帯番号入力テキスト
        final EditText inputMail = new EditText(getActivity());
        // 文字の大きさを指定する
        inputMail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // ヒント表示を指定する
        inputMail.setHint(R.string.mobile_member_login);
        // Text starts at the left and is centred vertically within the image-sized frame.
        inputMail.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        inputMail.setHintTextColor(Color.rgb(151, 151, 151));

        // 背景色を指定する
        inputMail.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));

        // 行数を指定する
        inputMail.setMaxLines(1);

        // The field fills its frame; the small top margin and a left margin of 0.04 of getDensity
        // keep text off the image edge.
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        inputParams.gravity = Gravity.CENTER_VERTICAL;
        inputParams.topMargin = (int) (0.005 * activity.getDensity());
        inputParams.leftMargin = (int) (0.04 * activity.getDensity());

        inputMail.setLayoutParams(inputParams);

        // Enter handling: hide the soft keyboard and set the field's text again from its current
        // string.
        inputMail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled; key-up and all other keys return false
                // and keep their default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // getText is cast to SpannableStringBuilder; setting the text from its
                        // plain string gives the same characters without attached spans.
                        SpannableStringBuilder sb = (SpannableStringBuilder) inputMail.getText();
                        String message = sb.toString();
                        inputMail.setText(message);

                        // Returning true consumes this key-down, so the EditText does not apply
                        // its own Enter handling to it.
                        return true;
                    }
                }
                return false;
            }
        });

        // Field goes into its image frame, and the frame into the form, so it is drawn over the
        // login box image.
        mailLayout.addView(inputMail);
        formLayout.addView(mailLayout);

        //ユーザー名枠
        final FrameLayout userLayout = new FrameLayout(getActivity());
        // Shares the drawable with the mobile frame; both frames therefore have the same size.
        userLayout.setBackground(drawable);
        FrameLayout.LayoutParams userLayoutParams = new FrameLayout.LayoutParams(
                inputBit.getWidth(),inputBit.getHeight());
        userLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        userLayoutParams.topMargin = (int) (0.3 * activity.getDensity());
        userLayout.setLayoutParams(userLayoutParams);

        //ユーザー名入力テキスト
        final EditText inputUserName = new EditText(getActivity());

        inputUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        inputUserName.setHint(R.string.user_name_login);
        inputUserName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        inputUserName.setHintTextColor(Color.rgb(151, 151, 151));

        // 背景色を指定する
        inputUserName.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));
        // 行数を指定する
        inputUserName.setMaxLines(1);

        // 登録済みの番号にトークンがあればユーザー名を固定表示する
        String userNameText = "";
        // getArrayUser is split on commas into stored mobile numbers, and each is checked for a
        // saved token.
        String[] zuttorideMobileNumbers = AppPreferences.getInstance(getContext()).getArrayUser().split(",");
        for (int i=0; i < zuttorideMobileNumbers.length; i++) {
            // Once one number yields a non-empty token, later numbers are skipped; with "a,b"
            // where only b has a token, the loop ends holding b's token.
            if (userNameText.equals("")) {
                userNameText = AppPreferences.getInstance(getContext()).getZuttorideToken(zuttorideMobileNumbers[i]);
            }
        }
        // With any stored token the name is fixed: the field is disabled, cannot take focus and
        // shows the first member's name in black.
        if (!userNameText.equals("")){
            inputUserName.setEnabled(false);
            inputUserName.setFocusable(false);
            // Uses the first entry of the activity's card member list, not a name tied to the
            // number whose token was found.
            inputUserName.setText(activity.cardList.members.get(0).getName());
            inputUserName.setTextColor(Color.BLACK);
        }

        FrameLayout.LayoutParams userInputParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        userInputParams.gravity = Gravity.CENTER_VERTICAL;
        userInputParams.topMargin = (int) (0.005 * activity.getDensity());
        userInputParams.leftMargin = (int) (0.04 * activity.getDensity());

        inputUserName.setLayoutParams(userInputParams);

        // Same Enter handling as the mobile field, applied to the name field.
        inputUserName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        SpannableStringBuilder sb = (SpannableStringBuilder) inputUserName.getText();
                        String message = sb.toString();
                        inputUserName.setText(message);
                        return true;
                    }
                }
                return false;
            }
        });
        userLayout.addView(inputUserName);
        formLayout.addView(userLayout);


//注意事項
        String noticeInputFilename = "zuttoride/member_login-inputnote.png";
        // The note image is placed at 0.47 of getDensity, below the name field and above the
        // button.
        File noticeInput = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + noticeInputFilename);
        Bitmap noticeInputInputBit = BitmapFactory.decodeFile(noticeInput.getAbsolutePath());

        // Scaled by the same getEndX rule as the other images before it is shown.
        if(activity.getEndX()!=1)
            noticeInputInputBit = AppUtils.scaleBitmap(noticeInputInputBit, (noticeInputInputBit.getWidth()*activity.getEndX()), (noticeInputInputBit.getHeight()*activity.getEndX()));
        ImageView notice_b = new ImageView(getActivity());
        FrameLayout.LayoutParams noticeLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        noticeLayoutParams.topMargin = (int) (0.47 * activity.getDensity());
        // Unlike the centred items, the note is placed by a left margin of 0.11 of getDensity.
        noticeLayoutParams.leftMargin = (int) (0.11 * activity.getDensity());
        notice_b.setLayoutParams(noticeLayoutParams);
        notice_b.setImageBitmap(noticeInputInputBit);

        formLayout.addView(notice_b);

        String loginBtnFname = "zuttoride/member_login-btn.png";
        File buttonOriginal = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + loginBtnFname);
        // The button is a clickable ImageView, scaled like the other images and centred at 0.53 of
        // getDensity.
        Bitmap buttonScale = BitmapFactory.decodeFile(buttonOriginal.getAbsolutePath());
        if (activity.getEndX() != 1) {
            buttonScale = AppUtils.scaleBitmap(buttonScale, (buttonScale.getWidth() * activity.getEndX()), (buttonScale.getHeight() * activity.getEndX()));
        }
        ImageView sendButtonImg = new ImageView(getActivity());
        sendButtonImg.setImageBitmap(buttonScale);
        FrameLayout.LayoutParams sendButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sendButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        sendButtonParams.topMargin = (int) (0.53 * activity.getDensity());
        sendButtonImg.setLayoutParams(sendButtonParams);
        sendButtonImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both inputs are trimmed before checks, so a value of only spaces counts as
                // empty.
                String mail = inputMail.getText().toString();
                mail = mail.trim();
                String userName = inputUserName.getText().toString();
                userName = userName.trim();
                Bundle bundle = new Bundle();
                // The Bundle holds the trimmed values under USER_NAME and USER_MOBILE but is sent
                // only in the last branch.
                bundle.putString("USER_NAME", userName);
                bundle.putString("USER_MOBILE", mail);
                // prevScreen on the activity gets the trimmed mobile value on every click, before
                // validation and even when an error dialog follows.
                activity.prevScreen = inputMail.getText().toString().trim();
                // Looks up a saved token for the entered number; a non-empty result is treated as
                // an existing registration.
                String zuttorideToken = AppPreferences.getInstance(getContext()).getZuttorideToken(mail);

                // Order matters: empty input is reported first, then a number that already has a
                // token, and only otherwise is the login message sent.
                if (userName.equals("") || mail.trim().equals("")) {

                    String messageNull = resources.getString(R.string.dialog_not_input_zuttoride);
                    activity.showErrorDialog(messageNull);
                } else if (!zuttorideToken.equals("")) {

                    // Reached when both fields are filled but the number already has a token.
                    String msg = resources.getString(R.string.dialog_member_duplicate);

                    activity.showErrorDialog(msg);
                } else {

                    // Passes the tag, the "zuttoride_login" key and the Bundle to the callback for
                    // the next step.
                    callback.onMessage(tag, "zuttoride_login", bundle);
                }

            }
        });
        formLayout.addView(sendButtonImg);
        // The form, with its image, inputs, note and button, is added to the panel after all its
        // children.
        panel.addView(formLayout);
        /////////////////////////////////----ログイン入力フレーム----///////////////////////////////////////////
        FrameLayout noticeFrame = new FrameLayout(getActivity());

        // Second decode of the login box, used only to read its scaled width for the notice and
        // border frames.
        Bitmap boxBit = BitmapFactory.decodeFile(loginBox.getAbsolutePath());

        if(activity.getEndX()!=1){
            boxBit = AppUtils.scaleBitmap(boxBit, boxBit.getWidth()*activity.getEndX(), boxBit.getHeight()*activity.getEndX());
        }

        // The notice block is as wide as the scaled login box and as tall as its content.
        FrameLayout.LayoutParams noticeFrameParams = new FrameLayout.LayoutParams(
                boxBit.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        noticeFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Starts at 0.95 of getDensity, below the button, with a bottom margin of 0.1 so the
        // scroll view can reach past it.
        noticeFrameParams.topMargin = (int) (0.95 * activity.getDensity());
        noticeFrameParams.bottomMargin = (int) (0.1 * activity.getDensity());
        noticeFrame.setLayoutParams(noticeFrameParams);

        TextView loginTerms_1 = new TextView(getActivity());
        loginTerms_1.setText(R.string.notice_login_1);
        loginTerms_1.setTextColor(Color.rgb(57, 57, 57));
        loginTerms_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams loginTermsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loginTerms_1.setLayoutParams(loginTermsParams);
        noticeFrame.addView(loginTerms_1);

        TextView loginTerms_2 = new TextView(getActivity());
        loginTerms_2.setText(R.string.notice_login_2);
        loginTerms_2.setTextColor(Color.rgb(57, 57, 57));
        loginTerms_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams loginTerms_2Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The second notice line sits 0.05 of getDensity below the first inside the notice frame.
        loginTerms_2Params.topMargin = (int) (0.05 * activity.getDensity());
        loginTerms_2.setLayoutParams(loginTerms_2Params);
        noticeFrame.addView(loginTerms_2);

        FrameLayout borderFrame = new FrameLayout(getActivity());
        borderFrame.setBackgroundColor(Color.rgb(229, 242, 255));
        FrameLayout.LayoutParams borderFrameParams = new FrameLayout.LayoutParams(
                boxBit.getWidth(), (int) (0.25 * activity.getDensity()));
        // Placed at 0.115 of getDensity inside the notice frame, below both notice lines.
        borderFrameParams.topMargin = (int) (0.115 * activity.getDensity());
        borderFrameParams.bottomMargin = (int) (0.05 * activity.getDensity());
        borderFrame.setLayoutParams(borderFrameParams);

        //URLリンクテキスト
        TextView securityWebsite_1 = new TextView(getActivity());
        // Four link texts are stacked inside the border box at 0.03, 0.08, 0.13 and 0.18 of
        // getDensity, all with the same left margin.
        securityWebsite_1.setText(R.string.url_link_web_1);
        securityWebsite_1.setTextColor(Color.rgb(0, 90, 177));
        securityWebsite_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams securityWebsite_1Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        securityWebsite_1Params.topMargin = (int) (0.03 * activity.getDensity());
        securityWebsite_1Params.leftMargin = (int) (0.03 * activity.getDensity());
        securityWebsite_1.setLayoutParams(securityWebsite_1Params);
        borderFrame.addView(securityWebsite_1);

        //URLリンクテキスト
        TextView securityWebsite_2 = new TextView(getActivity());
        securityWebsite_2.setText(R.string.url_link_web_2);
        securityWebsite_2.setTextColor(Color.rgb(0, 90, 177));
        securityWebsite_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams securityWebsite_2Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        securityWebsite_2Params.topMargin = (int) (0.08 * activity.getDensity());
        securityWebsite_2Params.leftMargin = (int) (0.03 * activity.getDensity());
        securityWebsite_2.setLayoutParams(securityWebsite_2Params);
        borderFrame.addView(securityWebsite_2);

        //URLリンクテキスト
        TextView securityWebsite_3 = new TextView(getActivity());
        securityWebsite_3.setText(R.string.url_link_web_3);
        securityWebsite_3.setTextColor(Color.rgb(0, 90, 177));
        securityWebsite_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams securityWebsite_3Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With getDensity at 1000 this line sits 130 pixels down inside a 250 pixel box.
        securityWebsite_3Params.topMargin = (int) (0.13 * activity.getDensity());
        securityWebsite_3Params.leftMargin = (int) (0.03 * activity.getDensity());
        securityWebsite_3.setLayoutParams(securityWebsite_3Params);
        borderFrame.addView(securityWebsite_3);

        //URLリンクテキスト
        TextView securityWebsite_4 = new TextView(getActivity());
        securityWebsite_4.setText(R.string.url_link_web_4);
        securityWebsite_4.setTextColor(Color.rgb(0, 90, 177));
        securityWebsite_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams securityWebsite_4Params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The last link starts at 0.18 of getDensity, leaving 0.07 of the box height for its text.
        securityWebsite_4Params.topMargin = (int) (0.18 * activity.getDensity());
        securityWebsite_4Params.leftMargin = (int) (0.03 * activity.getDensity());
        securityWebsite_4.setLayoutParams(securityWebsite_4Params);
        borderFrame.addView(securityWebsite_4);


        // The border box is nested in the notice frame, so its offsets add to the notice frame's
        // 0.95 top margin.
        noticeFrame.addView(borderFrame);
        panel.addView(noticeFrame);

        // The finished panel becomes the only child added here after the bar, completing the
        // scrollable login content.
        zuttorideLoginFrame.addView(panel);
    }

}
