/*
 * Builds one row of a registration form: a left label plus either an editable EditText or a
 * read-only TextView, with an arrow icon for date boxes. addBox or addTextBox must run first
 * because it creates the views the other methods use. setValue and addSpinner need the TextView,
 * and setTextFilter acts only on the EditText. addSpinner adds a hidden spinner that opens when
 * the TextView is tapped and writes the picked item into it. The row's height is set at the end of
 * addBox, with per-density values on the favorite tab.
 */
package jp.gartador.copro.common.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

/***********************************************************
 * RegistrationBox - 入力ボックスクラス
 ***********************************************************/

public class RegistrationBox extends FrameLayout{
	private EditText editBox;
	private TextView textBox;
	/**
	 * Hidden spinner that is opened from the TextView's click handler.
	 */
	private MenuSpinner dropDown;
	private ImageView arrowIcon;
	/**
	 * Holds the user's stored birthday, copied in setValue rather than the displayed text.
	 */
	private String sendDate;
	/**
	 * Set only by a tap on the TextView, so other selection callbacks, such as those fired when
	 * the adapter is set, are ignored.
	 */
	private boolean expectSelection = false;
	private boolean initialized = false;

	RootActivityImpl activity;
	/**
	 * EDITBOX creates an EditText; TEXTBOX and DATEBOX create a TextView, and DATEBOX also adds
	 * the arrow icon.
	 */
	public static enum BoxType
	{
		REGISTRATIONBOX_TEXTBOX,
		REGISTRATIONBOX_EDITBOX,
		REGISTRATIONBOX_DATEBOX
	};

	/**
	 * Only TRANSFER installs filters; NONE and NUMBER leave the input unchanged.
	 */
	public static enum FilterType
	{
		BOX_FILTER_TYPE_NONE,
		BOX_FILTER_TYPE_TRANSFER,
		BOX_FILTER_TYPE_NUMBER
	};
	// コンストラクタ
	public RegistrationBox(Context context)
	{
		super(context);
		// The context must be a RootActivityImpl or this cast throws ClassCastException.
		activity = (RootActivityImpl)context;
		deviceModel = Build.MODEL;
	}

	// 値のバインド(ボックスへの値設定)
	public void setValue(String text)
	{

		// Text is applied only when a birthday is stored, and arrowIcon must exist, so this is
		// meant for DATEBOX rows; the TextView is disabled in every case.
		if (!activity.userInfo.getBirthday().equals(""))
		{
			textBox.setText(text);
			arrowIcon.setVisibility(View.INVISIBLE);
			sendDate = activity.userInfo.getBirthday();
		}
		textBox.setEnabled(false);
	}

	// テキストボックス追加
	public void addTextBox(String str, String hintStr) {
		// Defaults to the non-favorite layout, which draws the row background.
		addBox(str, hintStr, BoxType.REGISTRATIONBOX_EDITBOX,false);
	}
	public void addTextBox(String str, String hintStr,boolean favoriteTabOrNot) {
		addBox(str, hintStr, BoxType.REGISTRATIONBOX_EDITBOX,favoriteTabOrNot);
	}

	DisplayMetrics metrics;
	String deviceModel;
	/**
	 * Builds the label, then the input view for the type, then fixes the row height; call it once
	 * per box, since each call adds new views.
	 */
	public void addBox(String str, String hintStr, BoxType type,boolean favoriteTabOrNot)
	{
		if(!favoriteTabOrNot){
			setBackgroundResource(R.drawable.favorite_table_bg);
		}

		metrics = getContext().getResources().getDisplayMetrics();
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.5f, metrics);
		// テキスト
		TextView tx = new TextView(getContext());
		tx.setTextColor(Color.rgb(187, 187, 187));
		tx.setTypeface(null, Typeface.BOLD);
		// Label size follows the end-X factor, e.g. 14 at 1.0 or 21 at 1.5.
		tx.setTextSize(activity.getEndX() * 14);
		tx.setGravity(Gravity.CENTER_VERTICAL);
		tx.setText(str);
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		// Label width is 0.33 of getDensity and the input gets 0.667, e.g. 356 and 720 pixels for
		// 1080.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.33), LayoutParams.MATCH_PARENT);
		lp1.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		lp1.leftMargin = padding;
		tx.setLayoutParams(lp1);
		addView(tx);

