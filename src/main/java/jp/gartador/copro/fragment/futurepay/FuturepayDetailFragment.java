/*
 * Shows the user's money total, point balance with its expiry, an optional rank name, a tappable
 * card-number barcode and a history button, all filled from an "inquiry_balance" API reply.
 * onCreateView inflates the root once and starts a thread whose run only posts to the main looper,
 * where createApiClient and then requestBalance send the request. responseListener parses the
 * reply into data; on the first good reply it calls setupViews to build every view, and on each
 * good reply it refreshes rank, money and points. Pull-to-refresh calls onRefresh to repeat the
 * request. Every helper reads the shared data object, so none may run before a reply has arrived.
 */
package jp.gartador.copro.fragment.futurepay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.JsonRequestManager;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class FuturepayDetailFragment extends AbstractCommonFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable{
    /**
     * Inflated once and kept across onCreateView calls, and setupViews adds its views into the
     * LinearLayout inside it.
     */
    FrameLayout rootView;
    SwipeRefreshLayout swipeRefresh;

    RootActivityImpl activity;
    FuturepayBalanceDialog confirmDialog;
    FuturepayBarcodeDialog barcodeDialog;
    DisplayMetrics metrics;
    /**
     * Holds the latest parsed reply. It stays null until the first reply; the callback builds the
     * views while pointText is still null.
     */
    JSONObject data;

    // 一意リクエストID
    private int requestId = 60000;

    // 各UI
    ImageButton moneyButton;
    FrameLayout moneyLayout;
    TextView moneyText;
    TextView pointText;
    TextView pointExpiry;
    TextView rankName;
    FrameLayout rankLayout;
    /**
     * Set by setupViews from card_rank_name and read by responseListener to decide whether to call
     * showRankName.
     */
    boolean hasRank = false;
    ImageButton historyButton;

    // リクエスト実行に必要なクライアント
    JsonRequestManager apiClient = null;

    // APIコール結果の取得コールバック
    JsonRequestManager.ResultCallback responseListener = new JsonRequestManager.ResultCallback() {
        @Override
        public void onResult(String result) {
            try {
                // The loading indicator is hidden before parsing, so it goes away even when the
                // reply cannot be parsed.
                activity.showLoading(false);
                if(getActivity() == null){
                    return;
                }

                // 応答文字列前後のTag除去
                result = result.substring(1, result.length()-1);

                // By this point the reply has lost its first and last character, so a
                // five-character reply keeps characters 1 to 3. newView is true only while the
                // views have not been built yet.
                boolean newView = false;
                if(pointText == null){
                    newView = true;
                }

                // JSONObjectへ
                data = new JSONObject(result);
                // Any non-null "error" value shows the server-error alert and leaves the views as
                // they were.
                if(!data.isNull("error")) {
                    // サーバーエラー発生
                    String errorTitle = getActivity().getString(R.string.dialog_server_error_title);
                    String errorText = getActivity().getString(R.string.future_pay_regist_server_error);
                    String errorButtonText = getActivity().getString(R.string.dialog_button_close);
                    activity.showAlertDialog(errorTitle,errorText,errorButtonText);
                }else{
                    // The views are built once, and later replies only rewrite the text and
                    // visibility of views created there.
                    if(newView) {
                        setupViews();
                    }
                    // ランク表示
                    if(hasRank){
                        showRankName();
                    }
                    // 金額、ポイントの更新
                    updateMoney();
                    updatePoint();
                }
            } catch (JSONException e) {
                // 解析に失敗した場合は表示を更新しない
            }finally {
                // Runs whether parsing succeeded or not, so a pull-to-refresh spinner stops in
                // both cases.
                if(swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    };

    /**
     * バーコードの作成
     * @param contents バーコード内容に使う文字列
     * @param format バーコードタイプ
     * @param img_width バーコード横幅
     * @param img_height バーコード縦幅
     * @return バーコードのbitmap
     * @throws WriterException
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if(contents == null) {
            return null;
        }

        // When getCharsetHint finds a character above 0xFF, CHARACTER_SET "UTF-8" is passed to the
        // writer; otherwise hints is null and the writer uses its default.
        Map<EncodeHintType, Object> hints = null;
        String encoding = getCharsetHint(contents);
        if(encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        // An IllegalArgumentException, such as for contents CODE_128 cannot hold, becomes a null
        // bitmap, while WriterException goes to the caller.
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // Result from BarcodeWriter is not 0 or 1 but boolean info.
        int width = result.getWidth();
        int height = result.getHeight();
        // Filled row by row at y * width + x: in a 4-wide matrix, cell (1, 2) goes to index 9,
        // black where the matrix is set and white elsewhere.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * 日本語対応用の文字列処理
     * @param contents バーコード内容に使う文字列
     * @return Latin-1以外の文字を含む場合は"UTF-8"、それ以外はnull
     */
    private static String getCharsetHint(CharSequence contents) {
        // The first UTF-16 unit above 0xFF returns "UTF-8". All-Latin-1 text, such as a numeric
        // card number, and empty text return null.
        for (int i = 0; i < contents.length(); i++) {
            if ((int) contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * 画面に必要な各UIを構築して配置します
     */
    private void setupViews(){
        // Views are added to this LinearLayout in this order: rank, money, points, barcode,
        // history button.
        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.fragment_futurepay_detail);

        // `ユーザーランク名称の表示`
        rankLayout = new FrameLayout(getActivity());
        AppPreferences appPref = AppPreferences.getInstance(activity.getApplicationContext());
        // Each image on this screen is read from a file under AppPreferences.getUrlCommon(). When
        // getEndX() is not 1.0, the image is scaled by that factor in width and height.
        File fileRank = new File(appPref.getUrlCommon() +  "orix/login_rank.png");
        Bitmap bmRankImg = BitmapFactory.decodeFile(fileRank.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmRankImg = AppUtils.scaleBitmap(bmRankImg, (bmRankImg.getWidth()*activity.getEndX()), (bmRankImg.getHeight()*activity.getEndX()));
        }
        ImageView mRankImg = new ImageView(getActivity());
        mRankImg.setBackground(null);
        mRankImg.setImageBitmap(bmRankImg);
        rankLayout.addView(mRankImg);
        rankName = new TextView(getActivity());
        rankName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        rankName.setTextSize(18);
        int rankTextMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        nlp.rightMargin = rankTextMargin;
        rankName.setLayoutParams(nlp);
        // hasRank and the block's visibility follow whether card_rank_name is present. The label
        // text itself is set later by showRankName from the callback.
        if(!data.isNull("card_rank_name")) {
            hasRank = true;
            rankLayout.setVisibility(View.VISIBLE);
        }else{
            hasRank = false;
            rankLayout.setVisibility(View.GONE);
        }
        rankLayout.addView(rankName);

        int rankMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        frlp.topMargin = rankMargin;
        rankLayout.setLayoutParams(frlp);
        rootLayout.addView(rankLayout);

        // `マネー`の表示
        moneyLayout = buildMoneyLayout();
        int moneyMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = moneyMargin;
        moneyLayout.setLayoutParams(mlp);
        // The money block is taken out of the layout (GONE) when basic, bonus and coupon add up to
        // 0, and updateMoney repeats this check on later replies.
        if(getTotalBalance() == 0){
            moneyLayout.setVisibility(View.GONE);
        }else{
            moneyLayout.setVisibility(View.VISIBLE);
        }
        rootLayout.addView(moneyLayout);

        // ポイント情報の作成
        FrameLayout pointLayout = buildPointLayout();
        int pointMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        LinearLayout.LayoutParams pointlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pointlp.topMargin = pointMargin;
        pointLayout.setLayoutParams(pointlp);
        rootLayout.addView(pointLayout);

        // バーコード情報の表示
        FrameLayout barcode = new FrameLayout(getActivity());
        // The white barcode box is getDensity() wide and a quarter of that tall, so a value of
        // 1000 gives 1000 × 250 px.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.25));
        blp.topMargin = pointMargin;
        barcode.setLayoutParams(blp);
        barcode.setBackgroundColor(Color.WHITE);

        String strSrc = RootActivityImpl.userInfo.getFuturePayCardNumber();
        ImageView imageView = new ImageView(getActivity());
        try {
            // Encoded at a fixed 1450 × 250 px, then fitted into an ImageView that is getDensity()
            // wide and 0.15 × getDensity() tall.
            Bitmap bitmap = createBarcodeBitmap(strSrc, BarcodeFormat.CODE_128, 1450, 250);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {}
        FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.15));
        ivlp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(ivlp);
        barcode.addView(imageView);

        // A tap creates a new FuturepayBarcodeDialog, which draws its own barcode from the same
        // card number.
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                barcodeDialog = FuturepayBarcodeDialog.newInstance();
                barcodeDialog.show(transaction, "Tag");
            }
        });
        rootLayout.addView(barcode);

        // 履歴表示`ボタン`の表示
        historyButton = new ImageButton(getActivity());
        historyButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AppPreferences appPref2 = AppPreferences.getInstance(activity.getApplicationContext());
        File fileHistory = new File(appPref2.getUrlCommon() + "orix/login-btn_history.png");
        Bitmap bmHistoryImg = BitmapFactory.decodeFile(fileHistory.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmHistoryImg = AppUtils.scaleBitmap(bmHistoryImg, (bmHistoryImg.getWidth()*activity.getEndX()), (bmHistoryImg.getHeight()*activity.getEndX()));
        }
        historyButton.setImageBitmap(bmHistoryImg);
        historyButton.setBackground(null);
        int historyMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int historyMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hlp.topMargin = historyMarginTop;
        hlp.bottomMargin = historyMarginBottom;
        historyButton.setLayoutParams(hlp);
        rootLayout.addView(historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment's tag and the action name "move_futurepay_history" to
                // callback, which decides what happens next.
                callback.onLog(tag, "move_futurepay_history", null);
            }
        });
    }

    /**
     * マネー情報表示レイアウトの作成
     * @return レイアウト表示
     */
    private FrameLayout buildMoneyLayout(){
        FrameLayout moneyLayout = new FrameLayout(getActivity());
        // マネー表示枠の作成
        AppPreferences appPreferences6 = AppPreferences.getInstance(activity.getApplicationContext());
        File filePoint6= new File(appPreferences6.getUrlCommon() +  "orix/login_money-bg.png");
        Bitmap bmPoint6 = BitmapFactory.decodeFile(filePoint6.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmPoint6 = AppUtils.scaleBitmap(bmPoint6, (bmPoint6.getWidth()*activity.getEndX()), (bmPoint6.getHeight()*activity.getEndX()));
        }
        ImageView fp6 = new ImageView(getActivity());
        fp6.setBackground(null);
        fp6.setImageBitmap(bmPoint6);
        moneyLayout.addView(fp6);

        // マネー詳細ボタンの配置
        moneyButton = new ImageButton(getActivity());
        AppPreferences appPreferences5 = AppPreferences.getInstance(activity.getApplicationContext());
        File filePoint5 = new File(appPreferences5.getUrlCommon() + "orix/login_money-btn.png");
        Bitmap bmPoint5 = BitmapFactory.decodeFile(filePoint5.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmPoint5 = AppUtils.scaleBitmap(bmPoint5, (bmPoint5.getWidth()*activity.getEndX()), (bmPoint5.getHeight()*activity.getEndX()));
        }
        moneyButton.setBackground(null);
        moneyButton.setImageBitmap(bmPoint5);
        FrameLayout.LayoutParams plp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        plp4.gravity = Gravity.TOP | Gravity.RIGHT;
        moneyButton.setLayoutParams(plp4);
        // The button's visibility is decided only here, from the first reply; INVISIBLE keeps its
        // space, and updateMoney later toggles only moneyLayout.
        if(getTotalBalance() > 0){
            moneyButton.setVisibility(View.VISIBLE);
        }else{
            moneyButton.setVisibility(View.INVISIBLE);
        }
        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One FuturepayBalanceDialog is kept and reused, and bindBalance receives the
                // current data on every tap, so it gets the latest reply.
                if (confirmDialog == null) {
                    confirmDialog = new FuturepayBalanceDialog();
                }
                confirmDialog.setCancelable(false);
                confirmDialog.bindBalance(data);
                confirmDialog.show(getActivity().getSupportFragmentManager(), "futurepay");
            }
        });
        moneyLayout.addView(moneyButton);

        // `マネー`の表示
        moneyText = new TextView(getActivity());
        moneyText.setTextColor(Color.BLACK);
        moneyText.setTextSize(80);
        // The font file is loaded from assets each time the layout is built; the point text loads
        // the same font again.
        Typeface typeface3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        moneyText.setTypeface(typeface3);
        int mMoneyHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        lp.topMargin = mMoneyHeight;
        moneyText.setLayoutParams(lp);
        moneyLayout.addView(moneyText);

        return moneyLayout;
    }

    /**
     * ポイント情報表示レイアウトの作成
     * @return レイアウト表示
     */
    private FrameLayout buildPointLayout(){
        FrameLayout pointLayout = new FrameLayout(getActivity());
        AppPreferences appPref3 = AppPreferences.getInstance(activity.getApplicationContext());
        File filePoint3 = new File(appPref3.getUrlCommon() +  "orix/login_point-bg.png");
        Bitmap bmPoint3 = BitmapFactory.decodeFile(filePoint3.getAbsolutePath());
        if(activity.getEndX() != 1.0f){
            bmPoint3 = AppUtils.scaleBitmap(bmPoint3, (bmPoint3.getWidth()*activity.getEndX()), (bmPoint3.getHeight()*activity.getEndX()));
        }
        ImageView fp3 = new ImageView(getActivity());
        fp3.setBackground(null);
        fp3.setImageBitmap(bmPoint3);
        pointLayout.addView(fp3);

        // `ポイント`の表示
        pointText = new TextView(getActivity());
        pointText.setTextColor(Color.BLACK);
        pointText.setTextSize(80);
        Typeface typeface1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        pointText.setTypeface(typeface1);
        int mPointHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        lp.topMargin = mPointHeight;
        pointText.setLayoutParams(lp);
        pointLayout.addView(pointText);

        // `ポイント`有効期限の表示
        pointExpiry = new TextView(getActivity());
        pointExpiry.setTextColor(Color.WHITE);
        pointExpiry.setTextSize(15);
        // 5 is multiplied by getEndX() and truncated before the dp conversion, so a factor of 1.5
        // gives 7 dp, not 7.5.
        int mPointExpiryHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)(5*activity.getEndX()), metrics);
        FrameLayout.LayoutParams div_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        div_lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        div_lp.bottomMargin = mPointExpiryHeight;
        pointExpiry.setLayoutParams(div_lp);
        pointLayout.addView(pointExpiry);

        return pointLayout;
    }

    /**
     * APIリクエスト送信に必要なクライアントを作成します
     */
    private void createApiClient(){
        // Must run before requestBalance, which sends through apiClient; replies arrive in
        // responseListener.
        apiClient = new JsonRequestManager(getActivity());
        apiClient.setCallback(responseListener);
    }

    /**
     * Balanceのリクエストを送信します
     */
    private void requestBalance(){
        try{
            JSONObject sendData = new JSONObject();
            // The request body names the inquiry_balance path and carries the user's card number.
            sendData.put("Path", "inquiry_balance");
            sendData.put("card_no", RootActivityImpl.userInfo.getFuturePayCardNumber());

            activity.showLoading(true);
            // requestId is advanced only after the send returns without a JSONException.
            apiClient.startRequestWithId(getActivity(), sendData, requestId);
            requestId++;
        }catch(JSONException e){
        }
    }

    // 所有マネーの取得
    private int getTotalBalance(){
        // Adds up "balance" from basic, bonus and coupon, skipping any that are missing or null.
        // For example, basic "1200" and bonus "300" with no coupon give 1500. A JSONException
        // makes the total 0.
        try {
            int value = 0;
            JSONObject basic;
            if (!data.isNull("basic")) {
                basic = data.getJSONObject("basic");
                if (!basic.isNull("balance")) {
                    value += Integer.valueOf(basic.getString("balance"));
                }
            }
            if (!data.isNull("bonus")) {
                basic = data.getJSONObject("bonus");
                if (!basic.isNull("balance")) {
                    value += Integer.valueOf(basic.getString("balance"));
                }
            }
            if (!data.isNull("coupon")) {
                basic = data.getJSONObject("coupon");
                if (!basic.isNull("balance")) {
                    value += Integer.valueOf(basic.getString("balance"));
                }
            }
            return value;
        }catch(JSONException e){
            return 0;
        }
    }

    // ランク名の表示
    private void showRankName(){
        try {
            // getString throws when card_rank_name is missing; the exception is swallowed and the
            // label stays as it was.
            rankName.setText(data.getString("card_rank_name"));
            rankLayout.setVisibility(View.VISIBLE);
        }catch(JSONException e){
        }
    }
    // マネーの更新
    private void updateMoney(){
        // Returns early if setupViews has not yet created the money text.
        if(moneyText == null) return;
        // 合計所有金
        int total = getTotalBalance();
        if(total == 0){
            moneyLayout.setVisibility(View.GONE);
        }else{
            moneyLayout.setVisibility(View.VISIBLE);
        }
        // "%,d" groups digits with the default locale's separator, so 1500 shows as "1,500" in an
        // English locale.
        moneyText.setText(String.format("%,d", total));
    }
    // ポイントの更新
    private void updatePoint(){
        try {
            JSONObject pointData = data.getJSONObject("point");
            // The point balance arrives as a string and is parsed to int before formatting.
            int point = Integer.valueOf(pointData.getString("balance"));
            pointText.setText(String.format("%,d", point));

            String pre = getActivity().getResources().getString(R.string.future_pay_point_expired_format);
            // expiration is split on "-", and its first three parts replace YYYY, MM and DD in the
            // format string, in that order.
            String[] expiredData = pointData.getString("expiration").split("-");
            String expired = pre.replace("YYYY", expiredData[0]);
            expired = expired.replace("MM", expiredData[1]);
            expired = expired.replace("DD", expiredData[2]);
            pointExpiry.setText(expired);
        }catch(JSONException e){
            // If point or one of its fields is missing, the balance shows 0 and the expiry text is
            // left unchanged.
            pointText.setText("0");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "FuturePayDetailFragment";
        // activity and metrics are captured here because setupViews, the callback and onResume all
        // depend on them.
        activity = (RootActivityImpl)this.getActivity();
        metrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is returned.
        if (container == null) {
            return null;
        }
        // A kept rootView is first detached from its old parent, because a view can have only one
        // parent. It is then returned without sending a new request.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Only a fresh creation inflates the layout, hooks up pull-to-refresh and starts loading.
        if( savedInstanceState == null ){
            rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_futurepay_detail, null);
            swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.futurepay_detail_swipe);
            swipeRefresh.setOnRefreshListener(this);
            rootView.setBackgroundColor(Color.rgb(242,240,235));

            // The thread does no network work itself, because run only posts the request to the
            // main thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        // Shows loading and sends the balance request again; responseListener's finally block
        // stops the refresh spinner.
        activity.showLoading(true);
        // 残高取得
        requestBalance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the activity's background and call-attempt state, then sets the navigation and
        // footer for this screen.
        if(activity!=null) {
            activity.backgrounded = false;
            activity.clearPending();
            activity.callAttempts = 0;
            // 各ボタンの設定
            if (activity.navigationFragment != null) {
                // 左ボタンの設定
                if (this.leftNavigation >=0) {
                    // A non-negative leftNavigation sets that button and its action in slot 0; a
                    // negative value clears slot 0.
                    activity.navigationFragment.setNavIcon(this.leftNavigation, 0);
                    activity.navigationFragment.setNavClickListener(this.leftNavigation, 0);
                } else {
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                }
                // 右ボタンの設定
                if (this.rightNavigation >= 0) {
                    // A non-negative rightNavigation fills slot 1; a negative value puts default
                    // button 2 there instead.
                    activity.navigationFragment.setNavIcon(this.rightNavigation, 1);
                    activity.navigationFragment.setNavClickListener(this.rightNavigation, 1);
                } else {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
            }
            // フッターのメッセージ表示と表示状態
            if (activity.footerFragment != null) {
                // The footer is updated only when the activity has a footerFragment.
                activity.showFooterMessage("DETAIL,", (NavigationButton) null);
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

    @Override
    public void run() {
        try{
            // Posting to the main looper runs createApiClient and requestBalance on the UI thread,
            // in that order, so apiClient exists before it is used.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    createApiClient();
                    requestBalance();
                }
            });
        }catch(Exception e){
        }
    }
}
