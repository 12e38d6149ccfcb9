/*
 * Shows the activity's coupon list four entries per page, with previous and next buttons and a
 * page label pinned to the bottom of the screen. onCreate shows the loading indicator, and
 * onCreateView inflates the root layout once and starts a thread on this object. That thread
 * waits, then posts buildLayout, refreshRows and the hiding of the loading indicator to the main
 * thread. Paging changes pageIndex, and then refreshRows rebuilds the table and updateControls
 * redraws the label and buttons. Each row is a CouponRow that picks its thumbnail, remaining-days
 * text and dates from the coupon and its master, and logs a move to the coupon detail when tapped.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Is its own Runnable (the delayed first build in run) and its own URL-click listener, which turns
 * link taps into a "move_web" log event through the base class callback.
 */
public class CouponListFragment extends AbstractCommonFragment implements Runnable, LinkTouchMovementMethod.OnUrlClickListener {
	RootActivityImpl activity;
	Resources resources;

	RelativeLayout rootLayout;

	TableLayout tableLayout;

	private final int unsetIndexA = -1;
	private final int unsetIndexB = -1;
	/**
	 * Zero-based page number. Page p covers one-based coupon numbers p*4+1 to p*4+4, so page 2
	 * covers coupons 9 to 12.
	 */
	int pageIndex = 0;
	TextView pageText;
	ImageButton prevButton;
	ImageButton nextButton;

	/**
	 * Set by CouponRow.bindCoupon when it binds a birthday coupon. It is held on the fragment, not
	 * on the row, and nothing shown sets it back to false. Once any birthday row has been bound,
	 * the birthday branch of the date logic also runs for every later row of the same date kind.
	 */
	boolean  hasBirthCoupon;

	/**
	 * Written by each row that shows a remaining-days count: the coupon's reference time moved
	 * forward by device clock drift. Only the row that wrote it last leaves its value here.
	 */
	long clockOffset;

	/**
	 * Ignores both arguments and always returns MATCH_PARENT for width and height, so every row
	 * added by refreshRows gets the same parameters.
	 */
	private TableLayout.LayoutParams createRowParams(final int width, final int height) {
		TableLayout.LayoutParams result = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT);

