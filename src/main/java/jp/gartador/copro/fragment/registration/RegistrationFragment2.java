/*
 * Builds and drives a two-step registration screen: a user section (name, birthday, policy links,
 * next button) and a lazily built attribute section (membership numbers, gender, age or job, two
 * configurable properties, favorite shops, register button). onCreate copies flags from
 * RootActivityImpl.appConfig, and onCreateView inflates the layout once and starts a thread that
 * only posts initUserSection to the main looper. onResume reads the futurePayRegistered flag from
 * shared preferences, which picks the navigation icons and may hide the attribute section, then
 * reloads favorites. Click listeners validate, block repeat taps with busy and report through
 * sendMessageWithData, while buildQueryString and saveInputs read the boxes back.
 */
package jp.gartador.copro.fragment.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.common.dialog.FavoriteFrame;
import jp.gartador.copro.common.dialog.RegistrationBox;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.common.textwatch.EditTextWatcher;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.fragment.BirthdayDialogFragment;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * 登録画面のユーザ属性情報入力.
 */
public class RegistrationFragment2 extends AbstractCommonFragment implements Runnable, LinkTouchMovementMethod.OnUrlClickListener
{
    // 定数宣言 // [

    // 未設定値1
    private final int unsetValueA = -1;
    // 未設定値2
    private final int unsetValueB = -1;

    // 定数宣言 // ]

    // インスタンス変数宣言 // [

    // フラグメントのルートとなるビュー
    RelativeLayout rootView;

    // アクティビティ
    RootActivityImpl activity;

    // ユーザー情報部分を含むビュー
    RelativeLayout userLayout;
    // 属性情報部分を含むビュー
    RelativeLayout attrLayout;

    // ユーザー情報を表示するコンテナビュー
    LinearLayout userContainer;
    // 属性情報を表示するコンテナビュー
    LinearLayout attrContainer;

    // 画面の解像度情報
    DisplayMetrics displayMetrics;

    // 会員番号入力ビュー
    RegistrationBox memberNumberBox1;
    /**
     * The second to fourth membership number boxes are created only when activity.isDefaultLayout
     * and activity.connected are both set; otherwise they stay null, which buildQueryString checks
     * for and isAttrInputValid relies on by touching them only in the connected case.
     */
    RegistrationBox memberNumberBox2;
    RegistrationBox memberNumberBox3;
    RegistrationBox memberNumberBox4;

    // 名前設定ビュー
    RegistrationBox nameBox;

    // 生年月日設定ビュー
    public RegistrationBox birthBox;

    // 性別設定ビュー
    RegistrationBox genderBox;

    // 年齢(または職業)設定ビュー
    RegistrationBox ageBox;

    // 任意属性1設定ビュー
    RegistrationBox propertyBox1;

    // 任意属性2設定ビュー
    RegistrationBox propertyBox2;

    // スキップボタン(ユーザ情報登録時)
    ImageButton skipButton;

    // 次画面ボタン
    ImageButton userNextButton;
    // 登録ボタン
    ImageButton attrNextButton;

    // 連打対策用
    boolean busy = false;

    // 登録時に入力チェックを行うかどうかのフラグ
    boolean validationEnabled = false;
    // ユーザー情報入力ページからのアニメーション切替
    boolean useSlideTransition = false;
    // お気に入り登録の有無が登録の必須条件であることを示すフラグ
    boolean favoriteRequired = false;
    // スキップの可否を示すフラグ
    boolean skipAllowed = false;
    // FuturePay登録済みかを示すフラグ
    boolean futurePayRegistered = false;
    // ユーザー情報画面の説明文
    TextView userExplainView = null;
    // futurePayのプライバシー保護文言(個人情報保護方針・利用規約)
    TextView privacyLinkView = null;
    // お気に入り領域の高さ
    int favoriteRowHeight = 0;
    // お気に入りに選択された店舗ID
    ArrayList<Integer> favoriteIds = new ArrayList<>();
    //スライドアニメーション
    Animation slideAnimation = null;
    // favoriteチェック用のテーブル
    TableLayout favoriteTable;

    // インスタンス変数宣言 // ]

    // コンストラクタ
    public RegistrationFragment2()
    {

    }

