/*
 * Fetches a card's transaction history as JSON and shows it as a date-grouped list whose rows
 * expand on tap into a per-balance breakdown. On first creation, onCreateView starts a thread
 * whose run posts back to the main looper, where requestHistory creates the client and registers
 * responseListener, then sendHistoryRequest sends the query; swipe-to-refresh later reuses that
 * same client. responseListener unwraps and parses the reply, loadHistory rebuilds the shared
 * items list with a header row before each change of date, and refreshList binds a new
 * FuturePayHistoryAdapter to it. The adapter reads the fragment's items, displayMetrics and
 * activity directly, and each row's expanded flag picks between addTotalRows and addBalanceRows.
 */
package jp.gartador.copro.fragment.futurepay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.JsonRequestManager;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class FuturePayHistoryFragment extends AbstractCommonFragment
			implements SwipeRefreshLayout.OnRefreshListener, Runnable {

		/**
		 * Cast from getActivity in onCreate, so the host must be a RootActivityImpl; used for
		 * dialogs, the loading indicator, navigation, footer and the views built in the adapter.
		 */
		RootActivityImpl activity = null;

		// 履歴一覧表示用のリスト
		ListView historyList = null;

		// 履歴一覧表示用のデータ
		List<HistoryItem> items = null;

		/**
		 * Assigned only when the layout is first inflated; the finally block in responseListener
		 * reads it on every reply.
		 */
		SwipeRefreshLayout swipeRefresh = null;
		/**
		 * Kept across onCreateView calls so a re-created view hierarchy reuses the already loaded
		 * list instead of inflating and requesting again.
		 */
		FrameLayout contentView = null;

		// API通信
		JsonRequestManager apiClient = null;

		// ディスプレイ
		DisplayMetrics displayMetrics = null;

		// リクエストID
		private int requestId = 70000;

		/**
		 * Display rules for one deal type: which balance sections to draw and the label for each
		 * detail row. An empty label hides its detail row in addBalanceRows even when the amount
		 * is nonzero.
		 */
		public class DealTypeInfo {

			// 電子マネーの行を表示するか
			private boolean hasMoney = false;

			// ポイントの行を表示するか
			private boolean hasPoint = false;

			/**
			 * -1 marks a deal_type_name that parseDealType does not recognise; loadHistory drops
			 * such entries entirely.
			 */
			private int code = -1;

			/**
			 * Used as the row name in the collapsed view built by addTotalRows.
			 */
			private String title = "";

			/**
			 * Each issued label pairs with the "issued" amount of one balance and is shown
			 * positive; each used label pairs with "used" and is shown negated.
			 */
			private String basicIssuedLabel = "";

			private String basicUsedLabel = "";

			private String bonusIssuedLabel = "";

			private String bonusUsedLabel = "";

			private String couponIssuedLabel = "";

			private String couponUsedLabel = "";

			private String pointIssuedLabel = "";

			private String pointUsedLabel = "";
		}

		/**
		 * One list row: either a date header (data null, dealType null) or a single transaction.
		 */
		public class HistoryItem {

			/**
			 * The part of deal_at before the first space, with each '-' turned into '/'; headers
			 * and their transactions carry the same string.
			 */
			private String date;

			// 日付ヘッダの場合はnull
			private JSONObject data;

			/**
			 * Alternates between white and light blue within one date group, as set by
			 * loadHistory.
			 */
			private int backgroundColor;

			/**
			 * Flipped by the list's item click listener; getView shows the breakdown when true and
			 * only the totals when false.
			 */
			private boolean expanded;

			private DealTypeInfo dealType;
		}

		/**
		 * Maps the server's deal_type_name to display rules; throws JSONException if the key is
		 * absent. Branches that return early (codes 202, 203, 252, 253, 990 and the unknown case)
		 * leave hasPoint false; every other branch falls through to the end, which turns the point
		 * section on.
		 */
		private DealTypeInfo parseDealType(JSONObject obj) throws JSONException {
			String dealTypeName = obj.getString("deal_type_name");
			DealTypeInfo info = new DealTypeInfo();
			if (dealTypeName.equals("預り金チャージ")) {
				info.code = 201;
				info.title = "電子マネーチャージ";
				info.basicIssuedLabel = "チャージ";
				info.bonusIssuedLabel = "チャージ特典";
				info.pointIssuedLabel = "チャージ特典";
				info.hasMoney = true;
			} else if (dealTypeName.equals("ボーナスチャージ")) {
				info.code = 202;
				info.title = "電子マネーチャージ";
				info.bonusIssuedLabel = "特典";
				info.hasMoney = true;
				info.hasPoint = false;
				// Returning here skips the final hasPoint assignment, so bonus charges show only
				// the money section.
				return info;
			} else if (dealTypeName.equals("クーポンチャージ")) {
				info.code = 203;
				info.title = "電子マネーチャージ";
				info.couponIssuedLabel = "特典";
				info.hasMoney = true;
				info.hasPoint = false;
				return info;
			} else if (dealTypeName.equals("ポイントチャージ")) {
				info.code = 204;
				info.title = "ポイントチャージ";
				info.pointIssuedLabel = "特典";
				info.hasMoney = false;
			} else if (dealTypeName.equals("預り金チャージ取消")) {
				info.code = 251;
				info.title = "電子マネーチャージ取消";
				info.basicUsedLabel = "チャージ取消";
				info.bonusUsedLabel = "チャージ特典取消";
				info.pointUsedLabel = "チャージ特典取消";
				info.hasMoney = true;
			} else if (dealTypeName.equals("ボーナスチャージ取消")) {
				info.code = 252;
				info.title = "電子マネーチャージ取消";
				info.bonusUsedLabel = "特典取消";
				info.hasMoney = true;
				info.hasPoint = false;
				return info;
			} else if (dealTypeName.equals("クーポンチャージ取消")) {
				info.code = 253;
				info.title = "電子マネーチャージ取消";
				info.couponUsedLabel = "特典取消";
				info.hasMoney = true;
				info.hasPoint = false;
				return info;
			} else if (dealTypeName.equals("ポイントチャージ取消")) {
				info.code = 254;
				info.title = "ポイントチャージ取消";
				info.pointUsedLabel = "特典取消";
				info.hasMoney = false;
			} else if (dealTypeName.equals("電子マネー利用")) {
				info.code = 300;
				info.title = "電子マネー利用";
				info.basicUsedLabel = "利用";
				info.bonusIssuedLabel = "利用特典";
				info.bonusUsedLabel = "利用";
				info.couponUsedLabel = "利用";
				info.pointIssuedLabel = "利用特典";
				info.hasMoney = true;
			} else if (dealTypeName.equals("電子マネー利用取消")) {
				info.code = 350;
				info.title = "電子マネー利用取消";
				info.basicIssuedLabel = "利用取消";
				info.bonusIssuedLabel = "利用取消";
				info.bonusUsedLabel = "利用特典取消";
				info.couponIssuedLabel = "利用取消";
				info.pointUsedLabel = "利用特典取消";
				info.hasMoney = true;
			} else if (dealTypeName.equals("電子マネー返品")) {
				info.code = 360;
				info.title = "電子マネー利用取消";
				info.basicIssuedLabel = "利用";
				info.bonusIssuedLabel = "利用";
				info.bonusUsedLabel = "利用特典取消";
				info.couponIssuedLabel = "利用";
				info.pointUsedLabel = "利用特典取消";
				info.hasMoney = true;
			} else if (dealTypeName.equals("ポイント利用")) {
				info.code = 404;
				info.title = "ポイント利用";
				info.pointUsedLabel = "利用";
				info.hasMoney = false;
			} else if (dealTypeName.equals("ポイント利用取消")) {
				info.code = 454;
				info.title = "ポイント利用取消";
				info.pointIssuedLabel = "利用取消";
				info.hasMoney = false;
			} else if (dealTypeName.equals("現金利用")) {
				info.code = 500;
				info.title = "電子マネー利用";
				info.bonusIssuedLabel = "現金利用特典";
				info.pointIssuedLabel = "現金利用特典";
				info.hasMoney = true;
			} else if (dealTypeName.equals("現金利用取消")) {
				info.code = 550;
				info.title = "電子マネー利用取消";
				info.bonusUsedLabel = "現金利用特典取消";
				info.pointUsedLabel = "現金利用特典取消";
				info.hasMoney = true;
			} else if (dealTypeName.equals("移動(元)")) {
				info.code = 630;
				info.title = "移動(元)";
				info.basicUsedLabel = "移動(元)";
				info.bonusUsedLabel = "移動(元)";
				info.couponUsedLabel = "移動(元)";
				info.pointUsedLabel = "移動(元)";
				info.hasMoney = true;
			} else if (dealTypeName.equals("移動(先)")) {
				info.code = 631;
				info.title = "移動(先)";
				info.basicIssuedLabel = "移動(先)";
				info.bonusIssuedLabel = "移動(先)";
				info.couponIssuedLabel = "移動(先)";
				info.pointIssuedLabel = "移動(先)";
				info.hasMoney = true;
			} else if (dealTypeName.equals("清算")) {
				info.code = 640;
				info.title = "清算";
				info.basicUsedLabel = "清算";
				info.bonusUsedLabel = "清算";
				info.couponUsedLabel = "清算";
				info.pointUsedLabel = "清算";
				info.hasMoney = true;
			} else if (dealTypeName.equals("カード失効")) {
				info.code = 650;
				info.title = "カード失効";
				info.basicUsedLabel = "カード失効";
				info.bonusUsedLabel = "カード失効";
				info.couponUsedLabel = "カード失効";
				info.pointUsedLabel = "カード失効";
				info.hasMoney = true;
			} else if (dealTypeName.equals("残高失効")) {
				info.code = 660;
				info.title = "残高失効";
				info.basicUsedLabel = "残高失効";
				info.bonusUsedLabel = "残高失効";
				info.couponUsedLabel = "残高失効";
				info.pointUsedLabel = "残高失効";
				info.hasMoney = true;
			} else if (dealTypeName.equals("電文取消")) {
				// No labels are set, so an expanded row of this type shows at most the money
				// total, never detail rows.
				info.code = 990;
				info.title = "電文取消";
				info.hasMoney = true;
				info.hasPoint = false;
				return info;
			} else {
				// 未知の取引種別はcodeが-1のまま返す
				return info;
			}
			// Reached only by branches that did not return early.
			info.hasPoint = true;
			return info;
		}

		/**
		 * Rebuilds the adapter over the current items on every reply. items must be non-null here;
		 * responseListener only calls this after checking that.
		 */
		private void refreshList() {
			if (items.size() == 0)
				((TextView) contentView.findViewById(R.id.nodata_text)).setVisibility(View.VISIBLE);
			else
				((TextView) contentView.findViewById(R.id.nodata_text)).setVisibility(View.GONE);
			// リスト表示作成
			historyList = (ListView) contentView.findViewById(R.id.futurepay_history_list);
			FuturePayHistoryAdapter adapter = new FuturePayHistoryAdapter(getActivity(), 0, items);
			// アダプターを設定
			historyList.setAdapter(adapter);
			// タップ時のリスナー設定
			historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 選択された要素を取得
					HistoryItem item = items.get(position);
					item.expanded = !item.expanded;

					// Passing the tapped view as convertView makes getView redraw that same row in
					// place with the new expanded state rather than inflating a fresh one.
					historyList.getAdapter().getView(position, view, parent);
				}
			});
		}

		/**
		 * Clears the previous list, then builds a new one in server order. A header is inserted
		 * whenever an entry's parsed day differs from that of the previous kept entry, so the same
		 * day appearing again after another day gets a second header. Example: three entries on
		 * one day then one on the next give header, white, blue, white, header, white.
		 */
		private void loadHistory(JSONArray history) {
			try {
				// The old list is still held by the previously bound adapter, so it is emptied
				// before the field points at the new list.
				if (items != null) {
					items.clear();
				}
				// 履歴リストの用意
				items = new ArrayList<HistoryItem>();
				Date equalsDate = null;
				int count = 0;
				for (int i = 0; i < history.length(); i++) {
					HistoryItem item = new HistoryItem();
					JSONObject obj = history.getJSONObject(i);
					item.dealType = parseDealType(obj);
					// Unrecognised deal types are skipped without a row and do not affect grouping
					// or colouring.
					if (item.dealType.code != -1) {
						String dealAt = obj.getString("deal_at");
						// This Date is used only to compare with the previous entry's day; the
						// displayed text comes from the string split below.
						Date date = AppUtils.parseDate(dealAt, "yyyy-MM-dd");
						// If deal_at has no space, split returns the whole string.
						String day = dealAt.split(" ")[0];
						item.date = day.replace("-", "/");
						item.data = obj;
						if (equalsDate == null || date.compareTo(equalsDate) != 0) {
							// 日付ヘッダ
							HistoryItem groupItem = new HistoryItem();
							groupItem.date = item.date;
							groupItem.data = null;
							items.add(groupItem);
							// The counter restarts at each header so the first transaction under
							// every date is white.
							count = 0;
						} else {
							count++;
						}
						// Even counts (0, 2, …) are white and odd counts are light blue, giving
						// alternating stripes within a date.
						if (count % 2 == 0) {
							item.backgroundColor = Color.WHITE;
						} else {
							item.backgroundColor = Color.rgb(235, 243, 254);
						}
						items.add(item);
						equalsDate = date;
					}
				}
			} catch (JSONException e) {
				// Rows added before the failing entry stay in items, and responseListener still
				// renders them after this dialog.
				showServerError();
			}
		}

		/**
		 * Uses getActivity for the strings, so the fragment must still be attached.
		 */
		private void showServerError() {
			String title = getActivity().getString(R.string.dialog_error_title);
			String message = getActivity().getString(R.string.future_pay_regist_server_error);
			String button = getActivity().getString(R.string.dialog_button_close);
			activity.showAlertDialog(title, message, button);
		}

		/**
		 * Must run before sendHistoryRequest, which uses apiClient; onRefresh relies on this
		 * having already happened through run.
		 */
		private void requestHistory() {
			apiClient = new JsonRequestManager(this.getActivity());
			apiClient.setCallback(responseListener);
		}

		/**
		 * Sends {"Path":"inquiry_history","card_no":…} under the current requestId, then advances
		 * the id so each request carries a distinct value starting at 70000. If building the JSON
		 * throws, nothing is sent and the loading indicator is not shown.
		 */
		private void sendHistoryRequest() {
			JSONObject sendJSON = new JSONObject();
			try {
				sendJSON.put("Path", "inquiry_history");
				sendJSON.put("card_no", RootActivityImpl.userInfo.getFuturePayCardNumber());
				activity.showLoading(true);
				apiClient.startRequestWithId(this.getActivity(), sendJSON, requestId);
				requestId++;
			} catch (JSONException e) {
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.tag = "FuturePayHistoryFragment";
			// getActivity in onCreate relies on the fragment already being attached to its host.
			activity = (RootActivityImpl) getActivity();
			displayMetrics = this.getActivity().getResources().getDisplayMetrics();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// With no parent container, the fragment shows no view and starts no request.
			if (container == null) {
				// 親のContainerが無い場合は何もしない
				return null;
			}

			// A view can have only one parent, so the cached view is detached from its old parent
			// before being returned for re-attachment.
			if (contentView != null) {
				ViewGroup parent = (ViewGroup) contentView.getParent();
				if (parent != null) {
					parent.removeView(contentView);
				}
				return contentView;
			}

			// 初期起動時に作成
			if (savedInstanceState == null) {
				contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_history, null);

				// 背景色の設定
				contentView.setBackgroundColor(Color.rgb(242, 240, 235));

				// スワイプを可能にするためのリスナー設定
				swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.futurepay_history_swipe);
				swipeRefresh.setOnRefreshListener(this);

				// 履歴リストの取得
				Thread thread = new Thread(this);
				thread.start();
			}

			return contentView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Resets RootActivityImpl's static callQueueDone flag when this fragment is destroyed.
			RootActivityImpl.callQueueDone = false;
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
		public void onRefresh() {

			// sendHistoryRequest also shows the loading indicator; the spinner started by the
			// swipe is stopped in responseListener's finally block.
			activity.showLoading(true);

			// 履歴リストの取得
			sendHistoryRequest();

		}

		// 画面表示時にナビゲーションとフッターを設定する
		@Override
		public void onResume() {
			super.onResume();

			if (activity != null) {
				activity.backgrounded = false;
				activity.clearPending();
				activity.callAttempts = 0;

				// ナビゲーション設定
				if (activity.navigationFragment != null) {
					// A non-negative leftNavigation selects a configured icon and listener for
					// slot 0; otherwise the fixed left icon 0 is used. The right side follows the
					// same rule for slot 1, with fixed icon 2 as its fallback.
					if (leftNavigation >= 0) {
						activity.navigationFragment.setNavIcon(leftNavigation, 0);
						activity.navigationFragment.setNavClickListener(leftNavigation, 0);
					} else {
						activity.navigationFragment.setLeftIcon(0);
						activity.navigationFragment.setLeftClickListener(0);
					}
					if (rightNavigation >= 0) {
						activity.navigationFragment.setNavIcon(rightNavigation, 1);
						activity.navigationFragment.setNavClickListener(rightNavigation, 1);
					} else {
						activity.navigationFragment.setRightIcon(2);
						activity.navigationFragment.setRightClickListener(2);
					}
				}

				// フッター設定
				if (activity.footerFragment != null) {

					// The footer message key is passed exactly as written, trailing comma
					// included, with no navigation button.
					activity.showFooterMessage("FUTUREPAY_HISTORY,", (NavigationButton) null);

					activity.setFooterVisible(true);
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

		/* サポート関数 */

		@Override
		public void run() {
			try {
				// メインスレッドで履歴を取得する
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// レスポンスリスナを設定する
						requestHistory();
						// 履歴リストを取得する
						sendHistoryRequest();
					}
				});
			} catch (Exception e) {
			}

		}

		// レスポンスリスナ
		JsonRequestManager.ResultCallback responseListener = new JsonRequestManager.ResultCallback() {
			// Receives the raw reply. The loading indicator is hidden first, even if the fragment
			// has since detached, and the swipe spinner is reset in finally on every path.
			@Override
			public void onResult(String result) {
				try {

					activity.showLoading(false);
					if (getActivity() == null) return;

					// The body is expected to carry one wrapping character at each end; both are
					// cut off so the rest parses as a single JSON object.
					result = result.substring(1, result.length() - 1);

					JSONObject json = new JSONObject(result);
					// Any non-null "error" value shows the error dialog and leaves the list as it
					// was.
					if (!json.isNull("error")) {
						String title = getActivity().getString(R.string.dialog_error_title);
						String message = getActivity().getString(R.string.future_pay_regist_server_error);
						String button = getActivity().getString(R.string.dialog_button_close);
						activity.showAlertDialog(title, message, button);
						return;
					}

					// Without a "history" key, the items from the previous load remain and are
					// rendered again below.
					if (!json.isNull("history")) {
						JSONArray history = json.getJSONArray("history");
						loadHistory(history);
					}

					if (items != null) {
						// 一覧表示描画
						refreshList();
					}
				} catch (JSONException e) {
					showServerError();
				} finally {
					if (swipeRefresh.isRefreshing()) {
						swipeRefresh.setRefreshing(false);
					}
				}
			}
		};

		/**
		 * Renders HistoryItem rows. getCount reads the fragment's items field rather than the list
		 * passed to the constructor, so the count always follows whichever list the fragment
		 * currently holds.
		 */
		public class FuturePayHistoryAdapter extends ArrayAdapter<HistoryItem> {

			// レイアウトを設定するためのLayoutInflator
			private LayoutInflater inflater;

			public FuturePayHistoryAdapter(Context context, int resource, List<HistoryItem> historyList) {
				super(context, resource, historyList);
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public int getCount() {
				return items.size();
			}

			/**
			 * Builds one horizontal line: the name, the service label for detail rows only, then
			 * the signed amount right-aligned. Detail rows are grey, have the name indented 15dp
			 * and the service label 40dp, and sit 3dp below the previous line. Positive amounts
			 * get a '+' and grouping separators: with unit "pt", 1500 gives "+1,500pt", -300 gives
			 * "-300pt" and 0 gives "0pt".
			 */
			private LinearLayout createRow(String name, String serviceName, int point, String unit, boolean isDetail) {
				int textColor = Color.rgb(32, 32, 32);
				if (isDetail) {
					textColor = Color.rgb(95, 95, 95);
				}
				LinearLayout row = new LinearLayout(activity);
				// 詳細行の左のインデント
				int detailIndentDp = 15;
				// Converts dp to pixels with the screen density; at density 2.0, 15dp becomes
				// 30px.
				int detailIndentPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, detailIndentDp, FuturePayHistoryFragment.this.displayMetrics);

				TextView textName = new TextView(activity);
				textName.setTextColor(textColor);
				textName.setText(name);
				LinearLayout.LayoutParams textNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// 詳細行のみインデント
				if (isDetail) {
					textNameParam.leftMargin = detailIndentPx;
				}
				textName.setLayoutParams(textNameParam);
				row.addView(textName);

				if (isDetail) {
					TextView textServiceName = new TextView(activity);
					textServiceName.setTextColor(textColor);
					textServiceName.setText(serviceName);
					LinearLayout.LayoutParams textServiceNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					// 詳細行のみインデント
					if (isDetail) {
						textServiceNameParam.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
					}
					textServiceName.setLayoutParams(textServiceNameParam);
					row.addView(textServiceName);
				}

				TextView textPoint = new TextView(activity);
				textPoint.setTextColor(textColor);
				textPoint.setGravity(Gravity.RIGHT);
				String pointUnit = null;
				// The unit is appended to the format string itself, so a '%' inside it would be
				// read as a format specifier.
				if (point > 0) {
					pointUnit = "+%,d" + unit;
				} else {
					pointUnit = "%,d" + unit;
				}
				textPoint.setText(String.format(pointUnit, point));
				textPoint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				row.addView(textPoint);

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// 詳細行のみ上に余白
				if (isDetail) {
					int marginTopDp = 3;
					int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTopDp, displayMetrics);
					param.topMargin = marginTopPx;
				}
				row.setLayoutParams(param);

				return row;
			}

			/**
			 * Expanded view. The money section adds a total of the three remains, followed by one
			 * detail row per nonzero amount whose label is non-empty. Example for code 201 with
			 * basic issued 1000 and bonus issued 50: total "+1,050" then charge "+1,000" and bonus
			 * "+50". The point section works the same way using "pt".
			 */
			private void addBalanceRows(LinearLayout detail, HistoryItem item) throws JSONException {
				if (item.dealType.hasMoney) {
					String mainName = activity.getResources().getString(R.string.future_pay_balance_emoney);
					String chargeName = activity.getResources().getString(R.string.future_pay_balance_account);
					String bonusName = activity.getResources().getString(R.string.future_pay_balance_bonus);
					String couponName = activity.getResources().getString(R.string.future_pay_balance_coupon);

					// 預り金
					JSONObject basicObj = item.data.getJSONObject("basic");
					// 特典
					JSONObject bonusObj = item.data.getJSONObject("bonus");
					// クーポン
					JSONObject couponObj = item.data.getJSONObject("coupon");

					// Amounts arrive as strings; Integer.valueOf throws NumberFormatException on
					// non-numeric text, which the JSONException handlers do not catch.
					int basicIssued = (Integer.valueOf(basicObj.getString("issued")));
					int basicUsed = (Integer.valueOf(basicObj.getString("used")));
					int basicRemain = basicIssued - basicUsed;

					int bonusIssued = (Integer.valueOf(bonusObj.getString("issued")));
					int bonusUsed = (Integer.valueOf(bonusObj.getString("used")));
					int bonusRemain = bonusIssued - bonusUsed;

					int couponIssued = (Integer.valueOf(couponObj.getString("issued")));
					int couponUsed = (Integer.valueOf(couponObj.getString("used")));
					int couponRemain = couponIssued - couponUsed;

					// When all six amounts are zero, the money section adds nothing, not even a
					// total row.
					if (Integer.valueOf(basicObj.getString("issued")).intValue() != 0 || Integer.valueOf(basicObj.getString("used")).intValue() != 0 || Integer.valueOf(bonusObj.getString("issued")).intValue() != 0 || Integer.valueOf(bonusObj.getString("used")).intValue() != 0
							|| Integer.valueOf(couponObj.getString("issued")).intValue() != 0 || Integer.valueOf(couponObj.getString("used")).intValue() != 0) {
						int total = basicRemain + bonusRemain + couponRemain;
						String unit = activity.getResources().getString(R.string.future_pay_balance_currency);
						// 合計
						detail.addView(createRow(mainName, "", total, unit, false));

						// 詳細

						// 預り金詳細
						if (!item.dealType.basicIssuedLabel.equals("")) {
							// チャージ
							if (Integer.valueOf(basicObj.getString("issued")).intValue() != 0) {
								detail.addView(createRow(chargeName, item.dealType.basicIssuedLabel, Integer.valueOf(basicObj.getString("issued")).intValue(), unit, true));
							}
						}
						if (!item.dealType.basicUsedLabel.equals("")) {
							// 利用
							if (Integer.valueOf(basicObj.getString("used")).intValue() != 0) {
								detail.addView(createRow(chargeName, item.dealType.basicUsedLabel, -Integer.valueOf(basicObj.getString("used")).intValue(), unit, true));
							}
						}

						// 特典詳細
						if (!item.dealType.bonusIssuedLabel.equals("")) {
							// チャージ
							if (Integer.valueOf(bonusObj.getString("issued")).intValue() != 0) {
								detail.addView(createRow(bonusName, item.dealType.bonusIssuedLabel, Integer.valueOf(bonusObj.getString("issued")).intValue(), unit, true));
							}
						}
						if (!item.dealType.bonusUsedLabel.equals("")) {
							// 利用
							if (Integer.valueOf(bonusObj.getString("used")).intValue() != 0) {
								detail.addView(createRow(bonusName, item.dealType.bonusUsedLabel, -Integer.valueOf(bonusObj.getString("used")).intValue(), unit, true));
							}
						}

						// クーポン詳細
						if (!item.dealType.couponIssuedLabel.equals("")) {
							// チャージ
							if (Integer.valueOf(couponObj.getString("issued")).intValue() != 0) {
								detail.addView(createRow(couponName, item.dealType.couponIssuedLabel, Integer.valueOf(couponObj.getString("issued")).intValue(), unit, true));
							}
						}
						if (!item.dealType.couponUsedLabel.equals("")) {
							// 利用
							if (Integer.valueOf(couponObj.getString("used")).intValue() != 0) {
								detail.addView(createRow(couponName, item.dealType.couponUsedLabel, -Integer.valueOf(couponObj.getString("used")).intValue(), unit, true));
							}
						}
					}
				}
				// Example: point issued 10 and used 0 gives a total of "+10pt" and, if
				// pointIssuedLabel is set, a detail row of "+10pt".
				if (item.dealType.hasPoint) {
					String mainName = activity.getResources().getString(R.string.future_pay_balance_point);

					JSONObject pointObj = item.data.getJSONObject("point");

					String pointIssued = pointObj.getString("issued");
					String pointUsed = pointObj.getString("used");

					if (Integer.valueOf(pointObj.getString("issued")).intValue() != 0 || Integer.valueOf(pointObj.getString("used")).intValue() != 0) {
						String unit = "pt";

						// Net points, so a transaction that only uses points shows a negative
						// total.
						int pointTotal = Integer.valueOf(pointIssued).intValue() - Integer.valueOf(pointUsed).intValue();

						// 合計
						detail.addView(createRow(mainName, null, pointTotal, unit, false));

						// 詳細
						if (!item.dealType.pointIssuedLabel.equals("")) {
							// チャージ
							if (Integer.valueOf(pointObj.getString("issued")).intValue() != 0) {
								detail.addView(createRow(mainName, item.dealType.pointIssuedLabel, Integer.valueOf(pointObj.getString("issued")).intValue(), unit, true));
							}
						}
						if (!item.dealType.pointUsedLabel.equals("")) {
							// 利用
							if (Integer.valueOf(pointObj.getString("used")).intValue() != 0) {
								detail.addView(createRow(mainName, item.dealType.pointUsedLabel, -Integer.valueOf(pointObj.getString("used")).intValue(), unit, true));
							}
						}
					}
				}
			}

			/**
			 * Collapsed view: one line per section, named with the deal type's title. Unlike the
			 * expanded view, the money line is added even when its net total is 0, while the point
			 * line appears only for a nonzero total.
			 */
			private void addTotalRows(LinearLayout detail, HistoryItem item) throws JSONException {
				if (item.dealType.hasMoney) {
					// 預り金
					JSONObject basicObj = item.data.getJSONObject("basic");
					// 特典
					JSONObject bonusObj = item.data.getJSONObject("bonus");
					// クーポン
					JSONObject couponObj = item.data.getJSONObject("coupon");

					// Net of all three money balances; issued 1000 and used 200 spread across them
					// gives 800.
					int total = 0 + Integer.valueOf(basicObj.getString("issued")).intValue() - Integer.valueOf(basicObj.getString("used")).intValue() + Integer.valueOf(bonusObj.getString("issued")).intValue() - Integer.valueOf(bonusObj.getString("used")).intValue() + Integer.valueOf(couponObj.getString("issued")).intValue()
							- Integer.valueOf(couponObj.getString("used")).intValue();

					String unit = activity.getResources().getString(R.string.future_pay_balance_currency);
					detail.addView(createRow(item.dealType.title, null, total, unit, false));
				}
				if (item.dealType.hasPoint) {
					// ポイント
					JSONObject pointObj = item.data.getJSONObject("point");

					String unit = "pt";

					int pointTotal = 0 + Integer.valueOf(pointObj.getString("issued")).intValue() - Integer.valueOf(pointObj.getString("used")).intValue();
					if (pointTotal != 0) {
						detail.addView(createRow(item.dealType.title, null, pointTotal, unit, false));
					}
				}
			}

			/**
			 * Reuses convertView when given; a new row is inflated from XML and has its arrow
			 * background cleared. Header rows get transparent backgrounds and a date label, while
			 * transaction rows get their stripe colour, their amount lines and an arrow image.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;

				HistoryItem item = getItem(position);
				if (row == null) {

					// XMLから生成する場合
					row = inflater.inflate(R.layout.futurepay_history_layout, null);

					ImageView arrowImage = (ImageView) row.findViewById(R.id.arrowImage);
					arrowImage.setBackground(null);
				}

				// Recycled rows still hold the previous item's lines, so the container is emptied
				// before rebuilding.
				LinearLayout detail = (LinearLayout) row.findViewById(R.id.historyLayout);

				// 明示的に空にする
				detail.removeAllViews();

				if (item.data == null) {
					// 日付部分
					// 背景色をクリア
					row.setBackgroundColor(Color.TRANSPARENT);
					row.setClickable(true);
					TextView text = new TextView(getActivity());
					text.setTextColor(Color.rgb(32, 32, 32));

					text.setText(item.date);
					int paddingDp = 10;
					int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, displayMetrics);
					LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParam.topMargin = paddingPx;
					text.setLayoutParams(layoutParam);

					detail.addView(text);
				} else {
					// Transaction rows are left non-clickable so taps reach the list's item click
					// listener.
					row.setClickable(false);
					// 詳細部分
					// 交互に背景色を変更
					row.setBackgroundColor(item.backgroundColor);
					// A JSONException leaves whatever lines were added before it and is otherwise
					// ignored.
					try {
						if (item.expanded) {
							addBalanceRows(detail, item);
						} else {
							addTotalRows(detail, item);
						}
					} catch (JSONException e) {

					}
				}
				// 矢印

				String imagePath = "";
				// Header rows hide the arrow; transaction rows choose the up or down icon from
				// expanded, loaded from a file under the path given by AppPreferences.
				if (item.data != null) {
					if (item.expanded) {
						imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_up.png";
					} else {
						imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_faq_icon_down.png";
					}
					if (!imagePath.equals("")) {
						File downloaded = new File(imagePath);
						Bitmap source = BitmapFactory.decodeFile(downloaded.getAbsolutePath());
						Bitmap bitmap = source;
						// Scales the icon by getEndX whenever it is not 1; with 1.5, a 20px wide
						// icon becomes 30px.
						if (activity.getEndX() != 1) {
							float width = source.getWidth() * activity.getEndX();
							float height = source.getHeight() * activity.getEndX();
							bitmap = AppUtils.scaleBitmap(source, width, height);
						}

						ImageView arrowImage = (ImageView) row.findViewById(R.id.arrowImage);
						arrowImage.setImageBitmap(bitmap);
						arrowImage.setVisibility(View.VISIBLE);
					}
				} else {
					ImageView arrowImage = (ImageView) row.findViewById(R.id.arrowImage);
					arrowImage.setVisibility(View.INVISIBLE);
				}
				return row;
			}
		}

	}
