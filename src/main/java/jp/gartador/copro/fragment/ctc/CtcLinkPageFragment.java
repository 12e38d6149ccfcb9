/*
 * Shows an area-selection page: a title image and a map with seven area buttons placed on it. Each
 * button carries an area code as its tag. A click looks that code up in the JSON array passed as
 * TARGET_URL and sends the matching "url" through callback.onLog with the "move_web" event. The
 * lifecycle follows the favorite list: onCreate reads the argument and shows loading, onCreateView
 * inflates once and starts a thread that waits 400 ms before posting buildPage to the main thread,
 * and onResume sets the navigation and footer.
 */
package jp.gartador.copro.fragment.ctc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 都道府県選択画面の表示
 */
public class CtcLinkPageFragment extends AbstractCommonFragment implements Runnable {

	// 状態保持
	boolean paused = false;
	/**
	 * Not assigned anywhere in this class, so it stays false unless set from outside. In onResume
	 * it picks the left icon and decides whether a right icon is set.
	 */
	public boolean memberToShop = false;
	private RootActivityImpl activity; // 生成元のActivityインスタンスを保持
	ArrayList<Object> cachedItems; // リスト画面で表示する項目
	private RelativeLayout rootView;
	/**
	 * Holds JSON array text, not a single URL. Each element needs "code" and "url" fields. The
	 * value is "" when the argument is missing, and then parsing fails on every click.
	 */
	private String targetUrl = "";
	private Resources resources;
	/**
	 * 初期化処理
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// フラグタイプの判別
		tag = "CTCLinkPageFragment";
		// 引数取得
		Bundle args = getArguments();

		if (args.containsKey("TARGET_URL")) {
			targetUrl = args.getString("TARGET_URL","");
		}
		// 生成元のActivityインスタンスを保持
		activity = (RootActivityImpl) getActivity();
		activity.fragmentRestored = true;
		// Sets the activity's restore flag and clears its pending state. The posted runnable in
		// run hides the loading indicator again.
		activity.clearPending();
		// リソース
		resources = getActivity().getResources();
		// ローディング表示
		activity.showLoading(true);
	}

	/**
	 * 画面を構築
	 *
	 * @param inflater
	 * @param contoainer
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup contoainer, Bundle sevedInstanceState) {

		// A view built earlier is detached from its old parent and reused, because a view with a
		// parent cannot be added again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The layout and the thread are created only on a fresh start. If state was saved and
		// rootView is null, this returns null.
		if (sevedInstanceState == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_linkpage, null);
			// 背景色指定
			rootView.setBackgroundColor(Color.WHITE);

			// リンクページ構築スレッドへ
			Thread thread = new Thread(this);
			thread.start();
		}

		return rootView;
	}

	/**
	 * 画面破棄
	 */
	@Override
	public void onDestroy() {

		// リソース解放
		if (cachedItems != null) {
			cachedItems = null;
		}
		if (rootView != null) {
			rootView = null;
		}

		// ガベージコレクタ
		System.gc();

		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// ボタンを有効化
		if (activity != null) {

			activity.clearPending();

			// ナビゲーションボタン押下可に
			if (activity.navigationFragment != null) {
				// Navigation uses the same rules as the favorite list: an explicit leftNavigation
				// or rightNavigation wins, and otherwise memberToShop picks the icons.
				if (leftNavigation >= 0) {
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					if (memberToShop) {
						activity.navigationFragment.setLeftIcon(1);
						activity.navigationFragment.setLeftClickListener(1);
					} else {
						activity.navigationFragment.setLeftIcon(0);
						activity.navigationFragment.setLeftClickListener(0);
					}
				}
				if (rightNavigation >= 0) {
					activity.navigationFragment.setNavIcon(rightNavigation, 1);
					activity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					if (!memberToShop) {
						activity.navigationFragment.setRightIcon(2);
						activity.navigationFragment.setRightClickListener(2);
					}
				}
			}

			// フッター
			if (activity.footerFragment != null) {
				// Unlike the favorite list, the footer here is always shown with every item
				// selected.
				activity.footerFragment.selectAll();
				activity.setFooterVisible(true);
			}

		}
	}


	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	/**
	 * スレッド実行
	 */
	public void run() {
		// It waits 400 ms, then posts the build to the main thread. An exception during the wait
		// skips the build.
		try {
			// すこし待つ
			Thread.sleep(400);
			// UIスレッドで表示
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// ページ構築
					if (rootView != null) {
						// rootView is null after onDestroy, so the build is skipped if the page
						// closed during the delay.
						buildPage();
					}
					// 表示する
					activity.showLoading(false);
					if (activity != null && activity.navigationFragment != null) {
						activity.setHeaderVisible(true);
					}
				}
			});
		} catch (Exception e) {
			// 中断
		}

	}

	/**
	 * ページの構築
	 */
	private void buildPage() {

		/**
		 * レイアウトFrameレイアウト表示部分の作成
		 */
		LinearLayout mainFrame = (LinearLayout) rootView.findViewById(R.id.linkpageFrame);

		// タイトル
		Bitmap titleImage = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_title.png").getAbsolutePath());
		// The title bitmap is scaled by getEndX when that value is not 1.0, and it is added before
		// the map frame.
		if (activity.getEndX() != 1.0f) {
			// 拡大・縮小
			float scaledW = titleImage.getWidth() * activity.getEndX();
			float scaledH = titleImage.getHeight() * activity.getEndX();
			titleImage = AppUtils.scaleBitmap(titleImage, scaledW, scaledH);
		}

		ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(titleImage);
		mainFrame.addView(imageView);

		// マップ部分の構築
		FrameLayout frameLayout = buildAreaMap();
		// レイアウト作成
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// The map frame fills the rest of the space, with a bottom margin equal to
		// activity.getStartY().
		frameParams.bottomMargin = (int)activity.getStartY();
		frameLayout.setLayoutParams(frameParams);

		mainFrame.addView(frameLayout);
	}

	/**
	 * Stacks the map, the illustration and then the buttons in one FrameLayout. Children added
	 * later are drawn on top, so the buttons sit above the map.
	 */
	private FrameLayout buildAreaMap() {
		// Step1
		FrameLayout frame = new FrameLayout(getActivity());
		// Step2-1 assets urlMapBitmap画面サイズに応じて拡大
		Bitmap mapImage = BitmapFactory.decodeFile( new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_map.png").getAbsolutePath());
		if (activity.getEndX() != 1.0f) {
			// 拡大・縮小
			float scaledW = mapImage.getWidth() * activity.getEndX();
			float scaledH = mapImage.getHeight() * activity.getEndX();
			mapImage = AppUtils.scaleBitmap(mapImage, scaledW, scaledH);
		}
		// Step3 上で作成したBitmapをImageViewとして配置
		ImageView mapView = new ImageView(getActivity());
		mapView.setImageBitmap(mapImage);

		// Step4 サイズ指定する
		FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(mapImage.getWidth(),mapImage.getHeight());
		// GravityでCENTER_HORIZONTALを指定
		frameParams1.gravity = Gravity.CENTER_HORIZONTAL;
		mapView.setLayoutParams(frameParams1);
		// Step5 ImageViewを配置「1
		frame.addView(mapView);

		// 小さいアイコンの配置を行
		Bitmap illusBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/choose_area_illust.png").getAbsolutePath());
		if (activity.getEndX() != 1.0f) {
			// 拡大・縮小
			float scaledW = illusBitmap.getWidth() * activity.getEndX();
			float scaledH = illusBitmap.getHeight() * activity.getEndX();
			illusBitmap = AppUtils.scaleBitmap(illusBitmap, scaledW, scaledH);
		}
		// Step3 上で作成したBitmapをImageViewとして配置
		ImageView illusView = new ImageView(getActivity());
		illusView.setImageBitmap(illusBitmap);
		// Step4 サイズ指定する
		int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
		// Step4 サイズ指定する
		FrameLayout.LayoutParams frameLeft = new FrameLayout.LayoutParams(illusBitmap.getWidth(),illusBitmap.getHeight());
		frameLeft.gravity = Gravity.BOTTOM;
		frameLeft.leftMargin = bottomMargin;
		illusView.setLayoutParams(frameLeft);
		// Step5 ImageViewを配置「1
		frame.addView(illusView);

		// 個別地図選択ボタンをカスタムラムによんで処理する
		for (int i = 0;i < 7;i++){
			// ボタンを都道府県選択のカスタムポイントに応じて配置
			String areaKey = "";	// 表示すべき画像によって設定
			String imageName = "";
			PointF point = new PointF();

			switch(i){
				case 0:{	// 長野
					areaKey = "515";
					imageName = "choose_area_btn_1_nagano.png";
					point.x = 0.043f;
					point.y = 0.426f;
				}
				break;
				case 1:{	// 群馬
					areaKey = "185";
					imageName = "choose_area_btn_2_gunma.png";
					point.x = 0.309f;
					point.y = 0.373f;

				}
				break;
				case 2:{	// 栃木
					areaKey = "163";
					imageName = "choose_area_btn_3_tochigi.png";

					point.x = 0.559f;
					point.y = 0.268f;
				}
				break;
				case 3:{	// 埼玉
					areaKey = "210";
					imageName = "choose_area_btn_4_saitama.png";
					point.x = 0.273f;
					point.y = 0.568f;

				}
				break;
				case 4:{	// 茨城
					areaKey = "142";
					imageName = "choose_area_btn_5_ibaraki.png";
					point.x = 0.754f;
					point.y = 0.478f;

				}
				break;
				case 5:{	// 東京
					areaKey = "302";
					imageName = "choose_area_btn_6_tokyo.png";
					point.x = 0.342f;
					point.y = 0.696f;
				}
				break;
				case 6:{	// 千葉
					areaKey = "240";
					imageName = "choose_area_btn_7_chiba.png";
					point.x = 0.754f;
					point.y = 0.742f;

				}
				break;
			}

			// Step2-1 assets urlMapBitmap画面サイズに応じて拡大
			Bitmap tBmp = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "/coopdeli/"+imageName).getAbsolutePath());

			if (activity.getEndX() != 1.0f) {
				// 拡大・縮小
				float scaledW = tBmp.getWidth() * activity.getEndX();
				float scaledH = tBmp.getHeight() * activity.getEndX();
				tBmp = AppUtils.scaleBitmap(tBmp, scaledW, scaledH);
			}
			// Drawable作成
			BitmapDrawable drawable = new BitmapDrawable(getResources(), tBmp);
			// Button生成
			Button button = new Button(getActivity());
			button.setText("");
			button.setBackground(drawable);
			// The area code is stored as the tag, and onClick compares it against each JSON
			// entry's "code".
			button.setTag(areaKey);
			Log.d(tag, "TARGET_URL:"+targetUrl);

			// ボタンの配置
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Button button = (Button)view;	// クリックされたボタン
					String moveUrl = "";
					// 表示すべきJSONの選択
					try {
						// targetUrl is parsed again on every click. If no entry matches, moveUrl
						// stays "" and is still sent. If the JSON cannot be parsed or an entry
						// lacks "code" or "url", the exception is swallowed and nothing is sent.
						JSONArray jsonList = new JSONArray(targetUrl);
						for(int i = 0; i < jsonList.length(); i++){
							JSONObject obj = jsonList.getJSONObject(i);
							String tmpCode = obj.getString("code");
							Log.d(tag, "tmpCode:"+tmpCode);
							Log.d(tag, "getTag:"+button.getTag());
							if(tmpCode.equals(button.getTag())){
								// クリック処理
								moveUrl = obj.getString("url");
								Log.d(tag, "url:"+moveUrl);
								break;
							}
						}
						Bundle bundle = new Bundle();
						bundle.putString("ACCESS", "1");
						bundle.putString("MOVE_URL", moveUrl);
						callback.onLog(tag, "move_web", bundle);

					} catch (JSONException e) {
					}

				}
			});
			FrameLayout.LayoutParams frameButton = new FrameLayout.LayoutParams(tBmp.getWidth(),tBmp.getHeight());
			// 固定値からの座標値
			frameButton.leftMargin = (int)(point.x * mapImage.getWidth());
			frameButton.topMargin = (int)(point.y * mapImage.getHeight());
			button.setLayoutParams(frameButton);
			// Step5 ImageViewを配置「1
			frame.addView(button);
		}

		// The frame is returned without layout params, and buildPage gives it full size with the
		// bottom margin.
		return frame;
	}
}