    /**
     * テーブル行のレイアウトパラメータを生成(幅・高さは常にMATCH_PARENT)
     *
     * @return TableRowの追加用レイアウト
     */
    private TableLayout.LayoutParams createRowParams(int width, int height)
    {
        // Every favorite row is added with these params, from both buildAttrSection and
        // refreshFavorites, so each row spans the full table width; the height of the visible
        // content comes from the children FavoriteRow.buildRow puts inside the row.
        return new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 属性画面の入力ボックス生成
     *
     * @param title 入力ボックスのタイトル表示文字列
     * @param hint  入力ボックスのヒント表示文字列
     * @param value 入力済みの値
     * @param isHalf true:入力ボックスを半分の横幅にする
     * @return 属性情報の入力ビュー
     */
    private RegistrationBox createInputBox(String title, String hint, String value, boolean isHalf)
    {

        // Creates one numeric membership number box. buildAttrSection calls this once for the
        // single-box layout, with a title, or four times for the connected card layout, with null
        // titles so only the hints show.
        RegistrationBox inputBox = new RegistrationBox(getContext());

        // データ入力行のレイアウト生成
        inputBox.addTextBox(title, hint, isHalf);
        // 数字入力
        inputBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        // ヒントテキストの色をグレーに設定
        inputBox.getEditBox().setHintTextColor(Color.rgb(150, 150, 150));
        // 入力数字を20桁に制限
        InputFilter[] filterArray = new InputFilter[1];
        // LengthFilter counts characters, so together with TYPE_CLASS_NUMBER it caps each box at
        // 20 digits; input that would go past that is cut to fit by the filter.
        filterArray[0] = new InputFilter.LengthFilter(20);
        // setFilters replaces the whole filter array, so after this call the length limit is the
        // only input filter the edit box has.
        inputBox.getEditBox().setFilters(filterArray);
        // 番号を太字に設定
        inputBox.getEditBox().setTypeface(null, Typeface.BOLD);
        // 入力済みの番号がある場合は大きいフォントサイズに
        if (value != null && value.length() > 0) {
            // A prefilled value gets the large size at once: 32 times getEndX, truncated, so
            // getEndX 1.5 gives 48. The watcher is attached only after this setText, so a
            // prefilled number keeps the bold default typeface until the user edits it.
            inputBox.getEditBox().setText(value);
            inputBox.getEditBox().setTextSize((int) (32 * activity.getEndX()));
        } else {
            // An empty box uses the small hint size of 14 times getEndX, truncated; with getEndX
            // 1.5 that is 21.
            inputBox.getEditBox().setTextSize((int) (14 * activity.getEndX()));
        }

        // The edit area is 77 percent of activity.getDensity() wide, truncated, so a getDensity()
        // of 1080 gives 831 pixels; it sits right-aligned and vertically centred inside the box's
        // frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (activity.getDensity() * 0.77), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        inputBox.getEditBox().setLayoutParams(lp);

        // 入力の有無に合わせてフォントを変更
        inputBox.getEditBox().addTextChangedListener(new EditTextWatcher(getActivity(), inputBox.getEditBox()) {
            // Runs after every edit of this box and keeps two things in step with its text: the
            // stored third card number and the font size and face.
            @Override
            public void handleAfterChange(View v, Editable s) {

                EditText editText = (EditText) v;
                // The text is read through a SpannableStringBuilder cast, the same form hasText
                // expects.
                String value = ((SpannableStringBuilder)editText.getText()).toString();
                // Only the third box of the connected layout is written back to AppPreferences on
                // each change, keyed by activity.appId; the other boxes persist nothing here.
                // memberNumberBox3 is null outside that layout, so the check also covers the
                // single-box case.
                if (memberNumberBox3 != null && v == memberNumberBox3.getEditBox()) {
                    AppPreferences.getInstance(RegistrationFragment2.this.activity.getApplicationContext()).setCardNumber3(RegistrationFragment2.this.activity.appId, value);
                }

                // 入力された会員番号がある場合はOSP-DINフォント32 無い場合は太字14に設定
                if (value != null && !value.equals("")) {
                    // Non-empty text switches to the large size and a typeface loaded from the
                    // app's assets; clearing the box goes back to the small bold style, so hints
                    // and entered numbers always use different sizes.
                    editText.setTextSize((int) (32 * RegistrationFragment2.this.activity.getEndX()));
                    editText.setTypeface(Typeface.createFromAsset(RegistrationFragment2.this.getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                } else {
                    editText.setTextSize((int) (14 * RegistrationFragment2.this.activity.getEndX()));
                    editText.setTypeface(null, Typeface.BOLD);
                }

            }
        });

        return inputBox;
    }

    /**
     * EditTextの入力文字の存在チェック 存在しない場合はfalseを返す
     *
     * @param editBox チェックするEditBox
     * @return 入力文字がnull、空文字だった場合はfalse  文字列が入っている場合はtrue
     */
    private boolean hasText(TextView editBox)
    {
        // The cast requires the view's text to be stored as a SpannableStringBuilder, and any
        // other text type throws ClassCastException. An empty box gives false, while any
        // character, even a single space, gives true.
        String text = ((SpannableStringBuilder) editBox.getText()).toString();
        if (text == null || text.equals(""))
        {
            return false;
        }
        return true;
    }

    /**
     * ユーザー表示画面を作成.
     */
    private void initUserSection()
    {
        // Only the main-looper task in run() calls this, and it builds the user section alone; the
        // attribute section is built later, the first time the slide transition runs.
        buildUserSection();
    }

    /**
     * ユーザー情報画面を作成.
     */
    private void buildUserSection()
    {
        // ユーザー情報のコンテナレイアウトを取得
        LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.registrationUserView);

        // The title image is decoded from a file below the common URL path held by AppPreferences.
        // The file must be there before this section is built, because the scaling step that
        // follows reads the decoded bitmap's width and height.
        Bitmap titleSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
        // The bitmap is scaled only when getEndX differs from 1: a 600×120 source with getEndX 1.5
        // becomes 900×180, and at exactly 1 the decoded bitmap is used as is. The same pattern
        // repeats for every image on this screen.
        Bitmap titleBitmap;

        // 画面拡大率に合わせて画像サイズを拡大
        if (activity.getEndX() != 1)
            titleBitmap = AppUtils.scaleBitmap(titleSrc, titleSrc.getWidth() * activity.getEndX(), titleSrc.getHeight() * activity.getEndX());
        else
            titleBitmap = titleSrc;

        ImageView titleView = new ImageView(getActivity());
        titleView.setImageBitmap(titleBitmap);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLayout.addView(titleView);

        // 文字間隔 0.02
        float explainLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        // 行間の指定 1.1倍
        float explainLineSpacingMult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainTexts = getResources().getString(R.string.registration_register_explain);
        if (futurePayRegistered) {
            explainTexts = getResources().getString(R.string.registration_register_explain);
        }

        // テキスト
        userExplainView = new TextView(getContext());
        // 太字
        userExplainView.setTypeface(null, Typeface.BOLD);
        // 文字間隔を0.02に設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // setLetterSpacing takes ems and exists only from Lollipop. applyDimension with
            // COMPLEX_UNIT_PX returns its input unchanged, so the value is simply 0.02, and older
            // versions keep the default spacing.
            userExplainView.setLetterSpacing(explainLineHeight);
        }
        // setLineSpacing adds 0 extra pixels and multiplies line height by 1.1; the pixel-unit
        // applyDimension above is again an identity conversion.
        userExplainView.setLineSpacing(0, explainLineSpacingMult);
        // 文字色を設定
        userExplainView.setTextColor(Color.rgb(95, 95, 95));
        // 文字サイズ 12
        userExplainView.setTextSize(12);
        userExplainView.setText(explainTexts);

        // Dip values are multiplied by the display density, so on a density of 3.0, 15 dip becomes
        // 45 pixels and 10 dip becomes 30.
        int marginTop1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int marginLeft1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int marginRight1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = marginTop1;
        explainParams.leftMargin = marginLeft1;
        explainParams.rightMargin = marginRight1;

        userExplainView.setLayoutParams(explainParams);
        containerLayout.addView(userExplainView);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 名前設定
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        // 名前表示タイトル
        String nameText = getResources().getString(R.string.registration_name_tag);
        TextView nameTagView = new TextView(getContext());
        nameTagView.setTypeface(null, Typeface.BOLD);
        nameTagView.setTextColor(Color.rgb(63, 63, 63));
        nameTagView.setTextSize(14);
        nameTagView.setText(nameText);

        // 余白
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        LinearLayout.LayoutParams nameTagViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameTagViewParams.topMargin = marginTop;
        nameTagViewParams.leftMargin = marginLeft;
        nameTagViewParams.bottomMargin = marginBottom;

        nameTagView.setLayoutParams(nameTagViewParams);
        containerLayout.addView(nameTagView);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 名前入力設定

        if (activity.isBlocked) {
            // The name tag and nameBox are visible only when activity.isBlocked is set and are
            // GONE otherwise. nameBox is still created and added in both cases, so the nameBox
            // null checks in validation, query building and saving pass once this section exists.
            nameTagView.setVisibility(View.VISIBLE);
        } else {
            nameTagView.setVisibility(View.GONE);
        }

        String placeHolderText = getResources().getString(R.string.registration_name_placeholder);
        // 名前設定ビュー
        nameBox = new RegistrationBox(getActivity());
        // The placeholder goes in as the box label with an empty hint. The edit text is sized at
        // 30 times getEndX, and its EditText is what buildQueryString and saveInputs read the name
        // from.
        nameBox.addTextBox(placeHolderText, "");
        nameBox.getEditBox().setTextSize(30 * activity.getEndX());
        containerLayout.addView(nameBox);

        if (activity.isBlocked) {
            nameBox.setVisibility(View.VISIBLE);
        } else {
            nameBox.setVisibility(View.GONE);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 生年月日設定

        // 生年月日表示タイトル
        String birthText = getResources().getString(R.string.registration_birth_tag);
        TextView birthTagView = new TextView(getContext());
        birthTagView.setTypeface(null, Typeface.BOLD);
        birthTagView.setTextColor(Color.rgb(63, 63, 63));
        birthTagView.setTextSize(14);
        birthTagView.setText(birthText);

        int btnTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int btnLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int btnBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        LinearLayout.LayoutParams birthTagViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        birthTagViewParams.topMargin = btnTop;
        birthTagViewParams.leftMargin = btnLeft;
        birthTagViewParams.bottomMargin = btnBottom;

        birthTagView.setLayoutParams(birthTagViewParams);
        containerLayout.addView(birthTagView);

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // 生年月日設定

        String DatePlaceHolderText = getResources().getString(R.string.registration_birth_placeholder);
        // 生年月日設定ビュー
        birthBox = new RegistrationBox(getActivity());
        // The birthday is a date box, read back through getSendDate() by isUserInputValid,
        // buildQueryString and saveInputs. activity.userInfo.getBirthday() must not be null, since
        // equals is called on it next.
        birthBox.addBox(DatePlaceHolderText, "", RegistrationBox.BoxType.REGISTRATIONBOX_DATEBOX, false);
        birthBox.getTextBox().setTextSize(30 * activity.getEndX());
        // 登録済みの誕生日を取得
        String birthDay = activity.userInfo.getBirthday();
        // An empty stored birthday makes the box open BirthdayDialogFragment on tap. A stored one
        // is shown as the value and no click listener is attached, so it cannot be changed from
        // this screen.
        if (birthDay.equals("")){
            birthBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fs = getActivity().getSupportFragmentManager().beginTransaction();
                    // The dialog is shown through a fresh transaction on the activity's support
                    // fragment manager under the tag "Tag"; birthBox is public, and its
                    // getSendDate() value is what the rest of this class reads.
                    BirthdayDialogFragment.newInstance().show(fs, "Tag");
                }
            });
        } else {
            birthBox.setValue(birthDay);
        }
        containerLayout.addView(birthBox);

