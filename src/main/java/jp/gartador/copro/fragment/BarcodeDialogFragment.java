/*
 * Shows a full-screen member-card dialog. It contains a translucent backing layer, a popup image,
 * a barcode drawn from the stored membership number, the number as text, a close button and, when
 * the activity is not active, a delete button. onCreate reads the barcode type, builds the window
 * and its content view, records the screen width and raises brightness before calling setupViews,
 * which adds every view into one frame. onCreateDialog only returns that prebuilt dialog. Closing,
 * deleting or destroying the fragment sets brightness back to 0 and clears
 * memberFragment.dialogShown.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class BarcodeDialogFragment extends DialogFragment {
	private RootActivityImpl activity;
	/**
	 * Built in onCreate and returned by onCreateDialog. setupViews looks up its views through it,
	 * and both click handlers dismiss it.
	 */
	private Dialog dialog;
	private FrameLayout container;

	Resources resources;
	int unusedCount;

	AlertDialog confirmDialog;
	/**
	 * Screen width in pixels from the display metrics, read by setupViews only to pick the close
	 * button's top margin.
	 */
	int screenWidth;
	/**
	 * Read from R.string.barcode_type in onCreate. setupViews maps "0", "1" and "2" to CODE_128,
	 * EAN_13 and CODABAR, and any other value to CODE_128 with empty contents.
	 */
	String barcodeType;

	public BarcodeDialogFragment() {
		unusedCount = 0;
	}

	/**
	 * Returns null for null contents or when ZXing rejects the format or contents with
	 * IllegalArgumentException; other encoder failures propagate as WriterException. Hints are
	 * passed only when findEncoding asks for UTF-8; otherwise a null map leaves the writer on its
	 * default charset.
	 */
	static Bitmap encodeBarcode(String contents, BarcodeFormat format, int imageWidth, int imageHeight) throws WriterException {
		if (contents == null) {
			return null;
		}

		Map<EncodeHintType, Object> hints = null;
		String encoding = findEncoding(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(contents, format, imageWidth, imageHeight, hints);
		} catch (IllegalArgumentException x) {
			// Unsupported format or contents
			return null;
		}

		// The bitmap takes the matrix's own size rather than the requested one. Each set module
		// becomes opaque black and each unset one opaque white, with pixel (x, y) stored at
		// y*width + x.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" at the first character above 0xff, e.g. a kanji. Text entirely within
	 * 0x00-0xff, including an empty string, gives null.
	 */
	private static String findEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xff) {
				return "UTF-8";
			}
		}
		return null;
	}


	public static BarcodeDialogFragment newInstance() {
		BarcodeDialogFragment f = new BarcodeDialogFragment();
		return f;
	}


	/**
	 * Must run after dialog.setContentView, because every view is looked up in or added to the
	 * inflated layout. Views are stacked in one FrameLayout in add order, so later ones draw on
	 * top of earlier ones.
	 */
	private void setupViews() {
		container = (FrameLayout)dialog.findViewById(R.id.barcode_dialog_fragment);

		FrameLayout frame = (FrameLayout)(
				(ScrollView)dialog.findViewById(R.id.scrollView1))
				.findViewById(R.id.layout_dialog_barcode_frame);

		// Translucent white layer (alpha 204, i.e. 255*0.8) sized from getDensity() and
		// getStartY(). It is added first so it sits beneath the card.
		RelativeLayout Layout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams((int)activity.getDensity(), (int)activity.getStartY());
		Layout.setLayoutParams(frameParams);
		Layout.setBackgroundColor(Color.argb((int)(255*0.8), 255, 255, 255));
		frame.addView(Layout);


		// ベースとなるローカルPath
		AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());

		// When getEndX() is not 1 the image is scaled by that factor in both directions, the same
		// rule used for the close and delete images below.
		Bitmap bm = BitmapFactory.decodeFile(new File(appPreferences.getUrlCommon() + "member/member_popup.png").getAbsolutePath());
		if(activity.getEndX() != 1){
			bm = AppUtils.scaleBitmap(bm, bm.getWidth() * activity.getEndX(),  bm.getHeight() * activity.getEndX());
		}

		ImageView mmb = new ImageView(getActivity());
		LayoutParams layoutParams =	new LayoutParams(bm.getWidth(), bm.getHeight());
		layoutParams.gravity = Gravity.CENTER;
		mmb.setLayoutParams(layoutParams);
		mmb.setImageBitmap(bm);
		frame.addView(mmb);

		// The membership number is both the barcode contents (apart from the CODABAR wrapping and
		// the unknown-type case) and the label text.
		String cardNo = RootActivityImpl.userInfo.getMembershipNumber();

		int width = 0;
		int height = 0;

		Bitmap bitmap 				 = null;
		String encodingContens 		 = null;
		BarcodeFormat barcodeFormat  = null;

		ImageView mmb2 = new ImageView(getActivity());
		try {
			encodingContens = cardNo;
			// An inactive activity uses the configured barcodeType; an active one always uses
			// EAN_13 on the raw number.
			if(!activity.active){

				switch (barcodeType) {
				case "0":
					// CODE128
					barcodeFormat = BarcodeFormat.CODE_128;

					break;
				case "1":
					// EAN13
					barcodeFormat = BarcodeFormat.EAN_13;

					break;
				case "2":
					// CODABAR
					barcodeFormat = BarcodeFormat.CODABAR;
					// CODABAR needs start and stop characters, so the number is wrapped in A; e.g.
					// 123 becomes A123A.
					encodingContens = "A" + cardNo + "A";

					break;

				default:
					// CODE128
					barcodeFormat = BarcodeFormat.CODE_128;
					// Unknown types encode empty contents. When that yields no bitmap, the
					// fallback below encodes the card number as CODE_128.
					encodingContens = "";

					break;
				}

			}else{
				// barcode
				// (JAN13)
				barcodeFormat = BarcodeFormat.EAN_13;
			}

			// Requested barcode size is 60% by 18% of getDensity(); e.g. a value of 1000 asks for
			// 600 x 180.
			width  = (int)(0.6 * activity.getDensity());
			height = (int)(0.18 * activity.getDensity());

			bitmap = encodeBarcode(encodingContens, barcodeFormat, width, height);

			// A null result means null or rejected contents, such as a number whose length or
			// digits EAN-13 refuses. The retry always uses CODE_128 on the raw number.
			if(bitmap == null){
				// Fall back to CODE128
				barcodeFormat = BarcodeFormat.CODE_128;
				bitmap = encodeBarcode(cardNo, barcodeFormat, width, height);
			}

			mmb2.setImageBitmap(bitmap);


		} catch(WriterException e) {
		}

		// If encoding failed or threw WriterException, bitmap is null, and the view wraps its
		// empty content instead of reading a bitmap's size.
		LayoutParams layoutParams2 = bitmap != null
				? new LayoutParams(bitmap.getWidth(), bitmap.getHeight())
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.gravity = Gravity.CENTER;
		layoutParams2.topMargin = (int)(0.1*activity.getDensity());
		mmb2.setLayoutParams(layoutParams2);
		frame.addView(mmb2);

		TextView numberTextView = new TextView(getActivity());
		numberTextView.setTextColor(Color.parseColor("#000000"));
		numberTextView.setText(cardNo);
		// The 12-unit text size is divided by the activity's density2.
		numberTextView.setTextSize(12f/activity.density2);

		LayoutParams layoutParams3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.gravity = Gravity.CENTER;
		layoutParams3.topMargin = (int)(0.23*activity.getDensity());
		numberTextView.setLayoutParams(layoutParams3);
		frame.addView(numberTextView);

		appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
		Bitmap bm2 = BitmapFactory.decodeFile(new File(appPreferences.getUrlCommonCommon() + "beacon/pop_close.png").getAbsolutePath());
		if(activity.getEndX() != 1){
			bm2 = AppUtils.scaleBitmap(bm2, bm2.getWidth() * activity.getEndX(),  bm2.getHeight() * activity.getEndX());
		}

		ImageView cls2 = new ImageView(getActivity());
		cls2.setImageBitmap(bm2);
		LayoutParams layoutParams4 =	new LayoutParams(bm2.getWidth(), bm2.getHeight());
		layoutParams4.gravity = Gravity.RIGHT;
		// The close button is right-aligned. Its top margin is 26% of getStartY(), 28.5% on
		// screens exactly 540 or 1080 px wide, and 27% for widths from 1440 to 1600 px.
		layoutParams4.topMargin = (int)(0.26*activity.getStartY());
		// 540 / 1080 px wide screens
		if (screenWidth == 540 || screenWidth == 1080) {
			layoutParams4.topMargin = (int)(0.285*activity.getStartY());
		}else if(screenWidth >= 1440 && screenWidth <= 1600) {
			// 1440 - 1600 px wide screens
			layoutParams4.topMargin = (int)(0.27 * activity.getStartY());
		}

		cls2.setLayoutParams(layoutParams4);
		cls2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismissing alone does not reset the brightness or the member fragment's flag, so
				// both are reset here as well as in onDestroy.
				dialog.dismiss();
				activity.setScreenBrightness(0);
				activity.memberFragment.dialogShown = false;
			}});
		frame.addView(cls2);

		// The delete button exists only while the activity is not active, centered horizontally at
		// 76% of getStartY() from the top.
		if(!activity.active){
			appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
			Bitmap bm3 = BitmapFactory.decodeFile(new File(appPreferences.getUrlCommon() + "member/member_btn-delete.png").getAbsolutePath());
			if(activity.getEndX() != 1){
				bm3 = AppUtils.scaleBitmap(bm3, bm3.getWidth() * activity.getEndX(),  bm3.getHeight() * activity.getEndX());
			}

			ImageView deleteView = new ImageView(getActivity());
			deleteView.setImageBitmap(bm3);
			LayoutParams layoutParams5 =	new LayoutParams(bm3.getWidth(), bm3.getHeight());
			layoutParams5.gravity = Gravity.CENTER_HORIZONTAL;

			layoutParams5.topMargin = (int)(0.76*activity.getStartY());

			deleteView.setLayoutParams(layoutParams5);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String msg  = null;
					String ok 	= null;
					String no 	= null;
					String yes 	= null;

					// The variable named no holds the delete label, used for the positive button.
					// The variable named yes holds the cancel label, used for the negative button,
					// which only clears confirmDialog.
					msg = resources.getString(R.string.dialog_confirm_title);
					ok 	= resources.getString(R.string.dialog_confirm);
					no 	= resources.getString(R.string.dialog_button_delete);
					yes = resources.getString(R.string.dialog_button_cancel);
					confirmDialog =
							new AlertDialog.Builder(getActivity())
									.setTitle(msg)
									.setMessage(ok)
									.setNegativeButton(yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											confirmDialog = null;
										}
									})
									.setPositiveButton(no, new DialogInterface.OnClickListener() {
										// Deleting clears the stored number, tells
										// MemberCardNewFragment through onMessage, closes this
										// dialog, reloads the member fragment and restores
										// brightness.
										public void onClick(DialogInterface dialog, int id) {
											// delete case
											RootActivityImpl.userInfo.setMembershipNumber("");

											activity.onMessage("MemberCardNewFragment", "update_card_number", (Object) null);

											// モーダル閉じる
											BarcodeDialogFragment.this.dialog.dismiss();
											activity.memberFragment.reload();
											activity.setScreenBrightness(0);
										}
									})
									.show();
					// Set after show() so the confirmation can only be closed with its two
					// buttons.
					confirmDialog.setCancelable(false);
				}
			});
			frame.addView(deleteView);
		}
	}

	/**
	 * Builds the whole dialog here rather than in onCreateDialog, so the views exist before the
	 * framework asks for it. The host must be a RootActivityImpl or the cast fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = (RootActivityImpl) this.getActivity();
		resources = this.getActivity().getResources();
		barcodeType = resources.getString(R.string.barcode_type);


		// Full-screen, title-less window that also shows over the lock screen, dismisses the
		// keyguard, turns the screen on and keeps it on while the card is shown.
		dialog = new Dialog(this.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_barcode_layout);

		// Must be read before setupViews, which uses it for the close button's margin.
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;

		activity.setScreenBrightness(1);
		setupViews();
	}

	/**
	 * Returns the dialog made in onCreate, so onCreate must already have run.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}

	/**
	 * Resets brightness and dialogShown however the dialog went away, not only through the close
	 * or delete buttons.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.setScreenBrightness(0);
		activity.memberFragment.dialogShown = false;
	}
}
