/*
 * Builds one page of a two-page tutorial pager. onCreateView inflates the page layout once, caches
 * it in rootView, colours its background and calls buildContent. buildContent decodes the page
 * image and two indicator images ("on" and "off") from files under the directory prefix stored in
 * AppPreferences. It scales each image by the activity's getEndX() value when that is not 1, and
 * stacks them into contentLayout. The page picture comes from the position argument, while
 * pageIndex decides which indicator image comes first. The activity must be a RootActivityImpl and
 * must be supplied before the view is created.
 */
package jp.gartador.copro.fragment.ctc;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/**
 *  チュートリアルページ　フラグメントクラス
 */
@SuppressLint("ValidFragment")
public class TutorialPageFragment extends Fragment {

    // 表示するページ
    private int pageIndex = 0;

    //********************************************************************************
    // コンポーネント定義
    //********************************************************************************
    private View rootView;
    /**
     * Container found inside the inflated layout; every view buildContent creates is appended
     * here. It is assigned in onCreateView just before buildContent runs, so buildContent depends
     * on that order.
     */
    private LinearLayout contentLayout;

    private RootActivityImpl activity;

    /**
     * Leaves activity null and pageIndex at 0; both are only filled in by the two-argument
     * constructor.
     */
    public TutorialPageFragment() {
    }

    /**
     * The cast needs a RootActivityImpl, otherwise it throws ClassCastException; position becomes
     * pageIndex, which later sets the view id and the indicator order.
     */
    public TutorialPageFragment(FragmentActivity activity, int position) {
        this.activity = (RootActivityImpl)activity;
        this.pageIndex = position;
    }

