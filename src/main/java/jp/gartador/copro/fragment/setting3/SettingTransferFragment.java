/*
 * Builds a settings screen that shows the user's number and transfer code, with a button that
 * reports a change-transfer event. onCreateView inflates the layout once and starts a thread whose
 * run posts buildTransferView to the main looper. Tapping the transfer-code box copies its current
 * text to the clipboard. onResume sets the navigation icons and refreshes the code from
 * activity.userInfo, so a changed code appears when the user returns. onDestroy clears the static
 * RootActivityImpl.callQueueDone flag.
 */
package jp.gartador.copro.fragment.setting3;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.RegistrationBox;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;

public class SettingTransferFragment extends AbstractCommonFragment implements Runnable{
    RootActivityImpl activity;

    RelativeLayout rootView;

    DisplayMetrics metrics;

    /**
     * holderBox shows the zero-padded user id and transferBox shows the transfer code; both stay
     * null until the posted buildTransferView runs.
     */
    RegistrationBox holderBox, transferBox;

    Button changeButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SettingTransferFragment";
        activity = (RootActivityImpl) this.getActivity();
        metrics = this.getActivity().getResources().getDisplayMetrics();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Activity が生成された後に実行する処理
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every step below dereferences the activity obtained in onCreate.
        if(activity==null)
            return;
        activity.clearPending();
        activity.callAttempts = 0;
        if(activity.navigationFragment!=null) {
            activity.navigationFragment.setLeftIcon(1);
            activity.navigationFragment.setLeftClickListener(1);
            activity.navigationFragment.setRightIcon(2);
            activity.navigationFragment.setRightClickListener(2);
        }

        if(activity.footerFragment!=null)
            activity.setFooterVisible(false);

