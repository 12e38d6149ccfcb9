/*
 * Builds and runs a screen for creating or editing one timeline entry, which holds a memo of up to
 * 100 characters, a date, and four photo slots in a two-by-two grid. onCreate reads the date,
 * entry id and date mode from the arguments and looks up the existing entry. onCreateView adds the
 * form's views in code onto an inflated layout, fills in the memo, and requests the images whose
 * ids the entry holds; those images come back through onResult. Tapping a slot records it in
 * pendingSlot and sends a message through callback, and setPickedImage, getPickedUri and
 * setImageId then move each picked photo from shown-but-unsaved to having a server id.
 * buildSaveUrl and buildDeleteUrl turn the shared fields into request parameter strings, and the
 * busy flag guards against repeated actions.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.TimeLineList;
import jp.gartador.copro.network.image.PalletImageManager;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Fragment for the timeline edit screen; as a PalletImageManager.ResultListener it receives loaded
 * images through onResult.
 */
public class TimelineEditFragment extends AbstractCommonFragment implements PalletImageManager.ResultListener
{
    /**
     * Host activity cast to RootActivityImpl; it supplies the scale factors getEndX, getEndY,
     * getDensity and getStartX, the shared commonHelper, and the navigation and footer fragments.
     */
    RootActivityImpl rootActivity;
    
    RelativeLayout rootView;
    
    EditText memoEditText;
    
    PalletImageManager apiClient;
    
    /**
     * Existing entry found in onCreate; it stays null for a new entry or when the entry's content
     * equals the default install text, and then applyTimelineItem leaves the form empty.
     */
    TimeLineList.TimeLineItem timelineItem = null;
    
    Resources resources;
    
    /**
     * Each slot pairs a button whose background is the camera icon with an image view placed
     * slightly inside it; the image view stays GONE until a photo arrives.
     */
    ImageView slot1Button, slot1Image, slot2Button, slot2Image, slot3Button, slot3Image, slot4Button, slot4Image;
    
    /**
     * Slot taps are ignored while this is true; acquireBusy sets it, and buildSaveUrl (on rejected
     * content), the delete button and onCreate clear it.
     */
    boolean busy = false;
    
    /**
     * pendingSlot holds the slot (1 to 4) chosen by a tap until setPickedImage uses it and resets
     * it to 0; dateMode 0 tells buildDeleteUrl that date is year/month/day; a timelineId of -1
     * skips the entry lookup, the delete button and the id parameter.
     */
    int pendingSlot = 0, dateMode = 0, timelineId;
    
    /**
     * Per-slot image ids: -1 is the initial value, 0 marks a picked photo that has no server id
     * yet, and a positive value is a server id; only positive ids are loaded by applyTimelineItem
     * and sent by buildSaveUrl.
     */
    int imageId1 = -1, imageId2 = -1, imageId3 = -1, imageId4 = -1;
    
    /**
     * Set by setPickedImage and cleared by setImageId; a true flag marks a slot whose picked photo
     * still needs an id, and getPickedUri and setImageId both serve the lowest such slot first.
     */
    boolean awaitingSlot1 = false, awaitingSlot2 = false, awaitingSlot3 = false, awaitingSlot4 = false;
    
    /**
     * Layout scale: the product of getEndY() and getEndX(), multiplied into every margin that
     * buildLayout sets.
     */
    float density;
    
    /**
     * Size of the scaled camera icon, taken from slot 1's copy and read again by setPickedImage.
     */
    int imageHeight = 0, imageWidth = 0;
    
    /**
     * URI of the photo picked for each slot, which getPickedUri returns while that slot is
     * awaiting an id.
     */
    Uri photoUri1, photoUri2, photoUri3, photoUri4;
    
    /**
     * Entry date from the arguments; every method that reads it splits it on "/" and indexes three
     * parts.
     */
    String date;
    
