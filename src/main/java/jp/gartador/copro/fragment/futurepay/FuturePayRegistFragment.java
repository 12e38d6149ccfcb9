/*
 * Builds a card sign-up screen in one of two modes and sends its data as JSON requests through one
 * shared request client. onCreateView inflates the layout once and starts a thread whose run only
 * posts setupRegistration to the main looper. setupRegistration creates the client and its result
 * callback, then builds either the activation layout (isRegistration true) or the number-and-PIN
 * entry layout. In entry mode the button sends an inquiry_balance request; in activation mode it
 * only sends a message to the host, and requestActivation sends the activation request. Both
 * requests disable registerButton, and the shared callback re-enables it and then shows an error
 * dialog or reports success.
 */
package jp.gartador.copro.fragment.futurepay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.RegistrationBox;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.JsonRequestManager;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

//----------------------------------------------------------------
//	FuturePay 新規申込・有効化ページ
//----------------------------------------------------------------
public class FuturePayRegistFragment extends AbstractCommonFragment
	implements Runnable, JsonRequestManager.ResultCallback {
	
	/**
	 * Host activity cast in onCreate; used for the loading indicator, dialogs, the getEndX scale
	 * factor, user info, and the navigation and footer setup in onResume.
	 */
	RootActivityImpl activity;
	/**
	 * Read once in onCreate; every dp margin below is converted to pixels with these metrics.
	 */
	DisplayMetrics displayMetrics;
	
	/**
	 * Inflated once and kept across view recreation, so the build in setupRegistration runs only
	 * after the first inflation.
	 */
	FrameLayout rootView;
	
	/**
	 * Created in setupRegistration together with the result callback; the entry button and
	 * requestActivation both send through it, so neither can run before setup.
	 */
	JsonRequestManager apiClient;
	
	/**
	 * Input boxes exist only in entry mode and stay null in activation mode, which is why
	 * getCardNumberParam and saveCardNumber check cardNumberBox first.
	 */
	RegistrationBox cardNumberBox;
	RegistrationBox pinBox;
	/**
	 * Disabled when a request starts and re-enabled in the result callback, so repeated taps do
	 * not start extra requests.
	 */
	ImageButton registerButton;
	
	/**
	 * True selects the activation layout, the server-error dialog text and navigation on success;
	 * false selects the number-and-PIN entry layout.
	 */
	boolean isRegistration = false; // 申し込みページor有効化ページ
	/**
	 * Read only on success in activation mode: false logs move_home, true logs
	 * move_futurepay_detail.
	 */
	boolean isInstall = false; 		// 仮申し込みorインストール後の新規申し込み

	//画面構築はメインスレッドで行う
	@Override
	public void run() {
		// Runs on the worker thread started by onCreateView but does no view work there; building
		// the views and hiding the loading indicator are posted to the main looper because views
		// may only be touched on the main thread.
		try{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 画面構築
					setupRegistration();
					activity.showLoading(false);
				}
			});

		}catch (Exception e){

		}
	}

	/**
	 * The client and callback are created before either layout, because the entry button and
	 * requestActivation both depend on apiClient; isRegistration then chooses the layout.
	 */
	private void setupRegistration() {
		apiClient = new JsonRequestManager(getActivity());
		apiClient.setCallback(
			new JsonRequestManager.ResultCallback() {
				@Override
				public void onResult(String resultString) {
					try {
						// Serves both the inquiry_balance and activation requests. The loading
						// indicator is hidden even when the fragment has lost its activity, but
						// the button is re-enabled only while attached.
						activity.showLoading(false);
						if (getActivity() == null) return;
						registerButton.setClickable(true); // ボタン連打防止の解除
						// Drops the first and last character before parsing, e.g. [{"error":null}]
						// becomes {"error":null}. A body that then fails to parse throws
						// JSONException, which is caught below with no dialog, though the button
						// is already clickable again.
						String result = resultString.substring(1,resultString.length() - 1);
						JSONObject json = new JSONObject(result);

						// エラーの場合
						if(!json.isNull("error")){
							String title = getActivity().getString(R.string.dialog_error_title);
							String message = getActivity().getString(R.string.future_pay_regist_user_error);
							String button = getActivity().getString(R.string.dialog_button_close);
							if (isRegistration) {
								title = getResources().getString(R.string.dialog_server_error_title);
								message = getResources().getString(R.string.future_pay_regist_server_error);
							}
							activity.showAlertDialog(title,message,button);
							return;
						}

						// 成功の場合
						// 申し込みページの場合：画面遷移
						if (isRegistration) {

							// In activation mode success is reported through callback.onLog on the
							// main thread, with the target chosen by isInstall.
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// ホームに戻る
									if (!isInstall) {
										callback.onLog(tag, "move_home", null);
									}
									else {
										// 利用詳細に戻る
										callback.onLog(tag, "move_futurepay_detail", null);
									}
								}
							});

						} else {
							// In entry mode success goes to the host as a message with no data;
							// the entered number stays in cardNumberBox for getCardNumberParam and
							// saveCardNumber.
							sendMessageWithData(tag,"futurepay_regist_number", null);
						}

					} catch (JSONException e) {

					}
				}
			}
		);

		// 有効化項目表示
		if(isRegistration){ buildActivateLayout(); }
		
		// 申し込み項目表示
		else{ buildRegisterLayout(); }
	}

	/**
	 * Fills the layout's existing title and explanation views, then appends the card label, card
	 * box, PIN label, PIN box and button in that order, since a LinearLayout shows children in the
	 * order they are added.
	 */
	private void buildRegisterLayout(){
		LinearLayout classView = (LinearLayout)rootView.findViewById(R.id.fragment_futurepay_regist);
		
		// タイトル
		Bitmap orgtitleBitmap = BitmapFactory.decodeFile(
			new File(AppPreferences.getInstance(
				activity.getApplicationContext()
			).getUrlCommon() + "orix/entry_title.png").getAbsolutePath()
		);
		// The title image is decoded from a local file and scaled by getEndX unless it is exactly
		// 1.0; e.g. 0.8 turns a 300×100 image into 240×80.
		if(activity.getEndX() != 1.0){
			orgtitleBitmap = AppUtils.scaleBitmap(orgtitleBitmap,activity.getEndX() * orgtitleBitmap.getWidth(),activity.getEndX() * orgtitleBitmap.getHeight());
		}
		ImageView titleView = (ImageView)classView.findViewById(R.id.titleView);
		titleView.setBackground(null);
		titleView.setImageBitmap(orgtitleBitmap);
		LinearLayout.LayoutParams ltitleParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		titleView.setLayoutParams(ltitleParams);

		// With COMPLEX_UNIT_PX applyDimension returns its input unchanged, so these stay 0.02 and
		// 1.1, used as letter spacing in ems and as the line spacing multiplier.
		float explainSpacing = TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_PX, (float)0.02, displayMetrics);
		float explainLineOffset = TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_PX, (float)1.1, displayMetrics);

		// 説明文
		String explainText = getResources().getString(R.string.future_pay_regist_explain);
		TextView explainView = classView.findViewById(R.id.explainView);
		explainView.setTypeface(null, Typeface.BOLD);
		// setLetterSpacing exists only from API 21, so older devices keep the default spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			explainView.setLetterSpacing(explainSpacing); // 文字間隔
		}
		explainView.setLineSpacing(0,explainLineOffset);
		explainView.setTextColor(Color.rgb(95,95,95));
		explainView.setTextSize(12);
		explainView.setText(explainText);
		// dp values become whole pixels by truncation, e.g. 15 dp at density 2.0 gives 30 px and
		// at density 1.5 gives 22 px.
		int explainTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		int explainLeftMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int explainRightMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		LinearLayout.LayoutParams lexplainParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lexplainParams.topMargin = explainTopMargin;
		lexplainParams.leftMargin = explainLeftMargin;
		lexplainParams.rightMargin = explainRightMargin;
		explainView.setLayoutParams(lexplainParams);

		// カード番号タグ
		String cardNumberTagText = getResources().getString(R.string.future_pay_regist_card_tag);
		TextView cardNumberTag = new TextView(getContext());
		cardNumberTag.setTypeface(null, Typeface.BOLD);
		cardNumberTag.setTextColor(Color.rgb(63,63,63));
		cardNumberTag.setTextSize(14);
		cardNumberTag.setText(cardNumberTagText);
		int cardNumberTagTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		int cardNumberTagLeftMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int cardNumberTagRightMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int cardNumberTagBottomMargin = (int)TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		LinearLayout.LayoutParams lcardNumberTagParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lcardNumberTagParams.topMargin = cardNumberTagTopMargin;
		lcardNumberTagParams.leftMargin = cardNumberTagLeftMargin;
		lcardNumberTagParams.bottomMargin = cardNumberTagBottomMargin;
		cardNumberTag.setLayoutParams(lcardNumberTagParams);
		classView.addView(cardNumberTag);

		// カード番号ボックス
		cardNumberBox = new RegistrationBox(getActivity());
		cardNumberBox.addTextBox("","");
		// Input text follows the same scale factor as the images, e.g. 30 sp at 0.8 becomes 24 sp;
		// the number input type brings up a numeric keyboard.
		cardNumberBox.getEditBox().setTextSize((float)30*activity.getEndX());
		cardNumberBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
		cardNumberBox.setBackgroundResource(R.drawable.futurepay_box_border);
		FrameLayout.LayoutParams ledtAddressParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		cardNumberBox.getEditBox().setLayoutParams(ledtAddressParams);
		
		classView.addView(cardNumberBox);

		// PINタグ
		String pinTagText = getResources().getString(R.string.future_pay_regist_pin_tag);
		TextView pinTag = new TextView(getContext());
		pinTag.setTypeface(null, Typeface.BOLD);
		pinTag.setTextColor(Color.rgb(63,63,63));
		pinTag.setTextSize(14);
		pinTag.setText(pinTagText);
		int pinTagTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		int pinTagBottomMargin = (int)TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		LinearLayout.LayoutParams lpinTagParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lpinTagParams.topMargin = pinTagTopMargin;
		// The PIN label reuses the card label's left margin so the two labels line up.
		lpinTagParams.leftMargin = cardNumberTagLeftMargin;
		lpinTagParams.bottomMargin = pinTagBottomMargin;
		pinTag.setLayoutParams(lpinTagParams);
		classView.addView(pinTag);

		// PINコードボックス
		pinBox = new RegistrationBox(getActivity());
		pinBox.addTextBox("","");
		pinBox.getEditBox().setTextSize((float)30*activity.getEndX());
		pinBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
		pinBox.setBackgroundResource(R.drawable.futurepay_box_border);
		classView.addView(pinBox);


		// 申し込みボタン
		registerButton = new ImageButton(getActivity());
		registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap orgBitmap = BitmapFactory.decodeFile(
			new File(AppPreferences.getInstance(
				activity.getApplicationContext()
			).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath()
		);
		if(activity.getEndX() != 1.0){
			orgBitmap = AppUtils.scaleBitmap(orgBitmap,activity.getEndX() * orgBitmap.getWidth(),activity.getEndX() * orgBitmap.getHeight());
		}
		registerButton.setImageBitmap(orgBitmap);
		registerButton.setBackground(null);
		registerButton.setOnClickListener(new View.OnClickListener() {
			// Builds the inquiry_balance request. card_no and pin_code are added only when their
			// boxes hold text, so an empty field is left out of the request rather than sent as an
			// empty string. The button stays disabled until the result callback runs.
			public void onClick(View v) {
				registerButton.setClickable(false); // ボタン連打防止
				activity.showLoading(true);
				JSONObject json = new JSONObject();
				try{
					json.put("Path", "inquiry_balance");
					// カード番号入力がある場合
					String strCardNum = AppUtils.readText(cardNumberBox.getEditBox());
					if(strCardNum != null && !strCardNum.equals("")){
						json.put("card_no", strCardNum);
					}
					// PINコード入力がある場合
					String strPin = AppUtils.readText(pinBox.getEditBox());
					if(strPin != null && !strPin.equals("")){
						json.put("pin_code", strPin);
					}
					// JSON送信開始
					apiClient.startRequest(getActivity(), json);
				}catch (JSONException ignored){}
			}
		});
		
		// 申し込みボタンのマージン
		int registerTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		int registerBottmMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		LinearLayout.LayoutParams lregisterParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// In a vertical LinearLayout only the horizontal part of this gravity takes effect, which
		// centers the button.
		lregisterParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		lregisterParams.topMargin = registerTopMargin;
		lregisterParams.leftMargin = 0;
		lregisterParams.bottomMargin = registerBottmMargin;
		registerButton.setLayoutParams(lregisterParams);
		classView.addView(registerButton);
	}
	
	// 入力値の取得
	public String getCardNumberParam(){
		//nullを返さない
		String cardNumber = "";
		
		// Returns the number as a query parameter that begins with an ampersand and ends in
		// =digits, or an empty string when there is no box or no input, so callers can append the
		// result without a null check.
		if(cardNumberBox != null){
			String resultNumber = AppUtils.readText(cardNumberBox.getEditBox());
			if(resultNumber != null && !resultNumber.equals("")){
				cardNumber = "&orix_future_pay_card_number=" + resultNumber;
			}
		}
		return cardNumber;
	}

	// 入力値の保存
	public void saveCardNumber(){
		// Stores the entered number in activity.userInfo, where requestActivation reads it; no box
		// or empty input leaves the stored value unchanged.
		if(cardNumberBox != null){
			String resultNumber = AppUtils.readText(cardNumberBox.getEditBox());
			if(resultNumber != null && !resultNumber.equals("")){
				activity.userInfo.setFuturePayCardNumber(resultNumber);
			}
		}
	}
	
	/**
	 * Does nothing; request results arrive at the callback set in setupRegistration instead.
	 */
	@Override
	public void onResult(String json){}
	
	/**
	 * Activation mode shows only the title, a centered explanation and the button, with no input
	 * boxes; the card number it sends comes from activity.userInfo.
	 */
	private void buildActivateLayout(){
		LinearLayout classView = (LinearLayout)rootView.findViewById(R.id.fragment_futurepay_regist);
		
		// タイトル
		Bitmap orgtitleBitmap = BitmapFactory.decodeFile(
			new File(AppPreferences.getInstance(
				activity.getApplicationContext()
			).getUrlCommon() + "orix/entry_title.png").getAbsolutePath()
		);
		if(activity.getEndX() != 1.0){
			orgtitleBitmap = AppUtils.scaleBitmap(orgtitleBitmap,activity.getEndX() * orgtitleBitmap.getWidth(),activity.getEndX() * orgtitleBitmap.getHeight());
		}
		ImageView titleView = (ImageView)classView.findViewById(R.id.titleView);
		titleView.setBackground(null);
		titleView.setImageBitmap(orgtitleBitmap);
		LinearLayout.LayoutParams ltitleParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		titleView.setLayoutParams(ltitleParams);

		float explainSpacing = TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_PX, (float)0.02, displayMetrics);
		float explainLineOffset = TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_PX, (float)1.1, displayMetrics);

		// 説明文
		String explainText = getResources().getString(R.string.future_pay_regist_card_explain);
		TextView explainView = classView.findViewById(R.id.explainView);
		explainView.setTextColor(Color.rgb(95,95,95));
		explainView.setGravity(Gravity.CENTER_HORIZONTAL);
		explainView.setTypeface(null, Typeface.BOLD);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			explainView.setLetterSpacing(explainSpacing); // 文字間隔
		}
		explainView.setLineSpacing(0,explainLineOffset);
		explainView.setTextColor(Color.rgb(95,95,95));
		explainView.setTextSize(14);
		explainView.setText(explainText);
		int explainTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		int explainLeftMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int explainRightMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		LinearLayout.LayoutParams lexplainParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lexplainParams.topMargin = explainTopMargin;
		lexplainParams.leftMargin = explainLeftMargin;
		lexplainParams.rightMargin = explainRightMargin;
		explainView.setLayoutParams(lexplainParams);

		// 申し込みボタン
		registerButton = new ImageButton(getActivity());
		registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap orgBitmap = BitmapFactory.decodeFile(
			new File(AppPreferences.getInstance(
				activity.getApplicationContext()
			).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath()
		);
		if(activity.getEndX() != 1.0){
			orgBitmap = AppUtils.scaleBitmap(orgBitmap,activity.getEndX() * orgBitmap.getWidth(),activity.getEndX() * orgBitmap.getHeight());
		}
		registerButton.setImageBitmap(orgBitmap);
		registerButton.setBackground(null);
		registerButton.setOnClickListener(new View.OnClickListener() {
			// Sends no request and does not disable the button; the request itself is sent by
			// requestActivation.
			public void onClick(View v) {
				// 連携実行
				sendMessageWithData(tag,"futurepay_activate",null);
			}
		});
		
		// 申し込みボタンのマージン
		int registerTopMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		int registerBottmMargin = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		LinearLayout.LayoutParams lregisterParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lregisterParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		lregisterParams.topMargin = registerTopMargin;
		lregisterParams.leftMargin = 0;
		lregisterParams.bottomMargin = registerBottmMargin;
		registerButton.setLayoutParams(lregisterParams);
		classView.addView(registerButton);
	}

	/**
	 * Sends the activation request for the card number held in activity.userInfo, with
	 * account_type and amount fixed at "0". It uses apiClient and registerButton, so it may be
	 * called only after setupRegistration has built a layout. The result reaches the shared
	 * callback, which navigates on success in activation mode.
	 */
	public void requestActivation(){

		activity.showLoading(true);

		registerButton.setClickable(false); // ボタン連打防止
		JSONObject json = new JSONObject();
		try{
			json.put("Path", "activation"); // 連携先
			// 各種情報
			json.put("card_no", activity.userInfo.getFuturePayCardNumber());
			json.put("account_type", "0");
			json.put("amount", "0");

			// JSON送信
			apiClient.startRequest(getActivity(), json);

		}catch (JSONException ignored){}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {super.onActivityCreated(savedInstanceState);}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag identifies this fragment in its sendMessageWithData and onLog calls. getArguments
		// must return a Bundle here; a missing key leaves its flag false, and both flags are read
		// before onCreateView starts the build that depends on them.
		tag = "FuturePayRegistFragment";
		
		activity = (RootActivityImpl)getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();

		// パラメータ取得
		Bundle bundle = getArguments();

		//申し込みページかどうかの判定
		if(bundle.containsKey("REGISTRATION")) {
			isRegistration = bundle.getBoolean("REGISTRATION");
		}

		//仮申し込み、インストール後の新規申し込みの判定
		if(bundle.containsKey("INSTALL")) {
			isInstall = bundle.getBoolean("INSTALL");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is made.
		if(container == null){
			return null;
		}
		// A kept rootView is detached from its old parent first, since a view cannot have two
		// parents, and is returned without being rebuilt.
		if(rootView != null) {
			// rootViewは使いまわし
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The layout is inflated and built only without saved state; when restored with saved
		// state and no kept view, rootView stays null and null is returned.
		if(savedInstanceState == null){
			rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_regist, null);
			rootView.setBackgroundColor(Color.rgb(242,240,235));

			// 画面構築はスレッドから開始
			new Thread(this).start();
			
		}

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity-wide static callQueueDone flag when this fragment is destroyed.
		RootActivityImpl.callQueueDone = false; //リセット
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
		// Each time the screen returns, resets the activity's background flag, pending calls and
		// attempt count. It then sets the left navigation icon and listener to 1, passes
		// View.INVISIBLE for the right icon and listener, and hides the footer.
		if(activity != null){
			activity.backgrounded = false;
			activity.clearPending();
			activity.callAttempts = 0;
			if(activity.navigationFragment != null){
				activity.navigationFragment.setLeftIcon(1);
				activity.navigationFragment.setLeftClickListener(1);
				activity.navigationFragment.setRightIcon(View.INVISIBLE);
				activity.navigationFragment.setRightClickListener(View.INVISIBLE);
			}
			
			// Activityのフッタ削除
			if(activity.footerFragment != null) {
				activity.setFooterVisible(false);
			}
		}
	}
	
	@Override
	public void onStart() {super.onStart();}
	
	@Override
	public void onStop() {super.onStop();}
}
