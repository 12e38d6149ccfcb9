/*
 * Shows a menu of shop categories: a favorite-shops row at the top, then one row per category with
 * its shop count, where tapping a row reports a "move_shop" event through callback with a category
 * id and name. onCreate reads the memberToShop argument and turns on the activity's loading
 * indicator. onCreateView inflates the layout once and starts run on a new thread, which waits 400
 * ms and then posts buildLayout to the main thread. buildLayout loads images from paths built from
 * AppPreferences, scales them by the activity's getEndX factor, and adds the rows. onResume sets
 * the navigation icons and the footer according to memberToShop and the inherited leftNavigation
 * and rightNavigation values.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopCategoryList;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.prefs.AppPreferences;

/** 
 * CategoryFragment.java
 * メニュー（カテゴリー）画面
 */
public class CategoryFragment extends AbstractCommonFragment implements Runnable {

	// アクティビティ
	RootActivityImpl activity;

	/** デフォルト（未選択）値：ID値 */
	private final int unsetId = -1;
	/** デフォルト（未選択）値：コード値 */
	private final int unsetCode = -1;

	/** 一時停止中かどうか */
	boolean paused = false;

	// レイアウト部品
	TableLayout categoryTable;

	// フラグメントビュー
	View rootView;

	/**
	 * Filled in buildLayout from activity.pushNotifier.getCategories(); CategoryRow.createRow
	 * indexes it by row position, so it must be set before any row is built.
	 */
	ArrayList<ShopCategoryList> categories;
	/**
	 * Resources taken in onCreate; buildLayout reads the favorite_shop label from it.
	 */
	Resources r;

	/** 店舗選択時の戻り先はメンバートップ   */
	public boolean memberToShop;

	int selectedIndex = 0;
	// 行インデックス
	int rowIndex = 0;

	// 画像ビュー
	ImageView waku;
	/**
	 * Title image view; its scaled bitmap height fixes the height of the favorites row and of
	 * every category row's border offset.
	 */
	ImageView img;

	ArrayList<Object> cachedItems;

	/**
	 * Arguments must be present because getArguments() is used without a check; memberToShop is
	 * false when the key is absent, since Bundle.getBoolean defaults to false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "CategoryFragment";

		Bundle arg = this.getArguments();
		memberToShop = arg.getBoolean("memberToShop");

		activity = (RootActivityImpl) this.getActivity();
		//非同期処理対応
		activity.fragmentRestored = true;
		activity.clearPending();

		// リソースの取得
		r = this.getActivity().getResources();
		// The indicator stays on until the task posted by run calls showLoading(false).
		activity.showLoading(true);// ローディング処理
	}

	/**
	 * On later calls the cached rootView is reused instead of being inflated again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView != null) {
			// A view can have only one parent, so the cached view is detached first; returning it
			// while still attached would make the new container throw IllegalStateException when
			// it adds it.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (null != parent) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		// When state is being restored and nothing is cached, nothing is inflated and null is
		// returned, so no layout is built.
		if (savedInstanceState == null) {

			// フラグメントのレイアウトを取得
			rootView = inflater.inflate(R.layout.fragment_category, container, false);
			rootView.setBackgroundColor(Color.WHITE);
			// The thread only sleeps and posts; all view work happens on the main thread inside
			// run's posted task.
			new Thread(this).start(); // 別スレッドでレイアウト構築を開始
		}
		return rootView;
	}

	/**
	 * フラグメントがセットアップされた時に発動
	 * 主にテーブルの作成
	 */
	private void buildLayout() {
		// Called only from the task run posts to the main looper, because views may be changed
		// only on the UI thread.
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.frame);

		// Product of both scale factors, used for margins and line thickness; for example 0.5 ×
		// 0.5 gives 0.25, so a 10 margin becomes (int) 2.5 = 2.
		final float endXRate = activity.getEndX() * activity.getEndY();

		// タイトル画像
		img = (ImageView) rootView.findViewById(R.id.img_title);
		File titleFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_search_title.png");
		String titlePath = titleFile.getAbsolutePath();
		Bitmap bmp = BitmapFactory.decodeFile(titlePath);
		// Scaling is skipped only when the factor is exactly 1.0; a 200×60 bitmap with factor 1.5
		// becomes 300×90.
		if (activity.getEndX() != 1.0f) {
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
		}
		// This height is reused as the favorites row height, the border line's top margin and the
		// table's top offset.
		int titleHeight = bmp.getHeight();
		LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		titleLP.gravity = Gravity.TOP;
		img.setLayoutParams(titleLP);
		img.setImageBitmap(bmp);

