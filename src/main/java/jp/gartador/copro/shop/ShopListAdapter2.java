/*
 * Binds each ShopAppInfoList entry to one RecyclerView row, setting every row view's layout
 * parameters, text, colours and images in code, with most images decoded from files under paths
 * from AppPreferences. createHolder inflates a row and also captures the Context, the
 * RootActivityImpl and the display metrics, and re-reads the saved favourite shops from
 * preferences; bindShop depends on all of these. A shop's icon is fetched from the server through
 * Glide with a Basic Authorization header, and the file-based "no image" bitmap is used when the
 * shop has no icon id. Tapping the icon opens the shop's introduction page, and tapping the action
 * button asks the activity to add and load that shop, guarded by a shared one-shot click lock.
 */
package jp.gartador.copro.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Row views come from R.layout.shop_list_row; nearly all sizing and styling is applied in bindShop
 * rather than in that layout.
 */
public class ShopListAdapter2 extends RecyclerView.Adapter<ShopListAdapter2.ShopViewHolder> {
    /**
     * Held by reference, so changes made to the caller's list are seen by getItemCount and
     * bindShop, where position indexes straight into it.
     */
    private List<ShopAppInfoList> shops;
    //お気に入りのお店の情報を取得
    List<ShopAppInfoList> favoriteShops = null;
    private Context context;
    /**
     * Integer pixel multiplier for margins and line heights, recomputed at the start of every
     * bindShop call.
     */
    int density;
    /**
     * One flag shared by every row: after any button tap it stays true, and within this class only
     * createHolder sets it back to false.
     */
    public boolean clickLocked = false; //ボタン2回タップ対策
    /**
     * Assigned in createHolder by casting the parent's Context, so rows can only be created inside
     * a RootActivityImpl.
     */
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;

    /**
     * Only stores the list; context, activity and display metrics stay null until the first
     * createHolder call.
     */
    public ShopListAdapter2(List<ShopAppInfoList> shops) {
        this.shops = shops;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        bindShop(holder,position);
    }
    /**
     * Needs the context, activity and displayMetrics fields that createHolder fills in;
     * RecyclerView creates a holder before binding it, so the normal adapter path supplies them.
     */
    public void bindShop(ShopViewHolder holder, int position) {
        final ShopAppInfoList shop = shops.get(position);
        // applyDimension with DIP and 1 returns the display's density, which is divided by
        // activity.density2 and truncated; for example 3.0 / 3.0 gives 1, while any ratio below 1
        // gives 0 and collapses every margin that uses it.
        density = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density2);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.rowFrame.setLayoutParams(rowParams);

