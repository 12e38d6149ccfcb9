/*
 * Shows a dialog for one notice, either a beacon entry's ad or a news notice, laid out as an
 * image, a title, an HTML body, optional footer and note text, and a close button. onCreate reads
 * NEWS_UUID and NEWS_ID from the arguments and looks up the matching item in the activity's static
 * beacon or notice responses. It dismisses when nothing matches and otherwise calls
 * buildDialogView. The image is requested through PalletImageManager and arrives later in
 * onResult, which scales it into adImage. Link taps in the text reach onUrlClick, which either
 * opens the link with a view intent or passes it to the activity's log handler.
 */
package jp.gartador.copro.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LinkTouchMovementMethod;
import jp.gartador.copro.config.BeaconDataList;
import jp.gartador.copro.config.Notice;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

public class NewsDialogFragment extends DialogFragment implements
        LinkTouchMovementMethod.OnUrlClickListener, PalletImageManager.ResultListener{

    private RootActivityImpl activity;
    private Dialog dialog;
    private FrameLayout container;
    /**
     * Sender tag passed with every onMessage and onLog call.
     */
    private String logTag = "SNSDialogFragment";

    public interface Listener {
    }
    private Listener listener = null;

    /**
     * "-1" selects the news path; any other value is matched against a beacon's uuid followed by
     * its major.
     */
    String newsUuid;
    String newsId;
    PalletImageManager networkClient;
    Resources resources;
    ImageView adImage;
    private final int unsetId = -1;
    private final int unsetIndex = -1;
    /**
     * Exactly one of beaconItem and newsItem is non-null when buildDialogView runs, because
     * onCreate returns early otherwise.
     */
    BeaconDataList.BeaconEntry beaconItem = null;
    Notice newsItem = null;
    int imageHeight = 0;


    public NewsDialogFragment() {
    }

    /**
     * Needs the dialog's content view set and an item chosen. Builds a vertical white card and
     * adds it, then the close button, into the frame inside the scroll view.
     */
    public void buildDialogView() {

        // Vertical offsets scale by getEndY()*getEndX(); e.g. 1.5 and 1.2 give 1.8, so the card's
        // top margin becomes 144 px.
        float yScale = activity.getEndY() * activity.getEndX();
        container = (FrameLayout)dialog.findViewById(R.id.beacon_dialog_frame);

        FrameLayout frame = (FrameLayout)(
                (ScrollView)dialog.findViewById(R.id.scrollView1))
                .findViewById(R.id.ibeacon_ad_frame);

        LinearLayout lLayout = new LinearLayout(getActivity());
        lLayout.setBackgroundColor(Color.WHITE);
        lLayout.setBackgroundResource(R.drawable.frame_border);
        lLayout.setOrientation(LinearLayout.VERTICAL);

        // Converts dp to px with the display metrics; at a density of 2, the 5 dp and 15 dp values
        // become 10 and 30 px. marginTop is used only for the card's side margins.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
        int adTextSize = (int)(12 * activity.getEndX());

        adImage = new ImageView(getActivity());
        adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        adImage.setBackgroundColor(Color.WHITE);

        // An image is requested only for a positive position. The position serves as both the
        // id=<position> query and the tag, and the result comes back asynchronously in onResult.
        if(beaconItem != null){
            if(beaconItem.getAd().getPosition() > 0){
                String tag = String.valueOf(beaconItem.getAd().getPosition());
                networkClient.loadImage(getActivity(), "id=" + tag, tag);
            }
        }else if(newsItem != null){
            if(newsItem.getPosition() > 0){
                String tag = String.valueOf(newsItem.getPosition());
                networkClient.loadImage(getActivity(), "id=" + tag, tag);
            }
        }

        // The image slot is square, 84% of getDensity() per side.
        LinearLayout.LayoutParams imgParams =	new LinearLayout.LayoutParams(
                (int)(activity.getDensity() * 0.84), (int)(activity.getDensity() * 0.84));
        imgParams.gravity = Gravity.CENTER_HORIZONTAL;
        imgParams.setMargins(margin, margin, margin, margin);

        adImage.setLayoutParams(imgParams);
        lLayout.addView(adImage);

        TextView adTitle = new TextView(getActivity());
        adTitle.setTextSize( (int)(17 * activity.getEndX()) );
        adTitle.setTypeface(null, Typeface.BOLD);
        adTitle.setTextColor(Color.rgb(68,68,68));

        if(beaconItem != null){
            adTitle.setText(beaconItem.getAd().getSubtitle());
        }else if(newsItem != null){
            adTitle.setText(newsItem.getSubtitle());
        }

        LinearLayout.LayoutParams layoutParams5 =	new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams5.setMargins(margin, 0, margin, 0);

        adTitle.setLayoutParams(layoutParams5);
        lLayout.addView(adTitle);

        TextView adText = new TextView(getActivity());
        adText.setTextSize(adTextSize);
        adText.setMaxLines(Integer.MAX_VALUE);
        adText.setEllipsize(null);

        // Adds 1.3 px to each line and multiplies the line height by 1.3.
        adText.setLineSpacing(1.3f, 1.3f);
        adText.setTextColor(Color.rgb(91,91,91));

        String description = null;
        if(beaconItem != null){
            description = beaconItem.getAd().getBody();
        }else if(newsItem != null){
            description = newsItem.getBody();
        }

        // The body goes through activity.formatMessageHtml. LinkTouchMovementMethod makes its
        // links tappable and reports each tap to onUrlClick.
        adText.setText(activity.formatMessageHtml(description));

        LinkTouchMovementMethod adTextMethod = (LinkTouchMovementMethod)LinkTouchMovementMethod.getInstance();
        adTextMethod.setOnUrlClickListener(this);
        adText.setMovementMethod(adTextMethod);

        LinearLayout.LayoutParams adTextParams =	new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adTextParams.setMargins(margin, margin, margin, 0);

        adText.setLayoutParams(adTextParams);
        adText.setLinksClickable(true);
        lLayout.addView(adText);

        TextView eTxt = new TextView(getActivity());
        eTxt.setTextSize(adTextSize);
        eTxt.setMaxLines(Integer.MAX_VALUE);
        eTxt.setEllipsize(null);
        eTxt.setTextColor(Color.rgb(91,91,91));
        eTxt.setAutoLinkMask(Linkify.WEB_URLS);

        // Footer and note are joined by a newline only when the footer is non-empty; e.g. footer F
        // and note N give "F\nN", and note N alone gives "N". The view is added only if the result
        // is non-empty, and plain web URLs in it become links through the autolink mask.
        String description2 = "";
        if(beaconItem != null){
            if(!beaconItem.getAd().getFooter().equals("")){
                description2 = beaconItem.getAd().getFooter() + "\n";
            }
            if(!beaconItem.getAd().getNote().equals("")){
                description2 = description2 + beaconItem.getAd().getNote();
            }
        }else if(newsItem != null){
            if(!newsItem.getFooter().equals("")){
                description2 = newsItem.getFooter() + "\n";
            }
            if(!newsItem.getNote().equals("")){
                description2 = description2 + newsItem.getNote();
            }
        }
        if(!description2.equals("")){
            eTxt.setText(description2);
            LinearLayout.LayoutParams adTextParams2 =	new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adTextParams2.setMargins(margin, margin*2, margin, margin*2);

            eTxt.setLayoutParams(adTextParams2);
            lLayout.addView(eTxt);
        }

        LinkTouchMovementMethod adTextMethod2 = (LinkTouchMovementMethod)LinkTouchMovementMethod.getInstance();
        adTextMethod2.setOnUrlClickListener(this);
        eTxt.setMovementMethod(adTextMethod2);

        // 60 dp of bottom padding inside the card.
        lLayout.setPadding(0, 0, 0, AppUtils.dpToPx(getActivity(), 60));

        // The card is 90% of getDensity() wide and centered at the top. Each side margin adds
        // 20*getEndX() to the 5 dp value, and the bottom margin is 23*yScale.
        FrameLayout.LayoutParams layoutParams =	new FrameLayout.LayoutParams(
                (int)(activity.getDensity() * 0.90), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (80 * yScale);
        layoutParams.leftMargin = (int)(20 * activity.getEndX()) + marginTop;
        layoutParams.rightMargin = marginTop + (int)(20 * activity.getEndX());
        layoutParams.bottomMargin = (int) (23 * yScale);
        lLayout.setLayoutParams(layoutParams);
        frame.addView(lLayout);


        // ベースとなるローカルPath
        AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
        // The close image is scaled by getEndX() when that is not 1. The button's size is 1.2765
        // times the bitmap's, right-aligned at 55*yScale from the top.
        Bitmap bm = BitmapFactory.decodeFile(new File(appPreferences.getUrlCommonCommon() + "beacon/pop_close.png").getAbsolutePath());
        if(activity.getEndX() != 1){
            bm = AppUtils.scaleBitmap(bm, bm.getWidth() * activity.getEndX(),  bm.getHeight() * activity.getEndX());
        }

        ImageButton cls = new ImageButton(getActivity());
        cls.setImageBitmap(bm);
        cls.setBackground(null);
        cls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the fragment, then asks the activity, if still attached, to dismiss
                // its splash.
                dismiss();
                if(activity != null){
                    activity.dismissSplash();
                }
            }
        });

        FrameLayout.LayoutParams layoutParams3 =	new FrameLayout.LayoutParams(
                (int)(bm.getWidth() * 1.2765), (int)(bm.getHeight() * 1.2765));
        layoutParams3.gravity = Gravity.RIGHT;
        layoutParams3.topMargin = (int) (55 * yScale);

        cls.setLayoutParams(layoutParams3);

        frame.addView(cls);
    }

    @Override
    public void onResult(Bitmap bitmap, String imageUrl) {
        if(imageUrl.equals("maintenance")){
            // Maintenance
            activity.onMessage(logTag, "maintenance", (Object) null);
            return;
        }
        if(bitmap == null){
            return;
        }

        float rate = 0;
        int imageWidth = (int)(activity.getDensity() * 0.86);
        rate = (float)imageWidth / (float)bitmap.getWidth();

        // rate is 0 only when the target width truncates to 0, and then the bitmap is used
        // unscaled.
        if(rate != 0) {
            float newW = bitmap.getWidth() * rate;
            float newH = bitmap.getHeight() * rate;
            Bitmap bmp = AppUtils.scaleBitmap(bitmap, newW, newH);
            bitmap = bmp;
        }

        if(adImage != null){
            adImage.setImageBitmap(bitmap);
        }
    }


    @Override
    public void onUrlClick(TextView textView, Uri url) {
        activity.dismissSplash();

        String datas = url.toString();
        if(datas.contains("www.youtube")){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(datas));
            startActivity(intent);
        }else{
            Bundle args = new Bundle();
            args.putString("MOVE_URL", url.toString());
            args.putString("ACCESS", "1");
            activity.onLog(logTag, "move_web", args);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Builds the dialog and its views here so onCreateDialog can simply return it. NEWS_ID must
     * parse as an integer even on the beacon path, or parseInt throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();

        networkClient = new PalletImageManager(getActivity());
        networkClient.setListener(this);

        // Uses the default dialog theme, made borderless by removing the title, going full screen
        // and clearing the window background.
        dialog = new Dialog(this.getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.fragment_ibeacon_dialog);

        Bundle args = getArguments();
        newsUuid = args.getString("NEWS_UUID");
        newsId = args.getString("NEWS_ID");

        int id = Integer.parseInt(newsId);
        // Beacon path: each key is uuid plus major; e.g. uuid ABC and major 5 give "ABC5", which
        // must equal NEWS_UUID. Entries with an empty uuid are skipped, and the first match wins.
        if(newsUuid.equals("-1") == false){
            // beacon
            for(BeaconDataList.BeaconEntry item : RootActivityImpl.beaconResponse.getBeacons()){
                if(!item.getUuid().isEmpty() && item.getUuid().length() != 0){

                    String targetId = item.getUuid() + item.getMajor();
                    if(targetId.equals(newsUuid)){
                        beaconItem = item;
                        break;
                    }
                }
            }
            if(beaconItem == null){
                // Returning here skips buildDialogView, so none of the card's views are built.
                this.dismiss();
                return;
            }

            // The entry id is added to the same arguments bundle. beacon_notice is sent only on a
            // fresh create, not when the fragment is recreated from saved state.
            int beaconId = beaconItem.getEntryId();
            args.putInt("BEACON_ID", beaconId);

            if(savedInstanceState == null){
                activity.onMessage(logTag, "beacon_notice", args);
            }

        }else{
            // News path: a NEWS_ID of "-1" means no item. The loop does not break, so if several
            // notices share the quantity, the last one wins.
            if(newsId.equals("-1")){
                this.dismiss();
                return;
            }

            for(Notice item : RootActivityImpl.beaconAdResponse.getNotices()){
                if(item.getQuantity() == id){
                    newsItem = item;
                }
            }
            if(newsItem == null){
                this.dismiss();
                return;
            }
        }

        buildDialogView();

    }

    /**
     * Returns the dialog created in onCreate.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
