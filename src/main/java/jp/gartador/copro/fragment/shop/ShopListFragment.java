/*
 * Shows a paged shop list for one search. onCreate reads TYPE and TYPE_VALUE from the arguments.
 * onCreateView builds the header, a category bar when TYPE is industry_category, and a
 * RecyclerView backed by ShopListAdapter2 over the apps in the activity's static shopCodeResponse.
 * An EndlessScrollListener on that list sends a load_more_app_shop message to the activity when
 * the response reports a further page, then refreshes the adapter after 800 ms. The banner
 * requested from PalletImageManager arrives in onResult, and onResume and onDestroy update
 * navigation and autoplay state on the host RootActivityImpl.
 */
package jp.gartador.copro.fragment.shop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.shop.ShopListAdapter2;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class ShopListFragment extends AbstractCommonFragment implements PalletImageManager.ResultListener{

    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    FrameLayout contentView;
    Resources resources;
    ImageView bannerImage;
    PalletImageManager apiClient;
    /**
     * Top margin for the list: the header height, plus 34 units when the category bar is built.
     */
    int contentHeight;
    AppSelectDialogFragment searchFragment;
    private List<ShopAppInfoList> shops = null;
    private final int unsetIndex = -1;
    private final int unsetOffset = -1;
    private RecyclerView recyclerView;
    private ShopListAdapter2 adapter;
    /**
     * type decides whether the category bar is built and typeValue is its text; both go along with
     * every load-more request.
     */
    String type, typeValue;

    /**
     * Fits the banner in a square of 0.44 × getDensity() pixels with its aspect ratio kept. For
     * example, basedImage 300 and a 300x600 bitmap give ratio min(1.0, 0.5) = 0.5, so 150x300.
     */
    @Override
    public void onResult(Bitmap bitmap, String url) {
        if (bitmap!=null) {
            int basedImage = (int) (0.44 * activity.getDensity());
            float ratioSize = Math.min(basedImage / (float) bitmap.getWidth(), basedImage / (float) bitmap.getHeight());
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * ratioSize, bitmap.getHeight() * ratioSize);
            bannerImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "AppSearchOmiseFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Arguments must be present, and type must be non-null for the equals test in
        // onCreateView.
        Bundle bundle = getArguments();
        type = bundle.getString("TYPE");
        typeValue = bundle.getString("TYPE_VALUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // Reuses the built layout on view recreation, detaching it from its old parent first
        // because a view can have only one parent.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }
        // The layout is only built without saved state; otherwise contentView stays null and null
        // is returned.
        if (savedInstanceState == null) {
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, null);
            contentView.setBackgroundColor(Color.WHITE);
            apiClient = new PalletImageManager(getActivity());
            apiClient.setListener(this);
            // Pixels per dp divided by activity.density2, truncated to an int; margins and the
            // category bar height are multiples of it.
            int unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.density2);
            // Header ----------------------------
            FrameLayout frameNav = (FrameLayout) contentView.findViewById(R.id.frame_navigation);
            File fileHeaderBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            Bitmap headerBg = BitmapFactory.decodeFile(fileHeaderBg.getAbsolutePath());
            // Header Size
            int sdkVersion = Build.VERSION.SDK_INT;
            // On Android N and later, a getEndX other than 1 scales the header, and contentHeight
            // follows the scaled height.
            if (sdkVersion >= Build.VERSION_CODES.N && activity.getEndX() != 1.0f) {
                headerBg = AppUtils.scaleBitmap(headerBg, headerBg.getWidth() * activity.getEndX(), headerBg.getHeight() * activity.getEndX());
            }
            contentHeight = headerBg.getHeight();
            Drawable dwhHeaderBg = new BitmapDrawable(getResources(), headerBg);
            frameNav.setBackground(dwhHeaderBg);

            // The back icon comes from the app's external files directory, in a folder named from
            // app_name and the container app id, not from the preference path used for the other
            // images.
            String imageDir = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();
            File fileBackIco = new File(imageDir + "/template/ja/nav_icon_back.png");
            Bitmap bitmapBackIco = BitmapFactory.decodeFile(fileBackIco.getAbsolutePath());
            // SET ENDX
            if (sdkVersion >= Build.VERSION_CODES.N && activity.getEndX() != 1.0f) {
                bitmapBackIco = AppUtils.scaleBitmap(bitmapBackIco, bitmapBackIco.getWidth() * activity.getEndX(), bitmapBackIco.getHeight() * activity.getEndX());
            }
            // Create ImageView
            ImageView iconBack = new ImageView(getActivity());
            iconBack.setImageBitmap(bitmapBackIco);
            FrameLayout.LayoutParams paramsIco = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsIco.gravity = Gravity.CENTER_VERTICAL;
            paramsIco.leftMargin = (int)(7*unit);
            iconBack.setLayoutParams(paramsIco);
            // Back taps are passed to the activity as the back_omise_app message.
            iconBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onMessage(tag, "back_omise_app", null);
                }
            });
            frameNav.addView(iconBack);

            bannerImage = new ImageView(getActivity());
            bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams paramsLogo = new FrameLayout.LayoutParams(
                    (int) (0.55 * activity.getDensity() * activity.density2),
                    (int) (0.1 * activity.getDensity() * activity.density2)
            );
            paramsLogo.gravity = Gravity.CENTER;
            bannerImage.setLayoutParams(paramsLogo);
            String imageMOId = AppPreferences.getInstance(getContext()).getImageOmise();
            int imId = 0;
            if(imageMOId!=null && !imageMOId.equals("")){
                imId = Integer.valueOf(imageMOId);
            }

            if (imId > 0) {
                apiClient.loadImage(getActivity(), "id=" + imageMOId, imageMOId);
            }
            frameNav.addView(bannerImage);
            // END Header ------------------------
            // Category
            if(type.equals("industry_category")) {
                FrameLayout categoryText = (FrameLayout) contentView.findViewById(R.id.frame_category);
                categoryText.setBackgroundColor(Color.rgb(241, 241, 241));
                Bitmap navBG = BitmapFactory.decodeFile(fileHeaderBg.getAbsolutePath());
                // SET ENDX
                if (sdkVersion >= Build.VERSION_CODES.N && activity.getEndX() != 1.0f) {
                    navBG = AppUtils.scaleBitmap(navBG, navBG.getWidth() * activity.getEndX(), navBG.getHeight() * activity.getEndX());
                }

                FrameLayout.LayoutParams paramsCategory =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (34*unit));
                paramsCategory.topMargin = navBG.getHeight();
                categoryText.setLayoutParams(paramsCategory);
                TextView textCategory = new TextView(getActivity());
                textCategory.setText(typeValue);
                textCategory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textCategory.setTextColor(Color.rgb(34,34,34));
                FrameLayout.LayoutParams paramCategory = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramCategory.gravity=Gravity.CENTER_VERTICAL;
                paramCategory.leftMargin = (int) (10*unit);
                textCategory.setLayoutParams(paramCategory);
                categoryText.addView(textCategory);
                // Moves the list below the bar. For example, a 128-pixel header and unit 2 give
                // 128 + 68 = 196.
                contentHeight+=(34*unit);
            }

            recyclerView = (RecyclerView)contentView.findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);

            // The adapter is built over the app list held in the static
            // RootActivityImpl.shopCodeResponse; onLoadMore later only calls notifyDataSetChanged
            // and passes no new list.
            shops = RootActivityImpl.shopCodeResponse.getApps();
            adapter = new ShopListAdapter2(shops);
            recyclerView.setAdapter(adapter);

            EndlessScrollListener scrollListener = new EndlessScrollListener(linearLayoutManager) {
                // The page to request comes from shopCodeResponse, not from the listener's own
                // page counter.
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    int nextPage = activity.shopCodeResponse.getNextPage();
                    int currentPage = activity.shopCodeResponse.getCurrentPage();
                    activity.showLoading(true);
                    // A request is sent only when nextPage is greater than currentPage, for
                    // example current 2 and next 3 sends Page "3". When no request is sent, the
                    // loading indicator is still shown and later hidden.
                    if(nextPage>currentPage) {
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", type);
                        bundle.putString("TYPE_VALUE",typeValue);
                        bundle.putString("Page",String.valueOf(nextPage));
                        activity.onMessage(tag, "load_more_app_shop", bundle);
                    }
                    // After a fixed 800 ms delay, which does not wait for the request, the adapter
                    // is refreshed and the indicator hidden through a post to the RecyclerView.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            view.post(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    activity.showLoading(false);
                                }
                            });
                        }
                    }, 800);
                }
            };

            recyclerView.addOnScrollListener(scrollListener);

            FrameLayout.LayoutParams paramsRV = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The list begins below the header and, when it is built, the category bar.
            paramsRV.topMargin = contentHeight;
            recyclerView.setLayoutParams(paramsRV);


            // Button Search.
            File fileFavo = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png");
            Bitmap iconSRePic = BitmapFactory.decodeFile(fileFavo.getAbsolutePath());

            // SET ENDX
            if (activity.getEndX() != 1.0f) {
                iconSRePic = AppUtils.scaleBitmap(iconSRePic, iconSRePic.getWidth() * activity.getEndX(), iconSRePic.getHeight() * activity.getEndX());
            }
            ImageView search = (ImageView) contentView.findViewById(R.id.img_search);
            search.setImageBitmap(iconSRePic);
            FrameLayout.LayoutParams paramSearch = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramSearch.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            paramSearch.rightMargin = (int)(10*unit);
            paramSearch.bottomMargin = (int) (25*unit);
            search.setLayoutParams(paramSearch);

            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading indicator before opening the search dialog with
                    // TYPE_SEARCH "searchList".
                    activity.showLoading(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH","searchList");

                    android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    searchFragment = AppSelectDialogFragment.newInstance();
                    searchFragment.setArguments(bundle);
                    searchFragment.show(fragmentTransaction, "Tag");
                }
            });

        }
        // Reached after a fresh build and when saved state skips the build, but not when the
        // cached view is returned early.
        activity.setHeaderVisible(false);

        return contentView;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            contentView = null;
        }
        // Autoplay is turned off when this fragment is destroyed and turned back on in onResume.
        activity.isAutoPlay=false;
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
        String prefName = AppConfig.getInstance().getPrefKey()+ "_" + activity.appId;
        getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if(activity!= null){
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;
            // Unlike MyShopListFragment, this fragment always uses codes 3 and 5, and it checks
            // navigationFragment for null first.
            if(activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(3);
                activity.navigationFragment.setLeftClickListener(3);
                activity.navigationFragment.setRightIcon(5);
                activity.navigationFragment.setRightClickListener(5);
            }
            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        // isAutoPlay is set true on every resume, after the navigation and footer updates.
        activity.isAutoPlay=true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
