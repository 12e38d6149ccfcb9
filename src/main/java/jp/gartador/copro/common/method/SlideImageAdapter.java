/*
 * Pager adapter that shows one page per id added through addPageId. Each page is a vertical
 * LinearLayout holding an image frame. In TOP mode, with navigation shown and the activity not
 * expanded, it also holds a caption frame. Images for positive ids are requested from
 * PalletImageManager using the id string, and onResult puts each bitmap into the cached ImageView
 * whose tag equals the returned url. ImageViews stay in imageViews across instantiate and destroy
 * cycles and are found again by tag, so each page id keeps its view. Sizes come from
 * RootActivityImpl metrics and, once loaded, the appInfo ratios.
 */
package jp.gartador.copro.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.AnimatedImageView;
import jp.gartador.copro.config.AppConfig2.TopImage;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class SlideImageAdapter extends PagerAdapter implements PalletImageManager.ResultListener {
	String logTag = "CustomPagerAdapter";
	private Context context;
	/**
	 * Entries are only ever added. instantiateItem and onResult find views here by tag, which is
	 * the page id as a string.
	 */
	private ArrayList<ImageView> imageViews;
	private RootActivityImpl activity;
	private List<Integer> pageIds;
	private float screenWidth = 0;
	private float scaleHeight = 0;
	/**
	 * Product of activity.getEndY() and getEndX(), set in initialize. The offsets and heights
	 * below are multiples of it.
	 */
	private float baseUnit = 0;
	public boolean touchEnabled = false;
	private DisplayMode displayMode = DisplayMode.ZOOM;
	public enum DisplayMode {
		TOP,
		DETAIL,
		ZOOM
	}
	/**
	 * These stay 1, 1 and true unless appInfo was loaded when the adapter was initialized.
	 */
	private double widthRatio = 1;
	private double heightRatio = 1;
	private boolean showNav = true;
	private PalletImageManager imageLoader;
	public SlideImageAdapter(FragmentActivity activity) {
		this.initialize(activity, DisplayMode.TOP);
	}
	public SlideImageAdapter(FragmentActivity activity, DisplayMode displayMode) {
		this.initialize(activity, displayMode);
	}
	private FrameLayout createCaptionPage(int position) {
		// Caption under a TOP image: a shadow strip pulled up 3 baseUnits to overlap the image,
		// then one bold line in the theme colour. The text is the content of the TopImage whose id
		// matches this page. With no match it stays "-", and with several matches the last one
		// wins.
		FrameLayout fm = new FrameLayout(this.context);
		Integer pageId = this.pageIds.get(position);

		ImageView shadowImage = new ImageView(this.context);
		File shadowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "slide_shadow.png");
		Bitmap firstImageBitmap = BitmapFactory.decodeFile(shadowFile.getAbsolutePath());
		// 幅に合わせる
		if (activity.getEndX() != 1) {
			firstImageBitmap = AppUtils.scaleBitmap(firstImageBitmap, activity.getDensity(), firstImageBitmap.getHeight() * activity.getEndX());
		}
		shadowImage.setImageBitmap(firstImageBitmap);
		shadowImage.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP;
		layoutParams.setMargins(0, (int)(-3 * this.baseUnit), 0, 0);
		shadowImage.setLayoutParams(layoutParams);
		fm.addView(shadowImage);

		double colRatio = Math.min(widthRatio, heightRatio);
		TextView content = new TextView(context);
		content.setText("-");
		content.setLines(1);
		content.setTypeface(null, Typeface.BOLD);
		int color = Color.parseColor(activity.colorForRgb(AppPreferences.getInstance(activity.getApplicationContext()).getThemeColor(activity.appId)));
		content.setTextColor(color);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		// The size is truncated: a getEndX() of 1.5 gives 16, not 16.5.
		float scaledSize = (int)(11 * activity.getEndX());
		content.setTextSize(scaledSize);
		for (TopImage topImage : RootActivityImpl.appConfig.getTopImages()) {
			if (topImage.getImageId() != pageId) continue;
			content.setText(topImage.getContent());
		}
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Used as the top margin so the text clears the shadow. baseUnit 2 and colRatio 0.8 give
		// 20 px.
		int marginBottom = (int) (13 * baseUnit * colRatio);
		contentParams.topMargin = marginBottom;
		content.setLayoutParams(contentParams);
		fm.addView(content);
		return fm;
	}
	// 画像ページ生成
	private FrameLayout createImagePage(ImageView imageView, int position) {
		// イメージビューの表示
		FrameLayout fm = new FrameLayout(this.context);
		Integer pageId = this.pageIds.get(position);
		// A cached view passed in from instantiateItem is reused. Otherwise a new view is made and
		// cached: a plain ImageView in TOP mode, an AnimatedImageView in the other modes.
		if (imageView == null) {
			// イメージビューのタイプ決定
			if (this.displayMode == DisplayMode.TOP) {
				imageView = new ImageView(this.context);
			} else {
				imageView = new AnimatedImageView(this.context);
			}
			imageViews.add(imageView);
		}
		// This tag is the key that instantiateItem and onResult use to find the view again.
		imageView.setTag(String.valueOf(pageId));
		// Positive ids are fetched by the loader and -1 shows the bundled drawable. Any other id
		// leaves the view without an image.
		if (pageId > 0) {
			String pageStr = String.valueOf(pageId);
			imageLoader.loadImage(activity, "id=" + pageStr, pageStr);
		}
		else if (pageId == -1) {
			imageView.setImageResource(R.drawable.gmocheckin_img);
		}
		fm.addView(imageView);
		// ビューモード別イメージビュー設定変更
		// トップ画面上
		if (this.displayMode == DisplayMode.TOP) {
			// 画像長押し無効
			imageView.setOnTouchListener(null);
			// 全画面表示なしは画面レイアウトが異なる
			if (!activity.isExpanded) {
				// 影付きイメージ設定
				ImageView shadowImage = new ImageView(this.context);
				File shadowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_shadow.png");
				Bitmap firstImageBitmap = BitmapFactory.decodeFile(shadowFile.getAbsolutePath());
				// 幅に合わせる
				if (activity.getEndX() != 1) {
					firstImageBitmap = AppUtils.scaleBitmap(firstImageBitmap, activity.getDensity(), firstImageBitmap.getHeight() * activity.getEndX());
				}
				shadowImage.setImageBitmap(firstImageBitmap);

				// Width is activity.getDensity() times widthRatio. Height is 536 baseUnits,
				// truncated, then scaled: baseUnit 1.5 and heightRatio 0.5 give 804, then 402 px.
				int width = (int)(activity.getDensity() * widthRatio);
				int height = (int)((int)(536 * this.baseUnit) * heightRatio);
				FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
						width, height);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(fp);
				// Added after the image, so the shadow is drawn on top of it in the frame.
				fm.addView(shadowImage);
			} else {
				// 全画面上
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER;

				imageView.setLayoutParams(layoutParams);
				fm.setLayoutParams(layoutParams);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String pageStr = String.valueOf(pageId);
					// A tap passes the page id to activity.onLog under the name "move_top_image".
					activity.onLog(logTag, "move_top_image", (Object) pageStr);
				}
			});
		}
		else {
			// The exact class check skips subclasses. The adapter's current touch flag is copied
			// each time a page is built.
			if (imageView.getClass() == AnimatedImageView.class) {
				((AnimatedImageView)imageView).touchEnabled = this.touchEnabled;
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			fm.setLayoutParams(lp);
		}
		return fm;
	}
	// 初期化
	private void initialize(FragmentActivity activity, DisplayMode mode) {
		// The activity must be a RootActivityImpl, or the cast throws ClassCastException.
		this.activity = (RootActivityImpl)activity;
		this.context = activity.getApplicationContext();
		this.pageIds = new ArrayList<Integer>();
		this.imageViews = new ArrayList<ImageView>();
		imageLoader = new PalletImageManager(this.activity);
		// The adapter registers itself so that loaded bitmaps arrive in onResult.
		imageLoader.setListener(this);
		// 画面の幅を取得
		screenWidth = this.activity.getDensity();
		baseUnit = this.activity.getEndY() * this.activity.getEndX();
		this.displayMode = mode;
		if (RootActivityImpl.appInfo.loaded) {
			widthRatio = RootActivityImpl.appInfo.imageWidth;
			heightRatio = RootActivityImpl.appInfo.imageHeight;
			showNav = RootActivityImpl.appInfo.ctrlVisible;
		}
	}
	// イメージリソース解除
	public void releaseImages() {
		// Only AnimatedImageView instances are reset. These exist in every mode except TOP.
		for (ImageView view : imageViews) {
			if (view.getClass() != AnimatedImageView.class) continue;
			((AnimatedImageView)view).reset();
		}
	}
	// 画像ロード後処理
	@Override
	public void onResult(Bitmap bitmap, String url) {
		// With a null bitmap the cached view keeps whatever it already shows.
		if (bitmap == null) return;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDensity = activity.getResources().getDisplayMetrics().densityDpi;
			options.inScaled = true;
			options.inSampleSize = 1;
			BitmapFactory.decodeFile(url , options);
			int height = options.outHeight;
			int width = options.outWidth;

			double xRatio = width / activity.getDensity();
			double yRatio = height / activity.getStartX();
			double sampleRatio = Math.min(xRatio, yRatio);
			options.inJustDecodeBounds = false;
			options.inSampleSize = (int)sampleRatio;

			float scaleWidth = screenWidth;
			float scaleHeight = bitmap.getWidth();
			// Only DETAIL pages are resized. Other modes get the bitmap as delivered.
			if (displayMode == DisplayMode.DETAIL) {
				// 実寸を磨度に換算
				float scaledPx = (int)TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 200, this.context.getResources().getDisplayMetrics());
				// sx fits 86% of getDensity() across and sy fits 200 dp down; the smaller wins,
				// then the step factor enlarges it. Example: getDensity() 720, a 600x400 bitmap
				// and 200 dp = 400 px give sx 619/600, sy 1.0, s 1.0 and scale 2.0, so the result
				// is 1200x800.
				float sx = (float)(int)(activity.getDensity() * 0.86) / bitmap.getWidth();
				float sy = (float)scaledPx / bitmap.getHeight();

				// 画像の解像度に応じて拡大率を変える
				float displayWidth = activity.getDensity();
				float scale = 1;
				if (displayWidth <= 540) {
					scale = 3.0f;
				} else if (displayWidth <= 800 && displayWidth > 540) {
					scale = 2.0f;
				} else {
					scale = 1.5f;
				}
				// 短い方に合わせる
				float s = Math.min(sx, sy);
				// A zero factor would collapse the bitmap, so in that case it is left at its size.
				if (s != 0) {
					scaleWidth = bitmap.getWidth() * s * scale;
					scaleHeight = bitmap.getHeight() * s * scale;
					// リサイズ
					bitmap = AppUtils.scaleBitmap(bitmap, scaleWidth, scaleHeight);
				}
			}
			int size = this.imageViews.size();
			for (int cnt = 0; cnt < size; cnt++) {
				ImageView imageView = (ImageView)this.imageViews.get(cnt);
				if (imageView == null) continue;
				// Tags hold the page id string, so a view matches only when url equals that id.
				// Only the first matching view gets the bitmap.
				if (imageView.getTag().equals(url)) {
					// 画像貼り付け
					imageView.setImageBitmap(bitmap);
					break;
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Pages appear in the order of these calls. Call notifyDataSetChanged afterwards so the pager
	 * sees the new count.
	 */
	public void addPageId(Integer id) {
		this.pageIds.add(id);
	}
	// 画像長押し無効
	public void setTouchEnabled(boolean enabled) {
		// The flag is kept for views built later, which copy it in createImagePage. Disabling
		// resets each animated view before turning its touch off.
		this.touchEnabled = enabled;
		for (ImageView view : imageViews) {
			if (view.getClass() != AnimatedImageView.class) continue;
			if (!enabled) {
				((AnimatedImageView)view).reset();
			}
			((AnimatedImageView)view).touchEnabled = enabled;
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	// Methods : @Override
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		//動的ビュー変更時に前の親へのリンク遮断
		container.removeView((View) object);
	}
	@Override
	public int getCount() {
		int result = this.pageIds.size();
		return result;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// position must be below getCount().
		Integer pageId = this.pageIds.get(position);
		String pageStr = String.valueOf(pageId);
		ImageView v = null;
		//変更済み配列にあればそれを使い、以前のview達からは削除
		for (ImageView view : this.imageViews) {
			// 表示用の変更済みイメージがあれば以前のビューからは解除
			if (view.getTag().equals(pageStr)) {
				// 属するコンテナから外れる
				ViewGroup parent = (ViewGroup)view.getParent();
				// A View can have only one parent, so a cached view still inside an old page frame
				// is detached before the new frame adds it.
				if (parent != null) {
					parent.removeView(view);
				}
				// If several cached views share the tag, all of them are detached and the last one
				// is reused.
				v = view;
			}
		}
		LinearLayout ls = null;
		try {
			ls = new LinearLayout(context);
			ls.setOrientation(LinearLayout.VERTICAL);
			// 画像ページ登録
			FrameLayout fm = this.createImagePage(v, position);
			ls.addView(fm);
			// キャプション設定（ナビ表示しないならなし）
			if (displayMode == DisplayMode.TOP && showNav && !activity.isExpanded) {
				FrameLayout captionPage = this.createCaptionPage(position);
				ls.addView(captionPage);
			}
			(container).addView(ls);
		} catch (Exception ex) {
			// The failure is logged and whatever layout was built is still attached, so the pager
			// gets a view for this position. ls is null only if creating the layout itself threw.
			Log.e(logTag, "instantiateItem failed", ex);
			if (ls != null && ls.getParent() == null) {
				(container).addView(ls);
			}
		}
		// This LinearLayout is the page key. isViewFromObject matches it by identity and
		// destroyItem removes it.
		return ls;
	}
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
}
