/*
 * Shows one category's news items from RootActivityImpl.cookieHelper as a paged table of eight
 * rows, with a title bar, a footer image, previous and next buttons and a range label. onCreate
 * reads CATEGORY_ID and CATEGORY_NAME from the arguments. onCreateView inflates the layout once
 * and starts a background thread that waits 400 ms and then posts buildLayout to the main thread.
 * buildLayout creates the controls and calls loadItems; after that, showPreviousPage and
 * showNextPage change the shared page field and call refreshRows and updateControls, which both
 * derive the same item range from page and items. Each NewsItemRow loads its own thumbnail through
 * a PalletImageManager and scales it on a separate thread.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.ViewTreeObserver;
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
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopMenu.MenuItem2;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class NewsFragment extends AbstractCommonFragment implements Runnable {

	RootActivityImpl rootActivity;
	RelativeLayout rootView;
	TableLayout table;
	TextView pageInfo;
	ImageButton prevButton;
	ImageButton nextButton;
	/**
	 * Items of the current category, replaced by loadItems. refreshRows, updateControls and every
	 * NewsItemRow index into this list, so it must be set before any of them run.
	 */
	ArrayList<MenuItem2> items;
	Resources resources;
	FrameLayout newsFrame;
	private final int unsetId = -1;
	private final int unsetIndex = -1;
	/**
	 * Set in onPause and cleared in onStart. While it is true, NewsItemRow.onResult drops
	 * downloaded thumbnails instead of scaling and showing them.
	 */
	boolean paused = false;
	/**
	 * Zero-based page index. Page p covers the 1-based item positions p*8+1 to p*8+8, so page 2
	 * covers items 17 to 24.
	 */
	int page = 0;
	int categoryId = 0;
	String categoryName = "";
	/**
	 * Ten density-independent pixels converted to pixels in onCreate, used for title and thumbnail
	 * padding; on a display with density 3.0 it is 30.
	 */
	int padding;
	
	public NewsFragment()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the tag in this fragment's callback.onLog and callback.onMessage calls.
		tag = "MenuFragment";
		rootActivity = (RootActivityImpl)this.getActivity();
		rootActivity.clearPending();
		this.resources = getActivity().getResources();
		// The loading indicator stays visible until the block posted from run hides it.
		rootActivity.showLoading(true);
		Bundle bundle = getArguments();
		
		// The arguments must be non-null. A missing CATEGORY_ID reads as 0 and a missing
		// CATEGORY_NAME reads as null.
		categoryId = bundle.getInt("CATEGORY_ID");
		categoryName = bundle.getString("CATEGORY_NAME");
		
		padding = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10f, getActivity().getResources().getDisplayMetrics());

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// A retained rootView is detached from its previous parent and returned as it is, because
		// a view can have only one parent. Its rows and page are kept, and no new loading thread
		// starts.
		if(rootView != null){
			// 既存のビューを親から外して再利用する
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null) {
				parent.removeView(rootView);
			}

			return rootView;}
		// The layout is inflated and filled only when there is no saved state.
		if (savedInstanceState == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
			rootView.setBackgroundColor(Color.WHITE);

			// The fragment itself is the Runnable: run sleeps off the main thread and then posts
			// buildLayout back to it.
			new Thread(this).start();
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		if (items != null) items = null;
		if (rootView != null) {
			// Clearing rootView makes the next onCreateView inflate and load again. It also makes
			// a still-pending posted block in run skip buildLayout.
			rootView.removeAllViews();
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused =true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (rootActivity != null)
		{
			rootActivity.clearPending();

			if (rootActivity.navigationFragment != null) {
				// leftNavigation and rightNavigation come from the base class. A value of 0 or
				// more selects that icon and click handler for slot 0 (left) or slot 1 (right). A
				// negative value falls back to left icon 1 and right icon 2.
				if(leftNavigation >=0 ) {
					rootActivity.navigationFragment.setNavIcon(leftNavigation,0);
					rootActivity.navigationFragment.setNavClickListener(leftNavigation, 0);

				}else{
					rootActivity.navigationFragment.setLeftIcon(1);
					rootActivity.navigationFragment.setLeftClickListener(1);
				}
				if(rightNavigation >=0 ) {
					rootActivity.navigationFragment.setNavIcon(rightNavigation,1);
					rootActivity.navigationFragment.setNavClickListener(rightNavigation,1);
				}else{
					rootActivity.navigationFragment.setRightIcon(2);
					rootActivity.navigationFragment.setRightClickListener(2);
				}
			}
			if(rootActivity.footerFragment != null){
				// The footer is hidden while this screen is shown.
				rootActivity.setFooterVisible(false);
			}

		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		try {
			// Waits 400 ms before the layout is built. An interrupt lands in the catch below, and
			// then the layout is never built.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The fragment may have been destroyed or detached during the wait; in that
					// case only the loading indicator is hidden.
					if (rootView == null || getActivity() == null) { rootActivity.showLoading(false); return; }
					buildLayout();
					rootActivity.showLoading(false);
					rootActivity.trackScreen(getActivity().getString(
							R.string.ga_menu));
					if (rootActivity != null && rootActivity.navigationFragment != null)
						rootActivity.setHeaderVisible(true);
				
				} // end run at UI thread
			}); 
		} catch (Exception e) {
			return;
		}

	} // end thread run
	
	private void buildLayout()
	{
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		newsFrame = (FrameLayout)scrollView.findViewById(R.id.news_frame);
		
		// Product of the activity's Y and X factors, used only for pageInfo's bottom margin. For
		// example, factors 1.5 and 1.2 give 1.8, and the margin is then 54 pixels.
		final float scale = rootActivity.getEndY() * rootActivity.getEndX();
		
		table = new TableLayout(getActivity());
		
		final TextView title = new TextView(getActivity());
		
		{
			// The title height, a tenth of getStartX(), equals the table's topMargin below, so the
			// first row starts just under the title. Change both together.
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(rootActivity.getStartX() * 0.1));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
			title.setLayoutParams(layoutParams);
		}
		title.setPadding(padding , padding, padding / 2,  padding);
		title.setTextSize((int)(15 * rootActivity.getEndX()));
		title.setTypeface(null, Typeface.BOLD);
		title.setGravity(Gravity.CENTER_VERTICAL);
		
		
		ViewTreeObserver vto = title.getViewTreeObserver();
		// AppUtils.ellipsize (2 lines, TruncateAt.END) is deferred to the first global layout,
		// after the title has been measured. The listener removes itself so it runs only once.
		vto.addOnGlobalLayoutListener (new OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
            	 ViewTreeObserver obs = title.getViewTreeObserver();
            	 obs.removeGlobalOnLayoutListener(this);
				AppUtils.ellipsize(title,  2, TruncateAt.END);
             }
        });
		
		title.setBackgroundColor(Color.parseColor("#1C0303"));
		title.setText(categoryName);
		rootView.addView(title);
		title.invalidate();
		// Temporary controls, so that loadItems, which calls updateControls, finds non-null
		// pageInfo and buttons. They are replaced by the instances created and added further down,
		// and the last updateControls call configures those.
		pageInfo = new TextView(getActivity());
		prevButton = new ImageButton(getActivity());
		nextButton = new ImageButton(getActivity());
		
		loadItems();

		//ニュースフッター画像取得
		Bitmap bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+ "news/news_footer_bg.png").getAbsolutePath());
		// Assets are used at their file size only when getEndX() is exactly 1. Otherwise width and
		// height are both multiplied by it, so a 640x100 footer with factor 0.75 becomes 480x75.
		if( rootActivity.getEndX() != 1.0f ) {
			//scaleBitmap
			bitmap = AppUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getEndX(),bitmap.getHeight() * rootActivity.getEndX());
		}

		// The table's bottom margin equals the scaled footer height, so the last row can scroll
		// clear of the footer image, which overlays the bottom of rootView.
		final int PARAM_HEIGHT_TO_CUT = (int)(bitmap.getHeight());//footer height

		//リストのパラメータ作成
		FrameLayout.LayoutParams tableWrapParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableWrapParams.gravity = Gravity.TOP;
		tableWrapParams.topMargin = (int)(rootActivity.getStartX() * 0.1);
		tableWrapParams.bottomMargin = PARAM_HEIGHT_TO_CUT ;
		table.setLayoutParams(tableWrapParams);
		newsFrame.addView(table);

		//ニュースフッター画像セット
		ImageView newsFooterView = new ImageView(getActivity());
		newsFooterView.setScaleType(ScaleType.FIT_CENTER);
		newsFooterView.setImageBitmap(bitmap);

		//ニュースフッター画像のパラメータ作成
		RelativeLayout.LayoutParams newsFooterBgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		newsFooterBgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		newsFooterView.setLayoutParams(newsFooterBgParams);

		//ニュースフッター画像のセット
		rootView.addView(newsFooterView);

		// 戻るボタン
		bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+ "/menu/menu_controll_back.png").getAbsolutePath());
		// 実機より大きい場合は縮小する
		if( rootActivity.getEndX() != 1.0f ) {
			//scaleBitmap
			bitmap = AppUtils.scaleBitmap(bitmap,bitmap.getWidth() * rootActivity.getEndX(),bitmap.getHeight() * rootActivity.getEndX());
		}
		// Replaces the temporary button created before loadItems; only this instance is added to
		// rootView and wired to showPreviousPage.
		prevButton = new ImageButton(getActivity());
		// 背景設定（白抜き表示）
		if(android.os.Build.VERSION.SDK_INT < 16){
		prevButton.setBackgroundDrawable(null);
			}else{
				prevButton.setBackground(null);
			}
		prevButton.setImageBitmap(bitmap);
		// クリックリスナーのセット
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousPage();
			}
		});
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		prevButton.setLayoutParams(layoutParams);
		rootView.addView((View)prevButton);

		// 1-4/5テキスト表示
		pageInfo = new TextView(getActivity());
		// 背景設定（白抜き表示）
		if(android.os.Build.VERSION.SDK_INT < 16){
			pageInfo.setBackgroundDrawable(null);
		}else{
			pageInfo.setBackground(null);
		}
		pageInfo.setTextColor(Color.BLACK);
		pageInfo.setTextSize((int)(15 * rootActivity.getEndX()));
		pageInfo.setGravity(Gravity.CENTER);
		pageInfo.setText("text");
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		// The label spans the full width with centred text, so it sits between the left-aligned
		// previous button and the right-aligned next button, raised by 30*scale pixels.
		layoutParams.setMargins(0, 0, 0, (int)(30 * scale));
		pageInfo.setLayoutParams(layoutParams);
		rootView.addView((View)pageInfo);
		
		// 次ボタン
		bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+ "/menu/menu_controll_next_disabled.png").getAbsolutePath());
		if( rootActivity.getEndX() != 1.0f ) {
			//scaleBitmap
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getEndX(), bitmap.getHeight() * rootActivity.getEndX());
		}
		
		nextButton = new ImageButton(getActivity());
		// 背景設定（白抜き表示）
		if(android.os.Build.VERSION.SDK_INT < 16){
			nextButton.setBackgroundDrawable(null);
		}else{
			nextButton.setBackground(null);
		}
		nextButton.setImageBitmap(bitmap);
		
		// クリックリスナーのセット
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					showNextPage();
			}
		});
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		
		nextButton.setLayoutParams(layoutParams);

		rootView.addView((View)nextButton);
		// Runs again so the range text, the enabled states and the button images are applied to
		// the controls just added rather than to the temporary ones.
		updateControls();
	}
	
	private void loadItems()
	{
		// Reloads the list and returns to the first page. items is assigned first because
		// refreshRows and updateControls read it.
		items =null;
		items = RootActivityImpl.cookieHelper.getMenus(categoryId);
		page = 0;
		refreshRows();
		updateControls();
	}

	private void showPreviousPage()
	{
		// On the first page, page stays 0, but the rows and controls are still rebuilt.
		if (page > 0) page--;
		refreshRows();
		updateControls();
	}

	private void showNextPage()
	{
		final int start = page * 8 + 1;
		final int referenceCount = items.size();	
		// A next page exists only when there are more than page*8+8 items. With 16 items on page
		// 1, start is 9 and 9+8=17 > 16, so the page stays. With 17 items, page 2 is reached and
		// shows item 17 alone.
		if ( start + 8 > referenceCount ){
			//既存の配信情報の最終ページを表示している場合
			return;
		}

		if (start < referenceCount ) page++;
		refreshRows();
		updateControls();
	}

	private void refreshRows()
	{
	  // Old rows are removed before the current page's rows are added.
	  table.removeAllViews();
		System.gc();

	  final int start = page * 8 + 1;
	  final int pagedStop = page * 8 + 8;
	  final int referenceCount = items.size();

	  final int stop = pagedStop > referenceCount ? referenceCount : pagedStop;
	  final int safeStart = start > stop ? stop : start;
	  // The loop below runs from index safeStart-1 up to max-1. With 20 items, page 0 gives
	  // safeStart 1, stop 8, max 7+1+0 = 8, so indexes 0 to 7. Page 2 gives safeStart 17, stop 20,
	  // max 3+1+16 = 20, so indexes 16 to 19. With 17 items on page 2, safeStart and stop are both
	  // 17, max is 1+16 = 17, so index 16 only.
	  int max = stop - safeStart;
	  if (stop == safeStart && safeStart != 0) max = 1;
	  else if (safeStart != 0) max++;

	  max += page * 8;
	  for (int i=safeStart - 1; i < max; i++)
	  {
	   // With an empty list, safeStart is 0 and the loop starts at -1 and ends before 0, so this
	   // skip leaves the table empty.
	   if (i < 0 ) continue;
	   NewsItemRow row = new NewsItemRow(getActivity());
	   // Each row is a new NewsItemRow bound to the item's absolute index in items.
	   table.addView(row.bindRow(i), createTableParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	  }
	  table.invalidate();
	 }

	/**
	 * Every row gets MATCH_PARENT width and height within the table.
	 */
	private TableLayout.LayoutParams createTableParams(int width, int height)
	{
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return layoutParams;
	}

	private void updateControls()
    {
		// Same range arithmetic as refreshRows: safeStart is the first shown 1-based position and
		// stop is the last, clamped to the item count.
		final int start = page * 8 + 1;
		final int pagedStop = page * 8 + 8;
		final int referenceCount = items.size();	
		final int stop = pagedStop > referenceCount ? referenceCount : pagedStop;
		final int safeStart = start > stop ? stop : start;

		final String unitBefore = resources.getString(R.string.table_unit_before);
		final String unitAfter = resources.getString(R.string.table_unit_after);
		// Builds safeStart, a full-width tilde, stop, and then the total between the two unit
		// strings inside full-width parentheses. 20 items on page 1 give 9 to 16 with 20 in the
		// parentheses. An empty list gives 0 to 0 with 0.
		String newInfo = String.valueOf(safeStart) + "\uff5e" + String.valueOf(stop) + "\uff08" + unitBefore + " "+ String.valueOf(referenceCount) + " " + unitAfter + "\uff09";
		
	    pageInfo.setText(newInfo);

		Bitmap bitmap = null;

		String path = null;

		// On page 0 the previous button is disabled and shows the disabled image; on any later
		// page it is enabled with the normal image.
		if (page == 0) {
			// 表示ページが最初の場合
			path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		} else {
			// 戻るボタン画像取得
			path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}

		bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
		// 実機より大きい場合は縮小する
		if (rootActivity.getEndX() != 1.0f) {
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getEndX(), bitmap.getHeight() * rootActivity.getEndX());
		}
		prevButton.setImageBitmap(bitmap);

		// stop reaches the item count only on the last page, an empty list included, so next is
		// disabled there. With 16 items on page 1, stop is 16 and next is disabled, which matches
		// showNextPage refusing to advance.
		if (stop == referenceCount) {
			// 表示が最終ページの場合
			path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		} else {
			// 次ボタン画像取得
			path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}

		bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
		// 実機より大きい場合は縮小する
		if (rootActivity.getEndX() != 1.0f) {
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getEndX(), bitmap.getHeight() * rootActivity.getEndX());
		}

		nextButton.setImageBitmap(bitmap);
    }
	
	/**
	 * One table row for one item, which also receives that item's thumbnail asynchronously. Its
	 * run method performs the scaling off the main thread.
	 */
	public class NewsItemRow extends TableRow implements Runnable,
			PalletImageManager.ResultListener {

		ImageView thumbnail;
		Bitmap image;
		PalletImageManager loader;

		public NewsItemRow(Context context) {
			super(context);
			// Each row owns a loader and registers itself as that loader's listener; finalize
			// unregisters it.
			loader = new PalletImageManager(getActivity());
			loader.setListener(this);
		}

		private TableRow bindRow(int index) {

			final MenuItem2 item = items.get(index);

			thumbnail = new ImageView(getActivity());
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// Thumbnail side in pixels, 0.281 of rootActivity.getDensity(), truncated; a density
			// of 480 gives 134. The thumbnail's layout box and the scaling in run use the same
			// value.
			final int bitmapSize = (int)(0.281 * rootActivity.getDensity());
			
			// リストのサムネイル画像
			if (item.getImageId() > 0) {
				//正常な場合
				String id = String.valueOf(item.getImageId());
				loader.loadImage(getActivity(), "id="+id, id);
			} else {
				//ローカルに保存された画像表示
				String path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";
				Bitmap noImageBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
				// 実際の画像サイズより大きい場合は実機に合わせて縮小する
				if (rootActivity.getEndX() != 1.0f) {
					noImageBitmap = AppUtils.scaleBitmap(noImageBitmap, bitmapSize, bitmapSize);
				}
				thumbnail.setImageBitmap(noImageBitmap);
			}
			
			// 補足コメント等のLinearLayout
			LinearLayout vLayout = createInfoColumn(index);
			
			// サムネイル
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					bitmapSize, bitmapSize);
			layoutParams.setMargins(padding, padding, padding / 2, padding);
			addView(thumbnail, layoutParams);

			// 補足コメント
			layoutParams = new TableRow.LayoutParams((int)(0.53 * rootActivity.getDensity()), TableRow.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(padding/2, padding/2, 0, padding/2);
			addView(vLayout, layoutParams);
			
			// Only items that have detail get the arrow image here and, further down, a row click
			// listener.
			if (item.hasDetail()) {
				// 右方向に向くカーソル
				String path = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
				Bitmap bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
				// 実機より大きい場合は縮小する
				if (rootActivity.getEndX() != 1.0f) {
					bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getEndX(), bitmap.getHeight() * rootActivity.getEndX());
				}
				ImageView nextImage = new ImageView(getActivity());
				nextImage.setImageBitmap(bitmap);
				
				layoutParams = new TableRow.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
				// Right margin of 0.03 of the density, truncated; a density of 480 gives 14
				// pixels.
				layoutParams.rightMargin = (int)(rootActivity.getDensity() * 0.03);
				layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				addView(nextImage, layoutParams);
			}
			

			// 背景色のセット 交互に白やグレイにする
			BitmapDrawable backgroundBitmap = null;

			String pathBg = null;
			Bitmap bgBitmap = null;

			// Rows alternate by absolute item index, even white and odd gray. Every page starts at
			// a multiple of 8, so each page's first row is white.
			if (index % 2 == 0) {

				pathBg = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png";
				// 背景画像のbitmapを作成
				bgBitmap = BitmapFactory.decodeFile(new File(pathBg).getAbsolutePath());

				backgroundBitmap = new BitmapDrawable(resources, bgBitmap);

				if(android.os.Build.VERSION.SDK_INT >= 16){
					this.setBackground(backgroundBitmap);
				}else{
					this.setBackgroundDrawable(backgroundBitmap);
				}

			} else {

				pathBg = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png";
				// 背景画像のbitmapを作成
				bgBitmap = BitmapFactory.decodeFile(new File(pathBg).getAbsolutePath());

				backgroundBitmap = new BitmapDrawable(resources, bgBitmap);

				if(android.os.Build.VERSION.SDK_INT >= 16){
					this.setBackground(backgroundBitmap);
				}else{
					this.setBackgroundDrawable(backgroundBitmap);
				}
			}

			
			// 行のクリックリスナー
			if (item.hasDetail()) {
				final int menuId = item.getId();
				// The click only passes MENU_ID and CATEGORY_ID to callback.onLog under the
				// move_menu_detail key; that callback decides what follows.
				setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putInt("MENU_ID", menuId);
						bundle.putInt("CATEGORY_ID", categoryId);
						callback.onLog(tag, "move_menu_detail", bundle);
						
					}// end onClick
				}); // end setOnClickListener
			}

			return this;
		}
		
		private LinearLayout createInfoColumn(int index)
		{
			MenuItem2 item = items.get(index);
			// Shadows the fragment's padding field. This column uses 10 times the product of the Y
			// and X factors, which is 18 pixels for factors 1.5 and 1.2.
			final int padding = (int)(rootActivity.getEndY() * rootActivity.getEndX() * 10);
			LinearLayout vLayout = new LinearLayout(getActivity());
			vLayout.setOrientation(LinearLayout.VERTICAL);

			TextView vMenuDate = new TextView(getActivity());
			vMenuDate.setTextSize((int)(12 * rootActivity.getEndX()));
			vMenuDate.setTypeface(null, Typeface.BOLD);
			vMenuDate.setTextColor(Color.rgb(64,64,64));

			// As with the title, ellipsizing (3 lines here) waits for the first layout, and the
			// listener removes itself after one run.
			ViewTreeObserver vto = vMenuDate.getViewTreeObserver();
			vto.addOnGlobalLayoutListener (new OnGlobalLayoutListener() {
	             @Override
	             public void onGlobalLayout() {
	            	 ViewTreeObserver obs = vMenuDate.getViewTreeObserver();
	            	 obs.removeGlobalOnLayoutListener(this);
	 				AppUtils.ellipsize(vMenuDate,  3, TruncateAt.END);

	             }
	        });
			
			vMenuDate.setText(item.getContent());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = padding;
			vMenuDate.setLayoutParams(layoutParams);
			vLayout.addView(vMenuDate);
			vMenuDate.invalidate();


			TextView vComment = new TextView(getActivity());

			vComment.setTextSize((int)(10 * rootActivity.getEndX()));
			vComment.setTextColor(Color.rgb(93,93,93));

			// Same one-shot deferral for the sub comment, limited to 2 lines.
			vto = vComment.getViewTreeObserver();
			vto.addOnGlobalLayoutListener (new OnGlobalLayoutListener() {
	             @Override
	             public void onGlobalLayout() {
	            	 ViewTreeObserver obs = vComment.getViewTreeObserver();
	            	 obs.removeGlobalOnLayoutListener(this);
	 				AppUtils.ellipsize(vComment,  2, TruncateAt.END);
	             }
	        });
			
			vComment.setText(item.getSubComment());
			
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = padding;
			vComment.setLayoutParams(layoutParams);
			
			vLayout.addView(vComment);

			//ニュース配信の電話番号がある場合のみ、電話番号の情報を表示する
			String phoneNumbers = item.getPhoneNumbers();

			// Only the first comma-separated number is shown, and only when
			// appConfig.isMenuPhoneFlag() is true. For a,b only a is shown. An empty string splits
			// into one empty element, which the equals check rejects, so no phone row is added.
			String[] nums = phoneNumbers.split(",");
			if ((rootActivity.appConfig.isMenuPhoneFlag()) && (nums.length != 0) && (!nums[0].equals(""))) {
				final String phone = nums[0];

				LinearLayout numButtonLayout = new LinearLayout(getActivity());
				numButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = padding;
				numButtonLayout.setLayoutParams(layoutParams);

				//電話アイコン追加
				Bitmap tel_BtnImage = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "menu/menu-list_tel.png").getAbsolutePath());

				// 実機より大きい場合は縮小する
				if (rootActivity.getEndX() != 1.0f) {
					tel_BtnImage = AppUtils.scaleBitmap(tel_BtnImage, tel_BtnImage.getWidth() * rootActivity.getEndX(), tel_BtnImage.getHeight() * rootActivity.getEndX());
				}
				ImageView tel_Btn = new ImageView(getActivity());
				tel_Btn.setImageBitmap(tel_BtnImage);

				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = (int)(rootActivity.getDensity() * 0.008);
				tel_Btn.setLayoutParams(layoutParams);

				numButtonLayout.addView(tel_Btn);

				//電話番号追加
				TextView phoneNumView = new TextView(getActivity());

				phoneNumView.setText(" " + phone);
				phoneNumView.setTextColor(Color.rgb(64, 64, 64));
				numButtonLayout.addView(phoneNumView);

				// The listener sits on the whole icon-and-number layout, so tapping either part
				// opens showCallConfirm with the first number.
				numButtonLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!phone.equals("")) rootActivity.showCallConfirm(phone);
					}
				});
				vLayout.addView(numButtonLayout);
			}

			return vLayout;
		}

		@Override
		public void onResult(Bitmap bitmap, String id) {
			// A maintenance id is forwarded through callback.onMessage, and no image is handled.
			if (id.equals("maintenance")) {
				callback.onMessage(tag, "maintenance", null);
				return;
			}
			if (bitmap == null) return;
			// While paused, the downloaded bitmap is dropped and the row keeps its empty
			// thumbnail.
			if (paused == true) return;
			image = bitmap;
			// image is the hand-off field between this listener and run, which scales it on a new
			// thread.
			new Thread(this).start();
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
				// Unregisters the row from its loader, then releases the thumbnail's drawables and
				// recycles the stored bitmap.
				loader.setListener(null);
				if (thumbnail != null) {
					if(android.os.Build.VERSION.SDK_INT < 16){
						thumbnail.setBackgroundDrawable(null);
					}else{
						thumbnail.setBackground(null);
					}
					thumbnail.setImageBitmap(null);
					thumbnail = null;
				}
				if (image != null) {
					image.recycle();
					image = null;
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			try {
				final float bitmapSize = (int)(0.281 * rootActivity.getDensity());
				
				// Scales the image to fit inside a bitmapSize square while keeping its aspect
				// ratio. With bitmapSize 134, a 268x200 image gives ratios 0.5 and 0.67; the
				// smaller, 0.5, wins, so the result is 134x100. When bitmapSize truncates to 0,
				// the ratio is 0 and the image stays unscaled.
				float ratioX = bitmapSize / (float) image.getWidth();
				float ratioY = bitmapSize / (float) image.getHeight();
				float ratio = Math.min(ratioX, ratioY);
				if (ratio != 0.0f) image = AppUtils.scaleBitmap(image, image.getWidth() * ratio, image.getHeight() * ratio);
				
				Handler handler = new Handler(Looper.getMainLooper());
				// The scaled bitmap is applied on the main thread, since Android views may only be
				// changed there.
				handler.post(new Runnable() {

					@Override
					public void run() {
						// If thumbnail has been cleared, the update is skipped.
						if (thumbnail == null) return;
						thumbnail.setImageBitmap(image);
					}
				});
			} catch (Exception e) {
			}
		}

	}
	
}
