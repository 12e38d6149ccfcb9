package jp.gartador.copro.fragment;

import android.app.Dialog;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * 全画面バーコードポップアップ
 * TYPE "MEMBER": 会員番号 (MemberCardFragment2), TYPE "POINT": ポイントカード (PointFragment)
 */
public class PointDialogFragment extends DialogFragment {
	private RootActivityImpl activity;
	private Dialog dialog;
	private String type;

	public static PointDialogFragment newInstance() {
		return new PointDialogFragment();
	}

	private void setupViews() {
		FrameLayout frame = (FrameLayout) ((ScrollView) dialog.findViewById(R.id.scrollView1))
				.findViewById(R.id.layout_dialog_barcode_frame);
		frame.setBackgroundColor(Color.argb((int) (255 * 0.8), 255, 255, 255));

		// バーコード内容
		String number;
		String contents;
		BarcodeFormat format = BarcodeFormat.CODE_128;
		if ("POINT".equals(type)) {
			number = RootActivityImpl.appConfig.getBarcodePrefix() + RootActivityImpl.userInfo.getMembershipNumber();
			contents = number;
		} else {
			// the member card's barcode that was tapped: the 7-digit member number after the prefix
			number = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
			if (!RootActivityImpl.appConfig.getBarcodePrefix().equals(" ")) {
				number = RootActivityImpl.appConfig.getBarcodePrefix() + number;
			}
			contents = number;
			if (getResources().getString(R.string.barcode_type).equals("2")) {
				contents = "A" + number + "A";
				format = BarcodeFormat.CODABAR;
			}
		}

		ImageView barcodeView = new ImageView(getActivity());
		int width = (int) (0.9 * activity.getDensity());
		int height = (int) (0.25 * activity.getDensity());
		try {
			Bitmap bitmap = BarcodeDialogFragment.encodeBarcode(contents, format, width, height);
			if (bitmap == null) {
				bitmap = BarcodeDialogFragment.encodeBarcode(number, BarcodeFormat.CODE_128, width, height);
			}
			barcodeView.setImageBitmap(bitmap);
		} catch (WriterException e) {
		}
		LayoutParams barcodeParams = new LayoutParams(width, height);
		barcodeParams.gravity = Gravity.CENTER;
		barcodeView.setLayoutParams(barcodeParams);
		frame.addView(barcodeView);

		TextView numberView = new TextView(getActivity());
		numberView.setTextColor(Color.BLACK);
		numberView.setText(number);
		numberView.setTextSize(14f / activity.density2);
		LayoutParams numberParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numberParams.gravity = Gravity.CENTER;
		numberParams.topMargin = height / 2 + (int) (0.05 * activity.getDensity());
		numberView.setLayoutParams(numberParams);
		frame.addView(numberView);

		// 閉じるボタン
		Bitmap closeBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "beacon/pop_close.png").getAbsolutePath());
		ImageView closeView = new ImageView(getActivity());
		if (closeBitmap != null) {
			if (activity.getEndX() != 1) {
				closeBitmap = AppUtils.scaleBitmap(closeBitmap, closeBitmap.getWidth() * activity.getEndX(), closeBitmap.getHeight() * activity.getEndX());
			}
			closeView.setImageBitmap(closeBitmap);
		}
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
		closeView.setLayoutParams(closeParams);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		frame.addView(closeView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (RootActivityImpl) getActivity();
		type = getArguments() != null ? getArguments().getString("TYPE") : null;

		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_barcode_layout);

		activity.setScreenBrightness(1);
		setupViews();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.setScreenBrightness(0);
		// 呼び出し元の二重表示防止フラグを戻す
		if ("POINT".equals(type)) {
			if (activity.pointFragment != null) activity.pointFragment.dialogOpened = false;
		} else {
			if (activity.memberFragment != null) activity.memberFragment.dialogShown = false;
		}
	}
}
