/*
 * Shows the root categories held by RootActivityImpl.cookieHelper as a paged table of up to ten
 * rows, each with a thumbnail, a title and an arrow, above a fixed footer with previous and next
 * buttons and a range label. onCreateView inflates the layout once and starts run on a worker
 * thread, which waits 400 ms and then builds the views on the main thread through initViews. The
 * current page lives in page; after every page change, populateRows rebuilds the rows and then
 * updatePageControls refreshes the label and buttons. Each row loads its thumbnail through its own
 * PalletImageManager and reports taps through callback.onLog.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implements Runnable so that onCreateView can hand this fragment to a new Thread for the delayed
 * view build.
 */
public class MenuCategoryFragment extends AbstractCommonFragment implements Runnable {

	private final int unsetId     = -1;
	private final int unsetIndex  = -1;

	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootView;
	TableLayout table;
	FrameLayout newsFrame;
	TextView pageLabel;
	ImageButton prevButton;
	ImageButton nextButton;
	/**
	 * Set in onPause and cleared in onStart and onResume; CategoryRowView.onResult drops images
	 * that arrive while it is true.
	 */
	boolean paused = false;

	// 表示ページ番号
	int page = 0;

	/**
	 * Holds the list position of the last tapped row, which is sent as CATEGORY_ID.
	 */
	int categoryId = 0;

	// 1ページに表示するメニュー画像数
	private static final int MAX_ROWS = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = "MenuCategoryFragment";
		// The hosting activity must be a RootActivityImpl, or this cast throws ClassCastException.
		activity = (RootActivityImpl) getActivity();
		activity.clearPending();
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A kept view is detached from its old parent before being returned, because Android
		// refuses to add a view that still has a parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// Views are built only on a fresh start; with a saved state and no kept view, nothing is
		// inflated and null is returned.
		if (savedInstanceState == null) {
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			rootView.setBackgroundColor(Color.WHITE);
			// The build continues in run and initViews; rootView is only the empty inflated layout
			// until then.
			new Thread(this).start();
		}

