/*
 * Builds a loyalty-point screen in code: a card image with email and name fields and a login
 * button on top, a CODE_128 barcode made from the member number, and image buttons for new users,
 * info and history, all stacked into point_frame inside the inflated scroll view. onCreate stores
 * the activity and resources and shows the loading indicator. onCreateView inflates the root view
 * once and starts a thread that runs run(). run() waits 400 ms, then posts buildLayout to the main
 * thread and hides the loading indicator. Sizes and margins are fractions of the screen width, and
 * images are read from files under AppPreferences' common path and resized by the activity's image
 * scale. onResume resets the navigation icons and the footer each time the screen is shown.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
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
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class PointFragment extends AbstractCommonFragment implements
		Runnable,PalletImageManager.ResultListener {

	/**
	 * Built once in onCreateView and reused when the view is recreated; onDestroy sets it to null,
	 * and the posted runnable in run checks it before building.
	 */
	RelativeLayout rootView;
	RootActivityImpl activity;
	LinearLayout pointFrame;
	FrameLayout cardFrame;
	Resources resources;
	EditText mailInput;
	EditText nameInput;
	String message = "";


	ImageView cardImage;
	ImageView loginButton;
	ImageView newUserButton;
	ImageView aboutButton;

	PointDialogFragment pointDialog;
	/**
	 * Stops a second barcode tap from stacking another PointDialogFragment; this file only ever
	 * sets it to true, and the field is public so other code can clear it.
	 */
	public boolean dialogOpened = false;
	

	/**
	 * Returns null when contents is null or when the writer throws IllegalArgumentException for
	 * the format; a WriterException goes to the caller, which here leaves the barcode image empty.
	 */
	private Bitmap encodeBarcode(String contents, BarcodeFormat format,
			int img_width, int img_height) throws WriterException {
		if (contents == null) {
			return null;
		}

		// Adds a CHARACTER_SET hint only when charsetFor finds a wide character; otherwise hints
		// stays null and the writer uses its default.
		String encoding = charsetFor(contents);

		Map<EncodeHintType, Object> hints = null;

		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();

		BitMatrix result;

		try {
			result = writer.encode(contents, format, img_width, img_height, hints);
		} catch (IllegalArgumentException iae) {

			// Unsupported format
			return null;

		}

		// Uses the matrix's own dimensions rather than the requested ones, so the pixel array
		// always matches what the writer produced.
		int width = result.getWidth();

		int height = result.getHeight();

		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {

			// Pixels are stored row by row, so row y starts at y * width; with width 1450, row 2
			// starts at index 2900.
			int offset = y * width;

			for (int x = 0; x < width; x++) {

				// Set modules become opaque black and unset ones opaque white, with full alpha so
				// nothing behind the bitmap shows through.
				pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;

			}
		}

		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// A stride equal to width copies the row-major array one row after another with no
		// padding.
		image.setPixels(pixels, 0, width, 0, 0, width, height);

		return image;

	}

	/**
	 * Returns "UTF-8" at the first character above 0xFF, such as any kana; for empty input or text
	 * made only of Latin-1 characters it returns null.
	 */
	private static String charsetFor(CharSequence contents) {

		for (int i = 0; i < contents.length(); i++) {

			if (contents.charAt(i) > 0xFF) {

				return "UTF-8";


			}

		}

		return null;

	}


	private void buildLayout(){
		// Used only for the bottom margins of the info and history buttons; density 2 and image
		// scale 1.5 give 3, so the margin is 150 * 3 = 450 px.
		float scale = activity.getDisplayDensity() * activity.getImageScale();
		ScrollView scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollView1);
		pointFrame = (LinearLayout) scrollView.findViewById(R.id.point_frame);
		cardFrame = new FrameLayout(getActivity());

		Bitmap image = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "point/point_login_card.png").getAbsolutePath());
		// A 600x400 file at image scale 0.5 becomes 300x200, and the layout params below use the
		// resized size, so the view matches the bitmap.
		if (activity.getImageScale() != 1) {
			image = AppUtils
					.resizeBitmap(image, image.getWidth() * activity.getImageScale(), image
							.getHeight()
							* activity.getImageScale());
		}
		cardImage = new ImageView(getActivity());
		cardImage.setImageBitmap(image);
		FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
				image.getWidth(), image.getHeight());
		cardImage.setLayoutParams(cardParams);
		cardFrame.addView(cardImage);

		mailInput = new EditText(getActivity());
		mailInput.bringToFront();
		mailInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// The product is cut to an int, so at image scale 1.5 the size is 33 and at 1.25 it is 27.
		mailInput.setTextSize((int) (22 * activity.getImageScale()));

		mailInput.setMaxLines(1);
		mailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mailInput.setTextColor(Color.parseColor("#000000"));
		mailInput.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));
		// On a 1080-wide screen each field is 702 x 162 px; the width is cast to int before and
		// after the multiply.
		FrameLayout.LayoutParams mailInputParams = new FrameLayout.LayoutParams(
				(int) ((int) activity.getScreenWidth() * 0.65),
				(int) (activity.getScreenWidth() * 0.15));
		mailInputParams.gravity = Gravity.RIGHT | Gravity.TOP;
		// The two top margins stack the fields over the card: at width 1080 they are 202 and 375
		// px. The right margin uses content width, not screen width.
		mailInputParams.topMargin = (int) (activity.getScreenWidth() * 0.1875);

		mailInputParams.rightMargin = (int) (activity.getContentWidth() * 0.055);
		mailInput.setLayoutParams(mailInputParams);
		cardFrame.addView(mailInput);

		nameInput = new EditText(getActivity());
		nameInput.bringToFront();
		nameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		nameInput.setMaxLines(1);
		nameInput.setTextSize((int) (22 * activity.getImageScale()));
		nameInput.setTextColor(Color.parseColor("#000000"));
		nameInput.setBackgroundColor(resources.getColor(android.R.color.holo_blue_light));
		FrameLayout.LayoutParams nameInputParams = new FrameLayout.LayoutParams(
				(int) ((int) activity.getScreenWidth() * 0.65),
				(int) (activity.getScreenWidth() * 0.15));
		nameInputParams.gravity = Gravity.RIGHT | Gravity.TOP;
		nameInputParams.topMargin = (int) (activity.getScreenWidth() * 0.34791666);

		nameInputParams.rightMargin = (int) (activity.getContentWidth() * 0.055);
		nameInput.setLayoutParams(nameInputParams);
		cardFrame.addView(nameInput);

		Bitmap image2 = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "point/point_login_btn.png").getAbsolutePath());
		if (activity.getImageScale() != 1) {
			image2 = AppUtils.resizeBitmap(image2,
					image2.getWidth() * activity.getImageScale(), image2.getHeight()
							* activity.getImageScale());
		}
		loginButton = new ImageView(getActivity());
		loginButton.setImageBitmap(image2);
		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
				image2.getWidth(), image2.getHeight());
		btnParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Places the login button below both fields; at width 1080 it is 572 px from the top of
		// the card frame.
		btnParams.topMargin = (int) (activity.getScreenWidth() * 0.53);
		loginButton.setLayoutParams(btnParams);
		cardFrame.addView(loginButton);

		pointFrame.addView(cardFrame);
		// Reads both fields only when tapped and sends them under "mail_address" and "name_kana".
		// The loading indicator is shown before the request starts.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				String mail = String
						.valueOf(mailInput.getText());
				String name = String
						.valueOf(nameInput.getText());
				bundle.putString("mail_address",mail);
				bundle.putString("name_kana",name);
				activity.showLoading(true);
				activity.handleRequest("GET_POINT_REQUEST_START",null,bundle);
			}
		});

		// 区切り線
		FrameLayout divider = new FrameLayout(getActivity());
		// A full-width divider one pixel tall, used between the sections.
		FrameLayout.LayoutParams divParams = new FrameLayout.LayoutParams(
				(int) activity.getScreenWidth(), 1);
		divider.setBackgroundColor(Color.parseColor("#c8c7cc"));
		divider.setLayoutParams(divParams);
		pointFrame.addView(divider);

		// バーコード
		FrameLayout barcodeFrame = new FrameLayout(getActivity());
		// The white band is 25% of the screen width tall, and the barcode inside it is 15% tall
		// and centred, which leaves a margin above and below.
		barcodeFrame.setLayoutParams(new FrameLayout.LayoutParams(
				(int) activity.getScreenWidth(), (int) (activity
						.getScreenWidth() * 0.25)));
		barcodeFrame.setBackgroundColor(Color.WHITE);
		// Reads the static appConfig and userInfo on RootActivityImpl, so both must be set before
		// the posted buildLayout runs.
		String content = RootActivityImpl.appConfig.getBarcodePrefix()
				+ RootActivityImpl.userInfo.getMembershipNumber();

		ImageView barcodeImage = new ImageView(getActivity());
		// The barcode is encoded at a fixed 1450x250 and then fitted by the ImageView into the
		// smaller box. If encoding fails the view gets no image, or a null bitmap.
		try {
			// バーコード生成
			Bitmap barcode = encodeBarcode(content,
					BarcodeFormat.CODE_128, 1450, 250);

			barcodeImage.setImageBitmap(barcode);
		} catch (WriterException e) {
		}

		FrameLayout.LayoutParams bcParam = new FrameLayout.LayoutParams(
				(int) activity.getScreenWidth(), (int) (activity
						.getScreenWidth() * 0.15));
		bcParam.gravity = Gravity.CENTER;
		barcodeImage.setLayoutParams(bcParam);
		barcodeFrame.addView(barcodeImage);

		barcodeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the barcode opens the dialog with TYPE "POINT" only while dialogOpened
				// is false; show commits the transaction under the tag "Tag".
				if (!dialogOpened) {
					FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager
							.beginTransaction();

					pointDialog = PointDialogFragment.newInstance();

					Bundle bundle = new Bundle();
					bundle.putString("TYPE", "POINT");
					pointDialog.setArguments(bundle);

					pointDialog.show(transaction, "Tag");
					dialogOpened = true;
				}
			}
		});

		pointFrame.addView(barcodeFrame);

		// 区切り線
		FrameLayout divider2 = new FrameLayout(getActivity());
		FrameLayout.LayoutParams divParams2 = new FrameLayout.LayoutParams(
				(int) activity.getScreenWidth(), 1);
		divider2.setBackgroundColor(Color.parseColor("#c8c7cc"));
		divider2.setLayoutParams(divParams2);
		pointFrame.addView(divider2);

		FrameLayout newUserbtnFrame = new FrameLayout(getActivity());

		Bitmap newuser = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "point/point_btn_new-user.png").getAbsolutePath());
		if (activity.getImageScale() != 1) {
			newuser = AppUtils
					.resizeBitmap(newuser, newuser.getWidth()
							* activity.getImageScale(), newuser.getHeight()
							* activity.getImageScale());
		}
		newUserButton = new ImageView(getActivity());
		newUserButton.setImageBitmap(newuser);
		FrameLayout.LayoutParams newUserBtnParams = new FrameLayout.LayoutParams(
				newuser.getWidth(), newuser.getHeight());
		newUserBtnParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// The new-user button is centred with a margin of 5% of the screen width above it.
		newUserBtnParams.topMargin = (int) (activity.getScreenWidth() * 0.05);
		newUserButton.setLayoutParams(newUserBtnParams);
		newUserbtnFrame.addView(newUserButton);

		pointFrame.addView(newUserbtnFrame);

		newUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Sends activity.startupParam as MOVE_URL with ACCESS "1" through callback.onLog
				// under the "move_web" key.
				bundle.putString("MOVE_URL", activity.startupParam);
				bundle.putString("ACCESS","1");

				callback.onLog(tag, "move_web", bundle);
			}
		});

		FrameLayout aboutbtnFrame = new FrameLayout(getActivity());
		Bitmap aboutInfo = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "point/point_btn_about.png").getAbsolutePath());
		if (activity.getImageScale() != 1) {
			aboutInfo = AppUtils.resizeBitmap(aboutInfo, aboutInfo
					.getWidth() * activity.getImageScale(), aboutInfo.getHeight()
					* activity.getImageScale());
		}
		aboutButton = new ImageView(getActivity());
		aboutButton.setImageBitmap(aboutInfo);
		FrameLayout.LayoutParams aboutBtnParams = new FrameLayout.LayoutParams(
				aboutInfo.getWidth(), aboutInfo.getHeight());
		// The info button sits at the right of aboutbtnFrame; the history button below shares this
		// frame at the left, so the two share one row.
		aboutBtnParams.gravity = Gravity.RIGHT | Gravity.TOP;
		aboutBtnParams.topMargin = (int) (activity.getScreenWidth() * 0.03);
		aboutBtnParams.rightMargin = (int) (activity.getScreenWidth() * 0.045);
		// This bottom margin gives the last row its space at the end of the scroll content.
		aboutBtnParams.bottomMargin = (int) (150 * scale);
		aboutButton.setLayoutParams(aboutBtnParams);
		aboutbtnFrame.addView(aboutButton);

		pointFrame.addView(aboutbtnFrame);

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Same "move_web" log as the new-user button, but MOVE_URL is
				// activity.accessToken.
				bundle.putString("MOVE_URL", activity.accessToken);
				bundle.putString("ACCESS","1");
				callback.onLog(tag, "move_web", bundle);
			}
		});

		Bitmap pointHistoryInfo = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ "point/point_btn_history.png").getAbsolutePath());
		if (activity.getImageScale() != 1) {
			pointHistoryInfo = AppUtils.resizeBitmap(pointHistoryInfo, pointHistoryInfo
					.getWidth() * activity.getImageScale(), pointHistoryInfo.getHeight()
					* activity.getImageScale());
		}

		// Reuses the aboutButton field for the history button, so after buildLayout the field
		// points to the history view while both stay in the frame.
		aboutButton = new ImageView(getActivity());
		aboutButton.setImageBitmap(pointHistoryInfo);
		FrameLayout.LayoutParams aboutBtnParams2 = new FrameLayout.LayoutParams(
				pointHistoryInfo.getWidth(), pointHistoryInfo.getHeight());
		aboutBtnParams2.gravity = Gravity.LEFT | Gravity.TOP;
		aboutBtnParams2.topMargin = (int) (activity.getScreenWidth() * 0.03);
		aboutBtnParams2.leftMargin = (int) (activity.getScreenWidth() * 0.045);
		aboutBtnParams2.bottomMargin = (int) (150 * scale);
		aboutButton.setLayoutParams(aboutBtnParams2);
		aboutbtnFrame.addView(aboutButton);

		// 利用履歴画面へ
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Unlike the other two buttons, this bundle has no ACCESS entry, only MOVE_URL
				// taken from activity.sessionCookie.
				bundle.putString("MOVE_URL", activity.sessionCookie);
				callback.onLog(tag, "move_web", bundle);
			}
		});


	}




	/**
	 * Has an empty body, so results from the image manager have no effect on this screen.
	 */
	@Override
	public void onResult(Bitmap bitmap, String url) {

	}

	/**
	 * Shows the loading indicator straight away; only the runnable posted from run hides it.
	 */
	@Override
	public void onCreate(Bundle savedInstantState) {
		super.onCreate(savedInstantState);
		tag = "PointFragment";
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		activity.showLoading(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstantState) {
		// On reuse the cached view is detached from its old parent, since a view can have only one
		// parent, and it is returned without being built again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
			return rootView;
		}
		// Inflates only on a fresh start; with a saved state and no cached view, rootView stays
		// null and null is returned.
		if (savedInstantState == null) {

			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_point, null);
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

			// Building is deferred to run() on another thread, so onCreateView returns the empty
			// inflated layout first.
			new Thread(this).start();

		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Clearing the views and the reference means a later onCreateView inflates and builds a
		// new layout.
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Negative leftNavigation or rightNavigation selects the default icons (left 0, right 2);
		// otherwise the given index is applied to slot 0 or 1.
		if(activity != null ){
			activity.clearPending();
			activity.callAttempts = 2;
			if (activity.navigationFragment != null) {
				if (leftNavigation >= 0) {
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					activity.navigationFragment.setLeftIcon(0);
					activity.navigationFragment.setLeftClickListener(0);
				}
				if (rightNavigation >= 0) {
					activity.navigationFragment.setNavIcon(rightNavigation, 1);
					activity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					activity.navigationFragment.setRightIcon(2);
					activity.navigationFragment.setRightClickListener(2);
				}

			}

			if (activity.footerFragment != null) {
				// Shows the footer with the "POINT," message only when the activity has a footer
				// fragment.
				activity.showFooterMessage("POINT,",null);
				activity.setFooterVisible(true);
			}
		}
	 }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void run() {
		try {
			// The sleep runs on the worker thread. Views can only be changed on the main thread,
			// so the layout work is posted to the main looper.
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public
				void run() {
					// rootView can be null if the fragment was destroyed during the delay;
					// building is skipped, but the loading indicator is still hidden.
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

		}
	}


}
