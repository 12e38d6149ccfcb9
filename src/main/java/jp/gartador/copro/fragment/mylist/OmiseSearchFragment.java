/*
 * Builds a store-search screen in code on top of an inflated layout, then forwards the user's
 * actions to the host through `callback` with this fragment's `tag`. `onCreateView` inflates the
 * root view once and creates the image manager. It then starts a thread whose `run` only posts
 * `buildLayout` to the main looper, and the loading indicator is cleared after the build.
 * `buildLayout` decodes bitmaps from the app's image directories, scales them by the activity's
 * image scale, and stacks a top bar, title, input box, filter buttons, help text and two banners
 * into one frame. The shared `searching` flag is set when a text search or genre dialog starts and
 * is reset only in `onResume`, so repeated taps in between do nothing.
 */
package jp.gartador.copro.fragment.mylist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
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

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implements `Runnable` so the fragment itself can be handed to the build thread, and
 * `ResultListener` so the image manager delivers the shop logo back through `onImageLoaded`.
 */
public class OmiseSearchFragment extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener {

    /**
     * Created in `buildLayout`; read by the text watcher and by the input area's click handler.
     */
    EditText searchInput;
    int searchCount = 0;
    /**
     * Guard against starting a second text search or genre dialog; set true when either starts and
     * set back to false only in `onResume`.
     */
    public boolean searching = false;
    /**
     * Cast from `getActivity()` in `onCreate`; layout building, image resizing and every lifecycle
     * hook below dereference it, so `onCreate` must have run first.
     */
    RootActivityImpl activity;

    /**
     * Kept across view recreation so `onCreateView` can detach and return the same tree instead of
     * rebuilding it; cleared in `onDestroy`.
     */
    RelativeLayout rootView;
    ImageView closeButton;
    ImageView shopImage;
    /**
     * Created in `onCreateView` before the build thread starts, so it already exists when
     * `buildLayout` calls `loadImage`.
     */
    PalletImageManager imageFetcher;

    /**
     * Set in `onCreate`; used only for the dp-to-pixel conversions in `buildLayout`.
     */
    DisplayMetrics displayMetrics;
    private final int noId = -1;
    private final int noIndex = -1;
    /**
     * Holds the most recent genre dialog created by the genre button; each tap replaces it with a
     * new instance.
     */
    SelectAppDialogFragment searchListFragment;

