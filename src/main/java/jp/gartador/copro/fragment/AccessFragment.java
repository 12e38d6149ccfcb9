/*
 * Builds the shop access screen: a header image, call and map buttons, an info card with the
 * shop's name, address, phone, hours, holidays and link rows, an embedded map, and optionally a
 * list of branches. onCreate reads the screen arguments and resolves which shop record to show,
 * either a ShopInfo2 from the payment registrar or a ShopInfo from the coupon response when the
 * favorite-shop category flag is on. onCreateView starts a background thread that waits 400 ms and
 * then builds the single-shop or multi-shop layout on the main thread. Images requested from
 * PalletImageManager come back through onResult, and map placement happens in onMapReady. The
 * phone dialog, the favorite toggle and the MapView lifecycle share fields across these callbacks
 * and the fragment's onResume, onPause and onDestroy.
 */
package jp.gartador.copro.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.config.ShopInfo2;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, as the Runnable for the delayed layout build, and as the
 * listener for downloaded images, so all three kinds of result land in this one object's fields.
 */
public class AccessFragment extends AbstractCommonFragment implements
		OnMapReadyCallback, Runnable, PalletImageManager.ResultListener {

	/**
	 * Inflated only when onCreateView sees no saved state, and set to null in onDestroy; the
	 * delayed build in run() checks for null so it does not build into a destroyed fragment.
	 */
	RelativeLayout rootView;
	RootActivityImpl rootActivity;
	/**
	 * Handed unchanged to MapView.onCreate in both builders; the MapView is created fresh each
	 * time a layout is built.
	 */
	Bundle mapState;
	/**
	 * Taken from the activity in onCreate; every label lookup first checks it for null and
	 * otherwise keeps the inline fallback literal.
	 */
	Resources resources;

	/**
	 * A TableRow holding an icon and a bold one-line label for one contact link; callers create a
	 * new instance per link, call buildRow once, then attach the click listener to that same
	 * instance.
	 */
	private class AccessItemRow extends TableRow {
		public AccessItemRow(Context context) {
			super(context);
		}

		/**
		 * Chooses icon file and label by type: 0 and 1 take localized labels from resources, 2 to
		 * 5 use fixed literals. Any other type leaves the path and label empty, giving a row with
		 * no readable icon file and blank text.
		 */
		private TableRow buildRow(int type) {
			// 背景
			setBackgroundResource(R.drawable.info_table_bg);
			String imagePath = "";
			String labelText = "";

			// ラベルにセットするテキスト指定
			switch (type) {
				// Every icon path is the common asset base from AppPreferences plus a fixed file
				// name under shop/, so the file must already exist on local storage; decodeFile
				// below reads it directly.
				case 0:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_homepage.png";
					labelText = "ホームページ";
					if (resources != null) {
						labelText = resources.getString(R.string.access_homepage);
					}
					break;
				case 1:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_mail.png";
					labelText = "メールを送る";
					if (resources != null) {
						labelText = resources.getString(R.string.access_mail);
					}
					break;
				case 2:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_line.png";
					// Types 2 to 5 have no string resource, so their labels are the same in every
					// locale.
					labelText = "LINE";
					break;
				case 3:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_twitter.png";
					labelText = "Twitter";
					break;
				case 4:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_facebook.png";
					labelText = "Facebook";
					break;
				case 5:
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/infoIcon_blog.png";
					labelText = "Blog";
					break;
			}

			// 上下マージン
			int verticalMargin = AppUtils.dpToPx(getActivity(), 0);

			// アイコン
			ImageView icon = new ImageView(AccessFragment.this.getActivity());
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Bitmap iconBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
			// Icon side is a tenth of the getDensity() value, which this class uses throughout as
			// a pixel width; for 1080 that is 108 px square.
			int side2 = (int) (0.1 * rootActivity.getDensity());
			icon.setImageBitmap(AppUtils.scaleBitmap(iconBitmap, side2, side2));

			// ラベル
			TextView label = new TextView(AccessFragment.this.getActivity());
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			label.setTypeface(null, Typeface.BOLD);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			label.setTextColor(Color.parseColor("#5b5b5a"));
			label.setMaxLines(1);
			label.setText(labelText);
			TableRow.LayoutParams lp2 = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Left margin uses the same endY × endX product as the scale in the builders; with
			// endX 1.5 and endY 1.0 it is (int)(22.5) = 22 px.
			int horizontalMargin = (int) ( 15 * rootActivity.getEndY() * rootActivity.getEndX());
			lp2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp2.leftMargin = horizontalMargin;
			lp2.topMargin = verticalMargin;
			lp2.bottomMargin = verticalMargin;
			// The icon goes in with the WRAP_CONTENT × MATCH_PARENT params, so it takes the left
			// margin and vertical centering, while the label gets new params just below.
			addView(icon, lp2);

			// Label row height is 15% of getDensity(); for 1080 that is 162 px, and it sets the
			// visible height of each link row.
			int height = (int) (0.15 * rootActivity.getDensity());
			lp2 = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, height);
			lp2.gravity = Gravity.LEFT;
			addView(label, lp2);

			// Returns the row itself so the caller can add it to the table and then hang the click
			// listener on the same object.
			return this;
		}
	}

	/**
	 * True when the app config's favorite-shop category flag is on; decides in run() whether
	 * buildMultiShopView or buildSingleShopView draws the screen, and which left nav icon onResume
	 * sets.
	 */
	boolean isMulti;
	/**
	 * Filled by buildMultiShopView from the matching shop's reservation flag; when true the
	 * reservation image button is added under the favorite buttons.
	 */
	boolean reserveAvailable;

	// マルチショップインタフェース
	String appUrl = "";
	/**
	 * Holds addFrame and addedFrame stacked on top of each other; only one is visible at a time
	 * and toggleFavorite swaps them once the server state matches.
	 */
	FrameLayout favoriteFrame;
	FrameLayout addFrame;
	FrameLayout addedFrame;

	/**
	 * Recreated by each builder as the bordered card that holds the shop text, link table and map.
	 */
	LinearLayout infoLayout;
	LinearLayout multiLayout;
	/**
	 * The INFO_ID argument; -1 or the registrar's own id selects the registrar itself, any other
	 * value is looked up among its shops in onCreate.
	 */
	int infoId = 0;
	/**
	 * True only when INFO_ID matched one of the registrar's shops; that suppresses the header
	 * image (unless a local access image was chosen) and the branch list.
	 */
	boolean shopIdFound = false;
	/**
	 * The record the single-shop layout reads; null until onCreate finds a match.
	 */
	ShopInfo2 shopInfo;

	/**
	 * Stays -1 unless an ACCESS_IMG argument in 1 to 7 was given; everything else in this class
	 * only compares it with -1 to decide between the bundled local image and a downloaded one.
	 */
	int accessImageIndex = -1;
	/**
	 * Width in pixels of the most recently decoded divider bitmap; the single-shop branch list
	 * subtracts the arrow icon and a margin from it to size each branch name.
	 */
	float dividerWidth;

	/**
	 * The shop_id argument; matched against ids in the coupon response to pick shopRecord, the
	 * reservation flag, extension links and the favorite state.
	 */
	int shopId = 0;
	/**
	 * Local file path of the chosen access_0N.png; only set when ACCESS_IMG is 1 to 7, and decoded
	 * by the builders in that same case.
	 */
	String imagePath;
	/**
	 * The favorite state the user last asked for: set before toggleFavorite runs and compared with
	 * the server's shop-id list while polling.
	 */
	boolean favoriteAdd = false;

	/**
	 * Runs before any view exists: it captures the activity, turns the loading indicator on (run()
	 * turns it off), and resolves which shop records the builders will read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TAGセット
		tag = "AccessFragment";

		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// Same flag that buildMultiShopView re-checks when choosing the header image, so both
		// agree on multi-shop mode.
		if (rootActivity.appConfig.isFavoriteShopCategoryFlag()) {
			isMulti = true;
		} else {
			isMulti = false;
		}
		// Loading stays visible until the delayed build in run() finishes or finds the view
		// destroyed.
		rootActivity.isLoggedIn = true;
		rootActivity.showLoading(true);

		// アプリ情報を取得
		appUrl = rootActivity.appId;


		// 画面引き渡し変数を取得
		Bundle args = getArguments();
		// Bundle.getInt returns 0 for a missing key, so an absent INFO_ID is looked up as shop id
		// 0 rather than treated as -1.
		infoId = args.getInt("INFO_ID");

		// ショップIDを取得(マルチショップ用)
		shopId = args.getInt("shop_id");

		// ACCESS画像インデックスを取得
		if (args.containsKey("ACCESS_IMG")) {
			// Only values 1 to 7 select a bundled image; the file name follows the value, e.g. 3
			// gives shop/access_03.png under the common asset base.
			switch (args.getInt("ACCESS_IMG")) {
				case 1:
					// Each case stores 1, not the argument value; the flag is what matters
					// downstream.
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_01.png";
					break;
				case 2:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_02.png";
					break;
				case 3:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_03.png";
					break;
				case 4:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_04.png";
					break;
				case 5:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_05.png";
					break;
				case 6:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_06.png";
					break;
				case 7:
					accessImageIndex = 1;
					imagePath = AppPreferences.getInstance(
							rootActivity.getApplicationContext()).getUrlCommonCommon()
							+ "shop/access_07.png";
					break;
				// Other values leave accessImageIndex at -1 and imagePath null, so the builders
				// fall back to downloading a header image.
				default:
					break;
			}
		}

		// Starts as an empty ShopInfo so the multi-shop layout has an object even if no id
		// matches; the loop has no break, so with duplicate ids the last match wins.
		shopRecord = new ShopInfo();
		if(isMulti) {
			ArrayList<ShopInfo> shops = rootActivity.appsCouponResponse.getShops();
			for (int i = 0; i < shops.size(); ++i) {
				if (shops.get(i).getId() == shopId) {
					shopRecord = shops.get(i);
				}
			}
		}

		// INFO_IDとの比較
		if (infoId == rootActivity.paymentRegistrar.getId() || infoId == -1) {
			// Both -1 and the registrar's own id show the registrar's top-level record, which is
			// the case where its branch list may be drawn.
			shopInfo = rootActivity.paymentRegistrar;
		} else {
			if (infoId != -1) {
				// Scans the registrar's shops in order and keeps the first with the requested id,
				// marking shopIdFound so nav and header logic treat this as a branch page.
				for (ShopInfo2 record : rootActivity.paymentRegistrar.getShops()) {
					if (record.getId() == infoId) {
						shopIdFound = true;
						shopInfo = record;
						break;
					}
				}
			}
		}
	}

	/**
	 * Created anew by each builder; onResume, onPause and onDestroy forward the fragment lifecycle
	 * to it only when it exists.
	 */
	MapView mapView;
	GoogleMap googleMap;
	/**
	 * Written by the builders from the shop record and read by onMapReady to place the marker and
	 * camera.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Header image view; onResult puts downloaded bitmaps into it only when it is non-null, i.e.
	 * after a builder created it.
	 */
	ImageView accessImage;
	/**
	 * Target for the rounded-corner image built in onResult; that result is only shown if this
	 * field is non-null.
	 */
	ImageView roundedImage;
	/**
	 * The coupon-response shop whose id equals shopId; the multi-shop layout reads name, contact
	 * data, coordinates and branches from it.
	 */
	ShopInfo shopRecord;
	/**
	 * Created in onCreateView with this fragment as listener, so every loadImage call in the
	 * builders ends in onResult.
	 */
	PalletImageManager imageDownloader;
	/**
	 * On a fresh creation, inflates the layout, paints the wooden background and starts the
	 * delayed build thread; with saved state it returns whatever rootView the field already holds
	 * without rebuilding.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// Inflate the layout for this fragment
			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_access, null);

			// 背景画像設定
			Bitmap bitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
			// Wraps the decoded file so the background can be set on the RelativeLayout; the asset
			// must exist under the common base path.
			BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
			rootView.setBackground(bitmapDrawable);

			// 動的要素の作成
			imageDownloader = new PalletImageManager(getActivity());
			// The listener must be set before run() triggers any loadImage, otherwise downloaded
			// header images would have nowhere to go.
			imageDownloader.setListener(this);

			// run() sleeps on this thread and then posts the build to the main looper, so the view
			// is returned now and filled about 400 ms later.
			new Thread(this).start();
		}
		return rootView;
	}

	/**
	 * Forwards destroy to the map first, then empties and drops rootView; the null rootView is
	 * what the delayed build checks if it fires afterwards.
	 */
	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	/**
	 * Called once the MapView's map is ready; drops one marker at the stored coordinates and jumps
	 * the camera there without animation.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Initializes the maps API before marker creation, which needs its factories in place.
		MapsInitializer.initialize(getContext());
		final String[] snippet = {null};
		this.googleMap = googleMap;

		final MarkerOptions markerOptions = new MarkerOptions();

		// Uses the latitude and longitude fields assigned after getMapAsync in the builders; this
		// relies on the callback arriving after the builder has returned on the main thread.
		markerOptions.position(new LatLng(this.latitude, this.longitude));
		markerOptions.snippet(snippet[0]);
		this.googleMap.addMarker(markerOptions);

		// Zoom 15 with bearing 0 keeps north up at a street-level view centered on the shop.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(this.latitude, this.longitude)) // 中心点
				.zoom(15f)      // ズームレベル
				.bearing(0f)     // 方向
				.build();

		this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Re-applies screen chrome on every return to the fragment: map resume, navigation icons,
	 * footer text, and a retry of a phone dialog still pending from a permission prompt.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The map only exists after the delayed build, so the first resume skips this and the
		// builders call mapView.onResume themselves.
		if (mapView != null) {
			mapView.onResume();
		}

		if (rootActivity != null) {
			// Clears the activity's pending state and sets callAttempts to 7 each time this screen
			// resumes.
			rootActivity.clearPending();

			rootActivity.callAttempts = 7;

			// ナビゲーションのアイコンとクリック処理を設定
			if (rootActivity.navigationFragment != null) {
				// A non-negative leftNavigation selects a configured nav item by index; otherwise
				// the left button is chosen from this screen's state.
				if (leftNavigation >= 0) {
					rootActivity.navigationFragment.setNavIcon(
							leftNavigation, 0);
					rootActivity.navigationFragment
							.setNavClickListener(leftNavigation, 0);
				} else {
					// Left icon 1 is used when in multi-shop mode, on a branch page, or with a
					// bundled access image; the plain top-level page gets icon 0.
					if (isMulti || shopIdFound || accessImageIndex != -1) {
						rootActivity.navigationFragment
								.setLeftIcon(1);
						rootActivity.navigationFragment
								.setLeftClickListener(1);
					} else {
						rootActivity.navigationFragment.setLeftIcon(0);
						rootActivity.navigationFragment.setLeftClickListener(0);
					}
				}

				// Same pattern on the right: a configured index wins, otherwise icon and listener
				// 2.
				if (rightNavigation >= 0) {
					rootActivity.navigationFragment.setNavIcon(
							rightNavigation, 1);
					rootActivity.navigationFragment.setNavClickListener(
							rightNavigation, 1);
				} else {
					rootActivity.navigationFragment.setRightIcon(2);
					rootActivity.navigationFragment.setRightClickListener(2);
				}
			}

			// Footer text is set only when the activity has a footer fragment; the null button
			// argument is cast to pick the NavigationButton overload.
			if (rootActivity.footerFragment != null) {
				// フッター文言変更
				rootActivity.showFooterMessage("ACCESS,", (NavigationButton) null);
				rootActivity.setFooterVisible(true);
			}

			// 残りアラートがあれば表示を試みる
			if (callPending) {
				// After the CALL_PHONE prompt closes the fragment resumes, and this re-enters
				// showCallDialog, which now either shows the dialog or asks again.
				showCallDialog();
			}
		}
	}

	/**
	 * アラート表示
	 */
	private boolean callPending = false;
	/**
	 * Built on each call-button click and shown by showCallDialog; callPending (above) stays true
	 * until one of its buttons is pressed, so a resume can retry it.
	 */
	private AlertDialog callDialog = null;
	/**
	 * Limits the permission request to once per start unless the system says a rationale should be
	 * shown; onStart resets it.
	 */
	private boolean permissionRequested = false;

	/**
	 * Marks the call as pending, then on Android 6.0 and later shows the dialog only if CALL_PHONE
	 * is already granted; otherwise it may request the permission and returns, leaving the retry
	 * to onResume.
	 */
	private void showCallDialog() {
		callPending = true;
		// Below API 23 the permission is granted at install time, so the dialog is shown straight
		// away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String permissions[] = {Manifest.permission.CALL_PHONE};

			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				// Requests when the system recommends explaining, or on the first attempt in this
				// start cycle; after a denial without rationale it returns silently until the next
				// onStart.
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.CALL_PHONE)
						|| !permissionRequested) {
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), permissions,
							1001);
				}
				// Returning here keeps callPending true, which is what lets onResume try again
				// after the permission result.
				return;
			}
		}
		// 許可されていればダイアログを表示
		callDialog.show();
	}

	/**
	 * Resets the once-per-start guard so a fresh visit may prompt for CALL_PHONE again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		permissionRequested = false;
	}

	/**
	 * Pauses the map before the fragment so it stops rendering while hidden.
	 */
	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	/**
	 * Body of the thread started in onCreateView: waits 400 ms, then posts the layout build to the
	 * main looper, since views may only be touched there; an exception anywhere ends the thread
	 * without building.
	 */
	@Override
	public void run() {
		try {
			// 少しウェイト
			Thread.sleep(400L);
			// Posting to the main looper keeps all view creation on the UI thread even though this
			// method runs on a worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// rootView is null when onDestroy ran during the wait; only the loading
					// indicator is cleared then.
					if (rootView == null) {
						rootActivity.showLoading(false);
						return;
					}

					// isMulti, fixed in onCreate, picks which of the two layouts fills the scroll
					// view.
					if (isMulti) {
						buildMultiShopView();
					} else {
						buildSingleShopView();
					}
					// Loading is turned off only after the build so the user never sees a
					// half-filled screen.
					rootActivity.showLoading(false);
					rootActivity.trackScreen(getActivity().getString(R.string.ga_access));
					// The header is made visible only when the activity has a navigation fragment.
					if (rootActivity != null
							&& rootActivity.navigationFragment != null) {
						rootActivity.setHeaderVisible(true);
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * アクセス画面構築メソッド
	 */
	private void buildSingleShopView() {
		// Fills the scroll view's access_frame in order: header image, optional branch list, call
		// and map buttons, then the info card with text rows, link rows and map, all read from
		// shopInfo.
		TableRow accessItemRow;

		TextView divider = new TextView(getActivity());
		ImageView dividerImage = new ImageView(getActivity());
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);

		// One scale factor for paddings and margins; with endX 1.5 and endY 1.0, a 20 unit padding
		// becomes (int)(20 × 1.5) = 30 px.
		float scale = rootActivity.getEndY() * rootActivity.getEndX();

		// scrollView内のrootFrame
		ScrollView scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollView1);

		// All generated views are appended to this LinearLayout inside the scroll view, so their
		// add order is the on-screen order.
		LinearLayout rootFrame = (LinearLayout) scrollView
				.findViewById(R.id.access_frame);

		// アクセス画像
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.TOP;

		// The header image is skipped only on a branch page that has no bundled access image.
		if (!shopIdFound || accessImageIndex != -1) {
			accessImage = new ImageView(getActivity());
			accessImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			accessImage.setAdjustViewBounds(true);
			// With no bundled image, the first configured top image is requested by id; it arrives
			// later in onResult and is drawn into accessImage, which is empty until then.
			if (accessImageIndex
					== -1) {
				if (rootActivity.appConfig.getTopImages() != null) {
					if (rootActivity.appConfig.getTopImages().size() > 0) {
						String imageId = String.valueOf(rootActivity.appConfig
								.getTopImages().get(0).getImageId());
						// The id doubles as the request key and the image id, which onResult uses
						// to tell header images from its special ids.
						imageDownloader.loadImage(getActivity(), "id=" + imageId, imageId);
					}
				}

				// The image is given the full getDensity() width so the downloaded picture spans
				// the screen.
				imageLayoutParams.width = (int) (rootActivity.getDensity());
				imageLayoutParams.height = LayoutParams.WRAP_CONTENT;
				accessImage.setLayoutParams(imageLayoutParams);
			} else {
				// Decodes the bundled access_0N.png chosen in onCreate.
				Bitmap iBitmap = BitmapFactory.decodeFile(imagePath);
				if(rootActivity.getEndX() != 1.0f){
					// Bitmaps are resized only when endX differs from exactly 1.0; e.g. a 600×400
					// image at endX 1.5 becomes 900×600.
					iBitmap = AppUtils.scaleBitmap(iBitmap, iBitmap.getWidth() * rootActivity.getEndX(), iBitmap.getHeight() * rootActivity.getEndX());
				}
				accessImage.setImageBitmap(iBitmap);
				// Layout size is set to the bitmap's own size after scaling, so the view matches
				// the picture exactly.
				imageLayoutParams.width = iBitmap.getWidth();
				imageLayoutParams.height = iBitmap.getHeight();
				accessImage.setLayoutParams(imageLayoutParams);
			}
			rootFrame.addView(accessImage);
		}

		// For the app id configured as noBranchListAppId the divider and branch list are skipped
		// entirely.
		if (!appUrl.equals(rootActivity.accountData.noBranchListAppId)) {
			Bitmap lineBitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
			if(rootActivity.getEndX() != 1.0f) {
				// The divider is stretched to the getDensity() width while its height scales by
				// endX, and dividerWidth records that width for the branch name sizing below.
				lineBitmap = AppUtils.scaleBitmap(lineBitmap, rootActivity.getDensity(), lineBitmap.getHeight() * rootActivity.getEndX());
			}
			dividerWidth = lineBitmap.getWidth();
			// 複数店舗の場合
			if (!shopIdFound) {
				// Branches are listed only on the top-level page, when the record has branches and
				// no bundled image was chosen.
				if(shopInfo.getShops().size() > 0 && accessImageIndex == -1) {
					/* 情報アイコン ---------------------------------------------------------------*/
					File iconFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
					Bitmap iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
					Bitmap nextIcon = iconBitmap;
					if (rootActivity.getEndX() != 1.0f) {
						nextIcon = AppUtils.scaleBitmap(nextIcon, iconBitmap.getWidth() * rootActivity.getEndX(), iconBitmap.getHeight() * rootActivity.getEndX());
					}

					// The first branch is drawn outside the loop because it has no divider above
					// it.
					ShopInfo2 branch = shopInfo.getShops().get(0);

					/**ルート**/
					LinearLayout branchListLayout = new LinearLayout(getActivity());
					branchListLayout.setOrientation(LinearLayout.VERTICAL);
					branchListLayout.setBackgroundResource(R.drawable.frame_border);

					FrameLayout fBranchFrame = new FrameLayout(getActivity());

					TextView branchTextView = new TextView(getActivity());
					branchTextView.setTextColor(Color.BLACK);
					branchTextView.setGravity(Gravity.CENTER_VERTICAL);
					branchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
					branchTextView.setText(branch.getName());
					// Left padding of each branch name; reused by every later row.
					int multiPadding = (int) (20 * scale);
					branchTextView.setPadding(multiPadding, 0, (int) (25 * scale), 0);
					// Text width leaves room for the arrow icon and a margin; e.g. divider 1080,
					// icon 40, endX 1.5 gives 1080 − 40 − 75 = 965 px.
					FrameLayout.LayoutParams bLP = new FrameLayout.LayoutParams((int)dividerWidth - nextIcon.getWidth() - (int)(50 * rootActivity.getEndX()), LayoutParams.MATCH_PARENT);
					bLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					int padding = (int) (10 * scale);
					bLP.topMargin = padding;
					bLP.bottomMargin = padding;
					branchTextView.setLayoutParams(bLP);
					fBranchFrame.addView(branchTextView);

					// The arrow is decoded and scaled again for the image view; the earlier
					// nextIcon only supplied the width for the text.
					Bitmap iBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
					Bitmap nIcon = iBitmap;
					if (rootActivity.getEndX() != 1.0f) {
						nIcon = AppUtils.scaleBitmap(nIcon, iBitmap.getWidth() * rootActivity.getEndX(), iBitmap.getHeight() * rootActivity.getEndX());
					}
					ImageView bIcon = new ImageView(getActivity());
					bIcon.setImageBitmap(nIcon);
					FrameLayout.LayoutParams iLP = new FrameLayout.LayoutParams(nIcon.getWidth(), nIcon.getHeight());
					iLP.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					iLP.rightMargin = (int) (20 * scale);
					bIcon.setLayoutParams(iLP);
					fBranchFrame.addView(bIcon);

					// 店舗へ移動
					fBranchFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The branch is read from the list at click time, so the click follows
							// the list's current contents.
							ShopInfo2 branch = shopInfo.getShops().get(0);

							Bundle data = new Bundle();
							data.putInt("INFO_ID", branch.getId());
							// Moving to a branch is requested from the host through callback.onLog
							// with the branch id as INFO_ID.
							callback.onLog(tag, "move_branch", data);
						}
					});

					// Each branch row is a FrameLayout with the name at the left and the arrow at
					// the right.
					branchListLayout.addView(fBranchFrame);

					// 二つ目以降
					for (int i = 1; i < shopInfo.getShops().size(); i++) {

						// Every later branch gets a fresh divider decoded and scaled the same way,
						// and dividerWidth is updated from it.
						lineBitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
						if(rootActivity.getEndX() != 1.0f) {
							lineBitmap = AppUtils.scaleBitmap(lineBitmap, rootActivity.getDensity(), lineBitmap.getHeight() * rootActivity.getEndX());
						}
						dividerWidth = lineBitmap.getWidth();
						ImageView dividerImage2 = new ImageView(getActivity());
						dividerImage2.setImageBitmap(lineBitmap);
						LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						dividerImage2.setLayoutParams(dividerParams2);
						// The divider goes above its branch row, so n branches give n − 1
						// dividers.
						branchListLayout.addView(dividerImage2);

						Bitmap iconBitmap2 = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
						Bitmap nextIcon2 = iconBitmap2;
						if (rootActivity.getEndX() != 1.0f) {
							nextIcon2 = AppUtils.scaleBitmap(nextIcon2, iconBitmap2.getWidth() * rootActivity.getEndX(), iconBitmap2.getHeight() * rootActivity.getEndX());
						}

						/**フロア**/
						branch = shopInfo.getShops().get(i);

						FrameLayout fBranchFrame2 = new FrameLayout(getActivity());

						TextView branchTextView2 = new TextView(getActivity());
						branchTextView2.setTextColor(Color.BLACK);
						branchTextView2.setGravity(Gravity.CENTER_VERTICAL);
						branchTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
						branchTextView2.setText(branch.getName());

						branchTextView2.setPadding(multiPadding, 0, (int) (25 * scale), 0);
						FrameLayout.LayoutParams bLP2 = new FrameLayout.LayoutParams((int)dividerWidth - nextIcon2.getWidth() - (int)(50 * rootActivity.getEndX()), LayoutParams.MATCH_PARENT);
						bLP2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
						bLP2.topMargin = padding;
						bLP2.bottomMargin = padding;
						branchTextView2.setLayoutParams(bLP2);
						fBranchFrame2.addView(branchTextView2);

						ImageView bIcon2 = new ImageView(getActivity());
						bIcon2.setImageBitmap(nextIcon2);
						FrameLayout.LayoutParams iLP2 = new FrameLayout.LayoutParams(nextIcon2.getWidth(), nextIcon2.getHeight());
						iLP2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						iLP2.rightMargin = (int) (20 * scale);
						bIcon2.setLayoutParams(iLP2);
						fBranchFrame2.addView(bIcon2);

						// 店舗へ移動
						final int position = i;
						// position is copied into a final local so each listener keeps its own
						// index; e.g. the third row always opens branch 2.
						fBranchFrame2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ShopInfo2 branch = shopInfo.getShops().get(position);

								Bundle data = new Bundle();
								data.putInt("INFO_ID", branch.getId());
								callback.onLog(tag, "move_branch", data);
							}
						});

						branchListLayout.addView(fBranchFrame2);
					}

					// マージン調整
					int margin = (AppUtils.dpToPx(getActivity(), 30));
					// Card width is getDensity() minus 34 × endX; e.g. 1080 − 51 = 1029 px,
					// matching the info card below.
					LinearLayout.LayoutParams iLayoutParams = new LinearLayout.LayoutParams(
							(int) (rootActivity.getDensity() - (34 * rootActivity.getEndX())),
							LayoutParams.WRAP_CONTENT, 1);
					iLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					iLayoutParams.topMargin = margin;
					branchListLayout.setLayoutParams(iLayoutParams);

					// Placed after the header image and before the call and map buttons.
					rootFrame.addView(branchListLayout);
					/* end 複数店舗アクセス情報 ------------------------------------------------------*/
				}
			}
		}

		// call/map layout
		int padding = (int) (20 * scale);
		// Call and map buttons sit side by side, each with weight 1, sharing the row equally.
		LinearLayout callmapLayout = new LinearLayout(getActivity());
		callmapLayout.setOrientation(LinearLayout.HORIZONTAL);
		// 電話をかける
		{
			// Button images come from getUrlCommon(), a different base path from the
			// getUrlCommonCommon() used for icons and dividers.
			File testFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_call.png");
			Bitmap btnBitmap = BitmapFactory.decodeFile(testFile.getAbsolutePath());
			Bitmap callBitmap = btnBitmap;
			if(rootActivity.getEndX() != 1.0f){
				callBitmap = AppUtils.scaleBitmap(callBitmap, callBitmap.getWidth() * rootActivity.getEndX(), callBitmap.getHeight() * rootActivity.getEndX());
			}

			ImageButton call = new ImageButton(getActivity());
			// setBackground exists only from API 16, so older versions use the deprecated
			// setBackgroundDrawable to clear the button frame.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				call.setBackgroundDrawable(null);
			} else {
				call.setBackground(null);
			}
			call.setImageBitmap(callBitmap);

			// The dialog is rebuilt on every click from the current shopInfo, so changes to the
			// record show up without rebuilding the layout.
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A null or empty number selects the error dialog instead of a confirm dialog.
					if (shopInfo.getTel() != null && !shopInfo.getTel().equals("")) {
						String title = resources.getString(R.string.dialog_confirm_title);
						String confirm = resources.getString(R.string
								.dialog_call_confirm);
						String yes = resources.getString(R.string.dialog_button_yes);
						String no = resources.getString(R.string.dialog_button_no);
						// The confirmation message is the localized prompt followed directly by
						// the raw number.
						callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(confirm + shopInfo.getTel())
								.setPositiveButton(yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Confirming hands the number to the host as a
												// CALLING message, then clears the pending flag so
												// onResume will not show the dialog again.
												callback.onMessage(tag, "CALLING",
														shopInfo.getTel());
												callPending = false;
											}
										}
								)
								.setNegativeButton(no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// フラグ戻す
												callPending = false;
											}
										}
								)
								.create();
					} else {
						// The error dialog has only a close button, which still sends CALLING,
						// with a null number.
						String title = resources.getString(R.string.dialog_confirm_title);
						String error = resources.getString(R.string
								.dialog_call_error);
						String close = resources.getString(R.string.dialog_button_close);
						callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(error)
								.setPositiveButton(close,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												// A null payload here tells the host there is no
												// number to dial.
												callback.onMessage(tag, "CALLING", null);
												// フラグ戻す
												callPending = false;
											}
										}
								)
								.create();

					}
					// Not cancelable, so the pending flag is only cleared through one of the
					// buttons.
					callDialog.setCancelable(false);
					// Goes through the permission check; the dialog is shown only when dialing is
					// allowed.
					showCallDialog();
				}
			});

			// Weight 1.0 with WRAP_CONTENT width splits leftover row space evenly between call and
			// map.
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			buttonParams.leftMargin = (int) (20 * scale);
			call.setLayoutParams(buttonParams);

			callmapLayout.addView(call);
		}
		// 地図へ
		{
			File testFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_map.png");
			Bitmap btnBitmap = BitmapFactory.decodeFile(testFile.getAbsolutePath());
			// For the app id configured as lineButtonAppId the map button is swapped for a bundled
			// drawable and opens lineUrl instead of a map.
			if(appUrl.equals(rootActivity.accountData.lineButtonAppId)) {
				btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_btn_line);
			}
			Bitmap mapBitmap = btnBitmap;
			if(rootActivity.getEndX() != 1.0f){
				mapBitmap = AppUtils.scaleBitmap(mapBitmap, mapBitmap.getWidth() * rootActivity.getEndX(), mapBitmap.getHeight() * rootActivity.getEndX());
			}

			ImageButton map = new ImageButton(getActivity());
			if (android.os.Build.VERSION.SDK_INT < 16) {
				map.setBackgroundDrawable(null);
			} else {
				map.setBackground(null);
			}
			map.setImageBitmap(mapBitmap);

			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same app-id test picks the click action, so image and behaviour stay in
					// step.
					if(appUrl.equals(rootActivity.accountData.lineButtonAppId)) {
						Bundle data = new Bundle();
						data.putString("MOVE_URL", rootActivity.accountData.lineUrl);
						data.putString("ACCESS", "1");
						callback.onLog(tag, "move_web", data);
					} else {
						Bundle data = new Bundle();
						// Location is passed as "latitude,longitude", e.g. "35.0,139.0", together
						// with the shop name for the host to open a map.
						data.putString("LOCATION",
								String.valueOf(shopInfo.getLatitude()) + "," + String.valueOf(shopInfo.getLongitude()));
						data.putString("SHOP_NAME", shopInfo.getName());

						// open_map goes through onMessage while web moves use onLog; the host
						// tells them apart by that call.
						callback.onMessage(tag, "open_map", data);
					}
				}
			});

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			buttonParams.rightMargin = (int) (20 * scale);
			map.setLayoutParams(buttonParams);

			callmapLayout.addView(map);
		}
		// The button row lands between the header or branch list and the info card.
		rootFrame.addView(callmapLayout);


		// アクセス情報レイアウト
		infoLayout = new LinearLayout(getActivity());
		// Vertical card that collects name, divider, description, the four label rows, link table
		// and map in that order.
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundResource(R.drawable.frame_border);
		// Same width as the branch card: getDensity() − 34 × endX, e.g. 1080 − 34 = 1046 px at
		// endX 1.0.
		LinearLayout.LayoutParams iLayoutParams = new LinearLayout.LayoutParams(
				(int)(rootActivity.getDensity() - (34 * rootActivity.getEndX())), LayoutParams.WRAP_CONTENT, 1);
		iLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The large bottom margin leaves room below the card; 110 × 1.5 = 165 px at scale 1.5.
		iLayoutParams.bottomMargin = (int) (110 * scale);
		infoLayout.setLayoutParams(iLayoutParams);

		// 店舗名
		{
			TextView name = new TextView(getActivity());
			name.setText(shopInfo.getName());
			// setTextSize(float) uses sp units, so the name is 20 sp times endX, e.g. 30 sp at
			// endX 1.5.
			name.setTextSize(20 * rootActivity.getEndX());
			name.setTextColor(Color.BLACK);
			name.setTypeface(Typeface.SERIF, Typeface.BOLD);
			// The method-level padding variable is reused here and below; each block sets it
			// before use.
			padding = (int) (25 * scale);
			int topbottom = (int) (10 * scale);
			name.setPadding(padding, topbottom, padding, 0);
			infoLayout.addView(name);
		}

		// 破線
		Bitmap dotlineBitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath());
		// dividerWidth takes the dotted line's width before the resize below.
		dividerWidth = dotlineBitmap.getWidth();
		if(rootActivity.getEndX() != 1.0f) {
			// The dotted line is stretched to the getDensity() width only when endX differs from
			// 1.0.
			dotlineBitmap = AppUtils.scaleBitmap(dotlineBitmap, rootActivity.getDensity(), dotlineBitmap.getHeight() * rootActivity.getEndX());
		}

		ImageView dotImageView = new ImageView(getActivity());
		// FIT_XY with MATCH_PARENT width stretches the dotted line across the card regardless of
		// bitmap width.
		dotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		dotImageView.setImageBitmap(dotlineBitmap);
		LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dotlineBitmap.getHeight());
		// Gap between the name and the dotted line scales with endX only.
		dotParams.topMargin = (int) (10 * rootActivity.getEndX());
		dotImageView.setLayoutParams(dotParams);
		infoLayout.addView(dotImageView);

		// 説明文
		{
			TextView explain = new TextView(getActivity());
			explain.setText(shopInfo.getExplain());
			explain.setTextSize(14 * rootActivity.getEndX());
			explain.setTextColor(Color.BLACK);
			int padding2 = (int) (25 * scale);
			int padding3 = (int) (10 * scale);

			// No bottom padding, so the address row's own top margin sets the gap below the
			// description.
			explain.setPadding(padding2, padding3, padding2, 0);
			infoLayout.addView(explain);
		}

		// 住所
		{
			// Each label row is a horizontal LinearLayout: grey label cell on the left, value text
			// on the right.
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "住所";
			if (resources != null) {
				// The resource string replaces the inline fallback whenever resources is
				// available.
				text = resources.getString(R.string.access_address);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			// Label column is 20% of getDensity(), e.g. 216 px for 1080, and fills the row height.
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.MATCH_PARENT);
			label.setLayoutParams(cellParam);
			padding = (int) (15 * scale);
			label.setPadding(padding, (int) (10 * scale), padding, (int) (10 * scale));
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String address = "-";
			// The address is shown only when both address and postal code are non-empty; otherwise
			// the cell shows "-".
			if (shopInfo.getAddress() != null && !shopInfo.getAddress().isEmpty() && !shopInfo.getAddress().equals("") &&
					shopInfo.getZip() != null && !shopInfo.getZip().isEmpty() && !shopInfo.getZip().equals("")) {
				// Postal code and address are on separate lines, postal code first.
				address = shopInfo.getZip() + "\n" + shopInfo.getAddress();
			}
			detail.setText(address);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// Bottom margin under the address value scales with endX only, unlike the scale-based
			// margins around it.
			cellParam.bottomMargin = (int) (20 * rootActivity.getEndX());
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (10 * scale);
			cellParam.topMargin = padding;
			padding = (int) (17 * scale);
			cellParam.leftMargin = padding;
			cellParam.rightMargin = padding;
			// Row margins: 10 × scale above, 17 × scale on each side; e.g. 15 and 25 px at scale
			// 1.5.
			table.setLayoutParams(cellParam);

			infoLayout.addView(table);
		}
		// 電話番号
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "電話番号";
			if (resources != null) {
				text = resources.getString(R.string.access_telephone);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Matches the locale's full string, so "ja_JP" or any tag containing "th" makes the
			// label single-line, while "yo" must match exactly.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th")
					|| Locale.getDefault().toString().equals("yo")) {
				label.setSingleLine(true);
			}
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);
			padding = (int) (15 * scale);
			label.setPadding(padding, (int) (10 * scale), padding, (int) (10 * scale));
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String tel = "-";
			if (shopInfo.getTel() != null && !shopInfo.getTel().isEmpty() && !shopInfo.getTel().equals("")) {
				tel = shopInfo.getTel();
			}
			detail.setText(tel);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cellParam.gravity = Gravity.CENTER_VERTICAL;
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// Phone row sits only 2 × scale below the address row.
			padding = (int) (2 * scale);
			cellParam.topMargin = padding;
			padding = (int) (17 * scale);
			cellParam.leftMargin = padding;
			cellParam.rightMargin = padding;
			table.setLayoutParams(cellParam);
			infoLayout.addView(table);
		}
		// 営業時間
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "営業時間";
			if (resources != null) {
				text = resources.getString(R.string.access_officehour);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			label.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);
			padding = (int) (15 * scale);
			label.setPadding(padding, (int) (10 * scale), padding, (int) (10 * scale));
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String hours = "-";
			// Opening hours fall back to "-" when null or empty.
			if (shopInfo.getOpenHours() != null && !shopInfo.getOpenHours().isEmpty() && !shopInfo.getOpenHours().equals("")) {
				hours = shopInfo.getOpenHours();
			}
			detail.setText(hours);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// Bottom margin here uses the combined scale, not endX alone as the address row does.
			cellParam.bottomMargin = (int) (20 * scale);
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (2 * scale);
			int padding2 = (int) (17 * scale);
			cellParam.topMargin = padding;
			cellParam.leftMargin = padding2;
			cellParam.rightMargin = padding2;
			table.setLayoutParams(cellParam);
			infoLayout.addView(table);
		}
		// 定休日
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "定休日";
			if (resources != null) {
				text = resources.getString(R.string.access_holiday);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th")
					|| Locale.getDefault().toString().equals("yo")) {
				label.setSingleLine(true);
			}
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);

			padding = (int) (15 * scale);
			label.setPadding(padding, (int) (10 * scale), padding, (int) (10 * scale));
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String holiday = "-";
			if (shopInfo.getHoliday() != null && !shopInfo.getHoliday().isEmpty() && !shopInfo.getHoliday().equals("")) {
				holiday = shopInfo.getHoliday();
			}
			detail.setText(holiday);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cellParam.gravity = Gravity.CENTER_VERTICAL;
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// A negative top margin of −3 × scale (−4 px at scale 1.5) pulls the holiday row up
			// against the hours row.
			padding = (int) (3 * scale);
			padding = -padding;
			int padding2 = (int) (17 * scale);
			int padding3 = (int) (30 * scale);
			cellParam.topMargin = padding;
			cellParam.leftMargin = padding2;
			cellParam.rightMargin = padding2;
			// 30 × scale bottom margin separates the text rows from the link table.
			cellParam.bottomMargin = padding3;
			table.setLayoutParams(cellParam);
			infoLayout.addView(table);
		}

		{
			// 各種リンク
			TableLayout table = new TableLayout(getActivity());
			// ホームページ
			AccessItemRow item = new AccessItemRow(getActivity());

			// The homepage row needs only a non-null URL, so an empty string still adds the row;
			// the other link rows also require non-empty text.
			if (shopInfo.getUrl() != null) {
				accessItemRow = item.buildRow(0);
				table.addView(accessItemRow);

				// The listener is on the row object itself, which buildRow returned and which was
				// just added to the table.
				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopInfo.getUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			// A fresh row per link type, because buildRow adds children to the row it is called
			// on.
			item = new AccessItemRow(getActivity());
			if (shopInfo.getEmail() != null && !shopInfo.getEmail().isEmpty() && !shopInfo.getEmail().equals("")) {
				accessItemRow = item.buildRow(1);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("SHOP_MAIL", shopInfo.getEmail());
								data.putString("ACCESS", "1");
								// Mail is handed to the host as open_mail through onMessage, not
								// as a web move.
								callback.onMessage(tag, "open_mail", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopInfo.getLineId() != null && !shopInfo.getLineId().isEmpty() && !shopInfo.getLineId().equals("")) {
				accessItemRow = item.buildRow(2);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								// The LINE id is sent as the URL to open, unchanged.
								data.putString("MOVE_URL", shopInfo.getLineId());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopInfo.getTwitterUrl() != null && !shopInfo.getTwitterUrl().isEmpty() && !shopInfo.getTwitterUrl().equals("")) {
				accessItemRow = item.buildRow(3);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopInfo.getTwitterUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopInfo.getFacebookUrl() != null && !shopInfo.getFacebookUrl().isEmpty() && !shopInfo.getFacebookUrl().equals("")) {
				accessItemRow = item.buildRow(4);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopInfo.getFacebookUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopInfo.getBlogUrl() != null && !shopInfo.getBlogUrl().isEmpty() && !shopInfo.getBlogUrl().equals("")) {
				accessItemRow = item.buildRow(5);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopInfo.getBlogUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			// Link table goes after the text rows and before the map.
			infoLayout.addView(table);
		}

		// Map Widget --------------------------------------------------------------------------------
		// Gets to GoogleMap from the MapView and does initialization stuff
		mapView = new MapView(getActivity());
		// The fragment's own onResume already ran before this delayed build, so the new MapView is
		// created and resumed by hand here.
		mapView.onCreate(mapState);
		mapView.onResume();
		// The map is delivered later to onMapReady, which uses the coordinates assigned a few
		// lines below.
		mapView.getMapAsync(this);

		// mapView 幅
		LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.95), (int)(rootActivity.getDensity() * 0.95));
		// The map is a square 95% of getDensity() on each side, e.g. 1026 × 1026 px for 1080.
		mapParams.gravity = Gravity.CENTER_HORIZONTAL;
		mapView.setLayoutParams(mapParams);

		// Coordinates are copied into fields because onMapReady only receives the GoogleMap.
		latitude = shopInfo.getLatitude();
		longitude = shopInfo.getLongitude();

		// Clipping keeps the map's drawing inside the bordered card.
		infoLayout.setClipToPadding(true);
		infoLayout.setClipChildren(true);
		infoLayout.addView(mapView);
		// The card is added last, below the call and map buttons.
		rootFrame.addView(infoLayout);
	}

	/**
	 * アクセス画面構築メソッド
	 */
	private void buildMultiShopView() {
		// Same outline as the single-shop build but reads shopRecord, adds favorite, reservation
		// and extension-link buttons, and places the branch list after the info card.
		TableRow accessItemRow;

		// Final so the click listeners created below can read it.
		final float scale = rootActivity.getEndY() * rootActivity.getEndX();

		// scrollView内のrootFrame
		ScrollView scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollView1);
		LinearLayout rootFrame = (LinearLayout) scrollView
				.findViewById(R.id.access_frame);

		// アクセス画像
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.TOP;

		// Same rule as the single-shop view: no header image only on a branch page without a
		// bundled image.
		if(!shopIdFound || accessImageIndex != -1) {
			accessImage = new ImageView(getActivity());
			accessImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			accessImage.setAdjustViewBounds(true);
			if (accessImageIndex == -1) {
				// In favorite-category mode the header comes from the current shop's own image id
				// instead of the app's top image.
				if (rootActivity.appConfig.isFavoriteShopCategoryFlag()) {
					ArrayList<ShopInfo> shopsInfo = rootActivity.appsCouponResponse.getShops();

					for (int i = 0; i < shopsInfo.size(); ++i) {
						if (rootActivity.appsCouponResponse.getShops().get(i).getId()
								== shopId) {
							String imageId = rootActivity.appsCouponResponse.getShops().get(i).getImageId();
							// 画像指定されてない場合はバックグランド画像を表示しない
							if(Integer.parseInt(imageId) > 0) {
								// Only a positive image id is requested; the view is sized to full
								// width here, before the download arrives in onResult.
								imageDownloader.loadImage(getActivity(), "id=" + imageId, imageId);

								imageLayoutParams.width = (int) (rootActivity.getDensity());
								imageLayoutParams.height = LayoutParams.WRAP_CONTENT;
								accessImage.setLayoutParams(imageLayoutParams);
								// Stops at the first shop with a usable image id.
								break;
							}
							else{
								// With no image the view keeps no background and no bitmap, so it
								// stays empty.
								accessImage.setBackground(null);
							}
						}
					}
				} else {
					// Without the category flag, the first configured top image is requested, as
					// in the single-shop view.
					if (rootActivity.appConfig.getTopImages() != null) {
						if (rootActivity.appConfig.getTopImages().size() > 0) {
							String imageId = String.valueOf(rootActivity.appConfig
									.getTopImages().get(0).getImageId());
							imageDownloader.loadImage(getActivity(),
									"id=" + imageId, imageId);
						}
					}
				}
			}
			else{
				// Bundled access image, decoded and sized exactly as in the single-shop view.
				Bitmap iBitmap = BitmapFactory.decodeFile(imagePath);
				if (rootActivity.getEndX() != 1.0f) {
					iBitmap = AppUtils.scaleBitmap(iBitmap, iBitmap.getWidth() * rootActivity.getEndX(), iBitmap.getHeight() * rootActivity.getEndX());
				}
				accessImage.setImageBitmap(iBitmap);
				imageLayoutParams.width = iBitmap.getWidth();
				imageLayoutParams.height = iBitmap.getHeight();
				accessImage.setLayoutParams(imageLayoutParams);
			}

			rootFrame.addView(accessImage);
		}

		// call/map layout
		LinearLayout callmapLayout = new LinearLayout(getActivity());
		callmapLayout.setOrientation(LinearLayout.HORIZONTAL);
		// 電話をかける
		{
			File testFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_call.png");
			Bitmap btnBitmap = BitmapFactory.decodeFile(testFile.getAbsolutePath());
			Bitmap callBitmap = btnBitmap;
			if(rootActivity.getEndX() != 1.0f){
				callBitmap = AppUtils.scaleBitmap(callBitmap, callBitmap.getWidth() * rootActivity.getEndX(), callBitmap.getHeight() * rootActivity.getEndX());
			}

			ImageButton call = new ImageButton(getActivity());
			// Background cleared with setBackground directly, without the API check the
			// single-shop view makes.
			call.setBackground(null);
			call.setImageBitmap(callBitmap);

			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Phone data comes from shopRecord here; the confirm and error dialogs
					// otherwise match the single-shop view.
					if (shopRecord.getTel() != null && !shopRecord.getTel().equals("")) {
						String title = resources.getString(R.string.dialog_confirm_title);
						String confirm = resources.getString(R.string
								.dialog_call_confirm);
						String yes = resources.getString(R.string.dialog_button_yes);
						String no = resources.getString(R.string.dialog_button_no);
						callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(confirm + shopRecord.getTel())
								.setPositiveButton(
										yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												callback.onMessage(tag, "CALLING",
														shopRecord.getTel());
												callPending = false;
											}
										}
								)
								.setNegativeButton(
										no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												callPending = false;
											}
										}
								)
								.create();
					} else {
						String title = resources.getString(R.string.dialog_confirm_title);
						String error = resources.getString(R.string
								.dialog_call_error);
						String close = resources.getString(R.string.dialog_button_close);
						callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(error)
								.setPositiveButton(close,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												callback.onMessage(tag, "CALLING",
														null);
												callPending = false;
											}
										}
								)
								.create();

					}
					// Non-cancelable so only a button press clears callPending.
					callDialog.setCancelable(false);
					showCallDialog();

				}
			});

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			// Both buttons here also get a top margin of 20 × scale, since no branch list sits
			// above them in this layout.
			int margin = (int) (20 * scale);
			buttonParams.leftMargin = margin;
			buttonParams.topMargin = margin;
			call.setLayoutParams(buttonParams);

			callmapLayout.addView(call);
		}
		// 地図へ
		{
			File testFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "shop/info_btn_map.png");
			Bitmap btnBitmap = BitmapFactory.decodeFile(testFile.getAbsolutePath());
			// The LINE-button app id swaps the map image and action here too.
			if(appUrl.equals(rootActivity.accountData.lineButtonAppId)) {
				btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_btn_line);
			}
			Bitmap mapBitmap = btnBitmap;
			if(rootActivity.getEndX() != 1.0f){
				mapBitmap = AppUtils.scaleBitmap(mapBitmap, mapBitmap.getWidth() * rootActivity.getEndX(), mapBitmap.getHeight() * rootActivity.getEndX());
			}

			ImageButton map = new ImageButton(getActivity());
			map.setBackground(null);
			map.setImageBitmap(mapBitmap);

			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(appUrl.equals(rootActivity.accountData.lineButtonAppId)){
						Bundle data = new Bundle();
						data.putString("MOVE_URL", rootActivity.accountData.lineUrl);
						data.putString("ACCESS", "1");
						callback.onLog(tag, "move_web", data);
					} else {
						Bundle data = new Bundle();
						data.putString("LOCATION",
								String.valueOf(shopRecord.getLatitude()) + "," + String.valueOf(shopRecord.getLongitude()));
						data.putString("SHOP_NAME", shopRecord.getName());

						callback.onMessage(tag, "open_map", data);
					}
				}
			});

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
			int margin = (int) (20 * scale);
			buttonParams.rightMargin = margin;
			buttonParams.topMargin = margin;
			map.setLayoutParams(buttonParams);

			callmapLayout.addView(map);
		}
		rootFrame.addView(callmapLayout);

		// Bordered card holding the favorite toggle and, when allowed, the reservation button.
		multiLayout = new LinearLayout(getActivity());
		multiLayout.setOrientation(LinearLayout.VERTICAL);
		multiLayout.setBackgroundResource(R.drawable.frame_border);
		LinearLayout.LayoutParams multiLayoutParams = new LinearLayout.LayoutParams(
				(int)(rootActivity.getDensity() - (34 * rootActivity.getEndX())), LayoutParams.WRAP_CONTENT);
		multiLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Same width as the info card: getDensity() − 34 × endX.
		multiLayout.setLayoutParams(multiLayoutParams);


		// The favorite frame stacks addFrame and addedFrame; only visibility differs.
		favoriteFrame = new FrameLayout(getActivity());
		LinearLayout.LayoutParams favoriteLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Small top gap of 8 × endX above the favorite buttons.
		favoriteLayoutParam.topMargin = (int) (8 * rootActivity.getEndX());
		favoriteFrame.setLayoutParams(favoriteLayoutParam);

		addFrame = new FrameLayout(getActivity());
		File addFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_add.png");
		Bitmap addBitmap = BitmapFactory.decodeFile(addFile.getAbsolutePath());
		Bitmap bitmapAdd = addBitmap;
		if(rootActivity.getEndX() != 1.0f){
			bitmapAdd = AppUtils.scaleBitmap(bitmapAdd, bitmapAdd.getWidth() * rootActivity.getEndX(), bitmapAdd.getHeight() * rootActivity.getEndX());
		}

		ImageButton addButton = new ImageButton(getActivity());
		addButton.setBackground(null);
		addButton.setImageBitmap(bitmapAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the wanted state before checking the limit, so favoriteAdd is already true
				// even when the limit dialog is shown instead.
				favoriteAdd = true;

				// With the favorite limit active and at least one shop already saved, the limit
				// dialog appears instead of a server call.
				if(rootActivity.isFavorite && rootActivity.favoriteResponse.getShops().size() >= 1){
					showMaxFavoriteDialog();
				}else {
					toggleFavorite();
				}
			}
		});

		LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addButton.setLayoutParams(addButtonParams);
		// The add button fills its frame's height so frame and button share one hit area.
		addFrame.addView(addButton);

		// addFrame is added first, so addedFrame is drawn over it in the FrameLayout.
		favoriteFrame.addView(addFrame);

		addedFrame = new FrameLayout(getActivity());
		File addedFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_added.png");
		Bitmap addedBitmap = BitmapFactory.decodeFile(addedFile.getAbsolutePath());
		Bitmap bitmapAdded = addedBitmap;
		if(rootActivity.getEndX() != 1.0f){
			bitmapAdded = AppUtils.scaleBitmap(bitmapAdded, bitmapAdded.getWidth() * rootActivity.getEndX(), bitmapAdded.getHeight() * rootActivity.getEndX());
		}

		ImageButton addedButton = new ImageButton(getActivity());
		addedButton.setBackground(null);
		addedButton.setImageBitmap(bitmapAdded);
		addedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing needs no limit check.
				favoriteAdd = false;
				toggleFavorite();
			}
		});

		LinearLayout.LayoutParams addedButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addedButton.setLayoutParams(addedButtonParams);
		addedFrame.addView(addedButton);

		favoriteFrame.addView(addedFrame);

		// Initial visibility from the last requested state; the server's list below overrides it
		// when it has entries.
		if(favoriteAdd) {
			addedFrame.setVisibility(View.VISIBLE);
			addFrame.setVisibility(View.INVISIBLE);
		}
		else{
			addFrame.setVisibility(View.VISIBLE);
			addedFrame.setVisibility(View.INVISIBLE);
		}

		// 状態に応じて表示変更
		if(rootActivity.favoriteResponse.getShopIds() != null) {
			// An empty id list leaves the visibility set from favoriteAdd.
			if(rootActivity.favoriteResponse.getShopIds().size() != 0) {
				// Membership of shopId in the server's favorite list decides which button shows.
				if(rootActivity.favoriteResponse.getShopIds().contains(shopId)) {
					addedFrame.setVisibility(View.VISIBLE);
					// GONE here versus INVISIBLE above; both frames keep their place in the stack
					// because they are FrameLayout children.
					addFrame.setVisibility(View.GONE);
				} else {
					addedFrame.setVisibility(View.GONE);
					addFrame.setVisibility(View.VISIBLE);
				}
			}
		}

		multiLayout.addView(favoriteFrame);

		// Scans the coupon shops for shopId; with no match reserveAvailable keeps its previous
		// value.
		ArrayList<ShopInfo> shopsForReserve = rootActivity.appsCouponResponse.getShops();
		for (int i = 0; i < shopsForReserve.size(); ++i)
		{
			if (shopsForReserve.get(i).getId() == shopId) {
				reserveAvailable = shopsForReserve.get(i).getReservationFlag();
			}
		}
		// The reservation button appears only for shops flagged for reservation.
		if(reserveAvailable){
			File reserveFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "multi/multi_info_reserve.png");
			Bitmap reserveBitmap = BitmapFactory.decodeFile(reserveFile.getAbsolutePath());
			Bitmap bitmapReserve = reserveBitmap;
			if(rootActivity.getEndX() != 1.0f){
				bitmapReserve = AppUtils.scaleBitmap(bitmapReserve, bitmapReserve.getWidth() * rootActivity.getEndX(), bitmapReserve.getHeight() * rootActivity.getEndX());
			}

			ImageButton slideButton = new ImageButton(getActivity());
			slideButton.setBackground(null);
			slideButton.setImageBitmap(bitmapReserve);
			// The URL is looked up again at click time and opened only when non-empty.
			slideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<ShopInfo> shopsActivity = rootActivity.appsCouponResponse.getShops();
					for (int i = 0; i < shopsActivity.size(); ++i)
					{
						if (shopsActivity.get(i).getId() == shopId && shopsActivity.get(i)
								.getReservationUrl() != null && !shopsActivity.get(i)
								.getReservationUrl().equals("")) {
							Bundle data = new Bundle();
							data.putString("MOVE_URL", shopsActivity.get(i).getReservationUrl());
							data.putString("ACCESS", "1");
							callback.onLog(tag, "move_web", data);
						}
					}
				}
			});

			LinearLayout.LayoutParams rButtonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Negative top margin of 15 × endX tucks the reservation button up under the favorite
			// buttons.
			rButtonParams.topMargin = -(int)(15 * rootActivity.getEndX());
			slideButton.setLayoutParams(rButtonParams);

			multiLayout.addView(slideButton);
		}

		// Favorite and reservation card goes right after the call and map buttons.
		rootFrame.addView(multiLayout);



		/**バナーステッド**/
		int dialogPadding = (int) (30 * scale);
		// Extension link buttons are built only when the activity's dialogShown flag is true.
		if(rootActivity.dialogShown)
		{
			LinearLayout dialogLayout = new LinearLayout(getActivity());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);


			// Display metrics convert the dp margins below to pixels.
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// A non-empty extension1 value for this shop adds the first image button.
			String value = rootActivity.appsCouponResponse.getExtensionValue(shopId, "extension1");
			if(value != null && value.length() > 0) {
				File chirFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/info_btn_chirashi.png");
				Bitmap chirBitmap = BitmapFactory.decodeFile(chirFile.getAbsolutePath());
				Bitmap bitmapChir = chirBitmap;
				if (rootActivity.getEndX() != 1.0f) {
					bitmapChir = AppUtils.scaleBitmap(bitmapChir, bitmapChir.getWidth() * rootActivity.getEndX(), bitmapChir.getHeight() * rootActivity.getEndX());
				}

				Button dialogLinkBtn1 = new Button(getActivity());
				BitmapDrawable bitmapDrawable1 = new BitmapDrawable(getResources(), bitmapChir);
				// The bitmap is the button's background, with width and height forced to the
				// bitmap size so it is not stretched.
				dialogLinkBtn1.setBackground(bitmapDrawable1);//img
				dialogLinkBtn1.setWidth(bitmapChir.getWidth());
				dialogLinkBtn1.setHeight(bitmapChir.getHeight());

				// At click time the shop's extension JSON is read again; a null or missing key
				// opens nothing, and a JSON error is ignored.
				dialogLinkBtn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<ShopInfo> shopsActivity = rootActivity.appsCouponResponse.getShops();
						for (int i = 0; i < shopsActivity.size(); ++i)
						{
							if (shopsActivity.get(i).getId() == shopId)
							{
								JSONObject extension = shopsActivity.get(i).getExtension();

								try {
									if(!extension.isNull("extension1")) {
										String url1 = extension.getString("extension1");
										Bundle data = new Bundle();
										data.putString("MOVE_URL", url1);
										data.putString("ACCESS", "1");
										callback.onLog(tag, "move_web", data);
									}
								} catch (JSONException ex) {

								}
							}
						}
					}
				});
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// 10 dp in pixels; at density 3.0 that is 30 px above the button.
				int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				buttonParams.topMargin = pixel;
				dialogLinkBtn1.setLayoutParams(buttonParams);

				dialogLayout.addView(dialogLinkBtn1);//chirasi
				// With extension1 present the card below starts 10 dp lower; dialogPadding becomes
				// the info card's top margin.
				dialogPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			}
			else
			{
				// Without extension1 the gap stays 30 × scale.
				dialogPadding = (int) (30 * scale);
			}

			// extension2 is checked independently, so either button may appear alone.
			value = rootActivity.appsCouponResponse.getExtensionValue(shopId, "extension2");
			if(value != null && value.length() > 0) {
				File newsFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/info_btn_news.png");
				Bitmap newsBitmap = BitmapFactory.decodeFile(newsFile.getAbsolutePath());
				Bitmap bitmapNews = newsBitmap;
				if (rootActivity.getEndX() != 1.0f) {
					bitmapNews = AppUtils.scaleBitmap(bitmapNews, bitmapNews.getWidth() * rootActivity.getEndX(), bitmapNews.getHeight() * rootActivity.getEndX());
				}

				Button dialogLinkBtn2 = new Button(getActivity());
				dialogLinkBtn2.setBackground(null);
				BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), bitmapNews);
				dialogLinkBtn2.setBackground(bitmapDrawable2);//img
				dialogLinkBtn2.setWidth(bitmapNews.getWidth());
				dialogLinkBtn2.setHeight(bitmapNews.getHeight());

				dialogLinkBtn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<ShopInfo> shopsActivity = rootActivity.appsCouponResponse.getShops();
						for (int i = 0; i < shopsActivity.size(); ++i)
						{
							if (shopsActivity.get(i).getId() == shopId)
							{
								JSONObject extension = shopsActivity.get(i).getExtension();

								try {
									if(!extension.isNull("extension2")) {
										String url2 = extension.getString("extension2");
										Bundle data = new Bundle();
										data.putString("MOVE_URL", url2);
										data.putString("ACCESS", "1");
										callback.onLog(tag, "move_web", data);
									}
								} catch (JSONException ex) {

								}
							}
						}
					}
				});
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				buttonParams.topMargin = pixel;
				buttonParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
				dialogLinkBtn2.setLayoutParams(buttonParams);

				dialogLayout.addView(dialogLinkBtn2);//news
				// With extension2 present the info card gets no top margin; e.g. both links
				// present gives 0, only extension1 gives 10 dp, neither gives 30 × scale.
				dialogPadding = 0;
			}
			// The link container is added even if it ends up with no buttons.
			rootFrame.addView(dialogLayout);
		}







		// Info card for shopRecord, built like the single-shop card but with a top margin from
		// dialogPadding.
		infoLayout = new LinearLayout(getActivity());
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundResource(R.drawable.frame_border);
		LinearLayout.LayoutParams iLayoutParams = new LinearLayout.LayoutParams(
				(int)(rootActivity.getDensity() - (34 * rootActivity.getEndX())), LayoutParams.WRAP_CONTENT, 1);
		// Top margin is the gap chosen in the extension-link block above.
		iLayoutParams.topMargin = dialogPadding;
		iLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		infoLayout.setLayoutParams(iLayoutParams);

		// 店舗名
		{
			TextView name = new TextView(getActivity());
			name.setText(shopRecord.getName());
			name.setTextSize(20 * rootActivity.getEndX());
			name.setTextColor(Color.BLACK);
			name.setTypeface(Typeface.SERIF, Typeface.BOLD);
			int padding = (int) (25 * scale);
			int topbottom = (int) (10 * scale);
			name.setPadding(padding, topbottom, padding, 0);
			infoLayout.addView(name);
		}


		// The dotted line's scaled width is reused as the branch name width at the end of this
		// method.
		Bitmap dotlineBitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath());
		if(rootActivity.getEndX() != 1.0f) {
			dotlineBitmap = AppUtils.scaleBitmap(dotlineBitmap, rootActivity.getDensity(), dotlineBitmap.getHeight() * rootActivity.getEndX());
		}

		ImageView dotImageView = new ImageView(getActivity());
		dotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		dotImageView.setImageBitmap(dotlineBitmap);
		LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dotlineBitmap.getHeight());
		dotParams.topMargin = (int) (10 * rootActivity.getEndX());
		dotImageView.setLayoutParams(dotParams);
		infoLayout.addView(dotImageView);


		// 説明文
		{
			TextView explain = new TextView(getActivity());
			// Description comes from getExplanation on ShopInfo, not getExplain as on ShopInfo2.
			explain.setText(shopRecord.getExplanation());
			explain.setTextSize(14 * rootActivity.getEndX());
			explain.setTextColor(Color.BLACK);
			int padding2 = (int) (25 * scale);
			int padding3 = (int) (10 * scale);
			explain.setPadding(padding2, padding3, padding2, 0);
			infoLayout.addView(explain);
		}

		// 住所
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "住所";
			if (resources != null) {
				text = resources.getString(R.string.access_address);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.MATCH_PARENT);
			label.setLayoutParams(cellParam);
			int padding = (int) (15 * scale);
			int padding2 = (int) (10 * scale);
			label.setPadding(padding, padding2, padding, padding2);
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String address = "-";
			// Only the address must be non-empty here; the postal code is joined as given on the
			// first line.
			if (shopRecord.getAddress() != null && !shopRecord.getAddress().isEmpty() && !shopRecord.getAddress().equals("")) {
				address = shopRecord.getZip() + "\n" + shopRecord.getAddress();
			}
			detail.setText(address);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cellParam.bottomMargin = (int) (20 * rootActivity.getEndX());
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (10 * scale);
			cellParam.topMargin = padding;
			padding = (int) (17 * scale);
			cellParam.leftMargin = padding;
			cellParam.rightMargin = padding;
			table.setLayoutParams(cellParam);

			infoLayout.addView(table);
		}
		// 電話番号
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "電話番号";
			if (resources != null) {
				text = resources.getString(R.string.access_telephone);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Compares the locale's language code exactly, so only ja and th make the label
			// single-line here.
			if (Locale.getDefault().getLanguage().equals("ja") || (Locale.getDefault().getLanguage().equals("th"))) {
				label.setSingleLine(true);
			}
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);
			int padding = (int) (15 * scale);
			int padding2 = (int) (10 * scale);
			label.setPadding(padding, padding2, padding, padding2);
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String tel = "-";
			if (shopRecord.getTel() != null && !shopRecord.getTel().isEmpty() && !shopRecord.getTel().equals("")) {
				tel = shopRecord.getTel();
			}
			detail.setText(tel);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cellParam.gravity = Gravity.CENTER_VERTICAL;
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (2 * scale);
			cellParam.topMargin = padding;
			padding = (int) (17 * scale);
			cellParam.leftMargin = padding;
			cellParam.rightMargin = padding;
			table.setLayoutParams(cellParam);

			infoLayout.addView(table);
		}
		// 営業時間
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "営業時間";
			if (resources != null) {
				text = resources.getString(R.string.access_officehour);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			label.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);
			int padding = (int) (15 * scale);
			int padding2 = (int) (10 * scale);
			label.setPadding(padding, padding2, padding, padding2);
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String hours = "-";
			if (shopRecord.getOpenHours() != null && !shopRecord.getOpenHours().isEmpty() && !shopRecord.getOpenHours().equals("")) {
				hours = shopRecord.getOpenHours();
			}
			detail.setText(hours);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// Gap under the hours value scales with scale, as in the single-shop view.
			cellParam.bottomMargin = (int) (20 * scale);
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (2 * scale);
			padding2 = (int) (17 * scale);
			cellParam.topMargin = padding;
			cellParam.leftMargin = padding2;
			cellParam.rightMargin = padding2;
			table.setLayoutParams(cellParam);

			infoLayout.addView(table);
		}
		// 定休日
		{
			LinearLayout table = new LinearLayout(getActivity());
			table.setOrientation(LinearLayout.HORIZONTAL);

			// ラベル（タイトル）
			String text = "定休日";
			if (resources != null) {
				text = resources.getString(R.string.access_holiday);
			}
			TextView label = new TextView(getActivity());
			label.setText(text);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(12 * rootActivity.getEndX());
			label.setTextColor(Color.BLACK);
			if (Locale.getDefault().getLanguage().equals("ja") || (Locale.getDefault().getLanguage().equals("th"))) {
				label.setSingleLine(true);
			}
			// Set layout params of a cell of TableRow
			label.setBackgroundColor(Color.parseColor("#f0efed"));
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(
					(int)(0.2 * rootActivity.getDensity()), TableRow.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(cellParam);

			int padding = (int) (15 * scale);
			int padding2 = (int) (10 * scale);
			label.setPadding(padding, padding2, padding, padding2);
			table.addView(label);

			// ディテイル（本文）
			TextView detail = new TextView(getActivity());
			detail.setGravity(Gravity.CENTER_VERTICAL);
			detail.setTextSize(14 * rootActivity.getEndX());
			detail.setTextColor(Color.BLACK);
			String holiday = "-";
			if (shopRecord.getHoliday() != null && !shopRecord.getHoliday().isEmpty() && !shopRecord.getHoliday().equals("")) {
				holiday = shopRecord.getHoliday();
			}
			detail.setText(holiday);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			cellParam.gravity = Gravity.CENTER_VERTICAL;
			detail.setLayoutParams(cellParam);
			padding = (int) (25 * scale);
			detail.setPadding(padding, 0, padding, 0);
			table.addView(detail);
			cellParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			padding = (int) (3 * scale);
			// The same negative top margin trick as the single-shop holiday row.
			padding = -padding;
			padding2 = (int) (17 * scale);
			int padding3 = (int) (30 * scale);
			cellParam.topMargin = padding;
			cellParam.leftMargin = padding2;
			cellParam.rightMargin = padding2;
			cellParam.bottomMargin = padding3;
			table.setLayoutParams(cellParam);

			infoLayout.addView(table);
		}

		{
			// 各種リンク
			TableLayout table = new TableLayout(getActivity());
			// ホームページ
			AccessItemRow item = new AccessItemRow(getActivity());

			// Homepage row needs only a non-null URL, as in the single-shop view.
			if (shopRecord.getUrl() != null) {
				accessItemRow = item.buildRow(0);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopRecord.getUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopRecord.getEmail() != null && !shopRecord.getEmail().isEmpty() && !shopRecord.getEmail().equals("")) {
				accessItemRow = item.buildRow(1);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("SHOP_MAIL", shopRecord.getEmail());
								data.putString("ACCESS", "1");
								callback.onMessage(tag, "open_mail", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopRecord.getLineId() != null && !shopRecord.getLineId().isEmpty() && !shopRecord.getLineId().equals("")) {
				accessItemRow = item.buildRow(2);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopRecord.getLineId());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopRecord.getTwitterUrl() != null && !shopRecord.getTwitterUrl().isEmpty() && !shopRecord.getTwitterUrl().equals("")) {
				accessItemRow = item.buildRow(3);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopRecord.getTwitterUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopRecord.getFacebookUrl() != null && !shopRecord.getFacebookUrl().isEmpty() && !shopRecord.getFacebookUrl().equals("")) {
				accessItemRow = item.buildRow(4);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopRecord.getFacebookUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			item = new AccessItemRow(getActivity());
			if (shopRecord.getBlogUrl() != null && !shopRecord.getBlogUrl().isEmpty() && !shopRecord.getBlogUrl().equals("")) {
				accessItemRow = item.buildRow(5);
				table.addView(accessItemRow);

				item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Bundle data = new Bundle();
								data.putString("MOVE_URL", shopRecord.getBlogUrl());
								data.putString("ACCESS", "1");
								callback.onLog(tag, "move_web", data);
							}
						});
			}

			// Link table closes the text part of the card.
			infoLayout.addView(table);
		}

		// Map Widget --------------------------------------------------------------------------------
		// Gets to GoogleMap from the MapView and does initialization stuff
		mapView = new MapView(getActivity());
		// Created and resumed by hand because the fragment's onResume ran before this delayed
		// build.
		mapView.onCreate(mapState);
		mapView.onResume();
		mapView.getMapAsync(this);

		// mapView 幅
		LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.95), (int)(rootActivity.getDensity() * 0.95));
		mapParams.gravity = Gravity.CENTER_HORIZONTAL;
		mapView.setLayoutParams(mapParams);

		// Coordinates come from shopRecord for onMapReady.
		latitude = shopRecord.getLatitude();
		longitude = shopRecord.getLongitude();

		infoLayout.setClipToPadding(true);
		infoLayout.setClipChildren(true);
		infoLayout.addView(mapView);
		// The card may get new layout params below depending on whether branches follow.
		rootFrame.addView(infoLayout);


		// 複数店舗の場合
		if (!shopIdFound && shopRecord.getShops().size() > 0 && accessImageIndex == -1) {

			// Branch names are sized from the scaled dotted-line width captured above instead of
			// dividerWidth.
			float top = dotlineBitmap.getWidth();
			/* 情報アイコン ---------------------------------------------------------------*/
			File iconFile = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
			Bitmap iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			Bitmap nextIcon = iconBitmap;
			if (rootActivity.getEndX() != 1.0f) {
				nextIcon = AppUtils.scaleBitmap(nextIcon, iconBitmap.getWidth() * rootActivity.getEndX(), iconBitmap.getHeight() * rootActivity.getEndX());
			}

			// First branch drawn outside the loop, with no divider above it.
			ShopInfo branch = shopRecord.getShops().get(0);

			/**ルート**/
			LinearLayout branchListLayout = new LinearLayout(getActivity());
			branchListLayout.setOrientation(LinearLayout.VERTICAL);
			branchListLayout.setBackgroundResource(R.drawable.frame_border);

			FrameLayout fBranchFrame = new FrameLayout(getActivity());

			TextView branchTextView = new TextView(getActivity());
			branchTextView.setTextColor(Color.BLACK);
			branchTextView.setGravity(Gravity.CENTER_VERTICAL);
			branchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			branchTextView.setText(branch.getName());
			int multiPadding = (int) (20 * scale);
			branchTextView.setPadding(multiPadding, 0, (int) (25 * scale), 0);
			// Text width = dotted width − arrow width − 50 × endX; e.g. 1080 − 40 − 50 = 990 px at
			// endX 1.0.
			FrameLayout.LayoutParams bLP = new FrameLayout.LayoutParams((int) top - nextIcon.getWidth() - (int) (50 * rootActivity.getEndX()), LayoutParams.MATCH_PARENT);
			bLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			int padding = (int) (10 * scale);
			bLP.topMargin = padding;
			bLP.bottomMargin = padding;
			branchTextView.setLayoutParams(bLP);
			fBranchFrame.addView(branchTextView);

			Bitmap iBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			Bitmap nIcon = iBitmap;
			if (rootActivity.getEndX() != 1.0f) {
				nIcon = AppUtils.scaleBitmap(nIcon, iBitmap.getWidth() * rootActivity.getEndX(), iBitmap.getHeight() * rootActivity.getEndX());
			}
			ImageView bIcon = new ImageView(getActivity());
			bIcon.setImageBitmap(nIcon);
			FrameLayout.LayoutParams iLP = new FrameLayout.LayoutParams(nIcon.getWidth(), nIcon.getHeight());
			iLP.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			iLP.rightMargin = (int) (20 * scale);
			bIcon.setLayoutParams(iLP);
			fBranchFrame.addView(bIcon);

			// 店舗へ移動
			fBranchFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the first branch again at click time and asks the host to move to it
					// by INFO_ID.
					ShopInfo branch = shopRecord.getShops().get(0);

					Bundle data = new Bundle();
					data.putInt("INFO_ID", branch.getId());
					callback.onLog(tag, "move_branch", data);
				}
			});

			branchListLayout.addView(fBranchFrame);

			// 二つ目以降
			for (int i = 1; i < shopRecord.getShops().size(); i++) {

				// Each later branch gets its own freshly decoded and scaled divider.
				Bitmap lineBitmap = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
				if(rootActivity.getEndX() != 1.0f) {
					lineBitmap = AppUtils.scaleBitmap(lineBitmap, rootActivity.getDensity(), lineBitmap.getHeight() * rootActivity.getEndX());
				}
				// This loop sizes names from its own divider width, kept local to the loop.
				float width = lineBitmap.getWidth();
				ImageView dividerImage2 = new ImageView(getActivity());
				dividerImage2.setImageBitmap(lineBitmap);
				LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dividerImage2.setLayoutParams(dividerParams2);
				branchListLayout.addView(dividerImage2);

				Bitmap iconBitmap2 = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
				Bitmap nextIcon2 = iconBitmap2;
				if (rootActivity.getEndX() != 1.0f) {
					nextIcon2 = AppUtils.scaleBitmap(nextIcon2, iconBitmap2.getWidth() * rootActivity.getEndX(), iconBitmap2.getHeight() * rootActivity.getEndX());
				}

				/**フロア**/
				branch = shopRecord.getShops().get(i);

				FrameLayout fBranchFrame2 = new FrameLayout(getActivity());

				TextView branchTextView2 = new TextView(getActivity());
				branchTextView2.setTextColor(Color.BLACK);
				branchTextView2.setGravity(Gravity.CENTER_VERTICAL);
				branchTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
				branchTextView2.setText(branch.getName());

				branchTextView2.setPadding(multiPadding, 0, (int) (25 * scale), 0);
				// Same width rule as the first row, using the divider width from this iteration.
				FrameLayout.LayoutParams bLP2 = new FrameLayout.LayoutParams((int) width - nextIcon2.getWidth() - (int) (50 * rootActivity.getEndX()), LayoutParams.MATCH_PARENT);
				bLP2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				bLP2.topMargin = padding;
				bLP2.bottomMargin = padding;
				branchTextView2.setLayoutParams(bLP2);
				fBranchFrame2.addView(branchTextView2);

				ImageView bIcon2 = new ImageView(getActivity());
				bIcon2.setImageBitmap(nextIcon2);
				FrameLayout.LayoutParams iLP2 = new FrameLayout.LayoutParams(nextIcon2.getWidth(), nextIcon2.getHeight());
				iLP2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				iLP2.rightMargin = (int) (20 * scale);
				bIcon2.setLayoutParams(iLP2);
				fBranchFrame2.addView(bIcon2);

				// 店舗へ移動
				final int position = i;
				// Captures position so each row opens its own branch index.
				fBranchFrame2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShopInfo branch = shopRecord.getShops().get(position);

						Bundle data = new Bundle();
						data.putInt("INFO_ID", branch.getId());
						callback.onLog(tag, "move_branch", data);
					}
				});

				branchListLayout.addView(fBranchFrame2);
			}

			// マージン調整
			int margin = (AppUtils.dpToPx(getActivity(), 30));
			// Branch card has the standard card width, 30 dp above it and 130 × scale below as the
			// page's bottom spacing.
			LinearLayout.LayoutParams branchLayoutParams = new LinearLayout.LayoutParams(
					(int)(rootActivity.getDensity() - (34 * rootActivity.getEndX())), LayoutParams.WRAP_CONTENT, 1);
			branchLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			branchLayoutParams.topMargin = margin;
			// The branch list takes the large bottom margin, so the info card above keeps only its
			// top margin.
			branchLayoutParams.bottomMargin = (int) (130 * scale);
			branchListLayout.setLayoutParams(branchLayoutParams);

			rootFrame.addView(branchListLayout);
			/* end 複数店舗アクセス情報 ------------------------------------------------------*/
		}
		else {
			// Without branches, the info card gets new params that keep the dialogPadding top
			// margin and add 110 × scale at the bottom.
			LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
					(int)(rootActivity.getDensity() - (34 * rootActivity.getEndX())), LayoutParams.WRAP_CONTENT, 1);
			bottomLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			bottomLayoutParams.topMargin = dialogPadding;
			bottomLayoutParams.bottomMargin = (int) (110 * scale);
			infoLayout.setLayoutParams(bottomLayoutParams);
		}
	}

	/**
	 * Receives every image requested through PalletImageManager: the special ids null,
	 * "request_map" and "maintenance" take the first branch, any other id is treated as the header
	 * image.
	 */
	@Override
	public void onResult(Bitmap bitmap, String imageId){
		// Special ids are handled together; a downloaded header image always uses its numeric id,
		// so it falls to the else branch.
		if (imageId == null || imageId.equals("request_map") || imageId.equals("maintenance")) {
			// Maintenance is passed to the host and nothing is drawn.
			if ("maintenance".equals(imageId)) {
				callback.onMessage(tag, "maintenance", null);
				return;
			}

			// No bitmap means nothing to round, so the method ends quietly.
			if(bitmap == null){
				return;
			}

			// The square side is getDensity() minus 50 × endX; e.g. 1080 − 75 = 1005 px at endX
			// 1.5.
			int side1 = (int) (rootActivity.getDensity() - (50 * rootActivity.getEndX()));
			Bitmap roundCornerBitmap = AppUtils.scaleBitmap(bitmap, side1, side1);

			// 角丸画像を作成
			Rect rect = new Rect(0, 0, roundCornerBitmap.getWidth(), roundCornerBitmap.getHeight());
			// rect2 covers everything except the bottom five rows; the DST_ATOP pass uses it.
			Rect rect2 = new Rect(0, 0, roundCornerBitmap.getWidth(), roundCornerBitmap.getHeight() - 5 );
			RectF rectF = new RectF(0f, 0f, roundCornerBitmap.getWidth(), roundCornerBitmap.getHeight());

			// ARGB_8888 keeps an alpha channel, which the Porter-Duff masking below depends on.
			Bitmap roundedBitmap = Bitmap.createBitmap(roundCornerBitmap.getWidth(), roundCornerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasRounded = new Canvas(roundedBitmap);
			Paint  paint = new Paint();
			// Paints an opaque rounded mask with corner radius width/24, e.g. 1005/24 = 41 px by
			// integer division.
			canvasRounded.drawRoundRect(rectF, roundCornerBitmap.getWidth()/24, roundCornerBitmap.getHeight()/24, paint);
			// SRC_IN draws the picture only where the mask is opaque, cutting off all four
			// corners.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvasRounded.drawBitmap(roundCornerBitmap, rect, rect, paint);
			// DST_ATOP with the opaque paint makes every pixel inside rect2 opaque, filling back
			// in the corners that lie above the bottom five rows.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			canvasRounded.drawRect(rect2, paint);
			// The second SRC_IN draw covers those refilled areas with the picture, so the cut
			// corners remain only within the last five rows.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvasRounded.drawBitmap(roundCornerBitmap, rect, rect, paint);

			// The result is shown only when a rounded image view has been assigned.
			if (roundedImage != null) {
				roundedImage.setImageBitmap(roundedBitmap);
			}
		} else {
			// Header images are scaled by endX only when it is not exactly 1.0, like the bundled
			// ones.
			if(rootActivity.getEndX() != 1.0f){
				bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getEndX(), bitmap.getHeight() * rootActivity.getEndX());
			}

			// accessImage is null if no builder has made the header view; the bitmap is then
			// dropped.
			if(accessImage != null) {
				accessImage.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Sends the requested favorite change to the host, shows a blocking progress dialog, and polls
	 * the activity's favorite list until it reflects favoriteAdd, then swaps the add and added
	 * buttons.
	 */
	public void toggleFavorite()
	{
		final String dialogMessage = resources.getString(R.string.dialog_load_message);
		// Created on the calling thread, the main thread from a click, so the posted checks run on
		// the UI thread.
		final Handler handler = new Handler();

		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(dialogMessage);
		progress.setIndeterminate(false);
		// Not cancelable; it closes when the state matches or after the polling ends.
		progress.setCancelable(false);
		progress.show();

		// Both branches send FAVORITE_CHANGE with the shop id; only the FAVORITE_REGIST flag
		// differs.
		if(favoriteAdd) {
			Bundle data = new Bundle();
			data.putBoolean("FAVORITE_REGIST", true);
			data.putInt("FAVORITE_ID", shopId);
			callback.onMessage(tag, "FAVORITE_CHANGE", data);
		} else {
			Bundle data = new Bundle();
			data.putBoolean("FAVORITE_REGIST", false);
			data.putInt("FAVORITE_ID", shopId);
			callback.onMessage(tag, "FAVORITE_CHANGE", data);
		}

		// The worker thread only sleeps and posts; all view and dialog work happens in the posted
		// runnables.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i;
				// 100 checks 200 ms apart, about 20 seconds in all; checks keep being posted after
				// a match.
				for (i = 0; i < 100; ++i) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Compares list membership with the requested state, e.g. favoriteAdd
							// true and shopId now in the list means the add succeeded.
							if(rootActivity.favoriteResponse.getShopIds().contains(shopId) == favoriteAdd) {
								progress.dismiss();

								if(favoriteAdd) {
									addFrame.setVisibility(View.GONE);
									addedFrame.setVisibility(View.VISIBLE);
								} else {
									addFrame.setVisibility(View.VISIBLE);
									addedFrame.setVisibility(View.GONE);
								}
							}
						}
					});

					try {
						// Sleep for 200 milliseconds.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
				// After the last check any still-open dialog is closed, so the wait never exceeds
				// the polling window.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progress.isShowing()) {
							progress.dismiss();
						}
					}
				});
			}
		}).start();
	}

	// 上限数を超える場合に表示する
	public void showMaxFavoriteDialog() {
		// Tells the user the favorite limit is reached; it shows a localized message with a single
		// OK button and performs no change.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getContext());
		builder.setMessage(resources
				.getString(R.string.set_max_text_shop_favorite));
		// A null listener makes OK simply close the dialog.
		builder.setPositiveButton("OK",null);
		builder.show();
	}
}
