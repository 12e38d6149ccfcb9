/*
 * Builds the shop-app search screen in code on top of an inflated layout: a navigation bar with an
 * optional close button and a top image loaded by id, an explanation text, a text field that sends
 * a search word, genre and all-shops buttons, and a my-list button. onCreateView inflates the root
 * once, prepares the image loader and starts a thread on this Runnable. run() posts buildLayout to
 * the main looper and then hides the loading indicator. The image loader reports back through
 * onResult, which scales the picture into topImageView. The searchStarted flag blocks repeated
 * search or dialog launches until onResume clears it, and the close button can empty the frame and
 * run the whole build again.
 */
package jp.gartador.copro.fragment.shop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * As a Runnable, run() only hands buildLayout to the main thread, so starting it on a plain Thread
 * is enough to rebuild the screen.
 */
public class AppSearchOmiseFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener {

	//レイアウト定義格納
	RootActivityImpl rootActivity;
	/**
	 * Taken from the activity's resources in onCreate; buildLayout uses it to work out the dp1
	 * unit.
	 */
	DisplayMetrics displayMetrics;

	/**
	 * Inflated once and reused by later onCreateView calls; onDestroy drops it.
	 */
	RelativeLayout rootView = null;
	/**
	 * Created in onCreateView before the build thread starts, because buildLayout calls loadImage
	 * on it.
	 */
	PalletImageManager imageLoader;

	/**
	 * Holds the last selection dialog opened by the genre button.
	 */
	AppSelectDialogFragment searchListDialog;

	/**
	 * Replaced on every buildLayout; onResult draws the loaded top image into whichever instance
	 * is current.
	 */
	ImageView topImageView;
	EditText searchInput;

	private final int unsetValue = -1;

	private final int unsetValue2 = -1;
	/**
	 * Set to 32 dp1 units in buildLayout and added to the input background's top margin.
	 */
	int searchTopOffset = 0;

	/**
	 * Becomes true once a word search is sent or the genre dialog is opened, so later taps do
	 * nothing; onResume resets it. The all-shops button neither checks nor sets it.
	 */
	public boolean searchStarted = false;

	//定義情報から画面初期化

