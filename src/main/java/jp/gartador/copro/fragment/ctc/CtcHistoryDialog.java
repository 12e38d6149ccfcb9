/*
 * Shows a dialog of monthly usage history in one of two layouts: store use with five rows, or
 * delivery with six. The layout is chosen by the "DialogType" argument that onCreate reads.
 * onCreate builds a transparent Dialog with no title and calls buildStoreLayout or
 * buildDeliveryLayout. That method stacks a background image, one row of month, count and amount
 * labels per month, and a close button into the layout's frame. onCreate then calls populateData,
 * which finds the labels again by their string tags and overwrites their zero placeholders from
 * the JSON that parseJson must have stored beforehand. onCreateDialog returns the prebuilt dialog,
 * and onActivityCreated resizes its window.
 */
package jp.gartador.copro.fragment.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtcHistoryDialog extends DialogFragment
{
    /**
     * Log tag used by parseJson and populateData.
     */
    private String tag = "CTCMypageHistoryDialog";

    public interface CtcHistoryDialogCallback
    {

    }

    private CtcHistoryDialogCallback listener = null;

    // Activity
    private RootActivityImpl activity;

    /**
     * Taken from the activity in onCreate; it supplies the unit strings appended to every count
     * and amount label.
     */
    private Resources resources;

    // ダイアログフレーム
    private FrameLayout dialogFrame;

    // ダイアログ
    private Dialog dialog;

    // 閉じるボタン
    private Button closeButton;

    // イメージビュー
    private ImageView imageView;

    // 履歴JSON
    private JSONObject json;

    // ダイアログ種別(0:店舗, 1:宅配)
    private int dialogType = 0;

    /**
     * ダイアログ：店舗向け
     */
    public void buildStoreLayout() {
        // View対応付け
        dialogFrame = (FrameLayout)dialog.findViewById(R.id.ctc_detail_dialog_frame);

        // Container for the box image and all label rows, so row margins are measured from the top
        // of the box rather than from the dialog.
        FrameLayout fl = new FrameLayout(getActivity());

        // Bitmapの生成
        Bitmap im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/" + "mypage_popup_box_store" + ".png").getAbsolutePath());

        // Read before scaling, so the close button offset below uses the unscaled box width.
        int orgBitmapWidth = im.getWidth();

        // リサイズ
        if (activity.getEndX() != 1) {
            // The image is scaled by the activity's getEndX factor only when that factor is not 1.
            // orgWidth and orgheight below are the scaled size, and every label width and row
            // offset is a fraction of them.
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        int orgWidth = im.getWidth();
        int orgheight = im.getHeight();

        // BitmapをDrawableとして取得
        Drawable d = new BitmapDrawable(getResources(), im);

        // ImageViewを生成
        imageView = new ImageView(getActivity());
        imageView.setBackground(d);

        // 画像の配置調整
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getActivity().getResources().getDisplayMetrics());
        // The view is given the exact pixel size of the scaled bitmap, so the background drawable
        // fills it without stretching.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(params);

        // 画像を追加
        fl.addView(imageView);

        // The close icon comes from the getUrlCommonCommon base, while the box image comes from
        // getUrlCommon.
        im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/" + "mypage_popup_btn_close" + ".png").getAbsolutePath());

        if (activity.getEndX() != 1) {
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        d = new BitmapDrawable(getResources(), im);

        closeButton = new Button(getActivity());
        closeButton.setBackground(d);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Buttonの配置調整
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());
        int _margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The button lives in dialogFrame rather than in fl. Its 110 dp plus the navigation bar
        // height puts it 8 dp above the box's 118 dp offset, so it overlaps the box's top edge.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        // With centre-horizontal gravity, a left margin shifts the button right of centre. For a
        // 600 px box and a 60 px button the shift is (600-60)/2 = 270 px plus 8 dp.
        params.leftMargin = ((int)(orgBitmapWidth - im.getWidth()) / 2 + _margin);
        closeButton.setLayoutParams(params);

        // It is added before fl, so the box would be drawn over it without the bringToFront call
        // at the end.
        dialogFrame.addView(closeButton);

        // 使用回数ラベル
        for (int i = 0; i < 5; i++) {
            // Row i shows the month i+1 months back; the value from getMonthBefore plus one is
            // what gets printed before 月.
            int month = AppUtils.getMonthBefore(i + 1) + 1;
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            // 何月のラベル
            int textSize = 11;
            TextView monthLabel = new TextView(getActivity());
            monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Tags 10020+i, 10000+i and 10010+i mark row i's month, count and amount labels.
            // populateData looks them up by these strings, and the offsets of 10 keep the three
            // groups apart only while there are fewer than ten rows.
            monthLabel.setTag(String.valueOf(i + 10020));
            monthLabel.setTextColor(Color.rgb(249,112,17));
            monthLabel.setTypeface(null, Typeface.BOLD);
            monthLabel.setGravity(Gravity.RIGHT);
            monthLabel.setText(String.valueOf(month) + "月");
            // Column widths are fractions of the scaled box width: 14% month, then a 2% gap plus
            // 31% count, then 44% amount, 91% in all.
            monthLabel.setLayoutParams(new LinearLayout.LayoutParams( (int)(orgWidth * 0.14), ViewGroup.LayoutParams.WRAP_CONTENT));

            // 何回利用ラベル
            textSize = 11;
            TextView countLabel = new TextView(getActivity());
            countLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            countLabel.setTag(String.valueOf(i + 10000));
            countLabel.setTextColor(Color.rgb(32, 32, 32));
            countLabel.setTypeface(null, Typeface.BOLD);
            countLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            // The zero placeholder stays visible whenever populateData has no data for this row.
            countLabel.setText(String.valueOf(0) + resources.getString(R.string.ctc_mypage_info_use_unit));
            LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams( (int)(orgWidth * 0.31), ViewGroup.LayoutParams.WRAP_CONTENT);
            tmpParams.leftMargin = (int)(orgWidth * 0.02);
            countLabel.setLayoutParams(tmpParams);

            // 金額ラベル
            textSize = 11;
            TextView amountLabel = new TextView(getActivity());
            amountLabel.setTag(String.valueOf(i + 10010));
            amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            amountLabel.setTextColor(Color.rgb(32, 32, 32));
            amountLabel.setTypeface(null, Typeface.BOLD);
            amountLabel.setGravity(Gravity.RIGHT);
            amountLabel.setText(String.valueOf(0) + resources.getString(R.string.ctc_mypage_info_amount_unit));
            amountLabel.setLayoutParams(new LinearLayout.LayoutParams( (int)(orgWidth * 0.44), ViewGroup.LayoutParams.WRAP_CONTENT));

            // 追加
            ll.addView(monthLabel);
            ll.addView(countLabel);
            ll.addView(amountLabel);

            // Rows start at 30% of the box height and step down by 14% each. For a 500 px box the
            // five rows sit at 150, 220, 290, 360 and 430 px.
            margin = (int)(orgheight * 0.3);
            if (i > 0) {
                margin += i * (int)(orgheight * 0.14);
            }
            // 配置
            _margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = margin;
            // A right margin on a centred child moves the row 10 dp to the left.
            params.rightMargin = _margin;
            ll.setLayoutParams(params);

            fl.addView(ll);
        }
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getActivity().getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(orgWidth, orgheight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The box container sits 118 dp plus the navigation bar height below the top of
        // dialogFrame and is sized to the scaled image.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        fl.setLayoutParams(params);

        dialogFrame.addView(fl);

        closeButton.bringToFront();
    }

    /**
     * Must be called before onCreate, because populateData runs only from there. On malformed
     * input the error is logged and json keeps its previous value (null if never set), so the
     * labels stay at zero.
     */
    public void parseJson(String jsonString) {
        try {
            this.json = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(tag, "Failed to parse history JSON", e);
        }
    }

    /**
     * ダイアログ：宅配向け
     */
    public void buildDeliveryLayout() {
        // View対応付け
        dialogFrame = (FrameLayout)dialog.findViewById(R.id.ctc_detail_dialog_frame);

        // Built the same way as buildStoreLayout, but with the delivery box image, six rows, tags
        // starting at 20000, and different offsets.
        FrameLayout fl = new FrameLayout(getActivity());

        // Bitmapの生成
        Bitmap im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/" + "mypage_popup_box_delivery" + ".png").getAbsolutePath());

        int orgBitmapWidth = im.getWidth();

        // リサイズ
        if (activity.getEndX() != 1) {
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        int orgWidth = im.getWidth();
        int orgheight = im.getHeight();

        // BitmapをDrawableとして取得
        Drawable d = new BitmapDrawable(getResources(), im);

        // ImageViewを生成
        imageView = new ImageView(getActivity());
        imageView.setBackground(d);

        // 画像の配置調整
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(params);

        // 画像を追加
        fl.addView(imageView);

        im = BitmapFactory.decodeFile(
                new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/" + "mypage_popup_btn_close" + ".png").getAbsolutePath());

        if (activity.getEndX() != 1) {
            im = AppUtils.scaleBitmap(im, im.getWidth() * activity.getEndX(), im.getHeight() * activity.getEndX());
        }

        d = new BitmapDrawable(getResources(), im);

        closeButton = new Button(getActivity());
        closeButton.setBackground(d);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Buttonの配置調整
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getActivity().getResources().getDisplayMetrics());
        int _margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(im.getWidth(), im.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The close button sits at 92 dp plus the navigation bar height, 8 dp above the box's 100
        // dp offset set at the end of this method.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        params.leftMargin = ((int)(orgBitmapWidth - im.getWidth()) / 2 + _margin);
        closeButton.setLayoutParams(params);

        dialogFrame.addView(closeButton);

        // 使用回数ラベル
        for (int i = 0; i < 6; i++) {
            int month = AppUtils.getMonthBefore(i + 1) + 1;
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            // 何月のラベル
            int textSize = 11;
            TextView monthLabel = new TextView(getActivity());
            monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Tags 20020+i, 20000+i and 20010+i (month, count, amount) are what populateData
            // searches for when dialogType is not 0.
            monthLabel.setTag(String.valueOf(i + 20020));
            monthLabel.setTextColor(Color.rgb(249, 112, 17));
            monthLabel.setTypeface(null, Typeface.BOLD);
            monthLabel.setGravity(Gravity.RIGHT);
            monthLabel.setText(String.valueOf(month) + "月");
            monthLabel.setLayoutParams(new LinearLayout.LayoutParams( (int)(orgWidth * 0.14), ViewGroup.LayoutParams.WRAP_CONTENT ));

            // 何回利用ラベル
            textSize = 11;
            TextView countLabel = new TextView(getActivity());
            countLabel.setTag(String.valueOf(i + 20000));
            countLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            countLabel.setTextColor(Color.rgb(32, 32, 32));
            countLabel.setTypeface(null, Typeface.BOLD);
            countLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            countLabel.setText(String.valueOf(0) + resources.getString(R.string.ctc_mypage_info_use_unit));
            LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams( (int)(orgWidth * 0.31), ViewGroup.LayoutParams.WRAP_CONTENT);
            tmpParams.leftMargin = (int)(orgWidth * 0.02);
            countLabel.setLayoutParams(tmpParams);

            // 金額ラベル
            textSize = 11;
            TextView amountLabel = new TextView(getActivity());
            amountLabel.setTag(String.valueOf(i + 20010));
            amountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            amountLabel.setTextColor(Color.rgb(32, 32, 32));
            amountLabel.setTypeface(null, Typeface.BOLD);
            amountLabel.setGravity(Gravity.RIGHT);
            amountLabel.setText(String.valueOf(0) + resources.getString(R.string.ctc_mypage_info_amount_unit));
            amountLabel.setLayoutParams(new LinearLayout.LayoutParams( (int)(orgWidth * 0.44), ViewGroup.LayoutParams.WRAP_CONTENT));

            // 追加
            ll.addView(monthLabel);
            ll.addView(countLabel);
            ll.addView(amountLabel);

            // Rows start at 26% of the box height and step by (int)(12.35%) of it. For a 400 px
            // box the step is 49, so the six rows sit at 104, 153, 202, 251, 300 and 349 px.
            margin = (int)(orgheight * (double)0.26);
            if (i > 0) {
                margin += i * (int)(orgheight * 0.1235);
            }

            // 配置
            _margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = margin;
            params.rightMargin = _margin;
            ll.setLayoutParams(params);

            fl.addView(ll);
        }
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
        params = new FrameLayout.LayoutParams(orgWidth, orgheight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The box container sits 100 dp plus the navigation bar height below the top of
        // dialogFrame.
        params.topMargin = margin + activity.navigationFragment.getNavHeight();
        fl.setLayoutParams(params);

        dialogFrame.addView(fl);

        closeButton.bringToFront();
    }

    /**
     * Fills the labels from the "store" or "delivery" array. Rows keep their zero placeholders
     * when json is null or when the key is absent, since getJSONArray then throws and the outer
     * catch ends the method.
     */
    public void populateData() {
        if (this.json == null) { return; }

        try {
            JSONArray jsonArray = null;
            int tagId = 0;

            // For the store layout tagId is 9999 and index 0 is skipped, so JSON entry i fills row
            // i-1. Entry 1 goes to tags 10000, 10010 and 10020, entry 5 to 10004, 10014 and 10024,
            // and entry 0 is never shown. Delivery maps entry i straight to row i (tags 20000+i
            // and so on).
            if (this.dialogType == 0) {
                tagId = 9999;
                jsonArray = this.json.getJSONArray("store");
            } else {
                tagId = 20000;
                jsonArray = this.json.getJSONArray("delivery");
            }

            if (jsonArray == null) { return; }

            // Six passes cover delivery rows 0 to 5 and store entries 1 to 5.
            for (int i = 0; i < 6; i++) {
                if (this.dialogType == 0 && i == 0) { continue; }

                TextView monthTxt = (TextView) this.dialogFrame.findViewWithTag(String.valueOf(i + tagId + 20));
                TextView countTxt = (TextView) this.dialogFrame.findViewWithTag(String.valueOf(i + tagId));

                // If no label carries the computed tag, that row is skipped and the loop goes on.
                if (countTxt == null) { continue; }

                TextView amountTxt = (TextView) this.dialogFrame.findViewWithTag(String.valueOf(i + tagId + 10));

                if (amountTxt == null) { continue; }

                try {
                // An index past the end of the array makes getJSONObject throw JSONException. The
                // inner catch logs it and the loop moves on to the next index.
                JSONObject json = jsonArray.getJSONObject(i);

                if (json == null) { return; }

                // Only the part of "month" after the first slash is shown. It is parsed to an int,
                // so a leading zero is dropped: "04" prints as 4月.
                String[] month = json.getString("month").split("/");
                String count = json.getString("count");
                String amount = json.getString("amount");

                monthTxt.setText(String.format("%d", Integer.valueOf(month[1])) + "月");
                // %,d adds the default locale's grouping separators, so 12345 shows as 12,345 in
                // English locales.
                countTxt.setText(String.format("%,d", Integer.valueOf(count)) + resources.getString(R.string.ctc_mypage_info_use_unit));
                amountTxt.setText(String.format("%,d", Integer.valueOf(amount)) + resources.getString(R.string.ctc_mypage_info_amount_unit));
                } catch (JSONException e) {
                    Log.w(tag, "Invalid history entry at index " + i, e);
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole dialog, views and data included, is built here. DialogFragment calls onCreate
        // before onCreateDialog, which only returns this instance.
        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();

        // ダイアログ作成
        dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // The transparent window background leaves only the bitmaps visible, with no default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

        // 初期化
        this.dialogType = getArguments().getInt("DialogType");

        // UI作成
        if (dialogType == 0) {
            // dialogType values other than 0 and 1 build no layout.
            buildStoreLayout();
        } else if (dialogType == 1) {
            buildDeliveryLayout();
        }

        // データ
        populateData();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dialogサイズ
        Dialog dialog = getDialog();

        // This runs after onCreateDialog, so getDialog returns the dialog built in onCreate. Width
        // and height come from the activity's getDensity and getStartX values, truncated to int.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int)activity.getDensity();
        params.height = (int)activity.getStartX();

        dialog.getWindow().setAttributes(params);
    }

}
