/*
 * Shows the detail page for one news item. onCreate reads the id and category from the arguments,
 * clears the stored news id, reports the item as opened when it is unread, requests its JSON and
 * looks the item up in the downloaded list (the favorites list when the category is 2).
 * onCreateView inflates the layout, sets the wood background, sends the read notice and calls
 * populateView only when the item was found. populateView builds a bordered vertical card holding
 * the title, a locale-ordered date, an image pager, page dots, the HTML body and a target/URL
 * block. Taps on the pager move it between the card and a full-size overlay frame, and link taps
 * go to onUrlClick.
 */
package jp.gartador.copro.fragment;

import android.content.Intent;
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
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.common.method.PageControl;
import jp.gartador.copro.common.method.SlideImageAdapter;
import jp.gartador.copro.common.method.SwipeControlViewPager;
import jp.gartador.copro.config.ShopNews;
import jp.gartador.copro.prefs.AppPreferences;

public class NewsDetailFragment2 extends AbstractCommonFragment
    implements LinkTouchMovementMethod.OnUrlClickListener,PageControl.OnPageSelectedListener {

  /**
   * Host activity, assigned only inside the fresh-creation branch of onCreate; onCreateView,
   * populateView, the gesture handlers and onResume all read it.
   */
  RootActivityImpl activity;
  Resources resources;

  RelativeLayout rootLayout; // ルートレイアウト
  SwipeControlViewPager pager =null;
  /**
   * Created only when the item has two or more images, so it stays null otherwise and the gesture
   * handlers check it before use.
   */
  PageControl pageControl = null;
  ImageView backgroundView; // 背景画像
  LinearLayout contentLayout;
  /**
   * Overlay frame from the inflated layout that holds the pager in enlarged mode; its visibility
   * is the only record of which mode is active.
   */
  FrameLayout imageFrame;
  Handler handler = new Handler();

  /**
   * Stays null when the id is -1 or no list entry matches it, in which case onCreateView skips
   * populateView and the page shows only the background.
   */
  ShopNews.NewsItem newsItem = null;
  /**
   * 200dp in pixels, set in populateView and reused by onDoubleTap so the pager gets the same
   * height when it returns to the card.
   */
  int imageHeight = 0;

  /**
   * Filled from the arguments here but overwritten in populateView with the date built from the
   * item's reserve year, month and day.
   */
  String newsDate;

  int newsId;
  /**
   * Defaults to 1 when the argument is absent; only the value 2 switches the lookup to the
   * favorites list.
   */
  int category;

  // フラグメントが生成される
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.tag = "NewsDetailFragment";

    // Everything below runs only on a fresh creation, so after a state restore activity, resources
    // and newsItem keep their default values.
    if (savedInstanceState == null) {

      Bundle args = getArguments();

      newsDate = args.getString("NEWS_DATE");

      newsId = args.getInt("NEWS_ID");
      category = 1;
      if (args.containsKey("NEWS_CATEGORY")) {
        category = args.getInt("NEWS_CATEGORY");
      }
      activity = (RootActivityImpl) getActivity();

      resources = getActivity().getResources();

      // Passes null as the stored news id for this app id, clearing whatever id was saved before
      // this page opened.
      AppPreferences.getInstance(this.getContext()).setNewsId(activity.appId, null);
      // The "open_news" message carries the original arguments and is sent only while the user
      // info still lists this id as unread.
      if (RootActivityImpl.userInfo.hasUnreadNews(newsId)) {
        callback.onMessage(tag, "open_news", args);
      }

      // An id of -1 skips both the server request and the list lookup.
      if (newsId != -1) {
        activity.sendJsonRequest("news", String.valueOf(newsId));
        ArrayList<ShopNews.NewsItem> newslist = RootActivityImpl.assetDownloader.getNews();
        // お気に入りの場合
        if(category == 2) {
          newslist =  RootActivityImpl.assetDownloader.getFavoriteNews();
        }

        // Linear search that keeps the first item whose id matches; with no match newsItem remains
        // null.
        for (ShopNews.NewsItem item: newslist) {
          if (item.getId() != newsId) {
            continue;
          }
          newsItem = item;
          break;
        }
      }
    }
  }

  // ビューを生成
  @Override
  public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle savedInstanceState) {
    // With saved state the view is not rebuilt and the current rootLayout field is returned as it
    // is.
    if (savedInstanceState == null) {
      rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);

      // The background is decoded from the downloaded common asset folder rather than from app
      // resources.
      Bitmap drawable =
          BitmapFactory.decodeFile(
              new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"/common/bg_wood.png").getAbsolutePath());
      BitmapDrawable bd = new BitmapDrawable(resources, drawable);
      rootLayout.setBackground(bd);

      //既読の通知を行う
      notifyNewsRead();

      if (newsItem != null) {
        populateView();
      }
    }

    return rootLayout;
  }


  /**
   * On a page change the adapter is asked to release its images, then the dot for the pager's
   * current item is highlighted.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      ((SlideImageAdapter)pager.getAdapter()).releaseImages();
      pageControl.setSelectedControl(pager.getCurrentItem());
    }
    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {

    }
    @Override
    public void onPageScrollStateChanged(int state) {
      // All three scroll states are matched but none takes any action.
      switch (state) {
        case ViewPager.SCROLL_STATE_DRAGGING:
          break;
        case ViewPager.SCROLL_STATE_SETTLING:
          break;
        case ViewPager.SCROLL_STATE_IDLE:
          break;
      }
    }
  };

  /**
   * コンテンツを表示する
   */
  private void populateView() {
    ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
    FrameLayout sublayout = (FrameLayout) scrollView.findViewById(R.id.news_detail_frame);
    imageFrame = (FrameLayout) rootLayout.findViewById(R.id.news_image_frame);

    LinearLayout.LayoutParams lparams;

    // Product of the activity's two scale factors, used below as a multiplier for pixel margins;
    // with both factors at 1.0 the title line gets a 10px top margin and the card a 23px top
    // margin.
    float dispWidth = activity.getEndY() * activity.getEndX();

    contentLayout = new LinearLayout(getActivity());
    contentLayout.setBackgroundColor(Color.WHITE);
    contentLayout.setBackgroundResource(R.drawable.frame_border);
    contentLayout.setOrientation(LinearLayout.VERTICAL);

    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
    // 画像サイズを設定
    imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
    // 画像部分の左右の余白
    int imageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
    // 本文フォントサイズ
    int textSize = (int) (12.0f * activity.getEndX());

    TextView title = new TextView(getActivity());
    TextView body = new TextView(getActivity());
    TextView url = new TextView(getActivity());

    //お知らせタイトル
    // 文字サイズを設定
    int titleSize = (int) (17.0f * activity.getEndX());
    // The int is widened to float and applied in the TextView's default sp unit.
    title.setTextSize(titleSize);
    title.setTypeface(null, Typeface.BOLD);
    title.setTextColor(Color.rgb(68, 68, 68));// #444444
    title.setText(newsItem.getTitle());

    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lparams.setMargins(imageMargin, imageMargin, imageMargin, 0);
    title.setLayoutParams(lparams);
    contentLayout.addView(title);

    //日付
    TextView dateText = new TextView(this.getActivity());
    // 文字サイズを設定
    int dateSize = (int) ( 12.0f * activity.getEndX());
    dateText.setTextSize(dateSize);
    dateText.setTypeface(null, Typeface.BOLD);
    dateText.setEllipsize(TextUtils.TruncateAt.END);
    dateText.setTextColor(Color.rgb(152, 149, 134));
    // ロケールに応じた順序で年月日を表示
    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
      // 日本語等（"年/月/日")
      newsDate = newsItem.getReserveYear() +"/"+ newsItem.getReserveMonth() +"/"+ newsItem.getReserveDate();
    }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
      // タイ語・ベトナム語用（"日/月/年"）
      newsDate = newsItem.getReserveDate() + "/" +newsItem.getReserveMonth() + "/" + newsItem.getReserveYear();
    }else{
      // その他言語用（"月/日/年"）
      newsDate = newsItem.getReserveMonth() + "/" + newsItem.getReserveDate() + "/" + newsItem.getReserveYear();
    }
    dateText.setText(newsDate);

    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    dateParams.setMargins(imageMargin, imageMargin/3, imageMargin, 0);
    dateText.setLayoutParams(dateParams);

    contentLayout.addView(dateText);

    //タイトル罫線
    Bitmap thinLineBitmap = BitmapFactory.decodeFile(
        new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());

    // The line bitmap is rescaled only when the X factor differs from 1.0, keeping its height
    // proportional to that factor.
    if (activity.getEndX() != 1.0f) {
      float resizeHeight = thinLineBitmap.getHeight() * activity.getEndX();
      thinLineBitmap = AppUtils.scaleBitmap(thinLineBitmap, activity.getDensity(), resizeHeight);
    }

    ImageView titleLine = new ImageView(getActivity());
    titleLine.setImageBitmap(null);
    // The image is set only if the bitmap has not been recycled, so a recycled result leaves the
    // view empty.
    if (!thinLineBitmap.isRecycled()) {
      titleLine.setImageBitmap(thinLineBitmap);
      titleLine.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    // The view is fixed at 1 pixel high whatever height the bitmap has.
    lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    lparams.topMargin = (int)(10.0f * dispWidth);
    titleLine.setLayoutParams(lparams);

    contentLayout.addView(titleLine);

    //イメージ
    pager = new SwipeControlViewPager(getActivity());
    SlideImageAdapter adapter = new SlideImageAdapter(this.getActivity(), SlideImageAdapter.DisplayMode.DETAIL);
    pager.setBackgroundColor(Color.rgb(220, 217, 212)); // #DCD9D4

    // Only ids greater than 0 are added, in slot order, so the adapter holds between 0 and 4 pages
    // with no gaps and pageCounts matches the number added.
    int pageCounts = 0;
    if (newsItem.getImageId() > 0) {
      pageCounts++;
      adapter.addPageId(Integer.valueOf(newsItem.getImageId()));
    }
    if (newsItem.getImageId2() > 0) {
      pageCounts++;
      adapter.addPageId(Integer.valueOf(newsItem.getImageId2()));
    }
    if (newsItem.getImageId3() > 0) {
      pageCounts++;
      adapter.addPageId(Integer.valueOf(newsItem.getImageId3()));
    }
    if (newsItem.getImageId4() > 0) {
      pageCounts++;
      adapter.addPageId(Integer.valueOf(newsItem.getImageId4()));
    }
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(pageChangeListener);
    // The pager is the fourth child of contentLayout (index 3), after title, date and title line;
    // onDoubleTap relies on that index when it puts the pager back.
    contentLayout.addView(pager);


    // 画像の幅を設定
    int imageWidth = (int)(activity.getDensity() * 0.86);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
    imageParams.gravity = Gravity.CENTER_HORIZONTAL;
    imageParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin/2);
    pager.setLayoutParams(imageParams);

    // Tap gestures are attached only when there is at least one image, so an empty pager never
    // switches modes.
    if (pageCounts > 0) {
      pager.initGestureDetector(this.getActivity(), gestureListener);
    }
    // Dots appear only for two or more images, one per page, and sit at index 4 right after the
    // pager.
    if (pageCounts > 1) {
      pageControl = new PageControl(this.getActivity());
      pageControl.setOnPageControlGuidListener(this);
      pageControl.setPageControlColor(Color.LTGRAY);
      pageControl.setPageControlSelectedColor(Color.DKGRAY);

      for (int i = 0; i < pageCounts; i++) {
        pageControl.addDefaultControl();
      }
      LinearLayout.LayoutParams pcParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      pcParams.gravity = Gravity.CENTER_HORIZONTAL;
      pcParams.setMargins(imageMargin, imageMargin/10, imageMargin, imageMargin/4);
      pageControl.setLayoutParams(pcParams);

      contentLayout.addView(pageControl);
    }

    ImageView dotImageView = new ImageView(getActivity());
    Bitmap dotLineBitmap = BitmapFactory.decodeFile(
        new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath());

    // Same conditional rescaling as the title line, applied to the dotted line under the images.
    if (activity.getEndX() != 1.0f) {
      float resizeHeight = dotLineBitmap.getHeight() * activity.getEndX();
      dotLineBitmap = AppUtils.scaleBitmap(dotLineBitmap, activity.getDensity(), resizeHeight);
    }

    //イメージ下罫線
    dotImageView.setImageBitmap(null);
    if (!dotLineBitmap.isRecycled()) {
      dotImageView.setImageBitmap(dotLineBitmap);
    }
    // Height comes from the bitmap after any rescaling, unlike the fixed 1-pixel title line.
    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dotLineBitmap.getHeight());
    dotImageView.setLayoutParams(lparams);
    contentLayout.addView(dotImageView);


    //本文
    float fDetailText =  Float.valueOf(String.valueOf(textSize));
    body.setTextSize(fDetailText);
    body.setMaxLines(Integer.MAX_VALUE);
    body.setEllipsize(null);
    // Adds 1.3 pixels and multiplies by 1.3 for each line's spacing.
    body.setLineSpacing(1.3f, 1.3f);
    body.setTextColor(Color.rgb(91, 91, 91));

    String contentStr = newsItem.getContent();

    body.setText(activity.formatMessageHtml(contentStr));

    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bodyParams.setMargins(imageMargin, imageMargin, imageMargin, 0);
    body.setLayoutParams(bodyParams);


    body.setLinksClickable(true);
    contentLayout.addView(body);

    // The fragment becomes the URL click listener, so taps on links in the body reach onUrlClick.
    LinkTouchMovementMethod linkHandler = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
    linkHandler.setOnUrlClickListener(this);
    body.setMovementMethod (linkHandler);

    //URL
    url.setTextSize(fDetailText);
    url.setMaxLines(Integer.MAX_VALUE);
    url.setEllipsize(null);

    url.setTextColor(Color.rgb(91, 91, 91));
    String text;
    String htmlString = "";
    Spanned html = null;
    // A non-empty target becomes the first line, ending in a newline.
    if (!newsItem.getTarget().equals("")) {
      text = newsItem.getTarget() + "\n";
      htmlString = text;
    }

    // When a URL exists the newline becomes a br tag and an anchor whose text is the URL itself is
    // appended, so target T and URL U produce T, a line break, then a link to U.
    if (!newsItem.getTargetUrl().equals("")) {
      htmlString = htmlString.replace("\n", "<br>");
      text = "<a href=\"" + newsItem.getTargetUrl() + "\">" + newsItem.getTargetUrl() + "</a>";
      htmlString += text;
      html = Html.fromHtml(htmlString);
    }
    // With a target but no URL, html stays null and the plain text is shown with web-address
    // auto-linking instead.
    if (!htmlString.equals("")) {
      if (html != null && html.length() != 0) {
        url.setText(html);
      } else {
        url.setAutoLinkMask(Linkify.WEB_URLS);
        url.setText(htmlString);
      }

      LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      urlParams.setMargins(imageMargin, imageMargin*2, imageMargin, imageMargin*2);
      url.setLayoutParams(urlParams);

      // The URL view is added only when there is a target or URL, although its movement method
      // below is set in every case.
      contentLayout.addView(url);
    }
    LinkTouchMovementMethod
    linkUrlHandler = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance();
    linkUrlHandler.setOnUrlClickListener(this);
    url.setMovementMethod (linkUrlHandler);

    // ボトムの余白を設定
    int bottomMargin = AppUtils.dpToPx(this.getActivity(), 60);
    contentLayout.setPadding(0, 0, 0, bottomMargin);
    // Card width is 95% of the getDensity value, and its bottom margin copies the top margin of 23
    // times dispWidth.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.95), FrameLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    layoutParams.topMargin = (int) (dispWidth * 23);
    layoutParams.leftMargin = margin;
    layoutParams.rightMargin = margin;
    layoutParams.bottomMargin = layoutParams.topMargin;
    contentLayout.setLayoutParams(layoutParams);

    sublayout.addView(contentLayout);

  }

  /**
   * Sends the id in a "news_unread_update" message; when the id is -1 that value is sent as it is.
   */
  public void notifyNewsRead() {
    Bundle bundle = new Bundle();
    bundle.putInt("NEWS_ID", newsId);
    this.callback.onMessage(tag, "news_unread_update", bundle);
  }
