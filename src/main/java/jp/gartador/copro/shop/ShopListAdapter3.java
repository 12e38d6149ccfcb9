/*
 * Binds a list of shop records to RecyclerView rows built from the shop_list_row layout, setting
 * each row's sizes, margins, text styles and images in code at bind time. inflateRow runs for each
 * new holder and captures three things bindShop depends on: the parent's context cast to
 * RootActivityImpl, its display metrics, and the saved shop list read from preferences as JSON.
 * bindShop decodes local image files from base paths held in preferences, fetches a shop icon over
 * HTTP with a Basic Authorization header through Glide, and sets two click handlers that pass work
 * back to the activity. A public loading flag, shared by all rows, lets only one add-button click
 * through until the flag is cleared again, which inflateRow does.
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
 * Declared without a type argument, so onBindViewHolder receives the base ViewHolder and casts it
 * to ShopViewHolder; the cast holds because onCreateViewHolder only ever returns holders from
 * inflateRow.
 */
public class ShopListAdapter3 extends RecyclerView.Adapter{

    /**
     * Stays null until the first inflateRow call, so bindShop must not run before a holder has
     * been created.
     */
    private Context context;
    private List<ShopAppInfoList> shops;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    int dpUnit;
    /**
     * Holds the shops saved in preferences; it is null until inflateRow runs, and also when the
     * stored JSON string is null or empty, because Gson returns null for those.
     */
    List<ShopAppInfoList> shopsCode = null;

    /**
     * The list is held by reference, so later changes the caller makes to it are what getItemCount
     * and bindShop see.
     */
    public ShopListAdapter3(List<ShopAppInfoList> resultList) {
        this.shops = resultList;
    }

