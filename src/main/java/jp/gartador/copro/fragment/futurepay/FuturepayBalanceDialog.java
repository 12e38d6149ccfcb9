/*
 * Shows a balance popup as a DialogFragment whose Dialog is built in onCreate and simply handed
 * back by onCreateDialog. onCreate captures the activity and display metrics, then makes a
 * title-less, full-screen, transparent Dialog with its content layout. It then calls setupViews
 * and after that bindBalance(null), in that order. setupViews stacks, inside a bordered content
 * layout, a header image with a large total overlaid on it, a label image and three BalanceRow
 * rows split by dotted-line images, and places a close button on the outer frame. bindBalance
 * keeps the last non-null JSON it receives, fills each row, and shows the sum of the three
 * balances in the header text. Data passed before onCreate is therefore stored and shown when
 * onCreate binds.
 */
package jp.gartador.copro.fragment.futurepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Images are read from local files under AppPreferences prefixes and scaled by the activity's
 * getEndX() value when it is not 1, the same way for each image.
 */
public class FuturepayBalanceDialog extends DialogFragment {
	Resources resources;
	private RootActivityImpl activity;
    private DisplayMetrics displayMetrics;
	private String TAG = "FuturepayBalanceDialog";

	private FrameLayout frame;
	private LinearLayout contentLayout;
	private Dialog dialog;

	//残高表示
	private ImageView imageView;
	private TextView balanceText;
	/**
	 * The three rows are created in setupViews; bindBalance returns early while any of them is
	 * still null.
	 */
	private BalanceRow basicRow;
	private BalanceRow bonusRow;
	private BalanceRow couponRow;

    /**
     * Last non-null JSON given to bindBalance; a later call with null re-binds this same object.
     */
    private JSONObject data = null;
    /**************************************************************************
     * Constructor
     **************************************************************************/
	public FuturepayBalanceDialog() {
		super();
	}