//region 画像ページ

  // ページコントロールで選択されたページを表示する（番号は1始まり）
  @Override
  public void onPageSelected3(int index) {
    // Page-control indexes start at 1 and pager items at 0, so index 2 shows item 1.
    pager.setCurrentItem((index - 1));
  }

  @Override
  public void onUrlClick(TextView textView, Uri uri) {
    if (uri.toString().contains("www.youtube")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
      startActivity(intent);
    } else {
      Bundle bundle = new Bundle();
      bundle.putString("MOVE_URL", uri.toString());
      bundle.putString("ACCESS", "1");
      this.callback.onLog(tag, "move_web", bundle);
    }
  }

  /**
   * A single tap moves the pager into the overlay frame and a double tap moves it back into the
   * card, with the frame's visibility deciding whether a tap has any effect.
   */
  private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      return super.onDoubleTapEvent(e);
    }
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Already in card mode, so the tap changes nothing.
      if (imageFrame.getVisibility() == FrameLayout.INVISIBLE) {
        return super.onDoubleTap(e);
      }

      ((SlideImageAdapter)pager.getAdapter()).setTouchEnabled(false);

      int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

      // Width and height match populateView, but all four margins are now 15dp instead of a halved
      // bottom margin.
      int width = (int)(activity.getDensity() * 0.86);
      LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, imageHeight);

      lParams.gravity = Gravity.CENTER_HORIZONTAL;
      lParams.setMargins(margin,margin,margin,margin);

      pager.setBackgroundColor(Color.rgb(220, 217, 212)); // #DCD9D4
      // The pager must be detached from the frame before being added elsewhere, since Android
      // rejects adding a view that still has a parent.
      imageFrame.removeView(pager);
      contentLayout.addView(pager, 3, lParams);

      if (pageControl != null) {
        LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pParams.gravity = Gravity.CENTER_HORIZONTAL;
        pParams.setMargins(margin,margin/10,margin,margin/4);
        pageControl.setLayoutParams(pParams);
        pageControl.setPageControlSelectedColor(Color.DKGRAY);

        imageFrame.removeView(pageControl);
        // Restored at index 4 directly after the pager, with the dark selected-dot color used in
        // the card.
        contentLayout.addView(pageControl, 4, pParams);
      }

      imageFrame.setVisibility(FrameLayout.INVISIBLE);
      return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // Already in enlarged mode, so the tap changes nothing.
      if (imageFrame.getVisibility() == FrameLayout.VISIBLE) {
        return super.onSingleTapConfirmed(e);
      }

      ((SlideImageAdapter)pager.getAdapter()).setTouchEnabled(true);

      int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

      FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      // In the frame the pager fills the whole area with a transparent background.
      pager.setLayoutParams(lParams);
      pager.setBackgroundColor(Color.TRANSPARENT);

      contentLayout.removeView(pager);
      imageFrame.addView(pager);

      if (pageControl != null) {
        FrameLayout.LayoutParams pParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The dots float over the bottom center of the images, 15dp up, and the selected dot turns
        // white.
        pParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        pParams.bottomMargin = margin;
        pageControl.setLayoutParams(pParams);
        pageControl.setPageControlSelectedColor(Color.WHITE);

        contentLayout.removeView(pageControl);
        imageFrame.addView(pageControl);
      }

      imageFrame.setVisibility(FrameLayout.VISIBLE);
      // Raised above its sibling views so the enlarged images are drawn over the scrolling
      // content.
      imageFrame.bringToFront();
      return super.onSingleTapConfirmed(e);
    }
  };
