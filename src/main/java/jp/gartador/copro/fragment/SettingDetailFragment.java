/*
 * Builds a settings help screen out of PNG images that are read from the "setting/" folder under
 * the common path in AppPreferences. onCreate reads the setting id from the arguments. On first
 * creation, onCreateView inflates the layout, resets the activity's pending state and adds the
 * images: the reserve image for id 0, and the timeline image for any other id. For id 1 only, a
 * second timeline image is stacked below the first. onResume sets up the host activity's
 * navigation icons, header and footer each time the screen returns.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class SettingDetailFragment extends AbstractCommonFragment {

	RootActivityImpl activity;
	/**
	 * Selects the image set: 0 shows the reserve image, 1 shows two timeline images, and any other
	 * value shows only the first timeline image.
	 */
	int settingId = 0;
	RelativeLayout rootView;
	Resources resources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "SettingDetailFragment";
		// Bundle.getInt returns 0 when "SETTING_ID" is absent, so a missing argument falls into
		// the reserve-image case.
		settingId = getArguments().getInt("SETTING_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The layout and images are built only when there is no saved state; on a restore, this
		// returns whatever rootView already holds.
		if (savedInstanceState == null) {
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null);
			rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

			activity = (RootActivityImpl)getActivity();
			activity.clearPending();
			resources = getActivity().getResources();

			addHowtoImages();
		}

		return rootView;
	}

	private void addHowtoImages() {
		ScrollView scrollView1 = (ScrollView)rootView.findViewById(R.id.scrollView1);
		FrameLayout setting_detail_frame = (FrameLayout)scrollView1.findViewById(R.id.setting_detail_frame);

		File file1 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/" + "howto_timeline.png");
		File file2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/" + "howto_reserve.png");
		Bitmap bitmap1;

		if (settingId == 0){
			bitmap1 = BitmapFactory.decodeFile(file2.getAbsolutePath());
		} else {
			bitmap1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
		}

		// The bitmap is rescaled by the activity's getEndX factor on both axes, and the step is
		// skipped when the factor is exactly 1. For example, a 640x960 image with factor 1.5
		// passes 960x1440 to scaleBitmap.
		if (activity.getEndX() != 1.0f) {
			bitmap1 = AppUtils.scaleBitmap(bitmap1,
					bitmap1.getWidth() * activity.getEndX(),
					bitmap1.getHeight() * activity.getEndX());
		}

		ImageView image1 = new ImageView(getActivity());
		image1.setImageBitmap(bitmap1);
		image1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		image1.setLayoutParams(p1);
		setting_detail_frame.addView(image1);
		// A FrameLayout places its children at the top-left, so the first image's height, taken
		// after scaling, becomes the second image's top margin and puts it directly below the
		// first.
		int t2_y = bitmap1.getHeight();

		if (settingId == 1) {
			File file3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "setting/" + "howto_timeline2.png");

			Bitmap bitmap2 = BitmapFactory.decodeFile(file3.getAbsolutePath());

			if (activity.getEndX() != 1.0f) {
				bitmap2 = AppUtils.scaleBitmap(bitmap2,
						bitmap2.getWidth() * activity.getEndX(),
						bitmap2.getHeight() * activity.getEndX());
			}

			ImageView image2 = new ImageView(getActivity());
			image2.setImageBitmap(bitmap2);
			FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			p2.topMargin = t2_y;
			image2.setLayoutParams(p2);
			setting_detail_frame.addView(image2);
		}
	}

	@Override
	public void onDestroy() {
		// Child views are removed and the reference is dropped, so the destroyed fragment keeps no
		// view tree.
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {
			activity.clearPending();
			if (activity.navigationFragment != null) {
				activity.navigationFragment.setLeftIcon(1);
				activity.navigationFragment.setLeftClickListener(1);
				activity.navigationFragment.setRightIcon(2);
				activity.navigationFragment.setRightClickListener(2);
			}

			// ヘッダ表示、フッタ非表示
			if (activity != null && activity.navigationFragment != null) {
				activity.setHeaderVisible(true);
			}
			// The footer is hidden only when a footer fragment exists.
			if (activity.footerFragment != null) {
				activity.setFooterVisible(false);
			}
		}
	}
}