		final FrameLayout allLayout = new FrameLayout(this.getActivity());
		FrameLayout.LayoutParams allLayoutLp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, titleHeight);
		allLayoutLp.topMargin = 0;
		allLayout.setLayoutParams(allLayoutLp);
		//背景白
		allLayout.setBackgroundColor(0xFFFFFFFF);

		// リボンの生成
		File ribbonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "multi/multi_search_star.png");
		String ribbonPath = ribbonFile.getAbsolutePath();
		bmp = BitmapFactory.decodeFile(ribbonPath);
		if (activity.getEndX() != 1.0f) {
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
		}
		waku = new ImageView(this.getActivity());
		FrameLayout.LayoutParams wakuParams = new FrameLayout.LayoutParams(
				bmp.getWidth(), bmp.getHeight());
		wakuParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		int ribbonWidth = bmp.getWidth();
		// The ribbon sits 10 × endXRate from the left edge, and the label's left margin below is
		// ribbonWidth + 15 × endXRate, so the text starts just to the right of the ribbon.
		wakuParams.leftMargin = (int) (10 * endXRate);
		waku.setLayoutParams(wakuParams);
		waku.setImageBitmap(bmp);
		allLayout.addView(waku);

		// お気に入りの文字
		TextView cell = new TextView(this.getActivity());
		FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		cellParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		int waku_asitta = (int) (15 * endXRate);
		cellParams.leftMargin = ribbonWidth + waku_asitta;
		cell.setLayoutParams(cellParams);
		cell.setGravity(Gravity.CENTER_VERTICAL);
		String categoryName = r.getString(R.string.favorite_shop);
		cell.setText(categoryName);
		cell.setTextColor(Color.rgb(64, 64, 64));
		cell.setTextSize(18 * activity.getEndX());
		allLayout.addView(cell);

		// arrow
		// テーブルのセルに画像を配置する
		ImageView nextLink = new ImageView(this.getActivity());
		File arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/multi/multi_search_arrow.png");
		String arrowPath = arrowFile.getAbsolutePath();
		bmp = BitmapFactory.decodeFile(arrowPath);
		if (activity.getEndX() != 1.0f) {
			bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
		}
		FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
				bmp.getWidth(), bmp.getHeight());
		imgParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		int waku_asitta1 = (int) (2 * endXRate);
		imgParams.rightMargin = waku_asitta1;
		nextLink.setLayoutParams(imgParams);
		nextLink.setImageBitmap(bmp);
		allLayout.addView(nextLink);
		frame.addView(allLayout);
		// Tapping the favorites row sends unsetId (-1) as CATEGORY_ID and the localized favorite
		// label as CATEGORY_SHOP, so the receiver can tell it apart from a real category.
		allLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 店舗一覧画面への遷移処理
				Bundle bundleKeyword = new Bundle();
				bundleKeyword.putBoolean("CategoryToShop", memberToShop);
				bundleKeyword.putInt("CATEGORY_ID", unsetId);
				bundleKeyword.putString("CATEGORY_SHOP", categoryName);

				callback.onLog(tag, "move_shop", bundleKeyword);
			}
		});

		// 区切り線
		File borderLineFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
		String borderLinePath = borderLineFile.getAbsolutePath();
		Bitmap bmp_borderLine = BitmapFactory.decodeFile(borderLinePath);
		if (activity.getEndX() != 1.0f) {
			// The width passed here is activity.getDensity() rather than a multiple of the source
			// width; FIT_XY with MATCH_PARENT later stretches the line across the row anyway.
			bmp_borderLine = AppUtils.scaleBitmap(bmp_borderLine, activity.getDensity(), bmp_borderLine.getHeight() * activity.getEndX());
		}
		ImageView borderLine = new ImageView(getActivity());
		borderLine.setImageBitmap(bmp_borderLine);
		borderLine.setScaleType(ScaleType.FIT_XY);
		FrameLayout.LayoutParams borderLineLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * endXRate));
		borderLineLp.gravity = Gravity.LEFT | Gravity.TOP;
		// Places the line directly under the favorites row.
		borderLineLp.topMargin = titleHeight;
		borderLine.setLayoutParams(borderLineLp);
		frame.addView(borderLine);

		categoryTable = new TableLayout(this.getActivity());

		FrameLayout.LayoutParams paramsFl2 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		paramsFl2.gravity = Gravity.TOP;
		int bottomPadding1;
		// In the member flow onResume hides the footer, so only 10 px are reserved; otherwise 110
		// × endXRate leaves room for the visible footer (110 at a rate of 1.0).
		if (memberToShop) {
			bottomPadding1 = 10;
		} else {
			bottomPadding1 = (int) (110 * endXRate);
		}
		int linePadding = (int) (3 * endXRate);
		// The table starts below the favorites row plus the line's thickness of 3 × endXRate.
		paramsFl2.topMargin = (int) (titleHeight + linePadding);
		paramsFl2.bottomMargin = bottomPadding1;

		categoryTable.setLayoutParams(paramsFl2);
		frame.addView(categoryTable);
		// Must be assigned before the loop, because createRow reads categories.get(i).
		categories = activity.pushNotifier.getCategories();


		// One row per category; the index i is what the row uses both for its count and for its
		// click payload.
		for (int i = 0; i < categories.size(); i++) {
			CategoryRow row = new CategoryRow(getActivity());
			TableLayout.LayoutParams cellLayoutParams = createCellParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
			categoryTable.addView(row.createRow(i), cellLayoutParams);
		}

	}

	// フラグをアクティビティに反映
	public void syncMemberFlag() {
		// Mirrors memberToShop into the activity's isFirstRun; onResume calls it every time the
		// fragment resumes.
		if (memberToShop) {
			activity.isFirstRun = true;
		} else {
			activity.isFirstRun = false;
		}
	}

	/**
	 * 必要な個所を解放
	 */
	@Override
	public void onDestroy() {
		// キャッシュ内容を破棄
		if (cachedItems != null) {
			// Dropping these references lets the cached view be collected; System.gc below is only
			// a request to the runtime.
			cachedItems = null;
		}
		// ルートビューの破棄
		if (rootView != null) {
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stays true from onPause until the next onStart.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {
			activity.clearPending();

			syncMemberFlag();

			//ナビゲーションのボタン画像とタグ設定
			if (activity.navigationFragment != null) {
				// A leftNavigation of 0 or more selects the icon and listener for slot 0 directly;
				// otherwise the left button is type 1 in the member flow and type 0 elsewhere.
				if (leftNavigation >= 0) {
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					if (memberToShop) {
						activity.navigationFragment
								.setLeftIcon(1);
						activity.navigationFragment
								.setLeftClickListener(1);
					} else {
						activity.navigationFragment
								.setLeftIcon(0);
						activity.navigationFragment
								.setLeftClickListener(0);
					}
				}
				// A non-negative rightNavigation fills slot 1; otherwise the right button is set
				// to type 2 only outside the member flow.
				if (rightNavigation >= 0) {
					activity.navigationFragment.setNavIcon(rightNavigation, 1);
					activity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					if (!memberToShop) {
						activity.navigationFragment
								.setRightIcon(2);
						activity.navigationFragment
								.setRightClickListener(2);
					}
				}
			}

			// The footer is hidden in the member flow; elsewhere it gets the "SEARCH," message and
			// is shown, but only when footerFragment exists.
			if (memberToShop) {
				activity.setFooterVisible(false);
			} else {
				if (activity.footerFragment != null) {
					activity.showFooterMessage("SEARCH,", (NavigationButton) null);
					activity.setFooterVisible(true);
				}
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();

		paused = false;
	}

	// テーブルセルパラメータの生成
	private TableLayout.LayoutParams createCellParams(int tableWidth, int tableHeight) {
		// Both arguments are ignored; the result is always MATCH_PARENT in both directions.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return params;
	}

	/**
	 * Inner, non-static class, so each row reads the fragment's activity, categories,
	 * memberToShop, callback and tag.
	 */
	private class CategoryRow extends TableRow {
		public CategoryRow(Context context) {
			super(context);
		}

		/**
		 * Fills this row with a FrameLayout holding the arrow, the name with its count and a
		 * border line, sets the click handler, and returns the row itself.
		 */
		private TableRow createRow(final int i) {

			final float endXRate = activity.getEndX() * activity.getEndY();

			// The title image is decoded again only to get its height, so each row's border line
			// sits at the same offset as the favorites row.
			File titleFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "multi/multi_search_title.png");
			String titlePath = titleFile.getAbsolutePath();
			Bitmap bmp = BitmapFactory.decodeFile(titlePath);
			if (activity.getEndX() != 1.0f) {
				bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
			}
			int titleHeight = bmp.getHeight();

			FrameLayout allLayout = new FrameLayout(getActivity());

			TextView cell = new TextView(CategoryFragment.this.getActivity());
			ImageView nextLink = new ImageView(CategoryFragment.this.getActivity());
			File arrowFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/multi/multi_search_arrow.png");
			String arrowPath = arrowFile.getAbsolutePath();
			bmp = BitmapFactory.decodeFile(arrowPath);
			if (activity.getEndX() != 1.0f) {
				bmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * activity.getEndX(), bmp.getHeight() * activity.getEndX());
			}
			FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			imgParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// Fixed left offset for the arrow; at an endXRate of 0.5 it becomes 341.
			int imgLeft = (int) (683 * endXRate);
			imgParams.leftMargin = imgLeft;

			nextLink.setLayoutParams(imgParams);
			nextLink.setImageBitmap(bmp);
			allLayout.addView(nextLink);

			FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			cellParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			int leftPadding = (int) (10 * endXRate);
			cellParams.leftMargin = leftPadding;
			cell.setLayoutParams(cellParams);
			cell.setGravity(Gravity.CENTER_VERTICAL);
			cell.setTextColor(Color.rgb(64, 64, 64));
			cell.setTextSize(16 * activity.getEndX());
			// セルにショップカテゴリー名を設定

			// カテゴリ単位での件数生成
			int count = 0;

			// The count is how many shops have a getCategoryId equal to this category's id; each
			// row scans the whole shop list.
			ArrayList<ShopInfo> resIn = activity.appsCouponResponse.getShops();

			for (int id = 0; id < resIn.size(); id++) {
				// Example: shops with category ids 2, 5, 2 and a category id of 2 give a count of
				// 2, shown as "Name (2)".
				if (categories.get(i).getId() == resIn.get(id).getCategoryId()) {
					count++;
				}
			}

			// The name comes from a fresh getCategories() call while the count uses the categories
			// field, so both lists must keep the same order for index i.
			cell.setText(activity.pushNotifier.getCategories().get(i).getName() + " (" + String.valueOf(count) + ")");

			allLayout.addView(cell);

			// 区切り線
			File borderLineFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
			String borderLinePath = borderLineFile.getAbsolutePath();
			Bitmap bmp_borderLine = BitmapFactory.decodeFile(borderLinePath);
			if (activity.getEndX() != 1.0f) {
				bmp_borderLine = AppUtils.scaleBitmap(bmp_borderLine, activity.getDensity(), bmp_borderLine.getHeight() * activity.getEndX());
			}
			ImageView borderLine = new ImageView(getActivity());
			borderLine.setImageBitmap(bmp_borderLine);
			borderLine.setScaleType(ScaleType.FIT_XY);
			FrameLayout.LayoutParams borderLineLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * endXRate));
			borderLineLp.gravity = Gravity.RIGHT | Gravity.TOP;
			borderLineLp.topMargin = titleHeight;
			borderLineLp.leftMargin = 0;
			borderLineLp.rightMargin = 0;
			borderLine.setLayoutParams(borderLineLp);

			allLayout.addView(borderLine);
			addView(allLayout);

			// i is captured at build time and looked up again at click time, so the category list
			// must still hold an entry at that index when the row is tapped.
			this.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 店舗一覧画面への遷移処理

					Bundle bundleKeyword = new Bundle();
					bundleKeyword.putBoolean("CategoryToShop", memberToShop);

					ArrayList<ShopCategoryList> categoryList = activity.pushNotifier.getCategories();
					int shopCategoryId = categoryList.get(i).getId();
					String shopCategoryName = categoryList.get(i).getName();

					bundleKeyword.putInt("CATEGORY_ID", shopCategoryId);
					bundleKeyword.putString("CATEGORY_SHOP", shopCategoryName);

					callback.onLog(tag, "move_shop", bundleKeyword);

				}
			});
			return this;
		}
	}

	/**
	 * Runs on the thread started in onCreateView; the 400 ms sleep delays the build, and the real
	 * work is posted to the main looper.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(400);

			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					// If the fragment was destroyed (rootView cleared in onDestroy) or detached,
					// only the loading indicator is turned off and nothing is built.
					if (rootView == null || getActivity() == null) {
						activity.showLoading(false);
						return;
					}

					buildLayout();
					activity.showLoading(false);

					// GoogleAnalytics
					activity.trackScreen(getActivity().getString(R.string.ga_menu));

					// The header is shown only when a navigation fragment exists.
					if (activity != null && activity.navigationFragment != null) {
						activity.setHeaderVisible(true);
					}

				}
			});
		}catch (Exception e) {
		}
	}
}
