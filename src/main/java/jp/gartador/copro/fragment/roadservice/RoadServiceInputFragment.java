/*
 * Builds a road-service entry screen with a name field, a phone field and image buttons, and picks
 * the buttons by whether any stored user has a saved token. onCreate shows the activity's loading
 * indicator, onCreateView inflates the root layout and starts a background thread on this
 * Runnable, and run waits 400 ms before posting buildLayout to the main thread and hiding the
 * loader. onResume sets hasSavedInfo from the stored user tokens, and buildLayout reads that flag
 * to lock the name field and choose the button set. onDestroy clears rootView, so a build that is
 * still pending skips its work.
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
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.network.image.PalletImageManager;

/**
 * The fragment is its own Runnable, so the delayed layout build in run executes on the thread
 * started in onCreateView and then switches to the main thread.
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements Runnable,PalletImageManager.ResultListener {

    /**
     * Cached in onCreate and used by every later step, including the click handlers that log
     * events and show dialogs.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Set only when onCreateView runs with no saved state, and nulled in onDestroy; the posted
     * build in run checks it for null before touching any view.
     */
    RelativeLayout rootView;
    PalletImageManager requestManager;
    EditText usernameInput;
    /**
     * Public and created fresh by each buildLayout call, so it stays null until the delayed build
     * has run.
     */
    public EditText telInput;
    /**
     * When true, buildLayout fills and disables the name field and shows the call, caution and
     * return images instead of the request and call buttons.
     */
    public boolean hasSavedInfo = false;




    /**
     * Results from requestManager are ignored; every image on this screen is decoded from local
     * files in buildLayout.
     */
    @Override
    public void onResult(Bitmap bitmap, String url) {}


    /**
     * Turns the loading indicator on here; the posted block in run turns it off after the layout
     * is built.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RoadServiceInputFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.showLoading(true);
    }

    /**
     * Only a first creation with no saved state inflates a view and starts the build thread; with
     * saved state, the current rootView field is returned as it is.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_input, null);
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            requestManager = new PalletImageManager(getActivity());
            requestManager.setListener(this);

            // The thread runs run() on this fragment, which only sleeps and then posts, so no view
            // is touched off the main thread.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void run() {
        try {
            // The 400 ms delay gives the lifecycle time to reach onResume first, so hasSavedInfo
            // normally holds its computed value when buildLayout reads it.
            Thread.sleep(400);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // rootView is null once onDestroy has run, so a fragment destroyed during the
                    // delay skips the build but still clears the loader below.
                    if (rootView != null) {
                        buildLayout();
                    }
                    activity.showLoading(false);
                    if(activity != null && activity.navigationFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the main thread from run. It appends one banner, a white input panel and a
     * vertical column of image buttons to the scroll view's inner layout. activity.getDensity()
     * gives both the row width and the base for every margin; with a value of 1000 the panel is
     * 540 tall, the title sits 50 down and the two fields sit 170 and 330 down. Each image must
     * decode from its file, because a null bitmap fails at its first getWidth or getHeight call.
     */
    public void buildLayout() {

        activity.getEndY();
        activity.getEndX();


        ScrollView scrollViewFrame = (ScrollView)rootView.findViewById(R.id.scrollView1);
        LinearLayout innerLayout = scrollViewFrame.findViewById(R.id.road_service_input_frame);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        innerLayout.setLayoutParams(frameParams);

        AppPreferences mPref = AppPreferences.getInstance(getContext());
        String sep = File.separator;
        // Image paths are built from the common URL in preferences plus a fixed folder and file
        // name, joined with the platform file separator.
        String location = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_bar.png";

        File file = new File(location);
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        // getEndX() acts as a uniform scale factor; at 1.5 a 200x40 image is requested at 300x60,
        // and at exactly 1.0 the bitmap is used unscaled.
        float scale = activity.getEndX();
        if(scale != 1.0){
            bm = AppUtils.scaleBitmap(bm, bm.getWidth() * scale, bm.getHeight() * scale);
        }
        ImageView img = new ImageView(getActivity());
        img.setImageBitmap(bm);
        // Row width comes from getDensity() while the height follows the scaled bitmap, so the
        // image is centred in a row that may be wider than it.
        FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams((int)activity.getDensity(), bm.getHeight());
        imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        img.setLayoutParams(imgLayoutParams);

        innerLayout.addView(img);


        FrameLayout inputLayout = new FrameLayout(getActivity());
        inputLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        // The inner cast truncates the density before the 0.54 factor is applied, and the outer
        // cast truncates the product, for example 1000.7 gives 1000 and then 540.
        FrameLayout.LayoutParams inputLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((int)activity.getDensity() * 0.54));
        //ロードサービス入力下部のレイアウト
        inputLayout.setLayoutParams(inputLayoutParams);
        TextView title = new TextView(getActivity());
        title.setText(R.string.road_title_service_input);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        title.setTextColor(Color.rgb(0, 90, 177));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2,-2);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = (int) (activity.getDensity() * 0.05);
        title.setLayoutParams(titleParams);
        inputLayout.addView(title);

        // Unlike the other images, this background comes from getUrlCommonCommon.
        String location2 = mPref.getUrlCommonCommon() + "zuttoride" + sep + "roadservice_input.png";

        File file2 = new File(location2);
        Bitmap bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
        scale = activity.getEndX();
        if(scale != 1.0){
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        // This one drawable is set as the background of both field frames below, so the name and
        // phone boxes share the same image and size.
        BitmapDrawable inputBg = new BitmapDrawable(getResources(), bitmap);

        FrameLayout inputInner = new FrameLayout(getActivity());
        inputInner.setBackground(inputBg);

        // The frame takes the scaled background's pixel size, and the EditText inside fills it.
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        inputParams.gravity = Gravity.CENTER_HORIZONTAL;
        inputParams.topMargin = (int) (activity.getDensity() * 0.17);
        inputInner.setLayoutParams(inputParams);

        usernameInput = new EditText(getActivity());
        usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        usernameInput.setHint(R.string.road_service_username);
        usernameInput.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        usernameInput.setHintTextColor(Color.rgb(151,151,151));
        usernameInput.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));
        usernameInput.setMaxLines(1);
        // With saved info the name cannot be edited and shows the first card member's name, so
        // cardList.members must hold at least one entry here.
        if(hasSavedInfo){
            usernameInput.setEnabled(false);
            usernameInput.setFocusable(false);
            String user = RootActivityImpl.cardList.members.get(0).getName();
            usernameInput.setText(user);
            usernameInput.setTextColor(Color.BLACK);
        }
        // On the Enter key-down event the listener hides the soft keyboard, puts the field's own
        // text back into it and consumes the event, so no newline is inserted. Other keys and
        // key-up events pass through.
        usernameInput.setOnKeyListener(
                new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if( event.getAction() == KeyEvent.ACTION_DOWN ){
                            switch( keyCode ){
                                case KeyEvent.KEYCODE_ENTER:
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    SpannableStringBuilder etext = (SpannableStringBuilder) usernameInput.getText();
                                    String str = usernameInput.getText().toString();
                                    usernameInput.setText(str);
                                    return true;
                            }
                        }
                        return false;
                    }
                });

        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The small top margin and the left inset are fractions of getDensity(); with 1000 they
        // are 5 and 40 pixels.
        textLayoutParams.topMargin = (int) (activity.getDensity() * 0.005);
        textLayoutParams.leftMargin = (int) (activity.getDensity() * 0.04);
        usernameInput.setLayoutParams(textLayoutParams);

        inputInner.addView(usernameInput);



        inputLayout.addView(inputInner);


        FrameLayout inputInner2 = new FrameLayout(getActivity());
        inputInner2.setBackground(inputBg);

        FrameLayout.LayoutParams inputParams2 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        inputParams2.gravity = Gravity.CENTER_HORIZONTAL;
        // The 0.33 offset, against 0.17 for the name frame, places the phone field below the name
        // field inside the 0.54-tall panel.
        inputParams2.topMargin = (int) (activity.getDensity() * 0.33);
        inputInner2.setLayoutParams(inputParams2);

        telInput = new EditText(getActivity());
        telInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        telInput.setHint(R.string.road_service_tel);
        telInput.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        telInput.setHintTextColor(Color.rgb(151,151,151));
        telInput.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));
        telInput.setMaxLines(1);

        // Same Enter handling as the name field, applied to the phone field.
        telInput.setOnKeyListener(
                new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if( event.getAction() == KeyEvent.ACTION_DOWN ){
                            switch( keyCode ){
                                case KeyEvent.KEYCODE_ENTER:
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    SpannableStringBuilder etext = (SpannableStringBuilder) telInput.getText();
                                    String str = telInput.getText().toString();
                                    telInput.setText(str);
                                    return true;
                            }
                        }
                        return false;
                    }
                });



        FrameLayout.LayoutParams textLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textLayoutParams2.gravity = Gravity.CENTER_VERTICAL;
        textLayoutParams2.topMargin = (int) (activity.getDensity() * 0.005);
        textLayoutParams2.leftMargin = (int) (activity.getDensity() * 0.04);
        telInput.setLayoutParams(textLayoutParams2);

        inputInner2.addView(telInput);

        inputLayout.addView(inputInner2);

        innerLayout.addView(inputLayout);


        // Every button image below is stacked in this vertical column, which is added after the
        // input panel.
        LinearLayout inputButtonLayout = new LinearLayout(getActivity());
        inputButtonLayout.setOrientation(LinearLayout.VERTICAL);
        inputButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //ここにボタンを追加
        if(!hasSavedInfo){

            String location3 = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_login_btn_request.png";
            File file3 = new File(location3);
            Bitmap bitmapZuttorideButton = BitmapFactory.decodeFile(file3.getAbsolutePath());

            scale = activity.getEndX();
            if(scale != 1.0){
                bitmapZuttorideButton = AppUtils.scaleBitmap(bitmapZuttorideButton, bitmapZuttorideButton.getWidth() * scale, bitmapZuttorideButton.getHeight() * scale);
            }

            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(bitmapZuttorideButton);
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int)activity.getDensity(), bitmapZuttorideButton.getHeight());
            imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            imageViewParams.topMargin = (int) (activity.getDensity() * 0.05);
            image.setLayoutParams(imageViewParams);
            image.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    // Sets edit mode on the activity before logging the move, with ICON_MENU set
                    // to false in the bundle.
                    activity.isEditMode = true;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ICON_MENU", false);
                    activity.onLog(tag, "move_zuttoride_member_login", bundle);
                }
            });

            inputButtonLayout.addView(image);



        //ここにボタンを追加
            String location4 = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_login_btn_tel.png";
            File file4 = new File(location4);
            Bitmap bitmapTelButton = BitmapFactory.decodeFile(file4.getAbsolutePath());

            scale = activity.getEndX();
            if(scale != 1.0){
                bitmapTelButton = AppUtils.scaleBitmap(bitmapTelButton, bitmapTelButton.getWidth() * scale, bitmapTelButton.getHeight() * scale);
            }

            ImageView telImage = new ImageView(getActivity());
            telImage.setImageBitmap(bitmapTelButton);
            LinearLayout.LayoutParams telImageViewParams = new LinearLayout.LayoutParams((int)activity.getDensity(), bitmapTelButton.getHeight());
            telImageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            telImageViewParams.topMargin = (int) (activity.getDensity() * 0.05);
            telImage.setLayoutParams(telImageViewParams);
            telImage.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    activity.logEvent("SEND_MAIL_ZUTTORIDE", null);
                    // Logs the event and then asks the activity to show a call confirmation for
                    // the fixed number.
                    activity.showCallConfirm("0120-000-000");

                }
            });

            inputButtonLayout.addView(telImage);
        }

        // With saved info the column shows a call button, a caution image with no click handler,
        // and a return button.
        if(hasSavedInfo){
            //ここにボタンを追加
            String location4 = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_input_btn_tel.png";
            File file4 = new File(location4);
            Bitmap bitmapTelButton = BitmapFactory.decodeFile(file4.getAbsolutePath());

            scale = activity.getEndX();
            if(scale != 1.0){
                bitmapTelButton = AppUtils.scaleBitmap(bitmapTelButton, bitmapTelButton.getWidth() * scale, bitmapTelButton.getHeight() * scale);
            }

            ImageView telImage = new ImageView(getActivity());
            telImage.setImageBitmap(bitmapTelButton);
            LinearLayout.LayoutParams telImageViewParams = new LinearLayout.LayoutParams((int)activity.getDensity(), bitmapTelButton.getHeight());
            telImageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            telImageViewParams.topMargin = (int) (activity.getDensity() * 0.05);
            telImage.setLayoutParams(telImageViewParams);
            telImage.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    // Same logging and call confirmation as the call button shown without saved
                    // info, but with a different button image.
                    activity.logEvent("SEND_MAIL_ZUTTORIDE", null);
                    activity.showCallConfirm("0120-000-000");

                }
            });

            inputButtonLayout.addView(telImage);

            String location5 = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_caution.png";
            File file5 = new File(location5);
            Bitmap bitmapTelButton2 = BitmapFactory.decodeFile(file5.getAbsolutePath());

            scale = activity.getEndX();
            if(scale != 1.0){
                bitmapTelButton2 = AppUtils.scaleBitmap(bitmapTelButton2, bitmapTelButton2.getWidth() * scale, bitmapTelButton2.getHeight() * scale);
            }

            ImageView telImage2 = new ImageView(getActivity());
            telImage2.setImageBitmap(bitmapTelButton2);
            LinearLayout.LayoutParams telImage2ViewParams = new LinearLayout.LayoutParams((int)activity.getDensity(), bitmapTelButton2.getHeight());
            telImage2ViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            telImage2ViewParams.topMargin = (int) (activity.getDensity() * 0.05);
            telImage2.setLayoutParams(telImage2ViewParams);

            inputButtonLayout.addView(telImage2);


            String location6 = mPref.getUrlCommon() + "zuttoride" + sep + "roadservice_input_btn_re.png";
            File file6 = new File(location6);
            Bitmap bitmapTelButton3 = BitmapFactory.decodeFile(file6.getAbsolutePath());

            scale = activity.getEndX();
            if(scale != 1.0){
                bitmapTelButton3 = AppUtils.scaleBitmap(bitmapTelButton3, bitmapTelButton3.getWidth() * scale, bitmapTelButton3.getHeight() * scale);
            }

            ImageView telImage3 = new ImageView(getActivity());
            telImage3.setImageBitmap(bitmapTelButton3);
            LinearLayout.LayoutParams telImage3ViewParams = new LinearLayout.LayoutParams((int)activity.getDensity(), bitmapTelButton3.getHeight());
            telImage3ViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            // This return button has a larger top gap and the only bottom margin, which leaves
            // space at the end of the scroll content.
            telImage3ViewParams.topMargin = (int) (activity.getDensity() * 0.23);
            telImage3ViewParams.bottomMargin = (int) (activity.getDensity() * 0.15);
            telImage3.setLayoutParams(telImage3ViewParams);
            telImage3.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    // Delegates navigation to the activity; this fragment keeps no state for it.
                    activity.popToLoadService();

                }
            });

            inputButtonLayout.addView(telImage3);
        }

        innerLayout.addView(inputButtonLayout);


    }

    /**
     * Clearing rootView before super.onDestroy makes any build still pending in run see null and
     * skip buildLayout.
     */
    public void onDestroy(){

        if(rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Resets the activity's pending state and call count, sets up the navigation and footer, and
     * then recomputes hasSavedInfo.
     */
    public void onResume() {
        super.onResume();
        if(activity != null) {
            activity.clearPending();
            activity.callAttempts = 7;

            //Nav bar buttons
            if(activity.navigationFragment != null){
                // A non-negative leftNavigation from the base fragment selects the icon and
                // listener by that index in slot 0; otherwise the left slot gets fixed value 1.
                if(leftNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(leftNavigation, 0);
                }else{
                    activity.navigationFragment.setLeftIcon(1);
                    activity.navigationFragment.setLeftClickListener(1);
                }

                // The right side follows the same rule in slot 1, with fixed value 2 as the
                // fallback.
                if(rightNavigation >= 0) {
                    activity.navigationFragment.setNavIcon(rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(rightNavigation, 1);
                }else{
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }

            //footer
            if(activity.footerFragment != null) {
                activity.setFooterVisible(true);
            }

            // The stored user list is a comma-separated string. The flag becomes true at the first
            // user whose token is not empty, and the loop stops there. Nothing here sets it back
            // to false, so once set it stays true for this fragment.
            String[] splitStr = AppPreferences.getInstance(getContext()).getArrayUser().split(",");
            for(int i=0;i<splitStr.length;i++) {
                if(!AppPreferences.getInstance(getContext()).getZuttorideToken(splitStr[i]).equals("")) {
                    hasSavedInfo = true;
                    break;
                }
            }
        }

    }
}
