/*
 * Builds a scrollable list of shops from the coupon response held in RootActivityImpl, each shop
 * drawn as a hand-laid-out table row with name, thumbnail, description, address, phone, holiday
 * and a favorite star. The arguments choose the rows: a non-negative CATEGORY_ID filters by
 * category, otherwise CategoryToShop picks between favorites kept locally as a comma-separated
 * preference string and favorites kept in favoriteResponse. onCreate reads the flag and shows the
 * loader, and onCreateView inflates once and starts a thread that waits 400 ms and posts
 * buildShopList to the main thread. A second onCreateView on the kept view clears and refills the
 * same table. Star taps either rewrite the preference string directly or send a FAVORITE_CHANGE
 * message and poll favoriteResponse until the change appears.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * The fragment runs itself as a Runnable only for the delayed first build. Rows are ShopRow
 * instances added to shopTable, and all row code reads the shared rootActivity, resources,
 * categoryToShop, hasFavorites and paused fields.
 */
public class ShopListFragment extends AbstractCommonFragment implements Runnable {

	private final int unsetIndex = -1;
	private final int unsetCount = -1;

	/**
	 * Title shown in the header label, read from the CATEGORY_SHOP argument in buildShopList.
	 */
	String shopCategory;
	/**
	 * True when the screen lists locally stored favorites. It switches favorite storage to
	 * AppPreferences, hides the footer, drops the table's bottom margin and suppresses the row-tap
	 * log.
	 */
	boolean categoryToShop ;

	Resources resources;
	/**
	 * Set in onPause and cleared in onStart; onResult discards downloaded thumbnails while it is
	 * true.
	 */
	boolean paused = false ;

	/**
	 * Holds one ShopRow per listed shop. buildShopList creates a new table on each call, and the
	 * delayed refresh in onCreateView empties and refills the existing one.
	 */
	TableLayout shopTable;

	/**
	 * Cast from getActivity() in onCreate, so the host activity must be a RootActivityImpl.
	 */
	RootActivityImpl rootActivity;

	// お気に入り一覧を表示しているか
	private boolean hasFavorites = false;

	/**
	 * Mirrors categoryToShop into the activity's drawerOpened flag; onCreate calls it only after
	 * reading the flag.
	 */
	public void applyCategoryFlag() {
		if (categoryToShop) {
			rootActivity.drawerOpened = true;
		} else {
			rootActivity.drawerOpened = false;
		}
	}