    @Override
    public int getItemCount() {
        // 件数を返却
        return shops.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // レイアウトをviewとして保持し、ViewHolderを作成
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row毎にデータを入れ込み
        bindShop((ShopViewHolder)holder, position);
    }
    /**
     * Rebuilds every layout parameter, text style, image and click listener on each bind, so a
     * recycled holder carries nothing over from the row it showed before.
     */
    public void bindShop(ShopViewHolder holder, int position){
        // 任意のデータをとりだす
        final ShopAppInfoList shop = shops.get(position);
        /*デバイス上のピクセルサイズを取得*/
        dpUnit = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1,
                displayMetrics)
                / ((RootActivityImpl)activity).density2);
        /*画面全体*/
        LinearLayout.LayoutParams paramsAll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(paramsAll);

        /*リスト共通パーツ*/
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Ten units on each side; with a dpUnit of 2 that is 20 pixels.
        params.setMargins(dpUnit *10, dpUnit *10, dpUnit *10, dpUnit *10);
        holder.listFrame.setLayoutParams(params);

        /*画像(左カラム)*/
        String basePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
        // The no-image placeholder is decoded here even when an icon will be downloaded, because
        // its size sets the icon's width and the Glide target size.
        File file = new File(basePath + "news/news_list_no_img.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Both sides are multiplied by getEndX, so a 100x50 bitmap with an endX of 2 becomes
        // 200x100; an endX of 1 leaves it unchanged.
        if (activity.getEndX() !=1){
            bitmap = AppUtils.resizeBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                bitmap.getWidth(),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(params5);
        /*shopアイコン画像*/
        String fileName = String.valueOf(shop.getIconFilesId());
        // An iconFilesId of 0 means the shop has no icon, so the placeholder is shown instead of
        // making a request.
        if(shop.getIconFilesId() != 0){
            // Builds the value "Basic " plus Base64 of "userId:userPass" from AppConfig; NO_WRAP
            // keeps the encoded text on a single line, as a header value needs.
            String baseAuth = android.util.Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
            String imageBaseUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest();
            //サイト上の画像URL
            String url = imageBaseUrl + "id/" + fileName;
            //認証ヘッダの設定
            LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + baseAuth);
            // The Authorization header travels with this GlideUrl, and override() further on makes
            // Glide size the result to the placeholder's width and height.
            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers.build());
            //指定したurlからダウンロード
            Glide.with(context)
                    .load(glideUrl)
                    .skipMemoryCache(true)
                    //画像サイズを指定
                    .override((int)bitmap.getWidth(), (int)bitmap.getHeight())
                    .into(holder.shopImage);
        }else{
            // Cancels any load still pending for this recycled ImageView, so an icon requested for
            // an earlier row cannot arrive after the placeholder is set.
            Glide.clear(holder.shopImage);
            holder.shopImage.setImageBitmap(bitmap);
        }
        /*shop画像がクリックされる*/
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured shop is final, so each row's listener opens that row's own
                // introduction URL.
                activity.showWebFragment(shop.getIntroductionUrl());
            }
        });

        /*テキスト縦並びの位置指定 W:-1 H:-2 */
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.leftMargin = 10 * dpUnit;
        holder.textFrame.setLayoutParams(params3);

        /*テキスト①*/
        String detail = shop.getAppDetail();
        holder.detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        // Detail text stops at two lines and ends with an ellipsis when it is longer.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams paramsDetail = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(paramsDetail);
        holder.detailText.invalidate();

        /*shopCode操作*/
        /*項目枠パーツ*/
        params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.topMargin = 8 * dpUnit;
        holder.shopCodeFrame.setLayoutParams(params3);

        /*タイトル文字画像 shopcode-ttl.png*/
        basePath = AppPreferences.getInstance(context).getUrlCommon();
        file = new File(basePath + "wagamachi/shopcode-ttl.png");
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() !=1){
            bitmap = AppUtils.resizeBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }
        holder.shopCodeImage.setImageBitmap(bitmap);
        params5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(params5);

        /* shopcode  */
        String shopCode = shop.getShopCode();
        // The leading space keeps the code apart from the title image beside it.
        holder.shopCodeText.setText(" " + shopCode);
        holder.shopCodeText.setTextColor(Color.rgb(87, 196, 235));
        holder.shopCodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(params3);

        //距離表示
        float distance = Float.parseFloat(shop.getDistance());
        String text = "";
        // Values of 1000 and above are shown in kilometres, so "1234.5" becomes "1.23km" while
        // "850" becomes "850.00m"; String.format uses the device's default locale for the decimal
        // separator.
        if(distance >=1000){
            text =  String.format("%.2fkm", distance / 1000);
        }else{
            text =  String.format("%.2fm", distance);
        }
        holder.distanceText.setText(text);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.distanceText.setTextColor(Color.rgb(244, 128, 18));
        LinearLayout.LayoutParams params35 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params35.gravity = Gravity.LEFT;
        params35.topMargin = 8 * dpUnit;
        holder.distanceText.setLayoutParams(params35);

        /*左下カテゴリ項目枠パーツ*/
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonFrame.setLayoutParams(params4);
        basePath = AppPreferences.getInstance(context).getUrlCommon();
        String industryType = shop.getIndustryType();
        String filename2 = null;
        // Maps each industry name to its category icon file; a name matching none of the nine
        // leaves filename2 null, so the path ends in "wagamachi/null".
        if(industryType.equals("リラク・ボディケア")){
            filename2 = "list_cate_1_relax.png";
        }else if(industryType.equals("ビューティ")){
            filename2 = "list_cate_2_beauty.png";
        }else if(industryType.equals("医療")){
            filename2 = "list_cate_3_medi.png";
        }else if(industryType.equals("趣味・教育")){
            filename2 = "list_cate_4_edu.png";
        }else if(industryType.equals("暮らし・生活")){
            filename2 = "list_cate_5_life.png";
        }else if(industryType.equals("グルメ")){
            filename2 = "list_cate_6_meal.png";
        }else if(industryType.equals("お出かけ・レジャー")){
            filename2 = "list_cate_7_out.png";
        }else if(industryType.equals("ショッピング")){
            filename2 = "list_cate_8_shop.png";
        }else if(industryType.equals("ビジネス")){
            filename2 = "list_cate_9_business.png";
        }
        file = new File(basePath + "wagamachi/" + filename2);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Unlike the other images, the category icon is not rescaled by getEndX.
        holder.categoryImage.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params6.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params6.topMargin = 8 * dpUnit;
        holder.categoryImage.setLayoutParams(params6);

        /*追加ボタン画像 btn_add.png*/
        basePath = AppPreferences.getInstance(context).getUrlCommon();
        file = new File(basePath + "wagamachi/btn_add.png");
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // If the stored list holds an entry with this shop's code, btn_open replaces btn_add; the
        // loop does not stop at the first match, but every match chooses the same file.
        if(shopsCode != null){
            if (!shopsCode.equals("")){
                for(int i = 0; i<shopsCode.size(); i++ ){
                    if(shop.getShopCode().equals(shopsCode.get(i).getShopCode())){
                        file = new File(basePath + "wagamachi/btn_open.png");
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
            }
        }
        if (activity.getEndX() !=1){
            bitmap = AppUtils.resizeBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }
        holder.buttonImage.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonImage.setLayoutParams(params7);

        //追加ボタン画像がクリックされた時
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag belongs to the adapter, not the row, so after one click every add
                // button in the list ignores taps until inflateRow clears it.
                if(!loading) {
                    loading = true;
                    activity.addThemeItem(shop.getShopCode());
                    ((RootActivityImpl) activity).moveCounter++;
                    Bundle arg = new Bundle();
                    // The activity receives the shop's id under the key SHOP_ID, with
                    // "ShopOmiseAdapter" and "load_app_omise" naming the sender and the message.
                    arg.putInt("SHOP_ID", shop.getId());
                    ((RootActivityImpl) activity).onMessage("ShopOmiseAdapter", "load_app_omise", arg);
                }
            }
        });

        //ライン 共通
        basePath = AppPreferences.getInstance(context).getUrlCommonCommon();
        file = new File(basePath + "common/common_line.png");
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getEndX() !=1){
            // The width is replaced by activity.getDensity() and the height kept; FIT_XY then
            // stretches the image to fill the full row width at a height of two units.
            bitmap = AppUtils.resizeBitmap(bitmap, activity.getDensity(), bitmap.getHeight());
        }
        holder.lineImage.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpUnit * 2);
        params8.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(params8);

        //最後の部分の線の幅設定
        if(shops.size() == position + 1){
            LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpUnit * 2 );
            params9.gravity = Gravity.BOTTOM;
            params9.bottomMargin = 120 * dpUnit;
            //540 以下
            if(activity.getDensity() <= 540){
                params9.bottomMargin = 160 * dpUnit;
            }else if(activity.getDensity() >= 1440){
                params9.bottomMargin = 150 * dpUnit;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(params9);
        }
    }

    /**
     * 行を定義するクラス
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowFrame;
        LinearLayout listFrame;
        ImageView lineImage;
        ImageView shopImage;
        TextView shopCodeText;
        ImageView shopCodeImage;
        LinearLayout shopCodeFrame;
        LinearLayout buttonFrame;
        LinearLayout textFrame;
        TextView detailText;
        TextView distanceText;
        ImageView categoryImage;
        ImageView buttonImage;

        /**
         * コンストラクタ
         *
         * @param itemView Row一行分のViewGroup
         */
        public ShopViewHolder(View itemView) {
            super(itemView);
            // Each field is looked up once per holder; if an id is absent from shop_list_row the
            // field is null and bindShop fails on it.
            rowFrame = (LinearLayout)itemView.findViewById(R.id.list_shop_frame_row);
            listFrame = (LinearLayout)itemView.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout)itemView.findViewById(R.id.frame_shopcode);
            buttonFrame = (LinearLayout)itemView.findViewById(R.id.frame_button);
            textFrame = (LinearLayout)itemView.findViewById(R.id.frame_text);
            detailText = (TextView) itemView.findViewById(R.id.text_detail);
            shopCodeText = (TextView) itemView.findViewById(R.id.text_shop_code);
            distanceText = (TextView) itemView.findViewById(R.id.text_distance);
            shopImage = (ImageView) itemView.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)itemView.findViewById(R.id.img_shopcode);
            categoryImage = (ImageView)itemView.findViewById(R.id.img_category);
            buttonImage = (ImageView)itemView.findViewById(R.id.img_button);
            lineImage = (ImageView)itemView.findViewById(R.id.img_line);
        }
    }

    /**
     * 行のViewHolderを作成
     *
     * @param parent   親ViewのViewGroup
     * @param viewType viewType
     * @return 定義したRowのViewHolder
     */
    public ShopViewHolder inflateRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's own parameters resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);

        context = parent.getContext();
        // Throws ClassCastException unless the RecyclerView sits in a RootActivityImpl, whose
        // members bindShop and the click listeners call.
        activity = (RootActivityImpl)context;
        /*Acticity以外からResourcesの取得*/
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String shopCode = AppPreferences.getInstance(context).getArrayShop();
        // The saved list is read again for each new holder, so changes in preferences only show in
        // the button images once new holders are inflated.
        shopsCode = gson.fromJson(shopCode, new TypeToken<List<ShopAppInfoList>>(){}.getType());
        //ローディングフラグを解除
        loading = false;
        return new ShopViewHolder(itemView);
    }
    /**
     * Public, so code outside the adapter can also read or reset the click guard.
     */
    public boolean loading = false;
}
