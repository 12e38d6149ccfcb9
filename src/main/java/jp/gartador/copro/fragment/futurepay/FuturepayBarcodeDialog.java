/*
 * Shows a pop-up that draws the signed-in user's card number as a CODE_128 barcode, with an
 * explanation line above it and the number as plain text below. onCreate builds its own Dialog,
 * removes the title, makes the window background transparent and sets the content layout. It then
 * calls buildContent, which finds the frame and inner layout in that content, so the content view
 * has to be set first. onCreateDialog hands back the Dialog already built, and the close button
 * dismisses the fragment.
 */
package jp.gartador.copro.fragment.futurepay;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONObject;

public class FuturepayBarcodeDialog extends DialogFragment{
    private String tag = "FuturepayBarcodeDialog";
    private RootActivityImpl activity;
    /**
     * Built once in onCreate and returned unchanged by onCreateDialog, so every view lookup in
     * buildContent runs against this instance.
     */
    private Dialog dialog;
    private LinearLayout layout;
    private FrameLayout frame;
    private DisplayMetrics displayMetrics;
    private JSONObject jsonData = null;
    Resources resources;

    /**
     * バーコードの作成
     * @param contents バーコード内容に使う文字列
     * @param format バーコードタイプ
     * @param img_width バーコード横幅
     * @param img_height バーコード縦幅
     * @return バーコードのbitmap
     * @throws WriterException
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        // A null card number gives a null bitmap instead of reaching the writer.
        if(contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = null;
        // The hint map is created only when getCharsetHint finds a character above 0xFF; for
        // digits or other Latin-1 text hints stays null.
        String encoding = getCharsetHint(contents);
        if(encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        // An IllegalArgumentException from the writer, such as for contents the format cannot
        // encode, becomes a null result, while WriterException is passed on to the caller.
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // Result from BarcodeWriter is not 0 or 1 but boolean info.
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so cell (x, y) lands at y * width + x: in a 3-wide matrix,
        // cell (2, 1) goes to index 5. The bitmap takes its size from the matrix, not directly
        // from img_width and img_height.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * 日本語対応用の文字列処理
     * @param contents バーコード内容に使う文字列
     * @return Latin-1以外の文字を含む場合は"UTF-8"、それ以外はnull
     */
    private static String getCharsetHint(CharSequence contents) {
        // Checks each UTF-16 unit, and the first one above 0xFF, such as a kanji, returns "UTF-8"
        // at once. Text such as "é" (0xE9), digits or an empty string returns null.
        for (int i = 0; i < contents.length(); i++) {
            if ((int) contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Takes no arguments, because buildContent reads the barcode content from
     * RootActivityImpl.userInfo.
     */
    public static FuturepayBarcodeDialog newInstance(){
        FuturepayBarcodeDialog instance = new FuturepayBarcodeDialog();
        return instance;
    }

    /**
     * ダイアログに表示する内容を作成します.
     */
    private void buildContent() {
        // XML 取得
        frame = (FrameLayout)dialog.findViewById(R.id.futurepay_dialog_frame);
        // frame holds both this layout and the close button, and the layout gets the frame_border
        // background.
        layout = (LinearLayout) dialog.findViewById(R.id.futurepay_dialog_layout);
        layout.setBackgroundResource(R.drawable.frame_border);

        // 説明文
        String desctext = resources.getString(R.string.future_pay_barcode_explain);
        TextView text = new TextView(activity);
        text.setTextColor(Color.BLACK);
        text.setTextSize(17);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(desctext);
        // テキストレイアウトの設定
        int mDescHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        int mPriceHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        // Sizes scale with activity.getDensity(): with a value of 1000, the text is 900 px wide
        // and the barcode is requested at 600 × 180 px.
        int textWidth = (int)(activity.getDensity() * 0.9);
        LinearLayout.LayoutParams tlay = new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlay.gravity = Gravity.CENTER_HORIZONTAL;
        tlay.topMargin = mDescHeight;
        tlay.bottomMargin = mPriceHeight;
        text.setLayoutParams(tlay);
        layout.addView(text);

        String strSrc = RootActivityImpl.userInfo.getFuturePayCardNumber();
        ImageView imageView = new ImageView(getActivity());
        Bitmap bitmap = null;
        try {
            int imgWidth = (int)(activity.getDensity() * 0.6);
            int imgHeight = (int)(activity.getDensity()*0.18);
            bitmap = createBarcodeBitmap(strSrc, BarcodeFormat.CODE_128, imgWidth, imgHeight);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {}
        // The ImageView takes the bitmap's exact pixel size, so the barcode is shown unscaled and
        // centred.
        if (bitmap != null) {
            LinearLayout.LayoutParams play = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            play.gravity = Gravity.CENTER;
            imageView.setLayoutParams(play);
            layout.addView(imageView);
        }

        //value
        text = new TextView(getActivity());
        text.setTextColor(Color.parseColor("#000000"));
        text.setText(strSrc);
        LinearLayout.LayoutParams vlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vlay.gravity = Gravity.CENTER;
        vlay.bottomMargin = mPriceHeight;
        text.setLayoutParams(vlay);
        layout.addView(text);

        // Closeボタンの設定
        AppPreferences appPref5 = AppPreferences.getInstance(activity.getApplicationContext());
        // The close image is read from a file under AppPreferences.getUrlCommon(). When getEndX()
        // is not 1.0, it is scaled by that factor in both directions.
        File fileClose = new File(appPref5.getUrlCommon() + "/point/point_popup_close.png");
        Bitmap bmCloseImg = BitmapFactory.decodeFile(fileClose.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmCloseImg = AppUtils.scaleBitmap(bmCloseImg, (bmCloseImg.getWidth()*activity.getEndX()), (bmCloseImg.getHeight()*activity.getEndX()));
        }
        ImageButton mBtnClose = new ImageButton(getActivity());
        mBtnClose.setBackground(null);
        mBtnClose.setImageBitmap(bmCloseImg);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The button is as wide as the image and 10 px taller, and it sits at the right edge of
        // the frame.
        FrameLayout.LayoutParams clay = new FrameLayout.LayoutParams(
                bmCloseImg.getWidth(), bmCloseImg.getHeight()+10
        );
        clay.gravity = Gravity.RIGHT;
        mBtnClose.setLayoutParams(clay);
        frame.addView(mBtnClose);

        // ダイアログ本体のレイアウト
        int marginX = (int)(bmCloseImg.getWidth()/4);
        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lay.setMargins(marginX,marginX,marginX,marginX);
        layout.setLayoutParams(lay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl)this.getActivity();

        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        dialog = new Dialog(this.getActivity());
        // requestFeature must come before setContentView, and buildContent needs the content to
        // exist, so these steps keep this order.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ダイアログレイアウトを透明にします
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 表示ダイアログのレイアウト指定
        dialog.setContentView(R.layout.fragment_futurepay_dialog);

        // コンテンツ作成
        buildContent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog prepared in onCreate instead of making a new one, and ignores
        // savedInstanceState.
        return dialog;
    }
}
