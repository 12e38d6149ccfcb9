/*
 * Builds a member card screen in code: a rank title strip, a rank-coloured card with the member's
 * icon and an editable name, a card-number barcode, an optional membership-number barcode, and
 * optional scan and timeline buttons. onCreateView inflates the root layout and starts a
 * background thread. That thread's run method waits briefly and then posts buildCardView to the
 * main thread; reload clears the content and repeats the same path. buildCardView stacks every
 * block inside one FrameLayout and places each one using a running vertical offset kept in
 * layoutY, so blocks must be added top to bottom. Barcodes are drawn by encodeAsBitmap through the
 * ZXing writer, and the shop icon arrives later through onResult.
 */
package jp.gartador.copro.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Acts as its own Runnable for the deferred build, and as the image loader's listener so the
 * loaded shop icon can be placed in avatarView.
 */
public class MemberCardFragment2 extends AbstractCommonFragment implements Runnable, PalletImageManager.ResultListener{

    /**
     * Host activity, cast once in onCreate. buildCardView reads user data, scale factors and
     * shared flags from it, so it must be set before the build runs.
     */
    RootActivityImpl activity;
    RelativeLayout rootView;
    /**
     * Frame inside the scroll view that receives every card block; reload empties it before
     * rebuilding.
     */
    FrameLayout contentLayout;
    ImageView avatarView;
    EditText nameEdit;

    /**
     * Timeline button, created only when the timeline is enabled; it is null until buildCardView
     * creates it.
     */
    public ImageView timelineView;
    PointDialogFragment memberDialog;
    BarcodeDialogFragment cardNumberDialog;
    /**
     * Guards against opening a second dialog from repeated taps; within this class it is only ever
     * set to true, when a dialog is shown.
     */
    public boolean dialogShown = false;
    /**
     * Running top position in pixels for the next block stacked in contentLayout. Each block's
     * topMargin is taken from it, and it is then increased by that block's height.
     */
    double layoutY;
    PalletImageManager imageLoader;

    String memberNumber;
    String cardNumber;
    /**
     * Value of the barcode_type string resource. "2" selects Codabar for both barcodes; for the
     * membership barcode, "0" selects Code 128 and "1" selects EAN-13.
     */
    String barcodeType;
    /**
     * showAddBarcode and showTimeline become true only when their string resources equal exactly
     * "1".
     */
    boolean showAddBarcode = false;
    boolean showTimeline = false;
    /**
     * Stamp rank read from the user info during the build; it picks both the title text and the
     * card image.
     */
    String level;

    Resources resources;
    DisplayMetrics displayMetrics;

    // 画像が読み込まれたらavatarViewに反映する
    @Override
    public void onResult(Bitmap bitmap, String url) {
        if (bitmap == null) {
            // 取得できなかった場合は何もしない
            return;
        }
        // アイコンのリサイズ
        int avatarSize = (int) (activity.getDensity() * 0.18);
        // Fits the icon inside a square whose side is 18% of activity.getDensity(), keeping its
        // aspect ratio by taking the smaller scale. For example, with getDensity() at 1080 the
        // side is 194; a 400×200 image gets scales 0.485 and 0.97, so 0.485 is used and the result
        // is 194×97.
        float scaleX = (float) avatarSize / (float) bitmap.getWidth();
        float scaleY = (float) avatarSize / (float) bitmap.getHeight();
        float scale = Math.min(scaleX, scaleY);
        Bitmap scaledBitmap = AppUtils.scaleBitmap(bitmap,
                bitmap.getWidth() * scale,
                bitmap.getHeight() * scale);
        avatarView.setImageBitmap(scaledBitmap);
    }

