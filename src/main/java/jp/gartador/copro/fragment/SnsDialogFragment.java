/*
 * Builds and shows a share dialog whose title, body text and layout are assembled in code on top
 * of an XML layout. onCreate reads the host activity, its resources and the "PAGE_DIALOG"
 * argument. It then prepares a title-less, transparent, fullscreen Dialog, inflates the layout
 * into it and calls buildLayout, so onCreateDialog only returns that prebuilt Dialog. buildLayout
 * decodes the frame and button images from the directory stored in AppPreferences, scales them by
 * the activity's horizontal ratio and places the children with margins multiplied by the product
 * of both ratios. Each button calls the ShareListener and dismisses; getShareText returns what the
 * user has edited, and updatePage re-applies the texts and a tighter layout to the existing views.
 */
package jp.gartador.copro.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class SnsDialogFragment extends DialogFragment {

    /**
     * The host, cast in onCreate; it supplies the screen ratios getEndX and getEndY used for all
     * sizing.
     */
    private RootActivityImpl activity;
    Resources resources;
    private String tag = "SNSDialogFragment";
    /**
     * Selects the title: 0, 1 or 2 pick one of three title strings, and any other value leaves the
     * title empty.
     */
    private int page;
    private EditText editText;
    TextView messageText;
    private FrameLayout frame;
    private ImageView frameImage;
    private TextView titleText;
    TextView footerText;
    ImageButton cancelButton;
    ImageButton sendButton;
    ScrollView scrollView;

    /**
     * Created and filled in onCreate before buildLayout runs, because buildLayout looks up the
     * frame view inside it.
     */
    private Dialog dialog;

    /**
     * Callbacks fired by the send and cancel buttons, each immediately before the dialog dismisses
     * itself.
     */
    public interface ShareListener {
        public void sendShare();

        public void cancelShare();
    }

    /**
     * Must be set through setShareListener before either button is clicked, as the click handlers
     * call it without a check.
     */
    private ShareListener listener = null;

    /**
     * Requires dialog to already hold the inflated layout. Views are added in drawing order, frame
     * image first, so the texts and buttons added later lie on top of it.
     */
    public void buildLayout() {

        FrameLayout.LayoutParams params;

        float endY = this.activity.getEndY(); // 縦幅全体の比率
        float endX = this.activity.getEndX(); // 左右の比率

        float ratio_total = endX * endY; // 両方の比率

        frame = (FrameLayout) dialog.findViewById(R.id.sns_dialog_frame);

        Bitmap original;
        AppPreferences prefs = AppPreferences.getInstance(activity.getApplicationContext());
        String urlCommonRoot = prefs.getUrlCommon();
        // The image is read from local storage under the common directory, so the file has to
        // exist there before the dialog opens.
        original = BitmapFactory.decodeFile(new File(urlCommonRoot + "/introduce/sns_dialog_frame.png").getAbsolutePath());

        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        // Scaling happens only when the horizontal ratio differs from 1; the scaled bitmap's size
        // then drives the frame, text box and scroll view sizes below.
        if (this.activity.getEndX() != 1) {
            original = AppUtils.scaleBitmap(original, originalWidth * endX, originalHeight * endX);
        }

        frameImage = new ImageView(getActivity());
        frameImage.setImageBitmap(original);
        params = new FrameLayout.LayoutParams(original.getWidth(), original.getHeight());
        params.gravity = Gravity.CENTER;
        frameImage.setLayoutParams(params);

        frame.addView(frameImage);

        // タイトル
        titleText = new TextView(getActivity());
        titleText.setTextColor(Color.WHITE);
        // Font sizes are scaled by the horizontal ratio and truncated to whole units, e.g. endX
        // 0.8 gives (int)(17 × 0.8) = 13.
        titleText.setTextSize((int) ((float) 17 * endX));
        titleText.setTypeface(null, Typeface.BOLD);
        switch (page) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins use the product of both ratios; with endX 0.8 and endY 0.9 the ratio is 0.72, so
        // this top margin becomes (int)(19 × 0.72) = 13.
        params.topMargin = (int) (19.0 * ratio_total);
        params.leftMargin = (int) (30.0 * ratio_total);
        titleText.setLayoutParams(params);

        frame.addView(titleText);

        // 本文
        editText = new EditText(getActivity());
        editText.setTextSize((int) ((float) 14 * endX));
        editText.setTextColor(Color.BLACK);

        // setBackground exists only from API level 16, so older devices use the deprecated
        // setBackgroundDrawable; null removes the EditText's default background.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            editText.setBackgroundDrawable(null);
        } else {
            editText.setBackground(null);
        }

        String top_comment = resources.getString(R.string.dialog_introduce_top);
        String center_comment = resources.getString(R.string.dialog_introduce_center);
        String last_comment = resources.getString(R.string.dialog_introduce_last);
        String comment;
        // Two message formats. When the default locale string contains no "ja" and is not exactly
        // "yo", the app name is passed as a format argument into the top string; otherwise it is
        // prepended as plain text. Both then append introduction URL, centre string, user ID and
        // last string in that order; e.g. "en_US" takes the first branch and "ja_JP" the second.
        if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo")) {
            top_comment = resources.getString(R.string.dialog_introduce_top, RootActivityImpl.appConfig.getAppName());
            comment = top_comment + RootActivityImpl.appConfig.getIntroductionUrl() + center_comment + RootActivityImpl.userInfo.getUserId() + last_comment;
        } else {
            comment = RootActivityImpl.appConfig.getAppName() + top_comment + RootActivityImpl.appConfig.getIntroductionUrl() + center_comment + RootActivityImpl.userInfo.getUserId() + last_comment;
        }
        editText.setText(comment);
        editText.setPadding(10, 10, 10, 10);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        // The text box covers 89% of the frame image width and half of its height, so it follows
        // the scaling done above.
        params = new FrameLayout.LayoutParams((int) (original.getWidth() * 0.89), (int) (original.getHeight() * 0.50));
        params.topMargin = (int) (200.0 * ratio_total);
        params.leftMargin = (int) (35.0 * ratio_total);
        editText.setLayoutParams(params);

        frame.addView(editText);

        // メッセージ
        scrollView = new ScrollView(getActivity());
        LinearLayout oLinearLayout = new LinearLayout(getActivity());
        oLinearLayout.setOrientation(LinearLayout.VERTICAL);

        messageText = new TextView(getActivity());
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize((int) ((float) 15 * endX));
        messageText.setGravity(Gravity.TOP);
        // Disabled so the message is display-only and cannot take focus or input.
        messageText.setEnabled(false);
        String message = resources.getString(R.string.dialog_introduce_txt);
        // Under the same locale test, a different message string is used and its literal
        // "(0000000)" is replaced with the user ID in parentheses; otherwise the ID and a closing
        // full-width parenthesis are appended.
        if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo")) {
            message = resources.getString(R.string.facebook_share_mes);
            message = message.replace("(0000000)", "(" + RootActivityImpl.userInfo.getUserId() + "）");
            messageText.setText(message);
        } else {
            message += RootActivityImpl.userInfo.getUserId() + "）";
            messageText.setText(message);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (13 * endX), (int) (65 * ratio_total), 0, 0);
        messageText.setLayoutParams(layoutParams);

        oLinearLayout.addView(messageText);

        footerText = new TextView(getActivity());
        footerText.setTextColor(Color.parseColor("#858585"));
        footerText.setTextSize((int) ((float) 12 * endX));
        footerText.setText(RootActivityImpl.appConfig.getIntroductionUrl());
        footerText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins((int) (10 * endX), (int) (10 * endX), (int) (10 * endX), 0);
        footerText.setLayoutParams(footerParams);

        scrollView.addView(oLinearLayout);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setScrollBarStyle(3);
        // The height is 33.5% of the frame image width, not of its height.
        params = new FrameLayout.LayoutParams((int) (original.getWidth() * 0.89), (int) (original.getWidth() * 0.335));
        params.topMargin = (int) (396.0 * ratio_total);
        params.leftMargin = (int) (30.0 * ratio_total);
        scrollView.setLayoutParams(params);

        // This removes the scroll to touch
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Added in the hidden state; updatePage also sets it to INVISIBLE.
        scrollView.setVisibility(View.INVISIBLE);
        frame.addView(scrollView);
        // キャンセルボタン
        String urlCommonRoot2 = prefs.getUrlCommon();
        // The cancel and send images follow the same decode-and-scale steps as the frame, and
        // their bitmap sizes become the button sizes.
        Bitmap original2 = BitmapFactory.decodeFile(new File(urlCommonRoot2 + "/introduce/btn_share_cancel.png").getAbsolutePath());
        originalWidth = original2.getWidth();
        originalHeight = original2.getHeight();

        if (this.activity.getEndX() != 1) {
            original2 = AppUtils.scaleBitmap(original2, originalWidth * endX, originalHeight * endX);
        }
        cancelButton = new ImageButton(getActivity());
        cancelButton.setImageBitmap(original2);

        if (android.os.Build.VERSION.SDK_INT < 16) {
            cancelButton.setBackgroundDrawable(null);
        } else {
            cancelButton.setBackground(null);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismiss, so it runs while the dialog is still
                // attached.
                listener.cancelShare();
                dismiss();
            }
        });

        params = new FrameLayout.LayoutParams(original2.getWidth(), original2.getHeight());
        params.topMargin = (int) (556.0 * ratio_total);
        params.leftMargin = (int) (30.0 * ratio_total);
        cancelButton.setLayoutParams(params);

        frame.addView(cancelButton);
        // OKボタン
        Bitmap original3;
        String urlCommonRoot3 = prefs.getUrlCommon();
        original3 = BitmapFactory.decodeFile(new File(urlCommonRoot3 + "/introduce/btn_share_send.png").getAbsolutePath());

        originalWidth = original3.getWidth();
        originalHeight = original3.getHeight();
        if (this.activity.getEndX() != 1) {
            original3 = AppUtils.scaleBitmap(original3, originalWidth * endX, originalHeight * endX);
        }
        sendButton = new ImageButton(getActivity());
        sendButton.setImageBitmap(original3);

        if (android.os.Build.VERSION.SDK_INT < 16) {
            sendButton.setBackgroundDrawable(null);
        } else {
            sendButton.setBackground(null);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sendShare();
                dismiss();
            }
        });

        params = new FrameLayout.LayoutParams(original3.getWidth(), original3.getHeight());

        params.topMargin = (int) (556.0 * ratio_total);
        // Both buttons share one top margin and sit side by side; a left margin of 307 units times
        // the combined ratio places send to the right of cancel.
        params.leftMargin = (int) (307.0 * ratio_total);
        sendButton.setLayoutParams(params);

        frame.addView(sendButton);
    }

    /**
     * Requires buildLayout to have run, since it reuses the views it created. The argument only
     * picks the title; the page field keeps its original value. The frame image and body text are
     * reapplied, and the text box and buttons move to smaller offsets (170 instead of 200, 486
     * instead of 556, 287 instead of 307), with padding 5 instead of 10.
     */
    public void updatePage(int page) {
        float endY = this.activity.getEndY(); // 縦幅全体の比率
        float endX = this.activity.getEndX(); // 左右の比率
        float ratio_total = endX * endY; // 両方の比率

        FrameLayout.LayoutParams params;
        switch (page) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }
        // invalidate forces a redraw with the new title.
        titleText.invalidate();
        scrollView.setVisibility(View.INVISIBLE);
        Bitmap original;
        AppPreferences prefs = AppPreferences.getInstance(activity.getApplicationContext());
        String urlCommonRoot = prefs.getUrlCommon();
        original = BitmapFactory.decodeFile(new File(urlCommonRoot + "/introduce/sns_dialog_frame.png").getAbsolutePath());

        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        if (this.activity.getEndX() != 1) {
            original = AppUtils.scaleBitmap(original, originalWidth * endX, originalHeight * endX);
        }

        frameImage.setImageBitmap(original);

        String top_comment = resources.getString(R.string.dialog_introduce_top);
        String center_comment = resources.getString(R.string.dialog_introduce_center);
        String last_comment = resources.getString(R.string.dialog_introduce_last);

        String comment;
        if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("yo")) {
            top_comment = resources.getString(R.string.dialog_introduce_top, RootActivityImpl.appConfig.getAppName());
            comment = top_comment + RootActivityImpl.appConfig.getIntroductionUrl() + center_comment + RootActivityImpl.userInfo.getUserId() + last_comment;
        } else {
            comment = RootActivityImpl.appConfig.getAppName() + top_comment + RootActivityImpl.appConfig.getIntroductionUrl() + center_comment + RootActivityImpl.userInfo.getUserId()
                    + last_comment;
        }
        editText.setText(comment);
        editText.setPadding(5, 5, 5, 5);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        params = new FrameLayout.LayoutParams((int) (original.getWidth() * 0.89), (int) (original.getHeight() * 0.50));
        params.topMargin = (int) (170.0 * ratio_total);
        params.leftMargin = (int) (30.0 * ratio_total);

        editText.setLayoutParams(params);

        String urlCommonRoot2 = prefs.getUrlCommon();
        Bitmap original2 = BitmapFactory.decodeFile(new File(urlCommonRoot2 + "/introduce/btn_share_cancel.png").getAbsolutePath());
        originalWidth = original2.getWidth();
        originalHeight = original2.getHeight();
        if (this.activity.getEndX() != 1) {
            original2 = AppUtils.scaleBitmap(original2, originalWidth * endX, originalHeight * endX);
        }
        // The cancel bitmap is decoded again only to size its layout params; the button keeps the
        // image it was given in buildLayout.
        params = new FrameLayout.LayoutParams(original2.getWidth(), original2.getHeight());
        params.topMargin = (int) (486.0 * ratio_total);
        params.leftMargin = (int) (30.0 * ratio_total);
        cancelButton.setLayoutParams(params);

        // OKボタン
        params = new FrameLayout.LayoutParams(sendButton.getLayoutParams().width, sendButton.getLayoutParams().height);
        // The send button keeps the width and height from its current layout params, so only its
        // margins change.
        params.topMargin = (int) (486.0 * ratio_total);
        params.leftMargin = (int) (287.0 * ratio_total);
        sendButton.setLayoutParams(params);

    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setShareListener(ShareListener l) {
        listener = l;
    }

    public String getShareText() {
        // EditText.getText returns an Editable, cast here to SpannableStringBuilder before
        // converting to a plain String of the user's current edit.
        String text = ((SpannableStringBuilder) editText.getText()).toString();
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Arguments must be set before the fragment is created; a bundle without the "PAGE_DIALOG"
        // key yields 0, the first title.
        page = getArguments().getInt("PAGE_DIALOG");
        // Building the Dialog here rather than in onCreateDialog lets buildLayout fill it during
        // onCreate. Window features must be requested before setContentView, hence the order
        // below. setFlags clears FLAG_LAYOUT_IN_SCREEN, which is in the mask but not in the flags,
        // and sets FLAG_FULLSCREEN.
        dialog = new Dialog(getActivity());
        // 画面タイトルなし
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ウィンドウフラグの設定
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        // layoutの透明化
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // カスタムダイアログ
        dialog.setContentView(R.layout.fragment_sns_dialog);

        // Runs last, once the content view exists, because it looks views up inside the dialog.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the instance built in onCreate, so every call hands back the same Dialog.
        return dialog;
    }

}