    /**
     * Adds the whole form onto the frame inside the scroll view. Each view uses TOP gravity (48)
     * and margins scaled by density, so views are placed by their margins rather than stacked by
     * the order they are added. It needs rootView, rootActivity, resources, date and timelineId to
     * be set first, as onCreate and onCreateView do.
     */
    private void buildLayout() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.timeline_edit_frame);
        // For example, getEndY 1.5 and getEndX 1.0 give density 1.5, so a margin of 80 becomes 120
        // pixels.
        this.density = this.rootActivity.getEndY() * this.rootActivity.getEndX();
        String titleText = this.resources.getString(R.string.timeline_edit_title);
        TextView titleTextView = new TextView(getActivity());
        // Text size is scaled by getEndX alone; for example, getEndX 0.5 gives a size of 8.
        titleTextView.setTextSize(this.rootActivity.getEndX() * 16.0f);
        titleTextView.setGravity(1);
        titleTextView.setTextColor(-16777216);
        titleTextView.setText(titleText);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the title spans the frame width and is
        // centred within it by gravity 1.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2);
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(-1, -2);
        titleParams.gravity = 48;
        titleParams.topMargin = (int)(18.0f * this.density);
        titleTextView.setLayoutParams(titleParams);
        frameLayout.addView(titleTextView);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 6dp in pixels; each photo view is made
        // this much narrower and shorter than its icon frame.
        int borderWidth = (int)TypedValue.applyDimension(1, 6.0f, getActivity().getResources().getDisplayMetrics());
        // The icon is read from a file under the folder given by AppPreferences'
        // getUrlCommonCommon, not from app resources. The file is decoded again for each slot, so
        // each slot gets its own Bitmap and drawable.
        Bitmap iconCamera = BitmapFactory
                .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/add_history_icon_camera.png")).getAbsolutePath());
        // Scaled only when getEndX differs from 1; for example, a 200x200 icon with getEndX 0.75
        // becomes 150x150, and that becomes the slot's frame size.
        if (this.rootActivity.getEndX() != 1.0F)
            iconCamera = AppUtils.scaleBitmap(iconCamera, (iconCamera.getWidth() * this.rootActivity.getEndX()), (iconCamera.getHeight() * this.rootActivity.getEndX()));
        // Recorded from slot 1's icon only; the later slots decode the same file and scale it the
        // same way.
        this.imageHeight = iconCamera.getHeight();
        this.imageWidth = iconCamera.getWidth();
        this.slot1Button = new ImageView(getActivity());
        this.slot1Button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.slot1Image = new ImageView(getActivity());
        this.slot1Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable iconCameraDrawable = new BitmapDrawable(getResources(), iconCamera);
        // View.setBackground exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            this.slot1Button.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot1Button.setBackground(iconCameraDrawable);
        }
        if (Build.VERSION.SDK_INT < 16) {
            this.slot1Image.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot1Image.setBackground(iconCameraDrawable);
        }
        // A tap is ignored while busy. Otherwise it stores slot 1 in pendingSlot and sends
        // "timeline_edit_get" through callback, and setPickedImage later reads pendingSlot to
        // decide where a picked photo goes.
        this.slot1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimelineEditFragment.this.busy)
                    return;
                TimelineEditFragment.this.pendingSlot = 1;
                TimelineEditFragment.this.callback.onMessage(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        // Long press offers to save the shown photo, and only when one is set. The cast holds for
        // drawables set through setImageBitmap. Returning true consumes the press, so the tap
        // handler does not also run.
        this.slot1Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View param1View) {
                if (TimelineEditFragment.this.slot1Image.getDrawable() != null)
                {
                    TimelineEditFragment.this.rootActivity.commonHelper.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.slot1Image.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        // The frame matches the icon size and sits at scaled (16, 80), and the photo view sits 6
        // scaled units further right and down. At density 1.5 the frame starts at (24, 120) and
        // the photo at (33, 129).
        FrameLayout.LayoutParams slot1Params = new FrameLayout.LayoutParams(iconCamera.getWidth(), iconCamera.getHeight());
        slot1Params.gravity = 48;
        slot1Params.topMargin = (int)(80.0F * this.density);
        slot1Params.leftMargin = (int)(16.0f * this.density);
        this.slot1Button.setLayoutParams(slot1Params);
        FrameLayout.LayoutParams slot1ImageParams = new FrameLayout.LayoutParams(iconCamera.getWidth() - borderWidth, iconCamera.getHeight() - borderWidth);
        slot1ImageParams.gravity = 48;
        slot1ImageParams.topMargin = (int)(86f * this.density);
        slot1ImageParams.leftMargin = (int)(22f * this.density);
        this.slot1Image.setLayoutParams(slot1ImageParams);
        // Hidden until setPickedImage or onResult gives it a bitmap.
        this.slot1Image.setVisibility(View.GONE);
        // The photo view is added after its button, so the FrameLayout draws it on top when both
        // are visible.
        frameLayout.addView(this.slot1Button);
        frameLayout.addView(this.slot1Image);
        iconCamera = BitmapFactory
                .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/add_history_icon_camera.png")).getAbsolutePath());
        if (this.rootActivity.getEndX() != 1.0F)
            iconCamera = AppUtils.scaleBitmap(iconCamera, (iconCamera.getWidth() * this.rootActivity.getEndX()), (iconCamera.getHeight() * this.rootActivity.getEndX()));
        this.slot2Button = new ImageView(getActivity());
        this.slot2Button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconCameraDrawable = new BitmapDrawable(getResources(), iconCamera);
        this.slot2Image = new ImageView(getActivity());
        this.slot2Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (Build.VERSION.SDK_INT < 16) {
            this.slot2Button.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot2Button.setBackground(iconCameraDrawable);
        }
        if (Build.VERSION.SDK_INT < 16) {
            this.slot2Image.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot2Image.setBackground(iconCameraDrawable);
        }
        // Same busy guard and message as slot 1, recording slot 2.
        this.slot2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimelineEditFragment.this.busy)
                    return;
                TimelineEditFragment.this.pendingSlot = 2;
                TimelineEditFragment.this.callback.onMessage(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.slot2Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View param1View) {
                if (TimelineEditFragment.this.slot2Image.getDrawable() != null)
                {
                    TimelineEditFragment.this.rootActivity.commonHelper.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.slot2Image.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams slot2Params = new FrameLayout.LayoutParams(iconCamera.getWidth(), iconCamera.getHeight());
        slot2Params.gravity = 48;
        slot2Params.topMargin = (int)(80.0f * this.density);
        // Slot 2 sits to the right of slot 1 in the same row; slots 3 and 4 repeat this pair of
        // positions at top margin 420, which gives the two-by-two grid.
        slot2Params.leftMargin = (int)(359.0f * this.density);
        this.slot2Button.setLayoutParams(slot2Params);
        FrameLayout.LayoutParams slot2ImageParams = new FrameLayout.LayoutParams(iconCamera.getWidth() - borderWidth, iconCamera.getHeight() - borderWidth);
        slot2ImageParams.gravity = 48;
        slot2ImageParams.topMargin = (int)(86f * this.density);
        slot2ImageParams.leftMargin = (int)(365f * this.density);
        this.slot2Image.setLayoutParams(slot2ImageParams);
        this.slot2Image.setVisibility(View.GONE);
        frameLayout.addView(this.slot2Button);
        frameLayout.addView(this.slot2Image);
        iconCamera = BitmapFactory
                .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/add_history_icon_camera.png")).getAbsolutePath());
        if (this.rootActivity.getEndX() != 1.0F)
            iconCamera = AppUtils.scaleBitmap(iconCamera, (iconCamera.getWidth() * this.rootActivity.getEndX()), (iconCamera.getHeight() * this.rootActivity.getEndX()));
        this.slot3Button = new ImageView(getActivity());
        this.slot3Button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconCameraDrawable = new BitmapDrawable(getResources(), iconCamera);
        this.slot3Image = new ImageView(getActivity());
        this.slot3Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (Build.VERSION.SDK_INT < 16) {
            this.slot3Button.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot3Button.setBackground(iconCameraDrawable);
        }
        if (Build.VERSION.SDK_INT < 16) {
            this.slot3Image.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot3Image.setBackground(iconCameraDrawable);
        }
        // Same busy guard and message as slot 1, recording slot 3.
        this.slot3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimelineEditFragment.this.busy)
                    return;
                TimelineEditFragment.this.pendingSlot = 3;
                TimelineEditFragment.this.callback.onMessage(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.slot3Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View param1View) {
                if (TimelineEditFragment.this.slot3Image.getDrawable() != null)
                {
                    TimelineEditFragment.this.rootActivity.commonHelper.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.slot3Image.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams slot3Params = new FrameLayout.LayoutParams(iconCamera.getWidth(), iconCamera.getHeight());
        slot3Params.gravity = 48;
        slot3Params.topMargin = (int)(420.0f * this.density);
        slot3Params.leftMargin = (int)(16.0f * this.density);
        this.slot3Button.setLayoutParams(slot3Params);
        FrameLayout.LayoutParams slot3ImageParams = new FrameLayout.LayoutParams(iconCamera.getWidth() - borderWidth, iconCamera.getHeight() - borderWidth);
        slot3ImageParams.gravity = 48;
        slot3ImageParams.topMargin = (int)(426f * this.density);
        slot3ImageParams.leftMargin = (int)(22f * this.density);
        this.slot3Image.setLayoutParams(slot3ImageParams);
        this.slot3Image.setVisibility(View.GONE);
        frameLayout.addView(this.slot3Button);
        frameLayout.addView(this.slot3Image);
        iconCamera = BitmapFactory
                .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/add_history_icon_camera.png")).getAbsolutePath());
        if (this.rootActivity.getEndX() != 1.0F)
            iconCamera = AppUtils.scaleBitmap(iconCamera, (iconCamera.getWidth() * this.rootActivity.getEndX()), (iconCamera.getHeight() * this.rootActivity.getEndX()));
        this.slot4Button = new ImageView(getActivity());
        this.slot4Button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconCameraDrawable = new BitmapDrawable(getResources(), iconCamera);
        this.slot4Image = new ImageView(getActivity());
        this.slot4Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (Build.VERSION.SDK_INT < 16) {
            this.slot4Button.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot4Button.setBackground(iconCameraDrawable);
        }
        if (Build.VERSION.SDK_INT < 16) {
            this.slot4Image.setBackgroundDrawable(iconCameraDrawable);
        } else {
            this.slot4Image.setBackground(iconCameraDrawable);
        }
        // Same busy guard and message as slot 1, recording slot 4.
        this.slot4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimelineEditFragment.this.busy)
                    return;
                TimelineEditFragment.this.pendingSlot = 4;
                TimelineEditFragment.this.callback.onMessage(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.slot4Button.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View param1View) {
                if (TimelineEditFragment.this.slot4Image.getDrawable() != null)
                {
                    TimelineEditFragment.this.rootActivity.commonHelper.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.slot4Image.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams slot4Params = new FrameLayout.LayoutParams(iconCamera.getWidth(), iconCamera.getHeight());
        slot4Params.gravity = 48;
        slot4Params.topMargin = (int)(420.0f * this.density);
        slot4Params.leftMargin = (int)(359.0f * this.density);
        this.slot4Button.setLayoutParams(slot4Params);
        FrameLayout.LayoutParams slot4ImageParams = new FrameLayout.LayoutParams(iconCamera.getWidth() - borderWidth, iconCamera.getHeight() - borderWidth);
        slot4ImageParams.gravity = 48;
        slot4ImageParams.topMargin = (int)(426f * this.density);
        slot4ImageParams.leftMargin = (int)(365f * this.density);
        this.slot4Image.setLayoutParams(slot4ImageParams);
        this.slot4Image.setVisibility(View.GONE);
        frameLayout.addView(this.slot4Button);
        frameLayout.addView(this.slot4Image);
        // Decorative comment icon placed just above the date and memo field, scaled the same way
        // as the camera icons.
        Bitmap commentIcon = BitmapFactory
                .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/history_comment.png")).getAbsolutePath());
        if (this.rootActivity.getEndX() != 1.0F)
            commentIcon = AppUtils.scaleBitmap(commentIcon, (commentIcon.getWidth() * this.rootActivity.getEndX()), (commentIcon.getHeight() * this.rootActivity.getEndX()));
        ImageView commentImageView = new ImageView(getActivity());
        commentImageView.setImageBitmap(commentIcon);
        FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(commentIcon.getWidth(), commentIcon.getHeight());
        commentParams.gravity = 48;
        commentParams.topMargin = (int)(795.0f * this.density);
        commentParams.leftMargin = (int)(14.0f * this.density);
        commentImageView.setLayoutParams(commentParams);
        frameLayout.addView(commentImageView);
        TextView dateTextView = new TextView(getActivity());
        dateTextView.setTextSize(this.rootActivity.getEndX() * 15.0f);
        dateTextView.setGravity(1);
        dateTextView.setTextColor(-3355444);
        // The stored date is year/month/day; reorder it for the current locale
        String dateText;
        // ja, zh_TW and yo locales show the date as stored, th and vi show day/month/year, and all
        // others show month/day/year. For example, "2020/03/15" becomes "15/03/2020" or
        // "03/15/2020". contains() matches anywhere in the locale string, so "ja_JP" takes the
        // first branch.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            dateText = this.date;
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            String[] strParts = this.date.split("/");
            dateText = strParts[2] + "/" + strParts[1] + "/" + strParts[0];
        } else {
            String[] strParts = this.date.split("/");
            dateText = strParts[1] + "/" + strParts[2] + "/" + strParts[0];
        }
        dateTextView.setText(dateText);
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(-1, -2);
        dateParams.gravity = 48;
        dateParams.topMargin = (int)(823.0f * this.density);
        dateParams.leftMargin = (int)(465.0f * this.density);
        dateTextView.setLayoutParams(dateParams);
        frameLayout.addView(dateTextView);
        String part1 = this.resources.getString(R.string.timeline_edit_hint);
        String part2 = this.resources.getString(R.string.timeline_edit_hint_2);
        this.memoEditText = new EditText(getActivity());
        this.memoEditText.setHintTextColor(Color.parseColor("#CBCBCB"));
        // The two hint strings are joined by a space inside <small>, so the hint renders smaller
        // than typed text.
        this.memoEditText.setHint(Html.fromHtml("<small>" + part1 + " " + part2 + "</small>"));
        this.memoEditText.setGravity(48);
        this.memoEditText.setPadding(0, 0, 0, 0);
        // A background colour of 0 is fully transparent, so the screen background shows behind the
        // memo.
        this.memoEditText.setBackgroundColor(0);
        // Layer type 1 is LAYER_TYPE_SOFTWARE.
        this.memoEditText.setLayerType(1, null);
        // Returning false leaves each touch to the EditText's own handling.
        this.memoEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View param1View, MotionEvent param1MotionEvent) { return false; }
        });
        // Width and height are 87% and 15.8% of getDensity(); for example, 1080 gives 939 by 170
        // pixels.
        FrameLayout.LayoutParams memoParams = new FrameLayout.LayoutParams((int)(this.rootActivity.getDensity() * 0.87D), (int)(this.rootActivity.getDensity() * 0.158D));
        memoParams.gravity = 48;
        memoParams.topMargin = (int)(906.0f * this.density);
        memoParams.leftMargin = (int)(50.0f * this.density);
        this.memoEditText.setLayoutParams(memoParams);
        frameLayout.addView(this.memoEditText);
        // New entry: the same size and position are applied again and the method stops here, so no
        // delete button is added.
        if (this.timelineId == -1) {
            FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams((int)(this.rootActivity.getDensity() * 0.87D), (int)(this.rootActivity.getDensity() * 0.158D));
            emptyParams.gravity = 48;
            emptyParams.topMargin = (int)(906.0f * this.density);
            emptyParams.leftMargin = (int)(50.0f * this.density);
            this.memoEditText.setLayoutParams(emptyParams);
            return;
        } 
        Bitmap deleteIcon = BitmapFactory.decodeFile(
                (new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "history/timeline_edit_delete.png")).getAbsolutePath());
        if (this.rootActivity.getEndX() != 1.0F)
            deleteIcon = AppUtils.scaleBitmap(deleteIcon, (deleteIcon.getWidth() * this.rootActivity.getEndX()), (deleteIcon.getHeight() * this.rootActivity.getEndX()));
        ImageButton deleteButton = new ImageButton(getActivity());
        deleteButton.setImageBitmap(deleteIcon);
        // Unlike the slot taps, this does not check busy. It clears the flag and sends
        // "timeline_edit_remove" through callback.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View param1View) {
                TimelineEditFragment.this.busy = false;
                TimelineEditFragment.this.callback.onMessage(TimelineEditFragment.this.tag, "timeline_edit_remove", null);
            }
        });
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(deleteIcon.getWidth(), deleteIcon.getHeight());
        // Gravity 1 centres the button horizontally, so only a top margin is needed.
        deleteParams.gravity = 1;
        deleteParams.topMargin = (int)(1083.0f * this.density);
        deleteButton.setLayoutParams(deleteParams);
        frameLayout.addView(deleteButton);
    }
    
    /**
     * Copies an existing entry into the form. The memo is copied unless it is the single space
     * that buildDeleteUrl sends as content. Each positive image id is stored in its slot field and
     * requested from apiClient. onResult later finds the slot by comparing the returned id with
     * these fields, so each field is set before its request. This must run after buildLayout,
     * which creates memoEditText.
     */
    private void applyTimelineItem() {
        if (this.timelineItem == null)
            return;
        if (!this.timelineItem.getContent().equals(" "))
            this.memoEditText.setText(this.timelineItem.getContent());
        if (this.timelineItem.getImage1Id() > 0) {
            this.imageId1 = this.timelineItem.getImage1Id();
            String imageStr = String.valueOf(this.imageId1);
            // The request query is "id=" plus the id, with the bare id string passed as well; for
            // example, id 42 gives "id=42" and "42".
            this.apiClient.loadImage(getActivity(), "id=" + imageStr, imageStr);
        } 
        if (this.timelineItem.getImage2Id() > 0) {
            this.imageId2 = this.timelineItem.getImage2Id();
            String imageStr = String.valueOf(this.imageId2);
            this.apiClient.loadImage(getActivity(), "id=" + imageStr, imageStr);
        } 
        if (this.timelineItem.getImage3Id() > 0) {
            this.imageId3 = this.timelineItem.getImage3Id();
            String imageStr = String.valueOf(this.imageId3);
            this.apiClient.loadImage(getActivity(), "id=" + imageStr, imageStr);
        } 
        if (this.timelineItem.getImage4Id() > 0) {
            this.imageId4 = this.timelineItem.getImage4Id();
            String imageStr = String.valueOf(this.imageId4);
            this.apiClient.loadImage(getActivity(), "id=" + imageStr, imageStr);
        } 
    }
    
    /**
     * Gives a new server id to the lowest-numbered slot still awaiting one and clears that slot's
     * flag; when no slot is awaiting, the id is dropped. getPickedUri checks the slots in the same
     * order, so the id should belong to the photo whose URI it last returned. Example: with slots
     * 2 and 4 awaiting, setImageId(57) sets imageId2 to 57 and leaves slot 4 for the next call.
     */
    public void setImageId(int imageId) {
        if (this.awaitingSlot1) {
            this.imageId1 = imageId;
            this.awaitingSlot1 = false;
        } else if (this.awaitingSlot2) {
            this.imageId2 = imageId;
            this.awaitingSlot2 = false;
        } else if (this.awaitingSlot3) {
            this.imageId3 = imageId;
            this.awaitingSlot3 = false;
        } else if (this.awaitingSlot4) {
            this.imageId4 = imageId;
            this.awaitingSlot4 = false;
        } 
    }
    
    /**
     * Shows a picked photo in the slot named by pendingSlot, after shrinking it to fit within
     * getDensity() wide and getStartX() high while keeping its aspect ratio. The slot's id becomes
     * 0 and its awaiting flag is set, so buildSaveUrl leaves the image out until setImageId
     * supplies an id. pendingSlot is reset to 0 at the end; if it did not hold a value from 1 to
     * 4, the bitmap is not shown.
     */
    public void setPickedImage(Bitmap bitmap, Uri uri) {
        // Width check first; for example, 2160x1620 with getDensity 1080 gives a ratio of 0.5 and
        // a size of 1080x810.
        if (bitmap.getWidth() > this.rootActivity.getDensity()) {
            float ratio = this.rootActivity.getDensity() / bitmap.getWidth();
            bitmap = AppUtils.scaleBitmap(bitmap, (bitmap.getWidth() * ratio), (bitmap.getHeight() * ratio));
        } 
        // The height check runs on the already width-scaled bitmap; with getStartX 600, 810 gives
        // a ratio of about 0.741 and a size of 800x600.
        if (bitmap.getHeight() > this.rootActivity.getStartX()) {
            float ratio = this.rootActivity.getStartX() / bitmap.getHeight();
            bitmap = AppUtils.scaleBitmap(bitmap, (bitmap.getWidth() * ratio), (bitmap.getHeight() * ratio));
        } 
        int borderWidth = (int)TypedValue.applyDimension(1, 6.0f, getActivity().getResources().getDisplayMetrics());
        float density = this.rootActivity.getEndY() * this.rootActivity.getEndX();
        float diff = borderWidth * density;
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int)(this.imageWidth - diff), (int)(this.imageHeight - diff));
        switch (this.pendingSlot) {
            case 1:
                this.imageId1 = 0;
                this.awaitingSlot1 = true;
                // Clearing both backgrounds removes the camera icon, so only the photo shows in
                // this slot.
                this.slot1Button.setBackground(null);
                this.slot1Image.setBackground(null);
                this.slot1Image.setImageBitmap(bitmap);
                this.slot1Image.setVisibility(View.VISIBLE);
                this.photoUri1 = uri;
                break;
            case 2:
                this.imageId2 = 0;
                this.awaitingSlot2 = true;
                this.slot2Button.setBackground(null);
                this.slot2Image.setBackground(null);
                this.slot2Image.setImageBitmap(bitmap);
                this.slot2Image.setVisibility(View.VISIBLE);
                this.photoUri2 = uri;
                break;
            case 3:
                this.imageId3 = 0;
                this.awaitingSlot3 = true;
                this.slot3Button.setBackground(null);
                this.slot3Image.setBackground(null);
                this.slot3Image.setImageBitmap(bitmap);
                this.slot3Image.setVisibility(View.VISIBLE);
                this.photoUri3 = uri;
                break;
            case 4:
                this.imageId4 = 0;
                this.awaitingSlot4 = true;
                this.slot4Button.setBackground(null);
                this.slot4Image.setBackground(null);
                this.slot4Image.setImageBitmap(bitmap);
                this.slot4Image.setVisibility(View.VISIBLE);
                this.photoUri4 = uri;
                break;
        } 
        this.pendingSlot = 0;
    }
    
    /**
     * Receives a loaded image or a status from apiClient. The "maintenance" id is forwarded
     * through callback and returns before parsing, since Integer.valueOf would throw on it.
     * Otherwise the view updates are posted to the main looper, so they run on the UI thread
     * whichever thread delivered the result.
     */
    @Override
    public void onResult(final Bitmap bitmap, final String id) {
        if (id.equals("maintenance")) {
            this.callback.onMessage(this.tag, "maintenance", null);
            return;
        } 
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int imageId = Integer.valueOf(id).intValue();
                ImageView targetImage = null;
                // The first slot whose id equals the parsed id gets the bitmap, so a duplicate id
                // fills only the lower slot; an id that matches no slot changes nothing.
                if (TimelineEditFragment.this.imageId1 == imageId) {
                    TimelineEditFragment.this.slot1Button.setBackground(null);
                    TimelineEditFragment.this.slot1Image.setBackground(null);
                    TimelineEditFragment.this.slot1Image.setImageBitmap(bitmap);
                    TimelineEditFragment.this.slot1Image.setVisibility(View.VISIBLE);
                    targetImage = TimelineEditFragment.this.slot1Image;
                } else if (TimelineEditFragment.this.imageId2 == imageId) {
                    TimelineEditFragment.this.slot2Button.setBackground(null);
                    TimelineEditFragment.this.slot2Image.setBackground(null);
                    TimelineEditFragment.this.slot2Image.setImageBitmap(bitmap);
                    TimelineEditFragment.this.slot2Image.setVisibility(View.VISIBLE);
                    targetImage = TimelineEditFragment.this.slot2Image;
                } else if (TimelineEditFragment.this.imageId3 == imageId) {
                    TimelineEditFragment.this.slot3Button.setBackground(null);
                    TimelineEditFragment.this.slot3Image.setBackground(null);
                    TimelineEditFragment.this.slot3Image.setImageBitmap(bitmap);
                    TimelineEditFragment.this.slot3Image.setVisibility(View.VISIBLE);
                    targetImage = TimelineEditFragment.this.slot3Image;
                } else if (TimelineEditFragment.this.imageId4 == imageId) {
                    TimelineEditFragment.this.slot4Button.setBackground(null);
                    TimelineEditFragment.this.slot4Image.setBackground(null);
                    TimelineEditFragment.this.slot4Image.setImageBitmap(bitmap);
                    TimelineEditFragment.this.slot4Image.setVisibility(View.VISIBLE);
                    targetImage = TimelineEditFragment.this.slot4Image;
                } 
                // Forces a redraw of the slot that received the bitmap.
                if (targetImage != null)
                    targetImage.invalidate();
            }
        });
    }
    
    /**
     * True while any slot holds a picked photo without an id; each setImageId call clears one
     * flag.
     */
    public boolean isAwaitingImage() {
        return (this.awaitingSlot1 || this.awaitingSlot2 || this.awaitingSlot3 || this.awaitingSlot4);
    }
    
    /**
     * Returns the URI of the slot that setImageId will fill next, checking in the same 1-to-4
     * order so the two stay paired; returns null when no slot is awaiting.
     */
    public Uri getPickedUri() {
        if (this.awaitingSlot1)
            return this.photoUri1; 
        if (this.awaitingSlot2)
            return this.photoUri2; 
        if (this.awaitingSlot3)
            return this.photoUri3; 
        if (this.awaitingSlot4)
            return this.photoUri4; 
        return null;
    }
    
    /**
     * Test-and-set: returns the previous value and leaves busy true. The first caller gets false
     * and may go on, while later callers get true until busy is cleared.
     */
    public boolean acquireBusy() {
        boolean wasBusy = this.busy;
        if (!this.busy)
            this.busy = true; 
        return wasBusy;
    }
    
    /**
     * Builds the save parameters from the shared fields: the entry id (only when timelineId is not
     * -1), the user id, year, month and day, the trimmed memo, and each positive image id. A
     * trimmed memo that is empty or longer than 100 characters makes it clear busy and return an
     * empty string, and that empty result marks the rejection. For a new entry the string starts
     * with "&users_id=".
     */
    public String buildSaveUrl() {
        String[] dateParts = this.date.split("/");
        String params = "";
        if (this.timelineId != -1)
            params = params + "id=" + String.valueOf(this.timelineId); 
        params = params + "&users_id=" + RootActivityImpl.userInfo.getUserId();
        // The date parts are read in the locale's order: ja, zh_TW and yo as year/month/day, th
        // and vi as day/month/year, and others as month/day/year. For example, "03/15/2020" in an
        // English locale gives year=2020, month=03 and date=15.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            params = params + "&year=" + dateParts[0];
            params = params + "&month=" + dateParts[1];
            params = params + "&date=" + dateParts[2];
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            params = params + "&year=" + dateParts[2];
            params = params + "&month=" + dateParts[1];
            params = params + "&date=" + dateParts[0];
        } else {
            params = params + "&year=" + dateParts[2];
            params = params + "&month=" + dateParts[0];
            params = params + "&date=" + dateParts[1];
        } 
        SpannableStringBuilder textContent = (SpannableStringBuilder)this.memoEditText.getText();
        String content = textContent.toString().trim();
        if (content.isEmpty() || content.length() == 0 || content.length() > 100) {
            this.busy = false;
            return "";
        } 
        params = params + "&content=" + content;
        // Ids of 0 (picked but not yet given an id) and -1 (never set) are left out.
        if (this.imageId1 > 0)
            params = params + "&image1_id=" + String.valueOf(this.imageId1); 
        if (this.imageId2 > 0)
            params = params + "&image2_id=" + String.valueOf(this.imageId2); 
        if (this.imageId3 > 0)
            params = params + "&image3_id=" + String.valueOf(this.imageId3); 
        if (this.imageId4 > 0)
            params = params + "&image4_id=" + String.valueOf(this.imageId4); 
        return params;
    }
    
    /**
     * Builds parameters that blank the entry. It sends the same id, user and date fields as
     * buildSaveUrl, a content of one space, and fixed image ids. applyTimelineItem treats that
     * space as no memo and ids of 0 or less as no image.
     */
    public String buildDeleteUrl() {
        String parsedDate = "";
        // dateMode 0 means date is year/month/day. It is parsed and reformatted into the locale's
        // order so the shared indexing below reads it correctly; for example, "2020/03/15" becomes
        // "15/03/2020" for th and vi and "03/15/2020" for most others. Any other mode uses date as
        // it stands.
        if (this.dateMode == 0) {
            Date tmpDate1 = null;
            SimpleDateFormat tmpFormat1 = new SimpleDateFormat("yyyy/MM/dd");
            try {
                tmpDate1 = tmpFormat1.parse(this.date);
            } catch (ParseException ex) {}
            SimpleDateFormat tmpFormat2;
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                tmpFormat2 = new SimpleDateFormat("yyyy/MM/dd");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                tmpFormat2 = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                tmpFormat2 = new SimpleDateFormat("MM/dd/yyyy");
            } 
            parsedDate = tmpFormat2.format(tmpDate1);
        } else {
            parsedDate = this.date;
        } 
        // Same locale branches as buildSaveUrl, so after reformatting, year, month and date come
        // from the right parts.
        String[] date = parsedDate.split("/");
        String params = "";
        if (this.timelineId != -1)
            params = params + "id=" + String.valueOf(this.timelineId); 
        params = params + "&users_id=" + RootActivityImpl.userInfo.getUserId();
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            params = params + "&year=" + date[0];
            params = params + "&month=" + date[1];
            params = params + "&date=" + date[2];
        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            params = params + "&year=" + date[2];
            params = params + "&month=" + date[1];
            params = params + "&date=" + date[0];
        } else {
            params = params + "&year=" + date[2];
            params = params + "&month=" + date[0];
            params = params + "&date=" + date[1];
        } 
        // Fixed blank values; buildSaveUrl would reject a memo of one space after trimming, but
        // here it is sent directly.
        params = params + "&content= ";
        params = params + "&image1_id=-1";
        params = params + "&image2_id=0";
        params = params + "&image3_id=0";
        params = params + "&image4_id=0";
        return params;
    }
    
    /**
     * Reads the entry's arguments and looks up its stored item. apiClient is created and
     * registered here, before onCreateView calls applyTimelineItem, so image results reach
     * onResult. When timelineId is not -1, the first item in RootActivityImpl.requestParams with
     * that id and content other than the default install text becomes timelineItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TimelineEditFragment";
        this.busy = false;
        this.apiClient = new PalletImageManager(getActivity());
        this.apiClient.setListener(this);
        Bundle args = getArguments();
        this.date = args.getString("TIMELINE_DATE");
        this.timelineId = args.getInt("TIMELINE_ID");
        this.dateMode = args.getInt("TIMELINE_DATE_DETAIL");
        this.rootActivity = (RootActivityImpl)getActivity();
        this.resources = getActivity().getResources();
        String defaultText = this.resources.getString(R.string.timeline_install_txt);
        if (this.timelineId != -1)
            for (TimeLineList.TimeLineItem item : RootActivityImpl.requestParams.getItems()) {
                if (item.getId() == this.timelineId && 
                    !item.getContent().equals(defaultText)) {
                    this.timelineItem = item;
                    break;
                } 
            }  
    }
    
    /**
     * Builds the screen only when there is no saved state: it inflates the base layout, sets the
     * background image from a file, adds the form, and then fills it. With a saved state nothing
     * is built and the current rootView field is returned as it is. buildLayout must come before
     * applyTimelineItem because applyTimelineItem writes into memoEditText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
            // Set again here, as in onCreate, because buildLayout reads both.
            this.rootActivity = (RootActivityImpl)getActivity();
            this.resources = getActivity().getResources();
            Bitmap bgBitmap = BitmapFactory
                    .decodeFile((new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png")).getAbsolutePath());
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bgBitmap);
            this.rootView.setBackground(backgroundImage);
            buildLayout();
            applyTimelineItem();
        } 
        return this.rootView;
    }
    
    /**
     * Detaches all child views and drops the root reference before the superclass runs its own
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.rootView != null) {
            this.rootView.removeAllViews();
            this.rootView = null;
        } 
        super.onDestroy();
    }
    
    /**
     * On each resume it reinitialises the activity's screen and services, sets the navigation
     * bar's left and right icons and click handlers to codes 2 and 3, and hides the footer when
     * one exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.rootActivity != null) {
            this.rootActivity.initializeScreenAndServices();
            if (this.rootActivity.navigationFragment != null) {
                this.rootActivity.navigationFragment.setLeftIcon(2);
                this.rootActivity.navigationFragment.setLeftClickListener(2);
                this.rootActivity.navigationFragment.setRightIcon(3);
                this.rootActivity.navigationFragment.setRightClickListener(3);
            } 
            if (this.rootActivity.footerFragment != null)
                this.rootActivity.setFooterVisible(false); 
        } 
    }
}