//endregion 画像ページ

//region ライフサイクル

  @Override
  public void onDestroy() {
    // Detaches the background drawable and all child views, then requests garbage collection
    // before the base class finishes.
    if (backgroundView != null) {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        backgroundView.setBackgroundDrawable(null);
      } else {
        backgroundView.setBackground(null);
      }
      backgroundView = null;
    }
    if (rootLayout != null) {
      rootLayout.removeAllViews();
      rootLayout = null;
    }
    System.gc();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // activity is null when the fragment was restored, and then none of this setup runs.
    if (activity != null) {
      activity.callAttempts = 5;
      activity.clearPending();
      //ナビゲーションエリア設定
      if (activity.navigationFragment != null) {
        // The left button gets icon and click behavior 1 and the right button 2, both as defined
        // by the navigation fragment.
        activity.navigationFragment.setLeftIcon(1);
        activity.navigationFragment.setLeftClickListener(1);
        activity.navigationFragment.setRightIcon(2);
        activity.navigationFragment.setRightClickListener(2);
      }
      if (activity.footerFragment != null) {
        // The footer is hidden only when the activity has a footer fragment.
        this.activity.setFooterVisible(false);
      }

      activity.trackScreen(getActivity().getString(R.string.ga_news_detail));
    }
  }

//endregion ライフサイクル
}
