package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.UserResource;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class NavigationFragment extends AbstractCommonFragment implements
		PalletImageManager.ResultListener {

	RootActivityImpl activity;
	Resources resources;
	DisplayMetrics displayMetrics;

	Drawable background;
	FrameLayout rootLayout;
	Button leftButton;
	Button rightButton;
	TextView titleView;
	ImageView logoView;

	TextView leftBadge;

	int itemWidth;
	int itemHeight;
	int iconPadding;
	int sideMargin;
	int verticalMargin;
	int largeTopMargin;
	int navHeight = 0;

	int leftIconType = -1;
	int rightIconType = -1;
	int leftIconId = -1;
	int rightIconId = -1;

	int badgeCount = 0;

	PalletImageManager downloader;

	private boolean isMenuEnabled(String menuName){
		if (activity == null || activity.connectionHelper == null) {
			return false;
		}
		if( activity.connectionHelper.getmSlideMenuContents() == null){
			return false;
		}
		for( String menu : activity.connectionHelper.getmSlideMenuContents()){
			if( getActivity() == null){
				continue;
			}
			NavigationButton nb = new NavigationButton(getActivity());
			nb.setNavigation(menu, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
            if (menuName.equals("STAMP") &&
                    (nb.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP || nb.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)) {
                return true;
            }
            if(menuName.equals("HISTORY") &&
					nb.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY){
				return true;
			}
            if (menuName.equals("NEWS") &&
                    (nb.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS || nb.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)) {
                return true;
            }
			if( menuName.equals("COUPON") &&
					nb.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON){
				return true;
			}
			if( menuName.equals("TICKET") &&
					nb.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "NavigationFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_navigation, null);
			activity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();
			displayMetrics = resources.getDisplayMetrics();
			downloader = new PalletImageManager(getActivity());
			downloader.setListener(this);
			File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png");
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				if (activity.getEndX() != 1) {
					bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
				}
			}
			background = new BitmapDrawable(getResources(), bmp);
			rootLayout.setBackground(background);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int)(bmp.getHeight() * activity.density2));
			rootLayout.setLayoutParams(params);
			navHeight = (int)(bmp.getHeight() * activity.density2);

			leftButton = (Button) rootLayout.findViewById(R.id.Button1);
			rightButton = (Button) rootLayout.findViewById(R.id.Button2);

			this.titleView = (TextView) rootLayout
					.findViewById(R.id.textView1);

			logoView = (ImageView) rootLayout
					.findViewById(R.id.imageView1);
			logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.55 * activity.density2), (int) (activity.getDensity() * 0.1 * activity.density2));
			if (activity.isExpanded) {
				params2 = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.45 * activity.density2), (int) (activity.getDensity() * 0.08 * activity.density2));
			}
			params2.gravity = Gravity.CENTER;
			if (activity.getDensity() == 1440 && activity.currentIndex == 640) {
				params2.bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
			}
			logoView.setLayoutParams(params2);

			String url = ((RootActivityImpl)activity).paymentRegistrar.getImageId();
			int size = 0;
			if (url != null && !url.equals("")) {
				size = Integer.valueOf(url).intValue();
			}
			if (size > 0) {
				downloader.loadImage(activity, "" + url, url);
			} else {
				titleView.setText(((RootActivityImpl)activity).paymentRegistrar.getName());
			}
		}
		return rootLayout;
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateLayoutSizes();
		setLeftIcon(0);
		setLeftClickListener(0);
		setRightIcon(0);
		setRightClickListener(0);
	}

	@Override
	public void onDestroy() {
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	private void updateLayoutSizes() {
		if (activity == null) {
			return;
		}
		itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics) / activity.density2);
		itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics) / activity.density2);
		if (activity.density == 1080) {
			itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, displayMetrics) / activity.density2);
			itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics) / activity.density2);
		}

			sideMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
			verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
			largeTopMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / activity.density2);
			iconPadding = (int)(9 * activity.getEndX());
		if (activity.density == 1440 && activity.currentIndex == 640 && activity.isExpanded) {
			verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / activity.density2);
		}
	}

	public void setNavIcon(int name, int side) {

		Button button = null;
		if (side == 0) {
			if (leftButton == null) return;
			leftIconId = name;
			leftIconType = -1;
			button = leftButton;
		} else {
			if (rightButton == null) return;
			rightIconId = name;
			rightIconType = -1;
			button = rightButton;
		}

		if (name == 0 || name == 8) {
			if (side == 0) {
				TextView leftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);
				leftBadge.setVisibility(View.INVISIBLE);
			} else {
				TextView rightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);
				rightBadge.setVisibility(View.INVISIBLE);
			}
			button.setVisibility(View.INVISIBLE);
			return;
		} else if (name == 1) {
			if (side == 0) {
				TextView leftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);
				leftBadge.setVisibility(View.VISIBLE);
			} else {
				TextView rightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);
				rightBadge.setVisibility(View.VISIBLE);
			}
		} else {
			if (side == 0) {
				TextView leftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);
				leftBadge.setVisibility(View.INVISIBLE);
			} else {
				TextView rightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);
				rightBadge.setVisibility(View.INVISIBLE);
			}
		}
		button.setVisibility(View.VISIBLE);
		updateLayoutSizes();

		Bitmap bmp = null;

		File file = null;
		if (name == 1) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_menu.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 2) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_back.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 3) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_cancel.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 4) {
			if (activity.changed) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
			} else {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_member.png");
			}
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 5) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_close.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 6) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_add.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 7) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_done.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 9) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 10) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_mypage.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
		button.setBackground(drawable);

		FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(itemWidth, itemHeight);
		if (side == 0) {
			buttonParams2.gravity = Gravity.LEFT;
			buttonParams2.topMargin = verticalMargin;
			buttonParams2.leftMargin = sideMargin;
		} else {
			buttonParams2.gravity = Gravity.RIGHT;
			buttonParams2.topMargin = verticalMargin;
			buttonParams2.rightMargin= sideMargin;
		}
		buttonParams2.bottomMargin = verticalMargin;
		button.setLayoutParams(buttonParams2);
		if (name == 1) {
			refreshBadges();
		}
	}

	public void setRightIcon(int name) {

		if (rightButton == null) return;
		if (name == 4) {
			rightButton.setVisibility(View.INVISIBLE);
			return;
		}
		rightButton.setVisibility(View.VISIBLE);
		TextView rightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);
		rightBadge.setVisibility(View.INVISIBLE);

		updateLayoutSizes();

		rightIconType = name;
		rightIconId = -1;

		itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics) / activity.density2);
		itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics) / activity.density2);
		if (activity.density == 1080) {
			itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, displayMetrics) / activity.density2);
			itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics) / activity.density2);
		}
		sideMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
		verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);

		Bitmap bmp = null;

		File file = null;
		if (name == 0) {
			itemWidth = (int) ((double)activity.getDensity()*0.166);
			if (activity.changed) {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_setting.png");
			} else {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_member.png");
			}
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else if (name == 1) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_add.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else if (name == 2) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_close.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else if (name == 3) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_done.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else if (name == 5) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_close.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else if (name == 10) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_mypage.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bmp != null) {
			if (activity.getEndX() != 1) {
				bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
			}
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
			rightButton.setBackground(drawable);
		}
		FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(itemWidth, itemHeight);
		buttonParams2.gravity = Gravity.RIGHT;
		buttonParams2.topMargin = verticalMargin;
		buttonParams2.rightMargin= sideMargin;
		buttonParams2.bottomMargin = verticalMargin;
		if (name == 5) {
			buttonParams2.topMargin = verticalMargin;
			if (activity.getDensity() >= 1080) {
				buttonParams2.topMargin = largeTopMargin;
			}
		}
		if (activity.density == 1440 && activity.currentIndex == 640 && activity.isExpanded) {
			verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / activity.density2);
			buttonParams2.topMargin = verticalMargin;
			buttonParams2.rightMargin = sideMargin;
			buttonParams2.bottomMargin = verticalMargin;
		}
		rightButton.setLayoutParams(buttonParams2);
	}

	public void setLeftIcon(final int name) {

		if (leftButton == null) return;

		if (name == 3) {
			leftIconId = -1;
			TextView leftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);
			leftBadge.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.INVISIBLE);
			return;
		}
		leftButton.setVisibility(View.VISIBLE);
		updateLayoutSizes();

		leftIconType = name;
		leftIconId = -1;

		itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics) / activity.density2);
		itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics) / activity.density2);
		if (activity.density == 1080) {
			itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, displayMetrics) / activity.density2);
			itemHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, displayMetrics) / activity.density2);
		}
			sideMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
			verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);

		Bitmap bmp = null;

		File file = null;
		if (name == 0) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_menu.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 1) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_back.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 2) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate() + "nav_icon_cancel.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (name == 4) {
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_top.png");
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bmp != null && activity.getEndX() != 1) {
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
		}

		BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			leftButton.setBackgroundDrawable(drawable);
		} else {
			leftButton.setBackground(drawable);
		}

		FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(itemWidth, itemHeight);
		buttonParams2.gravity = Gravity.LEFT;
		buttonParams2.topMargin = verticalMargin;
		buttonParams2.leftMargin = sideMargin;
		buttonParams2.bottomMargin = verticalMargin;
		if (name == 4) {
			buttonParams2.topMargin = verticalMargin;
			if (activity.getDensity() >= 1080) {
				buttonParams2.topMargin = largeTopMargin;
			}
		}
		if (activity.density == 1440 && activity.currentIndex == 640 && activity.isExpanded) {
			verticalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics) / activity.density2);
			buttonParams2.topMargin = verticalMargin;
			buttonParams2.leftMargin = sideMargin;
			buttonParams2.bottomMargin = verticalMargin;
		}
		leftButton.setLayoutParams(buttonParams2);
		refreshBadges();
	}

	public void refreshBadges() {

		if ((this.leftIconType != 0 && this.leftIconId != 1) ||
				this.rightIconId != 1) {
			TextView hiddenLeftBadge = null;
			TextView hiddenRightBadge = null;
			if (this.leftIconType != 0 && this.leftIconId != 1) {
				hiddenLeftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);
				hiddenLeftBadge.setVisibility(View.INVISIBLE);
			}
			if (this.rightIconId != 1) {
				hiddenRightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);
				hiddenRightBadge.setVisibility(View.INVISIBLE);
			}
			// 左右どちらのバッジも非表示なら何もしない
			if (hiddenLeftBadge != null && hiddenLeftBadge.getVisibility() == View.INVISIBLE
					&& hiddenRightBadge != null && hiddenRightBadge.getVisibility() == View.INVISIBLE) {
				return;
			}
		}

		if (activity.userInfo.getUserId() == null
				|| activity.userInfo.equals("")) {
			return;
		}

		if (resources == null)
			return;

		String prefKey = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
		SharedPreferences sharedPref = activity
				.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String installTag = sharedPref.getString("INSTALL_TAG_" + activity.appId, "");
		if (!installTag.equals("INSTALL_END")
				|| activity.userInfo.getUserId().equals("")) {
			return;
		}
		this.leftBadge = (TextView) rootLayout.findViewById(R.id.navi_badge);

		final int widthDiffSpace = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, resources.getDisplayMetrics()) / activity.density2);

		final TextView rightBadge = (TextView) rootLayout.findViewById(R.id.right_navi_badge);

		// 10個以上番号がある場合は、ずらす
		// 設定の読み込みが終わるまで待機
		if ( !activity.isAutoPlay ) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.configLoaded) {

						badgeCount = 0;
						String user_id = AppPreferences.getInstance(getContext()).getUserId(activity.appId);
                        UserResource user = RootActivityImpl.appConfig2.findByUsersId(user_id);
						if (user != null) {
							if (user.coupons != null && isMenuEnabled("COUPON")) {
								badgeCount += user.coupons.size();
							}
							if (user.news != null && isMenuEnabled("NEWS")) {
								badgeCount += user.news.size();
							}
							if (user.timelines != null && isMenuEnabled("HISTORY")) {
								badgeCount += user.timelines.size();
							}
							if (user.stamps != null && isMenuEnabled("STAMP")) {
                                // スタンプの一件以上保持あり（=スタンプカード持っているなら）、スタンプカード枚数は1にしておく
                                if (user.stamps.size() > 0) badgeCount += 1;
							}

							if (user.tickets != null && isMenuEnabled("TICKET")) {
								badgeCount += user.tickets.size();
							}
						}
						int size = (int) ((11) * activity.getEndX());
						leftBadge.setTextSize(size);
						rightBadge.setTextSize(size);

						if (badgeCount >= 0 && badgeCount < 10) {
							int d5 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, resources.getDisplayMetrics()) / activity.density2);

							FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(d5, d5);
							buttonParams2.gravity = Gravity.TOP | Gravity.LEFT;
							buttonParams2.leftMargin = widthDiffSpace;
							leftBadge.setLayoutParams(buttonParams2);
							leftBadge.setText(String.valueOf(badgeCount));

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(d5, d5);
							params.gravity = Gravity.TOP | Gravity.RIGHT;
							params.rightMargin = widthDiffSpace;
							rightBadge.setLayoutParams(params);
						} else {
							FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							buttonParams2.gravity = Gravity.TOP | Gravity.LEFT;
							buttonParams2.leftMargin = widthDiffSpace;
							leftBadge.setLayoutParams(buttonParams2);
							leftBadge.setText(String.valueOf(badgeCount));

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP | Gravity.RIGHT;
							params.rightMargin = widthDiffSpace;
							rightBadge.setLayoutParams(params);
						}

						rightBadge.setText(String.valueOf(badgeCount));

						if (badgeCount != 0) {
							if (leftIconId == 1 || leftIconType == 0) {
								leftBadge.setVisibility(View.VISIBLE);
							}
							if (rightIconId == 1) {
								rightBadge.setVisibility(View.VISIBLE);
							}
						} else {
							if (leftIconId == 1 || leftIconType == 0) {
								leftBadge.setVisibility(View.INVISIBLE);
							}
							if (rightIconId == 1) {
								rightBadge.setVisibility(View.INVISIBLE);
							}
						}

						handler.removeCallbacks(this);

					} else {
						//まだ初期化完了していないのでリトライ
						handler.postDelayed(this, 200);
					}
				}
			}, 500);
		}

		if ( badgeCount == 0 ) {
			leftBadge.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResult(Bitmap bitmap, String url) {
		if( url.equals("maintenance") ){
			callback.onMessage(tag, "maintenance", null);
			return;
		}
		if (bitmap != null) {
			// ロゴサイズの調整
			float scale = (float)activity.getDensity() / (float)bitmap.getWidth();
			int height = (int)((float)bitmap.getHeight() * scale);
			Bitmap newBitmap = AppUtils.scaleBitmap(bitmap, activity.getDensity(), height);
			logoView.setImageBitmap(newBitmap);
		}
	}

	// ロゴ画像とタイトルの表示を切り替え
	public void setBackgroundVisible(boolean visible){
		if( visible ){
			logoView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			rootLayout.setBackground(background);
		}else{
			logoView.setVisibility(View.INVISIBLE);
			titleView.setVisibility(View.INVISIBLE);
			rootLayout.setBackground(null);
		}
	}

	public int getNavHeight() {
		return navHeight;
	}

	public void setLeftClickListener(int tag) {

		if (leftButton == null) return;
		final int finalTag = tag;
		leftButton.setOnClickListener(null);
		leftButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onMessage(NavigationFragment.this.tag, "navigation_left", finalTag);
					}
				});
	}

	public void setNavClickListener(int tag, int side) {

		Button button = null;
		if (side == 0) {
			if (leftButton == null) return;
			button = leftButton;
		} else {
			if (rightButton == null) return;
			button = rightButton;
		}
		final int finalTag = tag;
		button.setOnClickListener(null);
		button
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onMessage(NavigationFragment.this.tag, "navigation_custom", finalTag);
					}
				});
	}

	public void setRightClickListener(int tag) {

		if (rightButton == null) return;
		final int finalTag = tag;
		rightButton.setOnClickListener(null);
		rightButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onMessage(NavigationFragment.this.tag, "navigation_right", finalTag);
					}
				});
	}

}
