/*
 * Builds, in code, a screen where the user enters a numeric applicant affiliation and a transfer
 * destination, then hands the destination to sendMessageWithData as "member_transfer". onCreate
 * caches the host activity and display metrics. onCreateView inflates the root layout once and
 * starts a thread whose run posts buildLayout, then the end of loading, to the main thread. A
 * click disables the transfer button until enableButton is called. onResume resets the activity's
 * pending state and sets the navigation icons, and onPause hides the keyboard.
 */
package jp.gartador.copro.fragment.transfer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.RegistrationBox;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;

/**
 * Implements Runnable so that onCreateView can start this fragment itself on a new Thread.
 */
public class TransferFragment extends AbstractCommonFragment implements
		Runnable {
	/**
	 * Set in onCreate and stays null before then; onResume checks it before use.
	 */
	RootActivityImpl activity;
	RegistrationBox appHolderInput, transferHolderInput;
	/**
	 * Null until buildLayout has run, so enableButton must only be called after the layout has
	 * been built.
	 */
	Button transferButton;
	DisplayMetrics displayMetrics;
	/**
	 * Kept across view recreations so the layout is inflated and built once per fragment instance.
	 */
	RelativeLayout rootView;

	/**
	 * Returns null until buildLayout has created the box.
	 */
	public RegistrationBox getAppHolderInput() {
		return appHolderInput;
	}

	/**
	 * レイアウト作成
	 */
	public void buildLayout() {

		LayoutParams layoutParams;

		// 移動のベースView
		LinearLayout transferView = (LinearLayout) rootView
				.findViewById(R.id.transferView);

		// These locals are reused: the top and bottom margins are set for the explanation text and
		// then overwritten for the button.
		int fontSize = 0, height = 0, margin_top = 0, margin_left = 0, margin_bottom = 0, margin_right = 0;

		// 移動タイトル
		String title = getResources().getString(R.string.registration_trans_title);
		TextView transTitle = new TextView(getActivity());
		transTitle.setTypeface(null, Typeface.BOLD);
		transTitle.setBackgroundColor(Color.rgb(48, 35, 34));
		transTitle.setTextColor(Color.WHITE);
		transTitle.setTextSize(18);
		transTitle.setGravity(Gravity.CENTER);
		transTitle.setText(title);
		// Converts 40dp to pixels and truncates; at density 2.0 this gives 80 px.
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				40, displayMetrics);
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		transTitle.setLayoutParams(layoutParams);
		transferView.addView(transTitle);

		String explain = getResources().getString(R.string.registration_trans_explain);

		// 行間隔
		float lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				(float) 1.1, displayMetrics);

		// 文字間隔
		float letterSpaceValue = (float) 0.02;
		// COMPLEX_UNIT_PX returns its input unchanged, so this stays 0.02 and lineSpace stays 1.1.
		float transExyExpWSpacing = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, letterSpaceValue, displayMetrics);

		// 移動の説明文
		TextView error = new TextView(getContext());
		error.setTypeface(null, Typeface.BOLD);
		// TextView.setLetterSpacing exists only from API 21, so older devices keep the default
		// spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// API Level: 21以上の場合
			error.setLetterSpacing(transExyExpWSpacing);
		}
		// lineSpace is passed as the multiplier with no extra spacing, giving 1.1 times the normal
		// line height.
		error.setLineSpacing(0, lineSpace);
		error.setTextColor(Color.rgb(95, 95, 95));
		fontSize = 12;
		error.setTextSize(fontSize);
		error.setText(explain);
		margin_top = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		margin_left = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		margin_right = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		margin_bottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(margin_left, margin_top, margin_right, margin_bottom);
		error.setLayoutParams(params2);

		transferView.addView(error);

		InputFilter[] filters;
		int maxLength, textSize;
		float screenRatio;
		String frontInputErrorText;

		String appHold = getResources().getString(R.string.registration_trans_app_holder);
		// The length filter caps the applicant field at 7 characters, and the number input type
		// asks for a numeric keyboard.
		maxLength = 7;
		filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(maxLength);
		screenRatio = activity.getEndX();
		// Scales a base size of 32 by the activity's getEndX ratio and truncates; a ratio of 0.77
		// gives 24.64, which becomes 24 sp.
		textSize = (int) (32 * screenRatio);

		// 申込み所属
		appHolderInput = new RegistrationBox(getActivity());
		appHolderInput.addTextBox(appHold, "");
		appHolderInput.getEditBox().setFilters(filters);
		appHolderInput.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
		appHolderInput.getEditBox().setTextSize(textSize);
		appHolderInput.getEditBox().setTypeface(
				Typeface.createFromAsset(getActivity().getAssets(),
						"fonts/OSP-DIN.ttf"));
		transferView.addView(appHolderInput);

		String transHold = getResources().getString(R.string.registration_trans_trans_holder);

		// 移動先所属
		transferHolderInput = new RegistrationBox(getActivity());
		transferHolderInput.addTextBox(transHold, "");
		// The destination box uses RegistrationBox's transfer filter instead of a length filter
		// and keeps the default input type.
		transferHolderInput
				.setTextFilter(RegistrationBox.FilterType.BOX_FILTER_TYPE_TRANSFER);
		transferHolderInput.getEditBox().setTextSize(
				(int) (32 * activity.getEndX()));
		transferHolderInput.getEditBox().setTypeface(
				Typeface.createFromAsset(getActivity().getAssets(),
						"fonts/Allerta-Regular.ttf"));
		transferView.addView(transferHolderInput);

		String transferButtonLabel =
		getResources().getString(R.string.registration_trans_button);

		// 移動ボタン
		transferButton = new Button(getActivity());

		transferButton.setBackgroundResource(R.drawable.transfer_button);
		transferButton.setTextColor(Color.rgb(48, 35, 34));
		transferButton.setTypeface(null, Typeface.BOLD);
		transferButton.setText(transferButtonLabel);

		margin_top = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		margin_bottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.gravity = Gravity.CENTER | Gravity.BOTTOM;
		params4.setMargins(0, margin_top, 0, margin_bottom);
		transferButton.setLayoutParams(params4);
		transferView.addView(transferButton);

		// 移動ボタン押下時
		transferButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				Bundle bundle = new Bundle();
				// 処理完了まで再クリックさせない
				button.setClickable(false);
				// 移動先所属取得
				String transferHolderValue = ((SpannableStringBuilder) transferHolderInput
						.getEditBox().getText()).toString();

				// An empty destination is replaced with a single space, so "" is sent as " " and
				// the bundle never carries an empty string.
				if (transferHolderValue == null
						|| transferHolderValue.equals("")) {
					// 未入力時スペースをセット
					transferHolderValue = " ";
				}

				// The receiver reads the destination under the key "TRANSFER"; the applicant
				// field's value is not sent here.
				bundle.putString("TRANSFER", transferHolderValue);

				// メッセージを送信
				sendMessageWithData(tag, "member_transfer", bundle);
			}
		});

	}

	/**
	 * 移動ボタン押下可否
	 */
	public void enableButton() {
		// Undoes the setClickable(false) done in the click handler; until this is called, further
		// clicks are ignored.
		transferButton.setClickable(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used as the sender tag when the click handler calls sendMessageWithData.
		tag = "TransferFragment";
		// The cast requires the host activity to be a RootActivityImpl.
		activity = (RootActivityImpl) getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Viewが複製されないように（Viewの重複を防ぐ）
		if (container == null) {
			// With no container there is nothing to attach to, so no view is created.
			return null;
		}

		// On a second call the cached view is detached from its old parent so the framework can
		// add it to the new container, since a view can have only one parent. Returning early also
		// avoids rebuilding the layout or starting another thread.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}

			return rootView;
		}

		// When savedInstanceState is non-null and rootView is still null, nothing is inflated and
		// this method returns null.
		if (savedInstanceState == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_transfer, null);
			rootView.setBackgroundColor(Color.rgb(242, 240, 235));

			// The thread only posts work back to the main looper, so buildLayout runs after this
			// method has returned the view.
			Thread t = new Thread(this);
			t.start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Resets a static flag shared through RootActivityImpl when this fragment is destroyed.
		RootActivityImpl.callQueueDone = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		// キーボード閉じる
		if (transferHolderInput != null) {
			// Focuses the edit box first, then hides the keyboard using that box's window token.
			transferHolderInput.getEditBox().requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(getContext().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(transferHolderInput
					.getEditBox().getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {
			// Clears the activity's pending state and retry count each time this screen becomes
			// visible.
			activity.clearPending();
			activity.callAttempts = 0;

			if (activity.navigationFragment != null) {
				// The same code is passed for each icon and its click listener, so the icon and
				// its action stay paired.
				activity.navigationFragment.setLeftIcon(1);
				activity.navigationFragment.setLeftClickListener(1);
				activity.navigationFragment.setRightIcon(4);
				activity.navigationFragment.setRightClickListener(4);
			}
			if (activity.footerFragment != null) {
				// フッター未表示
				activity.setFooterVisible(false);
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

	@Override
	public void run() {
		// Runs on the worker thread and posts one task, so buildLayout completes before the
		// loading indicator is hidden.
		try {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					// レイアウトを作成
					buildLayout();

					// ローディング終了
					activity.showLoading(false);
				}
			});
		} catch (Exception ee) {
		}

	}

}
