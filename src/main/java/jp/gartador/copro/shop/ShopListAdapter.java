/*
 * Adapter for a swipeable RecyclerView list of shop apps, where each row shows an icon, two text
 * lines, a category image, a count badge and a delete button revealed by swiping. createHolder
 * inflates a row and stores the context, hosting activity, resources and display metrics in
 * adapter fields, and bindView and hasMoveTarget read those fields, so at least one holder must be
 * created before any bind. bindView sizes every view from a density-based scale, loads the icon
 * through Glide with a Basic auth header, and after a 500 ms delay fills the badge. The badge
 * count sums the user's resource lists, keeping only categories that hasMoveTarget finds in the
 * shop's saved drawer navigation. Row taps send a load message to the activity, and delete taps
 * open the activity's confirm dialog.
 */
package jp.gartador.copro.shop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.dialog.NavigationButton.MoveTarget;
import jp.gartador.copro.common.dialog.NavigationButton.NavigationType;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.UserResource;
import jp.gartador.copro.prefs.AppPreferences;

public class ShopListAdapter extends RecyclerSwipeAdapter {

	DisplayMetrics	displayMetrics;

	/**
	 * Pixel multiplier for layout margins and sizes, recomputed on every bind from the display
	 * density divided by activity.density2 and truncated to an int.
	 */
	int				scale;

	Resources		resources;

	// 改行の数

	int				lineCount;

	private Context	context;

	List<ShopAppInfoList>	shops	= null;

	/**
	 * Backing list for positions; getItemCount and bindView index straight into it.
	 */
	private List<ShopAppInfoList> items;

	public ShopListAdapter(final List<ShopAppInfoList> items) {
		this.items = items;

	}

	/**
	 * Hosting activity, set in createHolder by casting the parent's context, so the list must live
	 * inside a RootActivityImpl.
	 */
	RootActivityImpl	activity;

