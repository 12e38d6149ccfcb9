/*
 * Builds the registration start screen: a welcome image followed by up to three tappable rows,
 * which either report a navigation event through callback.onLog or open an invite-code dialog.
 * onCreate reads two string resources to decide whether the transfer and invite rows appear.
 * onCreateView inflates the layout once and starts a thread whose run only posts buildButtons to
 * the main looper, so the rows are added on the UI thread after the empty view has been returned.
 * A tap disables every row until onPause or the dialog's cancel button calls enableButtons.
 * onResume resets the activity's call state and sets the navigation icons.
 */
package jp.gartador.copro.fragment.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class RegistrationTopFragment extends AbstractCommonFragment implements Runnable{

    /**
     * Cast from getActivity in onCreate and reused by every callback; onResume skips its work when
     * this is null.
     */
    RootActivityImpl activity;

    RelativeLayout rootView;

    DisplayMetrics metrics;

    /**
     * The register row is always built, while the transfer and invite rows stay null when their
     * flags are off, which is why enableButtons and the click handler null-check them.
     */
    ActionButton registerButton,transferButton,introduceButton;
    /**
     * Holds the EditText of the most recently opened invite dialog; the dialog's send button reads
     * it back from here.
     */
    EditText inputField;

    /**
     * Both flags default to shown and are cleared only when the matching resource string is
     * exactly "0"; any other value keeps the row.
     */
    boolean transferVisible = true;
    boolean introduceVisible = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RegistrationTopFragment";
        activity = (RootActivityImpl) this.getActivity();
        metrics = this.getActivity().getResources().getDisplayMetrics();
        if(getActivity().getResources().getString(R.string.transfer_visible).equals("0"))
            transferVisible = false;
        if(getActivity().getResources().getString(R.string.introduce_visible).equals("0"))
            introduceVisible = false;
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
        // onResume can run without an activity reference from onCreate, and every step below
        // dereferences it.
        if(activity==null)
            return;
        activity.backgrounded = false;
        activity.clearPending();
        activity.callAttempts = 0;
        if(activity.navigationFragment!=null) {
            // The defaults are left 3 and right 4; when hasCachedData is true, the left icon and
            // listener are overwritten with 1 and 5, so the override has to come after the
            // defaults.
            activity.navigationFragment.setLeftIcon(3);
            activity.navigationFragment.setLeftClickListener(3);
            activity.navigationFragment.setRightIcon(4);
            activity.navigationFragment.setRightClickListener(4);
            if(activity.hasCachedData){
                activity.navigationFragment.setLeftIcon(1);
                activity.navigationFragment.setLeftClickListener(5);
            }
        }
        if(activity.footerFragment!=null)
            activity.setFooterVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created and no build
        // thread starts.
        if (container == null) {
            return null;
        }

        // rootView survives view recreation, and a view can have only one parent, so it is
        // detached from the old one before being returned again; in this case the buttons are not
        // rebuilt.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        } else {
            // If rootView is null but a saved state exists, nothing is inflated and the method
            // returns null.
            if(savedInstanceState==null){
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration_top, null);
                rootView.setBackgroundColor(Color.rgb(242,240,235));
                // The thread itself does no work off the UI thread; it only posts buildButtons to
                // the main looper.
                Thread th = new Thread(this);
                th.start();
            }
        }
        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Rows disabled by a tap become clickable again once the screen leaves the foreground, so
        // returning to it does not leave them dead.
        enableButtons();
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
    }

    public void enableButtons(){
        if(registerButton!=null)
            registerButton.setClickable(true);
        if(transferButton!=null)
            transferButton.setClickable(true);
        if(introduceButton!=null)
            introduceButton.setClickable(true);
    }

    /**
     * A card-style row with a bold red main label, a smaller grey sub label and an arrow icon
     * centred on the right; setLabels adds new children on every call, so it should be called once
     * per row.
     */
    public class ActionButton extends FrameLayout{

        public ActionButton(Context context) {
            super(context);
        }

        public void setLabels(String main, String sub){
            setBackgroundResource(R.drawable.favorite_table_bg);

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView labelMain = new TextView(getContext());
            labelMain.setTypeface(null, Typeface.BOLD);
            labelMain.setTextColor(Color.rgb(239,59,50));
            labelMain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            labelMain.setText(main);
            linearLayout.addView(labelMain);

            TextView labelSub = new TextView(getContext());
            labelSub.setTypeface(null, Typeface.BOLD);
            labelSub.setTextColor(Color.rgb(121,121,121));
            labelSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            labelSub.setText(sub);
            linearLayout.addView(labelSub);

            // dp values become pixels using the display density, e.g. 10dp at density 2.0 gives
            // 20px; the cast truncates any fraction.
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, metrics);
            int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  5, metrics);
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, metrics);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            layoutParams.topMargin = marginTop;
            layoutParams.leftMargin = marginLeft;
            layoutParams.bottomMargin = marginBottom;

            linearLayout.setLayoutParams(layoutParams);

            addView(linearLayout);

            // The icon is decoded from a file path built as the preference prefix plus
            // "shop/infoIcon_arrow.png"; if decoding fails, decodeFile returns null and the
            // ImageView shows nothing.
            String iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            Bitmap iconBitmap = BitmapFactory.decodeFile(new File(iconImagePath + "shop/infoIcon_arrow.png").getAbsolutePath());
            ImageView iconView = new ImageView(getActivity());
            iconView.setImageBitmap(iconBitmap);

            //アイコンを右端に表示.
            int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

            FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            iconLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
            iconLayoutParams.rightMargin = marginRight;

            iconView.setLayoutParams(iconLayoutParams);

            addView(iconView);
        }

        /**
         * which selects the action: 0 for register, 1 for transfer, 2 for the invite dialog; any
         * other value still disables the rows but does nothing else.
         */
        public void setAction(int which){
            final int w = which;

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is disabled first so that a second tap cannot start another
                    // action; registerButton needs no null check because buildButtons always
                    // creates it before any row can be tapped.
                    registerButton.setClickable(false);
                    if(transferButton!=null)
                        transferButton.setClickable(false);
                    if(introduceButton!=null)
                        introduceButton.setClickable(false);

                    switch(w){
                        case 0:
                            callback.onLog(tag,"move_registration", null);
                            break;
                        case 1:
                            callback.onLog(tag,"move_transfer",null);
                            break;
                        case 2:
                            showIntroduceDialog();
                            break;
                    }
                }
            });
        }

        /**
         * Shows a modal dialog that asks for an invite code, and sends the code or restores the
         * rows depending on the button pressed.
         */
        private void showIntroduceDialog(){
            inputField = new EditText(getActivity());
            // Numeric keyboard only, but the value is later read as text, so leading zeros are
            // kept.
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            String title = getContext().getResources().getString(R.string.dialog_introduce_title);
            String yesButtonText = getContext().getResources().getString(R.string.dialog_button_send);
            String noButtonText = getContext().getResources().getString(R.string.dialog_button_cancel);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(inputField)
                    .setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only cancel re-enables the rows; after send they stay disabled until
                            // onPause.
                            enableButtons();
                        }
                    })
                    .setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The text read through AppUtils.readText is sent under the key
                            // "INVITE" with the message name "member_regist".
                            String invite_code = AppUtils.readText(inputField);
                            Bundle data = new Bundle();
                            data.putString("INVITE",invite_code);
                            sendMessageWithData(tag,"member_regist",data);
                        }
                    })
                    .show();
            // Once the dialog is not cancelable, back and outside touches cannot dismiss it, so
            // the only ways out are the two buttons, and one of them always handles the disabled
            // rows.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void run() {
        try{
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The fragment may have been detached by the time the posted task
                                 // runs; building views then would fail on getActivity and
                                 // getResources.
                                 if(getActivity() == null)
                                     return;
                                 buildButtons();
                                 activity.showLoading(false);
                                 activity.trackScreen(getActivity().getString(R.string.ga_top));
                                 // The header is shown only when a navigation fragment exists.
                                 if(activity != null && activity.navigationFragment != null) {
                                     activity.setHeaderVisible(true);
                                 }
                             }
                         }
            );
        } catch (Exception e){
        }
    }

    /**
     * Adds the logo and then the rows to registrationView in display order: register, then
     * transfer, then invite.
     */
    private void buildButtons(){
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.registrationView);

        // This 30dp margin sits above and below the logo and above the register row.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        //ロゴ画像を画像より読み込む
        String logoImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
        // The welcome image is loaded from the same preference path prefix, with
        // "install/install_welcome.png" appended.
        Bitmap logoBitmap = BitmapFactory.decodeFile(new File(logoImagePath + "install/install_welcome.png").getAbsolutePath());
        ImageView logoView = new ImageView(getActivity());
        logoView.setImageBitmap(logoBitmap);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = marginTop;
        logoView.setLayoutParams(layoutParams);
        linearLayout.addView(logoView);

        String mainLabel = getResources().getString(R.string.registration_register_btn_main);
        String subLabel = getResources().getString(R.string.registration_register_btn_sub);
        registerButton = new ActionButton(getActivity());
        registerButton.setAction(0);
        registerButton.setLabels(mainLabel,subLabel);

        // 10dp spacing is used between the later rows; the last row also gets it as a bottom
        // margin.
        int smallMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = marginTop;

        registerButton.setLayoutParams(layoutParams);
        linearLayout.addView(registerButton);

        if(transferVisible){
            mainLabel = getResources().getString(R.string.registration_transfer_btn_main);
            subLabel = getResources().getString(R.string.registration_transfer_btn_sub);
            transferButton = new ActionButton(getActivity());
            transferButton.setAction(1);
            transferButton.setLabels(mainLabel,subLabel);
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = smallMarginTop;
            transferButton.setLayoutParams(layoutParams);
            linearLayout.addView(transferButton);
        }

        if(introduceVisible) {
            mainLabel = getResources().getString(R.string.registration_introduce_btn_main);
            subLabel = getResources().getString(R.string.registration_introduce_btn_sub);
            introduceButton = new ActionButton(getActivity());
            introduceButton.setAction(2);
            introduceButton.setLabels(mainLabel, subLabel);
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = smallMarginTop;
            layoutParams.bottomMargin = smallMarginTop;
            introduceButton.setLayoutParams(layoutParams);
            linearLayout.addView(introduceButton);
        }
    }
}