		// 入力枠
		float test2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.5f, metrics);
		if(type == BoxType.REGISTRATIONBOX_EDITBOX)
		{
			padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

			editBox = new EditText(getContext());
			editBox.setBackground(null);
			editBox.setTypeface(null, Typeface.BOLD);
			editBox.setInputType(InputType.TYPE_CLASS_TEXT);
			editBox.setTextSize(test2);
			editBox.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			editBox.setHint(hintStr);
			editBox.setEllipsize(TextUtils.TruncateAt.END);
			editBox.setSingleLine();
			editBox.setHintTextColor(Color.rgb(210, 210, 210));
			editBox.setTextColor(Color.rgb(48, 45, 34));
			editBox.setEnabled(true);
			editBox.setMaxLines(1);
			// Top padding is a raw 10 pixels, while right padding is 10dp.
			editBox.setPadding(0, 10, padding, 0);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.667), LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
			editBox.setLayoutParams(lp2);
			addView(editBox);
		}
		else
		{
			// テキストボックス
			textBox = new TextView(getContext());
			textBox.setBackground(null);
			textBox.setTextSize(activity.getEndX() * 14);
			textBox.setTypeface(null, Typeface.BOLD);
			textBox.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			textBox.setHint(hintStr);
			textBox.setEllipsize(TextUtils.TruncateAt.END);
			textBox.setSingleLine();
			textBox.setHintTextColor(Color.rgb(210, 210, 210));
			textBox.setTextColor(Color.rgb(48, 45, 34));
			textBox.setEnabled(true);
			textBox.setMaxLines(1);
			padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.667), FrameLayout.LayoutParams.MATCH_PARENT);
			lp2.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
			lp2.rightMargin = padding;
			textBox.setLayoutParams(lp2);
			addView(textBox);

			if (type == BoxType.REGISTRATIONBOX_DATEBOX)
			{
				//right arrow icon
				String resourceUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
				Bitmap bmp = BitmapFactory.decodeFile(new File(resourceUrl
						+ "setting/setting_icon_arrow.png").getAbsolutePath());
				// Scaling is skipped at a factor of 1.
				if(activity.getEndX() != 1){
					bmp = AppUtils.scaleBitmap(bmp,bmp.getWidth() * activity.getEndX(),bmp.getHeight() * activity.getEndX());
				}

				arrowIcon = new ImageView(getContext());
				arrowIcon.setImageBitmap(bmp);
				FrameLayout.LayoutParams IconLayPara = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
				IconLayPara.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
				IconLayPara.rightMargin = ((int)(40 * activity.getEndX()));
				arrowIcon.setLayoutParams(IconLayPara);
				addView(arrowIcon);
			}
		}

		// Non-favorite rows are 50dp; favorite rows use 49dp, or a per-value height divided by
		// density2 when getDensity equals one of the listed values.
		float heightI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
		if(favoriteTabOrNot){
			heightI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, metrics);

			//480
			if(activity.getDensity() == 480){
				heightI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.5f, metrics);
			}
			//720
			else if(activity.getDensity() == 720){
				heightI =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, metrics) / activity.density2;
			}
			//768
			else if(activity.getDensity() == 768){
				heightI =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5f, metrics) / activity.density2;
			}
			//1080
			else if(activity.getDensity() == 1080){
				heightI =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.5f, metrics) / activity.density2;
			}
			//1440〜1600
			else if(activity.getDensity() >= 1440 && activity.getDensity() <= 1600){
				heightI =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5f, metrics) / activity.density2;
			}
		}
		// Replaces any earlier layout params with plain ones at full width and the computed
		// height.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)heightI));
	}

	// プルダウンボックス追加
	public void addSpinner(String str, ArrayList<String> items)
	{
		final ArrayList<String> dropItems = items;
		dropDown = AppUtils.createSpinner(getContext(),items);
		dropDown.set_title(str);

		final AdapterView.OnItemSelectedListener _listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
				// Ignores selections that were not started by a tap on the TextView, then clears
				// the flag so only one pick is applied.
				if (!expectSelection) {
					return;
				}
				expectSelection = false;
				String txt = dropItems.get(pos);

				textBox.setText(txt);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		};
			dropDown.setOnItemSelectedListener(_listener);
			// Registered for unchanged selections too, so picking the same item again still writes
			// it.
			dropDown.setOnItemSelectedEvenIfUnchangedListener(_listener);


		textBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expectSelection = true;
				dropDown.performClick();
			}
		});

		// The spinner stays invisible but must be added to the layout for performClick to open it.
		dropDown.setVisibility(View.INVISIBLE);
		addView(dropDown);

	}



	//テキストボックスへのアクセッサ
	public EditText getEditBox()
	{
		return editBox;
	}

	//送信日設定へのアクセッサ
	public String getSendDate()
	{
		return sendDate;
	}
	//テキストボックスへのアクセッサ
	public TextView getTextBox()
	{
		return textBox;
	}

	/**
	 * Returns early when there is no EditText, so calling it on a TextView box does nothing.
	 */
	public void setTextFilter(FilterType type)
	{
		if (editBox == null)
		{
			return;
		}

		switch (type)
		{
		case BOX_FILTER_TYPE_NONE:
		{
			//none
			break;
		}

		case BOX_FILTER_TYPE_TRANSFER:
		{
			InputFilter filter_twoText = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
					// A typed or pasted chunk is kept only if every character is an ASCII letter
					// or digit; otherwise the whole chunk is dropped, so pasting "ab-1" inserts
					// nothing.
					if (src.toString().matches("^[0-9a-zA-Z]+$"))
				    {
						return src;
				    }
				    else
				    {
				    		return "";
				    }
				}
			};

			// Caps input at 6 characters, with the length filter applied before the character
			// check.
			InputFilter[] finalFilters = {new InputFilter.LengthFilter(6), filter_twoText};
			editBox.setFilters(finalFilters);
			break;
		}

		case BOX_FILTER_TYPE_NUMBER:
		{
			break;
		}
		default:
		{
			//none
			break;
		}

		}
	}
}