        //shop frame
        LinearLayout.LayoutParams frameParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.setMargins(10 * density,10 * density,10 * density,10 * density);
        holder.shopFrame.setLayoutParams(frameParams);
        // The placeholder bitmap sets the icon's size even when a remote icon is shown, so it is
        // decoded and scaled on every bind.
        File imgpath = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
        Bitmap noImage1 = BitmapFactory.decodeFile(imgpath.getAbsolutePath());
        //showImage shop image resize
        if (activity.getImageScale() != 1.0f) {
            noImage1 = AppUtils.scaleBitmap(noImage1, noImage1.getWidth() * activity.getImageScale(), noImage1.getHeight() * activity.getImageScale());

        }
        // The icon's width is the placeholder's scaled width, so every row's icon column lines up
        // whether or not a remote image is shown.
        LinearLayout.LayoutParams shopImageParams = new LinearLayout.LayoutParams(noImage1.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        shopImageParams.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(shopImageParams);

        String url = String.valueOf(shop.getIconFilesId());

        // An icon id of 0 means the shop has no server image, and the placeholder is shown
        // instead.
        if (shop.getIconFilesId() != 0) {
            // Builds an HTTP Basic credential from the configured user id and password joined by a
            // colon; NO_WRAP keeps it on one line, as a header value needs.
            String encoded = Base64.encodeToString((AppConfig.getInstance().getUserId()+":"+AppConfig.getInstance().getUserPass()).getBytes(),Base64.NO_WRAP);
            String imageRequest = AppConfig.getInstance().getBaseUrl()+AppConfig.getInstance().getImageRequest();
            String imageUrl = imageRequest+"id/"+url;
            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + encoded);

            com.bumptech.glide.load.model.GlideUrl requestUrl = new com.bumptech.glide.load.model.GlideUrl(imageUrl,headerBuilder.build() );
            // override sizes the decoded image to the placeholder's dimensions, and
            // skipMemoryCache makes each bind fetch again instead of reusing an in-memory copy.
            Glide.with(this.context)
                    .load(requestUrl)
                    .skipMemoryCache(true)
                    .override(noImage1.getWidth(), noImage1.getHeight())
                    .into(holder.shopImage);
        } else {
            // Rows are recycled, so a Glide load started for an earlier shop could finish later
            // and replace the placeholder; clearing cancels it first.
            Glide.clear(holder.shopImage);
            holder.shopImage.setImageBitmap(noImage1);

        }
        // The listener captures this position's shop, so rebinding a recycled row replaces it with
        // one for the new shop.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showWebFragment(shop.getIntroductionUrl());
            }
        });

        //textFrame
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = 10 * density;
        holder.textFrame.setLayoutParams(textParams);

        //shopdetail文字色,位置
        String detailName = shop.getAppDetail();
        holder.detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detailName);

        // Long shop descriptions are limited to two lines and cut off at the end with an ellipsis.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.detailText.setLayoutParams(detailParams);
        holder.detailText.invalidate();

        //shopCode
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeParams.topMargin = 8 * density;
        holder.shopCodeFrame.setLayoutParams(codeParams);


        //ショップコード所得
        Bitmap dimage = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/shopcode-ttl.png").getAbsolutePath());

        // The title image is scaled by the same factor as the other images, keeping them in
        // proportion on every screen.
        if (activity.getImageScale() != 1.0f) {
            dimage = AppUtils.scaleBitmap(dimage, dimage.getWidth() * activity.getImageScale(), dimage.getHeight() * activity.getImageScale());

        }
        holder.shopCodeImage.setImageBitmap(dimage);
        LinearLayout.LayoutParams codeIconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeIconParams.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(codeIconParams);

        String code = shop.getShopCode();
        // The leading space separates the code from the shop code title image beside it.
        holder.shopCodeText.setText(" " + code);
        holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
        holder.shopCodeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams shopCodeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(shopCodeParams);

        //距離
        String distance = shop.getDistance();
        // The distance arrives as text; a value Float.parseFloat cannot read throws
        // NumberFormatException and the row is not bound.
        float distance1 = Float.parseFloat(distance);
        // Values of 1000 or more are shown in kilometres, for example "1500" becomes "1.50km" and
        // "850" becomes "850.00m"; String.format uses the default locale, so the decimal mark can
        // differ by device.
        if (distance1 >= 1000) {
            float distance2 = distance1 / 1000;
            distance = String.format("%.2fkm",distance2);
        } else {
            distance = String.format("%.2fm",distance1);
        }
        holder.distanceText.setText(distance);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        distanceParams.gravity = Gravity.LEFT;
        distanceParams.topMargin = 8 * density;

        holder.distanceText.setLayoutParams(distanceParams);

        //button
        LinearLayout.LayoutParams buttonParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.buttonFrame.setLayoutParams(buttonParams);

        //category type
        String category = shop.getIndustryType();
        String categoryType = null;
        // Only exact matches of these nine industry labels pick a category icon file; any other
        // text leaves categoryType null.
        if(category.equals("リラク・ボディケア")){
            categoryType = "list_cate_1_relax.png";
        }else if(category.equals("ビューティ")){
            categoryType = "list_cate_2_beauty.png";
        }else if(category.equals("医療")){
            categoryType = "list_cate_3_medi.png";
        }else if(category.equals("趣味・教育")){
            categoryType = "list_cate_4_edu.png";
        }else if(category.equals("暮らし・生活")){
            categoryType = "list_cate_5_life.png";
        }else if(category.equals("グルメ")){
            categoryType = "list_cate_6_meal.png";
        }else if(category.equals("お出かけ・レジャー")){
            categoryType = "list_cate_7_out.png";
        }else if(category.equals("ショッピング")){
            categoryType = "list_cate_8_shop.png";
        }else if(category.equals("ビジネス")){
            categoryType = "list_cate_9_business.png";
        }
        // The category icon is not scaled by the image scale, unlike the placeholder, title and
        // button images.
        Bitmap category1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/" + categoryType).getAbsolutePath());
        holder.categoryImage.setImageBitmap(category1);

        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryParams.gravity = Gravity.LEFT + Gravity.BOTTOM;
        categoryParams.topMargin = 8 * density;

        holder.categoryImage.setLayoutParams(categoryParams);

        //buttonImage
        Bitmap btn_add = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_add.png").getAbsolutePath());

        //もしお気に入りショップに登録済みの場合は表示を変更する
        if(favoriteShops != null && !favoriteShops.equals("")) {
            // The loop does not stop at a match; any favourite with the same shop code switches
            // the button to the open image.
            for(int i=0; i < favoriteShops.size(); i++){
                // ショップコードが同じならば
                if(shop.getShopCode().equals(favoriteShops.get(i).getShopCode())){
                    //開くの画像を表示する
                    btn_add = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png").getAbsolutePath());
                }
            }
        }
        // Scaling is applied after choosing between the add and open images, so both get the same
        // size.
        if (activity.getImageScale() != 1.0f) {
            btn_add = AppUtils.scaleBitmap(btn_add, btn_add.getWidth() * activity.getImageScale(), btn_add.getHeight() * activity.getImageScale());
        }
        holder.buttonImage.setImageBitmap(btn_add);
        LinearLayout.LayoutParams buttonIconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.buttonImage.setLayoutParams(buttonIconParams);


        //button click
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap sets the shared lock, so further taps on any row are ignored until
                // createHolder runs again.
                if(!clickLocked) {
                    // ボタン2回クリック処理無視
                    clickLocked = true;
                    activity.addThemeItem(shop.getShopCode());
                activity.moveCounter++;

                Bundle paramsThirdGa = new Bundle();
                paramsThirdGa.putInt("SHOP_ID", shop.getId());
                // Sends the shop's id to the activity under the key SHOP_ID with the sender name
                // "ShopOmiseAdapter" and the action "load_app_omise".
                activity.onMessage("ShopOmiseAdapter", "load_app_omise", paramsThirdGa);
                }
            }
        });

        // x_line
        Bitmap xLine = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
        // When scaling, the divider is stretched to the full screen width but keeps its own
        // height; FIT_XY then fits it into a row 2 * density tall.
        if (activity.getImageScale() != 1.0f) {
            xLine = AppUtils.scaleBitmap(xLine, activity.getScreenWidth(), xLine.getHeight());
        }
        holder.lineImage.setImageBitmap(xLine);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * density);
        lineParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lineParams);
        // 最後の行は線の下に余白を空ける
        if (shops.size() == position + 1){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * density);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = 120 * density;
            if (activity.getScreenWidth() <= 540) {
                layoutParams.bottomMargin = 160 * density;
            } else if (activity.getScreenWidth() >= 1440) {
                layoutParams.bottomMargin = 150 * density;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(layoutParams);
        }

    }
    /**
     * Every new holder reloads the favourites from preferences and resets clickLocked, so bindShop
     * shows favourites as they were when the last holder was created.
     */
    public ShopViewHolder createHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);

        context = parent.getContext();
        // The cast throws ClassCastException if the parent's Context is not a RootActivityImpl.
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();

        //お気に入りのお店の情報を取得
        Gson gson = new Gson();
        String _favoriteShops = AppPreferences.getInstance(context).getArrayShop();
        // Turns the saved JSON array back into shop objects, whose shop codes bindShop compares to
        // choose the add or open button image.
        favoriteShops = new Gson().fromJson(_favoriteShops, new TypeToken<List<ShopAppInfoList>>(){}.getType());

        //ボタン2回タップ対策
        clickLocked = false;

        ShopViewHolder shopViewHolder = new ShopViewHolder(v);
        return shopViewHolder;
    }

    /**
     * Looks up each row view once at creation so recycled rows can be rebound without searching
     * the layout again.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder{
        LinearLayout rowFrame,shopFrame,shopCodeFrame,buttonFrame,textFrame;
        TextView distanceText,shopCodeText,detailText;
        ImageView shopImage,shopCodeImage,categoryImage,buttonImage,lineImage;
        public ShopViewHolder(View itemView) {
            super(itemView);
            //使いまわすレイアウト・view
            rowFrame = (LinearLayout)itemView.findViewById(R.id.list_shop_frame_row);
            shopFrame = (LinearLayout)itemView.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout)itemView.findViewById(R.id.frame_shopcode);
            buttonFrame = (LinearLayout)itemView.findViewById(R.id.frame_button);
            textFrame = (LinearLayout)itemView.findViewById(R.id.frame_text);
            detailText = (TextView)itemView.findViewById(R.id.text_detail);
            distanceText = (TextView)itemView.findViewById(R.id.text_distance);
            shopCodeText = (TextView)itemView.findViewById(R.id.text_shop_code);

            shopImage = (ImageView)itemView.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)itemView.findViewById(R.id.img_shopcode);
            categoryImage = (ImageView)itemView.findViewById(R.id.img_category);
            buttonImage = (ImageView)itemView.findViewById(R.id.img_button);
            lineImage = (ImageView)itemView.findViewById(R.id.img_line);

        }

    }


}