        // 利用規約・プライバシーポリシーのリンク文言
        if (skipAllowed && !futurePayRegistered) {
            // Policy links appear only when skipAllowed is set and the registered flag is false.
            // Each link label in the explanation is swapped for an anchor whose href comes from
            // activity.accountData. For a terms label T, "Read T" becomes "Read <a
            // href=\"url\">T</a>"; String.replace swaps every occurrence, and a label not found in
            // the text leaves it unchanged.
            String futurePayExplain = getActivity().getResources().getString(R.string.future_pay_privacy_explain);
            String LinkerTermsText = getActivity().getResources().getString(R.string.future_pay_terms_linktag);
            //利用規約リンク
            String tearmLink = "<a href=\"" + activity.accountData.getTermsUrl() + "\">" + LinkerTermsText + "</a>";
            //プライバシーポリシー置換対象文言
            String LinkerPrivacyText = getActivity().getResources().getString(R.string.future_pay_privacy_linktag);
            //プライバシーポリシーリンク
            String privacyLink = "<a href=\"" + activity.accountData.getPrivacyUrl() + "\">" + LinkerPrivacyText + "</a>";
            //利用規約・ポリシーをリンクに置換
            String ProtectAdvice = futurePayExplain.replace(LinkerTermsText, tearmLink);
            ProtectAdvice = ProtectAdvice.replace(LinkerPrivacyText, privacyLink);

            privacyLinkView = new TextView(getActivity());
            privacyLinkView.setTextColor(Color.rgb(95, 95, 95));
            privacyLinkView.setLinkTextColor(Color.rgb(95, 95, 95));
            // The shared movement method instance is cast to LinkTouchMovementMethod and this
            // fragment is registered as its URL listener, so a tap on either anchor reaches
            // onUrlClick.
            LinkTouchMovementMethod touchMethod = (LinkTouchMovementMethod) LinkTouchMovementMethod.getInstance(); // タッチリスナーセット
            touchMethod.setOnUrlClickListener(this);
            privacyLinkView.setMovementMethod(touchMethod);

            // The flags overload of Html.fromHtml exists only from Nougat, so older versions use
            // the single-argument form; both turn the anchors into clickable spans.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                privacyLinkView.setText(Html.fromHtml(ProtectAdvice, Html.FROM_HTML_MODE_LEGACY));
            } else {
                privacyLinkView.setText(Html.fromHtml(ProtectAdvice));
            }

            containerLayout.addView(privacyLinkView);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // 属性画面へボタン

        userNextButton = new ImageButton(getActivity());
        userNextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Bitmap btnSrc;
        // btn_next is used when usersPropertyOn makes an attribute step follow, and btn_start when
        // this button ends registration; only the btn_start case tags the button "UserRegist".
        if(RootActivityImpl.appConfig.isUsersPropertyOn()) {
            btnSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png").getAbsolutePath());
        }
        else {
            btnSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
            // tagはinstallと同じ(UserRegist)
            userNextButton.setTag("UserRegist");
        }
        Bitmap btnBitmap;

        // 画面拡大率に合わせて画像サイズを拡大
        if (activity.getEndX() != 1)
            btnBitmap = AppUtils.scaleBitmap(btnSrc, btnSrc.getWidth() * activity.getEndX(), btnSrc.getHeight() * activity.getEndX());
        else
            btnBitmap = btnSrc;

        userNextButton.setImageBitmap(btnBitmap);
        userNextButton.setBackground(null);

        // 余白を定義
        int margin2Top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        // The zero left margin places the button flush with the container's left edge, between 30
        // dip margins above and below.
        int margin2Left = 0;
        int margin2Bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        // レイアウトの位置設定
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        btnParams.topMargin = margin2Top;
        btnParams.leftMargin = margin2Left;
        btnParams.bottomMargin = margin2Bottom;

        // 左下へボタンを配置
        userNextButton.setLayoutParams(btnParams);
        containerLayout.addView(userNextButton);