	private void buildLayout() {

		//---------------------------------------
		//画面領域作成
		//---------------------------------------
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		// buildLayout stacks the nav bar, explanation, search area and genre/all-shops row in a
		// vertical LinearLayout, then adds the my-list button to the same frame as a separate
		// bottom-aligned layer. It must run on the main thread, and it rereads bitmaps from the
		// common image folders on every call.
		final FrameLayout searchFrame = (FrameLayout) scrollView.findViewById(R.id.search_app_omise_frame);
		FrameLayout.LayoutParams searchFrameLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		searchFrame.setLayoutParams(searchFrameLayout);

		LinearLayout searchLinear = new LinearLayout(getActivity());
		searchLinear.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams searchLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) rootActivity.getStartX()
		);
		// The column's height comes from rootActivity.getStartX() cast to int, not from its
		// content.
		searchLinear.setLayoutParams(searchLayout);
		// One dp in pixels divided by density2, truncated to int. For example, density 3.0 with
		// density2 1.5 gives 2. A ratio below 1 truncates to 0, which turns every dp1-based
		// padding and margin into 0.
		int dp1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / rootActivity.density2);

		//---------------------------------------
		//画像エリア作成
		//---------------------------------------
		//ナビゲーションバー設定
		Bitmap navBarBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
		Bitmap fitNavBarBitmap = null;
		// The nav bar image is resized only on API 24 and up, and only when getEndX() is not 1;
		// both sides are multiplied by getEndX(). For example, 100x40 with getEndX() of 2 is
		// requested as 200x80.
		if (Build.VERSION.SDK_INT >= 24 && rootActivity.getEndX() != 1) {
			fitNavBarBitmap = AppUtils.scaleBitmap(navBarBitmap, navBarBitmap.getWidth() * rootActivity.getEndX(), navBarBitmap.getHeight() * rootActivity.getEndX());
		} else {
			fitNavBarBitmap = navBarBitmap;
		}

		FrameLayout searchNavBarFrame = new FrameLayout(getActivity());
		searchNavBarFrame.setBackground(new BitmapDrawable(getResources(), fitNavBarBitmap));
		searchNavBarFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		//閉じるボタン
		if (rootActivity.isScrolled) {
			Bitmap closeIconBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_close.png").getAbsolutePath());
			Bitmap fitCloseIconBitmap = null;
			if (Build.VERSION.SDK_INT >= 24 && rootActivity.getEndX() != 1) {
				fitCloseIconBitmap = AppUtils.scaleBitmap(closeIconBitmap, closeIconBitmap.getWidth() * rootActivity.getEndX(), closeIconBitmap.getHeight() * rootActivity.getEndX());
			} else {
				fitCloseIconBitmap = closeIconBitmap;
			}
			ImageView closeImageView = new ImageView(getActivity());
			closeImageView.setImageBitmap(fitCloseIconBitmap);
			FrameLayout.LayoutParams layout_closeImage = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layout_closeImage.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			closeImageView.setLayoutParams(layout_closeImage);
			closeImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					//お気に入り店舗があり、保存されている場合
					String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
					Gson gson = new Gson();
					Type type = new TypeToken<List<ShopAppInfoList>>() {
					}.getType();
					// The saved shop list is decoded from JSON. With one or more entries the
					// screen pages back. Otherwise, if isScrolled is still set, it is cleared, the
					// frame is emptied and run() is started again. Because isScrolled is then
					// false, the rebuilt layout has no close button.
					List<ShopAppInfoList> shopInfo = gson.fromJson(arrayShop, type);
					if(shopInfo.size() >= 1) {
						rootActivity.onMessage(AppSearchOmiseFragment.this.tag, "page_back", null);
					}else{

						//スクロール回復
						if( rootActivity.isScrolled ){
							rootActivity.isScrolled = false;
							searchFrame.removeAllViews();
							new Thread(AppSearchOmiseFragment.this).start();
						}
					}

				}
			});
			searchNavBarFrame.addView(closeImageView);
		}

		topImageView = new ImageView(getActivity());
		topImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The top image box is 0.55 by 0.1 of getDensity(), times density2. For example, 1080 with
		// density2 1.0 gives 594x108 pixels.
		FrameLayout.LayoutParams layout_topImage = new FrameLayout.LayoutParams(
				(int) (rootActivity.getDensity() * 0.55 * rootActivity.density2),
				(int) (rootActivity.getDensity() * 0.1 * rootActivity.density2));

		layout_topImage.gravity = Gravity.CENTER;

		topImageView.setLayoutParams(layout_topImage);

		//画像ロード
		String top_imageId = AppPreferences.getInstance(getContext()).getImageOmise();
		int top_imageId_p;

		// The stored image id must be numeric text for Integer.valueOf. Null or empty counts as 0,
		// and any value of 0 or less skips the load, leaving topImageView empty.
		if(top_imageId != null && !top_imageId.equals("")){
			top_imageId_p = Integer.valueOf(top_imageId);
		} else {
			top_imageId_p = 0;
		}
		if(top_imageId_p > 0){
			// The request uses "id=" plus the id and tags it with the raw id; the bitmap arrives
			// later in onResult.
			imageLoader.loadImage(getActivity(), "id=" + top_imageId, top_imageId);
		}

		searchNavBarFrame.addView(topImageView);
		searchLinear.addView(searchNavBarFrame);

		//---------------------------------------
		//説明テキストエリア作成
		//---------------------------------------
		RelativeLayout searchExplainArea = new RelativeLayout(getActivity());
		searchExplainArea.setBackgroundColor(Color.WHITE);
		// The explanation and search areas are given a pixel width equal to getDensity() instead
		// of matching the parent.
		FrameLayout.LayoutParams layout_searchExplain = new FrameLayout.LayoutParams(
				(int) rootActivity.getDensity(),
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		searchExplainArea.setLayoutParams(layout_searchExplain);
		searchLinear.addView(searchExplainArea);

		//説明テキスト指定
		String explainString = getResources().getString(R.string.app_search_home_explain);
		TextView explainStringView = new TextView(getActivity());
		explainStringView.setText(explainString);
		explainStringView.setTextSize(12.0f);
		explainStringView.setTextColor(Color.rgb(95, 95, 95));
		// Sixteen dp1 units, also reused as the search label's top padding and the input's left
		// padding.
		int explainPadding = dp1 * 16;
		explainStringView.setPadding(explainPadding, explainPadding, explainPadding, explainPadding);

		searchExplainArea.addView(explainStringView);

		//---------------------------------------
		//検索ボタンエリア作成
		//---------------------------------------
		FrameLayout searchButtonArea = new FrameLayout(getActivity());
		FrameLayout.LayoutParams searchButtonLayout = new FrameLayout.LayoutParams(
				(int) rootActivity.getDensity(),
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		searchButtonArea.setLayoutParams(searchButtonLayout);
		searchLinear.addView(searchButtonArea);

		//ラベルテキスト
		String searchLabelString = getResources().getString(R.string.app_search_label);
		final TextView searchLabelView = new TextView(getActivity());
		searchLabelView.setText(searchLabelString);
		searchLabelView.setTextSize(15.0f);
		searchLabelView.setTypeface(Typeface.DEFAULT_BOLD);
		searchLabelView.setTextColor(Color.rgb(34, 34, 34));
		searchLabelView.setPadding(0, explainPadding, 0, dp1 * 10);
		FrameLayout.LayoutParams layout_searchLabel = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layout_searchLabel.gravity = Gravity.CENTER_HORIZONTAL;
		searchLabelView.setLayoutParams(layout_searchLabel);
		searchButtonArea.addView(searchLabelView);

		//検索入力欄
		this.searchTopOffset = dp1 * 32;

		// Unlike the nav bar images, the input background is scaled whenever getEndX() is not 1,
		// at any API level. Its final pixel size fixes both the background frame and the input
		// field's size.
		Bitmap inputBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "omiseapp/top_input_code.png").getAbsolutePath());

		if (rootActivity.getEndX() != 1) {
			inputBitmap = AppUtils.scaleBitmap(inputBitmap, inputBitmap.getWidth() * rootActivity.getEndX(), inputBitmap.getHeight() * rootActivity.getEndX());
		}

		BitmapDrawable inputDbm = new BitmapDrawable(getResources(), inputBitmap);
		final FrameLayout searchInputBackground = new FrameLayout(getActivity());
		searchInputBackground.setBackground(inputDbm);
		FrameLayout.LayoutParams layout_searchInputBackground = new FrameLayout.LayoutParams(
				inputBitmap.getWidth(),
				inputBitmap.getHeight()
		);
		layout_searchInputBackground.gravity = Gravity.CENTER_HORIZONTAL;
		// The top margin is 20 dp1 plus searchTopOffset (32 dp1), so 52 dp1 in total; with dp1 of
		// 2 that is 104 pixels.
		layout_searchInputBackground.topMargin = dp1 * 20 + this.searchTopOffset;
		layout_searchInputBackground.bottomMargin = dp1 * 20;
		searchInputBackground.setLayoutParams(layout_searchInputBackground);
		//画像付きテキストプレイス
		String searchPlacheholder = getResources().getString(R.string.app_search_placeholder);
		searchInput = new EditText(getActivity());
		searchInput.setBackground(null);
		searchInput.bringToFront();
		searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
		searchInput.setTextSize(14.0f);
		searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		searchInput.setHint(searchPlacheholder);
		searchInput.setEllipsize(TextUtils.TruncateAt.END);
		searchInput.setSingleLine();
		searchInput.setHintTextColor(Color.rgb(198, 198, 198));
		searchInput.setEnabled(true);
		searchInput.setPadding(explainPadding, 0, 0, 0);
		searchInput.setMaxLines(1);
		// The LengthFilter stops input at 15 characters, including pasted text.
		final int maxLength = 15;
		InputFilter[] inputFilterArray = new InputFilter[1];
		inputFilterArray[0] = new InputFilter.LengthFilter(maxLength);
		searchInput.setFilters(inputFilterArray);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				// While the field is empty, the hint is shown at size 14 in light grey. Once it
				// has text, the size switches to 20 with dark text, so the look follows every
				// edit.
				String editTextString = searchInput.getText().toString();
				if ((editTextString == null) || editTextString.equals("")) {
					searchInput.setTextSize(14.0f);
					searchInput.setHintTextColor(Color.rgb(198, 198, 198));
				} else {
					searchInput.setTextSize(20.0f);
					searchInput.setTextColor(Color.rgb(34, 34, 34));
				}
			}
		});
		// The field is 80 dp1 narrower than the background image and starts at its left edge,
		// leaving the right part of the image uncovered. For example, a 600-pixel image with dp1
		// of 2 gives a 440-pixel field.
		FrameLayout.LayoutParams layout_searchInput = new FrameLayout.LayoutParams(
				inputBitmap.getWidth() - (dp1 * 80),
				inputBitmap.getHeight()
		);


		searchInput.setLayoutParams(layout_searchInput);

		// Taps on the background frame, not on the EditText, submit the search. Blank or
		// whitespace-only text shows the error dialog. Otherwise, if no search has started, it
		// shows loading and sends "search_app_omise" with SEARCH_WORD set to the untrimmed text.
		searchInputBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//ここで送信
				if (searchInput.getText().toString().trim() == null || searchInput.getText().toString().trim().equals("")) {
					String errorString = getResources().getString(R.string.app_search_no_input);
					showErrorDialog(errorString);
				} else {
					if (!searchStarted) {
						rootActivity.showLoading(true);
						Bundle b = new Bundle();
						b.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
						callback.onMessage(tag, "search_app_omise", b);
						searchStarted = true;
					}
				}
			}
		});

		searchInputBackground.addView(searchInput);

		searchButtonArea.addView(searchInputBackground);

		//---------------------------------------
		//All,GPSボタンエリア作成
		//---------------------------------------
		final LinearLayout searchGPSButtonArea = new LinearLayout(getActivity());
		searchGPSButtonArea.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams layout_searchGPSLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		searchGPSButtonArea.setLayoutParams(layout_searchGPSLayout);
		searchLinear.addView(searchGPSButtonArea);

		//ジャンル
		Bitmap searchGenreBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/top_searchbtn_genre.png").getAbsolutePath());

		// The genre, all-shops and my-list images are read from getUrlCommon() rather than
		// getUrlCommonCommon(). They are scaled whenever getEndX() is not 1, regardless of API
		// level.
		Bitmap fitGenreBitmap = null;
		fitGenreBitmap = (rootActivity.getEndX() != 1) ? AppUtils.scaleBitmap(searchGenreBitmap, searchGenreBitmap.getWidth() * rootActivity.getEndX(), searchGenreBitmap.getHeight() * rootActivity.getEndX()) : searchGenreBitmap;
		ImageView searchGenreButtonImage = new ImageView(getActivity());
		searchGenreButtonImage.setImageBitmap(fitGenreBitmap);
		FrameLayout.LayoutParams layout_searchGenreButtonImage = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		searchGenreButtonImage.setLayoutParams(layout_searchGenreButtonImage);
		searchGenreButtonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Opens AppSelectDialogFragment with TYPE_SEARCH set to "searchList" and marks the
				// search as started, so a second tap cannot open another dialog.
				if (!searchStarted) {

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

					Bundle bundle = new Bundle();
					bundle.putString("TYPE_SEARCH", "searchList");

					searchListDialog = AppSelectDialogFragment.newInstance();
					searchListDialog.setArguments(bundle);

					searchListDialog.show(ft, "Tag");
					searchStarted = true;
				}
			}
		});
		searchGPSButtonArea.addView(searchGenreButtonImage);

		//GPS
		Bitmap searchGPSBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/top_searchbtn_gps.png").getAbsolutePath());

		Bitmap fitGPSBitmap = null;
		fitGPSBitmap = (rootActivity.getEndX() != 1) ? AppUtils.scaleBitmap(searchGPSBitmap, searchGPSBitmap.getWidth() * rootActivity.getEndX(), searchGPSBitmap.getHeight() * rootActivity.getEndX()) : searchGPSBitmap;

		ImageView searchGPSButtonImage = new ImageView(getActivity());
		searchGPSButtonImage.setImageBitmap(fitGPSBitmap);
		FrameLayout.LayoutParams layout_searchGPSButtonImage = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		searchGPSButtonImage.setLayoutParams(layout_searchGPSButtonImage);

		searchGPSButtonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends "search_all_app_omise" and shows loading on every tap; searchStarted does
				// not guard this path.
				callback.onMessage(tag, "search_all_app_omise", null);
				rootActivity.showLoading(true);
			}
		});
		searchGPSButtonArea.addView(searchGPSButtonImage);

		// The column is added before the my-list layer, so the bottom-aligned my-list button is
		// drawn over it within the same frame.
		searchFrame.addView(searchLinear);

		//---------------------------------------
		//MyList押下時　エリア作成
		//---------------------------------------
		LinearLayout linear_searchMylist = new LinearLayout(getActivity());
		FrameLayout.LayoutParams layout_searchMylist = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layout_searchMylist.gravity = Gravity.BOTTOM;
		linear_searchMylist.setLayoutParams(layout_searchMylist);

		Bitmap mylist = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/top_btn_mylist.png").getAbsolutePath());
		Bitmap fitMylist = null;
		fitMylist = (rootActivity.getEndX() != 1) ? AppUtils.scaleBitmap(mylist, mylist.getWidth() * rootActivity.getEndX(), mylist.getHeight() * rootActivity.getEndX()) : mylist;

		ImageView buttonMylist = new ImageView(getActivity());
		buttonMylist.setImageBitmap(fitMylist);

		buttonMylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Marks the root activity for reload before logging the "move_my_list_shop" event
				// through the callback.
				rootActivity.isReloaded = true;
				callback.onLog(tag, "move_my_list_shop", null);
			}
		});

		linear_searchMylist.addView(buttonMylist);

		searchFrame.addView(linear_searchMylist);
	}

	/**
	 * A null bitmap is ignored. Otherwise the image is fitted into a square with sides of 0.44
	 * times getDensity(), keeping its aspect ratio. For example, 1080 gives 475, and a 950x475
	 * bitmap scales by min(0.5, 1.0) = 0.5 to about 475x237.
	 */
	@Override
	public void onResult(Bitmap bitmap, String tag) {

		//スケール計算
		if (bitmap != null) {

			int displayWidth = (int) (rootActivity.getDensity() * 0.44);
			float scale = Math.min((float) displayWidth / (float) bitmap.getWidth(), (float) displayWidth / (float) bitmap.getHeight());

			//画像イメージ作成
			Bitmap fitBitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			topImageView.setImageBitmap(fitBitmap);
		}
	}

	/**
	 * Shows a modal error with a single close button. setCancelable(false) is applied to the
	 * dialog returned by show(), so back presses and outside taps do not dismiss it.
	 */
	public void showErrorDialog(String message) {

		String title = getResources().getString(R.string.error_title);
		String button = getResources().getString(R.string.dialog_button_close);

		new android.app.AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show()
				.setCancelable(false);
	}

	//===========================================================
	//Activity ライフサイクル
	//===========================================================
	//オブジェト初期化とリソース割り当て
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This tag is the sender name passed in every onMessage and onLog call from this screen.
		this.tag = "AppSearchOmiseFragment";
		//画面に必要なオブジェクト作成

		rootActivity = (RootActivityImpl) this.getActivity();
		// Caches the root activity and display metrics that buildLayout depends on; the fragment
		// must be attached to a RootActivityImpl here.
		displayMetrics = getActivity().getResources().getDisplayMetrics();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//構造定義を実行

		if (container == null) {
			// Without a container there is nothing to attach to, so no view is built.
			return null;
		}
		//すでにビューが別 Activity 等に接続されている可能性
		//その場合そのビューを切り離しておく。

		//すでにviewが設定されている場合はそれを返す。
		if (rootView != null) {
			// A cached root may still belong to an old parent; it is detached first so the caller
			// can attach it again without an existing-parent error.
			ViewGroup p = (ViewGroup) rootView.getParent();
			if (p != null) {
				p.removeView(rootView);
			}
			return rootView;
		}

		//行う処理
		if (savedInstanceState == null) {
			//XMLをPull 型でパースし View を作成
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_search_app_omise, null);
			//アプリ背景色を設定する
			rootView.setBackgroundColor(Color.rgb(242, 240, 235));

			// When savedInstanceState is non-null and no root is cached, nothing is inflated and
			// null is returned. Otherwise the loader and its listener are set before the build
			// thread starts, so the top image request has somewhere to report.
			imageLoader = new PalletImageManager(getActivity());
			imageLoader.setListener(AppSearchOmiseFragment.this);
			new Thread(AppSearchOmiseFragment.this).start();


		}

		return rootView;
	}

	@Override
	public void onDestroy() {

		if (rootView != null) {
			rootView = null;
		}
		// Autoplay is switched off here and back on in onResume.
		rootActivity.isAutoPlay = false;

		super.onDestroy();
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
	public void onResume() {
		super.onResume();

		String PREF_KEY_NAME = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
		SharedPreferences prefs = getActivity().getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);

		// Clearing the flag lets the search and genre buttons work again after returning from a
		// result page or dialog.
		searchStarted = false;
		if (rootActivity != null) {
			rootActivity.backgrounded = false;
			rootActivity.clearPending();
			rootActivity.callAttempts = 0;

			// ==============================
			// Header Navigation
			// ==============================
			rootActivity.setHeaderVisible(false);

			//ヘッダー画像変更

			if( rootActivity!=null&& rootActivity.navigationFragment!=null) {
				rootActivity.navigationFragment.setLeftIcon(3);
				rootActivity.navigationFragment.setRightIcon(4);
			}

			rootActivity.isAutoPlay = true;


			if (rootActivity.footerFragment != null) {
				rootActivity.setFooterVisible(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//レイアウト更新
	@Override
	public void run() {

		try {
			// The build is posted to the main looper because run() may execute on a worker thread.
			// Loading is hidden only after buildLayout finishes.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					buildLayout();

					rootActivity.showLoading(false);
				}
			});
		} catch (Exception e){

		}

	}

}
