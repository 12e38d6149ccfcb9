/*
 * Builds the app's member screens inside one fragment: a transfer and invite code form, a member
 * card showing the zero-padded user id, and four attribute forms (gender, age or work, two
 * configurable residence fields, and optionally birthday, card numbers and favorite shops).
 * onCreate reads configuration and the MEMBER_ID argument, and onCreateView inflates
 * fragment_member; a background thread then waits briefly and posts to the main looper a call to
 * one build method, chosen from memberId and the layout flags. Each form pairs an invisible picker
 * with a tappable text view through a pending flag, may copy choices into AppPreferences, and ends
 * with a button that validates and sends member_regist through sendMessageWithData.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.FavoriteFrame;
import jp.gartador.copro.common.dialog.MenuSpinner;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Implements Runnable so that onCreateView can start a thread on the fragment itself; run() then
 * performs the first build. As FavoriteFrame.FavoriteChangeListener it receives the favorite
 * toggles of every FavoriteFrame added by the attribute, birthday and card layouts, and folds them
 * into favoriteIds and unfavoriteIds. The TextWatcher callbacks are registered on inviteText only.
 */
public class MemberFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteFrame.FavoriteChangeListener {

	/**
	 * Chooses the screen: 0 or 2 builds the transfer/invite form, 3 builds one of the attribute
	 * forms, and any other value builds the member card. It also picks the navigation icons. Value
	 * 2 switches the transfer form to its attribute-flow background and next-button image, and to
	 * ATTR_SET true.
	 */
	int memberId;
	RootActivityImpl rootActivity;

	/**
	 * Display metrics captured in onCreate on a fresh start; the layouts below scale from
	 * rootActivity values and screenWidth.
	 */
	float density;
	int densityDpi;

	private final int unselectedValue = -1;
	private final int unselectedCode  = -1;

	/**
	 * Width in pixels from DisplayMetrics.widthPixels. It is compared against the exact widths
	 * 720, 768, 800 and 1080 and the range 1440–1600 to add per-screen pixel offsets to margins
	 * and FavoriteFrame heights. Any other width takes the base value.
	 */
	int screenWidth;

	RelativeLayout rootLayout;

	/**
	 * From appConfig.isUsersPropertyOn(). When true the page background is white, otherwise red
	 * rgb(0xc6, 0x15, 0x0b). run() reads the same config again to decide whether the birthday form
	 * applies.
	 */
	boolean useWhiteBackground = false;
	/**
	 * From appConfig.isUsersPropertyRequire(). When true, every submit button first runs
	 * isInputValid() and the favorites check, and on failure sends ATTR_ALERT instead of
	 * member_regist.
	 */
	boolean requiresInput = false;
	/**
	 * Gate for the birthday DatePickerDialog. The dialog's extra No button clears it. If onDateSet
	 * runs while it is false, the confirmation is skipped and the flag is set back to true, so the
	 * next pick works again.
	 */
	boolean dateSelectable = false;

	/**
	 * transferText is taken from the inflated layout by id, while inviteText is created in code.
	 * The next button reads both by casting getText() to SpannableStringBuilder.
	 */
	EditText transferText;
	EditText inviteText;

	TextView genderText;
	/**
	 * Each pending flag is set only by a tap on its text view, just before performClick() opens
	 * the hidden picker. The picker's listener acts only while the flag is set, and clears it
	 * first. A selection callback that doesn't follow such a tap therefore changes neither the
	 * text nor the stored preference.
	 */
	boolean genderPending = false;
	MenuSpinner genderPicker;

	TextView ageText;
	boolean agePending = false;
	MenuSpinner agePicker;

	TextView workText;
	boolean workPending = false;
	MenuSpinner workPicker;

	boolean showFavorites = false;

	TextView prefText;
	boolean prefPending = false;
	MenuSpinner prefPicker;

	boolean cityPending = false;
	TextView cityText;
	MenuSpinner cityPicker;

	/**
	 * Height of the scaled settings header image. buildCardLayout sets it before creating
	 * CategoryRow instances, which use it as each row's label height and as the top margin of the
	 * divider below the label. buildFavoriteLayout and the offline card branch multiply it by
	 * getEndX().
	 */
	int settingHeight;
	int cardHeight;
	int cardRowOffset;
	/**
	 * Vertical spacing between the four card number rows in the connected card layout, set to
	 * getDensity() × 0.135. With getDensity() 1080 that is 145 pixels.
	 */
	int cardRowStep;

	/**
	 * Shop ids the user has chosen. It is filled from the comma-separated AppPreferences.getShopId
	 * string, from favoriteResponse's server ids whenever a FavoriteFrame is built, and by
	 * onFavoriteChanged. hasFavoriteIds() tests it before submit, and the card layout lists only
	 * shops whose id it contains. onCreateView clears it before a rebuild.
	 */
	ArrayList<Integer> favoriteIds;
	/**
	 * Server-side favorite ids that the user has turned off in a FavoriteFrame. onFavoriteChanged
	 * adds an id only if favoriteResponse holds it, and at most once, and drops it again when the
	 * shop is re-added.
	 */
	ArrayList<Integer> unfavoriteIds;
	/**
	 * From appConfig.isFavoriteShopFlag(). When requiresInput is also true, submit refuses to
	 * register while favoriteIds is empty.
	 */
	boolean hasFavorites;

	/**
	 * Birthday parts as zero-padded strings, set in onDateSet. A pick of year 1990, month index 0
	 * and day 5 gives "1990", "01" and "05".
	 */
	String birthYear  = ""; 
	String birthMonth = "";
	String birthDay   = "";

	/**
	 * Confirmation shown after a date is picked. While it is non-null, no further confirmation
	 * opens. Only its No button sets it back to null, so after Yes the birthday stays fixed.
	 */
	AlertDialog confirmDialog = null;

	/**
	 * Copy of rootActivity.appId taken in onCreate. run() shows the birthday form only when it
	 * equals "3" and users properties are on.
	 */
	String userKey;

	/**
	 * Set to true by the first submit that passes validation, or by the next button when memberId
	 * is not 2. Nothing here resets it, so later taps return early and those paths send
	 * member_regist at most once per fragment instance.
	 */
	private boolean registering;

	/**
	 * Build.MODEL. It is matched by substring against one device model to move the birthday field
	 * down from 0.55 to 0.56 of getDensity().
	 */
	String deviceModel;

	/**
	 * cardNumberText is the single membership number field of the offline card layout;
	 * cardNumber1Text to cardNumber4Text are the four fields of the connected one. Each field
	 * writes every edit to its own AppPreferences card number slot.
	 */
	EditText cardNumberText;
	EditText cardNumber1Text;
	EditText cardNumber2Text;
	EditText cardNumber3Text;
	EditText cardNumber4Text;

	ImageView arrowView;
	ImageButton nextButton;

	Resources resources;

	/**
	 * Language from AppPreferences for this appId, refreshed on every onCreate. The work picker
	 * replaces the age picker only when the language is "ja" and accountData.workEnabled is true.
	 */
	String language;
	String sessionKey;
	String attributeTitle;


	/**
	 * Starts with empty favorite lists, no user key, registering false and empty strings for
	 * language, sessionKey and attributeTitle. onCreate fills in the rest, because Android
	 * fragments are created through a public no-argument constructor.
	 */
	public MemberFragment() {
		super();
		favoriteIds = new ArrayList<Integer>();
		unfavoriteIds = new ArrayList<Integer>();
		hasFavorites = false;
		userKey = null;
		showFavorites = false;
		this.registering = false;
		this.language = "";
		this.sessionKey = "";
		this.attributeTitle = "";
	}

	/**
	 * The width and height arguments are not read: every call returns MATCH_PARENT in both
	 * directions, which is also what the card layout passes.
	 */
	private TableLayout.LayoutParams createTableParams(int width, int height){
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
		return params;	
	}

	/**
	 * True only when favoriteIds is non-null and non-empty. Submit uses it to require at least one
	 * favorite when both requiresInput and hasFavorites are set.
	 */
	private boolean hasFavoriteIds(){
		if(favoriteIds == null || favoriteIds.size() == 0){
			return false;
		}
		return true;
	}

