/*
 * Builds a favorites settings panel: a title image, then a table with one row for the payment
 * registrar and one for each of its shops, and, outside install mode, a text image underneath.
 * Each row pairs a truncated name with a SeekBar used as an on/off switch, which starts on when
 * that id is in the favorite response's shop id list. buildView stores baseSize and scale before
 * creating any row, and the rows read both while binding. Releasing a switch snaps it to an end
 * and passes a Bundle with FAVORITE_REGIST and FAVORITE_ID to the listener, so register one before
 * the user can touch a switch.
 */
package jp.gartador.copro.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopInfo2;
import jp.gartador.copro.prefs.AppPreferences;

/***********************************************************
 * Favoriteタブのお気に入りリストクラス
 ***********************************************************/
public class FavoriteFrame extends FrameLayout {

	/**
	 * Receives the Bundle built by every row's release handler, and is called directly from that
	 * handler.
	 */
	protected FavoriteChangeListener listener;
	private Resources resources;
	private Context context;
	/**
	 * Pixel width of the display, matched against fixed widths to add extra top margins; widths
	 * not listed, such as 1200, get no extra.
	 */
	int screenWidth;
	/**
	 * Both stay 0 until buildView copies the activity's density and end-X factor, which the rows
	 * then use for every size.
	 */
	private float baseSize = 0.0f;
	private float scale = 0.0f;

	/**
	 * Estimated pixel height of everything placed by buildView, summed from the title, the rows
	 * and the optional text image.
	 */
	public int contentHeight;

	public FavoriteFrame(Context context) {
		super(context);
		this.context = context;
		resources = context.getResources();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
	}

	public void buildView(RootActivityImpl pActivity){
		buildView(pActivity, false);
	}

	/**
	 * Each call adds new views without removing earlier ones; pIsInstall swaps in the install
	 * title image and leaves out the settings text image.
	 */
	public void buildView(RootActivityImpl pActivity, boolean pIsInstall){
		baseSize = pActivity.getDensity();
		scale = pActivity.getEndX();

		Bitmap bmp;
		Bitmap resizeBmp;

		String resourceUrl = AppPreferences.getInstance(pActivity.getApplicationContext()).getUrlCommon();

		// The settings title is always decoded first and then replaced when pIsInstall is true.
		bmp = BitmapFactory.decodeFile(new File(resourceUrl
				+ "setting/setting_attribute_favtitle.png").getAbsolutePath());
		if(pIsInstall){
			bmp = BitmapFactory.decodeFile(new File(resourceUrl
					+ "install/install_attribute_favtitle.png").getAbsolutePath());
		}
		// Both sides are multiplied by scale, so a 300x60 image at scale 1.5 becomes 450x90.
		resizeBmp = AppUtils.scaleBitmap(bmp,bmp.getWidth() * scale,bmp.getHeight() * scale);
		// タイトル
		ImageView title = new ImageView(context);
		title.setImageBitmap(resizeBmp);
		FrameLayout.LayoutParams TitleLayPara = new FrameLayout.LayoutParams(resizeBmp.getWidth(), resizeBmp.getHeight());
		TitleLayPara.gravity = Gravity.LEFT;
		// Only the listed widths get a title margin; any other width leaves it at 0.
		if (screenWidth >= 1440 && screenWidth <= 1600)TitleLayPara.topMargin = 90;
		else if(screenWidth == 1080)TitleLayPara.topMargin = 80;
		else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800)TitleLayPara.topMargin = 55;
		else if(screenWidth == 540 || screenWidth == 480)TitleLayPara.topMargin = 40;
		title.setLayoutParams(TitleLayPara);
		addView(title);

		// お気に入りアイテムのリスト
		TableLayout table = new TableLayout(context);

		FavoriteRow favoriteRow = new FavoriteRow(context);
		boolean favorite = false;
		// The registrar is marked favorite only when the id list is non-null, non-empty and
		// contains its id.
		if (RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0) {
			if(RootActivityImpl.favoriteResponse.getShopIds()
					.contains(RootActivityImpl.paymentRegistrar.getId()))favorite = true;
		}
		// The registrar's own row comes first, so the table holds shops.size()+1 rows, the count
		// used for contentHeight.
		table.addView(favoriteRow.bind(RootActivityImpl.paymentRegistrar, favorite));
		for (ShopInfo2 item : RootActivityImpl.paymentRegistrar.getShops()) {
			favoriteRow = new FavoriteRow(context);

			favorite = false;
			if (RootActivityImpl.favoriteResponse.getShopIds() != null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0) {
				if(RootActivityImpl.favoriteResponse.getShopIds().contains(item.getId()))favorite = true;
			}

			table.addView(favoriteRow.bind(item, favorite));
		}

		int titlePos = 0;
		// Title height plus a 15*scale gap, e.g. 90 + 22.5 truncates to 112.
		titlePos = (int) (resizeBmp.getHeight() + scale * 15);

