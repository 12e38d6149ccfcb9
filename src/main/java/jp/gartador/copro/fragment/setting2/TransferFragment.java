/*
 * Builds a transfer-code screen in code: a title bar, an input box prefilled with the user's
 * current transfer code, a red explanation text and a send button. onCreate caches the activity
 * and the display metrics. onCreateView inflates the container once and starts a thread that posts
 * buildView to the main looper; later calls reuse that container after detaching it from its old
 * parent. The send button only reports "change_transcode" through the inherited callback, tagged
 * with this fragment's tag. The soft keyboard is forced open after the build and hidden on pause.
 */
package jp.gartador.copro.fragment.setting2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.RegistrationBox;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;

public class TransferFragment extends AbstractCommonFragment implements Runnable {

    // メインコンテナクラス
    RelativeLayout rootLayout;
    // メインアクティビティ
    RootActivityImpl rootActivity;
    // ピクセル密度を計算するクラス
    DisplayMetrics displayMetrics;

    /**
     * Created in buildView, so it is null until the posted task has run; getTextBox returns it as
     * is, and onPause checks for null.
     */
    RegistrationBox textBox;

    Button sendButton;

    public TransferFragment() {        // フラグメントマネージャがインスタンスを書き戻す可能性があるので、デフォルトコンストラクタを定義する必要あり
    }

    public RegistrationBox getTextBox() {
        return textBox;
    }