	/**
	 * Returns layout params that fill the table in both directions; every row added in this class
	 * uses them.
	 */
	private TableLayout.LayoutParams tableParams(int width, int height) {
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT
		);
		return params;
	}

	/**
	 * Category filter from CATEGORY_ID, kept in a field so the delayed refresh in onCreateView can
	 * reuse the value from the first build; a negative value selects one of the favorite modes.
	 */
	int categoryId;
	/**
	 * Must run on the main thread after rootView is inflated, since it looks up views in it. It
	 * creates a new shopTable on each call and adds it to news_frame.
	 */
	private void buildShopList() {
		float ratio = rootActivity.getEndX();
		float displayDensity = resources.getDisplayMetrics().density;
		// base turns design units into pixels: with density 3 and an end-X ratio of 1, base is 3,
		// so the title label is 300 px high with a 15 px top margin.
		float base = displayDensity * ratio;

		ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout newsFrame = (FrameLayout) scroll.findViewById(R.id.news_frame);
		Bundle args = getArguments();
		// Bundle.getInt returns 0 when the key is absent, which selects category 0 rather than a
		// favorites mode.
		categoryId = args.getInt("CATEGORY_ID");
		shopCategory = args.getString("CATEGORY_SHOP");
		TextView shopLabel = (TextView) rootView.findViewById(R.id.titlecate);
		shopLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (base * 100)));
		((LinearLayout.LayoutParams)shopLabel.getLayoutParams()).topMargin = (int) (base * 5);
		shopLabel.setText(shopCategory);
		shopLabel.setBackgroundColor(Color.WHITE);
		shopLabel.setGravity(Gravity.CENTER_VERTICAL);
		shopLabel.setPadding((int)(base*10),(int)(base*10),(int)(base*15),(int)(base*15));
		shopLabel.setSingleLine();
		shopLabel.setTextColor(Color.rgb(64, 64, 64));
		shopLabel.setTextSize(20 * rootActivity.getEndX());
		// Rows are built from indices into this list, and the row code reads the shop again by the
		// same index when it is drawn and clicked.
		ArrayList<ShopInfo> shopList = RootActivityImpl.appsCouponResponse.getShops();

		shopTable = new TableLayout(getActivity());

		if( categoryId < 0 ){

			if( categoryToShop ){

				// お行き付け表示
				String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
				// Local favorites are an id string such as "12,34,". String.split drops the
				// trailing empty piece, giving ["12","34"]. Rows follow the order of shopList, not
				// the order of this string.
				List<String> items = new ArrayList<String>(Arrays.asList(favoriteList.split(",")));

				for (int i = 0; i < shopList.size(); i++) {

					// Ids are compared as strings, so shop 12 matches only the entry "12".
					if( items.contains(String.valueOf(RootActivityImpl.appsCouponResponse.getShops().get(i).getId())) ){
						ShopRow shopRow = new ShopRow(getActivity());
						shopTable.addView(shopRow.buildRow(i), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
					}

				}

			}else{

				// Server favorites: a null or empty id list leaves the table empty and
				// hasFavorites false.
				if (RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0) {

					// Remembered so that a later removal hides the whole row instead of only
					// flipping the star.
					hasFavorites = true;
					// Walks the favorite ids from last to first, so ids [5, 9] put shop 9's row
					// above shop 5's. Each id is checked against every shop, and a row is added
					// for each match.
					for (int i = RootActivityImpl.favoriteResponse.getShopIds().size()-1; i >=  0; i--) {

						for (int j = 0; j < shopList.size(); j++) {

							if (shopList.get(j).getId() == RootActivityImpl.favoriteResponse.getShopIds().get(i)) {
								ShopRow shopRow = new ShopRow(getActivity());
								shopTable.addView(shopRow.buildRow(j), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
							}
						}
					}
				}
			}

		}else {

			// Category mode keeps shopList order and adds only shops whose category id equals the
			// argument.
			for (int i = 0; i < shopList.size(); i++) {
				// カテゴリーIDで絞り込む
				if( shopList.get(i).getCategoryId() == categoryId ){

					ShopRow shopRow = new ShopRow(getActivity());
					shopTable.addView(shopRow.buildRow(i), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
				}
			}
		}
		FrameLayout.LayoutParams newsFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		newsFrameLayout.gravity = Gravity.TOP;
		// Screens that show the footer in onResume keep base*108 px free below the table (324 px
		// at base 3). The local-favorites screen hides the footer and uses no margin.
		if (categoryToShop) {
			newsFrameLayout.bottomMargin = 0;
		}else{
			newsFrameLayout.bottomMargin = (int) (base*108);
		}
		shopTable.setLayoutParams(newsFrameLayout);

		newsFrame.addView(shopTable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "ShopFragment";
		// getBoolean returns false when the key is absent, so a missing flag gives the category or
		// server-favorites behavior.
		categoryToShop = getArguments().getBoolean("CategoryToShop");
		rootActivity = (RootActivityImpl) getActivity();
		rootActivity.isFirstRun = false;
		rootActivity.backPressed = true;
		rootActivity.clearPending();

		applyCategoryFlag();
		resources = getActivity().getResources();

		// The loader shown here is hidden by run once the first build has finished.
		rootActivity.showLoading(true);
	}

	/**
	 * Kept across view recreation so the built rows survive; cleared only in onDestroy.
	 */
	View rootView;
	/**
	 * On the first call this inflates the layout and starts the delayed build. On later calls it
	 * detaches the kept view from its old parent, because a view can have only one parent, returns
	 * it at once, and lets a background thread refresh the rows 400 ms later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if(rootView !=null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null){
				parent.removeView(rootView);
			}

			// The refresh repeats buildShopList's row selection but reuses the existing shopTable
			// and the categoryId from the first build. It does not touch the title label or the
			// table margins.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The wait happens on this worker thread. Rows are then built on the main
						// thread through a Handler bound to the main looper, since views may only
						// be changed there.
						Thread.sleep(400);

						// UIスレッドを使用するための処理
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// Clearing first means favorites changed since the last visit
								// leave no stale rows.
								shopTable.removeAllViews();
								ArrayList<ShopInfo> shopList = RootActivityImpl.appsCouponResponse.getShops();

								if( categoryId < 0 ){

									if( categoryToShop ){

										// お行き付け表示
										String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
										List<String> items = new ArrayList<String>(Arrays.asList(favoriteList.split(",")));

										for (int i = 0; i < shopList.size(); i++) {

											if( items.contains(String.valueOf(RootActivityImpl.appsCouponResponse.getShops().get(i).getId())) ){
												ShopRow shopRow = new ShopRow(getActivity());
												shopTable.addView(shopRow.buildRow(i), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
											}

										}


									}else{

										if (RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0) {

											hasFavorites = true;
											for (int i = RootActivityImpl.favoriteResponse.getShopIds().size()-1; i >=  0; i--) {

												for (int j = 0; j < shopList.size(); j++) {

													if (shopList.get(j).getId() == RootActivityImpl.favoriteResponse.getShopIds().get(i)) {
														ShopRow shopRow = new ShopRow(getActivity());
														shopTable.addView(shopRow.buildRow(j), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
													}
												}
											}
										}
									}

								}else {

									for (int i = 0; i < shopList.size(); i++) {
										// カテゴリーIDで絞り込む
										if( shopList.get(i).getCategoryId() == categoryId ){

											ShopRow shopRow = new ShopRow(getActivity());
											shopTable.addView(shopRow.buildRow(i), tableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
										}
									}
								}

								// The header is shown only when the activity and its navigation
								// fragment still exist.
								if( rootActivity == null || rootActivity.navigationFragment == null )
									return;

								rootActivity.setHeaderVisible(true);

							}
						});
					} catch (Exception ex) {}
				}
			}).start();

			return rootView;
		}

		// Inflation and the first build happen only on a fresh start with no saved state.
		if (savedInstanceState == null) {

			rootView = inflater.inflate(R.layout.fragment_shop, container, false);

			// 背景色変更
			rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

			// Starts this fragment's run method, which delays the build so that onCreateView can
			// return first.
			new Thread(this).start();
		}

		return rootView;

	}

	@Override
	public void onDestroy() {

		// Dropping rootView stops the view from being reused; the System.gc call only requests a
		// collection.
		if(rootView != null){
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true ;
	}

	@Override
	public void onResume() {
		super.onResume();
		if( rootActivity==null )
			return;

		rootActivity.clearPending();

		if( rootActivity.navigationFragment != null ){

			// A non-negative leftNavigation is passed to the navigation fragment for position 0;
			// otherwise the left icon and listener are set with code 1.
			if( leftNavigation >= 0 ) {
				rootActivity.navigationFragment.setNavIcon(leftNavigation, 0);
				rootActivity.navigationFragment.setNavClickListener(leftNavigation, 0);
			} else {
				rootActivity.navigationFragment.setLeftIcon(1);
				rootActivity.navigationFragment.setLeftClickListener(1);
			}

			if( rightNavigation >= 0 ){
				rootActivity.navigationFragment.setNavIcon( rightNavigation , 1 );
				rootActivity.navigationFragment.setNavClickListener( rightNavigation , 1 );
			}else{

				// When no right item is configured, the local-favorites screen leaves the right
				// side as it is.
				if(!categoryToShop){
					rootActivity.navigationFragment.setRightIcon(2);
					rootActivity.navigationFragment.setRightClickListener(2);
				}

			}
		}
		if (categoryToShop){

			rootActivity.setFooterVisible(false);

		} else {

			// Without a footer fragment there is nothing to show, so the method ends here.
			if( rootActivity.footerFragment == null ){
				return;
			}

			rootActivity.setFooterVisible(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false ;
	}

	/**
	 * Runs on the thread started in onCreateView. After 400 ms it posts the first build, hides the
	 * loader shown in onCreate and records the screen view. Exceptions, including an interrupted
	 * sleep, are swallowed.
	 */
	@Override
	public void run() {
		try{
			Thread.sleep(400);

			// UIスレッドを使用するための処理
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					buildShopList();
					rootActivity.showLoading(false);

					rootActivity.trackScreen(getActivity().getString(R.string.ga_menu));
				}
			});

		} catch (Exception ex) {
		}
	}

	/**
	 * Shows a one-button alert with the favorite-limit text; both add paths call it when the limit
	 * check fails.
	 */
	public void showMaxFavoriteDialog() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
		String axix = resources.getString(R.string.set_max_text_shop_favorite);
		dlg.setMessage( axix );
		dlg.setPositiveButton("OK", null);
		dlg.show();
	}


	/**
	 * Each row owns its own PalletImageManager and gets the downloaded thumbnail through onResult.
	 * run resizes the thumbnail on a worker thread, then sets it on favoriteIcon on the main
	 * thread.
	 */
	private class ShopRow extends TableRow implements Runnable, PalletImageManager.ResultListener  {
		PalletImageManager imageLoader;
		public ShopRow(Context context) {
			super(context);
			imageLoader = new PalletImageManager(getActivity());
			imageLoader.setListener( this );
		}

		/**
		 * Holds the shop thumbnail, not a star. buildRow creates it, and a loaded image later
		 * replaces its bitmap.
		 */
		ImageView favoriteIcon;

		/**
		 * Builds every child view for the shop at position in the shared shop list and returns
		 * this row. Call it once per row, since each call adds another FrameLayout.
		 */
		private TableRow buildRow(final int position) {
			float ratio = rootActivity.getEndX();
			float displayDensity = resources.getDisplayMetrics().density;
			float base = displayDensity * ratio;

			// m is 10 dp in pixels (30 px at density 3) and sets the thumbnail's right margin
			// (m/2) and bottom margin.
			int m = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics() );

			favoriteIcon = new ImageView(getActivity());
			favoriteIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// 店舗の枠
			{
				rootActivity.getScreenWidth();

				FrameLayout frameLayout = new FrameLayout(getActivity());

				// 上面のライン
				{
					// Every asset here is decoded from a file under a preference path and scaled
					// by the end-X ratio only when that ratio is not 1. The line image is
					// stretched to the screen width.
					Bitmap decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1) {
						decode = AppUtils.resizeBitmap(decode, rootActivity.getScreenWidth(), decode.getHeight() * rootActivity.getEndX());
					}

					ImageView topLine = new ImageView(getActivity());
					topLine.setImageBitmap(decode);
					topLine.setScaleType(ImageView.ScaleType.FIT_XY);

					FrameLayout.LayoutParams topLineLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (base * 3));
					topLineLayout.gravity = Gravity.TOP | Gravity.LEFT;
					topLine.setLayoutParams(topLineLayout);

					frameLayout.addView(topLine);
				}


				TextView title = new TextView(getActivity());
				FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams((int) rootActivity.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
				titleParams.gravity = Gravity.LEFT;
				titleParams.topMargin = (int) (base*15);
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setLayoutParams(titleParams);
				title.setSingleLine();

				title.setPadding((int) (base * 15),  (int) (base*2), (int) (base*15),  (int) (base*2));
				title.setTypeface(null, Typeface.BOLD);
				title.setTextColor(Color.parseColor("#646464"));
				title.setTextSize(14f * rootActivity.getEndX() / rootActivity.density2);
				title.setText(RootActivityImpl.appsCouponResponse.getShops().get(position).getName());
				frameLayout.addView(title);

				// The placeholder's scaled size sets the thumbnail box, even when a downloaded
				// image is later shown in it.
				Bitmap decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/no_img.png").getAbsolutePath());
				if (rootActivity.getEndX() != 1) {
					decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
				}
				int productThum_h = decode.getHeight();
				// These two values also place the star, the text column and the separator lines
				// below.
				int productThum_w = decode.getWidth();

				// お店画像 loadImage
				{
					// A null or empty image id keeps the placeholder. Any other value is parsed
					// with Integer.valueOf, which throws on non-numeric text, and only a positive
					// id starts a download.
					String file = RootActivityImpl.appsCouponResponse.getShops().get(position).getImageId();
					int image_id = 0;
					if (file != null && !file.equals("")) {
						image_id = Integer.valueOf(file);
					}
					if (image_id > 0) {
						// The download is asynchronous and reports back to onResult.
						imageLoader.loadImage(getActivity(), "id=" + file, file);
					} else {
						favoriteIcon.setImageBitmap(decode);
					}
				}

				FrameLayout.LayoutParams thumImgLayoutParams = new FrameLayout.LayoutParams(productThum_w, productThum_h);
				thumImgLayoutParams.setMargins((int) (base * 10), (int) (base * 70), m / 2, m);
				favoriteIcon.setLayoutParams(thumImgLayoutParams);
				frameLayout.addView(favoriteIcon);

				ImageView favoriteImage = new ImageView(getActivity());
				decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_off.png").getAbsolutePath());
				if (rootActivity.getEndX() != 1) {
					decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
				}

				FrameLayout.LayoutParams favoriteImgLayoutParams = new FrameLayout.LayoutParams(decode.getWidth(), decode.getHeight());
				favoriteImgLayoutParams.gravity = Gravity.LEFT;
				favoriteImgLayoutParams.leftMargin = (int) (base*10);
				// The stars sit base*90 px plus the thumbnail height from the row top, e.g. 270 +
				// 200 = 470 px at base 3 with a 200 px thumbnail.
				favoriteImgLayoutParams.topMargin = (int) (base*90 + productThum_h);
				favoriteImage.setLayoutParams(favoriteImgLayoutParams);
				favoriteImage.setImageBitmap(decode);
				frameLayout.addView(favoriteImage);

				ImageView onIcon = new ImageView(getActivity());
				decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_star_on.png").getAbsolutePath());
				if (rootActivity.getEndX() != 1) {
					decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
				}

				FrameLayout.LayoutParams onImgLayoutParams = new FrameLayout.LayoutParams(decode.getWidth(), decode.getHeight());
				onImgLayoutParams.gravity = Gravity.LEFT;
				onImgLayoutParams.leftMargin = (int) (base*10);
				onImgLayoutParams.topMargin = favoriteImgLayoutParams.topMargin;
				onIcon.setLayoutParams(onImgLayoutParams);
				onIcon.setImageBitmap(decode);
				frameLayout.addView(onIcon);

				// Both stars share one position and only one is visible. The off star is the
				// default when no favorite source lists the shop.
				onIcon.setVisibility(View.GONE);
				favoriteImage.setVisibility(View.VISIBLE);


				if(categoryToShop) {

					String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
					// Local mode checks the preference string by text, while server mode checks
					// favoriteResponse's id list by integer.
					List<String> items = new ArrayList<String>(Arrays.asList(favoriteList.split(",")));

					if( items.contains( String.valueOf( RootActivityImpl.appsCouponResponse.getShops().get(position).getId() ) ) ){
						onIcon.setVisibility(View.VISIBLE);
						favoriteImage.setVisibility(View.GONE);
					}else {
						onIcon.setVisibility(View.GONE);
						favoriteImage.setVisibility(View.VISIBLE);
					}

				} else if (RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0) {

					if (RootActivityImpl.favoriteResponse.getShopIds().contains(RootActivityImpl.appsCouponResponse.getShops().get(position).getId())) {
						onIcon.setVisibility(View.VISIBLE);
						favoriteImage.setVisibility(View.GONE);
					} else {
						onIcon.setVisibility(View.GONE);
						favoriteImage.setVisibility(View.VISIBLE);
					}
				}



				LinearLayout productPriceLayout = new LinearLayout(getActivity());
				FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The text column starts base*61 px from the top and base*30 px plus the thumbnail
				// width from the left, so it sits to the right of the thumbnail.
				int infoTop = (int)(base*61);
				llParams.topMargin = infoTop;
				llParams.leftMargin = (int) ((base*30)+productThum_w);
				productPriceLayout.setLayoutParams(llParams);

				productPriceLayout.setOrientation(LinearLayout.VERTICAL);
				// 店舗説明
				{
					TextView description = new TextView(getActivity());
					FrameLayout.LayoutParams productNameLayout = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth()*0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
					description.setLayoutParams(productNameLayout);

					description.setEllipsize(TextUtils.TruncateAt.END);
					description.setMaxLines(2);
					description.setPadding(0,0,(int) (base*15), (int) (base*15));
					description.setTextColor(Color.parseColor("#9b9b9b"));
					description.setTextSize((float) (12f * rootActivity.getEndX() / rootActivity.density2));
					description.setText(RootActivityImpl.appsCouponResponse.getShops().get(position).getExplanation());
					productPriceLayout.addView(description);


				}

				{
					// 住所
					LinearLayout shopLayout = new LinearLayout(getActivity());
					FrameLayout.LayoutParams syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					shopLayout.setLayoutParams(syouhinButtoniconLayoutParams);
					shopLayout.setOrientation(LinearLayout.HORIZONTAL);

					ImageView priceIcon = new ImageView(getActivity());
					decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_address.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1) {
						decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
					}
					syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(decode.getWidth(), decode.getHeight());
					priceIcon.setLayoutParams(syouhinButtoniconLayoutParams);
					priceIcon.setImageBitmap(decode);
					shopLayout.addView(priceIcon);

					TextView text = new TextView(getActivity());
					// The address and its icon form one horizontal line, wrapping to at most two
					// text lines at 60% of screen width.
					FrameLayout.LayoutParams shopLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth()*0.6),ViewGroup.LayoutParams.WRAP_CONTENT );
					text.setLayoutParams(shopLayoutParams);

					text.setEllipsize(TextUtils.TruncateAt.END);
					text.setMaxLines(2);
					text.setPadding((int)(base*15),0,(int)(base*15),(int)(base*5));

					text.setTextColor(Color.parseColor("#9b9b9b"));

					// The address size is scaled by end-X only, while the title, description,
					// phone and holiday sizes are also divided by density2.
					text.setTextSize(11f * rootActivity.getEndX());
					text.setLineSpacing(0.1f, 1.20f);
					text.setText(RootActivityImpl.appsCouponResponse.getShops().get(position).getAddress());
					shopLayout.addView(text);
					productPriceLayout.addView(shopLayout);
				}

				{
					// 電話
					LinearLayout telLayout = new LinearLayout(getActivity());
					FrameLayout.LayoutParams syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					telLayout.setLayoutParams(syouhinButtoniconLayoutParams);
					telLayout.setOrientation(LinearLayout.HORIZONTAL);

					ImageView priceIcon = new ImageView(getActivity());
					decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_tel.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1) {
						decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
					}
					syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(decode.getWidth(), decode.getHeight());
					priceIcon.setLayoutParams(syouhinButtoniconLayoutParams);
					priceIcon.setImageBitmap(decode);
					telLayout.addView(priceIcon);

					TextView text = new TextView(getActivity());
					FrameLayout.LayoutParams telLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth()*0.6),ViewGroup.LayoutParams.WRAP_CONTENT  );
					text.setLayoutParams(telLayoutParams);

					text.setEllipsize(TextUtils.TruncateAt.END);
					text.setSingleLine();
					text.setPadding((int)(base*15),0,(int)(base*15),(int) (base*10));

					text.setTextColor(Color.parseColor("#9b9b9b"));

					text.setTextSize(11f * rootActivity.getEndX() / rootActivity.density2);
					text.setText(RootActivityImpl.appsCouponResponse.getShops().get(position).getTel());
					telLayout.addView(text);
					productPriceLayout.addView(telLayout);
				}

				{
					// 休日
					LinearLayout holidayLayout = new LinearLayout(getActivity());
					FrameLayout.LayoutParams syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					holidayLayout.setLayoutParams(syouhinButtoniconLayoutParams);
					holidayLayout.setOrientation(LinearLayout.HORIZONTAL);

					ImageView priceIcon = new ImageView(getActivity());
					decode = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_list_holiday.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1) {
						decode = AppUtils.resizeBitmap(decode, ((float) decode.getWidth() * rootActivity.getEndX()), ((float) decode.getHeight() * rootActivity.getEndX()));
					}
					syouhinButtoniconLayoutParams = new FrameLayout.LayoutParams(decode.getWidth(), decode.getHeight());
					priceIcon.setLayoutParams(syouhinButtoniconLayoutParams);
					priceIcon.setImageBitmap(decode);
					holidayLayout.addView(priceIcon);

					TextView text = new TextView(getActivity());
					FrameLayout.LayoutParams holidayLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth()*0.6),ViewGroup.LayoutParams.WRAP_CONTENT  );
					text.setLayoutParams(holidayLayoutParams);

					text.setEllipsize(TextUtils.TruncateAt.END);
					text.setSingleLine();
					text.setPadding((int)(base*15),0,(int)(base*15),(int) (base*10));

					text.setTextColor(Color.parseColor("#9b9b9b"));

					text.setTextSize(11f * rootActivity.getEndX() / rootActivity.density2);
					text.setText(RootActivityImpl.appsCouponResponse.getShops().get(position).getHoliday());
					holidayLayout.addView(text);
					productPriceLayout.addView(holidayLayout);
				}

				frameLayout.addView(productPriceLayout);

				{
					// The bottom separator sits at base*170 plus the thumbnail height, and the
					// background-colored spacer starts 3*base lower. At base 3 with a 200 px
					// thumbnail, the line is at 710 px and the spacer covers 719–749 px, making it
					// the lowest child of the row.
					int productDetailLineHeight = (int) (base * 3);
					Bitmap decode2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1) {
						decode2 = AppUtils.resizeBitmap(decode2, rootActivity.getScreenWidth(), decode2.getHeight() * rootActivity.getEndX());
					}

					ImageView productDetailLine = new ImageView(getActivity());
					productDetailLine.setImageBitmap(decode2);
					productDetailLine.setScaleType(ImageView.ScaleType.FIT_XY);
					FrameLayout.LayoutParams productDetailLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, productDetailLineHeight);
					productDetailLayout.gravity = Gravity.TOP | Gravity.LEFT;
					productDetailLayout.topMargin = (int) ((base * 170) + productThum_h);
					productDetailLine.setLayoutParams(productDetailLayout);
					frameLayout.addView(productDetailLine);

					int bottomMargin = (int) (base * 10);
					View view2 = new View(getActivity());
					favoriteImgLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomMargin);
					favoriteImgLayoutParams.topMargin= (int) ((base * 173) + productThum_h);
					view2.setLayoutParams(favoriteImgLayoutParams);
					view2.setBackgroundColor(Color.parseColor("#f3f0ea"));
					frameLayout.addView(view2);
				}

				addView(frameLayout);

				// Adds the shop to favorites. In local mode the id is appended to the preference
				// string; in server mode the change goes out through the callback and is confirmed
				// by polling.
				favoriteImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if( categoryToShop ){

							// With isFavorite set, any non-empty stored string fails the check, so
							// only an empty string allows a local add.
							if( rootActivity.isFavorite ) {

								String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
								if( favoriteList.length() >= 1 ){

									// 最大数を超える場合アラートを出す
									showMaxFavoriteDialog();

								} else {
									int shopId = RootActivityImpl.appsCouponResponse.getShops().get(position).getId();

									// Appends "id," so the string keeps its trailing-comma form,
									// e.g. "12," becomes "12,34,".
									AppPreferences.getInstance(rootActivity.getApplicationContext()).setShopId(rootActivity.appId, favoriteList + shopId + ",");
									favoriteImage.setVisibility(View.GONE);
									onIcon.setVisibility(View.VISIBLE);
								}


							} else {

								int shopId = RootActivityImpl.appsCouponResponse.getShops().get(position).getId();

								String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
								AppPreferences.getInstance(rootActivity.getApplicationContext()).setShopId(rootActivity.appId, favoriteList + shopId + ",");
								favoriteImage.setVisibility(View.GONE);
								onIcon.setVisibility(View.VISIBLE);

							}

						} else {

							// With isFavorite set, the add is refused when the stored string is
							// non-empty or the server already lists any favorite shop, since
							// favMaxCnt is 1.
							if(rootActivity.isFavorite){

								int favMaxCnt = 1;
								if(AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId).length() >= favMaxCnt || RootActivityImpl.favoriteResponse.getShops().size() >= favMaxCnt) {
									// 最大数を超える場合アラートを出す
									showMaxFavoriteDialog();
									return;
								}
							}

							// The Handler is created in onClick on the main thread, so every
							// posted check runs there while the worker thread only sleeps.
							final Handler handler = new Handler();
							String message = resources.getString(R.string.dialog_load_message);
							final ProgressDialog dialog = new ProgressDialog(getActivity());
							dialog.setMessage(message);
							dialog.setIndeterminate(false);
							dialog.setCancelable(false);
							dialog.show();

							Bundle args = new Bundle();
							args.putBoolean("FAVORITE_REGIST", true);
							final int shopId = RootActivityImpl.appsCouponResponse.getShops().get(position).getId();
							args.putInt("FAVORITE_ID", shopId);
							// Sends the shop id with FAVORITE_REGIST true through the callback.
							// This code waits for no reply and only watches favoriteResponse.
							callback.onMessage(tag, "FAVORITE_CHANGE", args);

							Thread t = new Thread(new Runnable() {
								public void run() {
									// Polls 100 times at 200 ms, about 20 seconds. Once
									// favoriteResponse contains the id, the dialog closes and the
									// star turns on, and later polls that still find the id repeat
									// the same settings.
									for (int i = 0; i < 100; i++) {

										handler.post(new Runnable() {
											@Override
											public void run() {
												if (RootActivityImpl.favoriteResponse.getShopIds().contains(shopId)) {
													// This code will always run on the UI thread, therefore is safe to modify UI elements.
													dialog.dismiss();
													favoriteImage.setVisibility(View.GONE);
													onIcon.setVisibility(View.VISIBLE);
												}
											}
										});

										try { Thread.sleep(200); } catch (InterruptedException e) { }
									}
									// After the last poll the dialog is closed if it is still
									// open, and the star stays as it was when the id never
									// appeared.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
										}
									});
								}
							});

							t.start();
						}
					}
				});

				// Removes the shop from favorites, using the same storage and confirmation split
				// as the add listener.
				onIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if( categoryToShop ){

							// お行きつけカテゴリの時
							int shopId = RootActivityImpl.appsCouponResponse.getShops().get(position).getId();
							String favoriteList = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
							List<String> items = new ArrayList<String>(Arrays.asList(favoriteList.split(",")));


							// Removes every copy of the id and steps i back after each removal so
							// that the next element is not skipped. For example, ["12","34","12"]
							// without 12 becomes ["34"].
							for (int i = 0; i < items.size(); i++) {
								if (items.get(i).equals(String.valueOf( shopId ) ) ) {
									items.remove(i);
									i--;
								}
							}

							// Rebuilds the string with a comma after each id, the same format the
							// add path writes, so ["34"] is saved as "34,".
							StringBuilder buffer = new StringBuilder();
							for( int i=0 ; i<items.size() ; i++ ){
								buffer.append( items.get(i) );
								buffer.append(",");
							}

							AppPreferences.getInstance(rootActivity.getApplicationContext()).setShopId(rootActivity.appId,buffer.toString());

							onIcon.setVisibility(View.GONE);
							favoriteImage.setVisibility(View.VISIBLE);

						} else {

							// 解除のリクエストを放り投げる
							final Handler handler = new Handler();
							String message = resources.getString(R.string.dialog_load_message);
							final ProgressDialog dialog = new ProgressDialog(getActivity());
							dialog.setMessage(message);
							dialog.setIndeterminate(false);
							dialog.setCancelable(false);
							dialog.show();

							Bundle args = new Bundle();
							args.putBoolean("FAVORITE_REGIST", false);
							final int shopId = RootActivityImpl.appsCouponResponse.getShops().get(position).getId();
							args.putInt("FAVORITE_ID", shopId);
							// FAVORITE_REGIST false marks this as a removal of FAVORITE_ID.
							callback.onMessage(tag, "FAVORITE_CHANGE", args);

							Thread t = new Thread(new Runnable() {
								public void run() {
									for (int i = 0; i < 100; i++) {

										handler.post(new Runnable() {
											@Override
											public void run() {
												// The removal counts as confirmed once the id is
												// gone from favoriteResponse.
												if (!RootActivityImpl.favoriteResponse.getShopIds().contains(shopId)) {
													// This code will always run on the UI thread, therefore is safe to modify UI elements.
													dialog.dismiss();

													// On the server-favorites list the whole row
													// disappears; elsewhere only the star flips back.
													if (hasFavorites) {
														ShopRow.this.setVisibility(View.GONE); // 自身を消す。
													} else {
														onIcon.setVisibility(View.GONE);
														favoriteImage.setVisibility(View.VISIBLE);
													}
												}
											}
										});

										try { Thread.sleep(200); } catch (InterruptedException e) { }
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
										}
									});
								}
							});

							t.start();
						}
					}
				});

				// A tap on the row outside the stars logs move_access with the shop id, except on
				// the local-favorites screen.
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putInt("shop_id", RootActivityImpl.appsCouponResponse.getShops().get(position).getId());
						if (!categoryToShop) {

							callback.onLog( tag , "move_access" , args );
						}
					}
				});

				setBackgroundColor(Color.WHITE);
			}
			return this;
		}

		/**
		 * Bitmap passed from onResult to run; a second result before run reads it replaces it.
		 */
		Bitmap loadedBitmap ;
		@Override
		public void onResult(Bitmap bitmap, String result) {
			if (result.equals("maintenance")) {
				callback.onMessage(tag, "maintenance", null);
				return;
			}

			if (bitmap == null) {
				return;
			}

			if (paused) {
				return;
			}
			loadedBitmap = bitmap ;
			new Thread(this).start();
		}


		@Override
		public void run() {

			try {
				float iconSize = (int) (rootActivity.getScreenWidth() * 0.281);
				float thumbnailRatio = (float)iconSize / (float)loadedBitmap.getWidth() ;
				float thumbnailRatioHeight = (float)iconSize / (float)loadedBitmap.getHeight() ;
				float ratio = Math.min(thumbnailRatio, thumbnailRatioHeight);
				// Resizing is skipped when the ratio is zero, which happens only when iconSize
				// truncates to zero.
				if (ratio != 0) {
					loadedBitmap = AppUtils.resizeBitmap(loadedBitmap, ((float) loadedBitmap.getWidth() * ratio), ((float) loadedBitmap.getHeight() * ratio));
				}

				// The bitmap is set through the main looper because run executes on a worker
				// thread. Any exception thrown earlier ends the work silently.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if( favoriteIcon != null ) {
							favoriteIcon.setImageBitmap(loadedBitmap);
						}
					}
				});
			} catch (Exception ex) {
			}
		}
	}


}