    /**************************************************************************
     * Setup components
     **************************************************************************/
    public void setupViews(){
        // Looks views up on the dialog, so setContentView must already have been called on it, as
        // onCreate does before calling this.
        this.frame = (FrameLayout)this.dialog.findViewById(R.id.futurepay_dialog_frame);
        this.contentLayout = (LinearLayout)this.dialog.findViewById(R.id.futurepay_dialog_layout);
        // 枠設定
        this.contentLayout.setBackgroundResource(R.drawable.frame_border);

        Bitmap bitmap_title = null;

        // Frame for the header, so the total text can be drawn over the header image instead of
        // below it.
        FrameLayout layout = new FrameLayout(this.getActivity());

        //****************************************************************************************************
        // 「電子マネーステータス」
        //****************************************************************************************************
        String file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_balance.png";
        File file_title = new File(file_path);
        bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
            bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                    bitmap_title.getWidth() * this.activity.getEndX(),
                    bitmap_title.getHeight() * this.activity.getEndX()
            );
        }
        
        //セット
        this.imageView = new ImageView(this.getActivity());
        this.imageView.setImageBitmap(bitmap_title);
        //表示位置設定
        int dp_top_title  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.displayMetrics);
        int dp_left_title = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.displayMetrics);
        int dp_right_title = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.displayMetrics);
        int dp_bottom_title  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.displayMetrics);
        // The header image is sized exactly to its (possibly scaled) bitmap, and the text overlay
        // below is sized relative to it.
        FrameLayout.LayoutParams params_title = new FrameLayout.LayoutParams(bitmap_title.getWidth(), bitmap_title.getHeight());
        params_title.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params_title.topMargin    = dp_top_title;
    	params_title.leftMargin   = dp_left_title;
    	params_title.rightMargin   = dp_right_title;
    	params_title.bottomMargin = dp_bottom_title;
		this.imageView.setLayoutParams(params_title);
        layout.addView(this.imageView);

        //****************************************************************************************************
		//残高金額
        //****************************************************************************************************
        this.balanceText = new TextView(this.getActivity());
        this.balanceText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);  //右寄せ
        this.balanceText.setTextColor(Color.BLACK);
    	this.balanceText.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
	    // setTextSize(float) takes scaled pixels (sp), so 70 follows the user's font-size setting.
	    // "0" stays visible until bindBalance succeeds.
	    this.balanceText.setTextSize(70);  //文字サイズ
	    this.balanceText.setText("0");  //初期値
        int dp_bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.displayMetrics);
        // The text box is 70% of the image width and 75% of its height, and starts 40% down and 3%
        // in. For a 600x200 bitmap that is 420x150 px, 80 px from the top and 18 px from the left.
        FrameLayout.LayoutParams param_text = new FrameLayout.LayoutParams((int)(bitmap_title.getWidth()*0.7), (int)(bitmap_title.getHeight()*0.75));
        param_text.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        param_text.topMargin = (int)(bitmap_title.getHeight()*0.4);
        param_text.leftMargin = (int)(bitmap_title.getWidth()*0.03);
        param_text.bottomMargin = dp_bottom;
	    this.balanceText.setLayoutParams(param_text);
	    layout.addView(this.balanceText);
		// The header frame is the first child of contentLayout, so it sits above the label image
		// and the rows.
		contentLayout.addView(layout);
        
        //****************************************************************************************************
		//「ご利用可能額」
        //****************************************************************************************************
        file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_obi.png";
        file_title = new File(file_path);
        bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
            bitmap_title = AppUtils.scaleBitmap(bitmap_title,
                    bitmap_title.getWidth() * this.activity.getEndX(),
                    bitmap_title.getHeight() * this.activity.getEndX()
            );
        }

        this.imageView = new ImageView(this.getActivity());
        this.imageView.setImageBitmap(bitmap_title);
        //表示位置設定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmap_title.getWidth(), bitmap_title.getHeight());
    	params.gravity = Gravity.CENTER_HORIZONTAL;
    	params.leftMargin = dp_left_title;
    	params.rightMargin = dp_right_title;
    	params.bottomMargin = dp_bottom_title;
        this.imageView.setLayoutParams(params);
        contentLayout.addView(this.imageView);

        //****************************************************************************************************
        //残高表示用列(口座残高)
        //****************************************************************************************************
        this.basicRow = new BalanceRow(this.getActivity());
        this.basicRow.createViews();
        int dp_top_between    = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.displayMetrics);
        int dp_bottom_between = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.displayMetrics);
        // MATCH_PARENT width lets each row span the content layout so its three weighted columns
        // can divide it; 3dp above and below separates rows from the dotted lines.
        LinearLayout.LayoutParams params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params_row.gravity = Gravity.CENTER_HORIZONTAL;
        params_row.topMargin    = dp_top_between;
        params_row.bottomMargin = dp_bottom_between;
        this.basicRow.setLayoutParams(params_row);
		contentLayout.addView(this.basicRow);

		//****************************************************************************************************
		//点線
        //****************************************************************************************************
        file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_dotted.png";
        file_title = new File(file_path);
        bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
        	bitmap_title = AppUtils.scaleBitmap(bitmap_title,
				bitmap_title.getWidth() * this.activity.getEndX(),
				bitmap_title.getHeight() * this.activity.getEndX());
        }

        this.imageView = new ImageView(this.getActivity());
        this.imageView.setImageBitmap(bitmap_title);
        //表示位置設定
        params = new LinearLayout.LayoutParams(bitmap_title.getWidth(), bitmap_title.getHeight());
    	params.gravity = Gravity.CENTER_HORIZONTAL;
        this.imageView.setLayoutParams(params);
        contentLayout.addView(this.imageView);
        
        //****************************************************************************************************
        //残高表示用列(ボーナス)
        //****************************************************************************************************
        this.bonusRow = new BalanceRow(this.getActivity());
        this.bonusRow.createViews();
        params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params_row.gravity = Gravity.CENTER_HORIZONTAL;
        params_row.topMargin    = dp_top_between;
        params_row.bottomMargin = dp_bottom_between;
        this.bonusRow.setLayoutParams(params_row);
        contentLayout.addView(this.bonusRow);
		
		//****************************************************************************************************
		//点線
        //****************************************************************************************************
        file_path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "/orix/login-popup_dotted.png";
        file_title = new File(file_path);
        bitmap_title = BitmapFactory.decodeFile(file_title.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
        	bitmap_title = AppUtils.scaleBitmap(bitmap_title,
				bitmap_title.getWidth() * this.activity.getEndX(),
				bitmap_title.getHeight() * this.activity.getEndX());
        }
        this.imageView = new ImageView(this.getActivity());
        this.imageView.setImageBitmap(bitmap_title);
        //表示位置設定
        params = new LinearLayout.LayoutParams(bitmap_title.getWidth(), bitmap_title.getHeight());
    	params.gravity = Gravity.CENTER_HORIZONTAL;
        this.imageView.setLayoutParams(params);

        contentLayout.addView(this.imageView);
        
        //****************************************************************************************************
        //残高表示用列(クーポン)
        //****************************************************************************************************
        this.couponRow = new BalanceRow(this.getActivity());
        this.couponRow.createViews();
        // Only the last row gets a 25dp bottom margin, leaving space below the list inside the
        // border.
        dp_bottom_between = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.displayMetrics);
        params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params_row.gravity = Gravity.CENTER_HORIZONTAL;
        params_row.topMargin    = dp_top_between;
        params_row.bottomMargin = dp_bottom_between;
        this.couponRow.setLayoutParams(params_row);
		contentLayout.addView(this.couponRow);

        //****************************************************************************************************
		//閉じるボタン
        //****************************************************************************************************
		String path = AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/beacon/pop_close.png";  //beaconと同じ
        File file = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        //サイズ変更
        if(this.activity.getEndX() != 1) {
        	bitmap = AppUtils.scaleBitmap(bitmap,
				bitmap.getWidth() * this.activity.getEndX(),
				bitmap.getHeight() * this.activity.getEndX()
        	);
        }

    	ImageButton closeButton = new ImageButton(this.getActivity());
		closeButton.setBackground(null);
    	closeButton.setImageBitmap(bitmap);
       	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                dismiss();
			}
		});
       	// The button box is the bitmap size plus 10 px of height, and it is right-aligned at the
       	// top of the outer frame, not inside contentLayout.
       	FrameLayout.LayoutParams params_close = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()+10);
       	params_close.gravity = Gravity.RIGHT;
       	closeButton.setLayoutParams(params_close);
		this.frame.addView(closeButton);

		//枠位の大きさまた調整
        int margin = bitmap.getWidth()/4;
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.setMargins(margin, margin, margin, margin);
		this.contentLayout.setLayoutParams(contentParams);
    }

    /**
     * Binds in this order: rows basic, bonus and coupon, then the total. A JSONException thrown by
     * getJSONObject when a key is missing is caught and ignored, so rows not yet reached and the
     * total keep their previous text.
     */
    public void bindBalance(JSONObject data){
        try{
            // A null argument keeps the data stored earlier instead of clearing it, which lets
            // onCreate's bindBalance(null) show data supplied before the views existed.
            if(data != null) {
                this.data = data;
            }
            if(this.data == null) {
                return;
            }
            // Before setupViews has run there is nothing to fill; the data stays stored for a
            // later call.
            if(this.basicRow == null || this.bonusRow == null || this.couponRow == null) {
                return;
            }
            if(this.balanceText == null) {
                return;
            }
            // 口座残高
            JSONObject basic = this.data.getJSONObject("basic");
            String title = this.activity.getResources().getString(R.string.future_pay_balance_account);
            this.basicRow.bindRow(basic, title);

            // ボーナス残高
            JSONObject bonus = this.data.getJSONObject("bonus");
            title = this.activity.getResources().getString(R.string.future_pay_balance_bonus);
            this.bonusRow.bindRow(bonus, title);

            // クーポン残高
            JSONObject coupon = this.data.getJSONObject("coupon");
            title = this.activity.getResources().getString(R.string.future_pay_balance_coupon);
            this.couponRow.bindRow(coupon, title);

            // 金額表示
            int balance = 0;
            // Balances arrive as strings and are parsed; null ones add nothing. For basic "1200",
            // bonus null and coupon "300", the total is 1500.
            if(!basic.isNull("balance")){
                String value = basic.getString("balance");
                balance += Integer.valueOf(value);
            }
            if(!bonus.isNull("balance")) {
                String value = bonus.getString("balance");
                balance += Integer.valueOf(value);
            }
            if(!coupon.isNull("balance")) {
                String value = coupon.getString("balance");
                balance += Integer.valueOf(value);
            }

            // %,d adds the default locale's grouping separator, so 1500 is shown as "1,500" in the
            // header, with no currency unit, unlike the rows.
            this.balanceText.setText(String.format("%,d", balance));
        }catch(JSONException e){

        }
    }

	/**
	 * Event
	 **************************************************************************/
	/*
	 * 作成イベント
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 基底処理
		super.onCreate(savedInstanceState);
		// アクティビティ差し替え
    	this.activity = (RootActivityImpl) getActivity();
    	this.resources = getActivity().getResources();
        // The activity and display metrics must be set before setupViews and BalanceRow use them.
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();

		// ダイアログ設定
    	this.dialog = new Dialog(getActivity());
		// タイトル消去
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Removing the title is requested just above and before setContentView, because
		// Window.requestFeature must come before content is set. The fullscreen flag hides the
		// status bar while the dialog shows.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 背景透過
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ダイアログレイアウト設定
        dialog.setContentView(R.layout.fragment_futurepay_dialog);

        // 各所のセットアップ
        this.setupViews();
        // 表示するデータバインド
        this.bindBalance(null);
	}

	/**
     * onCreateDialog
     */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Returns the dialog built and filled in onCreate instead of creating a new one, so its
    	// views and bound data are already in place.
    	return this.dialog;
    }

    /**
     * One horizontal row with three columns: account title, amount and expiry. createViews must
     * run before bindRow, because bindRow writes to the three TextViews.
     */
    private class BalanceRow extends LinearLayout {

        // 口座名
        private TextView titleView;
        // 残高
        private TextView amountView;
        // 有効期限
        private TextView expiryView;

        public BalanceRow(Activity context){
            super(context);
        }

        /**
         * Each column is MATCH_PARENT with weight 1, so the three share the row width about
         * equally, less their margins.
         */
        public void createViews() {
            this.setOrientation(LinearLayout.HORIZONTAL);

            // 口座名の追加
            int dp_padding    = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            this.titleView = new TextView(getActivity());
            this.titleView.setTextColor(Color.BLACK);
            this.titleView.setPadding(dp_padding,0, 0, 0);
            this.titleView.setGravity(Gravity.LEFT);  //左寄せ
            // The density value times 0.05 is truncated to int, so any getDensity() result below
            // 20 gives a margin of 0.
            int dp_left_padding = (int)(activity.getDensity() * 0.05);
            activity.getDensity();
            LinearLayout.LayoutParams param_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            param_text.leftMargin = dp_left_padding;
            this.titleView.setLayoutParams(param_text);
            this.addView(this.titleView);

            // 残高の追加
            this.amountView = new TextView(getActivity());
            this.amountView.setTextColor(Color.BLACK);
            this.amountView.setGravity(Gravity.RIGHT);  //右寄せ
            dp_left_padding    = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            int dp_right_padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
            param_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            param_text.leftMargin = dp_left_padding;
            param_text.rightMargin = dp_right_padding;
            this.amountView.setLayoutParams(param_text);
            this.addView(this.amountView);

            // 有効期限の追加
            this.expiryView = new TextView(getActivity());
            this.expiryView.setTextColor(Color.BLACK);
            this.expiryView.setGravity(Gravity.RIGHT);  //右寄せ
            int dp_right_margin = (int)(activity.getDensity() * 0.05);
            param_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            param_text.rightMargin = dp_right_margin;
            this.expiryView.setLayoutParams(param_text);
            this.addView(this.expiryView);
        }

        /**
         * The amount is set only when "balance" is non-null; otherwise the view keeps its earlier
         * text, which is empty on the first bind. Any JSONException here is caught and ignored.
         */
        public void bindRow(JSONObject data, String title) {
            try{

                this.titleView.setText(title);
                String now = "YYYY-MM-DD";

                String unit = activity.getResources().getString(R.string.future_pay_balance_currency);
                if(!data.isNull("balance")){
                    String value = data.getString("balance");
                    int balance = Integer.valueOf(value);
                    // The number is grouped and then followed by the currency unit string, e.g.
                    // 12345 becomes "12,345" plus the unit.
                    this.amountView.setText(String.format("%,d", balance) + unit);
                }

                String expiryFormat = activity.getResources().getString(R.string.future_pay_emoney_expired_format);
                String expiry;
                // Expects "expiration" as three parts joined by "-", which are put in place of the
                // YYYY, MM and DD tokens in the format string in that order.
                if(!data.isNull("expiration")) {
                    now = data.getString("expiration");
                    String[] elem = now.split("-");
                    expiry = expiryFormat.replace("YYYY", elem[0]);
                    expiry = expiry.replace("MM", elem[1]);
                    expiry = expiry.replace("DD", elem[2]);
                }else{
                    // With no expiration, each token in the format becomes "-", so the row still
                    // shows the format's fixed text.
                    expiry = expiryFormat.replace("YYYY", "-");
                    expiry = expiry.replace("MM", "-");
                    expiry = expiry.replace("DD", "-");
                }

                this.expiryView.setText(expiry);
            }catch(JSONException e){

            }
        }
    }

}