		return rootView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Dropping rootView makes the next onCreateView inflate afresh and makes a still-pending
		// task in run return early.
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}

		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		if(activity != null){
			activity.clearPending();
			if(activity.navigationFragment != null){
				// A negative leftNavigation or rightNavigation falls back to the default left icon
				// 0 and right icon 2.
				if(leftNavigation >= 0){
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					activity.navigationFragment.setLeftIcon(0);
					activity.navigationFragment.setLeftClickListener(0);
				}
				if(rightNavigation >= 0){
					activity.navigationFragment.setNavIcon(rightNavigation, 1);
					activity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					activity.navigationFragment.setRightIcon(2);
					activity.navigationFragment.setRightClickListener(2);
				}
			}

			if(activity.footerFragment != null){
				// The footer tab is selected even though the footer is hidden on the next line.
				activity.footerFragment.selectTab(3);

				activity.setFooterVisible(false);
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		paused = false;
	}

	@Override
	public void run() {
		try {
			// The 400 ms wait runs off the main thread; any exception, including an interrupt,
			// ends the build silently with no views.
			Thread.sleep(400);

			// View work is posted to the main looper because Android views may only be changed on
			// the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run(){
					// The fragment may have been destroyed or detached during the wait; the
					// loading indicator is still hidden in that case.
					if (rootView == null || getActivity() == null) {
						activity.showLoading(false);
						return;
					}
					initViews();
					activity.showLoading(false);
					activity.trackScreen(getActivity().getString(R.string.ga_menu));
					if(activity != null && activity.navigationFragment != null){
						activity.setHeaderVisible(true);
					}
				}
			});

		} catch (Exception e) {}
	}

	// View作成
	private void initViews(){
		newsFrame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);

		// Product of the activity's two factors, used for vertical margins; for example, getEndX
		// 1.5 and getEndY 1.2 give 1.8, so the label's 30 becomes 54 px.
		float scale = activity.getEndY() * activity.getEndX();

		pageLabel = new TextView(getActivity());
		prevButton = new ImageButton(getActivity());
		nextButton = new ImageButton(getActivity());

		// フッター（背景枠）画像読み込み
		Bitmap v = BitmapFactory.decodeFile(
						new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
						+ "news/news_footer_bg.png").getAbsolutePath());
		// Images are scaled only when the X factor differs from 1; a 100 x 40 bitmap with factor
		// 1.5 becomes 150 x 60.
		if (activity.getEndX() != 1f) {
			v = AppUtils.scaleBitmap(v, v.getWidth() * activity.getEndX(), v.getHeight() * activity.getEndX());
		}

		// TableLayout用のレイアウトパラメータを作成
		FrameLayout.LayoutParams lpTableLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// 縦方向の配置を上に
		lpTableLayout.gravity = Gravity.TOP;

		// ★下側のマージンを調整
		lpTableLayout.bottomMargin = v.getHeight();

		// テーブルレイアウトを作成
		table = new TableLayout(getActivity());

		// レイアウト設定
		table.setLayoutParams(lpTableLayout);

		// Runs before the final label and buttons exist, so the placeholder instances created
		// above keep updatePageControls from touching null; the real ones are refreshed by the
		// last call in this method.
		resetPage();

		// 作成したテーブルレイアウトをニュースフレーム レイアウト内に追加
		newsFrame.addView(table);

		//// bottom
		// フッター（背景枠）画像表示
		ImageView img = new ImageView(getActivity());
		img.setScaleType(ScaleType.FIT_CENTER);
		img.setImageBitmap(v);
		RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pinned to rootView's bottom outside the scroll view; the table's bottom margin equals
		// this bitmap's height so the last row can scroll clear of it.
		lpImage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		img.setLayoutParams(lpImage);
		rootView.addView(img);



		////
		// 「前のページ」ボタン
		v = BitmapFactory.decodeFile(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
						+ "/menu/menu_controll_back.png").getAbsolutePath());
		if (activity.getEndX() != 1f) {
			v = AppUtils.scaleBitmap(v, v.getWidth() * activity.getEndX(), v.getHeight() * activity.getEndX());
		}

		// 「前のページ」ボタン作成
		prevButton = new ImageButton(getActivity());
		prevButton.setBackground(null);
		// Starts with the enabled image; updatePageControls then swaps in the image matching the
		// page.
		prevButton.setImageBitmap(v);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousPage();
			}
		});

		RelativeLayout.LayoutParams lpPrev_Disabled = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpPrev_Disabled.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpPrev_Disabled.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(lpPrev_Disabled);

		rootView.addView(prevButton);



		// テキスト「1～10」
		pageLabel = new TextView(getActivity());
		pageLabel.setBackground(null);
		pageLabel.setTextColor(Color.BLACK);
		// The text size is 15 scaled by the X factor and cut to an int, e.g. 15 x 1.5 gives 22.
		pageLabel.setTextSize((int) (15 * activity.getEndX()));
		pageLabel.setGravity(Gravity.CENTER);
		pageLabel.setText("text");
		RelativeLayout.LayoutParams lpPage = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpPage.setMargins(0, 0, 0, (int) (30 * scale));
		pageLabel.setLayoutParams(lpPage);

		rootView.addView(pageLabel);



		// 「次のページ」ページ作成
		v = BitmapFactory.decodeFile(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
						+ "/menu/menu_controll_next_disabled.png")
						.getAbsolutePath());
		if (activity.getEndX() != 1f) {
			v = AppUtils.scaleBitmap(v, v.getWidth() * activity.getEndX(), v.getHeight() * activity.getEndX());
		}

		// 「次のページ」ボタン作成
		nextButton = new ImageButton(getActivity());
		nextButton.setBackground(null);
		// Starts with the disabled image until updatePageControls decides.
		nextButton.setImageBitmap(v);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPage();
			}
		});

		RelativeLayout.LayoutParams lpNext_Disabled = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpNext_Disabled.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpNext_Disabled.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(lpNext_Disabled);

		rootView.addView(nextButton);

		updatePageControls();
	}

	private void resetPage(){
		page = 0;
		populateRows(); // 最初のページをセット
		updatePageControls();
	}


	private void showNextPage() {
		// With 23 categories, page 1 gives start 11 and 21 is not above 23, so page becomes 2; on
		// page 2, 31 is above 23, so nothing changes. With exactly 20, page 1 already stops.
		int startNum = page * MAX_ROWS + 1;
		final int totalRowCount = RootActivityImpl.cookieHelper.getRootIds().size();

		if (startNum + MAX_ROWS > totalRowCount){
			// 表示対象が無いなら終了す
			return;
		}
		if (startNum < totalRowCount) {
			// 次ページへ
			++page;
		}
		populateRows();
		updatePageControls();
	}

	private void showPreviousPage(){
		// On page 0 the page stays 0, but the rows and controls are still rebuilt.
		if (page > 0){
			// 前ページへ
			--page;
		}
		populateRows();
		updatePageControls();
	}

	private void updatePageControls(){
		// The end is clamped to the total and the start to the end, so 23 categories on page 2
		// give 21 to 23, and an empty list gives 0 to 0.
		int startNum = page * MAX_ROWS + 1;
		int endNum = page * MAX_ROWS + MAX_ROWS;
		int totalRowCount = RootActivityImpl.cookieHelper.getRootIds().size();
		if (endNum > totalRowCount) {
			endNum = totalRowCount;
		}
		if (startNum > endNum) {
			startNum = endNum;
		}
		// テキスト「1～10」セット
		final String TABLE_UNIT_BEFORE =  resources.getString(R.string.table_unit_before);
		final String TABLE_UNIT_AFTER =  resources.getString(R.string.table_unit_after);
		// The label reads start, full-width tilde, end, then the unit strings around the total in
		// full-width parentheses, e.g. 1～10（before 23 after） with the two resource strings in
		// place of before and after.
		String text = String.valueOf(startNum) + "\uff5e" + String.valueOf(endNum) + "\uff08"
				+ TABLE_UNIT_BEFORE + " " + String.valueOf(totalRowCount) + " " + TABLE_UNIT_AFTER + "\uff09";

		pageLabel.setText(text);

		// ====================== Prev icon 無効時 or 有効時============================================
		String imageName;
		// Previous is disabled only on the first page, and its image is swapped to match.
		if (page == 0) {
			// 無効な方を設定します。
			imageName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
					+ "/menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		} else {
			// 有効な方を設定します。
			imageName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
					+ "/menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}

		// Prev iconを作成
		Bitmap v = BitmapFactory.decodeFile(new File(imageName).getAbsolutePath());
		if (activity.getEndX() != 1f) {
			v = AppUtils.scaleBitmap(v, v.getWidth() * activity.getEndX(), v.getHeight() * activity.getEndX());
		}
		prevButton.setImageBitmap(v);

		// ====================== Next icon無効時 or 有効時 ============================================
		if(endNum == totalRowCount){
			// 無効な方を設定します。
			imageName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
					+ "/menu/menu_controll_next_disabled.png";
			// Reached when the clamped end equals the total, which happens on the last page and
			// for an empty list.
			nextButton.setEnabled(false);
		} else {
			// 有効な方を設定します。
			imageName = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
					+ "/menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}

		// Next iconを作成
		v = BitmapFactory.decodeFile(new File(imageName).getAbsolutePath());
		if (activity.getEndX() != 1f) {
			v = AppUtils.scaleBitmap(v, v.getWidth() * activity.getEndX(), v.getHeight() * activity.getEndX());
		}
		nextButton.setImageBitmap(v);
	}



	// テーブルに現在ページの行を作成します。
	private void populateRows(){
		// Old rows are removed first, so the table only ever holds the current page.
		table.removeAllViews();

		System.gc();

		int startNum = page * MAX_ROWS +1;

		int endNum = page * MAX_ROWS + MAX_ROWS;

		int totalRowCount = RootActivityImpl.cookieHelper.getRootIds().size();

		if (endNum > totalRowCount){
			endNum = totalRowCount;
		}
		if (startNum > endNum){
			startNum = endNum;
		}

		// For a start above zero, dispCount works out to the clamped end: with 23 categories on
		// page 2, 23 - 21 + 1 + 20 = 23, so indexes 20 to 22 are shown. Both branches below add
		// the same 1.
		int dispCount = endNum - startNum;
		if(endNum == startNum && startNum != 0){
			// 開始と終了が同じなら1件
			dispCount += 1;
		} else if(startNum != 0){
			// 開始番号自身を含めるため+1、0の場合は0のまま
			dispCount += 1;
		}
		dispCount += page * MAX_ROWS;

		// 表示範囲でのデータのみ取得
		for ( int i = startNum - 1; i < dispCount; i++) {
			// With an empty list the start is clamped to 0, the loop starts at -1 with dispCount
			// 0, and this skip leaves the table empty.
			if(i < 0) continue;

			// CategoryRowView作成
			CategoryRowView rowView = new CategoryRowView(this.getContext());
			// Each row is a new CategoryRowView bound to its zero-based index into the cookie
			// helper's lists.
			table.addView(rowView.bindRow(i), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		table.invalidate();
	}

	/**
	 * Every row gets MATCH_PARENT width and height.
	 */
	private TableLayout.LayoutParams createRowParams(int topMargin, int bottomMargin){
		TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return lpRow;
	}


	/**
	 * One table row per category; it is also the listener for its own image loader and the
	 * Runnable that resizes the loaded image.
	 */
	public class CategoryRowView extends TableRow implements Runnable, PalletImageManager.ResultListener {
		ImageView thumbnail;
		Bitmap image;
		/**
		 * Each row owns its loader, so results come back to the row that asked for them.
		 */
		PalletImageManager loader = new PalletImageManager(getActivity());

		public CategoryRowView(Context context) {
			super(context);
			loader.setListener(this);
		}

		/**
		 * Adds three cells, thumbnail, title block and arrow, in that order, and returns this row
		 * for the table.
		 */
		private TableRow bindRow(final int position) {


			// マージン大
			int marginLarge =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			// 中
			int marginMiddle = marginLarge / 2;

			thumbnail = new ImageView(getActivity());
			thumbnail.setScaleType(ScaleType.FIT_CENTER);
			// The same 0.17 factor is used in run to fit downloaded images, so both thumbnail
			// paths target one size.
			int thumbnailSize = (int) (activity.getDensity() * 0.17);

			// 画像取得
			if(RootActivityImpl.cookieHelper.getRootImageIds().get(position) > 0){
				// Images are requested by id; the thumbnail stays empty until onResult and run
				// deliver the bitmap.
				final String pictureId = String.valueOf(RootActivityImpl.cookieHelper.getRootImageIds().get(position));
				loader.loadImage(getActivity(), "id=" + pictureId, pictureId);
			} else {
				Bitmap d = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png")
						.getAbsolutePath());
				// The placeholder is stretched to the square thumbnail size only when the X factor
				// is not 1.
				if (activity.getEndX() != 1f) {
					d = AppUtils.scaleBitmap(d, thumbnailSize, thumbnailSize);
				}
				thumbnail.setImageBitmap(d);
			}

			// サムネイルのサイズ
			LayoutParams lv = new TableRow.LayoutParams(thumbnailSize, thumbnailSize);

			// 動的にMargin調整
			lv.setMargins(marginLarge, marginLarge, marginMiddle, marginLarge);

			// The title block is 0.67 times the activity density wide, beside a thumbnail 0.17
			// times as wide.
			LinearLayout t = createTitleLayout(position);

			// 広さ入力
			MarginLayoutParams lt = new TableRow.LayoutParams((int) (0.67 * activity.getDensity()), LayoutParams.WRAP_CONTENT);
			lt.setMargins(marginMiddle, marginMiddle, 0, marginMiddle);

			//遷移アイコン
			final int dw = (int) (0.01 * activity.getDensity());
			Bitmap d = BitmapFactory.decodeFile(
					new File(
							AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
									+ "/menu/menu_controll_next_disabled.png")
									.getAbsolutePath());
			if (activity.getEndX() != 1f) {
				d = AppUtils.scaleBitmap(d, d.getWidth() * activity.getEndX(), d.getHeight() * activity.getEndX());
			}

			ImageView imgViewMoveNext =  new ImageView(getActivity());

			imgViewMoveNext.setImageBitmap(d);
			// The arrow cell takes the bitmap's own size and sits centred vertically at the right
			// edge.
			final TableRow.LayoutParams lm = new TableRow.LayoutParams(d.getWidth(), d.getHeight());
			lm.rightMargin = dw;
			lm.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;


			addView(thumbnail, lv);
			addView(t, lt);
			addView(imgViewMoveNext, lm);

			setBackground(getResources().getDrawable(R.drawable.bg_category_row));
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Google Analytics
					activity.trackEvent(getActivity().getString(R.string.ga_menu),
							getActivity().getString(R.string.ga_menu_category_act),
							getActivity().getString(R.string.ga_menu_category));
					// The position, not an id from getRootIds, is what is sent as the category id.
					categoryId = position;
					Bundle p = new Bundle();
					p.putInt("CATEGORY_ID", categoryId);
					p.putString("CATEGORY_NAME", RootActivityImpl.cookieHelper.getRootName(categoryId));
					// The category's name is looked up with the same position and sent along with
					// the id.
					callback.onLog(tag, "move_menu", p);
				}
			});

			return this;
		}

		private LinearLayout createTitleLayout(int position){
			// The title comes from the same position-based lookup used for the click bundle.
			final String title = RootActivityImpl.cookieHelper.getRootName(position);
			// Zoom
			float scale = activity.getEndY() * activity.getEndX();


			LinearLayout t = new LinearLayout(getActivity());
			t.setOrientation(LinearLayout.VERTICAL);

			final TextView r = new TextView(getActivity());
			r.setTextSize((int) (12 * activity.getEndX()));
			r.setTypeface(null, Typeface.BOLD);
			r.setTextColor(Color.rgb(64, 64, 64));
			// レイアウト描画後処理
			r.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				// The listener removes itself first so ellipsizing runs once, after the text view
				// has been laid out with a real width.
				public void onGlobalLayout() {
					// レイアウト描画後処理を監視を解除
					r.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// 幅によるELLIPSIZE　「...」処理
					AppUtils.ellipsize(r , 2, TruncateAt.END);
				}
			});
			r.setText(title);
			final LinearLayout.LayoutParams ltr = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Top margin of 40 scaled by the combined factor, e.g. 72 px when that factor is 1.8.
			ltr.topMargin = (int)(40 * scale);
			r.setLayoutParams(ltr);
			t.addView(r);

			r.invalidate();

			return t;
		}

		// 画像取得処理（通信）完了時に呼ばれます
		@Override
		public void onResult(Bitmap bitmap, String key) {
			// The maintenance key is checked before the bitmap and reported to the callback
			// instead of shown.
			if (key.equals("maintenance")) {
				// メンテナンス画面初期化
				callback.onMessage(tag, "maintenance", null);
				return;
			} else if (bitmap == null){
				// 画像が取得できなかった場合は処理を終了します。
				return;
			} else if (paused){
				// A result that arrives while paused is dropped, so that thumbnail stays empty
				// until the rows are rebuilt.
				return;
			}

			// 取得した画像を保持しておきます。
			image = bitmap;


			// 新規スレッドをたてて画像のサイズ調整などを行います。
			Thread thread = new Thread(this);
			// Resizing runs on a worker thread; only the final setImageBitmap returns to the main
			// thread.
			thread.start();
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
				// Detaching the listener stops late results reaching this row; clearing thumbnail
				// makes the posted update in run do nothing.
				loader.setListener(null);
				if (null != thumbnail) {
					thumbnail.setBackground(null);
					thumbnail.setImageBitmap(null);
					thumbnail = null;
				}
				if (null != image) {
					image.recycle();
					image = null;
				}
			}
		}

		@Override
		public void run(){
			try {
				int size = (int) (activity.getDensity() * 0.17);

				// The smaller ratio fits the whole image in the square: 400 x 200 with size 183
				// gives ratio 0.4575 and about 183 x 91.
				float r = Math.min((float)size / (float)image.getWidth(), (float)size / (float)image.getHeight());
				if(r != 0){
					image = AppUtils.scaleBitmap(image, image.getWidth() * r, image.getHeight() * r);
				}

				// The resized bitmap is set on the main thread, and only if the row still has its
				// thumbnail.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run(){
						// 解放済みの場合は何もしない
						if (thumbnail != null) thumbnail.setImageBitmap(image);
					}
				});
			} catch (Exception e) { }
		}

	}

}