		return result;
	}

	/**
	 * Builds the fixed page chrome: the table inside the scroll view's frame, a bottom background
	 * image, the previous button on the left, a centred page label and the next button on the
	 * right. Every image is a local file under getUrlCommonCommon() and is scaled by getEndX()
	 * when that is not 1.0. It must run before refreshRows or updateControls, because both use
	 * tableLayout, pageText and the buttons it creates.
	 */
	private void buildLayout(){
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout footer   = (FrameLayout) scrollView.findViewById(R.id.news_frame);

		float endX = activity.getEndX();
		float endY = activity.getEndY();
		float endXY = endX * endY;

		tableLayout = new TableLayout(getActivity());

		int start_index = (pageIndex * 4 + 1) ;
		int end_index = (pageIndex * 4 + 4) ;
		if( end_index > activity.couponData.getCoupons().size() ){
		}
		//画像の取得
		File imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_footer_bg.png");
		Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		//サイズの補正
		if(endX != 1.0f){
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*endX, bitmap.getHeight()*endX);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The table's bottom margin equals the scaled height of the footer background. That
		// background is pinned to the bottom of the root, so the margin keeps the last rows from
		// sitting under it.
		int img_h = bitmap.getHeight();
		params.bottomMargin = img_h;
		tableLayout.setLayoutParams(params);
		footer.addView(tableLayout);

		ImageView background = new ImageView(getActivity());
        background.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        background.setLayoutParams(lp3);
        rootLayout.addView(background);

        //戻るボタン
        imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_back.png");
		bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		//サイズの補正
		if(endX != 1.0f){
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*endX, bitmap.getHeight()*endX);
		}

		// The button's background is cleared so only the bitmap shows. Devices below API 16 lack
		// setBackground and use the older call instead.
		prevButton = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < 16) {
			prevButton.setBackgroundDrawable(null);
		} else {
			prevButton.setBackground(null);
		}
		prevButton.setImageBitmap(bitmap);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPrevPage();
			}
		});
		RelativeLayout.LayoutParams lp_back = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_back.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(lp_back);
		rootLayout.addView(prevButton);

		//page表示位置
		pageText = new TextView(getActivity());
		if (Build.VERSION.SDK_INT < 16){
			pageText.setBackgroundDrawable(null);
		} else{
			pageText.setBackground(null);
		}
		pageText.setTextColor(Color.BLACK);
		// The text size is cast to int, so fractions are lost: a factor of 1.5 gives 22, not 22.5.
		int txt_size_tag   = (int) (15 * endX);
		pageText.setTextSize(txt_size_tag);
		pageText.setGravity(Gravity.CENTER);
		// Placeholder only. updateControls, called at the end of this method, replaces it with the
		// real range.
		String page        = "text";
		pageText.setText(page);

		RelativeLayout.LayoutParams lp_cont = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_cont.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the label above the bottom edge by both scale factors. For example, endX 1.5 and
		// endY 1.2 give 30*1.8 = 54 px.
		int bottom_pmarign = (int) (30 * endXY);
		lp_cont.setMargins(0, 0, 0, bottom_pmarign);
		pageText.setLayoutParams(lp_cont);
		rootLayout.addView(pageText);

		//ページ送りボタン
		imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_next_disabled.png");
		bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		//サイズの補正
		if(endX != 1.0f){
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*endX, bitmap.getHeight()*endX);
		}

		nextButton = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < 16) {
			nextButton.setBackgroundDrawable(null);
		} else {
			nextButton.setBackground(null);
		}
		nextButton.setImageBitmap(bitmap);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNextPage();
			}
		});
		RelativeLayout.LayoutParams lp_next = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_next.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp_next.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(lp_next);
		rootLayout.addView(nextButton);

		updateControls();
	}

	/**
	 * Steps back one page unless already on page 0, then redraws. The rows are rebuilt even when
	 * the index did not change.
	 */
	private void goPrevPage(){
		if( pageIndex > 0 ){
			pageIndex--;
		}

		refreshRows();
		updateControls();
	}

	/**
	 * Moves forward only when at least one coupon lies beyond the current page. The guard below
	 * returns early when start_index + 4 > size. With 8 coupons, page 0 (start 1) advances because
	 * 5 ≤ 8, but page 1 (start 5) stops because 9 > 8.
	 */
	private void goNextPage(){
		int start_index = (pageIndex * 4 + 1) ;
		int size = activity.couponData.getCoupons().size();

		//次ページが無い場合
		if( (start_index + 4) > size ){
			return;
		}

		if( start_index < size ){
			pageIndex++;
		}

		refreshRows();
		updateControls();
	}

	/**
	 * Clears the table and adds one CouponRow for each coupon on the current page, using
	 * zero-based list positions. It then shows an alert when there are no coupons at all. onResume
	 * calls it again, which picks up changes to the activity's coupon data.
	 */
	private void refreshRows(){
		tableLayout.removeAllViews();
		// Asks for a garbage collection right after the old rows, and their bitmaps, are dropped.
		System.gc();

		// Clamps the one-based range to the list. With 10 coupons on page 2: start 9, end 12 → 10.
		// With 0 coupons: end 4 → 0, and then start 1 → 0.
		int start_index = (pageIndex * 4 + 1) ;
		int end_index = (pageIndex * 4 + 4) ;
		int size = activity.couponData.getCoupons().size();
		if( end_index > size ){
			end_index = size;
		}
		if( start_index > end_index){
			start_index = end_index;
		}

		// start_count is the number of rows on this page. 10 coupons on page 2 give 10-9+1 = 2.
		// The single-coupon case (start == end, not zero) also gives 1, and the empty list (start
		// 0) gives 0.
		int start_count;
		if( end_index == start_index && start_index != 0 ){
			start_count = 1;
		}else if(start_index==0){
			start_count = end_index - start_index ;
		}else{
			start_count = end_index - start_index + 1;
		}

		// The loop runs over zero-based positions start_index-1 up to pageIndex*4+start_count. For
		// page 2 of 10 that is positions 8 and 9. For an empty list the range is -1 to 0, and the
		// negative index is skipped by the check below, so nothing is added.
		int i_end = pageIndex * 4 + start_count;
		for (int ite = start_index-1; ite < i_end; ite ++) {
			if(ite < 0){ continue; }

			CouponRow row = new CouponRow(getActivity());
			TableRow rowView = row.bindCoupon(ite);
			tableLayout.addView(rowView, createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		//リフレッシュ.
		tableLayout.invalidate();

		//クーポンがない場合のダイアログ
		if(activity.couponData.getCoupons().size() == 0){
			String title = resources.getString(R.string.dialog_confirm_title);
			String message = resources.getString(R.string.dialog_coupon_none);
			String close = resources.getString(R.string.dialog_button_close);
			// AlertDialog生成
			new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
					.setPositiveButton(close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}

	}

	/**
	 * Writes the page range label and sets each arrow's enabled state and image, decoding the
	 * image file again on every call. It uses the same clamping as refreshRows, so the label
	 * always matches the rows shown.
	 */
	private void updateControls(){
		int start_index = (pageIndex * 4 + 1) ;
		int end_index = (pageIndex * 4 + 4) ;
		int size = activity.couponData.getCoupons().size();

		if( end_index > size ){
			end_index = size;
		}

		if( start_index > end_index){
			start_index = end_index;
		}

		String before = resources.getString(R.string.table_unit_before);
		String after = resources.getString(R.string.table_unit_after);
		// Builds the label with a fullwidth tilde and fullwidth parentheses around the total. For
		// 10 coupons on page 0 it reads 1～4（ + table_unit_before + 10 + table_unit_after + ）. For
		// an empty list it reads 0～0 with a total of 0.
		String page = String.valueOf(start_index) + "\uff5e" + String.valueOf(end_index) + "\uff08" + before + String.valueOf(size) + after + "\uff09";
		pageText.setText( page );

		//前のページ
		String prev_img_path;
		// The previous arrow is disabled only on the first page.
		if(pageIndex==0){
			//ボタンを無効化する.
			String urlCommonCommon_prev = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
			prev_img_path = urlCommonCommon_prev + "menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		}else{
			String urlCommonCommon_prev = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
			prev_img_path = urlCommonCommon_prev + "menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}
		File imgFile_prev = new File(prev_img_path);

		Bitmap bitmap = BitmapFactory.decodeFile(imgFile_prev.getAbsolutePath());
		//サイズの補正
		if(activity.getEndX() != 1.0f){
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
		}

		prevButton.setImageBitmap(bitmap);


		//画像の取得
		String img_path;
		// The next arrow is disabled when the clamped end reaches the list size. This covers the
		// last page and also an empty list, where end and size are both 0.
		if(end_index==size){
			String urlCommonCommon_next = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
			img_path = urlCommonCommon_next + "menu/menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		}else{
			String urlCommonCommon_next = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
			img_path = urlCommonCommon_next + "menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}
		File imgFile = new File(img_path);

		bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		//サイズの補正
		if(activity.getEndX() != 1.0f){
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth()*activity.getEndX(), bitmap.getHeight()*activity.getEndX());
		}
		nextButton.setImageBitmap(bitmap);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = "CouponFragment";

		// Stores the host activity and its resources for use by every later method. The cast
		// requires the host to be a RootActivityImpl.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// プログレスダイアログ
		activity.showLoading(true);
	}

	@Override
	public void onUrlClick(TextView tv, final Uri uri) {
		// Passes the tapped link on as a log event. The URL goes in MOVE_URL and the ACCESS flag
		// is set to "1".
		Bundle params = new Bundle();
		params.putString("MOVE_URL", uri.toString());
		params.putString("ACCESS", "1");
		callback.onLog(tag, "move_web", params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 一度作ったら再作成しない(onDestroyViewが呼ばれてもそのまま).
		if (null != rootLayout) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (null != parent) {
				parent.removeView(rootLayout);
			}

			return rootLayout;
		}

		// The layout is inflated and the build thread started only on a fresh start. When the view
		// is created with saved state and nothing is cached, nothing is inflated and the null
		// field is returned.
		if (null == savedInstanceState) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

			rootLayout.setBackgroundColor(Color.WHITE);

			// run executes on this new thread. It waits and then hands the build to the main
			// thread.
			Thread aThread = new Thread(this);
			aThread.start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Clears the cached layout. A build posted by run that arrives after this sees the null
		// field and only hides the loading indicator.
		if (null != rootLayout) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (null != activity) {

			activity.clearPending();
			activity.sendFavorites();

			activity.callAttempts = 9;

			//[ナビゲーション処理
			if (null != activity.navigationFragment) {
				//左ボタン設定
				if (leftNavigation >= 0) {
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					activity.navigationFragment.setLeftIcon(0);
					activity.navigationFragment.setLeftClickListener(0);
				}
				//右ナビ
				if (rightNavigation >= 0) {
					activity.navigationFragment.setNavIcon(rightNavigation, 1);
					activity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					activity.navigationFragment.setRightIcon(2);
					activity.navigationFragment.setRightClickListener(2);
				}
			}
			//]ナビゲーション処理

			if (null != activity.footerFragment) {
				activity.setFooterVisible(false);
			}

			//初回以外は表示更新.
			if (null != tableLayout && tableLayout.getChildCount() != 0) {
				refreshRows();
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
			// Waits 400 ms off the main thread before building. Any exception, including an
			// interrupt during this sleep, is dropped by the catch below, and then nothing is
			// posted.
			Thread.sleep(400);

			// View creation must run on the UI thread, so the build is posted to the main looper
			// rather than run here.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been destroyed during the wait. In that case only the
					// loading indicator is hidden.
					if (null == rootLayout) {
						activity.showLoading(false);
						return;
					}
					//レイアウトの構築.
					buildLayout();

					//一覧テーブルの表示ロジック
					refreshRows();

					// プログレスダイアログ
					activity.showLoading(false);

					// GA送信(クーポン一覧)
					activity.trackScreen(getActivity().getString(R.string.ga_coupon));

					//ナビの表示
					if (null != activity && null != activity.navigationFragment) {
						activity.setHeaderVisible(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * インナークラス(テーブル1行)
	 *
	 */
	private class CouponRow extends TableRow
			implements PalletImageManager.ResultListener {


		/**
		 * Assigned in bindCoupon and used again by onResult. An image result must therefore arrive
		 * only after bindCoupon has run.
		 */
		ImageView thumb;
		/**
		 * Each row has its own loader, and the constructor registers the row as its listener.
		 */
		PalletImageManager imageLoader = new PalletImageManager(getActivity());

		CouponData.Coupon coupon;

		CouponData.CouponMaster couponMaster = null;

		public CouponRow(final Context context) {
			super(context);
			imageLoader.setListener(this);
		}

		@Override
		public void onResult(Bitmap bitmap, String imageUrl) {
			float endX = activity.getEndX();
			Bitmap bit = bitmap;

			//サムネイルの補正.
			if(endX != 1.0f){
				bit = AppUtils.scaleBitmap(bitmap, (int)(175*endX), (int)(175*endX));
			}

			thumb.setImageBitmap(bit);
		}

		/**
		 * Fills this row for the coupon at a zero-based position in the activity's list: a square
		 * left frame with the thumbnail and status text, and a right column from buildDescription.
		 * It then sets the alternating background and the click handler, and returns the row
		 * itself for refreshRows to add.
		 */
		private TableRow bindCoupon(final int position) {
			float endY = activity.getEndY();
			activity.getEndX();

			// The coupon's own master is used when present. Otherwise the first master in
			// couponData whose id equals the coupon's coupons id is taken.
			coupon = (CouponData.Coupon) activity.couponData.getCoupons().get(position);
			couponMaster = coupon.getMaster();

			if (couponMaster == null) {
				// Master Coupon
				for(CouponData.CouponMaster ite_master:activity.couponData.getMasters()){
					if( ite_master.getId() == coupon.getCouponsId() ){
						couponMaster = ite_master;
						break;
					}
				}
			}
			// Without a master there is nothing to draw, so an empty row is returned. refreshRows
			// still adds it to the table.
			if (couponMaster == null) {
				return this;
			}

			//-----------------------------------------------
			// リスト[左ガワ] 外余白＝10
			//-----------------------------------------------
			int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			//-----------------------------------------------
			// リスト[左ガワ] サイズ
			//-----------------------------------------------
			int width = (int)(0.281 * activity.getDensity());

			//-----------------------------------------------
			// リスト[左ガワ] Frame
			//-----------------------------------------------
			FrameLayout frame = new FrameLayout(getActivity());

			//-----------------------------------------------
			// リスト[左ガワ] サムネイル(IMAGE)
			//-----------------------------------------------
			thumb = new ImageView(getActivity());
			thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			Bitmap img = null;
			File file_thumb = null;
			int date_tp = 0;
			// Picks the thumbnail file by master type. date_tp records where the validity dates
			// come from: 0 (normal and promotion) uses the master's expiration window, and 1
			// (birthday, stamp, install, introduce) uses this coupon's own created and expiry
			// times. A promotion coupon also switches image on isScratched().
			if(couponMaster.getType() == CouponData.CouponType.COUPON_NORMAL) {
				//通常クーポンの画像.
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_nomal.png");
			} else if(couponMaster.getType() == CouponData.CouponType.COUPON_BIRTH) {
				//誕生日クーポンの画像.
				hasBirthCoupon = true;
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_present.png");
				date_tp = 1;
			}else if(couponMaster.getType() == CouponData.CouponType.COUPON_PROMOTION){
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				if(coupon.isScratched() == false){
					//抽選クーポンの画像(クーポン取得前).
					file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_scratch_new.png");
				}else{
					//抽選クーポンの画像(クーポン取得後).
					file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_scratch_get.png");
				}
			}else if(couponMaster.getType() == CouponData.CouponType.COUPON_STAMP){
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_complete.png");
				date_tp = 1;
			}else if(couponMaster.getType() == CouponData.CouponType.COUPON_INSTALL){
				//インストールクーポンの画像.
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_install.png");
				date_tp = 1;
			}else if(couponMaster.getType() == CouponData.CouponType.COUPON_INTRODUCE){
				//友達紹介クーポンの画像.
				String urlCloudCoupon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				file_thumb = new File(urlCloudCoupon + "coupon/coupon_listIcon_friends.png");
				date_tp = 1;
			}

			// The thumbnail is decoded and scaled like the other images. The unscaled result also
			// sets the status text's top margin further below.
			if(file_thumb != null){
				img = BitmapFactory.decodeFile(file_thumb.getAbsolutePath());
				float endX = activity.getEndX();
				if(endX != 1.0f){
					img = AppUtils.scaleBitmap(img, img.getWidth()*endX, img.getHeight()*endX);
				}
				thumb.setImageBitmap(img);
			}


			frame.addView(thumb);

			//-----------------------------------------------
			// リスト[左ガワ] 画像上の文字(TextView)
			//-----------------------------------------------
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			text.setTextColor(Color.parseColor("#686866"));
			text.setPadding(10, 0, 10, 0);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setSingleLine(true);
			String    beforeText;
			// The reference time is the coupon's current time when present, otherwise the device
			// clock. Every date comparison below uses it.
			Calendar cal_limit = Calendar.getInstance();
			cal_limit.setTimeInMillis(System.currentTimeMillis());

			Date d_operating_time_of_the_coupons;  //クーポン利用期限の計算に使う基準日時.
			if( coupon.getCurrentTime() == null ){
				d_operating_time_of_the_coupons = cal_limit.getTime();
			}else{
				d_operating_time_of_the_coupons = coupon.getCurrentTime();
			}

			//開始日時(未開始の場合は0)及び終了日時の算出.
			long start_time = 0;
			long end_time = 0;
			// For master-based coupons, the coupon counts as started when the master's start is
			// before the reference time. The end is the master's end, if it has one.
			if(date_tp == 0){
				//開始日時の算出.
				if(couponMaster.getExpirationStart().getTime() < d_operating_time_of_the_coupons.getTime()){
					start_time = d_operating_time_of_the_coupons.getTime();
				}

				//終了日時の算出.
				if(couponMaster.getExpirationEnd() != null){
					end_time = couponMaster.getExpirationEnd().getTime();
				}
			}else if(date_tp == 1 && coupon.getExpiry() != null){
				//終了日時と比較する基準日時.
				long base_time = coupon.getCreatedLocal().getTime();
				if(base_time < d_operating_time_of_the_coupons.getTime()){
					start_time = d_operating_time_of_the_coupons.getTime();
				}

				if(hasBirthCoupon){
					base_time = coupon.getCreatedDate().getTime();
					if(coupon.getExpiry().getTime() > d_operating_time_of_the_coupons.getTime()){
						start_time = d_operating_time_of_the_coupons.getTime();
					}
				}

				if(coupon.getExpiry() != null){
					end_time = coupon.getExpiry().getTime();
					// An expiry equal to base_time is treated as no end. buildDescription likewise
					// leaves out the end date when the creation and expiry times are equal.
					if(end_time == base_time){
						end_time = 0;
					}
				}
			}

			// The status text is chosen in order: not started → coupon_limit_before. Started with
			// an end → remaining days. Started with no end → coupon_limit_without.
			if(start_time == 0){
				//開始日時がない場合.
				beforeText = resources.getString(R.string.coupon_limit_before);

			}else if(end_time != 0){
				String before = resources.getString(R.string.term_unit_before);
				String after = resources.getString(R.string.term_unit_after);
				long now_time = 0;
				long time_lag = 0;
				if(coupon.getCurrentTime() != null){
					now_time = coupon.getCurrentTime().getTime();
				}else{
					now_time = d_operating_time_of_the_coupons.getTime();
				}
				//クーポン利用期間終了までの残り日数の算出.
				time_lag = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp(activity.appId)-now_time;
				clockOffset = (new Date().getTime()) - time_lag;
				// Whole days left, truncated toward zero. For example, if the end is 10.5 days
				// after the reference time and the device is 0.5 day past the stored value, the
				// difference is 864,000,000 ms, which gives 10.
				beforeText = before+String.valueOf((int)((end_time-clockOffset) / 1000 / 86400))+after;
			}else{
				//終了日時がない場合.
				beforeText = resources.getString(R.string.coupon_limit_without);
			}
			text.setText(beforeText);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Places the status text at 76% of the thumbnail's height, so it sits over the lower
			// part of the image.
			int margin = (int)(img.getHeight()*0.76);
			param.topMargin = margin;
			text.setLayoutParams(param);
			frame.addView(text);

			//-----------------------------------------------
			// リスト[右ガワ] (LinearLayout)
			//-----------------------------------------------
			LinearLayout descriptionContainer = buildDescription(position);

			//-----------------------------------------------
			// リスト[左ガワ] (FrameLayout)
			//-----------------------------------------------
			TableRow.LayoutParams lp = new TableRow.LayoutParams(width, width);
			// The left frame gets the full gap on its left, top and bottom and half a gap toward
			// the right column. The right column mirrors this on its side.
			int gap_half = gap/2;
			lp.setMargins(gap, gap, gap_half, gap);
			addView(frame, lp);

			//-----------------------------------------------
			// リスト[右ガワ] (LinearLayout)
			//-----------------------------------------------
			//リスト右ガワのサイズ.
			TableRow.LayoutParams lp2 = new TableRow.LayoutParams( (int)(0.64 * activity.getDensity()), TableRow.LayoutParams.MATCH_PARENT );
			lp2.setMargins(gap_half, gap/2, gap, gap/2);
			addView(descriptionContainer, lp2);

			// 行の背景画像を取得
			if( position % 2 == 0 ){
				//偶数行.
				String urlCommonCommon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				File file_even = new File(urlCommonCommon + "news/news_list_bg_white.png");
				Bitmap bit_even = BitmapFactory.decodeFile(file_even.getAbsolutePath());
				BitmapDrawable bgDrawable;
				bgDrawable = new BitmapDrawable(resources, bit_even);
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					setBackground(bgDrawable);
				} else {
					setBackgroundDrawable(bgDrawable);
				}
			}else{
				//奇数行.
				String urlCommonCommon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				File file_odd = new File(urlCommonCommon + "news/news_list_bg_gray.png");
				Bitmap bit_odd = BitmapFactory.decodeFile(file_odd.getAbsolutePath());
				BitmapDrawable bgDrawable;
				bgDrawable = new BitmapDrawable(resources, bit_odd);
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					setBackground(bgDrawable);
				} else {
					setBackgroundDrawable(bgDrawable);
				}
			}

			//行をクリックした場合の処理.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					// クーポン詳細
					Bundle params = new Bundle();
					params.putInt("COUPON_ID", coupon.getId());
					callback.onLog(tag, "move_coupon_detail", params);
				}
			});

			return this;
		}

		/**
		 * Builds the right column: a bold title cut to three lines, a two-line start/end date
		 * text, and a bottom strip with the "move" label and an arrow image, both aligned to the
		 * bottom right.
		 */
		private LinearLayout buildDescription(final int position) {
			LinearLayout linearLayout;

			// This gap is 13 dip in pixels. Only half of it is used, as the arrow's bottom margin.
			int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getActivity().getResources().getDisplayMetrics());
			float endX = activity.getEndX();
			float endY = activity.getEndY();
			float endXY = endX * endY;

			LinearLayout container_r = new LinearLayout(getActivity());
			container_r.setOrientation(LinearLayout.VERTICAL);

			//-----------------------------------------------
			// リスト[右ガワ] 各階層の Text
			//-----------------------------------------------
			TextView title = new TextView(getActivity());
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			title.setTypeface(null, Typeface.BOLD);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTextColor(Color.parseColor("#646464"));

			final TextView title_icky = title;
			title_icky.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the three-line ellipsizing runs once,
					// after the title's first layout, and not on every later layout pass.
					title_icky.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					AppUtils.ellipsize(title_icky, 3, TextUtils.TruncateAt.END);
				}
			});
			title.setText(couponMaster.getTitle());

			LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// This scaled margin is applied as the top margin of the date text.
			int margin = (int)(10*endXY);
			titleParam.topMargin = margin;

			container_r.addView(title);
			title.invalidate();

			TextView detail = new TextView(getActivity());
			// The date text size is scaled by endX and truncated to an int before use.
			detail.setTextSize((int)(11 * activity.getEndX()));
			detail.setEllipsize(TextUtils.TruncateAt.END);
			detail.setTextColor(Color.parseColor("#9b9b9b"));
			detail.setMaxLines(2);
			String start ="";
			String termination ="";
			try {
				String y_tag = resources.getString(R.string.date_year);
				String m_tag = resources.getString(R.string.date_month);
				String d_tag = resources.getString(R.string.date_day);
				String h_tag = resources.getString(R.string.date_hour);
				String i_tag = resources.getString(R.string.date_minute);
				//yyyy/mm/dd～表示
				SimpleDateFormat sdf = null;

				// Coupon-based types show their creation and expiry times. All other types show
				// the master's expiration start and end.
				if(couponMaster.getType() == CouponData.CouponType.COUPON_BIRTH
						|| couponMaster.getType() == CouponData.CouponType.COUPON_STAMP
						|| couponMaster.getType() == CouponData.CouponType.COUPON_INSTALL
						|| couponMaster.getType() == CouponData.CouponType.COUPON_INTRODUCE){
					// The pattern is chosen by matching the default locale's string. Locales
					// containing "ja", or equal to "zh_TW" or "yo", get year-first order with the
					// unit strings from resources. Locales containing "th" or "vi" get day-first
					// order. All others get month-first order.
					if (Locale.getDefault().toString().contains("ja") ||
							Locale.getDefault().toString().equals("zh_TW") ||
							Locale.getDefault().toString().equals("yo")) {
						sdf = new SimpleDateFormat("yyyy"+y_tag+"MM"+m_tag+"dd"+d_tag+"HH"+h_tag+"mm"+i_tag);
					}else if (Locale.getDefault().toString().contains("th") ||
							Locale.getDefault().toString().contains("vi")) {
						sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					}else{
						sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					}
					start = sdf.format(coupon.getCreatedLocal());
					if( coupon.getExpiry() != null ){
						// An expiry equal to the creation time gets no end date, which matches the
						// remaining-days logic in bindCoupon.
						if( coupon.getCreatedLocal().compareTo(coupon.getExpiry()) == 0 ){
							termination="";
						}else{
							termination = sdf.format(coupon.getExpiry());
						}
					}
				}else {
					if (Locale.getDefault().toString().contains("ja") ||
							Locale.getDefault().toString().equals("zh_TW") ||
							Locale.getDefault().toString().equals("yo")) {
						sdf = new SimpleDateFormat("yyyy"+y_tag+"MM"+m_tag+"dd"+d_tag+"HH"+h_tag+"mm"+i_tag);
					}else if (Locale.getDefault().toString().contains("th") ||
							Locale.getDefault().toString().contains("vi")) {
						sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					}else{
						sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					}
					// A master without an end date leaves the end text empty.
					start = sdf.format(couponMaster.getExpirationStart());
					if( couponMaster.getExpirationEnd() == null){
						termination = "";
					}else{
						termination = sdf.format(couponMaster.getExpirationEnd());
					}
				}

			} catch (Exception e) {
			}
			//開始及び終了日時の表示.
			if( !termination.isEmpty() && !termination.equals("") ){
				detail.setText(resources.getString(R.string.coupon_limit_start)+":"+start + "\n" + resources.getString(R.string.coupon_limit_end) + ":" + termination);
			}else if( !start.isEmpty() && !start.equals("") ){
				detail.setText(resources.getString(R.string.coupon_limit_start)+":"+start);
			}

			LinearLayout.LayoutParams detailParam = new LinearLayout.LayoutParams(
					(int)(0.67 * activity.getDensity()),
					LayoutParams.WRAP_CONTENT);
			detailParam.topMargin = margin;
			detail.setLayoutParams(detailParam);

			container_r.addView(detail);

			//-----------------------------------------------
			// リスト[右ガワ] row3
			//-----------------------------------------------
			FrameLayout row3 = new FrameLayout(getActivity());
			// The bottom strip is 0.63 × density wide and fills the height left in the column.
			row3.setLayoutParams(new LinearLayout.LayoutParams( (int)(0.63 * activity.getDensity()), LinearLayout.LayoutParams.MATCH_PARENT));

			//-----------------------------------------------
			// リスト[右ガワ] 下記ボタン(文字)
			//-----------------------------------------------
			TextView tap = new TextView(getActivity());
			tap.setTextColor(Color.parseColor("#fa3c3e"));
			tap.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
			tap.setText(resources.getString(R.string.coupon_page_move));

			FrameLayout.LayoutParams tapParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			tapParams.gravity = (Gravity.RIGHT | Gravity.BOTTOM);
			tapParams.bottomMargin = (int)(0.01 * activity.getDensity());
			// The label's right margin combines a scaled 24 px with a density-based part. The
			// arrow image is at the same bottom-right corner with almost no right margin.
			tapParams.rightMargin = (int)(24 * endXY + 0.01 * activity.getDensity());
			tap.setLayoutParams(tapParams);
			row3.addView(tap);

			container_r.addView(row3);

			//-----------------------------------------------
			// リスト[右ガワ] 詳細ボタン(IMAGE)
			//-----------------------------------------------
			Bitmap img_sub;
			String urlCommonCommon = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
			File file_sub = new File(urlCommonCommon + "coupon/coupon_listIcon_arrow.png");
			img_sub = BitmapFactory.decodeFile(file_sub.getAbsolutePath());
			float endX_sub = activity.getEndX();
			if(endX_sub != 1.0f){
				img_sub = AppUtils.scaleBitmap(img_sub, img_sub.getWidth()*endX_sub, img_sub.getHeight()*endX_sub);
			}
			ImageView sub_img_img = new ImageView(getActivity());
			sub_img_img.setImageBitmap(img_sub);

			// The arrow's layout size is the size of its scaled bitmap, so the image is shown
			// without further stretching.
			FrameLayout.LayoutParams sub_img_imgParam = new FrameLayout.LayoutParams(
					img_sub.getWidth(),
					img_sub.getHeight());

			sub_img_imgParam.gravity = (Gravity.RIGHT | Gravity.BOTTOM);
			sub_img_imgParam.bottomMargin = (gap/2);
			sub_img_imgParam.rightMargin = (int)(0.001 * activity.getDensity());

			sub_img_img.setLayoutParams(sub_img_imgParam);
			row3.addView(sub_img_img);

			linearLayout = container_r;
			return linearLayout;
		}
	}
}
