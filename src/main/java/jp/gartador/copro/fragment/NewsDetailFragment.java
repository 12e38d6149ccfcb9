/*
 * Shows the detail page of one news item and builds it in code. onCreate finds the item by its
 * MENU_ID and CATEGORY_ID arguments in the activity's cookieHelper. onCreateView inflates the
 * layout, sets the background, creates the image loader and then calls buildLayout. buildLayout
 * assembles the card and requests the detail image, which arrives through onResult, where it is
 * scaled to fit the reserved area. Taps on web links in the text go to the callback as a
 * "move_web" log. Taps on a phone row's call icon go to activity.showCallConfirm.
 */
package jp.gartador.copro.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.config.ShopMenu;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class NewsDetailFragment extends AbstractCommonFragment implements LinkTouchMovementMethod.OnUrlClickListener, PalletImageManager.ResultListener {

	RootActivityImpl activity;
	Resources resources;

	RelativeLayout rootView;
	ImageView imageView;
	/**
	 * Set in buildLayout to 200dp in pixels, and read again by onResult to bound the scaled image
	 * height, so buildLayout must run before any image result is handled.
	 */
	int imageMaxHeight;

	PalletImageManager imageLoader;

	/**
	 * Stays null unless onCreate finds an item whose id equals menuId; buildLayout reads it
	 * without a check, so the arguments must point at an existing item.
	 */
	ShopMenu.MenuItem2 newsItem = null;
	Date startDate = null;
	Date endDate = null;

	/**
	 * Both come from the fragment arguments, and -1 in either one means no lookup is done.
	 */
	int menuId;
	int categoryId;

	/**
	 * Adds one vertical card to news_detail_frame. In order it holds the title, a divider, the
	 * image placeholder, a dotted line, the body text, the optional contact text and the optional
	 * phone list.
	 */
	private void buildLayout(){

		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		FrameLayout pageFrame = (FrameLayout)scrollView.findViewById(R.id.news_detail_frame);

		//余白調整のために係数
		float adjustFlg = activity.getEndX() * activity.getEndY();

		// The background resource set right after replaces the white colour, so the frame_border
		// drawable is what shows.
		LinearLayout frameLayout = new LinearLayout(this.getActivity());
		frameLayout.setBackgroundColor(Color.WHITE);
		frameLayout.setBackgroundResource(R.drawable.frame_border);
		frameLayout.setOrientation(LinearLayout.VERTICAL);

		// applyDimension turns dp into pixels using the display density; for example, 15dp on a
		// 2.0 density screen gives 30 px.
		int padding5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getActivity().getResources().getDisplayMetrics());
		// imageViewの最大高さ
		imageMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.getActivity().getResources().getDisplayMetrics());
		int padding15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getActivity().getResources().getDisplayMetrics());

		// Base body size scaled by getEndX and truncated by the int cast, e.g. endX 1.5 gives 18
		// and endX 1.1 gives 13.
		int textSize = (int) (12 * activity.getEndX());

		// -- タイトル
		TextView titleTextView = new TextView(this.getActivity());
		titleTextView.setTextSize((int) (17 * activity.getEndX()));
		titleTextView.setTypeface(null, Typeface.BOLD);
		titleTextView.setTextColor(Color.rgb(68, 68, 68));
        titleTextView.setText(newsItem.getDetailTitle());
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textLp.setMargins(padding15dp, padding15dp, padding15dp, 0);
        titleTextView.setLayoutParams(textLp);
        frameLayout.addView(titleTextView);

        // The divider comes from a local file under getUrlCommonCommon, so that file has to exist
        // before the layout is built.
        Bitmap scaledLightBar = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
        // Scaling runs only for a factor other than 1; the target height is the bitmap height
        // times endX, e.g. a 2 px line with endX 1.5 becomes 3.0.
        if(activity.getEndX() != 1.0f){
        	//その場合はスケーリング
        	scaledLightBar = AppUtils.scaleBitmap(scaledLightBar, activity.getDensity(), (float)(scaledLightBar.getHeight() * activity.getEndX()));
        }

        // 区切り線のイメージ
		ImageView yellowBar = new ImageView(this.getActivity());
		yellowBar.setImageBitmap(scaledLightBar);
		yellowBar.setScaleType(ScaleType.FIT_CENTER);

		// The row is fixed at 1 px high whatever the bitmap size; margins use adjustFlg, e.g. endX
		// = endY = 1.2 gives 1.44 and a 14 px margin.
		LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        barLp.topMargin = (int)(10 * adjustFlg);
        barLp.bottomMargin = (int)(10 * adjustFlg);
        yellowBar.setLayoutParams(barLp);
		frameLayout.addView(yellowBar);

        // 画像
		imageView = new ImageView(this.getActivity());
		imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.rgb(220, 217, 212));
        activity.getEndX();

        // loadImage
        if(newsItem.getDetailImageId() > 0){
        	// A request is made only for a positive image id; the same id string serves as the
        	// "id=" query and as the second argument, and the bitmap is delivered to onResult.
        	String argId = String.valueOf(newsItem.getDetailImageId());
        	imageLoader.loadImage(getActivity(), "id=" + argId, argId);
        }

		// The placeholder height is fixed at imageMaxHeight, so the space is kept with its grey
		// background before any bitmap arrives.
		LinearLayout.LayoutParams imageViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageMaxHeight);
		imageViewLp.gravity = Gravity.CENTER_HORIZONTAL;
		imageViewLp.setMargins(padding15dp, padding15dp, padding15dp, padding15dp);
		imageView.setLayoutParams(imageViewLp);
		frameLayout.addView(imageView);

        // 細線のイメージ
        Bitmap bitmapDottedLight = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            //その場合はスケーリング
            bitmapDottedLight = AppUtils.scaleBitmap(bitmapDottedLight, activity.getDensity(), (float)(bitmapDottedLight.getHeight() * activity.getEndX()));
        }

		ImageView dottedLightBar = new ImageView(this.getActivity());
		dottedLightBar.setImageBitmap(bitmapDottedLight);
		dottedLightBar.setScaleType(ScaleType.FIT_CENTER);
		// Unlike the 1 px divider, this row takes the height of the bitmap after scaling.
		LinearLayout.LayoutParams dottedLightBarLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bitmapDottedLight.getHeight());
        dottedLightBarLp.topMargin = (int)(10 * adjustFlg);
        dottedLightBarLp.bottomMargin = (int)(5 * adjustFlg);

        dottedLightBar.setLayoutParams(dottedLightBarLp);
 		frameLayout.addView(dottedLightBar);

 		// -- 内容
		TextView contentTextView = new TextView(this.getActivity());
		contentTextView.setTextSize(textSize);
		contentTextView.setMaxLines(Integer.MAX_VALUE);
		contentTextView.setEllipsize(null);
		// Adds 1.3 px and multiplies by 1.3 for each line gap.
		contentTextView.setLineSpacing(1.3f, 1.3f);
		contentTextView.setTextColor(Color.rgb(91, 91, 91));
		// Web URLs in the text become link spans, and the LinkTouchMovementMethod set below routes
		// taps on them to onUrlClick.
		contentTextView.setAutoLinkMask(Linkify.WEB_URLS);

        // The sub-comment and the content are separated by one blank line.
        contentTextView.setText(newsItem.getDetailSubComment() + "\n\n" + newsItem.getDetailContent());
		LinearLayout.LayoutParams dttLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dttLp.setMargins(padding15dp, padding15dp / 2, padding15dp, 0);
		contentTextView.setLayoutParams(dttLp);
		frameLayout.addView(contentTextView);

		LinkTouchMovementMethod dttLinkMethod =
				(LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
		dttLinkMethod.setOnUrlClickListener(this);
		contentTextView.setMovementMethod(dttLinkMethod);

		// 問い合わせ先
		TextView targetTextView = new TextView(this.getActivity());
		targetTextView.setTextSize(textSize);
		targetTextView.setMaxLines(Integer.MAX_VALUE);
		targetTextView.setEllipsize(null);
		targetTextView.setLineSpacing(1.3f, 1.3f);
		targetTextView.setTextColor(Color.rgb(91, 91, 91));
		targetTextView.setAutoLinkMask(Linkify.WEB_URLS);

		// Joins the contact name and URL: both give "name\nurl", only one gives that one alone,
		// and neither leaves the string empty, so the view is not added.
		String tmpTarget = "";
        if (!newsItem.getTarget().equals("")) {
        	tmpTarget = newsItem.getTarget();
        }
        if ((!newsItem.getTargetUrl().equals("")) && (!newsItem.getTarget().equals(""))) {
        	tmpTarget = tmpTarget + "\n" + newsItem.getTargetUrl();
        }else if((!newsItem.getTargetUrl().equals("")) && newsItem.getTarget().equals("")){
        	tmpTarget = tmpTarget + newsItem.getTargetUrl();
        }

        if(!tmpTarget.equals("")){
        	targetTextView.setText(tmpTarget);
			LinearLayout.LayoutParams targetLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			targetLp.setMargins(padding15dp, padding15dp * 2, padding15dp, padding15dp * 2);
			targetTextView.setLayoutParams(targetLp);
			frameLayout.addView(targetTextView);
        }

		LinkTouchMovementMethod targetLinkMethod =
				(LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
		targetLinkMethod.setOnUrlClickListener(this);
		targetTextView.setMovementMethod(targetLinkMethod);

		LinearLayout telLinLayout = new LinearLayout(this.getActivity());
		telLinLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams telLayoutPram = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins and widths in the phone list are fractions of activity.getDensity(); with a
		// value of 1000, each row is 930 px wide and the call icon sits 770 px from the left.
		telLayoutPram.leftMargin = (int)(0.011 * activity.getDensity());
		telLayoutPram.topMargin = (int)(0.01 * activity.getDensity());
		telLinLayout.setLayoutParams(telLayoutPram);

		String[] phoneNumbers;
		String[] shopNamesList;
		// The phone list appears only when the app config enables it. Numbers and shop names are
		// comma-separated lists paired by index.
		if (activity.appConfig.isMenuPhoneFlag()) {
			phoneNumbers = newsItem.getPhoneNumbers().split(",");
			shopNamesList = newsItem.getShopNames().split(",");

			// Splitting an empty string gives a single empty element, so this check skips the
			// whole list when no number is set.
			if (phoneNumbers.length > 0 && !phoneNumbers[0].equals("") && !phoneNumbers[0].isEmpty()) {

				for (int i = 0; i < phoneNumbers.length; i++) {
					// A final copy is needed because the click listener below captures it.
					final String onePhoneNumber = phoneNumbers[i];

					FrameLayout frameLinLayout = new FrameLayout(this.getActivity());
					FrameLayout.LayoutParams frameLinLayoutPram = new FrameLayout.LayoutParams((int) (0.93 * activity.getDensity()), FrameLayout.LayoutParams.WRAP_CONTENT);
					frameLinLayout.setLayoutParams(frameLinLayoutPram);

					ImageView yellowLineView = new ImageView(this.getActivity());
					// Reuses the scaled divider bitmap, stretched with FIT_XY, as each row's
					// background line.
					yellowLineView.setImageBitmap(scaledLightBar);
					yellowLineView.setScaleType(ScaleType.FIT_XY);
					FrameLayout.LayoutParams darkyLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					yellowLineView.setLayoutParams(darkyLp);
					frameLinLayout.addView(yellowLineView);

					TextView phonelistTextView = new TextView(this.getActivity());
					// Rows are numbered from 1, so they read "1.", "2." and so on.
					phonelistTextView.setText(((i + 1) + "."));
					phonelistTextView.setTextSize(textSize);
					FrameLayout.LayoutParams darkyTextViewLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					darkyTextViewLp.gravity = Gravity.TOP;
					darkyTextViewLp.leftMargin = (int) (0.03 * activity.getDensity());
					darkyTextViewLp.topMargin = (int) (0.02 * activity.getDensity());
					phonelistTextView.setLayoutParams(darkyTextViewLp);
					frameLinLayout.addView(phonelistTextView);

					TextView phonetTextView = new TextView(this.getActivity());
					phonetTextView.setText(onePhoneNumber);
					phonetTextView.setTextSize(textSize);
					phonetTextView.setTypeface(null, Typeface.BOLD);
					phonetTextView.setTextColor(Color.rgb(64, 64, 64));

					FrameLayout.LayoutParams phoneTextViewLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					phoneTextViewLp.gravity = Gravity.TOP;
					phoneTextViewLp.leftMargin = (int) (0.1 * activity.getDensity());
					phoneTextViewLp.topMargin = (int) (0.02 * activity.getDensity());
					phonetTextView.setLayoutParams(phoneTextViewLp);
					frameLinLayout.addView(phonetTextView);

					Bitmap menu_detail_call_pic = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getActivity()).getUrlCommonCommon() + "menu/menu-detail_call.png").getAbsolutePath());
					if (activity.getEndX() != 1.0f) {
						// The call icon is scaled in both dimensions by endX, e.g. 40x40 with endX
						// 1.5 becomes 60x60.
						menu_detail_call_pic = AppUtils.scaleBitmap(menu_detail_call_pic, menu_detail_call_pic.getWidth() * activity.getEndX(), menu_detail_call_pic.getHeight() * activity.getEndX());
					}

					ImageView telImage = new ImageView(this.getActivity());
					telImage.setImageBitmap(menu_detail_call_pic);
					FrameLayout.LayoutParams telImgViewPram = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					telImage.setLayoutParams(telImgViewPram);

					telImgViewPram.gravity = Gravity.CENTER_VERTICAL;
					telImgViewPram.leftMargin = (int) (0.77 * activity.getDensity());
					telImage.setLayoutParams(telImgViewPram);
					frameLinLayout.addView(telImage);
					// 通話ボタン
					telImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes only this row's number; the confirmation and dialing are left
							// to the activity.
							activity.showCallConfirm(onePhoneNumber);
						}
					});

					TextView shopNameTextView = new TextView(this.getActivity());
					// When there are fewer names than numbers, the extra rows get an empty name,
					// e.g. "111,222" with "A" leaves row 2 blank.
					shopNameTextView.setText(i < shopNamesList.length ? shopNamesList[i] : "");
					shopNameTextView.setTextSize(textSize);

					FrameLayout.LayoutParams shopNameTextViewLp = new FrameLayout.LayoutParams((int) (0.67 * activity.getDensity()), LayoutParams.WRAP_CONTENT);
					shopNameTextViewLp.gravity = Gravity.TOP;
					shopNameTextViewLp.topMargin = (int) (0.08 * activity.getDensity());
					shopNameTextViewLp.leftMargin = (int) (0.1 * activity.getDensity());
					shopNameTextViewLp.bottomMargin = (int) (0.01 * activity.getDensity());
					shopNameTextView.setLayoutParams(shopNameTextViewLp);
					frameLinLayout.addView(shopNameTextView);

					telLinLayout.addView(frameLinLayout);
				}
			}
		}
        frameLayout.addView(telLinLayout);
        frameLayout.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 10));
		// The card is 95% of getDensity wide, centred, with a top margin of 23 times adjustFlg and
		// 5dp side margins.
		FrameLayout.LayoutParams newLayoutParam = new FrameLayout.LayoutParams((int)(0.95 * activity.getDensity()),
				LayoutParams.WRAP_CONTENT);
		newLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		newLayoutParam.topMargin = (int)(23 * adjustFlg);
		newLayoutParam.rightMargin = newLayoutParam.leftMargin = padding5dp;
		frameLayout.setLayoutParams(newLayoutParam);

        pageFrame.addView(frameLayout);
	}

	/**
	 * Handles the loader's result for the detail image request.
	 */
	@Override
	public void onResult(Bitmap loadedImage, String loadedUrl) {
		// A "maintenance" result is passed to the callback, and no image is set.
		if (loadedUrl.equals("maintenance")) {
			callback.onMessage(tag, "maintenance", null);
			return;
		}
		Bitmap bitmap = loadedImage;

		//bitmapが取れないときはそのままreturn
		if(bitmap == null){
			return;
		}

		//イメージの縮小率確認
		float zRatio = 0.0f;
		// Fits the image inside a box 86% of getDensity wide and imageMaxHeight tall while keeping
		// its aspect ratio.
		int imageW = bitmap.getWidth();
		int imageH = bitmap.getHeight();
		int imageWMax = (int)(0.86 * activity.getDensity());
		//縮小幅を決定
		zRatio = Math.min((float)imageWMax / (float)imageW, (float)imageMaxHeight / (float)imageH);
		// Takes the smaller of the two ratios, e.g. a box of 860x400 and an image of 1000x500 give
		// min(0.86, 0.8) = 0.8, so 800x400. Small images are enlarged as well: 100x100 gives ratio
		// 4 and becomes 400x400.
		if(zRatio != 0){
			bitmap = AppUtils.scaleBitmap(bitmap, zRatio * imageW, zRatio * imageH);
		}

		// onDestroy sets imageView to null, so a result that arrives after that is dropped.
		if(imageView != null){
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Does not open the link itself. It passes the URL to the callback as a "move_web" log with
	 * MOVE_URL and ACCESS "1".
	 */
	@Override
	public void onUrlClick(TextView v, Uri uri) {
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", uri.toString());
		bundle.putString("ACCESS", "1");
		callback.onLog(tag, "move_web", bundle);
	}

	/**
	 * Resolves newsItem before any view exists, so getArguments must not be null and the activity
	 * must be a RootActivityImpl.
	 */
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		tag = "MenuDetailFragment";
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		activity.navigationFragment.setLeftIcon(1);

		//setup data
		Bundle args = getArguments();

		menuId = args.getInt("MENU_ID");
		categoryId = args.getInt("CATEGORY_ID");

		ArrayList<ShopMenu.MenuItem2> categoryItems = null;
        if (categoryId !=-1) {
            // A category is read only when its index is below the number of root ids.
            if(categoryId < activity.cookieHelper.getRootIds().size()){
                categoryItems = activity.cookieHelper.getMenus(categoryId);
            }
		}

        // Does a linear search and keeps the first item with a matching id.
        if (menuId !=-1 && categoryItems != null) {
					for(ShopMenu.MenuItem2 m : categoryItems){
						if((m.getId() == menuId)){
							newsItem = m;
							break;
						}
					}
				}
	}

	/**
	 * Builds the view once and returns it.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		// With a saved state, the rootView held by this instance is returned without being
		// rebuilt.
		if(savedInstanceState != null){
			return rootView;
		}

		rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);

		//背景
		Bitmap bg_pic = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
		BitmapDrawable background = new BitmapDrawable(resources, bg_pic);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT<16){
        	rootView.setBackgroundDrawable(background);
        }else{
        	rootView.setBackground(background);
        }

        //loader準備
        imageLoader = new PalletImageManager(this.getActivity());
        // The loader and its listener must be ready before buildLayout, because buildLayout starts
        // the image request.
        imageLoader.setListener(this);

        //レイアウト作成
        buildLayout();
		return rootView;
	}

	/**
	 * Drops view references so that a late image result or the old hierarchy is not kept alive.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroy(){

		if(imageView != null){
			if(android.os.Build.VERSION.SDK_INT<16){
	        	imageView.setBackgroundDrawable(null);
	        }else{
	        	imageView.setBackground(null);
	        }
			imageView = null;
		}

		// Removes the child views, then drops the root itself.
		if(rootView != null){
			//childrenViewをいったん全部削除
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	/**
	 * Each time the page resumes, it sets callAttempts to 5, clears the activity's pending state,
	 * sets the navigation icons and listeners, and hides the footer.
	 */
	@Override
	public void onResume(){
		super.onResume();
		activity.callAttempts = 5;
		if (activity == null) {return;}
		activity.clearPending();
		if(activity.navigationFragment != null){
	        activity.navigationFragment.setLeftIcon(1);
	        activity.navigationFragment.setLeftClickListener(1);
			activity.navigationFragment.setRightIcon(2);
			activity.navigationFragment.setRightClickListener(2);
		}
		// The footer is hidden only when a footer fragment exists.
		if (activity.footerFragment != null) {
			activity.setFooterVisible(false);
		}
	}

}
