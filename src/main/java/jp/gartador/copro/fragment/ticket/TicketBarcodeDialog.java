/*
 * Shows a ticket barcode in a dialog. onCreate builds a title-less, full-screen Dialog with a
 * transparent background from a layout resource. It then calls buildContent, which adds an
 * explanation text, a CODE_128 barcode image, the barcode string and a close button. The barcode
 * string joins the user id and the ticket id passed in the arguments. encodeBarcode draws that
 * string with ZXing, and onCreateDialog only hands back the Dialog that onCreate already built.
 */
package jp.gartador.copro.fragment.ticket;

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

/**
  * チケットバーコードダイアログ
  * TicketBarcodeDialog.java
  *
  */
public class TicketBarcodeDialog extends DialogFragment {
	private String tag = "TicketBarcodeDialog";

    /**
     * Set in onCreate and read by buildContent, so they hold values only after onCreate has
     * started.
     */
    private RootActivityImpl activity;
    private String ticketId;

    Resources resources;

    private Dialog dialog;

    private FrameLayout frame;
    private LinearLayout layout;

    private DisplayMetrics displayMetrics;



    /**
     * Returns null when contents is null or when the writer rejects the contents with
     * IllegalArgumentException. A WriterException is passed on to the caller.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format,
            int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }

        // A UTF-8 hint is added only when charsetFor finds a character above 0xFF. For example,
        // "12:34" gets no hints, so the writer uses its default character set.
        String encoding = charsetFor(contents);

        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The matrix size can differ from the requested width and height, so the bitmap takes its
        // size from the matrix.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row at index y*w+x. For example, with w=300 the point (5,2)
            // lands at 605.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ?
                                     BLACK : WHITE;
            }
        }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // A stride of w with offset 0 copies the whole array into the bitmap, one row per w
            // entries.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character's code is above 0xFF, otherwise null. An empty
     * sequence gives null.
     */
    private static String charsetFor(CharSequence contents) {
        int l = contents.length();
        for (int i = 0; i < l; i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Fully opaque ARGB colours, with alpha FF, used for the matrix's unset and set modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
	 * 本インスタンス取得
     * @return TicketBarcodeDialog instance
     */
	public static TicketBarcodeDialog newInstance() {
		return new TicketBarcodeDialog();
	}

    /**
     * チケットバーコードダイアログ ビルド
     */
    private void buildContent(){
    	// --- フレーム
    	 frame = (FrameLayout)dialog.findViewById(R.id.ticket_dialog_frame);
    	// --- レイアウト
		 layout = (LinearLayout)dialog.findViewById(R.id.ticket_dialog_layout);
		 layout.setBackgroundResource(R.drawable.frame_border);

		// 説明文
		String description = resources.getString(R.string.ticket_barcode_explain);
		TextView textViewDescription = new TextView(activity);
		textViewDescription.setTextColor(Color.BLACK);
		textViewDescription.setTextSize(14);
		textViewDescription.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewDescription.setText(description);


		// Converts dp to pixels: a 40dp top margin and a 30dp bottom margin, reused under the
		// barcode text. At a display density of 2.0 these are 80 and 60 px.
		int scaledPixels5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, displayMetrics);
		int scaledPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);

		// The text width is 90 percent of activity.getDensity(), truncated to an int.
		int width = (int)(activity.getDensity() * 0.9);
		LinearLayout.LayoutParams paramsDescription = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsDescription.gravity = Gravity.CENTER_HORIZONTAL;
		paramsDescription.topMargin = scaledPixels5;
		paramsDescription.bottomMargin = scaledPixels;
		textViewDescription.setLayoutParams(paramsDescription);

		layout.addView(textViewDescription);


        // The encoded and displayed value is the user id, a colon, then the ticket id.
        String barcode = RootActivityImpl.userInfo.getUserId() + ":" + ticketId;


    	// バーコード画像
    	ImageView im = new ImageView(getActivity());

		Bitmap etcIcon = null;

		try {
			// The barcode is requested at 60 and 18 percent of activity.getDensity(). The bitmap's
			// final size comes from the writer's matrix.
			int maxEan13Width =(int)(activity.getDensity() * 0.6);
			int maxEan13Height =(int)(activity.getDensity() * 0.18);

			etcIcon = encodeBarcode(barcode,  BarcodeFormat.CODE_128, maxEan13Width ,maxEan13Height);

			im.setImageBitmap(etcIcon);

		} catch (WriterException we) { }

		// The image view is sized to the bitmap's own width and height, so the barcode is shown
		// without scaling.
		LinearLayout.LayoutParams paramsEtc = new LinearLayout.LayoutParams(etcIcon.getWidth(), etcIcon.getHeight());
		paramsEtc.gravity = Gravity.CENTER;
		im.setLayoutParams(paramsEtc);
    	layout.addView(im);


        // バーコード文字列
        TextView textView = new TextView(getActivity());
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setText(barcode);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.bottomMargin = scaledPixels;
        textView.setLayoutParams(params);
        layout.addView(textView);

        // 閉じるボタン
		String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/point/point_popup_close.png";
        Bitmap closeBtn = BitmapFactory.decodeFile(new File( path ).getAbsolutePath());

		// 閉じるボタンのサイズを引き伸ばす
		if ( activity.getEndX() != 1 ) {
			closeBtn = AppUtils.scaleBitmap(closeBtn,
				closeBtn.getWidth()  * activity.getEndX(),
				closeBtn.getHeight() * activity.getEndX() );
		}

        ImageButton closebt =new ImageButton(getActivity());//閉じるボタン生成
        closebt.setBackground(null);
        closebt.setImageBitmap(closeBtn);
        closebt.setOnClickListener(new View.OnClickListener(){//リスナー登録
            @Override
            public void onClick(View v) {
                // 閉じる処理
                dismiss();
            }
        });

        // The button sits at the right of the frame, 10 px taller than its image.
        FrameLayout.LayoutParams frparam = new FrameLayout.LayoutParams(closeBtn.getWidth() , closeBtn.getHeight() + 10);
        frparam.gravity = Gravity.RIGHT;
        closebt.setLayoutParams(frparam);
        frame.addView(closebt);

        // (本体)レイアウト設定
        int paddingSize = closeBtn.getWidth() / 4;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins( paddingSize, paddingSize, paddingSize, paddingSize);
        layout.setLayoutParams(layoutParams);
    }

	/**
	 * onCreate
	 * 主処理：自動実行
     * @param  savedInstanceState Bundle
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be a RootActivityImpl.
        activity = (RootActivityImpl)getActivity();

		// resource 取得
 		resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        Bundle bundle = getArguments();
        // If the key is absent, ticketId keeps its unset value.
        if(bundle.containsKey("TICKET_ID")) {
            ticketId = bundle.getString("TICKET_ID");
        }

        dialog = new Dialog(getActivity());
        // requestFeature must be called before setContentView, which is why it comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ticket_dialog);

        // コンテンツ生成
    	buildContent();

     }

    /**
     * onCreateDialog
     * 主処理：自動実行
     * @param  savedInstanceState Bundle
     * @return  Dialog 生成ダイアログインスタンス
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog built in onCreate, which the fragment lifecycle calls before this
        // method.
        return dialog;
    }


}