        // 属性画面へのアニメーションを定義
        if (!futurePayRegistered && useSlideTransition) {
            // Three behaviours are possible here. With the slide transition on and the registered
            // flag off, the button builds the attribute section and slides it in. With the flag on
            // it submits user data through memberClickListener, and otherwise it registers at once
            // through registClickListener. The flag is whatever value onResume last stored, and
            // showFuturePayMode swaps in memberClickListener later when needed.
            userNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // slideAnimation is assigned once and never cleared, so only the first tap
                    // starts the transition and later taps on this button return here.
                    if (slideAnimation != null) return;

                    // 属性画面を一旦非表示
                    attrLayout.setVisibility(View.INVISIBLE);

                    // buildAttrSection returns early once attrNextButton exists, so a second call
                    // is harmless. The attribute layout is kept INVISIBLE until the animation
                    // listener flips visibility at the end.
                    buildAttrSection();

                    // スライドインアニメーションを適用
                    slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);

                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When the slide ends the attribute layout is shown and the user
                            // layout hidden. The user layout stays in the tree, so its name and
                            // birthday boxes keep their values for validation and for building the
                            // query.
                            attrLayout.setVisibility(View.VISIBLE);
                            userLayout.setVisibility(View.INVISIBLE);
                        }
                    });

                    // 属性画面のアニメーションを開始
                    attrLayout.startAnimation(slideAnimation);
                }
            });
        }
        else if (futurePayRegistered) {
            userNextButton.setOnClickListener(memberClickListener);
        }
        else {
            userNextButton.setOnClickListener(registClickListener);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // スキップボタン
        if (skipAllowed && !futurePayRegistered) {

            // This local userLayout hides the field of the same name but finds the same
            // R.id.userView view that onCreateView stored.
            RelativeLayout userLayout = (RelativeLayout) rootView.findViewById(R.id.userView);

            Bitmap skipSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png").getAbsolutePath());
            Bitmap skipBitmap;
            if (activity.getEndX() != 1)
                skipBitmap = AppUtils.scaleBitmap(skipSrc, skipSrc.getWidth() * activity.getEndX(), skipSrc.getHeight() * activity.getEndX());
            else
                skipBitmap = skipSrc;

            // スキップボタン作成
            skipButton = new ImageButton(getActivity());
            skipButton.setBackground(null);
            skipButton.setImageBitmap(skipBitmap);

            // The skip button spans the width at the scaled image height and is pinned to the
            // bottom of userView. It shares registClickListener with registration, so a skip still
            // runs the validation there whenever validationEnabled is set.
            RelativeLayout.LayoutParams skipBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, skipBitmap.getHeight());
            skipBtnParams.addRule(RelativeLayout.BELOW, 1);
            // 親ビューの一番下に設置
            skipBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            skipButton.setLayoutParams(skipBtnParams);
            // スキップボタンタッチイベント設定
            skipButton.setOnClickListener(registClickListener);

            userLayout.addView(skipButton);
        }
    }

    /**
     * 属性情報画面を作成.
     */
    private void buildAttrSection()
    {
        // The attrNextButton check makes this method build only once. Every view it creates is
        // added to attrContainer, so a second full pass would duplicate the whole section.
        if (attrNextButton != null) {
            return;
        }

        // 属性情報のコンテナレイアウトを取得
        attrContainer = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);
        // 背景色を設定
        attrContainer.setBackgroundColor(Color.rgb(242, 240, 235));

        // 会員番号入力
        if (activity.isDefaultLayout)
        {
            // 会員番号の入力ヒント設定
            String memberNumberHint1 = getContext().getResources().getString(R.string.member_cardnumber_hint);

            // コネクテッドの場合はカード画像上に4枠の入力を表示する
            if (activity.connected)
            {
                // In the connected layout the card image becomes the background of a LinearLayout
                // sized to the scaled bitmap, and four half-width number boxes are stacked
                // vertically over it.
                Bitmap titleSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "install/install_user_card-4.png").getAbsolutePath());

                Bitmap titleBitmap;
                // 画面拡大率に合わせて画像サイズを拡大
                if (activity.getEndX() != 1)
                    titleBitmap = AppUtils.scaleBitmap(titleSrc, titleSrc.getWidth() * activity.getEndX(), titleSrc.getHeight() * activity.getEndX());
                else
                    titleBitmap = titleSrc;

                BitmapDrawable background = new BitmapDrawable(getResources(), titleBitmap);

                LinearLayout themeLayout = new LinearLayout(getContext());
                LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(titleBitmap.getWidth(), titleBitmap.getHeight());
                // The card's top margin is 7 percent of getDensity(), truncated; 1080 gives 75
                // pixels.
                int topMargin0 = (int) (activity.getDensity() * 0.07);
                backgroundParams.topMargin = topMargin0;

                themeLayout.setBackground(background);
                themeLayout.setLayoutParams(backgroundParams);

                LinearLayout memberNumberContainer = new LinearLayout(getContext());
                memberNumberContainer.setOrientation(LinearLayout.VERTICAL);
                // 幅はactivity.getDensity()を使用
                LinearLayout.LayoutParams memberNumberParams = new LinearLayout.LayoutParams((int) activity.getDensity(), ViewGroup.LayoutParams.WRAP_CONTENT);
                // The boxes start 18 percent of getDensity() below the card top, raised to 19
                // percent for 720, 768, 1080 or anything from 1440 to 1600 (&& binds tighter than
                // ||). For example 1000 gives 180, while 1080 gives 205.
                memberNumberParams.topMargin = (int) (activity.getDensity() * 0.18);

                if (activity.getDensity() == 720 || activity.getDensity() == 768 || activity.getDensity() == 1080 ||
                        activity.getDensity() >= 1440 && activity.getDensity() <= 1600) {
                    memberNumberParams.topMargin = (int) (activity.getDensity() * 0.19);
                }

                memberNumberContainer.setLayoutParams(memberNumberParams);

                // 会員番号入力項目を作成 タイトルは非表示(null)
                memberNumberBox1 = createInputBox(null, memberNumberHint1, activity.userInfo.getCardNumber1(), true);
                memberNumberContainer.addView(memberNumberBox1);

                memberNumberBox2 = createInputBox(null, memberNumberHint1, activity.userInfo.getCardNumber2(), true);
                memberNumberContainer.addView(memberNumberBox2);

                memberNumberBox3 = createInputBox(null, memberNumberHint1, activity.userInfo.getCardNumber3(), true);
                memberNumberContainer.addView(memberNumberBox3);

                memberNumberBox4 = createInputBox(null, memberNumberHint1, activity.userInfo.getCardNumber4(), true);
                memberNumberContainer.addView(memberNumberBox4);

                themeLayout.addView(memberNumberContainer);
                attrContainer.addView(themeLayout);
            }
            else
            {
                // In the non-connected layout the section starts with the same title image as the
                // user section, followed by a card tag, an explanation and one full-width number
                // box.
                Bitmap titleSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());
                Bitmap titleBitmap;

                // 画面拡大率に合わせて画像サイズを拡大
                if (activity.getEndX() != 1)
                    titleBitmap = AppUtils.scaleBitmap(titleSrc, titleSrc.getWidth() * activity.getEndX(), titleSrc.getHeight() * activity.getEndX());
                else
                    titleBitmap = titleSrc;

                ImageView titleView = new ImageView(getActivity());
                titleView.setImageBitmap(titleBitmap);
                titleView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                attrContainer.addView(titleView);

                // 会員番号表示タイトル
                String memberNumberText = getResources().getString(R.string.registration_card_tag);
                TextView memberNumberTitle = new TextView(getContext());
                memberNumberTitle.setTypeface(null, Typeface.BOLD);
                memberNumberTitle.setTextColor(Color.rgb(63, 63, 63));
                memberNumberTitle.setTextSize(14);
                memberNumberTitle.setText(memberNumberText);

                int margin0Top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                int margin0Left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                int margin0Right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

                LinearLayout.LayoutParams memberNumberTitleParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                memberNumberTitleParams1.topMargin = margin0Top;
                memberNumberTitleParams1.leftMargin = margin0Left;
                memberNumberTitleParams1.rightMargin = margin0Right;

                memberNumberTitle.setLayoutParams(memberNumberTitleParams1);
                attrContainer.addView(memberNumberTitle);

                // 文字間隔 0.02
                float explainLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
                // 行間の指定 1.1倍
                float explainLineSpacingMult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);

                String memberNumberExplain = getResources().getString(R.string.registration_card_explain);

                // テキスト
                TextView memberNumberExplainView = new TextView(getContext());
                    memberNumberExplainView.setTypeface(null, Typeface.BOLD);
                // 文字間隔を0.02に設定
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    memberNumberExplainView.setLetterSpacing(explainLineHeight);
                }
                memberNumberExplainView.setLineSpacing(0, explainLineSpacingMult);
                // 文字色を設定
                memberNumberExplainView.setTextColor(Color.rgb(95, 95, 95));
                // 会員番号エリア説明フォントサイズ 12
                memberNumberExplainView.setTextSize(12);
                memberNumberExplainView.setText(memberNumberExplain);

                int margin2Bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

                LinearLayout.LayoutParams memberNumberTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                memberNumberTitleParams.topMargin = margin0Top;
                memberNumberTitleParams.leftMargin = margin0Left;
                memberNumberTitleParams.rightMargin = margin0Right;
                memberNumberTitleParams.bottomMargin = margin2Bottom;

                memberNumberExplainView.setLayoutParams(memberNumberTitleParams);
                attrContainer.addView(memberNumberExplainView);


                // 会員番号入力項目を作成
                memberNumberBox1 = createInputBox(memberNumberText, memberNumberHint1, activity.userInfo.getMembershipNumber(), false);
                attrContainer.addView(memberNumberBox1);
            }
        }

        // 共通説明文

            // 文字間隔 0.02
            float explainLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
            // 行間の指定 1.1倍
            float explainLineSpacingMult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);

            // This explanation is added in every layout. When isDefaultLayout is off it is the
            // first view in the attribute section, because no number boxes are built.
            String memberNumberExplain = getResources().getString(R.string.registration_register_explain);

            // テキスト
            TextView memberNumberExplainView = new TextView(getContext());
            memberNumberExplainView.setTypeface(null, Typeface.BOLD);
            // 文字間隔を0.02に設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                memberNumberExplainView.setLetterSpacing(explainLineHeight);
            }
            memberNumberExplainView.setLineSpacing(0, explainLineSpacingMult);
            // 文字色を設定
            memberNumberExplainView.setTextColor(Color.rgb(95, 95, 95));
            // 説明フォントサイズ 12
            memberNumberExplainView.setTextSize(12);
            memberNumberExplainView.setText(memberNumberExplain);

            int margin0Top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            int margin0Left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int margin0Right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int margin0Bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);

            LinearLayout.LayoutParams memberNumberTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            memberNumberTitleParams.topMargin = margin0Top;
            memberNumberTitleParams.leftMargin = margin0Left;
            memberNumberTitleParams.rightMargin = margin0Right;
            memberNumberTitleParams.bottomMargin = margin0Bottom;
            memberNumberExplainView.setLayoutParams(memberNumberTitleParams);
            attrContainer.addView(memberNumberExplainView);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 性別入力
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        // リスト初期化
        String genderTitle = getResources().getString(R.string.dialog_attribute_title);

        // The gender choices come from a string array resource. This spinner and every later one
        // in this method get the same dialog title string.
        String[] array = getResources().getStringArray(R.array.array_gender_attr);
        ArrayList<String> genderList = new ArrayList<String>();
        for (String a : array)
        {
            genderList.add(a);
        }

        String genderTagText = getResources().getString(R.string.registration_gender_tag);

        genderBox = new RegistrationBox(getActivity());
        genderBox.addBox(genderTagText, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        genderBox.addSpinner(genderTitle, genderList);

        attrContainer.addView(genderBox);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 年齢(または職業)入力
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);
        ArrayList<String> ageList = new ArrayList<>();

        // The job list replaces the age list only when activity.changed is set and the stored
        // language for appId is "ja". buildQueryString and saveInputs repeat the same test, so the
        // three places must change together. The language value must not be null, since equals is
        // called on it.
        if (activity.changed && language.equals("ja")) {
            // 仕事内容の選択肢 (日本語時のみ)
            String[] workArray = getResources().getStringArray(R.array.array_work);
            for (String a : workArray)
            {
                ageList.add(a);
            }
        }
        else {
            String[] ageArray = getResources().getStringArray(R.array.array_age_attr);
            for (String a : ageArray)
            {
                ageList.add(a);
            }
        }

        String ageTitleText = getResources().getString(R.string.registration_age_tag);

        ageBox = new RegistrationBox(getActivity());
        ageBox.addBox(ageTitleText, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        ageBox.addSpinner(genderTitle, ageList);

        attrContainer.addView(ageBox);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // プロパティ入力
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        // 任意属性入力項目1
        String propertyTitle1 = RootActivityImpl.appConfig.getUsersPropertyParam1Name();

        propertyBox1 = new RegistrationBox(getActivity());
        propertyBox1.addBox(propertyTitle1, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        // A null value list from appConfig becomes an empty list, so addSpinner always receives a
        // list; the title is used as appConfig returns it.
        ArrayList<String> propertyList1 = (RootActivityImpl.appConfig.getUsersPropertyParam1Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam1Values() : new ArrayList<String>();
        propertyBox1.addSpinner(genderTitle, propertyList1);

        attrContainer.addView(propertyBox1);

        // 任意属性入力項目2
        String propertyTitle2 = RootActivityImpl.appConfig.getUsersPropertyParam2Name();

        propertyBox2 = new RegistrationBox(getActivity());
        propertyBox2.addBox(propertyTitle2, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
        ArrayList<String> propertyList2 = (RootActivityImpl.appConfig.getUsersPropertyParam2Values() != null) ? RootActivityImpl.appConfig.getUsersPropertyParam2Values() : new ArrayList<String>();
        propertyBox2.addSpinner(genderTitle, propertyList2);

        attrContainer.addView(propertyBox2);

        // お気に入り店舗設定
        if (RootActivityImpl.appConfig.isFavoriteShopFlag()) {
                // Category mode shows a title image, a change button, a divider and a read-only
                // table of shops already saved as favorites. Otherwise a FavoriteFrame with
                // selectable shops reports each toggle to favoriteChangeListener.
                if (RootActivityImpl.appConfig.isFavoriteShopCategoryFlag()){
                ImageView title = new ImageView(getActivity());

                Bitmap titleSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
                Bitmap titleBitmap;

                // 画面拡大率に合わせて画像サイズを拡大
                if (activity.getEndX() != 1)
                    titleBitmap = AppUtils.scaleBitmap(titleSrc, titleSrc.getWidth() * activity.getEndX(), titleSrc.getHeight() * activity.getEndX());
                else
                    titleBitmap = titleSrc;
                title.setImageBitmap(titleBitmap);

                int favMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                int favMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

                FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLayout.gravity = Gravity.TOP | Gravity.LEFT;
                titleLayout.topMargin = favMarginTop;
                titleLayout.bottomMargin = favMarginBottom;

                // サイズ変更
                title.setLayoutParams(titleLayout);
                attrContainer.addView(title);
                ////////////////////////////////////////////////////////////////////////////////////////////////////////
                // 変更ボタン
                ///////////////////////////////////////////////////////////////////////////////////////////////////////

                ImageView title2 = new ImageView(getActivity());
                // The change button's scaled height is also stored in favoriteRowHeight, so every
                // FavoriteRow name cell is exactly as tall as this button. The table is built
                // further down, after this height is known.
                Bitmap btnSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
                Bitmap btnBitmap;

                // 画面拡大率に合わせて画像サイズを拡大
                if (activity.getEndX() != 1)
                    btnBitmap = AppUtils.scaleBitmap(btnSrc, btnSrc.getWidth() * activity.getEndX(), btnSrc.getHeight() * activity.getEndX());
                else
                    btnBitmap = btnSrc;

                // お気に入り行の高さ
                favoriteRowHeight = btnBitmap.getHeight();

                title2.setImageBitmap(btnBitmap);

                // サイズ変更
                FrameLayout.LayoutParams titleLayout2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLayout2.gravity = Gravity.TOP | Gravity.LEFT;

                title2.setLayoutParams(titleLayout2);
                attrContainer.addView(title2);
                ////////////////////////////////////////////////////////////////////////////////////////////////////////
                // 区切り線
                ///////////////////////////////////////////////////////////////////////////////////////////////////////

                Bitmap sirenSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png").getAbsolutePath());
                Bitmap sirenBitmap;

                // The divider is stretched to getDensity() wide with its height scaled, then drawn
                // FIT_XY in a view 3 times getEndX pixels tall, truncated; getEndX 1.5 gives 4.
                if (activity.getEndX() != 1)
                    sirenBitmap = AppUtils.scaleBitmap(sirenSrc, activity.getDensity(), (sirenSrc.getHeight() * activity.getEndX()));
                else
                    sirenBitmap = sirenSrc;

                ImageView siren = new ImageView(getActivity());
                siren.setImageBitmap(sirenBitmap);
                // サイズ変更
                siren.setScaleType(ImageView.ScaleType.FIT_XY);

                // 線の高さは拡大率の3倍
                FrameLayout.LayoutParams sirenLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(3 * activity.getEndX()));
                sirenLayout.gravity = Gravity.TOP | Gravity.LEFT;

                siren.setLayoutParams(sirenLayout);
                attrContainer.addView(siren);


                //変更ボタンクリックで店舗選択画面へ移動
                title2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("memberToShop", true);
                        activity.onLog(tag, "move_category", bundle);
                    }
                });
                // Favorites are reloaded from preferences right before the table is built, so the
                // rows show the saved list and not any ids held in memory before.
                loadFavorites();
                //登録済みお気に入りデータを適用したテーブルへの描画
                ArrayList<ShopInfo> shopLists = activity.appsCouponResponse.getShops();
                favoriteTable = new TableLayout(getActivity());
                // The loop index i, not the shop id, is passed to buildRow, which looks the shop
                // up again by that index, so rows follow the order of getShops() and not the saved
                // id order.
                for(int i = 0; i < shopLists.size(); i++) {
                    if (favoriteIds != null && favoriteIds.contains(shopLists.get(i).getId())) {
                        FavoriteRow row = new FavoriteRow(getActivity());
                        favoriteTable.addView(row.buildRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                FrameLayout.LayoutParams favoLayout =new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                favoLayout.gravity = Gravity.TOP;
                favoriteTable.setLayoutParams(favoLayout);
                attrContainer.addView(favoriteTable);
            } else {
                // お気に入り登録フレーム
                FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
                favoriteFrame.buildView(activity, true);
                LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight);
                // お気に入り選択変化時のリスナー
                favoriteFrame.setOnFavoriteChangeFrameCallbackListener(favoriteChangeListener);

                // The frame height is contentHeight plus 70 pixels for widths 1440 to 1600, 50 for
                // exactly 1080 and 100 for any other width; contentHeight 900 on a 1080-wide
                // screen gives 950. The params built first are always replaced by one of these
                // branches.
                if (displayMetrics.widthPixels >= 1440 && displayMetrics.widthPixels <= 1600) {
                    favoriteParams = new LinearLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 70);
                } else if (displayMetrics.widthPixels == 1080) {
                    favoriteParams = new LinearLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 50);
                } else {
                    favoriteParams = new LinearLayout.LayoutParams((int) activity.getDensity(), favoriteFrame.contentHeight + 100);
                }
                favoriteFrame.setLayoutParams(favoriteParams);

                attrContainer.addView(favoriteFrame);
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // 登録ボタン
        ///////////////////////////////////////////////////////////////////////////////////////////////////

        attrNextButton = new ImageButton(getActivity());
        attrNextButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // tag設定
        attrNextButton.setTag("AttrRegist");

        Bitmap btn2Src;
        // btn_next is shown when skipAllowed is set and btn_start otherwise; the "AttrRegist" tag
        // set above marks the button whichever image it carries.
        if (skipAllowed) {
            btn2Src = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_next.png").getAbsolutePath());
        } else {
            btn2Src = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_start.png").getAbsolutePath());
        }

        Bitmap btn2Bitmap;

        // 画面拡大率に合わせて画像サイズを拡大
        if (activity.getEndX() != 1)
            btn2Bitmap = AppUtils.scaleBitmap(btn2Src, btn2Src.getWidth() * activity.getEndX(), btn2Src.getHeight() * activity.getEndX());
        else
            btn2Bitmap = btn2Src;

        attrNextButton.setImageBitmap(btn2Bitmap);
        attrNextButton.setBackground(null);

        // 余白を定義
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int margin1 = 0;
        int margin3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        // レイアウトの位置設定
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
        titleLayout.topMargin = margin;
        titleLayout.leftMargin = margin1;
        titleLayout.bottomMargin = margin3;

        // 左下へボタンを配置
        attrNextButton.setLayoutParams(titleLayout);

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // ボタンイベント設定

        attrNextButton.setOnClickListener(registClickListener);

        attrContainer.addView(attrNextButton);

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // スキップボタン
        if (skipAllowed && !futurePayRegistered) {
            // スキップボタン
            RelativeLayout attrLayout = (RelativeLayout) rootView.findViewById(R.id.attrView);

            Bitmap skipSrc = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png").getAbsolutePath());
            Bitmap skipBitmap;
            if (activity.getEndX() != 1)
                skipBitmap = AppUtils.scaleBitmap(skipSrc, skipSrc.getWidth() * activity.getEndX(), skipSrc.getHeight() * activity.getEndX());
            else
                skipBitmap = skipSrc;

            // スキップボタン作成
            ImageButton skipRegistButton = new ImageButton(getActivity());
            skipRegistButton.setBackground(null);
            skipRegistButton.setImageBitmap(skipBitmap);

            RelativeLayout.LayoutParams skipBtnParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, skipBitmap.getHeight());
            // This skip button sits below attrContainer and is pinned to the bottom of attrView.
            // It is held only in a local variable, so showFuturePayMode's skipButton handling
            // applies to the user section's button alone.
            skipBtnParams.addRule(RelativeLayout.BELOW, attrContainer.getId());
            // 親ビューの一番下に設置
            skipBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            skipRegistButton.setLayoutParams(skipBtnParams);
            skipRegistButton.setOnClickListener(registClickListener);

            attrLayout.addView(skipRegistButton);
        }
    }

    /**
     * ユーザー名などのチェック.
     *
     * @return true: OK false: NG
     */
    private boolean isUserInputValid()
    {
        // 名前 チェック
        if (nameBox != null && !hasText(nameBox.getEditBox()))
        {
            // The name fails only when nameBox exists and is empty. The birthday test that follows
            // passes when birthBox is missing or getSendDate() is null, and fails only when it
            // returns an empty string.
            return false;
        }

        // 生年月日 チェック
        return birthBox == null || birthBox.getSendDate() == null || birthBox.getSendDate().length() > 0;
    }

    /***************************************************************************
     * 会員登録部分
     ***************************************************************************/

    /**
     * 属性情報の入力チェック.
     *
     * @return チェックOKの場合true, NGの場合false
     */
    private boolean isAttrInputValid()
    {
        // 会員番号
        if (activity.isDefaultLayout)
        {
            // The first number box is used without a null check, so when isDefaultLayout is set
            // this must run only after buildAttrSection has created it.
            if (hasText(memberNumberBox1.getEditBox()) == false)
            {
                return false;
            }

            // The connected layout requires all four boxes, and the first empty one ends the check
            // with false.
            if (activity.connected) {
                if (hasText(memberNumberBox2.getEditBox()) == false)
                {
                    return false;
                }
                if (hasText(memberNumberBox3.getEditBox()) == false)
                {
                    return false;
                }
                if (hasText(memberNumberBox4.getEditBox()) == false)
                {
                    return false;
                }
            }
        }

        // 性別 チェック
        if (genderBox != null && hasText(genderBox.getTextBox()) == false)
        {
            // Gender, age and both property boxes are required whenever they exist, which is once
            // the attribute section has been built; before that they are null and skipped.
            return false;
        }

        // 年齢 チェック
        if (ageBox != null && hasText(ageBox.getTextBox()) == false)
        {
            return false;
        }


        // 任意属性1 チェック
        if (propertyBox1 != null && hasText(propertyBox1.getTextBox()) == false)
        {
            return false;
        }

        // 任意属性2 チェック
        if (propertyBox2 != null && hasText(propertyBox2.getTextBox()) == false)
        {
            return false;
        }

        return true;
    }

    /**
     * 登録ボタンのクリック処理.
     */
    View.OnClickListener registClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ImageButton button = (ImageButton) view;

            // Validation runs before the button is disabled, so a failed check posts ATTR_ALERT
            // and returns with the button still clickable. Attribute fields are checked only when
            // useSlideTransition is on, and favorites only when favoriteRequired is on.
            if (validationEnabled) {
                // ユーザー入力チェック
                if (isUserInputValid() == false) {
                    // ユーザー入力に不備があることを通知
                    sendMessageWithData(tag, "ATTR_ALERT", null);
                    return;
                }
                // 属性情報入力チェック
                if (useSlideTransition && isAttrInputValid() == false) {
                    // 属性情報入力に不備があることを通知
                    sendMessageWithData(tag, "ATTR_ALERT", null);
                    return;
                }
                // お気に入り情報チェック
                if (favoriteRequired) {
                    if (hasFavorites() == false) {
                        // お気に入りが登録されていないことを通知
                        sendMessageWithData(tag, "ATTR_ALERT", null);
                        return;
                    }
                }
            }
            // The tapped button is disabled before the busy test. Within this class busy is
            // cleared only on the offline path below and in showFuturePayMode, so after a
            // successful send further taps are ignored until one of those runs.
            button.setClickable(false);
            if (busy)
                return;
            busy = true;

            if (AppUtils.isNetworkConnected(getContext())) {

                // Only the message name and ATTR_REGIST set to false are sent. The entered values
                // stay in the boxes and are read through the public buildQueryString and
                // saveInputs.
                Bundle bundleData = new Bundle();
                bundleData.putBoolean("ATTR_REGIST", false);
                sendMessageWithData(tag, "member_regist", bundleData);
            } else {
                String title = getContext().getResources().getString(R.string.dialog_error_title);
                String message = getContext().getResources().getString(R.string.communication_can_not_performed);
                String buttonText = getContext().getResources().getString(R.string.dialog_button_close);
                // With no network, busy and the button are restored before the alert, so the user
                // can tap again once connected.
                busy = false;
                button.setClickable(true);
                activity.showAlertDialog(title, message, buttonText);
            }

        }
    };

    // アプリ起動中のユーザ情報登録用
    View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton button = (ImageButton) view;
            // Unlike registClickListener, this disables the button before validating, so a failure
            // has to re-enable userNextButton, the only view given this listener in this class.
            button.setClickable(false);
            if (isUserInputValid() == false) {
                // ユーザー入力に不備があることを通知
                sendMessageWithData(tag, "ATTR_ALERT", null);

                userNextButton.setClickable(true);
                return;
            }

            if (busy)
                return;
            busy = true;

            // Sends member_user with no data. busy stays set afterwards, so repeat taps return at
            // the busy check.
            sendMessageWithData(tag, "member_user", null);
        }
    };

    /**
     * お気に入りチェックイベント設定
     */
    FavoriteFrame.FavoriteChangeListener favoriteChangeListener = new FavoriteFrame.FavoriteChangeListener()
    {
        @Override
        public void onFavoriteChanged(Bundle bundle)
        {

            // The frame reports each toggle in a Bundle under FAVORITE_REGIST and FAVORITE_ID.
            // Checking adds an id once and unchecking removes it if present. For example, from [3,
            // 7], checking 7 changes nothing, checking 9 gives [3, 7, 9], and then unchecking 3
            // gives [7, 9].
            boolean isChecked = bundle.getBoolean("FAVORITE_REGIST");
            int id = bundle.getInt("FAVORITE_ID");

            if (isChecked)
            {
                // チェックを入れた項目に対応する店舗IDをfavoriteIdsに保管(登録済みの場合は何もしない)
                if (favoriteIds.size() > 0 && favoriteIds.contains(id)) {
                    return;
                } else {
                    favoriteIds.add(id);
                }
            }
            else if (favoriteIds.contains(id))
            {
                // チェックを外した店舗IDを削除
                int position = favoriteIds.indexOf(id);
                // Removal goes through the index from indexOf, because remove(int) on an
                // ArrayList<Integer> would take the id as a position.
                favoriteIds.remove(position);
            }
        }
    };

    /**
     * お気に入り設定用テーブルの行.
     */
    public class FavoriteRow extends TableRow {
        /**
         * Holds the divider bitmap from the last buildRow call; each call decodes the line image
         * file again.
         */
        Bitmap divider;
        public FavoriteRow(Context context){
            super(context);
        }
        /**
         * 指定位置の店舗名と区切り線を持つ行を生成する.
         */
        public TableRow buildRow(int id) {
            // Padding scales by getEndY times getEndX. With 1.5 and 1.2 the factor is 1.8, giving
            // 18 pixels top and bottom, 27 on the right and a 5-pixel divider; the left padding is
            // 4.5 percent of getDensity(), so 1080 gives 48.
            float scaleFactor = activity.getEndY() * activity.getEndX();

            FrameLayout framListRow = new FrameLayout((getActivity()));
            TextView favoritName= new TextView(getActivity());

            // The name cell is getDensity() wide and favoriteRowHeight tall, single-line and
            // ellipsized at the end, so a long shop name is cut short instead of wrapping.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (activity.getDensity()), favoriteRowHeight);
            favoritName.setEllipsize(TextUtils.TruncateAt.END);
            favoritName.setLayoutParams(layoutParams);
            favoritName.setSingleLine();
            favoritName.setBackgroundColor(Color.parseColor("#FFFFFF"));
            favoritName.setGravity(Gravity.CENTER_VERTICAL);
            int paddingX = (int) (activity.getDensity() * 0.045);
            int paddingY = (int) (10 * scaleFactor);
            int paddingRight = (int) (15 * scaleFactor);
            favoritName.setPadding(paddingX, paddingY, paddingRight, paddingY);
            favoritName.setTextColor(Color.rgb(187, 187, 187));
            favoritName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // id is a position in getShops(), as passed by the loops in buildAttrSection and
            // refreshFavorites, not a shop id.
            favoritName.setText(activity.appsCouponResponse.getShops().get(id).getName());
            framListRow.addView(favoritName);

            // 区切り線
            divider = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "common/common_line.png").getAbsolutePath());

            if (activity.getEndX() != 1) {
                Bitmap sirenSrc = divider;
                divider = AppUtils.scaleBitmap(sirenSrc, activity.getDensity(), (sirenSrc.getHeight() * activity.getEndX()));
            }

            ImageView draw = new ImageView(getActivity());
            draw.setImageBitmap(divider);

            draw.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams drawLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(3 * scaleFactor));
            drawLayout.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider's top margin equals favoriteRowHeight, which puts it just under the name
            // cell inside the same FrameLayout.
            drawLayout.topMargin = favoriteRowHeight;

            draw.setLayoutParams(drawLayout);

            framListRow.addView(draw);
            addView(framListRow);
            // The row returns itself with the frame as its child; a second buildRow call on the
            // same row would add a second frame, so each loop creates a new FavoriteRow.
            return this;
        }
    }

    /**
     * FuturePay登録済み時の表示に切り替える(属性画面を隠してユーザー情報画面のみ表示).
     */
    private void showFuturePayMode() {
        // Resets busy so a member submission can start, then swaps the explanation text, hides the
        // policy links and the attribute section, shows the user layout and points the next button
        // at memberClickListener. Each view is null-checked, so calling this before the user
        // section exists changes only busy and attrLayout.
        busy = false;

        if (userExplainView != null) {
            String explainText = getResources().getString(R.string.future_pay_regist_force_explain);
            userExplainView.setText(explainText);
        }
        if (privacyLinkView != null) {
            privacyLinkView.setVisibility(View.GONE);
        }
        if (attrLayout != null) {
            attrLayout.setVisibility(View.GONE);
        }
        if (userNextButton != null) {
            // The user layout is made visible again because the slide transition may have left it
            // INVISIBLE.
            userLayout.setVisibility(View.VISIBLE);
            userNextButton.setClickable(true);
            userNextButton.setOnClickListener(memberClickListener);
        }
        if (skipButton != null) {
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 会員側Webサーバと通信用のクエリパラメータを作成.
     *
     * @return 生成したクエリパラメータ
     */
    public String buildQueryString()
    {
        // Builds "&key=value" pairs with no leading separator and appends only non-empty values.
        // Each value goes through CtcManager.encodeQueryValue except the birthday, which is added
        // exactly as getSendDate() returns it. With only a name N and gender G filled, the result
        // is "&name=N&gender=G", with N and G encoded.
        String params = "";

        if (nameBox != null)
        {
            // 名前
            String name = AppUtils.readText(nameBox.getEditBox());
            if (name != null && !name.equals("")) {
                params = "&name=" + CtcManager.encodeQueryValue(name);
            }
        }

        if (birthBox != null) {
            // 生年月日
            String birthday = birthBox.getSendDate();
            if (birthday != null && !birthday.equals("")) {
                params += "&birthday=" + birthday;
            }
        }

        if (activity.isDefaultLayout)
        {
            // 会員番号(コネクテッドの場合4枠、それ以外は単一のカードナンバー)
            if (activity.connected) {
                // The connected layout always emits membership_number with the four values joined
                // by three commas, even if some are empty or their boxes are missing. Boxes A, B,
                // empty and D give "&membership_number=A,B,,D", with each part encoded.
                params += "&membership_number=";
                if (memberNumberBox1 != null) {
                    String memberNumber1 = AppUtils.readText(memberNumberBox1.getEditBox());
                    params += CtcManager.encodeQueryValue(memberNumber1);
                }
                params += ",";
                if (memberNumberBox2 != null) {
                    String memberNumber2 = AppUtils.readText(memberNumberBox2.getEditBox());
                    params += CtcManager.encodeQueryValue(memberNumber2);
                }
                params += ",";
                if (memberNumberBox3 != null) {
                    String memberNumber3 = AppUtils.readText(memberNumberBox3.getEditBox());
                    params += CtcManager.encodeQueryValue(memberNumber3);
                }
                params += ",";
                if (memberNumberBox4 != null) {
                    String memberNumber4 = AppUtils.readText(memberNumberBox4.getEditBox());
                    params += CtcManager.encodeQueryValue(memberNumber4);
                }
            } else if (memberNumberBox1 != null) {
                String cardNumber = AppUtils.readText(memberNumberBox1.getEditBox());
                if (cardNumber != null && !cardNumber.equals("")) {
                    // When appId equals "255" the single number is sent under card_number; for any
                    // other appId it goes under membership_number.
                    if (activity.appId.equals("255")) {
                        params += "&card_number=" + CtcManager.encodeQueryValue(cardNumber);
                    } else {
                        params += "&membership_number=" + CtcManager.encodeQueryValue(cardNumber);
                    }
                }
            }
        }

        if (genderBox != null) {
            // 性別
            String gender = AppUtils.readText(genderBox.getTextBox());
            if (gender != null && !gender.equals("")) {
                params += "&gender=" + CtcManager.encodeQueryValue(gender);
            }
        }
        if (ageBox != null) {
            String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);

            // 年齢(または職業)
            String age = AppUtils.readText(ageBox.getTextBox());
            // The same changed-and-"ja" test as in buildAttrSection picks the key, so a job choice
            // is sent as jobs and an age choice as age.
            if (activity.changed && language.equals("ja")) {
                if (age != null && !age.equals("")) {
                    params += "&jobs=" + CtcManager.encodeQueryValue(age);
                }
            }
            else {
                if (age != null && !age.equals("")) {
                    params += "&age=" + CtcManager.encodeQueryValue(age);
                }
            }
        }
        if (propertyBox1 != null) {
            // 任意属性 1
            String property1 = AppUtils.readText(propertyBox1.getTextBox());
            if (property1 != null && !property1.equals("")) {
                params += "&property_param1=" + CtcManager.encodeQueryValue(property1);
            }
        }
        if (propertyBox2 != null) {
            // 任意属性 2
            String property2 = AppUtils.readText(propertyBox2.getTextBox());
            if (property2 != null && !property2.equals("")) {
                params += "&property_param2=" + CtcManager.encodeQueryValue(property2);
            }
        }

        return params;
    }


    /**
     * リンクタップ時にWeb画面へ遷移.
     */
    @Override
    public void onUrlClick(TextView view, Uri uri) {
        // The tapped link's URI and REGIST set to "1" go through callback.onLog as "move_web", so
        // the host can open the page and tell it came from registration.
        Bundle bundles = new Bundle();
        bundles.putString("MOVE_URL", uri.toString());
        // 登録画面からの表示であることを示す
        bundles.putString("REGIST", "1");
        callback.onLog(tag, "move_web", bundles);
    }

    /***************************************************************************
     * 内部クラス連携用処理
     ***************************************************************************/

    /**
     * ユーザー入力データの保存.
     */
    public void saveInputs()
    {
        // Copies only non-empty values into activity.userInfo, so clearing a box never erases a
        // stored value. Membership numbers are not copied here, and the age box is saved with
        // setAge whether it held a job or an age.
        if (nameBox != null) {
            String name = AppUtils.readText(nameBox.getEditBox());
            if (name != null && !name.equals(""))
            {
                activity.userInfo.setUserName(name);
            }
        }

        if (birthBox != null) {
            String birth = birthBox.getSendDate();
            if (birth != null && !birth.equals(""))
            {
                activity.userInfo.setBirthday(birth);
            }
        }

        if (genderBox != null) {
            String gender = AppUtils.readText(genderBox.getTextBox());
            if (gender != null && !gender.equals(""))
            {
                activity.userInfo.setGender(gender);
            }
        }

        if (ageBox != null) {
            String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);
            String age = AppUtils.readText(ageBox.getTextBox());
            if (activity.changed && language.equals("ja")) {
                if (age != null && !age.equals("")) {
                    activity.userInfo.setAge(age);
                }
            }
            else if (age != null && !age.equals("")) {
                activity.userInfo.setAge(age);
            }
        }

        if (propertyBox1 != null) {
            String property1 = AppUtils.readText(propertyBox1.getTextBox());
            if (property1 != null && !property1.equals(""))
            {
                activity.userInfo.setPropertyParam1(property1);
            }
        }

        if (propertyBox2 != null) {
            String property2 = AppUtils.readText(propertyBox2.getTextBox());
            if (property2 != null && !property2.equals(""))
            {
                activity.userInfo.setPropertyParam2(property2);
            }
        }
    }

    /**
     * お気に入り登録リスト取得メソッド.
     * データがない場合はnullを返す
     */
    public ArrayList<Integer> getFavoriteIds() {
        // Returns the field itself, not a copy, and reports an empty selection as null rather than
        // as an empty list; callers must check for null.
        if (favoriteIds.size() != 0) {
            return favoriteIds;
        } else {
            return null;
        }
    }


    /***************************************************************************
     * Fragmentのライフサイクル
     ***************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This tag names the sender in every sendMessageWithData and onLog call the fragment
        // makes.
        tag = "RegistrationFragment";

        activity = (RootActivityImpl) this.getActivity();
        // activity and displayMetrics are captured once here and used by every build method. The
        // flags below are also read only once: useSlideTransition follows isUsersPropertyOn, the
        // same setting that picks the next button image, and favoriteRequired follows the flag
        // that enables the favorites area.
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // 設定取得
        // 登録時の入力チェック有無
        validationEnabled = RootActivityImpl.appConfig.isUsersPropertyRequire();
        // ユーザ情報入力ページのアニメーション切替
        useSlideTransition = RootActivityImpl.appConfig.isUsersPropertyOn();
        // お気に入りを必須とするケースの判定
        favoriteRequired = RootActivityImpl.appConfig.isFavoriteShopFlag();
        // スキップの可否
        skipAllowed = RootActivityImpl.appConfig.isOrixFuturePayOn();
    }

    /**
     * フラグメントの可視のUIを作成して返します.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // A null container means there is nothing to attach to, so no layout is built.
        if (container == null)
            return null;

        if (rootView != null)
        {
            // A view kept from an earlier onCreateView is detached from its old parent and
            // returned, so built sections and entered values survive view recreation without
            // another build.
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
            return rootView;
        }

        // With a saved state and no kept view nothing is inflated, and the method returns null.
        if (savedInstanceState == null)
        {
            // inflaterから ユーザー情報入力(`fragment_registration`)を構築
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);

            // 背景色を変更
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));

            userLayout = (RelativeLayout) rootView.findViewById(R.id.userView);
            attrLayout = (RelativeLayout) rootView.findViewById(R.id.attrView);

            // ユーザー情報部分のコンテナレイアウトを取得
            userContainer = (LinearLayout) rootView.findViewById(R.id.registrationUserView);

            // 属性情報部分のコンテナレイアウトを取得
            attrContainer = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);

                // The thread only posts to the main looper, so the user section is built on the UI
                // thread once the current lifecycle callbacks have returned; until then both
                // containers are empty.
                Thread thread = new Thread(this);
                thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the activity-wide callQueueDone flag when this fragment is destroyed.
        RootActivityImpl.callQueueDone = false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // FuturePay登録済み状態の取得
        String appKey = AppConfig.getInstance().getPrefKey()+ "_" + activity.appId;
        SharedPreferences pref = getActivity().getSharedPreferences(appKey, Context.MODE_PRIVATE);
        futurePayRegistered = pref.getBoolean("FuturePayRegist_" + activity.appId, false);

        if (activity != null)
        {
            // The activity's background flag, pending state and callAttempts counter are reset on
            // every resume.
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;
            // ナビゲーションのアイコン設定
            if (activity.navigationFragment != null)
            {
                // The navigation icons and click handlers get one pair of codes when the
                // registered flag is set and another otherwise; the codes go straight to
                // navigationFragment.
                if (futurePayRegistered) {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                } else {
                    activity.navigationFragment.setLeftIcon(3);
                    activity.navigationFragment.setLeftClickListener(3);
                    activity.navigationFragment.setRightIcon(4);
                    activity.navigationFragment.setRightClickListener(4);
                }
            }

            if (activity.footerFragment != null)
            {
                // The footer is hidden whenever a footer fragment exists, so registration fills
                // the screen.
                activity.setFooterVisible(false);
            }

            // FuturePay登録済みの場合は属性選択ページを表示させない
            if (futurePayRegistered) {
                // When the flag is set the screen drops to the user section only; buildUserSection
                // also reads this flag if it runs later.
                showFuturePayMode();
            }

        }

            // Favorites reload on every resume and replace the in-memory ids with the saved list;
            // refreshFavorites then redraws the table if category mode built one, and returns at
            // once otherwise.
            loadFavorites();
            refreshFavorites();

    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    /***************************************************************************
     * お気に入り選択状態
     ***************************************************************************/
    /**
     * 保存済みのお気に入り店舗IDを読み込む
     */
    private void loadFavorites() {
        // A non-empty list is cleared and then replaced by a new object, so any list handed out
        // earlier by getFavoriteIds is left empty. A null or empty saved string leaves favoriteIds
        // empty.
        if (favoriteIds != null && favoriteIds.size() > 0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList<>();
        }

        String rawShopId = AppPreferences.getInstance(activity.getApplicationContext()).getShopId(activity.appId);
        if (rawShopId ==null || rawShopId.equals("")){
            return;
        }
        //カンマ区切りのお気に入り店舗IDをリストに格納
        List<String> items = new ArrayList<>(Arrays.asList(rawShopId.split(",")));
        if (rawShopId != null && !rawShopId.equals("")) {
            for (int i = 0; i < items.size(); i++) {
                // Each comma-separated piece must be a plain integer: "12,5,40" gives [12, 5, 40],
                // while an empty piece as in "12,,5" or a piece with spaces makes parseInt throw
                // NumberFormatException out to the caller.
                int favoritId = Integer.parseInt(items.get(i));
                favoriteIds.add(favoritId);
            }
        }
    }

    /**
     * チェックの状況に合わせてリスト更新
     */
    private void refreshFavorites() {
        // Nothing is drawn before category mode has built favoriteTable.
        if (favoriteTable == null) {
            return;
        }
        //既存の行をクリア
        for(int p = 0, len = favoriteTable.getChildCount(); p < len; p++) {
            // Each row's children are removed before the table drops its rows. The rows are then
            // rebuilt from favoriteIds in getShops() order, the same way buildAttrSection draws
            // them.
            View view = favoriteTable.getChildAt(p);
            if (view instanceof TableRow) {
                ((ViewGroup) view).removeAllViews();
            }
        }
        favoriteTable.removeAllViews();
        //店舗エントリの復元
        ArrayList<ShopInfo> shopLists = activity.appsCouponResponse.getShops();
        for(int i = 0; i < shopLists.size(); i++) {
            if (favoriteIds != null && favoriteIds.contains(shopLists.get(i).getId())) {
                FavoriteRow row = new FavoriteRow(getActivity());
                favoriteTable.addView(row.buildRow(i), createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * お気に入り選択状態の有無を戻り値として返す
     */
    private boolean hasFavorites() {
        // The registration click handler uses this when favoriteRequired is set; a null or empty
        // list counts as no favorites.
        return !(favoriteIds == null || favoriteIds.size() == 0);
    }

    /**
     *  メインスレッドで画面を構築する
     * */
    @Override
    public void run() {
        try {
            // Runs on the thread started by onCreateView and only posts the build to the main
            // looper, where views must be created. The catch covers only the posting; exceptions
            // from the posted build are not caught here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initUserSection();
                    // After the user section is built, the loading indicator is hidden, and the
                    // header is shown when a navigation fragment exists.
                    activity.showLoading(false);
                    if (activity != null && activity.navigationFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }

    }
}
