/*
 * Builds a member card entry screen entirely in code: a card illustration with a close label and
 * explanatory text, a tappable scan row, a separator, and a framed number field above a register
 * image button. onCreate caches the hosting RootActivityImpl, its resources and a barcode type
 * string. onCreateView inflates the base layout and calls buildLayout only when there is no saved
 * state, so buildLayout relies on those cached fields. The field's watcher writes the typed value
 * into activity.userInfo on every change, and the register button later reads it back to choose
 * between an error dialog and an update message. onResume sets the navigation icons and hides the
 * footer.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MemberCardScanFragment extends AbstractCommonFragment {

    /**
     * Host activity cast in onCreate; it supplies the size factors, user info, dialogs and the
     * shared navigation, footer and member fragments.
     */
    RootActivityImpl activity;

    /**
     * Root view inflated in onCreateView; buildLayout finds its children inside it and onDestroy
     * empties and releases it.
     */
    RelativeLayout wholeLayout;

    /**
     * Resources cached in onCreate and used for the hint strings.
     */
    Resources r;

    EditText barcodeInput;

    /**
     * Barcode type read from resources. "0" allows letters and symbols, "1" keeps the membership
     * number only at exactly 13 characters, and any other value is numeric with no rule beyond the
     * 20-character cap.
     */
    String barcodeType;

    /**
     * Reused for two texts: first the scan row label, then the entry field hint.
     */
    String hint;


    /**
     * Appends every view in order into the vertical LinearLayout member_scan_frame. Sizes are
     * fractions of activity.getDensity(), and each decoded bitmap is rescaled by getEndX() unless
     * that is exactly 1. For example, if getDensity() returns 1080, the card frame is (int)(1080 *
     * 0.8) = 864 pixels tall. This must run after onCreate has set activity, r and barcodeType and
     * after wholeLayout has been inflated.
     */
    public void buildLayout() {
        ScrollView scrollView = (ScrollView) wholeLayout.findViewById(R.id.scrollView1);

        LinearLayout ll = (LinearLayout) scrollView.findViewById(R.id.member_scan_frame);
        ll.setOrientation(LinearLayout.VERTICAL);

        // カード画像部レイアウト
        FrameLayout frameLayoutCard = new FrameLayout(this.getContext());
        // Every child of this frame is placed by top margins measured from its top, so the close
        // label, card image and text frame overlap inside it.
        FrameLayout.LayoutParams frameLayoutParamsCard = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getDensity() * 0.8));
        frameLayoutCard.setLayoutParams(frameLayoutParamsCard);

        // 「閉じる」ボタンを作成
        TextView txv_close = new TextView(getActivity());
        txv_close.setText(R.string.dialog_button_close);
        // Text sizes here are a base size divided by activity.density2, for example 12f /
        // density2.
        txv_close.setTextSize(12f / activity.density2);
        txv_close.setTextColor(Color.parseColor("#000000"));
        FrameLayout.LayoutParams layoutParamsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsButton.gravity = Gravity.TOP;
        layoutParamsButton.leftMargin = (int) (activity.getDensity() * 0.88);
        layoutParamsButton.topMargin = (int) (activity.getDensity() * 0.03);
        txv_close.setLayoutParams(layoutParamsButton);
        txv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing only asks the host through the callback to go back, with an empty sender
                // and no data.
                callback.onMessage("", "page_back", null);
            }
        });

        frameLayoutCard.addView(txv_close);

        // The path is the preference base from getUrlCommon() plus a relative name. The file must
        // exist and decode, because the bitmap's width and height are read right after.
        String strFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/card_illust.png";
        File f = new File(strFilePath);
        Bitmap bmpCardImage = BitmapFactory.decodeFile(f.getAbsolutePath());
        // カード画像を画面の大きさに合わせてリサイズします
        if (activity.getEndX() != 1f) {
            // Both sides are scaled by the same factor, so the aspect ratio is kept; a 600x400
            // image with getEndX() 1.5 becomes 900x600.
            float newW = bmpCardImage.getWidth() * activity.getEndX();
            float newH = bmpCardImage.getHeight() * activity.getEndX();
            bmpCardImage = AppUtils.scaleBitmap(bmpCardImage, newW, newH);
        }

        // カード画像ImageView設定
        ImageView cardImageView = new ImageView(getActivity());
        cardImageView.setImageBitmap(bmpCardImage);
        // The view is sized to the bitmap's own pixel size, so the image is shown without any
        // further scaling.
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(bmpCardImage.getWidth(), bmpCardImage.getHeight());
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageViewParams.topMargin = (int)(activity.getDensity() * 0.05);
        cardImageView.setLayoutParams(imageViewParams);
        frameLayoutCard.addView(cardImageView);

        // 会員カード作成テキスト表示レイアウト
        android.widget.FrameLayout frameLayoutText = new android.widget.FrameLayout(getActivity());
        FrameLayout.LayoutParams frameLayoutParamsText = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getDensity() * 0.35));
        frameLayoutParamsText.gravity = Gravity.TOP;
        // This frame starts 45% of getDensity() down and is 35% tall, so it overlays the lower
        // part of the card frame rather than sitting below it.
        frameLayoutParamsText.topMargin = (int) (activity.getDensity() * 0.45);
        frameLayoutText.setLayoutParams(frameLayoutParamsText);

        // 会員カードテキストを表示します
        TextView txv_title = new TextView(getActivity());
        txv_title.setTextColor(Color.parseColor("#000000"));
        txv_title.setTextSize(20f / activity.density2);
        txv_title.setText(R.string.member_title);

        FrameLayout.LayoutParams titleParm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParm.gravity = Gravity.CENTER_HORIZONTAL;
        txv_title.setLayoutParams(titleParm);
        frameLayoutText.addView(txv_title);

        TextView txv_content = new TextView(getActivity());
        txv_content.setText(R.string.member_content);
        txv_content.setTextColor(Color.parseColor("#000000"));
        txv_content.setTextSize(12f / activity.density2);
        FrameLayout.LayoutParams layoutParamsContent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContent.gravity = (Gravity.LEFT);
        layoutParamsContent.leftMargin = (int) (activity.getDensity() * 0.02);
        // The 9% top margin places the body text under the title inside the same text frame.
        layoutParamsContent.topMargin= (int) (activity.getDensity() * 0.09);
        txv_content.setLayoutParams(layoutParamsContent);
        frameLayoutText.addView(txv_content);

        frameLayoutCard.addView(frameLayoutText);
        ll.addView(frameLayoutCard);

        // Uses getUrlCommonCommon(), a different base from the card image path.
        String strBarcodeTopFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "setting/stting_cell_bg_top.png";
        File fBarcodeTop = new File(strBarcodeTopFilePath);
        Bitmap bmpBarcodeTop = BitmapFactory.decodeFile(fBarcodeTop.getAbsolutePath());
        // セル背景画像を画面の大きさに合わせてリサイズします
        if (activity.getEndX() != 1f) {
            float newW = bmpBarcodeTop.getWidth() * activity.getEndX();
            float newH = bmpBarcodeTop.getHeight() * activity.getEndX();
            bmpBarcodeTop = AppUtils.scaleBitmap(bmpBarcodeTop, newW, newH);
        }

        BitmapDrawable bd1 = new BitmapDrawable(getResources(), bmpBarcodeTop);

        // バーコードビュー設定
        FrameLayout frameLayoutBarcode = new FrameLayout(getActivity());
        // The row takes the exact size of its background bitmap, so the background is not
        // stretched.
        FrameLayout.LayoutParams frameParm = new FrameLayout.LayoutParams(
                bmpBarcodeTop.getWidth(), bmpBarcodeTop.getHeight());
        frameLayoutBarcode.setLayoutParams(frameParm);
        frameLayoutBarcode.setBackground(bd1);

        frameLayoutBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the scan row only reports "move_barcode" through the callback under this
                // fragment's tag; nothing else happens here.
                callback.onLog(tag, "move_barcode", null);


            }
        });

        hint = r.getString(R.string.member_barcode_camenra);
        TextView txv_barcode = new TextView(getActivity());
        txv_barcode.setText(hint);
        // The (int) cast truncates before the division, so getEndX() 1.1 gives 16 * 1.1 = 17.6,
        // stored as 17.
        txv_barcode.setTextSize((int) (16 * activity.getEndX())/ activity.density2);
        txv_barcode.setTextColor(Color.parseColor("#000000"));
        FrameLayout.LayoutParams layoutParamsBarcode = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParamsBarcode.gravity =(Gravity.TOP);
        // The label sits a quarter of the row's height below its top.
        layoutParamsBarcode.topMargin= bmpBarcodeTop.getHeight()/4;
        layoutParamsBarcode.leftMargin = (int) (activity.getDensity() * 0.04);
        txv_barcode.setLayoutParams(layoutParamsBarcode);
        frameLayoutBarcode.addView(txv_barcode);
        ll.addView(frameLayoutBarcode);

        //セパレータを表示します
        String strLineFilePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "common/common_line.png";
        File fLine = new File(strLineFilePath);
        Bitmap bmp = BitmapFactory.decodeFile(fLine.getAbsolutePath());
        // セパレータ画像を画面の幅に合わせてリサイズします
        if (activity.getEndX() != 1f) {
            // Only the width is changed, to getDensity(); the height stays as decoded.
            float newW = activity.getDensity();
            float newH = bmp.getHeight();
            bmp = AppUtils.scaleBitmap(bmp, newW, newH);
        }

        // セパレータのViewを作成します。
        FrameLayout.LayoutParams layoutLine = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 2);
        // The view itself is full width and 2 pixels tall, and FIT_XY stretches the bitmap to fill
        // it.
        ImageView imgLine = new ImageView(getActivity());
        imgLine.setImageBitmap(bmp);
        imgLine.setLayoutParams(layoutLine);
        //引き延ばすビューを挿入
        imgLine.setScaleType(ImageView.ScaleType.FIT_XY);
        ll.addView(imgLine);

        //「登録」ボタン（画像で実装）
        FrameLayout frameLayoutBtn = new FrameLayout(getActivity());
        // The frame is half of getDensity() tall and holds both the bordered entry box and the
        // register image, which sits 22% down so it falls below the box.
        FrameLayout.LayoutParams frameParmBtn = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getDensity() * 0.5));
        frameLayoutBtn.setLayoutParams(frameParmBtn);

        FrameLayout frameLayoutBorder = new FrameLayout(getActivity());
        frameLayoutBorder.setBackgroundResource(R.drawable.layout_border);

        String strFilePath9 = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/card_btn-register.png";
        File fcardbuttonimage = new File(strFilePath9);
        Bitmap bmpCardButtonImage = BitmapFactory.decodeFile(fcardbuttonimage.getAbsolutePath());
        // カードボタン画像を画面の大きさに合わせてリサイズします
        if (activity.getEndX() != 1f) {
            float newW = bmpCardButtonImage.getWidth() * activity.getEndX();
            float newH = bmpCardButtonImage.getHeight() * activity.getEndX();
            bmpCardButtonImage = AppUtils.scaleBitmap(bmpCardButtonImage, newW, newH);
        }
        // 入力枠レイアウト設定
        FrameLayout.LayoutParams layoutParamsBorder = new FrameLayout.LayoutParams(bmpCardButtonImage.getWidth(), bmpBarcodeTop.getHeight());
        layoutParamsBorder.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsBorder.topMargin = (int) (activity.getDensity() * 0.05);
        frameLayoutBorder.setLayoutParams(layoutParamsBorder);

        barcodeInput = new EditText(getActivity());
        // Dropping the default background leaves only the layout_border frame around the text.
        barcodeInput.setBackground(null);
        hint = r.getString(R.string.member_barcode_input);
        barcodeInput.bringToFront();

        // Numeric input is the default; the "0" branch below replaces it with plain text input.
        barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        barcodeInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        barcodeInput.setTextSize((int) (16 * activity.getEndX()) / activity.density2);
        barcodeInput.setSingleLine();
        barcodeInput.setHint(hint);
        barcodeInput.setEnabled(true);
        barcodeInput.setMaxLines(1);

        // 入力制限フィルタ設定
        InputFilter[] filters = null;
        if(barcodeType.equals("0")){
            // 全種類可能（英数字）の場合
            barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);

            // 英数記号のみに制限
            InputFilter alphanumericFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The whole inserted chunk must match, so pasting "AB 12" is rejected entirely
                    // because of the space. A deletion has an empty source, which fails the
                    // pattern, but returning "" then just removes the range as intended.
                    String alphaNumeric = "^[0-9a-zA-Z-_.]+$";
                    if(source.toString().matches(alphaNumeric)){
                        return source;
                    } else {
                        return "";
                    }
                }
            };
            // 20桁まで + 英数記号フィルター
            filters = new InputFilter[] {
                    new InputFilter.LengthFilter(20),
                    alphanumericFilter
            };
        } else {
            // 数字のみの場合
            filters = new InputFilter[] {
                    new InputFilter.LengthFilter(20)
            };
        }
        // The filters run in array order, so the 20-character cap is applied before the character
        // check.
        barcodeInput.setFilters(filters);

        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        barcodeInput.setTypeface(face);
        // afterTextChanged runs last, so its size wins: 16 when the field is empty, so the hint
        // shows small, and 32 once text exists.
        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String str = ((SpannableStringBuilder) barcodeInput.getText()).toString();

                if (str == null || str.length() == 0) {
                    barcodeInput.setTextSize((int) (16 * activity.getEndX()) / activity.density2);
                } else {
                    barcodeInput.setTextSize((int) (32 * activity.getEndX()) / activity.density2);
                }

                // バーコードの種類が部位であり、正しく13桁読み取れなかった場合は、会員番号を空にする。
                if(barcodeType.equals("1") && str.length() != 13){
                    activity.userInfo.setMembershipNumber("");
                    return;
                }

                // Any other text is stored as typed, so an emptied field stores "".
                activity.userInfo.setMembershipNumber(str);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                barcodeInput.setTextSize((int) (16 * activity.getEndX()) / activity.density2);

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                barcodeInput.setTextSize((int) (32 * activity.getEndX()) / activity.density2);
            }
        });

        // The field is sized to the scan row bitmap and inset slightly from the box edges.
        FrameLayout.LayoutParams layoutParamsBarcodeInput = new FrameLayout.LayoutParams(bmpBarcodeTop.getWidth(), bmpBarcodeTop.getHeight());
        layoutParamsBarcodeInput.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        layoutParamsBarcodeInput.leftMargin = (int) (activity.getDensity() * 0.02);
        layoutParamsBarcodeInput.topMargin= (int) (activity.getDensity() * 0.01);
        barcodeInput.setLayoutParams(layoutParamsBarcodeInput);

        frameLayoutBorder.addView(barcodeInput);
        frameLayoutBtn.addView(frameLayoutBorder);

        ImageView cardButtonImageView = new ImageView(getActivity());
        cardButtonImageView.setImageBitmap(bmpCardButtonImage);
        FrameLayout.LayoutParams cardImageParams = new FrameLayout.LayoutParams(bmpCardButtonImage.getWidth(), bmpCardButtonImage.getHeight());
        cardImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardImageParams.topMargin = (int)(activity.getDensity() * 0.22);
        cardButtonImageView.setLayoutParams(cardImageParams);

        cardButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // カードnoが入力されている時のみボタン処理をします。
                if (activity.userInfo.getMembershipNumber().equals("")) {
                    // 未入力の場合
                    // アラートを表示します
                    String title = getResources().getString(R.string.dialog_error_title);
                    String message = getResources().getString(R.string.dialog_error_input);
                    String btnName = getResources().getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title, message, btnName);
                } else {
                    // 入力されている場合
                    // ローディングを表示します。
                    activity.showLoading(true);
                    // The loading indicator is shown first, then the member fragment reloads, then
                    // "update_card_number" with "InputText" is sent under this fragment's tag.
                    activity.memberFragment.reload();
                    sendMessageWithData(tag, "update_card_number", "InputText");
                }
            }
        });

        frameLayoutBtn.addView(cardButtonImageView);
        ll.addView(frameLayoutBtn);
    }


    /**
     * Sets the tag used in every callback, then, only on first creation, caches the activity, its
     * resources and the barcode type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MemberCardNewFragment";

        if (savedInstanceState == null) {
            // 継承元からインスタンスを変換
            activity = (RootActivityImpl)getActivity();
            r = getActivity().getResources();

            // バーコードの種類を取得
            barcodeType = r.getString(R.string.barcode_type);
        }
    }


    /**
     * With saved state, no views are built and whatever wholeLayout currently holds is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState == null) {
            wholeLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_scan, null);

            // 背景色を設定
            wholeLayout.setBackgroundColor(Color.rgb(243, 240, 235));

            buildLayout();
        }

        return wholeLayout;
    }

    @Override
    public void onDestroy() {
        // Emptying the tree and dropping the reference stops the fragment from keeping the built
        // views after it is destroyed.
        if(wholeLayout != null) {
            wholeLayout.removeAllViews();
            wholeLayout = null;
        }

        super.onDestroy();
    }

    // 画面転換等によってFragmentResumeタイミングで呼び出されるメソッドです。
    @Override
    public void onResume(){
        // Each time the screen resumes it clears pending work, resets callAttempts to 1, sets the
        // navigation bar's left and right icons and listeners, and calls selectAll on the footer
        // before hiding it.
        super.onResume();

        if(activity != null) {
            activity.clearPending();
            activity.callAttempts = 1;

            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(0);
                activity.navigationFragment.setLeftClickListener(0);
                activity.navigationFragment.setRightIcon(2);
                activity.navigationFragment.setRightClickListener(2);
            }

            if (activity.footerFragment != null) {
                // footer非表示設定
                activity.footerFragment.selectAll();
                activity.setFooterVisible(false);
            }
        }
    }
}
