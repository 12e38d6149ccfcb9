/*
 * Builds an entry screen whose title image, explanation text and up to three image buttons depend
 * on the account's user type and on an INSTALL argument. onCreate reads both inputs, and
 * onCreateView inflates the layout once and starts a thread. That thread only posts setupViews
 * back to the main looper, where images are loaded from a preferences-based directory and scaled
 * by the activity's factor. Button clicks report an action name through callback.onLog. onResume
 * sets the navigation icons and hides the footer, and it relies on skipButton, which exists only
 * after setupViews has run.
 */
package jp.gartador.copro.fragment.futurepay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class FuturePayTopFragment extends AbstractCommonFragment implements
		Runnable {
	/**
	 * Cast from the host activity in onCreate; while it is still null, onResume returns without
	 * touching navigation.
	 */
	RootActivityImpl activity = null;

	FrameLayout rootView;

	// デバイス情報関連変数
	DisplayMetrics metrics;

	/**
	 * Parsed from the account's user type string and left at 0 when that string is null or empty;
	 * 2 hides the card-member button, 1 hides the registration button, and 0 shows both.
	 */
	int userType = 0;

	/**
	 * Taken from the INSTALL argument; when true it switches the navigation icons and keeps the
	 * skip button invisible.
	 */
	boolean installMode = false;

	/**
	 * Assigned in setupViews and read again in onResume, so it stays null until the posted setup
	 * has run.
	 */
	ImageButton skipButton = null;

	@Override
	public void onStart() {
		super.onStart();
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// フラグメント名設定
		tag = "FuturePayTopFragment";

		// The host must be a RootActivityImpl or this cast throws ClassCastException.
		activity = (RootActivityImpl) getActivity();

		// デバイス情報補完
		metrics = getActivity().getResources().getDisplayMetrics();

		// ユーザタイプ取得
		String type = RootActivityImpl.accountData.getUserType();
		// Integer.valueOf throws NumberFormatException for a non-numeric type, so only empty or
		// numeric strings are expected here.
		if (type != null && type.length() > 0) {
			userType = Integer.valueOf(type);
		}

		// 引数取得
		Bundle bundle = this.getArguments();
		// Arguments must be supplied; without an INSTALL key, installMode stays false.
		if (bundle.containsKey("INSTALL")) {
			installMode = bundle.getBoolean("INSTALL");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is created and no setup
		// thread starts.
		if (container == null) {
			return null;
		}

		// A cached view is reused, but it must first leave its old parent, because adding a view
		// that still has a parent throws IllegalStateException.
		if (rootView != null) {

			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// Only a fresh creation inflates; with saved state and no cached view, this returns null.
		if (savedInstanceState == null) {

			rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(
					R.layout.fragment_futurepay_top, null);

			rootView.setBackgroundColor(Color.rgb(0xf2, 0xf0, 0xeb));

			// The thread does no view work itself; it posts setupViews to the UI thread, where
			// view changes must happen.
			new Thread(this).start();

		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the activity-wide static flag when this fragment is destroyed.
		RootActivityImpl.callQueueDone = false;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (activity == null) {
			return;
		}

		// Drops pending work and resets the attempt counter each time the screen returns to the
		// foreground.
		activity.clearPending();
		activity.callAttempts = 0;

		// ナビゲーション表示関連設定
		if (!installMode) {
			// Outside install mode the left slot uses code 3 and the right slot uses code 4. In
			// install mode the inherited leftNavigation/rightNavigation go to slots 0 and 1 when
			// non-negative; otherwise codes 0 and 2 are used.
			activity.navigationFragment.setLeftIcon(3);
			activity.navigationFragment.setLeftClickListener(3);
		} else {
			if (leftNavigation >= 0) {
				activity.navigationFragment.setNavIcon(leftNavigation, 0);
				activity.navigationFragment.setNavClickListener(leftNavigation, 0);
			} else {
				activity.navigationFragment.setLeftIcon(0);
				activity.navigationFragment.setLeftClickListener(0);
			}
		}
		if (!installMode) {
			activity.navigationFragment.setRightIcon(4);
			activity.navigationFragment.setRightClickListener(4);
		} else {
			if (rightNavigation >= 0) {
				activity.navigationFragment.setNavIcon(rightNavigation, 1);
				activity.navigationFragment.setNavClickListener(rightNavigation, 1);
			} else {
				activity.navigationFragment.setRightIcon(2);
				activity.navigationFragment.setRightClickListener(2);
			}
		}

		// フッター非表示
		if (activity.footerFragment != null) {
			// Hidden only when a footer fragment exists.
			activity.setFooterVisible(false);
		}

		// Re-applies install-mode hiding on resume, but only once setupViews has created the
		// button.
		if (skipButton != null) {
			if (installMode) {
				skipButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void run() {
		try {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setupViews();
					// Hides the loading indicator only after every view is configured.
					activity.showLoading(false);
				}
			});

		} catch (Exception e1) {
		}
	}

	/**
	 * Must run on the main thread after rootView is inflated and activity is set. Each image is
	 * read from disk as getUrlCommon() + "orix/" + file name.
	 */
	public void setupViews() {

		LinearLayout scrollContainer = (LinearLayout) rootView
				.findViewById(R.id.fragment_futurepay_top);

		// 表題画像
		String resourceName = "entry_title.png";
		String resourcePath = AppPreferences.getInstance(
				activity.getApplicationContext()).getUrlCommon()
				+ "orix/" + resourceName;
		Bitmap titleImage;
		titleImage = BitmapFactory.decodeFile(new File(resourcePath)
				.getAbsolutePath());

		// Images are resized only when the factor differs from 1; with a factor of 2, a 200×100
		// image becomes 400×200.
		if (activity.getEndX() != 1) {
			titleImage = AppUtils.scaleBitmap(titleImage, titleImage.getWidth()
					* activity.getEndX(), titleImage.getHeight()
					* activity.getEndX());
		}

		ImageView titleView = (ImageView) scrollContainer
				.findViewById(R.id.titleView);
		titleView.setBackground(null);
		titleView.setImageBitmap(titleImage);
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(vp);

		// 説明ラベル
		float letterSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				0.02f, metrics);
		float lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				1.1f, metrics);
		String staticContent = getResources().getString(
				R.string.future_pay_entry_explain);
		TextView staticContentView = (TextView) scrollContainer
				.findViewById(R.id.explainView);
		staticContentView.setTypeface(null, Typeface.BOLD);
		// setLetterSpacing exists only from API 21 (Lollipop), so older devices keep the default
		// spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			staticContentView.setLetterSpacing(letterSp);
		}

		staticContentView.setLineSpacing(0, lineSpace);
		staticContentView.setTextColor(Color.rgb(0x5f, 0x5f, 0x5f));
		// A bare setTextSize value is in sp.
		staticContentView.setTextSize(12);
		staticContentView.setText(staticContent);

		// Dip margins scale with density; at density 2.0, 15dp gives 30px and 10dp gives 20px.
		int topMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
		int leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		int rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = topMargin;
		titleParams.leftMargin = leftMargin;
		titleParams.rightMargin = rightMargin;
		staticContentView.setLayoutParams(titleParams);

		// ユーザボタン
		if (userType != 2) {
			// カード会員
			resourceName = "entry-choose_user.png";
			resourcePath = AppPreferences.getInstance(
					activity.getApplicationContext()).getUrlCommon()
					+ "orix/" + resourceName;
			Bitmap userImages;
			userImages = BitmapFactory.decodeFile(new File(resourcePath)
					.getAbsolutePath());

			if (activity.getEndX() != 1) {
				userImages = AppUtils.scaleBitmap(userImages,
						userImages.getWidth() * activity.getEndX(),
						userImages.getHeight() * activity.getEndX());
			}

			ImageButton userBtn = (ImageButton) scrollContainer
					.findViewById(R.id.userButton);
			userBtn.setBackground(null);
			userBtn.setImageBitmap(userImages);

			int topMarginUser = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
			LinearLayout.LayoutParams userImagesParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			userImagesParams.gravity = Gravity.CENTER_HORIZONTAL;
			userImagesParams.topMargin = topMarginUser;

			userBtn.setLayoutParams(userImagesParams);

			userBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.onLog(tag, "move_futurepay_carduser",
							null);
				}
			});
		} else {
			ImageButton userBtn = (ImageButton) scrollContainer
					.findViewById(R.id.userButton);
			// GONE, unlike INVISIBLE, frees the button's space, so the next element moves up.
			userBtn.setVisibility(View.GONE);
		}

		// 新規会員登録ボタン
		if (userType != 1) {
			resourceName = "entry-choose_new.png";
			resourcePath = AppPreferences.getInstance(
					activity.getApplicationContext()).getUrlCommon()
					+ "orix/" + resourceName;
			Bitmap registImages;
			registImages = BitmapFactory.decodeFile(new File(resourcePath)
					.getAbsolutePath());

			if (activity.getEndX() != 1) {
				registImages = AppUtils.scaleBitmap(registImages,
						registImages.getWidth() * activity.getEndX(),
						registImages.getHeight() * activity.getEndX());
			}

			ImageButton registButton = (ImageButton) scrollContainer
					.findViewById(R.id.registButton);
			registButton.setBackground(null);
			registButton.setImageBitmap(registImages);

			int topMarginRegist = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
			int bottomMarginRegist = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
			LinearLayout.LayoutParams registImagesParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			registImagesParams.gravity = Gravity.CENTER_HORIZONTAL;
			registImagesParams.topMargin = topMarginRegist;
			// Only this button gets a bottom margin, which separates it from the content below.
			registImagesParams.bottomMargin = bottomMarginRegist;

			registButton.setLayoutParams(registImagesParams);

			registButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.onLog(tag, "move_futurepay_regist", null);
				}
			});
		} else {
			ImageButton registButton = (ImageButton) scrollContainer
					.findViewById(R.id.registButton);
			registButton.setVisibility(View.GONE);
		}

		// スキップボタン
		resourceName = "entry-skip.png";
		resourcePath = AppPreferences.getInstance(
				activity.getApplicationContext()).getUrlCommon()
				+ "orix/" + resourceName;
		Bitmap skipImage;
		skipImage = BitmapFactory.decodeFile(new File(resourcePath)
				.getAbsolutePath());

		if (activity.getEndX() != 1) {
			skipImage = AppUtils.scaleBitmap(skipImage, skipImage.getWidth()
					* activity.getEndX(), skipImage.getHeight()
					* activity.getEndX());
		}

		// Looked up from rootView, not the scroll container; the FrameLayout params below place it
		// at the bottom of the outer frame.
		skipButton = (ImageButton) rootView.findViewById(R.id.skipButton);
		skipButton.setBackground(null);
		skipButton.setImageBitmap(skipImage);

		int topMarginSkip = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
		int bottomMarginSkip = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
		// Full width, with a height equal to the scaled bitmap's pixel height, so the button fits
		// the image exactly.
		FrameLayout.LayoutParams skipImagesParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				skipImage.getHeight());
		skipImagesParams.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.BOTTOM;
		skipImagesParams.topMargin = topMarginSkip;

		skipButton.setLayoutParams(skipImagesParams);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onLog(tag, "move_home", null);
			}
		});

		// INVISIBLE keeps the button's space in install mode, so the layout does not shift.
		if (!installMode) {
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.INVISIBLE);
		}
	}
}