	//お気に入り画面
	private void buildFavoriteLayout(){	

		// Builds the attribute form with favorite-shop headers: title and list images; gender plus
		// work or age; the two residence pickers; a favorites title; a settings image that logs
		// move_category; a divider; an empty table; and a start button. Picker choices are written
		// to AppPreferences as soon as they are made. A stored choice other than "1" overrides
		// userInfo's value on display. Any exception, for example from an image file that fails to
		// decode, is logged and ends the build at that point, and the views added so far stay in
		// place.
		try {
			rootActivity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();

			// Every view is added to member_frame inside scrollView1 of the inflated
			// fragment_member layout, so rootLayout must already be inflated. All later positions
			// are top margins inside this FrameLayout.
			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);
			frameLayout.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));	

			Bitmap titleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
			// scaleX fits the image width to getDensity(). A title 640 pixels wide with
			// getDensity() 1080 gives 1.6875. Every later install image is scaled by the same
			// factor so the images stay aligned. Scaling is skipped when the factor is exactly 1.
			float scaleX = rootActivity.getDensity() / (float)titleBitmap.getWidth();
			if(scaleX != 1.0f) {
				titleBitmap = AppUtils.scaleBitmap(titleBitmap, scaleX * titleBitmap.getWidth(), scaleX * titleBitmap.getHeight());
			} 
			// scale combines the fit factor with the AppUtils device ratio and converts
			// design-pixel constants. With scaleX 1.6875 and a ratio of 1, scale × 20 gives a
			// bottom margin of 33 pixels.
			float scaleRatio = AppUtils.getScalingRatio(getActivity());	
			float scale = scaleX * scaleRatio;

			final ImageView titleImageView = new ImageView(getActivity());
			titleImageView.setImageBitmap(titleBitmap);

			FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			titleParams.gravity = Gravity.TOP;
			titleImageView.setLayoutParams(titleParams);
			frameLayout.addView(titleImageView);

			// The list image starts below the title plus a gap of 30 × getEndX() pixels. With a
			// 300-pixel title and getEndX() 1.5 that is 345.
			int titleHeight = (int)(titleBitmap.getHeight() + (30 * rootActivity.getEndX()));

			Bitmap listBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_list.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				listBitmap = AppUtils.scaleBitmap(listBitmap, scaleX * listBitmap.getWidth(), scaleX * listBitmap.getHeight());
			} 

			final ImageView listImageView = new ImageView(getActivity());
			listImageView.setImageBitmap(listBitmap);
			FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			listParams.topMargin = titleHeight;
			// Exact-width adjustments: screens 1440–1600 pixels wide move the list down a further
			// 70 pixels, and width 1080 moves it 50. All other widths keep titleHeight.
			if(screenWidth >= 1440 && screenWidth <= 1600 ){
				listParams.topMargin = titleHeight + 70;
			}else if(screenWidth == 1080 ){
				listParams.topMargin = titleHeight + 50;
			}
			listImageView.setLayoutParams(listParams);
			frameLayout.addView(listImageView);

			String dialogAttributeTitle = resources.getString(R.string.dialog_attribute_title);

			final ArrayList<String> genders = new ArrayList<String>();
			String[] data = resources.getStringArray(R.array.array_gender_attr);
			for (int i = 0; i < data.length; i++) {
				genders.add(data[i]);
			}

			genderPicker = AppUtils.createSpinner(getActivity(), genders);
			genderPicker.set_title(dialogAttributeTitle);
			
			// Puts the chosen gender in the text view and in AppPreferences under appId. A later
			// rebuild of this view then shows the choice again through the "1" check below.
			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!genderPending) return;
					genderPending = false;
					String data = genders.get(pos);
					genderText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};


			genderPicker.setOnItemSelectedListener(listener);
			// The same listener is given to both registration hooks of MenuSpinner, so whichever
			// one the spinner invokes runs the pending check and the update.
			genderPicker.setOnItemSelectedEvenIfUnchangedListener(listener);

			//性別
			String hintStr = resources.getString(R.string.member_attribute_hint);
			
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(hintStr);
			genderText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			// A non-empty gender from userInfo becomes the starting text. The value must not be
			// null, since isEmpty() is called on it.
			String value = RootActivityImpl.userInfo.getGender();
			if (value.isEmpty() != true && value.equals("") != true){
				genderText.setText(value);
			}

			// "1" is what onCreateView stores in this slot on a fresh start, before any build
			// runs. Any other value means a gender was picked earlier, and it takes precedence
			// over userInfo's.
			String placeholder = AppPreferences.getInstance(rootActivity.getApplicationContext()).getGender(rootActivity.appId);
			if(placeholder.equals("1") != true){
				genderText.setText(placeholder);
			}

			// A tap marks the gender picker as pending and opens the hidden spinner through
			// performClick(). Without the flag, the listener would ignore the resulting selection.
			genderText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					genderPending = true;
					genderPicker.performClick();	
				}
			}
			);

			// Row height is 0.1375 of getDensity(), which is 148 pixels at 1080. Each row's text
			// view spans the full getDensity() width and is right-aligned, with right padding of
			// 0.046 × getDensity().
			int textHeight = (int)(rootActivity.getDensity() * 0.1375);
			FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
				(int) rootActivity.getDensity(), textHeight
			);	
			textLayout.gravity = Gravity.RIGHT;
			// The default top is 0.357 × getDensity(). Values from 720 to 800 use 0.347, and
			// exactly 1080 or 1440–1600 use 0.376. At 1080 this places the gender row 406 pixels
			// down.
			textLayout.topMargin = (int)(rootActivity.getDensity() * 0.357);
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.347);
			} else if(rootActivity.getDensity() == 1080.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.376);
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.376);
			}

			// The spinner is added to the frame but kept invisible; only the dialog opened by
			// performClick() is seen.
			genderPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(genderPicker);

			genderText.setLayoutParams(textLayout);	
			genderText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(genderText);

			// Work replaces age only for Japanese-language accounts with work enabled. Both use
			// the same row position, so each call builds either workText or ageText, not both.
			if (rootActivity.accountData.workEnabled && language.equals("ja")){

				final ArrayList<String> workItems = new ArrayList<String>();
				String[] works = resources.getStringArray(R.array.array_work);
				for (int i = 0; i < works.length; i++) {
					workItems.add(works[i]);
				}

				workPicker = AppUtils.createSpinner(getActivity(), workItems);
				workPicker.set_title(dialogAttributeTitle);
				workPicker.set_cancelable(true);

				final AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id){
						if(!workPending) return;
						workPending = false;
						String work = workItems.get(pos);
						workText.setText(work);

						Bundle args = new Bundle();
						args.putString("WORK", work);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				};

				workPicker.setOnItemSelectedListener(workListener);
				workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(hintStr);
				workText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				// A null jobs value is tolerated here and leaves the hint showing. This branch has
				// no stored-preference override for work.
				String workValue = RootActivityImpl.userInfo.getJobs();
				if (workValue != null && workValue.equals("") != true){
					workText.setText(workValue);
				}

				workText.setOnClickListener(new OnClickListener() {

					public void onClick(final View v) {
						workPending = true;
						workPicker.performClick();	
					}
				}
				);

				// Second row top: 0.4915 × getDensity() by default, 0.4815 for 720–800, 0.5165 at
				// exactly 1080 and 0.5065 for 1440–1600. The age branch below uses the same table.
				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.4915);
				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.4815);
				} else if(rootActivity.getDensity() == 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5165);
				} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5065);
				}

				workPicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(workPicker);
				workText.setLayoutParams(workTextLayout);
				workText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(workText);
			}else {
				//年齢

				final ArrayList<String> ageItems = new ArrayList<String>();
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				for (int i = 0; i < ages.length; i++) {
					ageItems.add(ages[i]);
				}

				agePicker = AppUtils.createSpinner(getActivity(), ageItems);
				agePicker.set_title(dialogAttributeTitle);


				final AdapterView.OnItemSelectedListener listenerAge = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
						if(!agePending) return;
						agePending = false;
						String data = ageItems.get(pos);
						ageText.setText(data);

						AppPreferences.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, data);
					}
					public void onNothingSelected(AdapterView<?> adapter) { }
				};


				agePicker.setOnItemSelectedListener(listenerAge);
				agePicker.setOnItemSelectedEvenIfUnchangedListener(listenerAge);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(hintStr);
				ageText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
				ageText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				String ageValue = RootActivityImpl.userInfo.getAge();
				if (ageValue.isEmpty() != true && ageValue.equals("") != true){
					ageText.setText(ageValue);
				}

				String agePlaceholder = AppPreferences.getInstance(rootActivity.getApplicationContext()).getAge(rootActivity.appId);
				if(agePlaceholder.equals("1") != true){
					ageText.setText(agePlaceholder);
				}

				ageText.setOnClickListener(new OnClickListener() {
					public void onClick(final View v) {
						agePending = true;
						agePicker.performClick();		

					}
				}
				);

				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.4915);
				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.4815);
				} else if(rootActivity.getDensity() == 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5165);
				} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5065);
				}


				agePicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(agePicker);

				ageText.setLayoutParams(workTextLayout);
				ageText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(ageText);
			}

			//居住地1
			TextView name = new TextView(getActivity());
			name.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextSize(1, 16f / rootActivity.density2);
			name.setLines(2);
			// Grey left-hand label for the first residence field, with its name from appConfig.
			// Text size unit 1 is TypedValue.COMPLEX_UNIT_DIP. The label wraps to two lines within
			// a width of 0.2303 × getDensity().
			name.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
			FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375)
			);
			nameLayout.gravity = Gravity.LEFT;
			nameLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			nameLayout.topMargin = (int)(rootActivity.getDensity() * 0.625);
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.61);	
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.645);	
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.635);	
			} 
			name.setLayoutParams(nameLayout);
			frameLayout.addView(name);

			// If appConfig's value list is null, an empty list is used instead, so the picker is
			// built with no items.
			ArrayList<String> prefList = (RootActivityImpl.appConfig.getUsersPropertyParam1Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
			prefPicker = AppUtils.createSpinner(getActivity(), prefList);
			prefPicker.set_title(dialogAttributeTitle);

			final AdapterView.OnItemSelectedListener pref2Listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!prefPending) return;
					prefPending = false;
					// The picked label is read back from appConfig by position, which matches
					// prefList whenever appConfig's list was non-null. It is saved in the work
					// preference slot, and the placeholder check below reads it back from that
					// same slot.
					String data = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(pos);
					prefText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			prefPicker.setOnItemSelectedListener(pref2Listener);
			prefPicker.setOnItemSelectedEvenIfUnchangedListener(pref2Listener);

			prefText = new TextView(getActivity());
			prefText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			prefText.setHint(hintStr);
			prefText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			prefText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			prefText.setPadding(20, 0, 0, 0);

			String prefValue = RootActivityImpl.userInfo.getPropertyParam1();
			if (prefValue.isEmpty() != true && prefValue.equals("") != true){
				prefText.setText(prefValue);
			}

			String prefPlaceholder = AppPreferences.getInstance(rootActivity.getApplicationContext()).getWork(rootActivity.appId);
			if(prefPlaceholder.equals("1") != true){
				prefText.setText(prefPlaceholder);
			}

			prefText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					prefPending = true;
					prefPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams countryTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
			countryTextLayout.gravity = Gravity.RIGHT;
			countryTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.625);
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.61);	
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.645);	
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.635);	
			} 

			prefPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(prefPicker);

			prefText.setLayoutParams(countryTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(prefText);

			//居住地2
			TextView country = new TextView(getActivity());
			country.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			country.setGravity(Gravity.CENTER_VERTICAL);
			country.setTextSize(1, 16f / rootActivity.density2);
			country.setLines(2);
			country.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
			country.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams countryLayout = new FrameLayout.LayoutParams((int)(rootActivity.getDensity() * 0.2303), (int) (rootActivity.getDensity() * 0.1375));
			countryLayout.gravity = Gravity.LEFT;
			countryLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			countryLayout.topMargin = (int)(rootActivity.getDensity() * 0.7685);
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7485);
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7835);
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7735);
			} 

			country.setLayoutParams(countryLayout);
			frameLayout.addView(country);

			// The second residence values come from appConfig with the same empty-list fallback.
			// The listener below stores the choice through setAddress, and getAddress restores it.
			ArrayList<String> cityItems = (RootActivityImpl.appConfig.getUsersPropertyParam2Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
			cityPicker = AppUtils.createSpinner(getActivity(), cityItems);
			cityPicker.set_title(dialogAttributeTitle);


			final AdapterView.OnItemSelectedListener cityListener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!cityPending) return;
					cityPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(pos);
					cityText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};


			cityPicker.setOnItemSelectedListener(cityListener);
			cityPicker.setOnItemSelectedEvenIfUnchangedListener(cityListener);

			cityText = new TextView(getActivity());
			cityText.setTextColor(Color.rgb(61, 49, 28));
			cityText.setHint(hintStr);
			cityText.setTextSize((16 * rootActivity.getEndX()) / rootActivity.density2);
			cityText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cityText.setPadding(20, 0, 0, 5);

			String cityValue = RootActivityImpl.userInfo.getPropertyParam2();
			if (cityValue.isEmpty() != true && cityValue.equals("") != true){
				cityText.setText(cityValue);
			}

			String cityPlaceholder = AppPreferences.getInstance(rootActivity.getApplicationContext()).getAddress(rootActivity.appId);
			if(cityPlaceholder.equals("1") != true){
				cityText.setText(cityPlaceholder);
			}

			cityText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					cityPending = true;
					cityPicker.performClick();		
				}
			}
			);

			// The second residence value is narrower: 0.547 × getDensity() wide, right-aligned,
			// with a right margin of 0.046 × getDensity(). It shares its row with the left-hand
			// label.
			FrameLayout.LayoutParams cityTextLayout	= new FrameLayout.LayoutParams((int) (rootActivity.getDensity() * 0.547), textHeight);
			cityTextLayout.gravity = Gravity.RIGHT;
			cityTextLayout.rightMargin = (int) (rootActivity.getDensity()* 0.046);
			cityTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.7685);
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity() <= 800.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7485);
			} else if(rootActivity.getDensity() == 1080.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7835);
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7735);
			} 

			cityPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(cityPicker);
			cityText.setLayoutParams(cityTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(cityText);

			//お気に入り背景

			ImageView favImage = new ImageView(getActivity());
			Bitmap favBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				favBitmap = AppUtils.scaleBitmap(favBitmap, scaleX * favBitmap.getWidth(), scaleX * favBitmap.getHeight());
			} 
			favImage.setImageBitmap(favBitmap);
			FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			favParams.gravity = Gravity.TOP | Gravity.LEFT;
			// Below the form, the favorites title sits at 0.98 × getDensity() and the settings
			// header at 1.13 × getDensity(). With 1080 those are 1058 and 1220 pixels.
			favParams.topMargin = (int)(rootActivity.getDensity() * 0.98);

			float temp = scale * 20;
			favParams.bottomMargin = (int)(temp);
			favImage.setLayoutParams(favParams);
			frameLayout.addView(favImage);

			ImageView setting = new ImageView(getActivity());
			Bitmap settingBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				settingBitmap = AppUtils.scaleBitmap(settingBitmap, scaleX * settingBitmap.getWidth(), scaleX * settingBitmap.getHeight());
			} 

			// settingHeight is scaled by getEndX() here and kept for CategoryRow, although this
			// method adds no rows.
			settingHeight = (int)(settingBitmap.getHeight() * rootActivity.getEndX());

			setting.setImageBitmap(settingBitmap);
			FrameLayout.LayoutParams settingParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);

			settingParam.gravity = Gravity.TOP | Gravity.LEFT;
			settingParam.topMargin = (int)(rootActivity.getDensity() * 1.13);
			settingParam.bottomMargin = (int)(temp);
			setting.setLayoutParams(settingParam);
			frameLayout.addView(setting);

			// The shared divider comes from the common-common path. When getEndX() is not 1, it is
			// stretched to getDensity() wide and getEndX() times its own height. FIT_XY with a
			// height of scale × 3 then fills the row.
			Bitmap line = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon()+ "common/common_line.png").getAbsolutePath());

			if (rootActivity.getEndX() != 1.0f){
				line = AppUtils.scaleBitmap(line, rootActivity.getDensity(), line.getHeight() * rootActivity.getEndX());
			}

			ImageView lineImg = new ImageView(getActivity());

			lineImg.setImageBitmap(line);
			lineImg.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(scale * 3)
			);

			frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			frameLayoutParams.topMargin = (int)(rootActivity.getDensity() * 1.2684);
			lineImg.setLayoutParams(frameLayoutParams);
			frameLayout.addView(lineImg);

			// Tapping the settings header logs move_category with memberToShop set to true through
			// rootActivity.onLog.
			setting.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					Bundle args = new Bundle();
					args.putBoolean("memberToShop", true);
					rootActivity.onLog(tag, "move_category", args);	
				}
			});

			//お気に入り
			String value3 = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
			// getShopId holds a comma-separated list of ids: "12,7" becomes 12 and 7 in
			// favoriteIds. An empty string skips the loop. An entry that isn't an integer makes
			// parseInt throw, and the catch at the end of the method stops the build there.
			List<String> items = new ArrayList<String>(Arrays.asList(value3.split(",")));

			if(value3 != null && value3.equals("") == false){
				for (int i = 0; i < items.size(); i++) {
					String v = items.get(i);
					int index = Integer.parseInt(v);
					favoriteIds.add(index);
				}	
			}

			RootActivityImpl.appsCouponResponse.getShops();

			TableLayout layout = new TableLayout(getActivity());

			FrameLayout.LayoutParams settingLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);	
			settingLayout.gravity = Gravity.TOP;
			settingLayout.topMargin = (int)(rootActivity.getDensity() * 1.27);

			layout.setLayoutParams(settingLayout);
			frameLayout.addView(layout);

			Bitmap bmCell = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png").getAbsolutePath());
			if (rootActivity.getEndX() != 1.0f){
				bmCell = AppUtils.scaleBitmap(bmCell, rootActivity.getDensity(), bmCell.getHeight() * rootActivity.getEndX());
			}

			// no rows are added to the table here, so the cells take no height
			int cellHeight = bmCell.getHeight();
			// With no rows, the button top is simply 1.275 × getDensity(), 1377 pixels at 1080,
			// just below the table at 1.27 × getDensity().
			int buttonTop = (int)((rootActivity.getDensity() * 1.275) + cellHeight * 0);
			FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			ImageButton saveButton = new ImageButton(getActivity());
			saveButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap buttBmp = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				buttBmp = AppUtils.scaleBitmap(buttBmp, scaleX * buttBmp.getWidth(), scaleX * buttBmp.getHeight());
			} 

			saveButton.setImageBitmap(buttBmp);

			// View.setBackground exists from API 16, so older platforms clear the background
			// through the deprecated setBackgroundDrawable. In both cases the button shows only
			// its image.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				saveButton.setBackgroundDrawable(null);
			}else {
				saveButton.setBackground(null);
			}
			buttonLayout.gravity = Gravity.TOP | Gravity.LEFT;
			buttonLayout.leftMargin = 0;
			buttonLayout.topMargin = buttonTop;
			if(screenWidth >= 1440 && screenWidth <= 1600 ){
				buttonLayout.topMargin = buttonTop;
			}else if(screenWidth == 1080 || screenWidth == 720 || screenWidth == 768 || screenWidth == 800 ){
				buttonLayout.topMargin = buttonTop;
			}
			buttonLayout.bottomMargin = (int)(temp);
			saveButton.setLayoutParams(buttonLayout);
			frameLayout.addView(saveButton);

			saveButton.setOnClickListener(new OnClickListener() {

				// Submit flow: when input is required, empty attributes, or an empty favoriteIds
				// with favorites enabled, send ATTR_ALERT and stop. The registering flag then lets
				// only the first passing tap send member_regist. ATTR_REGIST tells the receiver
				// whether userInfo already has a non-empty user id.
				public void onClick(View v){
					NetworkClient networkClient = new NetworkClient(rootActivity);

					boolean isEmpty = false;
					if(requiresInput){
						if(isInputValid() == false){
							isEmpty = true;
						}

						if(isEmpty){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}

						if(hasFavorites && hasFavoriteIds() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if(registering == true) return;
					registering = true;

					Bundle args = new Bundle();

					if(RootActivityImpl.userInfo.getUserId() != null && RootActivityImpl.userInfo.getUserId().equals("") != true){
						args.putBoolean("ATTR_REGIST", true);
					} else {
						args.putBoolean("ATTR_REGIST", false);
					}
					sendMessageWithData(tag, "member_regist", args);
				}
			});
		}
		catch(Exception e) {
			// A failure anywhere in this build is logged under the fragment tag together with the
			// method name.
			Log.e(tag, "buildFavoriteLayout", e);
		}	
	}

	/**
	 * Returns false as soon as any of the attribute text views that exist shows no text, checking
	 * gender, age, first residence and second residence in that order. A null view is skipped, and
	 * workText is not checked. A hint does not count as text, because getText() excludes it.
	 */
	private boolean isInputValid(){
		if(cardNumberText != null){
			SpannableStringBuilder sb = (SpannableStringBuilder)cardNumberText.getText();
			sb.toString();
		}
		
		if(genderText != null){
			String gv = genderText.getText().toString();
			if(gv == null || gv.equals("")){
				return false;
			}
		}
		
		if(ageText != null){
			String gv = ageText.getText().toString();
			if(gv == null || gv.equals("")){
				return false;
			}
		}
		
		if(prefText != null){
			String pv = prefText.getText().toString();
			if(pv == null || pv.equals("")){
				return false;
			}
		}
		
		if(cityText != null){
			String cv = cityText.getText().toString();
			if(cv == null || cv.equals("")){
				return false;
			}
		}

		return true;		
	}


	/**
	 * TableRow for one favorite shop in the card layout: a white, single-line, ellipsized name
	 * label with a divider image at its bottom edge. buildCategoryRow fills the row and returns it
	 * for TableLayout.addView.
	 */
	public class CategoryRow extends TableRow{

		Bitmap lineBitmap;

		public CategoryRow(Context context) {
			super(context);
		}

		public TableRow buildCategoryRow(int i) {
			// Padding uses getEndY() × getEndX() as its factor. With 1.5 × 1.5 = 2.25, the 10 and
			// 15 design pixels become 22 and 33.
			float scaleX = rootActivity.getEndY() * rootActivity.getEndX();

			FrameLayout frameLayout = new FrameLayout(getActivity());
			TextView name = new TextView(getActivity());
			// The label is getDensity() wide and settingHeight tall, so settingHeight must be set
			// before any row is built. buildCardLayout sets it from the settings image first.
			FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams((int)rootActivity.getDensity(), settingHeight);
			name.setEllipsize(TextUtils.TruncateAt.END);
			name.setLayoutParams(nameLayout);
			name.setSingleLine();
			name.setBackgroundColor(Color.parseColor("#FFFFFF"));
			name.setGravity(Gravity.CENTER_VERTICAL);
			int left = (int)(rootActivity.getDensity() * 0.045);
			int value = (int)(scaleX * 10);
			int right = (int)(scaleX * 15);

			name.setPadding(left, value, right, value);
			name.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			// i indexes appsCouponResponse.getShops() directly. Callers pass the loop index of a
			// shop whose id is in favoriteIds.
			ArrayList<ShopInfo> items = RootActivityImpl.appsCouponResponse.getShops();
			ShopInfo shop = items.get(i);
			String shopName = shop.getName();
			name.setText(shopName);

			frameLayout.addView(name);
			lineBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());

			if (rootActivity.getEndX() != 1.0f){
				lineBitmap = AppUtils.scaleBitmap(lineBitmap, rootActivity.getDensity(), lineBitmap.getHeight() * rootActivity.getEndX());
			}

			ImageView lineImg = new ImageView(getActivity());

			lineImg.setImageBitmap(lineBitmap);
			lineImg.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(scaleX * 3)
			);

			frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The divider starts at settingHeight, just under the label, inside the row's own
			// FrameLayout.
			frameLayoutParams.topMargin = settingHeight;
			lineImg.setLayoutParams(frameLayoutParams);
			frameLayout.addView(lineImg);

			addView(frameLayout);
			return this;
		}		
	}

	//引き継ぎ・招待コード入力レイアウト
	public void buildTransferLayout(){
		// Transfer and invite code form: a background image, a transfer code field from the
		// layout, an invite code field built here, and a next button. Each field's watcher
		// enlarges the text and moves the field once something is typed. The next button sends
		// member_regist with TRANSFER and INVITE values, and with memberId 2 it sets ATTR_SET. An
		// exception ends the build without logging.
		try{
			rootActivity =(RootActivityImpl)getActivity();

			resources = getActivity().getResources();

			//ビットマップ画像取得
			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.member_frame);

			Bitmap bitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install.png").getAbsolutePath());

			// memberId 2 swaps in the attribute-flow background. The image read first is still
			// decoded, then replaced.
			if (memberId == 2){
				bitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_1.png").getAbsolutePath());
			}

			// scaleX fits the background to getDensity(). All positions below derive from the
			// scaled bitmapHeight or from scale, which is scaleX × the AppUtils ratio.
			float scaleX = rootActivity.getDensity() / (float)bitmap.getWidth();
			if(scaleX != 1.0f) {
				bitmap = AppUtils.scaleBitmap(bitmap, scaleX * bitmap.getWidth(), scaleX * bitmap.getHeight());
			} 

			float scaleRatio = AppUtils.getScalingRatio(getActivity());		
			float scale = scaleX * scaleRatio;

			final ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			frameLayout.addView(imageView);

			//メッセージ
			final int bitmapHeight = bitmap.getHeight();
			final String strHint = resources.getString(R.string.member_transfer_placeholder);

			// The transfer code is capped at 6 characters. setFilters replaces any filters
			// declared in the layout.
			InputFilter[] fArray3 = new InputFilter[1];
			fArray3[0] = new InputFilter.LengthFilter(6);

			// Unlike the invite field, the transfer field already exists in fragment_member. Here
			// it is made visible, its background is removed and it is brought to the front over
			// the image.
			transferText = (EditText)frameLayout.findViewById(R.id.member_move_text);
			transferText.setFilters(fArray3);
			transferText.setVisibility(View.VISIBLE);

			if(android.os.Build.VERSION.SDK_INT < 16) {
				transferText.setBackgroundDrawable(null);
			}else{
				transferText.setBackground(null);
			}

			transferText.bringToFront();
			transferText.setInputType(InputType.TYPE_CLASS_TEXT);

			// Hint-size text: (int)(13 × getEndX()) divided by density2, in sp. With getEndX() 2
			// and density2 2 that is 13.
			transferText.setTextSize((int)(13 * rootActivity.getEndX()) / rootActivity.density2);
			transferText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			transferText.setHint(strHint);
			transferText.setEllipsize(TextUtils.TruncateAt.END);
			transferText.setSingleLine();
			transferText.setHintTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			transferText.setEnabled(true);
			transferText.setMaxLines(1);
			transferText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
					"fonts/Allerta-Regular.ttf"));

			transferText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					SpannableStringBuilder sb = (SpannableStringBuilder)transferText.getText();
					String sv = sb.toString();
					FrameLayout.LayoutParams disableLayout;
					// Typed text gets the 35-based size, top-centred gravity, wrap-content height
					// and a top of 0.485 × bitmapHeight. Empty text goes back to the 13-based
					// size, a fixed height of 0.0857 × bitmapHeight and a top of 0.5 ×
					// bitmapHeight. With bitmapHeight 1000, the typed top is 485, and the empty
					// top is 500 with height 85.
					if(sv != null && sv.equals("") != true){
						transferText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						transferText.setTextSize(((int)(35 * rootActivity.getEndX())) / rootActivity.density2);
						disableLayout = new FrameLayout.LayoutParams(
							(int)(538 * scale),
							FrameLayout.LayoutParams.WRAP_CONTENT
						);

						disableLayout.gravity = Gravity.CENTER_HORIZONTAL;
						disableLayout.topMargin = (int)(bitmapHeight * 0.485);

					}else{
						transferText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
						transferText.setTextSize(((int)(13 * rootActivity.getEndX())) / rootActivity.density2);
						disableLayout = new FrameLayout.LayoutParams(
							(int)(538 * scale),
							(int)(bitmapHeight * 0.0857));

						disableLayout.gravity = Gravity.CENTER_HORIZONTAL;
						disableLayout.topMargin = (int)(bitmapHeight * 0.5);
					}
					transferText.setLayoutParams(disableLayout);
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before,int count) {}
			});

			// The initial placement matches the watcher's empty-text state: 538 × scale wide,
			// 0.0857 × the image height tall, top at half the image height, centred horizontally.
			FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
				(int) (538 * scale), 
				(int) (bitmap.getHeight() * 0.0857)
			);	
			layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams1.topMargin = (int) (bitmap.getHeight() * 0.500);

			transferText.setLayoutParams(layoutParams1);

			//招待コード入力
			InputFilter[] fArray2 = new InputFilter[1];
			// The invite code is capped at 7 characters.
			fArray2[0] = new InputFilter.LengthFilter(7);

			inviteText = new EditText(getActivity());
			inviteText.setFilters(fArray2);
			inviteText.setBackground(null);
			inviteText.setTextSize((int)(13 * rootActivity.getEndX() / rootActivity.density2));
			inviteText.setInputType(InputType.TYPE_CLASS_TEXT);
			inviteText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			inviteText.setHint(strHint);
			inviteText.setEllipsize(TextUtils.TruncateAt.END);
			inviteText.setSingleLine();

			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(7);
			inviteText.setFilters(FilterArray);

			inviteText.setHintTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			inviteText.addTextChangedListener(this);
			inviteText.setMaxLines(1);
			inviteText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
					"fonts/OSP-DIN.ttf"));

			inviteText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					SpannableStringBuilder sb = (SpannableStringBuilder)inviteText.getText();
					String sv = sb.toString();
					FrameLayout.LayoutParams disableLayout;
					// Typed text grows to the 35-based size with wrap-content height. Empty text
					// returns to centred gravity, the 13-based size and a height of 0.0857 ×
					// bitmapHeight. Both states use a top of 0.72 × bitmapHeight, while the
					// initial placement uses 0.73.
					if(sv != null && sv.equals("") != true ){
						inviteText.setTextSize(((int)(35 * rootActivity.getEndX())) / rootActivity.density2);
						disableLayout = new FrameLayout.LayoutParams(
							(int)(538 * scale),
							FrameLayout.LayoutParams.WRAP_CONTENT
						);

					}else{
						inviteText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
						inviteText.setTextSize(((int)(13 * rootActivity.getEndX())) / rootActivity.density2);
						disableLayout = new FrameLayout.LayoutParams(
							(int)(538 * scale),
							(int)(bitmapHeight * 0.0857)
						);
					}

					disableLayout.gravity = Gravity.CENTER_HORIZONTAL;
					disableLayout.topMargin = (int)(bitmapHeight * 0.720);
					inviteText.setLayoutParams(disableLayout);
				}
				public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
				(int) (538 * scale), 
				(int) (86 * scale));	
			layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams2.topMargin = (int) (bitmapHeight * 0.730);

			inviteText.setLayoutParams(layoutParams2);
			frameLayout.addView(inviteText);

			//次へボタン
			nextButton = new ImageButton(getActivity());
			nextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

			Bitmap buttBitmap;
			// The button image depends on the flow: memberId other than 2 uses the start image,
			// and 2 uses the next image.
			if (memberId != 2){
				buttBitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/install_start.png").getAbsolutePath());
			}else {
				buttBitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png").getAbsolutePath());
			}

			if(scaleX != 1.0f) {
				buttBitmap = AppUtils.scaleBitmap(buttBitmap, scaleX * buttBitmap.getWidth(), scaleX * buttBitmap.getHeight());
			} 

			nextButton.setImageBitmap(buttBitmap);
			if(android.os.Build.VERSION.SDK_INT < 16) {
				nextButton.setBackgroundDrawable(null);
			} else {
				nextButton.setBackground(null);
			}

			FrameLayout.LayoutParams spkButtLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);

			// The button is pinned to the frame's bottom-left with a bottom margin of 38 × scale,
			// rather than given a computed top.
			spkButtLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
			spkButtLayout.leftMargin = 0;
			spkButtLayout.bottomMargin = (int)(38 * scale);
			nextButton.setLayoutParams(spkButtLayout);
			frameLayout.addView(nextButton);

			nextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					Bundle args = new Bundle();
					// The button is disabled before anything else and is not re-enabled here, so a
					// double tap sends at most one message.
					nextButton.setClickable(false);
					String paramText = "";

					SpannableStringBuilder sb = (SpannableStringBuilder)transferText.getText();
					String sv = sb.toString();
					// An empty transfer code is sent as a single space and an empty invite code as
					// "-", so both keys always carry a non-empty string.
					if(sv == null || sv.equals("")) {
						sv = " ";
					}
					paramText = sv;
					args.putString("TRANSFER", paramText);

					sb = (SpannableStringBuilder)inviteText.getText();
					sv = sb.toString();
					if(sv == null || sv.equals("")) {
						sv = "-";
					}
					paramText = sv;

					args.putString("INVITE", paramText);

					// For memberId 2 the message goes out with ATTR_SET true, without the
					// registering guard. Otherwise the guard allows one registration, with
					// ATTR_SET false.
					if(memberId == 2){
						args.putBoolean("ATTR_SET", true);
					} else {
						if(registering == true) return;
						registering = true;
						args.putBoolean("ATTR_SET", false);
					}

					sendMessageWithData(tag, "member_regist", args); 

				}
			});
		}catch(Exception e) {
		}	
	}

	public void buildAttributeLayout(){

		// Attribute form without the card: title and list images; gender; work or age; two
		// residence pickers; then an optional FavoriteFrame and a start button placed below it.
		// Unlike buildFavoriteLayout, choices here only update the text views and are not written
		// to AppPreferences, and only userInfo supplies starting values. An exception ends the
		// build without logging.
		try {
			rootActivity = (RootActivityImpl)getActivity();

			resources = getActivity().getResources();

			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);
			frameLayout.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));	

			Bitmap titleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
			float scaleX = rootActivity.getDensity() / (float)titleBitmap.getWidth();
			if(scaleX != 1.0f) {
				titleBitmap = AppUtils.scaleBitmap(titleBitmap, scaleX * titleBitmap.getWidth(), scaleX * titleBitmap.getHeight());
			} 
			float scaleRatio = AppUtils.getScalingRatio(getActivity());	
			float scale = scaleX * scaleRatio;

			final ImageView titleImageView = new ImageView(getActivity());
			titleImageView.setImageBitmap(titleBitmap);
			FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			titleParams.gravity = Gravity.TOP;
			titleImageView.setLayoutParams(titleParams);
			frameLayout.addView(titleImageView);

			int titleHeight = (int)(titleBitmap.getHeight() + (30 * rootActivity.getEndX()));

			Bitmap listBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_list.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				listBitmap = AppUtils.scaleBitmap(listBitmap, scaleX * listBitmap.getWidth(), scaleX * listBitmap.getHeight());
			} 

			final ImageView listImageView = new ImageView(getActivity());
			listImageView.setImageBitmap(listBitmap);
			FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			listParams.topMargin = titleHeight;
			listImageView.setLayoutParams(listParams);
			frameLayout.addView(listImageView);

			String dialogAttributeTitle = resources.getString(R.string.dialog_attribute_title);

			final ArrayList<String> genders = new ArrayList<String>();
			String[] data = resources.getStringArray(R.array.array_gender_attr);
			for (int i = 0; i < data.length; i++) {
				genders.add(data[i]);
			}

			genderPicker = AppUtils.createSpinner(getActivity(), genders);
			genderPicker.set_title(dialogAttributeTitle);


			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!genderPending) return;
					genderPending = false;
					String data = genders.get(pos);
					genderText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			genderPicker.setOnItemSelectedListener(listener);
			genderPicker.setOnItemSelectedEvenIfUnchangedListener(listener);

			//性別
			String hintStr = resources.getString(R.string.member_attribute_hint);
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(hintStr);
			// Text size here is 16 divided by density2 in explicit dip units, without the
			// getEndX() factor that the other layouts use.
			genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / rootActivity.density2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			String  genderValue = RootActivityImpl.userInfo.getGender();
			if (genderValue.isEmpty() != true && genderValue.equals("") != true){
				genderText.setText(genderValue);
			}

			genderText.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					genderPending = true;
					genderPicker.performClick();	
				}
			}
			);

			int textHeight = (int)(rootActivity.getDensity() * 0.1375);
			FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
				(int) rootActivity.getDensity(), textHeight
			);	
			textLayout.gravity = Gravity.RIGHT;
			// The gender row top is 0.355 × getDensity() up to 540, 0.345 for 720–800, and 0.325
			// from 1080 up. Values between these ranges leave the top margin at 0.
			if(rootActivity.getDensity() <= 540.0f){
				textLayout.topMargin = (int)(rootActivity.getDensity() * 0.355);
			} else if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				textLayout.topMargin = (int)(rootActivity.getDensity() * 0.345);
			} else if(rootActivity.getDensity() >= 1080.0f) {
				textLayout.topMargin = (int)(rootActivity.getDensity() * 0.325);
			}

			genderPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(genderPicker);

			genderText.setLayoutParams(textLayout);	
			genderText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(genderText);
			
			if (rootActivity.accountData.workEnabled && language.equals("ja")){

				final ArrayList<String> workItems = new ArrayList<String>();
				String[] works = resources.getStringArray(R.array.array_work);
				for (int i = 0; i < works.length; i++) {
					workItems.add(works[i]);
				}

				workPicker = AppUtils.createSpinner(getActivity(), workItems);
				workPicker.set_title(dialogAttributeTitle);
				workPicker.set_cancelable(true);

				final AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id){
						if(!workPending) return;
						workPending = false;
						String work = workItems.get(pos);
						workText.setText(work);

						Bundle args = new Bundle();
						args.putString("WORK", work);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				};

				workPicker.setOnItemSelectedListener(workListener);
				workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(hintStr);
				workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / rootActivity.density2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				String workValue = RootActivityImpl.userInfo.getJobs();
				if (workValue != null && workValue.equals("") != true){
					workText.setText(workValue);
				}

				workText.setOnClickListener(new OnClickListener() {

					public void onClick(final View v) {
						workPending = true;
						workPicker.performClick();	
					}
				}
				);

				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				// The work row top is 0.481 × getDensity() for 720–800 and 0.461 from 1080 up.
				// Other values keep a top margin of 0. The age branch also has a default of
				// 0.4815.
				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.481);
				} else if(rootActivity.getDensity() >= 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.461);
				}

				workPicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(workPicker);
				workText.setLayoutParams(workTextLayout);
				workText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(workText);
			}else {
				//年齢

				final ArrayList<String> ageItems = new ArrayList<String>();
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				for (int i = 0; i < ages.length; i++) {
					ageItems.add(ages[i]);
				}

				agePicker = AppUtils.createSpinner(getActivity(), ageItems);
				agePicker.set_title(dialogAttributeTitle);


				final AdapterView.OnItemSelectedListener listenerAge = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
						if(!agePending) return;
						agePending = false;
						String data = ageItems.get(pos);
						ageText.setText(data);
					}
					public void onNothingSelected(AdapterView<?> adapter) { }
				};


				agePicker.setOnItemSelectedListener(listenerAge);
				agePicker.setOnItemSelectedEvenIfUnchangedListener(listenerAge);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(hintStr);
				ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / rootActivity.density2);

				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				String ageValue = RootActivityImpl.userInfo.getAge();
				if (ageValue.isEmpty() != true && ageValue.equals("") != true){
					ageText.setText(ageValue);
				}
				ageText.setOnClickListener(new OnClickListener() {

					public void onClick(final View v) {
						agePending = true;
						agePicker.performClick();		
					}
				}
				);

				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.4815);
				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.481);
				} else if(rootActivity.getDensity() >= 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.461);
				}

				agePicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(agePicker);

				ageText.setLayoutParams(workTextLayout);
				ageText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(ageText);
			}

			//居住地1
			TextView name = new TextView(getActivity());
			name.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextSize((16 * rootActivity.getEndX()) / rootActivity.density2);
			name.setLines(2);

			name.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
			FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375)
			);
			nameLayout.gravity = Gravity.LEFT;
			nameLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);

			// The residence rows have positions only for 720–800 (0.615 and 0.753 × getDensity())
			// and for 1080 or more (0.595 and 0.733). Other values leave their top margin at 0.
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.615);	
			} else if(rootActivity.getDensity() >= 1080.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.595);	
			}

			name.setLayoutParams(nameLayout);
			frameLayout.addView(name);

			ArrayList<String> prefList = (RootActivityImpl.appConfig.getUsersPropertyParam1Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
			prefPicker = AppUtils.createSpinner(getActivity(), prefList);
			prefPicker.set_title(dialogAttributeTitle);

			final AdapterView.OnItemSelectedListener pref2Listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!prefPending) return;
					prefPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(pos);
					prefText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			prefPicker.setOnItemSelectedListener(pref2Listener);
			prefPicker.setOnItemSelectedEvenIfUnchangedListener(pref2Listener);

			prefText = new TextView(getActivity());
			prefText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			prefText.setHint(hintStr);
			prefText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / rootActivity.density2);
			prefText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			prefText.setPadding(20, 0, 0, 0);

			String prefValue = RootActivityImpl.userInfo.getPropertyParam1();
			if (prefValue.isEmpty() != true && prefValue.equals("") != true){
				prefText.setText(prefValue);
			}

			prefText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					prefPending = true;
					prefPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams countryTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
			countryTextLayout.gravity = Gravity.RIGHT;

			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.615);	
			} else if(rootActivity.getDensity() >= 1080.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.595);	
			}

			prefPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(prefPicker);

			prefText.setLayoutParams(countryTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(prefText);

			//居住地2
			TextView country = new TextView(getActivity());
			country.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			country.setGravity(Gravity.CENTER_VERTICAL);
			country.setTextSize((16 * rootActivity.getEndX()) / rootActivity.density2);
			country.setLines(2);
			country.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
			country.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams countryLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375));

			countryLayout.gravity = Gravity.LEFT;
			countryLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);

			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.753);
			} else if(rootActivity.getDensity() >= 1080.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.733);
			} 

			country.setLayoutParams(countryLayout);
			frameLayout.addView(country);

			ArrayList<String> cityItems = (RootActivityImpl.appConfig.getUsersPropertyParam2Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
			cityPicker = AppUtils.createSpinner(getActivity(), cityItems);
			cityPicker.set_title(dialogAttributeTitle);

			final AdapterView.OnItemSelectedListener cityListener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!cityPending) return;
					cityPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(pos);
					cityText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			cityPicker.setOnItemSelectedListener(cityListener);
			cityPicker.setOnItemSelectedEvenIfUnchangedListener(cityListener);

			cityText = new TextView(getActivity());
			cityText.setTextColor(Color.rgb(61, 49, 28));
			cityText.setHint(hintStr);
			cityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / rootActivity.density2);
			cityText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cityText.setPadding(20, 0, 0, 5);

			String cityValue = RootActivityImpl.userInfo.getPropertyParam2();
			if (cityValue.isEmpty() != true && cityValue.equals("") != true){
				cityText.setText(cityValue);
			}

			cityText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					cityPending = true;
					cityPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams cityTextLayout	= new FrameLayout.LayoutParams((int) (rootActivity.getDensity() * 0.547), textHeight);
			cityTextLayout.gravity = Gravity.RIGHT;
			cityTextLayout.rightMargin = (int) (rootActivity.getDensity()* 0.046);

			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity() <= 800.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.753);
			} else if(rootActivity.getDensity() >= 1080.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.733);
			} 

			cityPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(cityPicker);
			cityText.setLayoutParams(cityTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(cityText);

			// The button top is 0.895 × getDensity() plus 35 × scale. A FavoriteFrame adds its
			// contentHeight and another 35 × scale. With getDensity() 1080, scale 1.5 and
			// contentHeight 400: 966 + 52 = 1018, then 1018 + 400 + 52 = 1470.
			int buttonTop  = (int)(0.895 * rootActivity.getDensity());
			int temp = (int)(35 * scale);

			buttonTop = buttonTop + temp;

			// Favorite shops are edited in a FavoriteFrame that starts at 0.895 × getDensity(),
			// and its callbacks go to onFavoriteChanged. Its height is contentHeight plus 70, 50
			// or 100 pixels, depending on screenWidth.
			if(RootActivityImpl.appConfig.isFavoriteShopFlag()){
				FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
				favoriteFrame.buildView(rootActivity,true);
				favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams favoriteFrameLayout;
				if(screenWidth >= 1440 && screenWidth <= 1600 ){
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+70);
				}else if(screenWidth == 1080 ){
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+50);
				}else{
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+100);
				}
				favoriteFrameLayout.topMargin = (int)(0.895 * rootActivity.getDensity());
				favoriteFrame.setLayoutParams(favoriteFrameLayout);
				frameLayout.addView(favoriteFrame);

				buttonTop = buttonTop + favoriteFrame.contentHeight;
				buttonTop = buttonTop + temp;

				// Server favorites are appended to favoriteIds, so a user who already has
				// favorites passes the favorites check without picking again.
				if(RootActivityImpl.favoriteResponse.getShopIds()!=null && RootActivityImpl.favoriteResponse.getShopIds().size()!=0)
				{
					favoriteIds.addAll(RootActivityImpl.favoriteResponse.getShopIds());
				}

			}

			//登録ボタン
			ImageButton subButton = new ImageButton(getActivity());
			subButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap subBmp = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				subBmp = AppUtils.scaleBitmap(subBmp, scaleX * subBmp.getWidth(), scaleX * subBmp.getHeight());
			} 
			subButton.setImageBitmap(subBmp);

			if (android.os.Build.VERSION.SDK_INT < 16) {
				subButton.setBackgroundDrawable(null);
			}else {
				subButton.setBackground(null);
			}
			FrameLayout.LayoutParams subLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);	
			subLayout.gravity = Gravity.TOP | Gravity.LEFT;
			subLayout.leftMargin = 0;
			subLayout.topMargin = buttonTop;
			if(screenWidth >= 1440 && screenWidth <= 1600 ){
				subLayout.topMargin = buttonTop;
			}else if(screenWidth == 1080 || screenWidth == 720 || screenWidth == 768 || screenWidth == 800 ){
				subLayout.topMargin = buttonTop;
			}
			subLayout.bottomMargin = (int)(scale * 20);
			subButton.setLayoutParams(subLayout);

			subButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					NetworkClient networkClient = new NetworkClient(rootActivity);

					if(requiresInput){
						if(isInputValid() == false){

							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}

						if(hasFavorites && hasFavoriteIds() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if(registering == true) return;
					registering = true;

					Bundle args = new Bundle();

					if(RootActivityImpl.userInfo.getUserId() != null && RootActivityImpl.userInfo.getUserId().equals("") != true){
						args.putBoolean("ATTR_REGIST", true);
					} else {
						args.putBoolean("ATTR_REGIST", false);
					}
					sendMessageWithData(tag, "member_regist", args);
				}
			});

			frameLayout.addView(subButton);
		}
		catch(Exception e) {

		}		
	}

	/**
	 * The fragment's own TextWatcher callbacks, registered on inviteText alongside its layout
	 * watcher, have empty bodies.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Tracks favorite edits against the server list in favoriteResponse. Adding an id removes it
	 * from unfavoriteIds and puts it in favoriteIds, unless the server already has it. Removing,
	 * when the server list is non-empty, puts a server id into unfavoriteIds once and drops its
	 * first copy from favoriteIds; with a null or empty server list a removal changes nothing.
	 * Example with server [3, 5]: add 7 puts 7 in favoriteIds; remove 5 makes unfavoriteIds [5];
	 * adding 5 again empties unfavoriteIds.
	 */
	@Override
	public void onFavoriteChanged(Bundle args) {
		boolean is_add = args.getBoolean("FAVORITE_REGIST");
		int id = args.getInt("FAVORITE_ID");

		if(is_add){		
			//削除判定
			if(unfavoriteIds.contains(id)){
				// The id is removed at the position indexOf returns, because remove(int) on a
				// List<Integer> takes an index, not a value.
				int n = unfavoriteIds.indexOf(id);
				unfavoriteIds.remove(n);
			}

			if(RootActivityImpl.favoriteResponse.getShopIds()!= null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0 && RootActivityImpl.favoriteResponse.getShopIds().contains(id)){
				return;
			}

			// The id is added only when it isn't already present, so repeated adds keep one copy.
			if(favoriteIds.size() == 0 || (favoriteIds.size() != 0 && favoriteIds.contains(id)==false) ){
				favoriteIds.add(id);
			} 
		} else if(RootActivityImpl.favoriteResponse.getShopIds()!= null && RootActivityImpl.favoriteResponse.getShopIds().size() != 0){
			if(RootActivityImpl.favoriteResponse.getShopIds().contains(id)){
				if(unfavoriteIds.size() == 0 || (unfavoriteIds.size() != 0 && unfavoriteIds.contains(id)==false) ){
					unfavoriteIds.add(id);
				}
			}

			if(favoriteIds.contains(id)){
				int n = favoriteIds.indexOf(id);
				favoriteIds.remove(n);
			}		
		}
	}

	/**
	 * Birthday variant of the attribute form: title, user title and birthday images; a tappable
	 * date text with an arrow; gender, age and the two residence pickers at fixed fractions of
	 * getDensity(); an optional FavoriteFrame; and a start button. The chosen birthday is
	 * confirmed in a dialog, stored in userInfo and reported through callback.onMessage. No work
	 * picker is offered here, and an exception ends the build without logging.
	 */
	public void buildBirthdayLayout(){
		try {
			rootActivity = (RootActivityImpl)getActivity();

			resources = getActivity().getResources();

			final ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			final FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);
			frameLayout.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));

			Bitmap titleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
			float scaleX = rootActivity.getDensity() / (float)titleBitmap.getWidth();
			if(scaleX != 1.0f) {
				titleBitmap = AppUtils.scaleBitmap(titleBitmap, scaleX * titleBitmap.getWidth(), scaleX * titleBitmap.getHeight());
			} 
			float scaleRatio = AppUtils.getScalingRatio(getActivity());	

			float scale = scaleX * scaleRatio;

			final ImageView titleImageView = new ImageView(getActivity());
			titleImageView.setImageBitmap(titleBitmap);
			FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			titleParams.gravity = Gravity.TOP;
			titleImageView.setLayoutParams(titleParams);
			frameLayout.addView(titleImageView);

			Bitmap userTitleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_title.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				userTitleBitmap = AppUtils.scaleBitmap(userTitleBitmap, scaleX * userTitleBitmap.getWidth(), scaleX * userTitleBitmap.getHeight());
			} 

			final ImageView userTitleImageView = new ImageView(getActivity());
			userTitleImageView.setImageBitmap(userTitleBitmap);
			FrameLayout.LayoutParams userTitleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			// Images are stacked at fixed fractions of getDensity(): user title at 0.15, birthday
			// image at 0.35, arrow at 0.59 and date text at 0.55. With 1080 those are 162, 378,
			// 637 and 594 pixels.
			userTitleParams.topMargin = (int)(rootActivity.getDensity() * 0.15);
			userTitleImageView.setLayoutParams(userTitleParams);
			frameLayout.addView(userTitleImageView);

			Bitmap bdayBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_bday.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				bdayBitmap = AppUtils.scaleBitmap(bdayBitmap, scaleX * bdayBitmap.getWidth(), scaleX * bdayBitmap.getHeight());
			} 

			final ImageView bdayImageView = new ImageView(getActivity());
			bdayImageView.setImageBitmap(bdayBitmap);
			FrameLayout.LayoutParams bdayImageParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			bdayImageParams.topMargin = (int)(rootActivity.getDensity() * 0.35);
			bdayImageView.setLayoutParams(bdayImageParams);
			frameLayout.addView(bdayImageView);

			//arrow

			Bitmap arrowBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_icon_arrow.png").getAbsolutePath());

			if (rootActivity.getEndX() != 1.0f){
				arrowBitmap = AppUtils.scaleBitmap(arrowBitmap, arrowBitmap.getWidth() * rootActivity.getEndX(), arrowBitmap.getHeight() * rootActivity.getEndX());
			}

			arrowView = new ImageView(getActivity());

			arrowView.setImageBitmap(arrowBitmap);
			FrameLayout.LayoutParams arrowImageParams = new FrameLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());

			arrowImageParams.gravity = Gravity.TOP;
			// Gravity is assigned twice, and the later value, RIGHT, is the one kept, with a right
			// margin of 40 × scale.
			arrowImageParams.topMargin = (int)(rootActivity.getDensity() * 0.59);

			arrowImageParams.rightMargin = (int)(scale * 40);
			arrowImageParams.gravity = Gravity.RIGHT;

			arrowView.setLayoutParams(arrowImageParams);
			frameLayout.addView(arrowView);

			final String fieldText = resources.getString(R.string.birthday_hint);
			TextView dateText = new TextView(getActivity());
			dateText.setLines(1);
			dateText.setMaxLines(1);
			dateText.setHint(fieldText);

			if (android.os.Build.VERSION.SDK_INT < 16) {
				dateText.setBackgroundDrawable(null);
			}else {
				dateText.setBackground(null);
			}

			// Hint size is (int)(12 × getEndX() / density2) sp. The cast truncates, so with
			// getEndX() 1.5 and density2 2 the size is 9.
			dateText.setTextSize((int)(12 * rootActivity.getEndX() / rootActivity.density2));

			dateText.setGravity(Gravity.RIGHT);
			dateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			// The date picker starts enabled; only the dialog's extra No button turns this flag
			// off.
			dateSelectable = true;

			FrameLayout.LayoutParams dateTextLayout = new FrameLayout.LayoutParams(
				(int)(400 * scale),
				(int)(90 * scale)
			);

			dateTextLayout.gravity = Gravity.TOP;
			dateTextLayout.gravity = Gravity.RIGHT;
			dateTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.55);
			if(deviceModel.contains("Google Nexus 6")){
				dateTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.56);
			}
			dateTextLayout.rightMargin = (int)(75 * scale);

			dateText.setLayoutParams(dateTextLayout);

			dateText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {

					final TextView textView = (TextView)view;

					// The picker opens on today's year and month, with the day set to the day
					// after today's day of the month.
					Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day = c.get(Calendar.DAY_OF_MONTH);
					day = day + 1;

					DatePickerDialog dialog = new DatePickerDialog(
						getActivity(), new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int y, int m, int d) {

								// A confirmation opens only while dateSelectable is true and no
								// confirmation exists. Otherwise this pick is skipped and
								// dateSelectable is set back to true, so a callback that follows
								// the No button re-arms the picker instead of asking.
								if(dateSelectable && confirmDialog == null)
								{	
									// DatePicker months are zero-based, hence m + 1. All parts are
									// zero-padded: 1990, 0, 5 becomes 1990, 01, 05.
									birthYear = String.format("%1$04d",y);
									birthMonth = String.format("%1$02d",m+1);
									birthDay = String.format("%1$02d",d);


									String title = resources.getString(R.string.dialog_confirm_title);
									String message = resources.getString(R.string.setting_birthday_attention);
									String button1 = resources.getString(R.string.dialog_button_yes);
									String button2 = resources.getString(R.string.dialog_button_no);

									confirmDialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(button1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											// On Yes, the text becomes bold black at 30 dip, the
											// arrow is hidden, and the right margin drops from 75
											// × scale to 55 × scale.
											textView.setTextColor(Color.BLACK);

											textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
											textView.setTypeface(null, Typeface.BOLD);

											FrameLayout.LayoutParams dateTextLayout = new FrameLayout.LayoutParams(
												(int)(400 * scale),
												(int)(90 * scale)
											);

											dateTextLayout.gravity = Gravity.RIGHT;
											dateTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.55);
											if(deviceModel.contains("Google Nexus 6")){
												dateTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.56);
											}
											dateTextLayout.rightMargin = (int)(55 * scale);
											textView.setLayoutParams(dateTextLayout);

											arrowView.setVisibility(View.INVISIBLE);

											// userInfo receives the date as year/month/day. The
											// message bundle carries the same string, keyed by the
											// fragment tag, and onMessage with
											// setting_regist_birth is called directly on callback.
											RootActivityImpl.userInfo.setBirthday(birthYear+'/'+birthMonth+'/'+birthDay);

											Bundle args = new Bundle();
											args.putString(tag, birthYear+'/'+birthMonth+'/'+birthDay);

											String displayBirthday = "";
											// The display order follows the default locale string.
											// Any locale containing ja, or exactly zh_TW or yo,
											// shows year/month/day. Locales containing th or vi
											// show day/month/year, and all others show
											// month/day/year. For 1990-01-05 that gives
											// 1990/01/05, 05/01/1990 or 01/05/1990.
											if(Locale.getDefault().toString().contains("ja") ||  Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
												displayBirthday = birthYear+'/'+birthMonth+'/'+birthDay;
											}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
												displayBirthday = birthDay+'/'+birthMonth+'/'+birthYear;
											} else {
												displayBirthday = birthMonth+'/'+birthDay+'/'+birthYear;
											}

											textView.setText(displayBirthday);

											rootActivity.getClass();
											// Disabling the text view blocks further taps, so the
											// birthday can't be changed once it is confirmed.
											textView.setEnabled(false);

											callback.onMessage(tag, "setting_regist_birth", args);
										}
									})
									.setNegativeButton(button2, new DialogInterface.OnClickListener() {
										// No discards the pick and clears confirmDialog, so the
										// next date chosen asks again.
										public void onClick(DialogInterface dialog, int which) {
											confirmDialog = null;
										}
									})
									.show();

									// Cancelling is turned off after show(), so the dialog can end
									// only through Yes or No.
									confirmDialog.setCancelable(false);
								} else {
									dateSelectable = true;
								}
							}
						}
						,year,month,day);

					// The extra negative button is added only above API 16. It clears
					// dateSelectable, so a following onDateSet, if there is one, is ignored.
					if (android.os.Build.VERSION.SDK_INT > 16) {
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dateSelectable = false;
							}
						});
					}

					// The picker itself can't be dismissed with the back button or by tapping
					// outside it.
					dialog.setCancelable(false);
					dialog.show();	
				}
			});

			frameLayout.addView(dateText);

			Bitmap attributeTitleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_attribute.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				attributeTitleBitmap = AppUtils.scaleBitmap(attributeTitleBitmap, scaleX * attributeTitleBitmap.getWidth(),
						scaleX * attributeTitleBitmap.getHeight());
			} 

			ImageView attributeImageView = new ImageView(getActivity());
			attributeImageView.setImageBitmap(attributeTitleBitmap);
			FrameLayout.LayoutParams attributeTitleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			attributeTitleParams.topMargin = (int)(rootActivity.getDensity() * 0.725);
			attributeImageView.setLayoutParams(attributeTitleParams);
			frameLayout.addView(attributeImageView);

			String dialogAttributeTitle = resources.getString(R.string.dialog_attribute_title);

			final ArrayList<String> genders = new ArrayList<String>();
			String[] data = resources.getStringArray(R.array.array_gender_attr);
			for (int i = 0; i < data.length; i++) {
				genders.add(data[i]);
			}

			genderPicker = AppUtils.createSpinner(getActivity(), genders);
			genderPicker.set_title(dialogAttributeTitle);

			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!genderPending) return;
					genderPending = false;
					String data = genders.get(pos);
					genderText.setText(data);	
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			genderPicker.setOnItemSelectedListener(listener);
			genderPicker.setOnItemSelectedEvenIfUnchangedListener(listener);

			//性別
			String hintStr = resources.getString(R.string.member_attribute_hint);
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(hintStr);
			genderText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			String  genderValue = RootActivityImpl.userInfo.getGender();
			if (genderValue.isEmpty() != true && genderValue.equals("") != true){
				genderText.setText(genderValue);
			}

			genderText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					genderPending = true;
					genderPicker.performClick();	
				}
			}
			);

			int textHeight = (int)(rootActivity.getDensity() * 0.1375);
			FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
				(int) rootActivity.getDensity(), 
				textHeight
			);	

			textLayout.gravity = Gravity.RIGHT;
			// In this variant the rows sit at fixed offsets, with no getDensity() ranges: gender
			// at 0.725, age at 0.86, first residence at 0.995 and second residence at 1.13 times
			// getDensity().
			textLayout.topMargin = (int)(rootActivity.getDensity() * 0.725);

			genderPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(genderPicker);

			genderText.setLayoutParams(textLayout);	
			genderText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(genderText);
			
			final ArrayList<String> ageItems = new ArrayList<String>();
			String[] ages = resources.getStringArray(R.array.array_age_attr);
			for (int i = 0; i < ages.length; i++) {
				ageItems.add(ages[i]);
			}

			agePicker = AppUtils.createSpinner(getActivity(), ageItems);
			agePicker.set_title(dialogAttributeTitle);


			final AdapterView.OnItemSelectedListener listenerAge = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!agePending) return;
					agePending = false;
					String data = ageItems.get(pos);
					ageText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			agePicker.setOnItemSelectedListener(listenerAge);
			agePicker.setOnItemSelectedEvenIfUnchangedListener(listenerAge);

			ageText = new TextView(getActivity());
			ageText.setTextColor(Color.rgb(61, 49, 28));
			ageText.setHint(hintStr);
			ageText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);

			ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			ageText.setPadding(20, 0, 0, 0);

			String ageValue = RootActivityImpl.userInfo.getAge();
			if (ageValue.isEmpty() != true && ageValue.equals("") != true){
				ageText.setText(ageValue);
			}
			ageText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					agePending = true;
					agePicker.performClick();

				}
			}
			);
			FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
			workTextLayout.gravity = Gravity.RIGHT;
			workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.86);

			agePicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(agePicker);

			ageText.setLayoutParams(workTextLayout);
			ageText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(ageText);
			

			//居住地1
			TextView name = new TextView(getActivity());
			name.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextSize(1, 16f / rootActivity.density2);
			name.setLines(2);
			name.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
			FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375));
			nameLayout.gravity = Gravity.LEFT;
			nameLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			nameLayout.topMargin = (int)(rootActivity.getDensity() * 0.995);

			name.setLayoutParams(nameLayout);
			frameLayout.addView(name);

			ArrayList<String> prefList = (RootActivityImpl.appConfig.getUsersPropertyParam1Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
			prefPicker = AppUtils.createSpinner(getActivity(), prefList);
			prefPicker.set_title(dialogAttributeTitle);

			final AdapterView.OnItemSelectedListener pref2Listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!prefPending) return;
					prefPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(pos);
					prefText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			prefPicker.setOnItemSelectedListener(pref2Listener);
			prefPicker.setOnItemSelectedEvenIfUnchangedListener(pref2Listener);

			prefText = new TextView(getActivity());
			prefText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			prefText.setHint(hintStr);
			prefText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			prefText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			prefText.setPadding(20, 0, 0, 0);

			String prefValue = RootActivityImpl.userInfo.getPropertyParam1();
			if (prefValue.isEmpty() != true && prefValue.equals("") != true){
				prefText.setText(prefValue);
			}

			prefText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					prefPending = true;
					prefPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams countryTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
			countryTextLayout.gravity = Gravity.RIGHT;

			countryTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.995);

			prefPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(prefPicker);

			prefText.setLayoutParams(countryTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(prefText);

			//居住地2
			TextView country = new TextView(getActivity());
			country.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			country.setGravity(Gravity.CENTER_VERTICAL);
			country.setTextSize(1, 16f / rootActivity.density2);
			country.setLines(2);
			country.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
			country.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams countryLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375));

			countryLayout.gravity = Gravity.LEFT;
			countryLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			countryLayout.topMargin = (int)(rootActivity.getDensity() * 1.13);

			country.setLayoutParams(countryLayout);
			frameLayout.addView(country);

			ArrayList<String> cityItems = (RootActivityImpl.appConfig.getUsersPropertyParam2Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
			cityPicker = AppUtils.createSpinner(getActivity(), cityItems);
			cityPicker.set_title(dialogAttributeTitle);


			final AdapterView.OnItemSelectedListener cityListener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!cityPending) return;
					cityPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(pos);
					cityText.setText(data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};


			cityPicker.setOnItemSelectedListener(cityListener);
			cityPicker.setOnItemSelectedEvenIfUnchangedListener(cityListener);

			cityText = new TextView(getActivity());
			cityText.setTextColor(Color.rgb(61, 49, 28));
			cityText.setHint(hintStr);
			cityText.setTextSize((16 * rootActivity.getEndX()) / rootActivity.density2);
			cityText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cityText.setPadding(20, 0, 0, 5);

			String cityValue = RootActivityImpl.userInfo.getPropertyParam2();
			if (cityValue.isEmpty() != true && cityValue.equals("") != true){
				cityText.setText(cityValue);
			}

			cityText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					cityPending = true;
					cityPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams cityTextLayout	= new FrameLayout.LayoutParams((int) (rootActivity.getDensity() * 0.547), textHeight);
			cityTextLayout.gravity = Gravity.RIGHT;
			cityTextLayout.topMargin = (int)(rootActivity.getDensity() * 1.13);

			cityPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(cityPicker);
			cityText.setLayoutParams(cityTextLayout);
			cityText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(cityText);

			// The button top starts at 0.895 × getDensity() plus 35 × scale, grows by the
			// FavoriteFrame's contentHeight and another 35 × scale, and then gets 0.355 ×
			// getDensity() added. With 1080, scale 1.5 and no frame: 966 + 52 + 383 = 1401.
			int buttonTop  = (int)(0.895 * rootActivity.getDensity());
			int temp = (int)(35 * scale);
			buttonTop = buttonTop + temp;

			if(RootActivityImpl.appConfig.isFavoriteShopFlag()){

				FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
				favoriteFrame.buildView(rootActivity,true);
				favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

				FrameLayout.LayoutParams favoriteFrameLayout;
				if(screenWidth >= 1440 && screenWidth <= 1600 ){
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+50);
				}else if(screenWidth == 1080 ){
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+50);
				}else{
					favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+100);
				}
				// The FavoriteFrame starts below the second residence row, at 1.175 × getDensity()
				// plus 55 × scale. With 1080 and scale 1.5 that is 1269 + 82 = 1351.
				favoriteFrameLayout.topMargin = (int)(rootActivity.getDensity() * 1.175) + (int)(55 * scale);
				favoriteFrame.setLayoutParams(favoriteFrameLayout);
				frameLayout.addView(favoriteFrame);

				buttonTop = buttonTop + favoriteFrame.contentHeight;
				buttonTop = buttonTop + temp;

				if(RootActivityImpl.favoriteResponse.getShopIds()!=null && RootActivityImpl.favoriteResponse.getShopIds().size()!=0)
				{
					favoriteIds.addAll(RootActivityImpl.favoriteResponse.getShopIds());
				}
			}

			//登録ボタン
			ImageButton subButton = new ImageButton(getActivity());
			subButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap subBmp = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				subBmp = AppUtils.scaleBitmap(subBmp, scaleX * subBmp.getWidth(), scaleX * subBmp.getHeight());
			} 

			subButton.setImageBitmap(subBmp);

			if (android.os.Build.VERSION.SDK_INT < 16) {
				subButton.setBackgroundDrawable(null);
			}else {
				subButton.setBackground(null);
			}
			FrameLayout.LayoutParams subLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			subLayout.gravity = Gravity.TOP | Gravity.LEFT;
			subLayout.leftMargin = 0;
			subLayout.topMargin = buttonTop;
			// Only this second top-margin assignment takes effect.
			subLayout.topMargin = (int)(buttonTop + (rootActivity.getDensity() * 0.355));
			subLayout.bottomMargin = (int)(rootActivity.getDensity() * 0.04);
			subButton.setLayoutParams(subLayout);

			subButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					// Same validation and one-time registration as in the other forms.
					if(requiresInput){
						if(isInputValid() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}

						if(hasFavorites && hasFavoriteIds() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if(registering == true) return;
					registering = true;

					Bundle args = new Bundle();

					if(RootActivityImpl.userInfo.getUserId() != null && RootActivityImpl.userInfo.getUserId().equals("") != true){
						args.putBoolean("ATTR_REGIST", true);
					} else {
						args.putBoolean("ATTR_REGIST", false);
					}
					sendMessageWithData(tag, "member_regist", args);
				}
			});
			frameLayout.addView(subButton);

		}catch(Exception e) {
		}
	}

	//Member card
	public void buildCardLayout(){
		// Attribute form used when rootActivity.isDefaultLayout is true: a member card image with
		// number fields, above attribute rows that are all moved down by cardHeight. When
		// rootActivity.connected is true it offers four numeric card fields of up to 15
		// characters; otherwise it offers one membership field of up to 10. If favorites are on, a
		// table of favorite shop rows follows. Every card field and picker writes to
		// AppPreferences as it changes, and titleHeight accumulates image heights to place the
		// list image and the start button.
		try {

			rootActivity = (RootActivityImpl)getActivity();

			resources = getActivity().getResources();

			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);
			frameLayout.setBackgroundColor(Color.rgb(0xf1, 0xf0, 0xeb));	

			Bitmap titleBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
			// scaleX still fits widths to getDensity(), but the title itself is scaled by
			// getEndX(), so its height enters titleHeight at that scale.
			float scaleX = rootActivity.getDensity() / (float)titleBitmap.getWidth();

			if (rootActivity.getEndX() != 1.0f){
				titleBitmap = AppUtils.scaleBitmap(titleBitmap, titleBitmap.getWidth() * rootActivity.getEndX(), titleBitmap.getHeight() * rootActivity.getEndX());
			}

			float scaleRatio = AppUtils.getScalingRatio(getActivity());	
			float scale = scaleX * scaleRatio;

			final ImageView titleImageView = new ImageView(getActivity());
			titleImageView.setImageBitmap(titleBitmap);
			FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			titleParams.gravity = Gravity.TOP;
			titleImageView.setLayoutParams(titleParams);
			frameLayout.addView(titleImageView);

			int titleHeight;
			Bitmap cardBitmap;

			if(rootActivity.connected == true){

				// The connected layout has four rows, spaced by cardRowStep at 0.369, 0.369 + 1
				// step, 0.369 + 2 steps and 0.365 + 3 steps of getDensity(). At 1080 those are
				// 398, 543, 688 and 829 pixels.
				cardRowOffset = (int)(rootActivity.getDensity() * 0.397);
				cardRowStep = (int)(rootActivity.getDensity() * 0.135);
								
				titleHeight = (int)(titleBitmap.getHeight() + (30 * rootActivity.getEndX()));

				cardBitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_card-4.png").getAbsolutePath());
				if(scaleX != 1.0f) {
					cardBitmap = AppUtils.scaleBitmap(cardBitmap, scaleX * cardBitmap.getWidth(), scaleX * cardBitmap.getHeight());
				} 

				// The card height is kept both as a final local for the watchers and in the field,
				// and the field moves every attribute row below down by that amount.
				final int cardHeight = cardBitmap.getHeight();

				this.cardHeight = cardBitmap.getHeight();

				ImageView cardImageView = new ImageView(getActivity()); 
				cardImageView.setImageBitmap(cardBitmap);
				FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				);
				// The card image sits at titleHeight, plus 50 pixels on screens 1440–1600 wide or
				// 30 pixels at width 1080.
				cardParams.topMargin = titleHeight;
				if(screenWidth >= 1440 && screenWidth <= 1600 ){
					cardParams.topMargin = titleHeight + 50;
				}else if(screenWidth == 1080 ){
					cardParams.topMargin = titleHeight + 30;
				}
				cardImageView.setLayoutParams(cardParams);
				frameLayout.addView(cardImageView);

				int placeholderEdgeLeft = (int)(52.0 * scale);

				//カード番号
				
				final String fieldText = resources.getString(R.string.member_cardnumber_hint);

				cardNumber1Text = new EditText(getActivity());

				if (android.os.Build.VERSION.SDK_INT < 16) {
					cardNumber1Text.setBackgroundDrawable(null);
				}else{
					cardNumber1Text.setBackground(null);
				}
				cardNumber1Text.bringToFront();
				cardNumber1Text.setInputType(InputType.TYPE_CLASS_NUMBER);

				// Empty fields use size 16 × getEndX(); filled ones switch to 32 × getEndX().
				cardNumber1Text.setTextSize((int)(16 * rootActivity.getEndX()));
				cardNumber1Text.setGravity(Gravity.RIGHT | Gravity.CENTER);
				cardNumber1Text.setHint(fieldText);
				cardNumber1Text.setEllipsize(TextUtils.TruncateAt.END);
				cardNumber1Text.setSingleLine();
				cardNumber1Text.setHintTextColor(Color.rgb(0x96, 0x96, 0x96));
				cardNumber1Text.setEnabled(true);
				cardNumber1Text.setMaxLines(1);

				InputFilter[] charFilterArray2 = new InputFilter[1]; 
				charFilterArray2[0] = new InputFilter.LengthFilter(15); 
				cardNumber1Text.setFilters(charFilterArray2); 

				cardNumber1Text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
						"fonts/OSP-DIN.ttf"));

				// The starting text comes from userInfo's card number, and a non-empty stored
				// preference overrides it. onCreateView empties these slots on a fresh start, so
				// the stored value wins only when the view is rebuilt after typing.
				if (RootActivityImpl.userInfo.getCardNumber1() != null && 	RootActivityImpl.userInfo.getCardNumber1().length() > 0){
					cardNumber1Text.setText(RootActivityImpl.userInfo.getCardNumber1());
					cardNumber1Text.setTextSize((int)(32 * rootActivity.getEndX()));
				}

				String val= AppPreferences.getInstance(rootActivity.getApplicationContext()).getCardNumber(rootActivity.appId);
				if(val.equals("") != true){
					cardNumber1Text.setTextSize((int)(32 * rootActivity.getEndX()));
					cardNumber1Text.setText(val);
				}

				cardNumber1Text.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						SpannableStringBuilder sb = (SpannableStringBuilder)cardNumber1Text.getText();
						String sv = sb.toString();

						// Every edit, clearing the field included, is written to this appId's
						// preference slot, which the override above reads after a rebuild. The
						// text size then depends on whether the field is empty.
						AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber(rootActivity.appId, sv);

						FrameLayout.LayoutParams disableLayout;
						if(sv != null && sv.equals("") != true ){
							cardNumber1Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber1Text.setTextSize((int)(32 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumber1Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber1Text.setTextSize((int)(16 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), (int)(cardHeight * 0.0857));
						}

						disableLayout.gravity = Gravity.TOP;
						disableLayout.leftMargin = (int)placeholderEdgeLeft;
						disableLayout.topMargin = (int) (cardHeight * 0.500);

					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {						
					}
				});

				FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
					(int) rootActivity.getDensity(), 
					(int) (rootActivity.getDensity() * 0.1375)
				);

				layoutParams1.gravity = Gravity.RIGHT;
				layoutParams1.topMargin = (int) (rootActivity.getDensity() * 0.369);

				cardNumber1Text.setLayoutParams(layoutParams1);

				cardNumber1Text.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(cardNumber1Text);			

				//２
				
				final String fieldText2 = resources.getString(R.string.member_cardnumber_hint);

				cardNumber2Text = new EditText(getActivity());

				if (android.os.Build.VERSION.SDK_INT < 16) {
					cardNumber2Text.setBackgroundDrawable(null);
				}else{
					cardNumber2Text.setBackground(null);
				}
				cardNumber2Text.bringToFront();
				cardNumber2Text.setInputType(InputType.TYPE_CLASS_NUMBER);

				cardNumber2Text.setTextSize((int)(16 * rootActivity.getEndX()));
				cardNumber2Text.setGravity(Gravity.RIGHT | Gravity.CENTER);
				cardNumber2Text.setHint(fieldText2);
				cardNumber2Text.setEllipsize(TextUtils.TruncateAt.END);
				cardNumber2Text.setSingleLine();
				cardNumber2Text.setHintTextColor(Color.rgb(0x96, 0x96, 0x96));
				cardNumber2Text.setEnabled(true);
				cardNumber2Text.setMaxLines(1);

				InputFilter[] charFilterArray3 = new InputFilter[1]; 
				charFilterArray3[0] = new InputFilter.LengthFilter(15); 
				cardNumber2Text.setFilters(charFilterArray3); 

				cardNumber2Text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
						"fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.userInfo.getCardNumber2() != null && 	RootActivityImpl.userInfo.getCardNumber2().length() > 0){
					cardNumber2Text.setText(RootActivityImpl.userInfo.getCardNumber2());
					cardNumber2Text.setTextSize((int)(32 * rootActivity.getEndX()));
				}

				String val2= AppPreferences.getInstance(rootActivity.getApplicationContext()).getCardNumber2(rootActivity.appId);
				if(val2.equals("") != true){
					cardNumber2Text.setTextSize((int)(32 * rootActivity.getEndX()));
					cardNumber2Text.setText(val2);
				}

				cardNumber2Text.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						SpannableStringBuilder sb = (SpannableStringBuilder)cardNumber2Text.getText();
						String sv = sb.toString();
						// Same saving as the first field, but in slot 2. Clearing the field drops
						// the text size to 14 × getEndX(), not the 16 used at the start.
						AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber2(rootActivity.appId, sv);

						FrameLayout.LayoutParams disableLayout;
						if(sv != null && sv.equals("") != true ){
							cardNumber2Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber2Text.setTextSize((int)(32 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumber2Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber2Text.setTextSize((int)(14 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), (int)(cardHeight * 0.0857));
						}

						disableLayout.gravity = Gravity.TOP;
						disableLayout.leftMargin = (int)placeholderEdgeLeft;
						disableLayout.topMargin = (int) (cardHeight * 0.500);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {

					}
				});

				FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
					(int) rootActivity.getDensity(), 
					(int) (rootActivity.getDensity() * 0.1375)
				);
				layoutParams2.gravity = Gravity.RIGHT;
				layoutParams2.topMargin = (int) (rootActivity.getDensity() * 0.369) + cardRowStep;

				cardNumber2Text.setLayoutParams(layoutParams2);

				cardNumber2Text.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(cardNumber2Text);		

				//3
				
				final String fieldText3 = resources.getString(R.string.member_cardnumber_hint);

				cardNumber3Text = new EditText(getActivity());

				if (android.os.Build.VERSION.SDK_INT < 16) {
					cardNumber3Text.setBackgroundDrawable(null);
				}else{
					cardNumber3Text.setBackground(null);
				}
				cardNumber3Text.bringToFront();

				cardNumber3Text.setInputType(InputType.TYPE_CLASS_NUMBER);

				cardNumber3Text.setTextSize((int)(16 * rootActivity.getEndX()));
				cardNumber3Text.setGravity(Gravity.RIGHT | Gravity.CENTER);
				cardNumber3Text.setHint(fieldText3);
				cardNumber3Text.setEllipsize(TextUtils.TruncateAt.END);
				cardNumber3Text.setSingleLine();
				cardNumber3Text.setHintTextColor(Color.rgb(0x96, 0x96, 0x96));
				cardNumber3Text.setEnabled(true);
				cardNumber3Text.setMaxLines(1);

				InputFilter[] charFilterArray4 = new InputFilter[1]; 
				charFilterArray4[0] = new InputFilter.LengthFilter(15); 
				cardNumber3Text.setFilters(charFilterArray4); 

				cardNumber3Text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
						"fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.userInfo.getCardNumber3() != null && 	RootActivityImpl.userInfo.getCardNumber3().length() > 0){
					cardNumber3Text.setText(RootActivityImpl.userInfo.getCardNumber3());
					cardNumber3Text.setTextSize((int)(32 * rootActivity.getEndX()));
				}

				String val3= AppPreferences.getInstance(rootActivity.getApplicationContext()).getCardNumber3(rootActivity.appId);
				if(val3.equals("") != true){
					cardNumber3Text.setTextSize((int)(32 * rootActivity.getEndX()));
					cardNumber3Text.setText(val3);
				}

				cardNumber3Text.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						SpannableStringBuilder sb = (SpannableStringBuilder)cardNumber3Text.getText();
						String sv = sb.toString();
						AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber3(rootActivity.appId, sv);

						FrameLayout.LayoutParams disableLayout;
						if(sv != null && sv.equals("") != true ){
							cardNumber3Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber3Text.setTextSize((int)(32 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumber3Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber3Text.setTextSize((int)(14 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), (int)(cardHeight * 0.0857));
						}

						disableLayout.gravity = Gravity.TOP;
						disableLayout.leftMargin = (int)placeholderEdgeLeft;
						disableLayout.topMargin = (int) (cardHeight * 0.500);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {

					}
				});

				FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
					(int) rootActivity.getDensity(), 
					(int) (rootActivity.getDensity() * 0.1375)
				);

				layoutParams3.gravity = Gravity.RIGHT;
				layoutParams3.topMargin = (int) (rootActivity.getDensity() * 0.369) + (cardRowStep * 2);

				cardNumber3Text.setLayoutParams(layoutParams3);
				cardNumber3Text.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(cardNumber3Text);		

				//4
				
				final String fieldText4 = resources.getString(R.string.member_cardnumber_hint);

				cardNumber4Text = new EditText(getActivity());

				if (android.os.Build.VERSION.SDK_INT < 16) {
					cardNumber4Text.setBackgroundDrawable(null);
				}else{
					cardNumber4Text.setBackground(null);
				}
				cardNumber4Text.bringToFront();

				cardNumber4Text.setInputType(InputType.TYPE_CLASS_NUMBER);

				cardNumber4Text.setTextSize((int)(16 * rootActivity.getEndX()));
				cardNumber4Text.setGravity(Gravity.RIGHT | Gravity.CENTER);
				cardNumber4Text.setHint(fieldText4);
				cardNumber4Text.setEllipsize(TextUtils.TruncateAt.END);
				cardNumber4Text.setSingleLine();
				cardNumber4Text.setHintTextColor(Color.rgb(0x96, 0x96, 0x96));
				cardNumber4Text.setEnabled(true);
				cardNumber4Text.setMaxLines(1);

				InputFilter[] charFilterArray5 = new InputFilter[1]; 
				charFilterArray5[0] = new InputFilter.LengthFilter(15); 
				cardNumber4Text.setFilters(charFilterArray5); 

				cardNumber4Text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
						"fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.userInfo.getCardNumber4() != null && 	RootActivityImpl.userInfo.getCardNumber4().length() > 0){
					cardNumber4Text.setText(RootActivityImpl.userInfo.getCardNumber4());
					cardNumber4Text.setTextSize((int)(32 * rootActivity.getEndX()));
				}


				String val4= AppPreferences.getInstance(rootActivity.getApplicationContext()).getCardNumber4(rootActivity.appId);
				if(val4.equals("") != true){
					cardNumber4Text.setTextSize((int)(32 * rootActivity.getEndX()));
					cardNumber4Text.setText(val4);
				}

				cardNumber4Text.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						SpannableStringBuilder sb = (SpannableStringBuilder)cardNumber4Text.getText();
						String sv = sb.toString();

						AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber4(rootActivity.appId, sv);

						FrameLayout.LayoutParams disableLayout;
						if(sv != null && sv.equals("") != true ){
							cardNumber4Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber4Text.setTextSize((int)(32 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumber4Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumber4Text.setTextSize((int)(14 * rootActivity.getEndX()));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), (int)(cardHeight * 0.0857));
						}

						disableLayout.gravity = Gravity.TOP;
						disableLayout.leftMargin = (int)placeholderEdgeLeft;
						disableLayout.topMargin = (int) (cardHeight * 0.500);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {

					}
				});

				FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(
					(int) rootActivity.getDensity(), 
					(int) (rootActivity.getDensity() * 0.1375)
				);

				layoutParams4.gravity = Gravity.RIGHT;
				layoutParams4.topMargin = (int) (rootActivity.getDensity() * 0.365) + (cardRowStep * 3);

				cardNumber4Text.setLayoutParams(layoutParams4);
				cardNumber4Text.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(cardNumber4Text);


			}else {

				// Offline branch: titleHeight is the title height plus 30 × getEndX(), and only
				// one membership number field follows.
				titleHeight = (int)(titleBitmap.getHeight() + (30 * rootActivity.getEndX()));

				cardBitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_user_card.png").getAbsolutePath());
				if(scaleX != 1.0f) {
					cardBitmap = AppUtils.scaleBitmap(cardBitmap, scaleX * cardBitmap.getWidth(), scaleX * cardBitmap.getHeight());
				} 
				final int cardHeight = cardBitmap.getHeight();

				this.cardHeight = cardBitmap.getHeight();

				ImageView cardImageView = new ImageView(getActivity());
				cardImageView.setImageBitmap(cardBitmap);
				FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				);
				cardParams.topMargin = titleHeight;
				if(screenWidth >= 1440 && screenWidth <= 1600 ){
					cardParams.topMargin = titleHeight + 50;
				}else if(screenWidth == 1080 ){
					cardParams.topMargin = titleHeight + 30;
				}
				cardImageView.setLayoutParams(cardParams);
				frameLayout.addView(cardImageView);

				final int placeholderEdgeLeft = (int)(52.0 * scale);

				//カード番号
				
				final String fieldText = resources.getString(R.string.member_cardnumber_hint);

				cardNumberText = new EditText(getActivity());

				if (android.os.Build.VERSION.SDK_INT < 16) {
					cardNumberText.setBackgroundDrawable(null);
				}else{
					cardNumberText.setBackground(null);
				}
				cardNumberText.bringToFront();
				cardNumberText.setInputType(InputType.TYPE_CLASS_NUMBER);

				// The offline field divides its sizes by density2, unlike the connected fields. A
				// value from userInfo or preferences still sets the undivided 32 × getEndX().
				cardNumberText.setTextSize((int)(16 * rootActivity.getEndX() / rootActivity.density2));
				cardNumberText.setGravity(Gravity.RIGHT | Gravity.CENTER);
				cardNumberText.setHint(fieldText);
				cardNumberText.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberText.setSingleLine();
				cardNumberText.setHintTextColor(Color.rgb(0x96, 0x96, 0x96));
				cardNumberText.setEnabled(true);
				cardNumberText.setMaxLines(1);

				InputFilter[] charFilterArray = new InputFilter[1]; 
				// Membership numbers are limited to 10 characters of numeric input.
				charFilterArray[0] = new InputFilter.LengthFilter(10); 
				cardNumberText.setFilters(charFilterArray); 

				cardNumberText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
						"fonts/OSP-DIN.ttf"));

				// userInfo's membership number is shown first, and a non-empty stored number from
				// card slot 1 replaces it.
				if (RootActivityImpl.userInfo.getMembershipNumber() != null && 	RootActivityImpl.userInfo.getMembershipNumber().length() > 0){
					cardNumberText.setText(RootActivityImpl.userInfo.getMembershipNumber());
					cardNumberText.setTextSize((int)(32 * rootActivity.getEndX()));
				}

				String val= AppPreferences.getInstance(rootActivity.getApplicationContext()).getCardNumber(rootActivity.appId);
				if(val.equals("") != true){
					cardNumberText.setTextSize((int)(32 * rootActivity.getEndX()));
					cardNumberText.setText(val);
				}

				cardNumberText.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						SpannableStringBuilder sb = (SpannableStringBuilder)cardNumberText.getText();
						String sv = sb.toString();

						AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber(rootActivity.appId, sv);

						FrameLayout.LayoutParams disableLayout;
						if(sv != null && sv.equals("") != true ){
							cardNumberText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumberText.setTextSize((int)(32 * rootActivity.getEndX() / rootActivity.density2));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
						}else{
							cardNumberText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumberText.setTextSize((int)(14 * rootActivity.getEndX() / rootActivity.density2));
							disableLayout = new FrameLayout.LayoutParams((int)(scale * 538), (int)(cardHeight * 0.0857));
						}

						disableLayout.gravity = Gravity.TOP;
						disableLayout.leftMargin = (int)placeholderEdgeLeft;
						disableLayout.topMargin = (int) (cardHeight * 0.500);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {

					}
				});

				FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
					(int) rootActivity.getDensity(), 
					(int) (rootActivity.getDensity() * 0.1375)
				);
				layoutParams1.gravity = Gravity.RIGHT;
				layoutParams1.topMargin = (int) (rootActivity.getDensity() * 0.37);

				// The row top is 0.37 × getDensity(), or 0.359 × getDensity() for values from 720
				// to 800.
				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					layoutParams1.topMargin = (int)	(rootActivity.getDensity() * 0.359);
				} 

				cardNumberText.setLayoutParams(layoutParams1);
				cardNumberText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(cardNumberText);

			}

			// Moves titleHeight past the card image plus a gap that grows with getDensity(): 30,
			// 40, 120 or 150 times getEndX() for values up to 540, 720–800, exactly 1080, and
			// 1440–1600. Values outside these ranges add nothing. Example: title 345, card 600,
			// getDensity() 1080 and getEndX() 1.5 give 345 + 600 + 180 = 1125.
			if (rootActivity.getDensity() <= 540.0f){
				titleHeight += (int)(cardBitmap.getHeight() + (30 * rootActivity.getEndX()));
			}else if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				titleHeight += (int)(cardBitmap.getHeight() + (40 * rootActivity.getEndX()));	
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				titleHeight += (int)(cardBitmap.getHeight() + (120 * rootActivity.getEndX()));
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				titleHeight += (int)(cardBitmap.getHeight() + (150 * rootActivity.getEndX()));
			}

			Bitmap listBitmap = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_list.png").getAbsolutePath());

			// onCreateView and run() call this method only when isDefaultLayout is true, so from
			// those callers the _2 list image replaces the first one.
			if(rootActivity.isDefaultLayout == true){
				listBitmap = BitmapFactory.decodeFile(new File(
						AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_list_2.png").getAbsolutePath());	
			}

			if(scaleX != 1.0f) {
				listBitmap = AppUtils.scaleBitmap(listBitmap, scaleX * listBitmap.getWidth(), scaleX * listBitmap.getHeight());
			} 

			ImageView listImageView = new ImageView(getActivity());
			listImageView.setImageBitmap(listBitmap);
			FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			listParams.topMargin = titleHeight;
			listImageView.setLayoutParams(listParams);
			frameLayout.addView(listImageView);

			String dialogAttributeTitle = resources.getString(R.string.dialog_attribute_title);

			final ArrayList<String> genders = new ArrayList<String>();
			String[] data = resources.getStringArray(R.array.array_gender_attr);
			for (int i = 0; i < data.length; i++) {
				genders.add(data[i]);
			}

			genderPicker = AppUtils.createSpinner(getActivity(), genders);
			genderPicker.set_title(dialogAttributeTitle);
			genderPicker.set_cancelable(true);

			final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!genderPending) return;

					genderPending = false;
					String data = genders.get(pos);
					genderText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			genderPicker.setOnItemSelectedListener(listener);
			genderPicker.setOnItemSelectedEvenIfUnchangedListener(listener);

			//性別
			String hintStr = resources.getString(R.string.member_attribute_hint);
			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(hintStr);
			genderText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			String value = RootActivityImpl.userInfo.getGender();
			if (value.isEmpty() != true && value.equals("") != true){
				genderText.setText(value);
			}

			String placeholder = AppPreferences.getInstance(rootActivity.getApplicationContext()).getGender(rootActivity.appId);
			if(placeholder.equals("1") != true){
				genderText.setText(placeholder);
			}

			genderText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					genderPending = true;
					genderPicker.performClick();
				}
			}
			);

			int textHeight = (int)(rootActivity.getDensity() * 0.1375);

			FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
				(int)rootActivity.getDensity(), textHeight
			);	
			textLayout.gravity = Gravity.RIGHT;
			// The attribute rows use the same fractions as buildFavoriteLayout, each moved down by
			// cardHeight. At 1080 with a 600-pixel card, the gender row sits at 406 + 600 = 1006.
			textLayout.topMargin = (int)(rootActivity.getDensity() * 0.357) + cardHeight;
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.347) + cardHeight;
			} else if(rootActivity.getDensity() == 1080.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.376) + cardHeight;
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				textLayout.topMargin = (int)	(rootActivity.getDensity() * 0.376) + cardHeight;
			}

			genderPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(genderPicker);

			genderText.setLayoutParams(textLayout);	
			genderText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(genderText);
			
			
			if (rootActivity.accountData.workEnabled && language.equals("ja")){

				final ArrayList<String> workItems = new ArrayList<String>();
				String[] works = resources.getStringArray(R.array.array_work);
				for (int i = 0; i < works.length; i++) {
					workItems.add(works[i]);
				}

				workPicker = AppUtils.createSpinner(getActivity(), workItems);
				workPicker.set_title(dialogAttributeTitle);
				workPicker.set_cancelable(true);

				final AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id){
						if(!workPending) return;

						workPending = false;
						String data = workItems.get(pos);
						workText.setText(data);

						// Here the work choice is saved in the work slot, which the first
						// residence picker below also writes to and reads back from.
						AppPreferences.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, data);

						Bundle args = new Bundle();
						args.putString("WORK", data);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				};

				workPicker.setOnItemSelectedListener(workListener);
				workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(hintStr);
				workText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				String workValue = RootActivityImpl.userInfo.getJobs();
				if (workValue != null && workValue.equals("") != true){
					workText.setText(workValue);
				}

				// A stored work choice replaces userInfo's jobs unless it is "1".
				String placeWork = AppPreferences.getInstance(rootActivity.getApplicationContext()).getWork(rootActivity.appId);

				if(placeWork.equals("1") != true){
					workText.setText(placeWork);
				}


				workText.setOnClickListener(new OnClickListener() {

					public void onClick(final View v) {
						workPending = true;
						workPicker.performClick();	
					}
				}
				);

				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.4915) + cardHeight;

				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.4815) + cardHeight;
				} else if(rootActivity.getDensity() == 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5165) + cardHeight;
				} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5065) + cardHeight;
				}

				workPicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(workPicker);
				workText.setLayoutParams(workTextLayout);
				workText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(workText);
			}else {
				//年齢

				final ArrayList<String> ageItems = new ArrayList<String>();
				String[] ages = resources.getStringArray(R.array.array_age_attr);
				for (int i = 0; i < ages.length; i++) {
					ageItems.add(ages[i]);
				}

				agePicker = AppUtils.createSpinner(getActivity(), ageItems);
				agePicker.set_title(dialogAttributeTitle);
				agePicker.set_cancelable(true);


				final AdapterView.OnItemSelectedListener listenerAge = new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id){
						if(!agePending) return;
						agePending = false;
						String data = ageItems.get(pos);
						ageText.setText(data);

						AppPreferences.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, data);
					}
					public void onNothingSelected(AdapterView<?> arg0){
					}

				};

				agePicker.setOnItemSelectedListener(listenerAge);
				agePicker.setOnItemSelectedEvenIfUnchangedListener(listenerAge);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(hintStr);
				ageText.setTextSize((int)(rootActivity.getEndX()*16 / rootActivity.density2));
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				String ageValue = RootActivityImpl.userInfo.getAge();
				if (ageValue.isEmpty() != true && ageValue.equals("") != true){
					ageText.setText(ageValue);
				}

				String placeAge = AppPreferences.getInstance(rootActivity.getApplicationContext()).getAge(rootActivity.appId);
				if(placeAge.equals("1") != true){
					ageText.setText(placeAge);
				}

				ageText.setOnClickListener(new OnClickListener() {

					public void onClick(final View v) {
						agePending = true;
						agePicker.performClick();

					}
				}
				);

				FrameLayout.LayoutParams workTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
				workTextLayout.gravity = Gravity.RIGHT;
				workTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.4915) + cardHeight;

				if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.4815) + cardHeight;
				} else if(rootActivity.getDensity() == 1080.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5165) + cardHeight;
				} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
					workTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.5065) + cardHeight;
				}

				agePicker.setVisibility(View.INVISIBLE);
				frameLayout.addView(agePicker);

				ageText.setLayoutParams(workTextLayout);
				ageText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
				frameLayout.addView(ageText);
			}
			

			//居住地1
			TextView name = new TextView(getActivity());
			name.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextSize(1, 16f / rootActivity.density2);
			name.setLines(2);
			name.setText(RootActivityImpl.appConfig.getUsersPropertyParam1Name());
			FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams(
				(int)(rootActivity.getDensity() * 0.2303), 
				(int) (rootActivity.getDensity() * 0.1375)
			);
			nameLayout.gravity = Gravity.LEFT;
			nameLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			nameLayout.topMargin = (int)(rootActivity.getDensity() * 0.625) + cardHeight;

			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.61) + cardHeight;	
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.645) + cardHeight;	
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				nameLayout.topMargin = (int)	(rootActivity.getDensity() * 0.635) + cardHeight;	
			} 


			name.setLayoutParams(nameLayout);
			frameLayout.addView(name);

			ArrayList<String> prefList = (RootActivityImpl.appConfig.getUsersPropertyParam1Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
			prefPicker = AppUtils.createSpinner(getActivity(), prefList);
			prefPicker.set_title(dialogAttributeTitle);
			prefPicker.set_cancelable(true);

			final AdapterView.OnItemSelectedListener pref2Listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!prefPending) return;

					prefPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam1Values().get(pos);
					prefText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};

			prefPicker.setOnItemSelectedListener(pref2Listener);
			prefPicker.setOnItemSelectedEvenIfUnchangedListener(pref2Listener);

			prefText = new TextView(getActivity());
			prefText.setTextColor(Color.rgb(0x3d, 0x31, 0x1c));
			prefText.setHint(hintStr);
			prefText.setTextSize((rootActivity.getEndX()*16) / rootActivity.density2);
			prefText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			prefText.setPadding(20, 0, 0, 0);

			String prefValue = RootActivityImpl.userInfo.getPropertyParam1();
			if (prefValue.isEmpty() != true && prefValue.equals("") != true){
				prefText.setText(prefValue);
			}

			// The stored first residence comes back from the work slot, and anything other than
			// "1" replaces userInfo's value.
			String placePref = AppPreferences.getInstance(rootActivity.getApplicationContext()).getWork(rootActivity.appId);
			if(placePref.equals("1") != true){
				prefText.setText(placePref);
			}

			prefText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					prefPending = true;
					prefPicker.performClick();		
				}
			}
			);

			FrameLayout.LayoutParams countryTextLayout	= new FrameLayout.LayoutParams((int)rootActivity.getDensity(), textHeight);
			countryTextLayout.gravity = Gravity.RIGHT;
			countryTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.625) + cardHeight;
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.61) + cardHeight;	
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.645) + cardHeight;	
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				countryTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.635) + cardHeight;	
			} 
			prefPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(prefPicker);

			prefText.setLayoutParams(countryTextLayout);
			prefText.setPadding(0, 0, (int)(rootActivity.getDensity() * 0.046), 0);
			frameLayout.addView(prefText);

			//居住地2
			TextView country = new TextView(getActivity());
			country.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
			country.setGravity(Gravity.CENTER_VERTICAL);
			country.setTextSize(1, 16f / rootActivity.density2);
			country.setLines(2);
			country.setText(RootActivityImpl.appConfig.getUsersPropertyParam2Name());
			country.setEllipsize(TextUtils.TruncateAt.END);
			FrameLayout.LayoutParams countryLayout = new FrameLayout.LayoutParams((int)(rootActivity.getDensity() * 0.2303), (int) (rootActivity.getDensity() * 0.1375));
			countryLayout.gravity = Gravity.LEFT;
			countryLayout.leftMargin = (int)(rootActivity.getDensity() * 0.046);
			countryLayout.topMargin = (int)(rootActivity.getDensity() * 0.7685) + cardHeight;
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7485) + cardHeight;
			} else 	if(rootActivity.getDensity() == 1080.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7835) + cardHeight;
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				countryLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7735) + cardHeight;
			} 

			country.setLayoutParams(countryLayout);
			frameLayout.addView(country);

			ArrayList<String> cityItems = (RootActivityImpl.appConfig.getUsersPropertyParam2Values()!=null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
			cityPicker = AppUtils.createSpinner(getActivity(), cityItems);
			cityPicker.set_title(dialogAttributeTitle);
			
			final AdapterView.OnItemSelectedListener cityListener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter,	View view, int pos, long id) {
					if(!cityPending) return;
					cityPending = false;
					String data = RootActivityImpl.appConfig.getUsersPropertyParam2Values().get(pos);
					cityText.setText(data);

					AppPreferences.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, data);
				}
				public void onNothingSelected(AdapterView<?> adapter) { }
			};


			cityPicker.setOnItemSelectedListener(cityListener);
			cityPicker.setOnItemSelectedEvenIfUnchangedListener(cityListener);

			cityText = new TextView(getActivity());
			cityText.setTextColor(Color.rgb(61, 49, 28));
			cityText.setHint(hintStr);
			cityText.setTextSize((16 * rootActivity.getEndX()) / rootActivity.density2);
			cityText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cityText.setPadding(20, 0, 0, 5);

			String cityValue = RootActivityImpl.userInfo.getPropertyParam2();
			if (cityValue.isEmpty() != true && cityValue.equals("") != true){
				cityText.setText(cityValue);
			}

			String placeCity = AppPreferences.getInstance(rootActivity.getApplicationContext()).getAddress(rootActivity.appId);
			if(placeCity.equals("1") != true){
				cityText.setText(placeCity);
			}

			cityText.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					cityPending = true;
					cityPicker.performClick();		
				}
			}
			);

			// In this layout the second residence text spans the full getDensity() width, with a
			// right margin of 0.046 × getDensity().
			FrameLayout.LayoutParams cityTextLayout	= new FrameLayout.LayoutParams((int) rootActivity.getDensity(), textHeight);
			cityTextLayout.gravity = Gravity.RIGHT;
			cityTextLayout.rightMargin = (int) (rootActivity.getDensity()* 0.046);
			cityTextLayout.topMargin = (int)(rootActivity.getDensity() * 0.7685) + cardHeight;
			if(rootActivity.getDensity() >= 720.0f && rootActivity.getDensity()	<= 800.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7485) + cardHeight;
			} else if(rootActivity.getDensity() == 1080.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7835) + cardHeight;
			} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
				cityTextLayout.topMargin = (int)	(rootActivity.getDensity() * 0.7735) + cardHeight;
			} 

			cityPicker.setVisibility(View.INVISIBLE);
			frameLayout.addView(cityPicker);
			cityText.setLayoutParams(cityTextLayout);
			frameLayout.addView(cityText);

			//お気に入り
			showFavorites = RootActivityImpl.appConfig.isFavoriteShopFlag();

			if(rootActivity.connected == true){

				if(showFavorites){

					// titleHeight keeps growing by each stacked image (list, favorites title and
					// settings header), so the start button ends up below all of them.
					titleHeight = titleHeight + listBitmap.getHeight();

					ImageView favoriteImageView = new ImageView(getActivity());

					Bitmap favoriteTitleBitmap = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
					if(scaleX != 1.0f) {
						favoriteTitleBitmap = AppUtils.scaleBitmap(favoriteTitleBitmap, scaleX * favoriteTitleBitmap.getWidth(), scaleX * favoriteTitleBitmap.getHeight());
					} 
					favoriteImageView.setImageBitmap(favoriteTitleBitmap);

					titleHeight = titleHeight + favoriteTitleBitmap.getHeight();

					FrameLayout.LayoutParams favoriteTitleLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);
					favoriteTitleLayout.gravity = Gravity.TOP | Gravity.LEFT;
					// The favorites title top is 0.95 × getDensity(), or 1.035 at exactly 1080 and
					// 1.015 for 1440–1600, and is then moved down by cardHeight.
					favoriteTitleLayout.topMargin = (int)(rootActivity.getDensity() * 0.95);
					if(rootActivity.getDensity() == 1080.0f){
						favoriteTitleLayout.topMargin = (int)(rootActivity.getDensity() * 1.035);	
					} else if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
						favoriteTitleLayout.topMargin = (int)(rootActivity.getDensity() * 1.015);
					}

					favoriteTitleLayout.topMargin = favoriteTitleLayout.topMargin + cardHeight;
					int temp = (int)(scale * 20);

					favoriteTitleLayout.bottomMargin = temp;
					favoriteImageView.setLayoutParams(favoriteTitleLayout);
					frameLayout.addView(favoriteImageView);

					ImageView setting = new ImageView(getActivity());
					Bitmap settingBitmap = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
					if(scaleX != 1.0f) {
						settingBitmap = AppUtils.scaleBitmap(settingBitmap, scaleX * settingBitmap.getWidth(), scaleX * settingBitmap.getHeight());
					} 
					titleHeight = titleHeight + settingBitmap.getHeight();

					settingHeight = settingBitmap.getHeight();
					setting.setImageBitmap(settingBitmap);

					FrameLayout.LayoutParams settingParam = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);
					settingParam.gravity = Gravity.TOP | Gravity.LEFT;

					// The settings header top divides by getEndX(). With getDensity() 1080 and
					// getEndX() 1.5: 1.18 × 1080 / 1.5 = 849, plus cardHeight. Values up to 540
					// use 1.13 × getDensity() without that division.
					settingParam.topMargin = (int)(rootActivity.getDensity() * 1.18/ rootActivity.getEndX());
					settingParam.topMargin = settingParam.topMargin + cardHeight;

					settingParam.bottomMargin = temp;

					if(rootActivity.getDensity() <= 540.0f){
						settingParam.topMargin = (int)(rootActivity.getDensity() * 1.13);
						settingParam.topMargin = settingParam.topMargin + cardHeight;
					}

					setting.setLayoutParams(settingParam);
					frameLayout.addView(setting);

					setting.setOnClickListener(new OnClickListener() {
						public void onClick(View v){
							Bundle args = new Bundle();
							args.putBoolean("memberToShop", true);
							rootActivity.onLog(tag, "move_category", args);	
						}
					});

					//お気に入り
					String value3 = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
					// Same comma-separated parsing of stored shop ids as in buildFavoriteLayout.
					// The ids are appended, so they can repeat entries already in favoriteIds.
					List<String> items = new ArrayList<String>(Arrays.asList(value3.split(",")));

					if(value3 != null && value3.equals("") == false){
						for (int i = 0; i < items.size(); i++) {
							String v = items.get(i);
							int index = Integer.parseInt(v);
							favoriteIds.add(index);
						}	
					}

					ArrayList<ShopInfo>shopInfoList = RootActivityImpl.appsCouponResponse.getShops();

					TableLayout layout = new TableLayout(getActivity());
					int rowCount = 0;
					for (int i = 0; i < shopInfoList.size(); i++) {
						// One CategoryRow is added per shop whose id is in favoriteIds, in the
						// order of appsCouponResponse's shop list. rowCount counts them for the
						// height below.
						if(favoriteIds != null && favoriteIds.contains(shopInfoList.get(i).getId())){
							CategoryRow row = new CategoryRow(getActivity());				
							layout.addView(row.buildCategoryRow(i),createTableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
							rowCount = rowCount + 1;
						}		
					}	

					FrameLayout.LayoutParams settingLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);

					settingLayout.gravity = Gravity.TOP;
					settingLayout.topMargin = (int)(rootActivity.getDensity() * 1.18/ rootActivity.getEndX());
					settingLayout.topMargin = settingLayout.topMargin + cardHeight;


					if(rootActivity.getDensity() <= 540.0f){
						settingLayout.topMargin = (int)(rootActivity.getDensity() * 1.13);
						settingLayout.topMargin = settingLayout.topMargin + cardHeight;
					}

					// The table starts right under the settings header: the header's top margin
					// plus settingHeight.
					settingLayout.topMargin = settingLayout.topMargin + settingHeight;
					layout.setLayoutParams(settingLayout);

					frameLayout.addView(layout);

					Bitmap bmCell = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1.0f){
						bmCell = AppUtils.scaleBitmap(bmCell, rootActivity.getDensity(), bmCell.getHeight() * rootActivity.getEndX());
					}

					int cellHeight = bmCell.getHeight();
					// Each row is counted as one scaled history-cell height, so 3 rows with a
					// 120-pixel cell add 360 to titleHeight.
					titleHeight = titleHeight + (cellHeight * rowCount);
				} else {

					// Without the favorites table, only the list image height plus getEndX()
					// pixels is added.
					titleHeight = titleHeight + (int)(listBitmap.getHeight() + (rootActivity.getEndX()));

					if(RootActivityImpl.appConfig.isFavoriteShopFlag()){
						FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
						favoriteFrame.buildView(rootActivity,true);
						favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

						FrameLayout.LayoutParams favoriteFrameLayout;
						// The FavoriteFrame's height and top depend on screenWidth: contentHeight
						// + 90 at titleHeight + 100 for 1440–1600; + 70 at titleHeight + 60 for
						// 1080; + 40 at titleHeight for 720, 768 or 800; otherwise + 20 at
						// titleHeight − 10.
						if(screenWidth >= 1440 && screenWidth <= 1600 ){
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+90);
							favoriteFrameLayout.topMargin = titleHeight + 100;
						}else if(screenWidth == 1080 ){
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+70);
							favoriteFrameLayout.topMargin = titleHeight + 60;
						}else if(screenWidth == 720 || screenWidth == 768 || screenWidth == 800){
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+40);
							favoriteFrameLayout.topMargin = titleHeight;
						}else{
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+20);
							favoriteFrameLayout.topMargin = titleHeight - 10;
						}

						favoriteFrame.setLayoutParams(favoriteFrameLayout);
						frameLayout.addView(favoriteFrame);

						// The button then moves down by the frame's contentHeight plus 40 × scale.
						titleHeight = titleHeight + favoriteFrame.contentHeight;
						titleHeight = titleHeight + (int)(scale * 40);

						if(RootActivityImpl.favoriteResponse.getShopIds()!=null && RootActivityImpl.favoriteResponse.getShopIds().size()!=0)
						{
							favoriteIds.addAll(RootActivityImpl.favoriteResponse.getShopIds());
						}
					}

				}
			} else {

				// The offline branch places the favorites block at fixed fractions of
				// getDensity(): title at 1.25, settings header at 1.4, table at 1.54. titleHeight
				// is then reset to 1.55 × getDensity() plus one cell height per row.
				if(showFavorites){

					ImageView favoriteImageView = new ImageView(getActivity());

					Bitmap favoriteTitleBitmap = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
					if(scaleX != 1.0f) {
						favoriteTitleBitmap = AppUtils.scaleBitmap(favoriteTitleBitmap, scaleX * favoriteTitleBitmap.getWidth(), scaleX * favoriteTitleBitmap.getHeight());
					} 
					favoriteImageView.setImageBitmap(favoriteTitleBitmap);

					FrameLayout.LayoutParams favoriteTitleLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);
					favoriteTitleLayout.gravity = Gravity.TOP | Gravity.LEFT;

					favoriteTitleLayout.topMargin = (int)(rootActivity.getDensity() * 1.25);

					int temp = (int)(scale * 20);

					favoriteTitleLayout.bottomMargin = temp;
					favoriteImageView.setLayoutParams(favoriteTitleLayout);
					frameLayout.addView(favoriteImageView);

					ImageView setting = new ImageView(getActivity());
					Bitmap settingBitmap = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
					if(scaleX != 1.0f) {
						settingBitmap = AppUtils.scaleBitmap(settingBitmap, scaleX * settingBitmap.getWidth(), scaleX * settingBitmap.getHeight());
					} 
					settingHeight = (int)(settingBitmap.getHeight() * rootActivity.getEndX());
					setting.setImageBitmap(settingBitmap);

					FrameLayout.LayoutParams settingParam = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);
					settingParam.gravity = Gravity.TOP | Gravity.LEFT;
					settingParam.topMargin = (int)(rootActivity.getDensity() * 1.4);
					settingParam.bottomMargin = temp;
					setting.setLayoutParams(settingParam);
					frameLayout.addView(setting);

					setting.setOnClickListener(new OnClickListener() {
						public void onClick(View v){
							Bundle args = new Bundle();
							args.putBoolean("memberToShop", true);
							rootActivity.onLog(tag, "move_category", args);	
						}
					});

					//お気に入り
					String value3 = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
					List<String> items = new ArrayList<String>(Arrays.asList(value3.split(",")));

					if(value3 != null && value3.equals("") == false){
						for (int i = 0; i < items.size(); i++) {
							String v = items.get(i);
							int index = Integer.parseInt(v);
							favoriteIds.add(index);
						}	
					}

					ArrayList<ShopInfo>shopInfoList = RootActivityImpl.appsCouponResponse.getShops();

					TableLayout layout = new TableLayout(getActivity());
					int rowCount = 0;
					for (int i = 0; i < shopInfoList.size(); i++) {
						if(favoriteIds != null && favoriteIds.contains(shopInfoList.get(i).getId())){
							CategoryRow row = new CategoryRow(getActivity());				
							layout.addView(row.buildCategoryRow(i),createTableParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
							rowCount = rowCount + 1;
						}		
					}	

					FrameLayout.LayoutParams settingLayout = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);

					settingLayout.gravity = Gravity.TOP;
					settingLayout.topMargin = (int)(rootActivity.getDensity() * 1.54);
					layout.setLayoutParams(settingLayout);
					frameLayout.addView(layout);

					Bitmap bmCell = BitmapFactory.decodeFile(new File(
							AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png").getAbsolutePath());
					if (rootActivity.getEndX() != 1.0f){
						bmCell = AppUtils.scaleBitmap(bmCell, rootActivity.getDensity(), bmCell.getHeight() * rootActivity.getEndX());
					}

					int cellHeight = bmCell.getHeight();
					titleHeight = (int)((rootActivity.getDensity() * 1.55) + (cellHeight * rowCount));

				}
				else {
					// Offline without favorites, the button top starts at 1.25 × getDensity() plus
					// 35 × scale, and grows if a FavoriteFrame is built at 1.27 × getDensity().
					int temp2 = (int)(1.25 * rootActivity.getDensity());
					int temp3 = (int)(35 * scale);
					titleHeight = temp2 + temp3;

					if(RootActivityImpl.appConfig.isFavoriteShopFlag()){
						FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
						favoriteFrame.buildView(rootActivity,true);
						favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

						FrameLayout.LayoutParams favoriteFrameLayout;
						if(screenWidth >= 1440 && screenWidth <= 1600 ){
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+70);
						}else if(screenWidth == 1080 ){
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+50);
						}else{
							favoriteFrameLayout = new FrameLayout.LayoutParams((int) rootActivity.getDensity(), favoriteFrame.contentHeight+100);
						}
						
						favoriteFrameLayout.topMargin = (int)(1.27 * rootActivity.getDensity());
						favoriteFrame.setLayoutParams(favoriteFrameLayout);
						frameLayout.addView(favoriteFrame);
						titleHeight = titleHeight + favoriteFrame.contentHeight;
						titleHeight = titleHeight + temp3;

						if(RootActivityImpl.favoriteResponse.getShopIds()!=null && RootActivityImpl.favoriteResponse.getShopIds().size()!=0)
						{
							favoriteIds.addAll(RootActivityImpl.favoriteResponse.getShopIds());
						}

					}
				}
			}

			//ボタン

			ImageButton subButton = new ImageButton(getActivity());
			subButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap subBmp = BitmapFactory.decodeFile(new File(
					AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
			if(scaleX != 1.0f) {
				subBmp = AppUtils.scaleBitmap(subBmp, scaleX * subBmp.getWidth(), scaleX * subBmp.getHeight());
			} 
			subButton.setImageBitmap(subBmp);

			if (android.os.Build.VERSION.SDK_INT < 16) {
				subButton.setBackgroundDrawable(null);
			}else {
				subButton.setBackground(null);
			}

			FrameLayout.LayoutParams subLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			subLayout.gravity = Gravity.TOP | Gravity.LEFT;
			subLayout.leftMargin = 0;
			// The start button sits 70 × getEndX() below titleHeight, or 130 × getEndX() at width
			// 1080 and 200 × getEndX() for widths 1440–1600. Example: titleHeight 1500, getEndX()
			// 1.5 and width 1080 give 1500 + 195 = 1695.
			subLayout.topMargin = (int)(titleHeight + (70 * rootActivity.getEndX()));
			if(screenWidth == 1080 ){
				subLayout.topMargin = (int)(titleHeight + (130 * rootActivity.getEndX()));
			}else if(screenWidth >= 1440 && screenWidth <= 1600 ){
				subLayout.topMargin = (int)(titleHeight + (200 * rootActivity.getEndX()));
			}

			subLayout.bottomMargin = (int)(scale * 20);

			subButton.setLayoutParams(subLayout);

			subButton.setOnClickListener(new OnClickListener(){

				public void onClick(View v){

					if(requiresInput){
						if(isInputValid() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}

						if(hasFavorites && hasFavoriteIds() == false){
							sendMessageWithData(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if(registering == true) return;
					registering = true;

					Bundle args = new Bundle();

					if(RootActivityImpl.userInfo.getUserId() != null && RootActivityImpl.userInfo.getUserId().equals("") != true){
						args.putBoolean("ATTR_REGIST", true);
					} else {
						args.putBoolean("ATTR_REGIST", false);
					}
					sendMessageWithData(tag, "member_regist", args);

				}
			});

			frameLayout.addView(subButton);

		}catch(Exception e) {

		}	
	}

	//会員カード
	public void buildMemberCard() {

		// Member card screen: picks a card image and a background colour from the user's stamp
		// rank, draws the image, and overlays the user id as a seven-digit number near the bottom.
		// Unlike the other builders it has no try/catch of its own. The margin factor multiplies
		// getEndY() by getEndX().
		float scaleX = rootActivity.getEndY() * rootActivity.getEndX();

		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.member_frame);

		frameLayout.setBackgroundColor(Color.parseColor("#c6150a"));

		// rank must not be null, since equals() is called on it. With the non-default layout the
		// checks are independent ifs, but the ranks are distinct strings, so at most one matches.
		// An unknown rank keeps member.png on the red #c6150a background.
		String rank = RootActivityImpl.userInfo.getStampRank();
		String url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member.png";

		if(rootActivity.isDefaultLayout == false){

			if(rank.equals("bronze")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_bronze.png";
				frameLayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			}

			if(rank.equals("silver")){	
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_silver.png";
				frameLayout.setBackgroundColor(Color.parseColor("#979899"));
			}

			if(rank.equals("gold")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_gold.png";
				frameLayout.setBackgroundColor(Color.parseColor("#836233"));
			}

			if(rank.equals("platinum")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_platinum.png";
				frameLayout.setBackgroundColor(Color.parseColor("#292828"));
			}

		}else {

			// The default layout uses the member_card_ images with the same colour per rank. An
			// unknown rank falls back to member_card.png on the red background.
			if(rank.equals("bronze")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_bronze.png";
				frameLayout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			} else if(rank.equals("silver")){	
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_silver.png";
				frameLayout.setBackgroundColor(Color.parseColor("#979899"));
			} else if(rank.equals("gold")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_gold.png";
				frameLayout.setBackgroundColor(Color.parseColor("#836233"));
			} else if(rank.equals("platinum")){
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card_platinum.png";
				frameLayout.setBackgroundColor(Color.parseColor("#292828"));
			} else {
				url = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "member/member_card.png";
			}
		}


		// Only getEndX() scales the card here, not a fit to getDensity(). The image view is added
		// without layout params.
		Bitmap bitmapA = BitmapFactory.decodeFile(new File(url).getAbsolutePath());

		if(rootActivity.getEndX() != 1.0f){
			bitmapA = AppUtils.scaleBitmap(bitmapA, bitmapA.getWidth() * rootActivity.getEndX(), bitmapA.getHeight() * rootActivity.getEndX());
		}

		final ImageView imageViewA = new ImageView(getActivity()); 

		imageViewA.setImageBitmap(bitmapA);
		frameLayout.addView(imageViewA);

		//ID
		float tSize = 70 * rootActivity.getEndX() / rootActivity.density2;
		
		//View Text
		TextView tv = new TextView(getActivity());
		tv.setInputType(InputType.TYPE_CLASS_TEXT);
		tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/OSP-DIN.ttf"));

		// The text size is (int)(70 × getEndX() / density2) sp: with getEndX() 1.5 and density2 2
		// that is 52.
		tv.setTextSize((int)tSize);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);

		// The number's distance from the card's bottom is 23.5% of the card height, 24.5% for
		// 1440–1600 and 24% at 1080. An 800-pixel card gives 188, 196 or 192.
		int bottomMargin2 = (int)(0.235 * bitmapA.getHeight());
		if(rootActivity.getDensity() >= 1440.0f && rootActivity.getDensity()	<= 1600.0f) {
			bottomMargin2 = (int)(0.245 * bitmapA.getHeight());
		} else if(rootActivity.getDensity() == 1080.0f) {
			bottomMargin2 = (int)(0.24 * bitmapA.getHeight());
		}

		// The user id is parsed as an integer and zero-padded to seven digits, so 42 becomes
		// 0000042. A null or non-numeric id makes Integer.valueOf throw.
		String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
		tv.setText(memberNumber);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		);

		layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;

		// The number is centred at the bottom, then moved right by a left margin of 70 × getEndY()
		// × getEndX(). The bottom margin lifts it above the edge.
		int temp = (int)(70 * scaleX);

		layoutParams.bottomMargin = bottomMargin2;
		layoutParams.leftMargin = temp;
		tv.setLayoutParams(layoutParams);

		frameLayout.addView(tv);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tag is set before anything else because every sendMessageWithData and onLog call in
		// this fragment passes it.
		tag = "MemberFragment";

		// Setup runs only on a fresh creation: it hides the footer, sets the navigation icons,
		// shows the loading indicator that run() later hides, and reads the config flags,
		// MEMBER_ID and the display metrics. On a restore these fields keep whatever values they
		// already hold.
		if(savedInstanceState == null) {

			rootActivity = (RootActivityImpl)getActivity();
			rootActivity.isFirstRun = false;
			rootActivity.drawerOpened = false;

			resources = getActivity().getResources();

			if(rootActivity.footerFragment != null) {
				rootActivity.footerFragment.selectAll();
				rootActivity.setFooterVisible(false);
			}

			rootActivity.callAttempts = 1;
			if(rootActivity.navigationFragment!=null){

				if(memberId == 1){

					if(rootActivity.isDefaultLayout == true){
						rootActivity.navigationFragment.setLeftIcon(1);
						rootActivity.navigationFragment.setLeftClickListener(1);
					} else {
						rootActivity.navigationFragment.setLeftIcon(0);
						rootActivity.navigationFragment.setLeftClickListener(0);
					}

					rootActivity.navigationFragment.setRightIcon(2);
					rootActivity.navigationFragment.setRightClickListener(2);

				} else {
					rootActivity.navigationFragment.setLeftIcon(3);
					rootActivity.navigationFragment.setLeftClickListener(3);

					rootActivity.navigationFragment.setRightIcon(4);
					rootActivity.navigationFragment.setRightClickListener(4);
				}
			}

			rootActivity.showLoading(true);

			useWhiteBackground = RootActivityImpl.appConfig.isUsersPropertyOn();
			requiresInput = RootActivityImpl.appConfig.isUsersPropertyRequire();
			hasFavorites = RootActivityImpl.appConfig.isFavoriteShopFlag();

			// The fragment must be created with arguments that hold MEMBER_ID.
			memberId = getArguments().getInt("MEMBER_ID");

			density = getResources().getDisplayMetrics().density;
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			densityDpi = metrics.densityDpi;
			screenWidth = metrics.widthPixels;

			// userKey holds appId, and run() compares it against "3" to pick the birthday form.
			userKey = rootActivity.appId;
			deviceModel = Build.MODEL;
		}

		// These lines run on every creation, a restore included, so the activity reference,
		// resources, language, dialog title and session key always match the current activity.
		rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		language = AppPreferences.getInstance(rootActivity).getLanguage(rootActivity.appId);

		attributeTitle = resources.getString(R.string.dialog_attribute_title);
		sessionKey     = rootActivity.appId;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Builds are posted to the main looper because the threads started below must not touch
		// views.
		final Handler thHandler = new Handler(Looper.getMainLooper()); 

		// Returning view: rootLayout survives from an earlier onCreateView. It is detached from
		// its old parent, emptied and replaced by a freshly inflated layout, favoriteIds is
		// cleared, and the screen is rebuilt after a 100 ms delay. The preferences are not reset
		// on this path, so values stored during the previous build reappear.
		if (rootLayout != null) {

			// A view can't be added to a second parent, so it is removed from its old container
			// first.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}

			rootLayout.removeAllViews();
			rootLayout = null;

			favoriteIds.clear();

			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(
				R.layout.fragment_member, null
			);

			if(useWhiteBackground){
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(0xc6, 0x15, 0x0b));
			}


			new Thread (new Runnable(){

				public void run(){
					try {
						Thread.sleep(100);

						thHandler.post(new Runnable(){
							public void run(){
								
								// The choice here differs from run(): every memberId other than 0,
								// 2 and 3 gets the member card, and for 3 the birthday form is
								// never chosen. showFavorites keeps the value set by the previous
								// build.
								if(memberId == 0 || memberId == 2){
									buildTransferLayout();
								} else if(memberId != 3){
									buildMemberCard();
								} else if(rootActivity.isDefaultLayout == true){
									buildCardLayout();
								}else {
									if(showFavorites)
									{
										buildFavoriteLayout();
									}else {
										buildAttributeLayout();
									}
								}
								
								if(rootActivity != null && rootActivity.navigationFragment != null) 
								{
									rootActivity.setHeaderVisible(true);
								}
							}
						});
					} catch (Exception e) {

					}
				}
			}).start();
			return rootLayout;			
		}

		// First creation: inflate the layout, reset the stored attribute choices to "1" and the
		// card numbers to empty so nothing from an earlier session overrides userInfo, then start
		// a thread on this fragment whose run() builds after 400 ms. On a restore with rootLayout
		// null, nothing is inflated and null is returned.
		if(savedInstanceState == null) {

			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(
				R.layout.fragment_member, null
			);

			AppPreferences.getInstance(rootActivity.getApplicationContext()).setGender(rootActivity.appId, "1");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setAge(rootActivity.appId, "1");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setWork(rootActivity.appId, "1");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setAddress(rootActivity.appId, "1");

			AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber(rootActivity.appId, "");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber2(rootActivity.appId, "");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber3(rootActivity.appId, "");
			AppPreferences.getInstance(rootActivity.getApplicationContext()).setCardNumber4(rootActivity.appId, "");

			if(useWhiteBackground) {
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(0xc6, 0x15, 0x0b));
			}

			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Clearing rootLayout lets a run() callback that is still pending after destruction see
		// the null and only hide the loading indicator.
		if(rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();

		// The navigation icons are applied again on each resume. leftNavigation and
		// rightNavigation take precedence when non-negative. Otherwise memberId 1 gets icon 0 or 1
		// on the left, depending on isDefaultLayout, and 2 on the right, while any other memberId
		// gets 3 and 4.
		if(rootActivity != null) {
			rootActivity.clearPending();

			rootActivity.callAttempts = 1;

			if(rootActivity.navigationFragment!=null){

				if(leftNavigation >= 0) {
					rootActivity.navigationFragment.setNavIcon(leftNavigation, 0);
					rootActivity.navigationFragment.setNavClickListener(leftNavigation, 0);
				} else {
					if(memberId == 1){
						if(rootActivity.isDefaultLayout == true){
							rootActivity.navigationFragment.setLeftIcon(1);
							rootActivity.navigationFragment.setLeftClickListener(1);
						}else {
							rootActivity.navigationFragment.setLeftIcon(0);
							rootActivity.navigationFragment.setLeftClickListener(0);
						}
					} else {
						rootActivity.navigationFragment.setLeftIcon(3);
						rootActivity.navigationFragment.setLeftClickListener(3);
					}
				}

				if(rightNavigation >= 0) {
					rootActivity.navigationFragment.setNavIcon(rightNavigation, 1);
					rootActivity.navigationFragment.setNavClickListener(rightNavigation, 1);
				} else {
					if(memberId == 1){
						rootActivity.navigationFragment.setRightIcon(2);
						rootActivity.navigationFragment.setRightClickListener(2);
					} else {
						rootActivity.navigationFragment.setRightIcon(4);
						rootActivity.navigationFragment.setRightClickListener(4);
					}	
				}	
			}

			// The footer stays hidden on this screen with all its items selected, as in onCreate.
			if(rootActivity.footerFragment != null) {
				rootActivity.footerFragment.selectAll();
				rootActivity.setFooterVisible(false);
			}
		}
	}

	@Override
	public void run() {
		// Background half of the first build: sleep 400 ms off the main thread, then post the
		// build to the main looper. If the sleep is interrupted or anything fails before the post,
		// the exception is caught with no further action, and nothing is built.
		try {
			Thread.sleep(400);
			final Handler thHandler = new Handler(Looper.getMainLooper()); 

			thHandler.post(new Runnable() {
				public void run() {
					// rootLayout is null once onDestroy has run. The loading indicator is still
					// hidden so that it doesn't stay on screen.
					if(rootLayout == null) {
						rootActivity.showLoading(false);
						return;
					}

					// The config is read again at build time, so showFavorites reflects the
					// current flag. For memberId 3, the card, birthday, favorites and attribute
					// forms are tried in that order of priority.
					boolean isWhiteBackground = RootActivityImpl.appConfig.isUsersPropertyOn();
					showFavorites = RootActivityImpl.appConfig.isFavoriteShopFlag();

					if(memberId == 0 || memberId == 2){
						buildTransferLayout();
					} else if(memberId == 3){
						if(rootActivity.isDefaultLayout == true){
							buildCardLayout();
						}else {
							// The birthday form is used only for appId "3" with users properties
							// on, and only when isDefaultLayout is false.
							if(userKey.equals("3") && isWhiteBackground){
								buildBirthdayLayout();
							}else if(showFavorites){
								buildFavoriteLayout();
							}else{
								buildAttributeLayout();
							}
						}
					} else {
						// Only the member card screen is reported to tracking, with the ga_member
						// string as its screen name.
						rootActivity.trackScreen(getActivity().getString(R.string.ga_member));
						
						buildMemberCard();	
					}

					// Hides the loading indicator that onCreate showed, after whichever build ran.
					rootActivity.showLoading(false);
				}
			});

		} catch (Exception e) {

		}
	}
}