    /**
     * Rebuilds the card from scratch: drops all blocks, shows the loading indicator and starts the
     * same deferred build as onCreateView, which turns the indicator off when done.
     */
    public void reload(){
        contentLayout.removeAllViews();
        activity.showLoading(true);
        // A new thread is started on each call, but run only sleeps and posts, so the build itself
        // always happens on the main thread.
        new Thread(this).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // tag identifies this fragment in the messages and log calls it sends to the activity.
        tag = "MemberCardNewFragment";
        // When recreated from saved state, all setup is skipped, so activity, resources and flags
        // keep whatever this instance already holds.
        if(savedInstanceState != null) return;

        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();
        barcodeType = resources.getString(R.string.barcode_type);

        // The loading indicator stays visible until the posted build in run turns it off.
        activity.showLoading(true);

        String cfg;
        cfg = activity.getResources().getString(R.string.display_add_barcode);
        if (cfg.equals("1")){
            showAddBarcode = true;
        }
        cfg = activity.getResources().getString(R.string.display_timeline);
        if (cfg.equals("1")){
            showTimeline = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When state is being restored, returns the existing root view without inflating or
        // starting a build.
        if(savedInstanceState != null) return rootView;

        rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
        imageLoader = new PalletImageManager(getActivity());
        // Registers this fragment so shop icon results come back through onResult.
        imageLoader.setListener(this);

        rootView.setBackgroundColor(Color.rgb(243, 240, 235));

        // Starting the build on a thread lets the view be returned first; run then posts
        // buildCardView to the main thread after rootView has been assigned.
        Thread thread = new Thread(this);
        thread.start();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // rootView のビューを破棄
        if(rootView != null){
            // Removes every child and drops the reference so the hand-built view tree can be
            // released along with the fragment.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // On every return to this screen, resets the activity's pending state and call attempt
        // counter. It then sets the header icons and listeners to the values 0 and 2, shows the
        // header, and hides the footer after selecting all its items.
        if(activity != null){
            activity.clearPending();
            activity.callAttempts = 1;
            if (activity.navigationFragment != null){
                if (activity.navigationFragment != null){
                    activity.navigationFragment.setLeftIcon(0);
                    activity.navigationFragment.setLeftClickListener(0);
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }
                activity.setHeaderVisible(true);
            }
            if (activity.footerFragment != null) {
                activity.footerFragment.selectAll();
                activity.setFooterVisible(false);
            }
        }
    }

    @Override
    public void run() {
        try{
            // The 30 ms pause happens off the main thread. Any exception here, including an
            // interrupt during the sleep, is caught, and in that case the build is not posted.
            Thread.sleep(30);
            Handler handler = new Handler(Looper.getMainLooper());
            // View work must run on the main thread, so the build is posted to the main looper's
            // handler rather than run here.
            handler.post(new Runnable(){

                @Override
                public void run() {
                    buildCardView();

                    // The loading indicator is turned off only after the whole card has been
                    // built.
                    activity.showLoading(false);
                    if(activity != null && activity.navigationFragment != null){
                        activity.setHeaderVisible(true);
                    }
                }
            });
        }catch (Exception ex){
        }
    }

    /**
     * Builds every block in order, top to bottom, using layoutY to place each one below the
     * previous; it is called on the main thread from run. It reads rank, user id, membership
     * number and name from activity.userInfo, and decodes images from stored file paths.
     */
    public void buildCardView(){
        ScrollView scroll = (ScrollView)rootView.findViewById(R.id.scrollView1);
        contentLayout = (FrameLayout)scroll.findViewById(R.id.member_card_frame);

        memberNumber = activity.userInfo.getMembershipNumber();

        // Images come from files under the path returned by getUrlCommon. The file must exist and
        // decode, since the width and height of the decoded bitmap are read right after.
        File titleImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_title.png");
        Bitmap titleCardBitmap = BitmapFactory.decodeFile(titleImageFile.getAbsolutePath());

        // When getEndX() is not 1, the bitmap is scaled by that factor on both axes; for example,
        // a 720×120 image with factor 1.5 becomes 1080×180.
        if (activity.getEndX() != 1){
            titleCardBitmap = AppUtils.scaleBitmap(titleCardBitmap, titleCardBitmap.getWidth() * activity.getEndX(), titleCardBitmap.getHeight() * activity.getEndX());
        }
        BitmapDrawable bmpTitleDraw = new BitmapDrawable(getResources(), titleCardBitmap);

        FrameLayout title = new FrameLayout(getActivity());
        title.setBackground(bmpTitleDraw);
        // The title strip spans the full width at the scaled image height, and that height becomes
        // the first layoutY value.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, titleCardBitmap.getHeight());
        title.setLayoutParams(layout);
        layoutY = titleCardBitmap.getHeight();

        String cardTitle = "";
        level = activity.userInfo.getStampRank();
        // Any rank value other than the four named ones falls through to the regular title.
        if (level.equals("bronze")){
            cardTitle = resources.getString(R.string.bronze);
        }else if (level.equals("silver")){
            cardTitle = resources.getString(R.string.silver);
        }else if (level.equals("gold")){
            cardTitle = resources.getString(R.string.gold);
        }else if (level.equals("platinum")){
            cardTitle = resources.getString(R.string.platinum);
        }else{
            cardTitle = resources.getString(R.string.regular);
        }
        TextView cardTitleText = new TextView(getActivity());
        cardTitleText.setText(cardTitle);
        cardTitleText.setGravity(Gravity.RIGHT);
        cardTitleText.setTextColor(Color.rgb(255,255,255));
        // Text size is multiplied by getEndX() and divided by density2, like the other hand-sized
        // text here.
        cardTitleText.setTextSize(16 * activity.getEndX() / activity.density2);

        // Converts 20 dp to pixels and then divides by density2; the result is the right margin of
        // the title text.
        int margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) / activity.density2);
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        layout.rightMargin = margin;
        cardTitleText.setLayoutParams(layout);
        title.addView(cardTitleText);
        contentLayout.addView(title);

        // Starts with the regular card image and replaces it for the four named ranks, using the
        // same mapping as the title.
        File cardSpaceImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member-card_regular.png");
        String cardImage = "member/member-card_regular.png";
        if (level.equals("bronze")){
            cardImage = "member/member-card_bronze.png";
            cardSpaceImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + cardImage);
        }else if (level.equals("silver")){
            cardImage = "member/member-card_silver.png";
            cardSpaceImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + cardImage);
        }else if (level.equals("gold")){
            cardImage = "member/member-card_gold.png";
            cardSpaceImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + cardImage);
        }else if (level.equals("platinum")){
            cardImage = "member/member-card_platinum.png";
            cardSpaceImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + cardImage);
        }
        Bitmap cardSpaceBitmap = BitmapFactory.decodeFile(cardSpaceImageFile.getAbsolutePath());

        if (activity.getEndX() != 1){
            cardSpaceBitmap = AppUtils.scaleBitmap(cardSpaceBitmap, cardSpaceBitmap.getWidth() * activity.getEndX(), cardSpaceBitmap.getHeight() * activity.getEndX());
        }
        BitmapDrawable bmpSpaceCardDraw = new BitmapDrawable(getResources(), cardSpaceBitmap);

        FrameLayout cardspace = new FrameLayout(getActivity());
        cardspace.setBackground(bmpSpaceCardDraw);
        // The card block is sized to its scaled image and placed right under the title; layoutY
        // then moves down by the card height.
        FrameLayout.LayoutParams layoutCardSpace = new FrameLayout.LayoutParams(cardSpaceBitmap.getWidth(), cardSpaceBitmap.getHeight());
        layoutCardSpace.topMargin = (int)layoutY;
        cardspace.setLayoutParams(layoutCardSpace);
        layoutY += cardSpaceBitmap.getHeight();

        //会員アイコン
        margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics) / activity.density2);

        avatarView = new ImageView(getActivity());
        // With cached data, the shop icon is requested asynchronously and appears later through
        // onResult, so until then avatarView has no image. Without cached data, the bundled app
        // icon is shown at once.
        if (activity.hasCachedData){
            String shopID = String.valueOf(activity.selectedShop.getId());
            int shop_id = 0;
            // shop_id stays 0 unless the id string is non-empty, and no request is made for an id
            // of 0 or below.
            if (shopID != null && !shopID.equals("")){
                shop_id = activity.selectedShop.getId();
            }
            // ショップアイコン取得
            if(shop_id > 0){
                imageLoader.loadImage(activity, "id=" + shopID, shopID);
            }
        }else{
            Drawable icon = getResources().getDrawable(R.drawable.icon);
            avatarView.setImageDrawable(icon);
        }
        layout = new FrameLayout.LayoutParams(layout.WRAP_CONTENT, layout.WRAP_CONTENT);
        layout.gravity = Gravity.RIGHT;
        layout.rightMargin = margin;
        // Offsets here are fractions of activity.getDensity(); for example, at 1080 the icon sits
        // 162 px below the card top.
        layout.topMargin = (int)(activity.getDensity() * 0.15);
        avatarView.setLayoutParams(layout);
        cardspace.addView(avatarView);

        //会員名入力フィールド
        FrameLayout nameEditSpace = new FrameLayout(getActivity());
        // The name area is 92.5% of getDensity() wide and 6% of getStartX() tall, placed 3.57% of
        // getDensity() in from the left and 43.1% down the card.
        layout = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.925), (int)(activity.getStartX() * 0.06));
        layout.gravity = Gravity.TOP;
        layout.leftMargin = (int)(activity.getDensity() * 0.0357);
        layout.topMargin = (int)(activity.getDensity() * 0.431);
        nameEditSpace.setLayoutParams(layout);
        nameEdit = new EditText(getActivity());

        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setTextSize(18 * activity.getEndX() / activity.density2);
        nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nameEdit.setLines(1);
        // Removing the background leaves only the text, so the field sits directly on the card
        // image.
        nameEdit.setBackground(null);

        // Prefills the field only with a non-null, non-empty name; otherwise it starts blank.
        if (activity.userInfo.getUserName() != null && !activity.userInfo.getUserName().equals("")){
            nameEdit.setText(activity.userInfo.getUserName());
        }
        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down event commits the name. It hides the keyboard, stores
                // the text in userInfo, and sends "update_name" with the text under "NAME". It
                // returns true to consume that event, while every other key returns false and is
                // handled normally.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder s = (SpannableStringBuilder)nameEdit.getText();
                    String sName = nameEdit.getText().toString();
                    nameEdit.setText(sName);
                    activity.userInfo.setUserName(sName);

                    Bundle args = new Bundle();
                    args.putString("NAME", sName);
                    callback.onMessage(tag, "update_name", args);
                    return true;
                }
                return false;
            }
        });
        // The field itself is 8% of getStartX() tall, indented 20% of getDensity() inside its
        // area, and centred vertically.
        layout = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.925), (int)(activity.getStartX() * 0.08));
        layout.gravity = Gravity.CENTER_VERTICAL;
        layout.leftMargin = (int)(activity.getDensity() * 0.2);

        // Only when getDensity() equals exactly 480 is the field pushed down, by 1% of that value:
        // (int)4.8 gives 4 px.
        if(activity.getDensity() == 480) {
            layout.topMargin = (int)(activity.getDensity() * 0.01);
        }
        nameEdit.setLayoutParams(layout);
        nameEditSpace.addView(nameEdit);
        cardspace.addView(nameEditSpace);
        contentLayout.addView(cardspace);

            //会員名入力フィールドここまで
        File lineImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/common_line.png");
        // Separator lines use getUrlCommonCommon, a different base path from the card images, and
        // the same file is decoded again for each separator.
        Bitmap lineBitmap = BitmapFactory.decodeFile(lineImageFile.getAbsolutePath());
        if (activity.getEndX() != 1){
            // Lines are stretched to getDensity() in width but keep their height. They are then
            // shown 2 px tall with FIT_XY, and layoutY advances by the same 2 px.
            lineBitmap = AppUtils.scaleBitmap(lineBitmap, activity.getDensity(), lineBitmap.getHeight());
        }
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
        ImageView imageLine = new ImageView(getActivity());
        imageLine.setImageBitmap(lineBitmap);
        layout.topMargin = (int)layoutY;
        imageLine.setLayoutParams(layout);
        imageLine.setScaleType(ImageView.ScaleType.FIT_XY);

        contentLayout.addView(imageLine);

        layoutY += 2;

        // NO BG
        FrameLayout nobg = new FrameLayout(getActivity());
        // White block for the card number, getDensity() wide and 35% of it tall; layoutY grows by
        // that fraction, for example 378 px at 1080.
        layout = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.35));
        layout.topMargin = (int)layoutY;
        nobg.setLayoutParams(layout);
        nobg.setBackgroundColor(Color.rgb(255,255,255)); //No権まで白

        layoutY += activity.getDensity() * 0.35;

        //カードナンバーセット
        cardNumber = String.format("%1$07d", Integer.valueOf(activity.userInfo.getUserId()));
        // cardNumber, just above, is the user id zero-padded to seven digits, so "42" becomes
        // "0000042", and Integer.valueOf throws NumberFormatException on a non-numeric id. The
        // configured prefix is prepended unless it is exactly one space, so a prefix of "P" gives
        // "P0000042".
        String appendCardNumber = RootActivityImpl.appConfig.getBarcodePrefix();
        if (!appendCardNumber.equals(" ")) {
            appendCardNumber = appendCardNumber + cardNumber;
        }else{
            appendCardNumber = cardNumber;
        }

        String barcodeStr = appendCardNumber;
        BarcodeFormat barcode = BarcodeFormat.CODE_128;
        // Type "2" wraps the number in A start and stop characters for Codabar; every other type
        // uses Code 128.
        if (barcodeType.equals("2")) {
            barcodeStr = "A" + appendCardNumber + "A";
            barcode = BarcodeFormat.CODABAR;
        }

        Bitmap bitmap;
        ImageView imageView = new ImageView(getActivity());
        try{
            // Requests a 1450×250 pixel barcode. If the chosen format rejects the content,
            // encodeAsBitmap returns null and the unwrapped number is retried as Code 128. A
            // WriterException leaves the image view without an image.
            bitmap = encodeAsBitmap(barcodeStr, barcode, 1450, 250);
            if(bitmap == null){
                barcode = BarcodeFormat.CODE_128;
                bitmap = encodeAsBitmap(appendCardNumber, barcode, 1450, 250);
            }
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        // The barcode image sits 5.5% of getDensity() below the block top and is 15% tall; the
        // number label below it starts at 21%.
        layout = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.15));
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.topMargin = (int)(activity.getDensity() * 0.055);
        imageView.setLayoutParams(layout);

        nobg.addView(imageView);
        nobg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the block opens the point dialog in "MEMBER" mode. Afterwards
                // dialogShown blocks further dialogs from either barcode block.
                if(!dialogShown){
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    memberDialog = PointDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("TYPE", "MEMBER");
                    memberDialog.setArguments(args);
                    memberDialog.show(transaction, "Tag");
                    dialogShown = true;

                }
            }
        });
        LinearLayout lnr = new LinearLayout(getActivity());
        lnr.setOrientation(LinearLayout.HORIZONTAL);
        lnr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = (int)(activity.getDensity() * 0.21);
        lnr.setLayoutParams(layout);

        TextView no = new TextView(getActivity());
        no.setText("NO. ");
        no.setGravity(Gravity.BOTTOM);
        // Both sizes are dp values divided by density2: 14 for "NO. " and 26 for the number,
        // before that division.
        no.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.density2);
        no.setTextColor(Color.rgb(14,14,14));
        lnr.addView(no);

        TextView cardNo = new TextView(getActivity());
        cardNo.setText(cardNumber);
        cardNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.density2);
        cardNo.setTextColor(Color.rgb(14,14,14));

        cardNo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        cardNo.setMaxLines(1);
        lnr.addView(cardNo);

        nobg.addView(lnr);

        contentLayout.addView(nobg);

        // This second separator closes the card-number block; layoutY has already been advanced
        // past the white block.
        Bitmap nowLine = BitmapFactory.decodeFile(lineImageFile.getAbsolutePath());
        if (activity.getEndX() != 1){
            nowLine = AppUtils.scaleBitmap(nowLine, activity.getDensity(), nowLine.getHeight());
        }
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
        ImageView lineNo = new ImageView(getActivity());
        lineNo.setImageBitmap(nowLine);
        layout.topMargin = (int)layoutY;
        lineNo.setLayoutParams(layout);
        lineNo.setScaleType(ImageView.ScaleType.FIT_XY);

        contentLayout.addView(lineNo);

        layoutY += 2;

        // NOここまで

        if (showTimeline || showAddBarcode){
            // The section below is built only when at least one of the timeline or scan flags is
            // on. Within it, the membership-number barcode appears only when a membership number
            // exists, below a spacer frame 6% of getDensity() tall.
            if (!memberNumber.equals("")){
                FrameLayout memberdBgFrame = new FrameLayout(getActivity());
                layout = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.06));
                layout.gravity = Gravity.TOP;
                layout.topMargin =(int)layoutY;
                memberdBgFrame.setLayoutParams(layout);
                contentLayout.addView(memberdBgFrame);

                layoutY += activity.getDensity() * 0.06;

                //会員番号
                Bitmap linememberBitmap = BitmapFactory.decodeFile(lineImageFile.getAbsolutePath());
                if (activity.getEndX() != 1){
                    linememberBitmap = AppUtils.scaleBitmap(linememberBitmap, activity.getDensity(), linememberBitmap.getHeight());
                }
                layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                ImageView imageLine2 = new ImageView(getActivity());
                imageLine2.setImageBitmap(linememberBitmap);
                layout.topMargin = (int)layoutY;
                imageLine2.setLayoutParams(layout);
                imageLine2.setScaleType(ImageView.ScaleType.FIT_XY);

                contentLayout.addView(imageLine2);

                layoutY += 2;

                FrameLayout memberdBg = new FrameLayout(getActivity());
                layout = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.35));
                layout.gravity = Gravity.TOP;
                layout.topMargin =(int)layoutY;
                memberdBg.setLayoutParams(layout);
                memberdBg.setBackgroundColor(Color.rgb(255,255,255));

                layoutY += activity.getDensity() * 0.35;

                //会員番号セット
                String barcodeNo = memberNumber;
                ImageView memberView = new ImageView(getActivity());
                try{
                    Bitmap memberBitmap;
                    BarcodeFormat barcodeMember = BarcodeFormat.CODE_128;
                    // When activity.active is set, the membership barcode is always EAN-13.
                    // Otherwise barcodeType chooses, and any type other than "0", "1" or "2" keeps
                    // Code 128.
                    if(activity.active){
                        barcodeMember = BarcodeFormat.EAN_13;
                    }else
                    // バーコードタイプに応じて設定の切り替え
                    switch(barcodeType){
                        case "0":
                            barcodeMember = BarcodeFormat.CODE_128;
                            break;
                        case "1":
                            barcodeMember = BarcodeFormat.EAN_13;
                            break;
                        case "2":
                            // Codabar needs start and stop characters, hence the A on both ends;
                            // the retry below uses the plain memberNumber without them.
                            barcodeNo = "A" + barcodeNo + "A";
                            barcodeMember = BarcodeFormat.CODABAR;
                            break;
                    }


                    // For example, the writer's EAN-13 encoding takes only 12 or 13 digits. A
                    // number of another length makes it throw IllegalArgumentException,
                    // encodeAsBitmap returns null, and Code 128 is drawn instead.
                    memberBitmap = encodeAsBitmap(barcodeNo, barcodeMember, 1450, 250);
                    // 指定のバーコードで生成できなかった場合は CODE_128 で再度描画する
                    if(memberBitmap == null){
                        barcodeMember = BarcodeFormat.CODE_128;
                        memberBitmap = encodeAsBitmap(memberNumber, barcodeMember, 1450, 250);
                    }
                    memberView.setImageBitmap(memberBitmap);
                } catch (WriterException e) {
                }
                layout = new FrameLayout.LayoutParams((int)activity.getDensity(), (int)(activity.getDensity() * 0.15));
                layout.gravity = Gravity.CENTER_HORIZONTAL;
                layout.topMargin = (int)(activity.getDensity() * 0.055);
                memberView.setLayoutParams(layout);

                memberdBg.addView(memberView);
                memberdBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the card-number block, the flag is set before the dialog is
                        // created, and the barcode dialog receives no arguments.
                        if(!dialogShown){
                            dialogShown = true;
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            cardNumberDialog = BarcodeDialogFragment.newInstance();
                            cardNumberDialog.show(transaction, "Tag");
                        }
                    }
                });
                LinearLayout lnr2 = new LinearLayout(getActivity());
                lnr.setOrientation(LinearLayout.HORIZONTAL);
                lnr2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layout.topMargin = (int)(activity.getDensity() * 0.21);
                lnr2.setLayoutParams(layout);

                TextView no2 = new TextView(getActivity());
                no2.setText("NO. ");
                no2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.density2);
                no2.setGravity(Gravity.BOTTOM);
                no2.setTextColor(Color.rgb(14,14,14));
                lnr2.addView(no2);

                TextView cardNo2 = new TextView(getActivity());
                cardNo2.setText(memberNumber);
                cardNo2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.density2);
                cardNo2.setTextColor(Color.rgb(14,14,14));
                cardNo2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                cardNo2.setMaxLines(1);
                lnr2.addView(cardNo2);

                memberdBg.addView(lnr2);

                contentLayout.addView(memberdBg);

                Bitmap nowLine2 = BitmapFactory.decodeFile(lineImageFile.getAbsolutePath());
                if (activity.getEndX() != 1){
                    nowLine2 = AppUtils.scaleBitmap(nowLine2, activity.getDensity(), nowLine2.getHeight());
                }
                layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                ImageView lineNo2 = new ImageView(getActivity());
                lineNo2.setImageBitmap(nowLine2);
                layout.topMargin = (int)layoutY;
                lineNo2.setLayoutParams(layout);
                lineNo2.setScaleType(ImageView.ScaleType.FIT_XY);

                contentLayout.addView(lineNo2);

                layoutY += 2;
            }


            // Shared frame for the scan and timeline buttons, 23.5% of getDensity() tall unless it
            // is enlarged below.
            FrameLayout timelineScanFrame = new FrameLayout(getActivity());
            timelineScanFrame.setBackgroundColor(Color.rgb(242,240,235));
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getDensity() * 0.235));
            // スキャンボタンを表示した場合はタイムラインボタンを下にずらす
            double timelineTopRate = 0.05;

            // With both flags on and no membership number, the frame grows to 43.5% so the scan
            // button fits at 5% and the timeline button moves down to 20%. With a membership
            // number, only the timeline button is shown, at 5%.
            if (showTimeline && showAddBarcode){
                if (memberNumber.equals("")){
                    frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getDensity() * 0.435));
                    timelineScanFrame.setLayoutParams(frameParams);

                    File addImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-scan.png");
                    Bitmap addImage = BitmapFactory.decodeFile(addImageFile.getAbsolutePath());
                    if (activity.getEndX() != 1){
                        addImage = AppUtils.scaleBitmap(addImage, addImage.getWidth() * activity.getEndX(), addImage.getHeight() * activity.getEndX());
                    }
                    ImageView addImageView = new ImageView(getActivity());
                    addImageView.setImageBitmap(addImage);
                    layout = new FrameLayout.LayoutParams(addImage.getWidth(), addImage.getHeight());
                    layout.gravity = Gravity.CENTER_HORIZONTAL;
                    layout.topMargin = (int)(activity.getDensity() * 0.05);
                    addImageView.setLayoutParams(layout);
                    timelineTopRate = 0.2;
                    addImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The scan button logs "move_barcode" through onLog when
                            // activity.active is set, and "move_member_barcode" otherwise.
                            activity.clearPending();
                            if(activity.active)
                                activity.onLog(tag, "move_barcode", null);
                            else
                                activity.onLog(tag, "move_member_barcode", null);
                        }
                    });

                    timelineScanFrame.addView(addImageView);
                }
                // The frame is placed at the current layoutY; layoutY is not advanced afterwards
                // because this is the last block.
                frameParams.topMargin = (int)layoutY;
                timelineScanFrame.setLayoutParams(frameParams);

                File timelineFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_timeline.png");
                Bitmap timelineImage = BitmapFactory.decodeFile(timelineFile.getAbsolutePath());
                if (activity.getEndX() != 1){
                    timelineImage = AppUtils.scaleBitmap(timelineImage, timelineImage.getWidth() * activity.getEndX(), timelineImage.getHeight() * activity.getEndX());
                }
                timelineView = new ImageView(getActivity());
                timelineView.setImageBitmap(timelineImage);
                layout = new FrameLayout.LayoutParams(timelineImage.getWidth(), timelineImage.getHeight());
                layout.gravity = Gravity.CENTER_HORIZONTAL;
                layout.topMargin = (int)(activity.getDensity() * timelineTopRate);
                timelineView.setLayoutParams(layout);
                timelineView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A timeline tap sends "update_timeline" to the activity.
                        activity.clearPending();
                        activity.onMessage(tag, "update_timeline", null);
                    }
                });

                timelineScanFrame.addView(timelineView);
                contentLayout.addView(timelineScanFrame);
            }else{
                // Exactly one flag is on here, since the outer check needs at least one and the
                // branch above takes the case where both are on. In scan-only mode the button
                // appears only when there is no membership number, in the default 23.5% frame;
                // otherwise this part adds nothing.
                if (showAddBarcode){
                    if (memberNumber.equals("")){
                        frameParams.topMargin = (int)layoutY;
                        timelineScanFrame.setLayoutParams(frameParams);

                        File addImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-scan.png");
                        Bitmap addImage = BitmapFactory.decodeFile(addImageFile.getAbsolutePath());
                        if (activity.getEndX() != 1){
                            addImage = AppUtils.scaleBitmap(addImage, addImage.getWidth() * activity.getEndX(), addImage.getHeight() * activity.getEndX());
                        }
                        ImageView addImageView = new ImageView(getActivity());
                        addImageView.setImageBitmap(addImage);
                        layout = new FrameLayout.LayoutParams(addImage.getWidth(), addImage.getHeight());
                        layout.gravity = Gravity.CENTER_HORIZONTAL;
                        layout.topMargin = (int)(activity.getDensity() * 0.05);
                        addImageView.setLayoutParams(layout);
                        timelineTopRate = 0.2;
                        addImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.clearPending();
                                if(activity.active)
                                    activity.onLog(tag, "move_barcode", null);
                                else
                                    activity.onLog(tag, "move_member_barcode", null);
                            }
                        });

                        timelineScanFrame.addView(addImageView);
                        contentLayout.addView(timelineScanFrame);
                    }
                }
                // In timeline-only mode the button sits 5% of getDensity() below the frame top.
                if (showTimeline){
                    frameParams.topMargin = (int)layoutY;
                    timelineScanFrame.setLayoutParams(frameParams);

                    File timelineFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_timeline.png");
                    Bitmap timelineImage = BitmapFactory.decodeFile(timelineFile.getAbsolutePath());
                    if (activity.getEndX() != 1){
                        timelineImage = AppUtils.scaleBitmap(timelineImage, timelineImage.getWidth() * activity.getEndX(), timelineImage.getHeight() * activity.getEndX());
                    }
                    timelineView = new ImageView(getActivity());
                    timelineView.setImageBitmap(timelineImage);
                    layout = new FrameLayout.LayoutParams(timelineImage.getWidth(), timelineImage.getHeight());
                    layout.gravity = Gravity.CENTER_HORIZONTAL;
                    layout.topMargin = (int)(activity.getDensity() * timelineTopRate);
                    timelineView.setLayoutParams(layout);
                    timelineView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.clearPending();
                            activity.onMessage(tag, "update_timeline", null);
                        }
                    });

                    timelineScanFrame.addView(timelineView);
                    contentLayout.addView(timelineScanFrame);
                }
            }

            // Clears the activity's pending state once the optional section is built; this step is
            // skipped when both flags are off.
            activity.clearPending();
        }
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF and null otherwise, so Latin-1
     * content is encoded without a charset hint; for example, "0000042" gives null.
     */
    private static String pickCharset(CharSequence characters) {
        for(int i = 0; i < characters.length(); i++)
            if(characters.charAt(i) > 0xff)
                return "UTF-8";
        return null;
    }

    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int imageWidth, int imageHeight) throws WriterException {
        // Null content yields null, the same result callers treat as a format failure.
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        String encoding = pickCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The writer throws IllegalArgumentException for content the format cannot encode, and
            // that becomes null so the caller can fall back. A WriterException is passed on to the
            // caller.
            result = writer.encode(contents, format, imageWidth, imageHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The bitmap takes the matrix's own size, since that can differ from the requested width
        // and height.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Fills the pixels row by row: set modules become opaque black and all others
                // opaque white. For example, in a 3-wide matrix, module (1,2) goes to index 2*3+1
                // = 7.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