    /**
     * 画面作成(Viewの組み立て）
     */
    @SuppressWarnings("deprecation")
    public void buildContent(FragmentActivity activity, int position) {

        // Replaces the activity stored by the constructor with the argument, so images,
        // preferences and resources are read through the caller's activity.
        this.activity = (RootActivityImpl)activity;

        //********************************************************************************
        //タイトルを表示
        //********************************************************************************

        String file_path = "";
        Bitmap bitmap_title = null;
        String url_img = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon();
        // The prefix is joined directly to the relative name with no separator added; position 0
        // gives prefix + "coopdeli/tutorial_0.png".
        file_path = url_img + "coopdeli/tutorial_" + String.valueOf(position) + ".png";
        File file_title = new File(file_path);
        // Decodes from a local file path, so the images must already exist on the device under the
        // preferences prefix.
        bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
            // Multiplies both sides by the same getEndX() value to keep the aspect ratio; a value
            // of exactly 1 skips rescaling.
            bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                    bitmap_title.getWidth() * this.activity.getEndX(),
                    bitmap_title.getHeight() * this.activity.getEndX());
        }
        //セット
        ImageView title_logo_view = new ImageView(activity);
        title_logo_view.setImageBitmap(bitmap_title);
        //表示位置設定
        LinearLayout.LayoutParams params_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 15dp to pixels by the screen density and truncates, e.g. density 2.0 gives 30
        // px of top margin above the page image.
        int dp_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.activity.getResources().getDisplayMetrics());
        ((LinearLayout.LayoutParams)params_title).gravity = Gravity.CENTER_HORIZONTAL;

        ((LinearLayout.LayoutParams)params_title).topMargin = dp_1;

        title_logo_view.setLayoutParams(params_title);
        // The page image is added before the indicator row, so it sits above it in the vertical
        // content layout.
        contentLayout.addView(title_logo_view);


        //********************************************************************************
        //ページャを表示
        //********************************************************************************
        LinearLayout line_merchant = new LinearLayout(this.getActivity());
        // Horizontal row holding the two indicator images side by side.
        line_merchant.setOrientation(LinearLayout.HORIZONTAL);

        // pageIndex 1 puts "on" left and "off" right; any other value (0 included) puts "off" left
        // and "on" right. Only two positions are expressed.
        if(this.pageIndex == 1){

            //on
            file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/tutorial_pager_on.png";
            file_title = new File(file_path);
            bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
            //サイズ変更
            if(this.activity.getEndX() != 1) {
                bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                        bitmap_title.getWidth() * this.activity.getEndX(),
                        bitmap_title.getHeight() * this.activity.getEndX());
            }
            //セット
            ImageView pager_on = new ImageView(activity);
            pager_on.setImageBitmap(bitmap_title);
            //表示位置設定
            line_merchant.addView(pager_on);

            //off
            file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/tutorial_pager_off.png";
            file_title = new File(file_path);
            bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
            //サイズ変更
            if(this.activity.getEndX() != 1) {
                bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                        bitmap_title.getWidth() * this.activity.getEndX(),
                        bitmap_title.getHeight() * this.activity.getEndX());
            }
            //セット
            ImageView pager_off = new ImageView(activity);
            pager_off.setImageBitmap(bitmap_title);
            //表示位置設定

            params_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The second indicator gets a 10dp left margin, giving the gap between the two images;
            // the first keeps default params.
            dp_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());
            ((LinearLayout.LayoutParams)params_title).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams)params_title).leftMargin = dp_1;

            pager_off.setLayoutParams(params_title);
            line_merchant.addView(pager_off);

        }else{
            //off
            file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/tutorial_pager_off.png";
            file_title = new File(file_path);
            bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
            //サイズ変更
            if(this.activity.getEndX() != 1) {
                bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                        bitmap_title.getWidth() * this.activity.getEndX(),
                        bitmap_title.getHeight() * this.activity.getEndX());
            }
            //セット
            ImageView pager_off = new ImageView(activity);
            pager_off.setImageBitmap(bitmap_title);
            //表示位置設定
            line_merchant.addView(pager_off);

            //on
            file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/tutorial_pager_on.png";
            file_title = new File(file_path);
            bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
            //サイズ変更
            if(this.activity.getEndX() != 1) {
                bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                        bitmap_title.getWidth() * this.activity.getEndX(),
                        bitmap_title.getHeight() * this.activity.getEndX());
            }
            //セット
            ImageView pager_on = new ImageView(activity);
            pager_on.setImageBitmap(bitmap_title);
            //表示位置設定

            params_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dp_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());
            ((LinearLayout.LayoutParams)params_title).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams)params_title).leftMargin = dp_1;

            pager_on.setLayoutParams(params_title);
            line_merchant.addView(pager_on);
        }

        //表示位置設定
        LinearLayout.LayoutParams params_line_merchant = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int merchantTop_adsYMargin   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.activity.getResources().getDisplayMetrics());
        // The indicator row is spaced 10dp below the page image and 22dp above whatever follows.
        int margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, this.activity.getResources().getDisplayMetrics());

        ((LinearLayout.LayoutParams) params_line_merchant).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params_line_merchant).topMargin    = merchantTop_adsYMargin;
        ((LinearLayout.LayoutParams) params_line_merchant).bottomMargin = margin_bottom;

        line_merchant.setLayoutParams(params_line_merchant);
        contentLayout.addView(line_merchant);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * generate views
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still be attached to the container of an earlier view creation. It is
        // detached so it can be returned again, because adding a view that already has a parent
        // throws.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        } else if (savedInstanceState == null) {
            rootView = inflater.inflate(R.layout.fragment_ctc_tutorialpage, null);

            // Gives each page a distinct id, e.g. page 1 gets 1001, so the pages' views do not
            // share one id.
            rootView.setId(1000 + this.pageIndex);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.ctc_tutorialpage_layout);
            contentLayout.setBackgroundColor(Color.rgb(248, 241, 230));
            // Passes the stored activity and pageIndex, so the page image and the indicator order
            // both follow the constructor's position.
            buildContent(this.activity, this.pageIndex);
        }
        return rootView;
    }

}