	// 引数のカテゴリが表示可能な場合trueを返却
	private boolean hasMoveTarget(final String category, String appId) {
		// Without a connection helper or slide menu contents no target counts as reachable, so the
		// badge gets nothing from that category.
		if (activity == null || activity.connectionHelper == null) { return false; }
		if (activity.connectionHelper.getmSlideMenuContents() == null) { return false; }

		AppPreferences preferences = AppPreferences.getInstance(context);
		// Drawer navigation for this app, saved in preferences as a JSON array of strings and
		// parsed back with Gson.
		String sNavigationList = preferences.getDrawer(appId);

		Gson gson = new Gson();

		List<String> navigationList = gson.fromJson(sNavigationList, new TypeToken<List<String>>() {
		}.getType());

		// Side effect: every call overwrites the activity's shared appId with the app being
		// checked, so it ends up holding the last row whose badge was computed.
		activity.appId = appId;

		for (String navigation : navigationList) {
			if (context.getApplicationContext() == null) {
				continue;
			}
			// Each navigation string is turned into a NavigationButton only to read the moveTarget
			// it resolves to; the first entry that matches the requested category returns true.
			NavigationButton Nb = new NavigationButton(context);
			Nb.setNavigation(navigation, NavigationType.NAVIGATION_DRAWER, false);

			// STAMP and NEWS each accept two targets, while HISTORY, COUPON and TICKET accept one;
			// a category string outside these five never matches.
			if (category.equals("STAMP") && (Nb.moveTarget == MoveTarget.MOVE_STAMP || Nb.moveTarget == MoveTarget.MOVE_M3M)) {
				return true;
			} else if (category.equals("HISTORY") && Nb.moveTarget == MoveTarget.MOVE_HISTORY) {
				return true;
			} else if (category.equals("NEWS") && (Nb.moveTarget == MoveTarget.MOVE_NEWS || Nb.moveTarget == MoveTarget.MOVE_M5M)) {
				return true;
			} else if (category.equals("COUPON") && (Nb.moveTarget == MoveTarget.MOVE_COUPON)) {
				return true;
			} else if (category.equals("TICKET") && (Nb.moveTarget == MoveTarget.MOVE_TICKET)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds every view of a possibly recycled row, so any property set here must also be set on
	 * the other branch or it carries over from the shop bound before.
	 */
	public void bindView(final ShopViewHolder shopHolder, final int position) {
		final ShopAppInfoList shopData = items.get(position);

		// DP値の変換
		scale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, displayMetrics) / activity.density2);

		// 店舗名行枠
		FrameLayout.LayoutParams llp01 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		shopHolder.rowFrame.setLayoutParams(llp01);

		FrameLayout.LayoutParams llp02 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp02.gravity = Gravity.TOP;

		// 店舗表示枠のパラメータを設定
		shopHolder.shopFrame
				.setLayoutParams(llp02);

		// 店舗リスト行タップ時(店舗アイコン・店舗名枠)
		shopHolder.shopFrame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Marks the fragment that is currently showing so it can react when the user comes
				// back, then the shop id is handed to the activity as a "load_app_omise" message.
				if (activity.hasWagamachiView) {
					activity.detailFragment.restored = true;
				} else {
					activity.myListShopFragment.pendingReload = true;
				}

				activity.moveCounter++;
				Bundle messageBody = new Bundle();
				messageBody.putInt("SHOP_ID", shopData.getId());
				activity.onMessage("", "load_app_omise", messageBody);
			}
		});

		// 店舗アイコン表示処理

		// アイコンデフォルト画像を設定
		Bitmap bitmap = BitmapFactory.decodeFile(new File(AppPreferences
				.getInstance(activity.getApplicationContext())
				.getUrlCommonCommon() + "news/news_list_no_img.png")
				.getAbsolutePath());

		float endX = activity.getEndX();
		// endX is used as a scale factor, so 1 means the bitmap is kept at its decoded size; for
		// example endX 1.5 makes a 100 px image 150 px.
		if (endX != 1) {
			// 画像のスケーリング
			bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * endX,
					bitmap.getHeight() * endX);
		}

		// 店舗アイコン表示枠のパラメータを設定
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(bitmap
				.getWidth(), LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.LEFT;
		llp.topMargin = 10 * scale;
		llp.leftMargin = 10 * scale;
		llp.bottomMargin = 10 * scale;
		shopHolder.shopImage.setLayoutParams(llp);

		// 店舗アイコンの表示

		// 店舗アイコンのURLを設定
		String fileId = String.valueOf(shopData.getIconFilesId());

		// ファイルIDが0のときはデフォルト画像を設定しておく
		if (shopData.getIconFilesId() != 0) {
			// URLの生成

			// Basic認証用のuser-nameとpasswordをBase64で変換
			String basicAuth = Base64.encodeToString((AppConfig.getInstance().getUserId() + ":" + AppConfig.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

			// 取得画像URL生成
			String imageUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getImageRequest() + "id/" + fileId;

			// ファイル取得用にその他の設定を追加する
			 LazyHeaders.Builder headers = new LazyHeaders.Builder();
			headers.addHeader("Authorization", "Basic " + basicAuth);

			final GlideUrl glideUrl = new GlideUrl(imageUrl, headers.build());

			// Loads at 90% of the default bitmap's size and skips Glide's memory cache, so each
			// bind requests the image again.
			Glide.with(context).load(glideUrl).skipMemoryCache(true).override((int) (bitmap.getWidth() * 0.9), (int) (bitmap.getHeight() * 0.9))
					.into(shopHolder.shopImage);

		} else {
			// Cancels any Glide load still pending on this recycled ImageView so a previous row's
			// icon cannot land on top of the default bitmap.
			Glide.clear(shopHolder.shopImage);
			shopHolder.shopImage.setImageBitmap(bitmap);
		}

		// 少し待ってからバッジを表示する
		final Handler shopHandler= shopHolder.badgeHandler;
		// Drops the badge runnable queued by an earlier bind of this holder, otherwise it could
		// write the previous shop's count into the recycled row.
		shopHandler.removeCallbacksAndMessages(null);
		shopHandler.postDelayed(new Runnable() {
			public void run() {

				// 設定が読み込まれた時のみ実行
				if (!activity.configLoaded) {
					// While the configuration is not loaded the runnable re-posts itself every 200
					// ms, and stops only if the activity is finishing.
					if (activity.isFinishing()) {
						return;
					}
					shopHandler.postDelayed(this, 200);
					return;
				}

				// ユーザーIDを取得
				AppPreferences appPreferences = AppPreferences.getInstance(context);
				String userId = appPreferences.getUserId(String.valueOf(shopData.getId()));
				String appId = String.valueOf(shopData.getId());

				// The shop id serves as the preferences key for the user id and as the appId
				// passed to hasMoveTarget.
				UserResource userResource = activity.appConfig2.findByUsersId(userId);
				int count = 0;

				if (userResource != null) {
					// Coupons set the count with plain assignment; that is the same as adding
					// because count starts at 0 and this is the first category checked.
					if (userResource.coupons != null && hasMoveTarget("COUPON", appId) == true) {
						count = userResource.coupons.size();
					}
					if (userResource.news != null && hasMoveTarget("NEWS", appId) == true) {
						count += userResource.news.size();
					}
					if (userResource.timelines != null && hasMoveTarget("HISTORY", appId) == true) {
						count += userResource.timelines.size();
					}
					// Stamps add at most 1 whatever the list size. Example: 3 coupons, 2 news, no
					// timelines, 4 stamps and no tickets, all reachable, give 3 + 2 + 1 = 6.
					if (userResource.stamps != null && hasMoveTarget("STAMP", appId) == true) {
						if (userResource.stamps.size() > 0) {
							// まだスタンプ未設置でもリストに追加するなら
							// このif文を外す
							count++;
						}
					}
					if (userResource.tickets != null && hasMoveTarget("TICKET", appId) == true) {
						count += userResource.tickets.size();
					}
				}

				// ほかの単位からのdpからpix変換
				int pix = (int) (TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 90, resources
								.getDisplayMetrics()) / activity.density2);
				// Badge edge length in pixels before dividing by density2; at density 3.0 this is
				// 75, so with density2 at 1.5 a single-digit badge is a 50 px square.
				int pixicon = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 25, resources
								.getDisplayMetrics());

				// 2桁か1桁かでサイズ変更
				if (count >= 0 && count < 10) {
					// バッジのパラメータを設定
					FrameLayout.LayoutParams txlp = new FrameLayout.LayoutParams(
							(int) (pixicon / activity.density2),
							(int) (pixicon / activity.density2));
					txlp.gravity = Gravity.LEFT | Gravity.TOP;
					// The density-based leftMargin is the default, and the listed getDensity
					// values replace it with fixed multiples of scale.
					txlp.leftMargin = pix;
					if (activity.getDensity() >= 1440) {
						txlp.leftMargin = 120 * scale;
					} else if (activity.getDensity() == 768) {
						txlp.leftMargin = 94 * scale;
					} else if (activity.getDensity() ==480) {
						txlp.leftMargin = 110 * scale;
					}
					shopHolder.badgeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
					shopHolder.badgeText.setLayoutParams(txlp);
					shopHolder.badgeText.setTextColor(Color.WHITE);

				} else {
					// バッジのパラメータを設定
					FrameLayout.LayoutParams txlp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					txlp.gravity = Gravity.LEFT | Gravity.TOP;
					txlp.leftMargin = pix;
					if (activity.getDensity() == 1440) {
						txlp.leftMargin = 120 * scale;
					} else if (activity.getDensity() == 768) {
						txlp.leftMargin = 94 * scale;
					}
					else if (activity.getDensity() == 480) {
						txlp.leftMargin = 110 * scale;
					}
					shopHolder.badgeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							12);
					shopHolder.badgeText.setLayoutParams(txlp);
				}

				shopHolder.badgeText.setText(String.valueOf(count));

				// A zero count keeps the badge's space in the layout but hides it.
				if (count != 0) {
					shopHolder.badgeText.setVisibility(View.VISIBLE);
				} else {
					shopHolder.badgeText.setVisibility(View.INVISIBLE);
				}

				// handlerのキャンセル
				shopHandler.removeCallbacks(this);
			}
		}, 500);

		// テキスト表示枠のパラメータを設定
		FrameLayout.LayoutParams textlp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Text frame is pushed right past the icon; for example getDensity 1440 or more with scale
		// 2 gives 155 * 2 = 310 px.
		textlp.leftMargin = 120 * scale;
		if (activity.getDensity() >= 1440) {
			textlp.leftMargin = 155 * scale;
		} else if (activity.getDensity() == 768) {
			textlp.leftMargin = 127 * scale;
 		} else if (activity.getDensity() == 540) {
 			textlp.leftMargin = 170 * scale;
 		} else if (activity.getDensity() == 480) {
 			textlp.leftMargin = 150 * scale;
		}
		textlp.topMargin = 10 * scale;
		textlp.rightMargin = 10 * scale;
		textlp.bottomMargin = 10 * scale;
		shopHolder.textFrame.setLayoutParams(textlp);

		// テキストの表示

		// メイン文言設定

		String detailText = shopData.getAppDetail();

		// テキストスタイルの設定
		// サイズ
		shopHolder.detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// スタイル
		shopHolder.detailText.setTypeface(null, Typeface.BOLD);
		// 文字色
		shopHolder.detailText.setTextColor(Color.rgb(34, 34, 34));
		// テキストをセット
		shopHolder.detailText.setText(detailText);
		// Two lines at most, with an ellipsis at the end; the post callback near the end of
		// bindView checks whether the text really used two lines.
		shopHolder.detailText.setMaxLines(2);
		shopHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);

		// 表示枠の各種設定
		FrameLayout.LayoutParams detaillp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		shopHolder.detailText.setLayoutParams(detaillp);
		shopHolder.detailText.invalidate();

		// テキストの表示

		// 追記文言表示
		String appText = shopData.getAppName();
		shopHolder.appNameText.setText(appText);

		// テキストスタイル設定
		// サイズ
		shopHolder.appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// 文字色
		shopHolder.appNameText.setTextColor(Color.rgb(131, 131, 131));
		shopHolder.appNameText.setMaxLines(2);
		shopHolder.appNameText.setEllipsize(TextUtils.TruncateAt.END);

		// 表示枠の各種設定
		FrameLayout.LayoutParams addlp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Default position for the single-line detail case; this is reset on every bind, so a row
		// that earlier moved down for two lines returns here when recycled.
		addlp.topMargin = 40 * scale;
		if (activity.getDensity() >= 720 && activity.getDensity() <= 1080) {
			addlp.topMargin = 30 * scale;
		}
		shopHolder.appNameText.setLayoutParams(addlp);

		// カテゴリアイコンの生成

		// 業種形態ごとに割り当てる画像を変換する
		String cgImageName = shopData.getIndustryType();
		String catImageName = null;
		// 業種形態ごとに割り当てる画像を変換する
		if (cgImageName.equals("リラク・ボディケア")) {
			catImageName = "list_cate_1_relax.png";
		} else if (cgImageName.equals("ビューティ")) {
			catImageName = "list_cate_2_beauty.png";
		} else if (cgImageName.equals("医療")) {
			catImageName = "list_cate_3_medi.png";
		} else if (cgImageName.equals("趣味・教育")) {
			catImageName = "list_cate_4_edu.png";
		} else if (cgImageName.equals("暮らし・生活")) {
			catImageName = "list_cate_5_life.png";
		} else if (cgImageName.equals("グルメ")) {
			catImageName = "list_cate_6_meal.png";
		} else if (cgImageName.equals("お出かけ・レジャー")) {
			catImageName = "list_cate_7_out.png";
		} else if (cgImageName.equals("ショッピング")) {
			catImageName = "list_cate_8_shop.png";
		} else if (cgImageName.equals("ビジネス")) {
			catImageName = "list_cate_9_business.png";
		}

		// カテゴリ画像を設定
		Bitmap catBitmap = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(context).getUrlCommon()
						+ "omiseapp/" + catImageName).getAbsolutePath());

		shopHolder.categoryImage.setImageBitmap(catBitmap);

		FrameLayout.LayoutParams catlp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Like addlp, these are the single-line positions, and the post callback raises them when
		// detailText wraps to two lines.
		catlp.topMargin = 85 * scale;
		if (activity.getDensity() >= 720 && activity.getDensity() <= 1080) {
			catlp.topMargin = 65 * scale;
		}
		catlp.bottomMargin = 10 * scale;
		catlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		shopHolder.categoryImage.setLayoutParams(catlp);

		// スワイプ表示枠の各種設定
		FrameLayout.LayoutParams swipelp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		shopHolder.swipeLayout.setLayoutParams(swipelp);

		// 削除枠の各種設定
		shopHolder.deleteFrame.setBackgroundColor(Color.rgb(235, 104, 104));

		// Delete panel width of 100 * scale is the area revealed when the row is swiped.
		FrameLayout.LayoutParams deletelp = new FrameLayout.LayoutParams(
				100 * scale, LayoutParams.MATCH_PARENT);
		shopHolder.deleteFrame.setLayoutParams(deletelp);
		shopHolder.deleteFrame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				AppPreferences appPreferences = AppPreferences
						.getInstance(context);
				String userId = appPreferences.getUserId(String
						.valueOf(shopData.getId()));
				// The dialog message joins the delete warning text with the app name and the
				// member number stored for this shop.
				String title = resources
						.getString(R.string.dialog_confirm_title);
				String message = resources
						.getString(R.string.app_delete_attention)
						+ "\nAPP :"
						+ shopData.getAppName()
						+ "\nモバイル会員番号 :" + userId;
				String yes = resources.getString(R.string.dialog_button_yes);
				String cancel = resources
						.getString(R.string.dialog_button_cancel);

				// 確認ダイアログ
				activity.showConfirmDialog(title, message, yes, cancel, shopData);
				shopHolder.swipeLayout.close();
			}
		});

		// 削除アイコン表示
		Bitmap deleteBitmap = BitmapFactory.decodeFile(new File(
				AppPreferences.getInstance(context).getUrlCommon()
						+ "omiseapp/" + "icon_list_delete.png")
				.getAbsolutePath());

		// Scaled by the same endX factor as the default icon so both images keep their relative
		// size.
		if (endX != 1) {
			// 画像のスケーリング
			deleteBitmap = AppUtils.scaleBitmap(deleteBitmap,
					deleteBitmap.getWidth() * endX,
					deleteBitmap.getHeight() * endX);
		}

		shopHolder.deleteImage.setImageBitmap(deleteBitmap);

		// 削除アイコン表示枠のパラメータを設定
		FrameLayout.LayoutParams deleteimagelp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deleteimagelp.gravity = Gravity.CENTER;
		shopHolder.deleteImage.setLayoutParams(deleteimagelp);

		// 区切り線枠の各種設定
		shopHolder.dividerFrame.setBackgroundColor(Color.rgb(184, 184, 184));

		FrameLayout.LayoutParams dividelp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT , 1);
		dividelp.gravity = Gravity.BOTTOM;
		shopHolder.dividerFrame.setLayoutParams(dividelp);

		// 詳細文言が2行になった場合、下の表示位置をずらす
		shopHolder.detailText.post(new Runnable() {
			@Override
			public void run() {
				lineCount = shopHolder.detailText.getLineCount();
				// Only exactly two lines moves appNameText and categoryImage down; with one line
				// the positions set earlier in this bind stay.
				if (lineCount == 2) {
					FrameLayout.LayoutParams detaillp = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					detaillp.topMargin = 55 * scale;
					if (activity.getDensity() >= 720 && activity.getDensity() <= 1080) {
						detaillp.topMargin = 45 * scale;
					}
					shopHolder.appNameText.setLayoutParams(detaillp);

					FrameLayout.LayoutParams catlp = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					catlp.topMargin = 95 * scale;
					if (activity.getDensity() >= 720 && activity.getDensity() <= 1080) {
						catlp.topMargin = 75 * scale;
					}
					catlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
					shopHolder.categoryImage.setLayoutParams(catlp);


				}
			}
		});

		// Lets the swipe library's item manager restore this position's open or closed state on
		// the recycled row.
		mItemManger.bindView(shopHolder.itemView, position);

	}

	@Override
	public int getSwipeLayoutResourceId(final int position) {
		return R.id.swipe_layout;
	}

	public ShopViewHolder createHolder(final ViewGroup parent, final int viewType) {
		View rootView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.shop_my_list_row, parent, false);
		// Stores the context and the objects derived from it in adapter fields, replacing them
		// each time a holder is created; bindView reads them.
		context = parent.getContext();
		activity = (RootActivityImpl) context;
		resources = context.getResources();
		displayMetrics = context.getResources().getDisplayMetrics();

		Gson gson = new Gson();

		AppPreferences appPreferences = AppPreferences.getInstance(context);
		String appInfoListForDown = appPreferences.getArrayShop();
		// Parses the saved shop array from preferences into shops on every holder creation.
		shops = gson.fromJson(appInfoListForDown,
				new TypeToken<List<ShopAppInfoList>>() {
				}.getType());

		return new ShopViewHolder(rootView);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		// Every holder comes from createHolder, so this cast always holds.
		final ShopViewHolder view = (ShopViewHolder) viewHolder;
		bindView(view, position);
	}

	public class ShopViewHolder extends RecyclerView.ViewHolder {

		FrameLayout	rowFrame, shopFrame, textFrame, deleteFrame,
									dividerFrame;

		ImageView	categoryImage, deleteImage;

		ImageView	shopImage;

		TextView	detailText, appNameText, badgeText;
		public SwipeLayout swipeLayout;

		/**
		 * Created with the holder on the thread that creates it, the UI thread for RecyclerView,
		 * so badge updates posted here run on that thread and can touch views.
		 */
		final Handler	badgeHandler	= new Handler();

		public ShopViewHolder(final View itemView) {
			super(itemView);


			rowFrame = (FrameLayout) itemView
					.findViewById(R.id.list_shop_frame_row);
			shopFrame = (FrameLayout) itemView
					.findViewById(R.id.list_shop_frame);
			textFrame = (FrameLayout) itemView.findViewById(R.id.frame_text);
			detailText = (TextView) itemView.findViewById(R.id.text_detail);
			appNameText = (TextView) itemView.findViewById(R.id.text_app_name);
			shopImage = (ImageView) itemView.findViewById(R.id.img_shop);

			// バッジ
			badgeText = (TextView) itemView.findViewById(R.id.txt_badge);

			categoryImage = (ImageView) itemView
					.findViewById(R.id.img_category);
			dividerFrame = (FrameLayout) itemView.findViewById(R.id.frame_line);

			// SwipeLayout id matches getSwipeLayoutResourceId, so the holder and the swipe library
			// work on the same view.
			swipeLayout =  (SwipeLayout) itemView.findViewById(R.id.swipe_layout);

			deleteFrame = (FrameLayout) itemView
					.findViewById(R.id.frame_delete);
			deleteImage = (ImageView) itemView.findViewById(R.id.img_delete);

		}
	}

}