    //検索画面のレイアウトを構築
    private void buildLayout() {
        // Every generated view ends up inside this frame as one vertical `LinearLayout`, attached
        // only at the end of the method.
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.search_app_omise_frame);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout searchAreaLayout = new LinearLayout(getActivity());
        searchAreaLayout.setOrientation(LinearLayout.VERTICAL);
        searchAreaLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // One dp in pixels divided by `densityScale`, then truncated to int; e.g. display density
        // 3.0 and `densityScale` 1.5 give 2, so `16 * dpunit` padding is 32 px. A quotient below 1
        // truncates to 0 and removes every `dpunit`-based padding.
        int dpunit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density2);
        //トップバナー読み込み
        Bitmap topBannerBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        // Scaling is skipped when the image scale is exactly 1; otherwise both sides are
        // multiplied, so a 320x44 bitmap at scale 2 becomes 640x88. The same pattern repeats for
        // each image below.
        if (activity.getImageScale() != 1) {
            topBannerBitmap = AppUtils.scaleBitmap(topBannerBitmap, topBannerBitmap.getWidth() * activity.getImageScale(), topBannerBitmap.getHeight() * activity.getImageScale());
        }
        FrameLayout topLayout = new FrameLayout(getActivity());
        topLayout.setBackground(new BitmapDrawable(getResources(), topBannerBitmap));
        topLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //おみせアプリの店画像
        shopImage = new ImageView(getActivity());
        shopImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Box is 55% by 10% of screen width, each multiplied by `densityScale`; a 400 px screen at
        // scale 1 gives 220x40, and `CENTER_INSIDE` fits the logo within it.
        FrameLayout.LayoutParams shopImageParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.55 * activity.density2), (int) (activity.getScreenWidth() * 0.10 * activity.density2));
        shopImageParams.gravity = Gravity.CENTER;
        shopImage.setLayoutParams(shopImageParams);

        String logoId = AppPreferences.getInstance(getContext()).getImageOmise();
        // A null or empty logo id becomes 0; any other value is parsed as an integer.
        int id = logoId != null && !logoId.equals("") ? Integer.valueOf(logoId) : 0;

        // Only a positive id requests the logo, so otherwise `shopImage` stays empty on the top
        // bar.
        if (id > 0) {
            // The request key is "id=" plus the id. The bitmap arrives later through
            // `onImageLoaded`, which writes into `shopImage`; that is why `shopImage` is assigned
            // above before this call.
            imageFetcher.loadImage(getActivity(),"id="+logoId,logoId);
        }

        topLayout.addView(shopImage);

        //closeボタンの読み込み
        Bitmap closeBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/nav_icon_close.png").getAbsolutePath());
        closeButton = new ImageView(getActivity());
        closeButton.setImageBitmap(closeBitmap);
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Same dp conversion as `dpunit`, but 4 dp are divided before truncation, so the margin
        // keeps its fraction until the final cast.
        closeButtonParams.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / activity.density2);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Pops the top back-stack entry, returning to whatever screen sits beneath this
               // one.
               activity.getSupportFragmentManager().popBackStack();
            }
        });
        // Added only when the activity asks for it; `closeButton` is still assigned either way,
        // which lets `onResume` hide it without a null check failing.
        if (activity.showCloseButton) topLayout.addView(closeButton);

        searchAreaLayout.addView(topLayout);

        //タイトル画像
        Bitmap searchTitle = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_title_search.png").getAbsolutePath());
        if (activity.getImageScale() != 1) {
            searchTitle = AppUtils.scaleBitmap(searchTitle, searchTitle.getWidth() * activity.getImageScale(), searchTitle.getHeight() * activity.getImageScale());
        }
        ImageView titleImageView = new ImageView(getActivity());
        titleImageView.setImageBitmap(searchTitle);
        titleImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchAreaLayout.addView(titleImageView);

        //検索エリア
        FrameLayout frameInputAndSelect = new FrameLayout(getActivity());
        // Full screen width. Children of this frame overlap and are positioned purely by top
        // margins in screen-width fractions: input at 5.6%, buttons at 25%, help text at 50%.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int) activity.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        frameInputAndSelect.setBackgroundColor(Color.WHITE);
        frameInputAndSelect.setLayoutParams(frameLayoutParams);

        //入力エリア
        Bitmap resizeSearchBoxBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_input_code.png").getAbsolutePath());
        if (activity.getImageScale() != 1) {
            resizeSearchBoxBitmap = AppUtils.scaleBitmap(resizeSearchBoxBitmap, resizeSearchBoxBitmap.getWidth() * activity.getImageScale(), resizeSearchBoxBitmap.getHeight() * activity.getImageScale());
        }
        BitmapDrawable bitmapDraw = new BitmapDrawable(getResources(), resizeSearchBoxBitmap);

        FrameLayout inputLayout = new FrameLayout(getActivity());
        inputLayout.setBackground(bitmapDraw);
        // Sized to the exact, already scaled bitmap so the box background is drawn without
        // stretching.
        FrameLayout.LayoutParams frameLayoutParams_inputLayout = new FrameLayout.LayoutParams(resizeSearchBoxBitmap.getWidth(), resizeSearchBoxBitmap.getHeight());
        frameLayoutParams_inputLayout.gravity = Gravity.CENTER_HORIZONTAL;
        // On a 400 px screen this puts 22 px above and below the input box.
        frameLayoutParams_inputLayout.topMargin = (int) (activity.getScreenWidth() * 0.056);
        frameLayoutParams_inputLayout.bottomMargin = (int) (activity.getScreenWidth() * 0.056);
        inputLayout.setLayoutParams(frameLayoutParams_inputLayout);

        String hint = getResources().getString(R.string.app_search_placeholder);
        searchInput = new EditText(getActivity());
        searchInput.setBackground(null);
        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setHint(hint);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setPadding(dpunit * 16, 0, 0, 0);
        searchInput.setMaxLines(1);

        // At most 15 characters; longer typed or pasted text is cut by the filter.
        InputFilter[] filter = {new InputFilter.LengthFilter(15)};
        searchInput.setFilters(filter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text restores the 14sp hint styling; any text switches to 20sp dark text,
                // so entered words appear larger than the placeholder.
                String liveText = ((SpannableStringBuilder) searchInput.getText()).toString();
                if (liveText == null || liveText.equals("")) {
                    searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    searchInput.setHintTextColor(Color.rgb(198, 198, 198));
                } else {
                    searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                }
            }
        });
        // The field leaves 80 dp at the right of the box uncovered; e.g. a 600 px box with
        // `dpunit` 2 gives a 440 px field. Taps on that uncovered part reach `inputLayout`'s click
        // listener below.
        FrameLayout.LayoutParams frameLayoutParams_searchInput = new FrameLayout.LayoutParams(resizeSearchBoxBitmap.getWidth() - (80 * dpunit), resizeSearchBoxBitmap.getHeight());
        searchInput.setLayoutParams(frameLayoutParams_searchInput);
        inputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed text is checked for emptiness; whitespace-only input shows the
                // error dialog instead of searching.
                if (searchInput.getText().toString().trim() != null && !searchInput.getText().toString().trim().equals("")) {
                    // When a search is already pending, the tap is ignored until `onResume` clears
                    // `searching`.
                    if (!searching) {
                        activity.showLoading(true);
                        Bundle bundle = new Bundle();
                        // The word is sent exactly as typed, including any surrounding spaces,
                        // under the key "SEARCH_WORD" with the message "search_app_omise".
                        String searchWord = String.valueOf(searchInput.getText());
                        bundle.putString("SEARCH_WORD", searchWord);
                        callback.onMessage(tag, "search_app_omise", bundle);
                        // Set after the message is sent, so this handler sees it only on later
                        // taps.
                        searching = true;
                    }
                } else {
                    String message = getResources().getString(R.string.app_search_no_input);
                    showErrorDialog(message);
                }

            }
        });

        inputLayout.addView(searchInput);
        frameInputAndSelect.addView(inputLayout);

        //絞込み条件入力ボタンエリア
        LinearLayout searchButtonsLayout = new LinearLayout(getActivity());
        searchButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams searchButtonsLayout_linearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The row sits 25% of screen width below the top of the overlapping frame, clear of the
        // input box above it.
        searchButtonsLayout_linearLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.25);
        searchButtonsLayout.setLayoutParams(searchButtonsLayout_linearLayoutParams);

        Bitmap bitmapGenre = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_searchbtn_genre.png").getAbsolutePath());
        if (activity.getImageScale() != 1) {
            bitmapGenre = AppUtils.scaleBitmap(bitmapGenre, bitmapGenre.getWidth() * activity.getImageScale(), bitmapGenre.getHeight() * activity.getImageScale());
        }
        ImageView genreButton = new ImageView(getActivity());
        genreButton.setImageBitmap(bitmapGenre);
        FrameLayout.LayoutParams genreButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        genreButton.setLayoutParams(genreButtonParams);
        genreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the `searching` guard with the text search, so a pending search also
                // blocks the genre dialog and vice versa.
                if (!searching) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    // The dialog receives "searchList" under "TYPE_SEARCH" and is shown with the
                    // transaction tag "Tag".
                    bundle.putString("TYPE_SEARCH", "searchList");
                    searchListFragment  = SelectAppDialogFragment.newInstance();
                    searchListFragment.setArguments(bundle);
                    searchListFragment.show(transaction, "Tag");
                    searching = true;
                }
            }
        });
        searchButtonsLayout.addView(genreButton);

        Bitmap bitmapGPS = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_searchbtn_gps.png").getAbsolutePath());
        if (activity.getImageScale() != 1) {
            bitmapGPS = AppUtils.scaleBitmap(bitmapGPS, bitmapGPS.getWidth() * activity.getImageScale(), bitmapGPS.getHeight() * activity.getImageScale());
        }
        ImageView gpsButton = new ImageView(getActivity());
        gpsButton.setImageBitmap(bitmapGPS);
        FrameLayout.LayoutParams gpsButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gpsButton.setLayoutParams(gpsButtonParams);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two actions, this one is not guarded by `searching`, sends no
                // bundle, and turns on loading after notifying the host.
                callback.onMessage(tag, "search_all_app_wagamachi", null);
                activity.showLoading(true);
            }
        });
        searchButtonsLayout.addView(gpsButton);

        frameInputAndSelect.addView(searchButtonsLayout);

        String message = getResources().getString(R.string.app_search_home_explain);

        TextView textView = new TextView(getActivity());
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.rgb(95, 95, 95));
        // 16 dp of padding on every side, in `dpunit` steps, so it becomes 0 whenever `dpunit`
        // truncates to 0.
        textView.setPadding(dpunit * 16, dpunit * 16, dpunit * 16, dpunit * 16);
        FrameLayout.LayoutParams mesLayoutParams = new FrameLayout.LayoutParams((int) activity.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed 50% of screen width down the same overlapping frame, under the button row.
        mesLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.5);
        textView.setLayoutParams(mesLayoutParams);
        frameInputAndSelect.addView(textView);

        searchAreaLayout.addView(frameInputAndSelect);


        // Both banners share this frame and are separated only by their top margins.
        FrameLayout newLayout = new FrameLayout(getContext());
        newLayout.setLayoutParams(new FrameLayout.LayoutParams((int) activity.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        //広告
        Bitmap bitmap;
        Bitmap resizeBitmap;

        bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_banner_1.png").getAbsolutePath());
        // Starts as the decoded bitmap so the unscaled case uses it directly; both variables are
        // reused for the second banner.
        resizeBitmap = bitmap;
        if (activity.getImageScale() != 1) {
            resizeBitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getImageScale(), bitmap.getHeight() * activity.getImageScale());
        }
        ImageView imageAdvert1 = new ImageView(getActivity());
        imageAdvert1.setImageBitmap(resizeBitmap);
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // On a 400 px screen the first banner sits 20 px down; the second below sits 136 px down
        // with 100 px under it.
        linearLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.05);
        imageAdvert1.setLayoutParams(linearLayoutParams);
        imageAdvert1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.top_banner_1);
                // The tap passes only the banner's title string; the page to open is chosen by
                // `showWebFragment`.
                activity.showWebFragment(title);
            }
        });
        newLayout.addView(imageAdvert1);

        bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_banner_2.png").getAbsolutePath());
        resizeBitmap = bitmap;
        if (activity.getImageScale() != 1) {
            resizeBitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getImageScale(), bitmap.getHeight() * activity.getImageScale());
        }
        ImageView imageAdvert2 = new ImageView(getActivity());
        imageAdvert2.setImageBitmap(resizeBitmap);
        FrameLayout.LayoutParams linearLayoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayoutParams2.topMargin = (int) (activity.getScreenWidth() * 0.34);
        linearLayoutParams2.bottomMargin = (int) (activity.getScreenWidth() * 0.25);
        imageAdvert2.setLayoutParams(linearLayoutParams2);
        imageAdvert2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.top_banner_2);
                activity.showWebFragment(title);
            }
        });
        newLayout.addView(imageAdvert2);

        searchAreaLayout.addView(newLayout);

        // The whole generated tree is attached in one step, after all its children have been
        // added.
        frameLayout.addView(searchAreaLayout);

        Bitmap bitmapMyList = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "wagamachi/top_btn_mylist.png").getAbsolutePath());
        if (activity.getImageScale() != 1) {
            bitmapMyList = AppUtils.scaleBitmap(bitmapMyList, bitmapMyList.getWidth() * activity.getImageScale(), bitmapMyList.getHeight() * activity.getImageScale());
        }
        // This button comes from the inflated layout rather than the generated tree, so it exists
        // even before the posted build runs.
        ImageView myListImageView = (ImageView) rootView.findViewById(R.id.img_mylist);
        myListImageView.setImageBitmap(bitmapMyList);
        myListImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's `isReloaded` flag, then sends "move_my_list_shop_wagamachi"
                // through `onLog` instead of `onMessage`.
                activity.isReloaded = true;
                callback.onLog(tag, "move_my_list_shop_wagamachi", null);
            }
        });

    }

    @Override
    public void onResult(Bitmap bm, String url) {
        if(bm != null){
            int targetWidth = (int)(activity.getScreenWidth() * 0.44);
            int targetHeight = targetWidth;
            // スケール比を保持したまま指定サイズに収まるようリサイズするためのスケール比を計算
            float scaleWidth = ((float) targetWidth) / bm.getWidth();
            float scaleHeight = ((float) targetHeight) / bm.getHeight();
            float scaleRatio = Math.min(scaleWidth,scaleHeight);

            Bitmap resizeShopImage = AppUtils.scaleBitmap(bm,bm.getWidth() * scaleRatio,bm.getHeight() * scaleRatio);
            shopImage.setImageBitmap(resizeShopImage);
        }
    }

    /**
     * Shows a titled alert whose only way out is the close button, because `setCancelable(false)`
     * disables back-key and outside-touch dismissal.
     */
    public void showErrorDialog(String message) {
        String title = getResources().getString(R.string.error_title);
        String cancel = getResources().getString(R.string.dialog_button_close);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
        alertDialog.setCancelable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets `tag`, which every callback message carries, and caches the activity and display
        // metrics needed by the build.
        super.onCreate(savedInstanceState);
        tag = "AppSearchOmiseFragment";
        activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    //Viewを生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is built and no view is returned.
        if (container == null) {
            return null;
        }
        // A view can have only one parent, so the cached tree is detached from its old parent
        // before being returned; the layout is not rebuilt.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
            return rootView;
        }
        // Only a fresh start builds the view; with saved state and no cached `rootView`, the
        // method returns null.
        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_search_app_wagamachi, null);
            rootView.setBackgroundColor(Color.rgb(242, 246, 248));
            imageFetcher = new PalletImageManager(getActivity());
            imageFetcher.setListener(this);
            // The thread does no layout work itself; `run` just hands `buildLayout` to the main
            // thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        if (rootView != null) {
            rootView = null;
        }
        // Paired with `onResume`, which sets the flag back to true.
        activity.isAutoPlay = false; //invisible flag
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
        String PrefName = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        getActivity().getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        // 待ち受け状態
        searching = false;
        if (activity != null) {
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;
            activity.setHeaderVisible(false);
            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setRightIcon(4);
            }
            //visible flag
            activity.isAutoPlay = true;
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
            // In start mode 0 the close button is made invisible rather than gone, so it keeps its
            // place in the top bar, and the activity records that it is hidden.
            if (activity.startMode == 0 && closeButton != null) {
                closeButton.setVisibility(View.INVISIBLE);
                activity.closeButtonHidden = true;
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

    /**
     * Runs on the worker thread started in `onCreateView`. The layout is built on the main looper
     * because it creates and attaches views, and loading is cleared only after `buildLayout`
     * returns.
     */
    public void run() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    activity.showLoading(false);
                }
            });
        } catch (Exception e) {

        }
    }


}