		// タイトルの下に配置
		FrameLayout.LayoutParams ListLayPara = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ListLayPara.topMargin = (int) (resizeBmp.getHeight() + scale * 15);
		// Same base as titlePos plus a width-based extra, e.g. title 90, scale 1.5, width 1080
		// gives 90+22.5+80, truncated to 192.
		if (screenWidth >= 1440 && screenWidth <= 1600) ListLayPara.topMargin = (int) (resizeBmp.getHeight() + scale * 15 + 100);
		else if(screenWidth == 1080)ListLayPara.topMargin = (int) (resizeBmp.getHeight() + scale * 15 + 80);
		else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800)ListLayPara.topMargin = (int) (resizeBmp.getHeight() + scale * 15 + 45);
		else if(screenWidth == 540 || screenWidth == 480)ListLayPara.topMargin = (int) (resizeBmp.getHeight() + scale * 15 + 35);
		table.setLayoutParams(ListLayPara);

		addView(table);
		table.invalidate();

		// Uses rowHeight from the last bound row, since every row sets it to baseSize*0.15; with
		// baseSize 1080, scale 1.5, titlePos 112 and 5 shops this is 112 + 6*162 + 22 = 1106. The
		// list's width-based extra margin is not part of this sum.
		contentHeight = titlePos + ((RootActivityImpl.paymentRegistrar.getShops().size()+1)*favoriteRow.rowHeight + (int)(scale*15));

		if(!pIsInstall)
		{
			// 設定テキスト =================================================================
			bmp = BitmapFactory.decodeFile(new File(resourceUrl
					+ "setting/setting_attribute_favtxt.png").getAbsolutePath());

			resizeBmp = AppUtils.scaleBitmap(bmp,bmp.getWidth() * scale,bmp.getHeight() * scale);
			ImageView text = new ImageView(context);
			text.setImageBitmap(resizeBmp);
			FrameLayout.LayoutParams TextLayPara = new FrameLayout.LayoutParams(resizeBmp.getWidth(), resizeBmp.getHeight());
			TextLayPara.gravity = Gravity.LEFT;
			// The text image sits at contentHeight plus another width-based extra, so it must be
			// placed after contentHeight is computed.
			TextLayPara.topMargin = (int) (contentHeight);
			if (screenWidth >= 1440 && screenWidth <= 1600)TextLayPara.topMargin = (int) (contentHeight + 100);
			else if(screenWidth == 1080)TextLayPara.topMargin = (int) (contentHeight + 70);
			else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800)TextLayPara.topMargin = (int) (contentHeight + 35);
			else if(screenWidth == 540 || screenWidth == 480)TextLayPara.topMargin = (int) (contentHeight + 25);
			text.setLayoutParams(TextLayPara);
			addView(text);
			// Grows the estimate by the text image height so callers can size the container.
			contentHeight += resizeBmp.getHeight();
			// ===========================================================
		}
	}

	// *****************************
	// 行のレイアウト定義
	// *****************************
	private class FavoriteRow extends TableRow
	{

		/**
		 * Set in bind and read by the enclosing buildView to estimate contentHeight.
		 */
		private int rowHeight;
		/**
		 * Taken from the switch background bitmap in setupSwitch and read by bind afterwards.
		 */
		private float barWidth;
		private float barHeight;

		private SeekBar seekBar;
		/**
		 * Kept so the release handler can report which shop or registrar changed.
		 */
		private int favoriteId;

		public FavoriteRow(Context context) {
			super(context);
		}

		/**
		 * Builds the label cell and the switch cell and returns this row so the caller can add it
		 * straight to the table.
		 */
		private TableRow bind(final ShopInfo2 favoriteItem, boolean selected) {
			setBackgroundResource(R.drawable.favorite_table_bg);
			AppUtils.dpToPx(FavoriteFrame.this.context, 60);
			AppUtils.dpToPx(FavoriteFrame.this.context, 0);
			favoriteId = favoriteItem.getId();
			// テキスト
			TextView favorite = new TextView(FavoriteFrame.this.context);
			favorite.setTextColor(Color.rgb(187, 187, 187));
			favorite.setTypeface(null, Typeface.BOLD);
			// The size is truncated to an int, so at scale 1.5 it becomes 21.
			favorite.setTextSize((int)(14 * scale));
			favorite.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			favorite.setSingleLine();
			String titleTxt = favoriteItem.getName();
			// Names of up to 27 characters stay whole; longer ones become their first 26
			// characters plus "...", so a 40-character name shows as 29 characters. Repeated
			// truncation yields the same string, so the loop settles.
			for(int i=0;i<titleTxt.length();i++){
				if(i<=26) {
					titleTxt = favoriteItem.getName();
				} else {
					titleTxt = (titleTxt.substring(0,26) + "...");
				}
			}
			favorite.setText(titleTxt);
			// テキスト配置サイズ等
			rowHeight = (int)(baseSize * 0.15);
			LayoutParams lp = new LayoutParams((int)(baseSize * 0.6303), rowHeight, 2);
			lp.gravity = Gravity.LEFT;
			lp.leftMargin = (int)(25 * scale);
			addView(favorite, lp);

			// 設定スイッチ ============================
			setupSwitch(selected);

			// 設定スイッチを FrameLayout にいれる
			FrameLayout frame = new FrameLayout(FavoriteFrame.this.context);
			FrameLayout.LayoutParams sw = new FrameLayout.LayoutParams((int)barWidth, (int)barHeight, 1);
			sw.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			seekBar.setLayoutParams(sw);
			frame.addView(seekBar);

			LayoutParams slp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
			slp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			// The negative left margin pulls the switch cell 32*scale into the label cell.
			slp.leftMargin = -(int)(32 * scale);
			slp.rightMargin = (int)(25 * scale);
			addView(frame, slp);
			// ========================================
			return this;

		}

        // 設定スイッチのセットアップ
		private void setupSwitch(boolean favorite) {

			// FOnとFOffの背景作成 ================================================
			Bitmap bmp;
			Bitmap resizeBmp;
			// Images here come from getUrlCommonCommon, not the getUrlCommon folder used for the
			// titles.
			String resourceUrl = AppPreferences.getInstance(FavoriteFrame.this.context.getApplicationContext()).getUrlCommonCommon();

			bmp = BitmapFactory.decodeFile(new File(resourceUrl
					+ "setting/setting_switch_bg.png").getAbsolutePath());
			// At scale 1 the decoded bitmap is used as is.
			if (scale != 1) {
				resizeBmp = AppUtils.scaleBitmap(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
			} else {
				resizeBmp = bmp;
			}
			// The scaled background doubles as the "on" look, and its size fixes the switch's
			// width and height.
			Drawable FOnDraw = new BitmapDrawable(resources, resizeBmp);
			barWidth = (float)resizeBmp.getWidth();
			barHeight = (float)resizeBmp.getHeight();

			seekBar = new SeekBar(FavoriteFrame.this.context);

			// The thumb is a square of baseSize*0.115, e.g. 124 pixels for 1080.
			int scalingCo = (int)(baseSize * 0.115);
			bmp = BitmapFactory.decodeFile(new File(resourceUrl
					+ "setting/setting_switch_thumb.png").getAbsolutePath());

			resizeBmp = AppUtils.scaleBitmap(bmp,scalingCo, scalingCo);
			Drawable thumb = new BitmapDrawable(getResources(), resizeBmp);
			seekBar.setThumb(thumb);

			bmp = BitmapFactory.decodeFile(new File(resourceUrl
					+ "setting/setting_switch_bg_off.png").getAbsolutePath());

			// Unlike the "on" background, the "off" background is used unscaled.
			Drawable FOffDraw = new BitmapDrawable(resources, bmp);
			// ============================================================

			// 表示値設定
			if (android.os.Build.VERSION.SDK_INT < 16) {
	            seekBar.setBackgroundDrawable(FOnDraw);
	        } else {
	            seekBar.setBackground(FOnDraw);
	        }

			// With no progress drawable, only the thumb position and the background show the
			// state.
			seekBar.setProgressDrawable(null);
			seekBar.setPadding(5, 2, 5, 6);
			seekBar.setThumbOffset(10);
			// The initial thumb position and background follow the passed favorite flag.
			if (favorite) {
				seekBar.setProgress(seekBar.getMax());
				if (android.os.Build.VERSION.SDK_INT < 16) {
		            seekBar.setBackgroundDrawable(FOnDraw);
		        } else {
		            seekBar.setBackground(FOnDraw);
		        }
			} else{
				seekBar.setProgress(0);
				if (android.os.Build.VERSION.SDK_INT < 16) {
		            seekBar.setBackgroundDrawable(FOffDraw);
		        } else {
		            seekBar.setBackground(FOffDraw);
		        }
			}

			// 「設定スイッチ」のイベント処理設置
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			    }
			    public void onStartTrackingTouch(SeekBar seekBar) {
			    }
			    public void onStopTrackingTouch(SeekBar seekBar) {
			    	Bundle arg = new Bundle();
			    	// Below half of max snaps off, otherwise on; with SeekBar's default max of
			    	// 100, 49 turns off and 50 turns on.
			    	if(FavoriteRow.this.seekBar.getProgress() < (FavoriteRow.this.seekBar.getMax()/2.0)){
			    		FavoriteRow.this.seekBar.setProgress(0);
			    		arg.putBoolean("FAVORITE_REGIST", false);
			    		FavoriteRow.this.seekBar.setBackground(FOffDraw);
			    	} else {
			    		FavoriteRow.this.seekBar.setProgress(FavoriteRow.this.seekBar.getMax());
			    		arg.putBoolean("FAVORITE_REGIST", true);
			    		FavoriteRow.this.seekBar.setBackground(FOnDraw);
			    	}
			    	arg.putInt("FAVORITE_ID", favoriteId);

			    	// Fired on every release, even when the value is unchanged.
			    	listener.onFavoriteChanged(arg);

			    }
			});
		}



	}

	// *****************************
	// 本クラスの Listener インタフェース
	// *****************************
	public interface FavoriteChangeListener {
		public void onFavoriteChanged(Bundle args);
	}

	/**
	 * Replaces any earlier listener; all rows read this one field when they fire.
	 */
	public void setOnFavoriteChangeFrameCallbackListener(FavoriteChangeListener listener) {
		this.listener = listener;
	}

}