        // On the first resume the posted build may not have run yet, so transferBox can still be
        // null; in that case buildTransferView fills in the code itself.
        if(transferBox!=null){
            transferBox.getTextBox().setText(activity.userInfo.getTransferCode());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        // A view can have only one parent, so the retained rootView is detached from its old
        // parent before being returned again, and its content is not built a second time.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        } else {
            // When rootView is null but a saved state exists, nothing is inflated and null is
            // returned.
            if(savedInstanceState==null){
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_settingtransfer, null);
                rootView.setBackgroundColor(Color.rgb(242,240,235));
                Thread th = new Thread(this);
                th.start();
            }
        }
        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is static and shared through RootActivityImpl, so leaving this screen resets it
        // for everyone who reads it.
        RootActivityImpl.callQueueDone = false;
    }

    @Override
    public void run() {
        try{
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            // View construction is posted to the main looper, so it happens on the UI thread after
            // onCreateView has returned.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 buildTransferView();
                             }
                         }
            );
        } catch (Exception e){
        }
    }

    public void buildTransferView(){

        // Appends, in order, a header, an explanation, the number box, the code box, the change
        // button and a caution text to transferView.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.transferView);

        String title = getResources().getString(R.string.transcode_change_title);
        TextView labelHeader = new TextView(getActivity());
        labelHeader.setTypeface(null, Typeface.BOLD);
        labelHeader.setBackgroundColor(Color.rgb(48,35,34));
        labelHeader.setTextColor(Color.WHITE);
        labelHeader.setTextSize(18);
        labelHeader.setGravity(Gravity.CENTER);
        labelHeader.setText(title);

        // The header is 43dp tall, e.g. 86px at density 2.0.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, metrics);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,height);

        labelHeader.setLayoutParams(layoutParams);

        linearLayout.addView(labelHeader);

        TextView labelView;
        int marginTop;
        int marginRight;
        int marginBottom;
        int marginLeft;

        // COMPLEX_UNIT_FRACTION has the same value, 0, as COMPLEX_UNIT_PX, so applyDimension
        // returns these numbers unchanged: 0.02 em of letter spacing and a 1.1 line multiplier.
        float textSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_FRACTION, 0.02f, metrics); // 文字間

        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_FRACTION, 1.1f, metrics); // 行間
        // ラベルを生成する

        String aboutText = getResources().getString(R.string.registration_trans_explain);
        labelView = new TextView(getContext());
        labelView.setTypeface(null, Typeface.BOLD);

        // setLetterSpacing exists only from API 21; older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            labelView.setLetterSpacing(textSpacing); // 文字間
        }
        // Adds no extra pixels and multiplies line height by 1.1.
        labelView.setLineSpacing(0f, lineSpacing); // 行間

        labelView.setTextColor(Color.rgb(95,95,95));
        labelView.setTextSize(12);
        labelView.setText(aboutText);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.topMargin = marginTop;
        labelLayoutParams.leftMargin = marginLeft;
        labelLayoutParams.rightMargin = marginRight;
        labelLayoutParams.bottomMargin = marginBottom;
        labelView.setLayoutParams(labelLayoutParams);
        linearLayout.addView(labelView);

        String codeHint = getResources().getString(R.string.registration_trans_app_holder);

        String codeText = "";
        // A null or empty id leaves the box blank; otherwise the id must be decimal digits within
        // int range for Integer.valueOf.
        if( activity.userInfo.getUserId() != null && activity.userInfo.getUserId().length() > 0){
            int code = Integer.valueOf(activity.userInfo.getUserId()) ;
            // The number is zero-padded to seven digits, e.g. "42" becomes "0000042"; longer
            // numbers are not cut.
            codeText = String.format("%1$07d",code);
        }

        holderBox = new RegistrationBox(getActivity());
        holderBox.addBox(codeHint, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        // The text size is 32 scaled by activity.getEndX() and truncated, e.g. a factor of 1.5
        // gives 48.
        holderBox.getTextBox().setTextSize((int)(32 * activity.getEndX()));

        holderBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        holderBox.getTextBox().setText(codeText);
        linearLayout.addView(holderBox);

        String transferHint = getResources().getString(R.string.registration_trans_trans_holder);
        transferBox = new RegistrationBox(getActivity());
        transferBox.addBox(transferHint, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        transferBox.getTextBox().setTextSize((int)(32 * activity.getEndX()));

        transferBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
        transferBox.getTextBox().setText(activity.userInfo.getTransferCode());
        // The copy reads the box text at tap time, so after onResume refreshes it, the new code is
        // the one copied.
        transferBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipData.Item temp = new ClipData.Item(transferBox.getTextBox().getText());
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The clip carries plain-text MIME type with the label "text_data".
                ClipData clipboardCopy = new ClipData(new ClipDescription("text_data", mimeTypes), temp);
                ClipboardManager clipboard;
                clipboard = (ClipboardManager)getActivity().getSystemService(getActivity().getApplicationContext().CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clipboardCopy);
            }
        });
        linearLayout.addView(transferBox);

        title = getResources().getString(R.string.transcode_change_button);
        changeButton = new Button(getActivity());
        changeButton.setBackgroundResource(R.drawable.transfer_button);
        changeButton.setTextColor(Color.rgb(48,35,34));
        changeButton.setTypeface(null, Typeface.BOLD);
        changeButton.setText(title);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        labelLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // In the vertical LinearLayout this centres the button horizontally.
        labelLayoutParams.gravity= Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        labelLayoutParams.topMargin = marginTop;
        labelLayoutParams.leftMargin = 0;
        labelLayoutParams.bottomMargin = marginBottom;
        changeButton.setLayoutParams(labelLayoutParams);
        linearLayout.addView(changeButton);

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and re-enabled in the same handler, so the block lasts
                // only during the synchronous onLog call.
                Button b = (Button)v;
                b.setClickable(false);
                callback.onLog(tag,"move_changetrans",null);
                b.setClickable(true);
            }
        });

        // The caution text under the button uses the same spacing as the explanation, but in red.
        String caution = getResources().getString(R.string.setting_transfer_explain);
        TextView cautionView = new TextView(getContext());
        cautionView.setTypeface(null, Typeface.BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cautionView.setLetterSpacing(textSpacing); // 文字間
        }
        cautionView.setLineSpacing(0f, lineSpacing); // 行間

        cautionView.setTextColor(Color.rgb(239,59,50));
        cautionView.setTextSize(12);
        cautionView.setText(caution);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        labelLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.topMargin = marginTop;
        labelLayoutParams.leftMargin = marginLeft;
        labelLayoutParams.rightMargin = marginRight;
        labelLayoutParams.bottomMargin = marginBottom;
        cautionView.setLayoutParams(labelLayoutParams);
        linearLayout.addView(cautionView);
    }
}