    /**
     * Must run on the main thread after rootLayout has been inflated; it appends views to the
     * transfer container, so each call adds a full new set.
     */
    public void buildView() {
        LinearLayout linearLayoutSettingTransfer = (LinearLayout) rootLayout.findViewById(R.id.transferView);

        // タイトルバーを表示
        String str = getResources().getString(R.string.change_code_title);
        TextView textBox3 = new TextView(getActivity());
        textBox3.setTypeface(null, Typeface.BOLD);
        textBox3.setBackgroundColor(Color.rgb(48, 35, 34));
        textBox3.setTextColor(Color.WHITE);
        textBox3.setTextSize(18);
        textBox3.setGravity(Gravity.CENTER);
        textBox3.setText(str);
        // Converts 40 dp to pixels using the screen density; at density 2.0 the title bar is 80 px
        // tall.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textBox3.setLayoutParams(params);
        linearLayoutSettingTransfer.addView(textBox3);

        textBox = new RegistrationBox(getActivity());
        textBox.addTextBox("","");
        textBox.setTextFilter(RegistrationBox.FilterType.BOX_FILTER_TYPE_TRANSFER);
        textBox.getEditBox().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The size is 32 times rootActivity.getEndX(), cut to an int; for example, 0.75 gives 24.
        textBox.getEditBox().setTextSize((int) (32 * rootActivity.getEndX()));
        textBox.getEditBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
        textBox.getEditBox().setText(RootActivityImpl.userInfo.getTransferCode());


        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = paddingLeft;
        textBox.getEditBox().setLayoutParams(layoutParams);

        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        // The width is 95% of rootActivity.getDensity(), cut to an int; if that returns 1080, the
        // box is 1026 px wide.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(((int) (0.95 * this.rootActivity.getDensity())),boxHeight);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams1.topMargin = topMargin;
        textBox.setLayoutParams(layoutParams1);
        linearLayoutSettingTransfer.addView(textBox);

        float txtSpaceE, txtSpaceExplain;
        // COMPLEX_UNIT_PX returns its input unchanged, so these are just 1.1 and 0.02, used as the
        // line-spacing multiplier and the letter spacing in ems.
        txtSpaceExplain = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX , 1.1f, displayMetrics);
        txtSpaceE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX , 0.02f, displayMetrics);

        String strExplain = getResources().getString(R.string.change_code_explain);
        TextView textBoxExplain = new TextView(this.getContext());
        textBoxExplain.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21 on, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= 21) {
            textBoxExplain.setLetterSpacing(txtSpaceE);
        }
        textBoxExplain.setLineSpacing(0f,txtSpaceExplain);
        textBoxExplain.setTextColor(Color.rgb(239, 59, 50));
        textBoxExplain.setTextSize(12);
        textBoxExplain.setText(strExplain);

        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.topMargin = top;
        params1.leftMargin = left;
        params1.rightMargin = right;
        params1.bottomMargin = bottom;
        textBoxExplain.setLayoutParams(params1);
        linearLayoutSettingTransfer.addView(textBoxExplain);

        String strButton = getResources().getString(R.string.change_code_button);
        sendButton = new Button(getActivity());
        sendButton.setBackgroundResource(R.drawable.changetrans_button);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTypeface(null, Typeface.BOLD);
        sendButton.setText(strButton);

        int sendbuttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int sendbuttonMargin0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        // The width is 80% of getDensity(), for example 864 px for 1080, and the height wraps the
        // text.
        LinearLayout.LayoutParams layoutParamsSendButton = new LinearLayout.LayoutParams((int) (0.8 * this.rootActivity.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsSendButton.gravity = Gravity.CENTER | Gravity.BOTTOM;
        layoutParamsSendButton.leftMargin = 0;
        layoutParamsSendButton.bottomMargin = sendbuttonMargin0;
        sendButton.setLayoutParams(layoutParamsSendButton);
        linearLayoutSettingTransfer.addView(sendButton);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                Bundle bundle = new Bundle();

                // 連打禁止
                btn.setClickable(false);
                // onMessage runs on this thread before the next line re-enables the button, so
                // clicks are blocked only while the call is in progress.
                callback.onMessage(tag, "change_transcode", null);
                // 再度クリック可能にする
                btn.setClickable(true);
            }
        });

        // Posting to the edit box delays this until the box is attached and has a window token for
        // the keyboard request.
        textBox.getEditBox().post(new Runnable() {
            @Override
            public void run() {
                // フォーカスをEditTextに持たせキーボードを表示させる
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInputFromWindow(textBox.getEditBox().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                textBox.getEditBox().requestFocus();
            }
        });


    }

    // アクティビティの生成後に呼ばれる
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // fragmentが生成された時に呼ばれる
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag under which onMessage reports this fragment's events.
        this.tag = "SettingTransferFragment";
        rootActivity = (RootActivityImpl) getActivity();
        Resources resources = getActivity().getResources();
        // Needed by buildView for every dp-to-pixel conversion.
        displayMetrics = resources.getDisplayMetrics();
    }

    @Override
    // fragmentのviewを生成する時に呼ばれる
    // （onCreateの後に呼ばれる）
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewを生成しているコンテナがない場合
        if (container == null) {
            // Without a container the view would not be shown, so nothing is built.
            return null;
        }

        // A view kept from an earlier onCreateView is removed from its old parent before it is
        // returned, because a view can have only one parent and adding it again would throw.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // 保存された状態がない場合、viewを生成
        if (savedInstanceState == null) {
            // Runs only on a fresh creation; with a saved state and no kept view, null is
            // returned.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
            // The thread only posts buildView to the main looper, where the views have to be
            // built.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets a static flag on RootActivityImpl whenever the fragment is destroyed.
        RootActivityImpl.callQueueDone = false;
    }

    // フラグメントに紐付いたViewが破棄されたときに呼ばれる
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    // フラグメントが表示されなくなったときに呼ばれる
    public void onPause() {
        super.onPause();
        // Hides the keyboard that buildView forced open; textBox is null if the build task never
        // ran.
        if (textBox != null) {
            textBox.getEditBox().requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(textBox.getEditBox().getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(rootActivity != null){
            rootActivity.clearPending();
            // Resets the activity's attempt counter each time this screen comes back.
            rootActivity.callAttempts = 0;
            if(rootActivity.navigationFragment != null) {
                rootActivity.navigationFragment.setLeftIcon(1);
                rootActivity.navigationFragment.setLeftClickListener(1);
                rootActivity.navigationFragment.setRightIcon(2);
                rootActivity.navigationFragment.setRightClickListener(2);
            }
            if(rootActivity.footerFragment != null){
                // フッターを非表示にする
                rootActivity.setFooterVisible(false);
            }
        }

    }

    @Override
    // フラグメントが表示されているときに呼ばれる
    public void onStart() {
        super.onStart();
    }

    @Override
    // フラグメントが表示されなくなった時に呼ばれる
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        // Runs on the thread from onCreateView and only hands buildView to the main thread.
        try {
            // メインスレッドのHandlerを取得
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildView();
                }
            });
        } catch (Exception ex) {
        }
    }

}
