/*
 * Shows a month calendar of reservation and timeline history, with a detail panel for the next
 * upcoming reservation. onCreateView inflates the layout once and starts this fragment as a thread
 * that waits 400 ms and then, on the main thread, builds every view in createViews, fills the 6×7
 * day grid in updateDays and places markers in refreshMarkers. The calendar field holds the
 * displayed month, pinned to day 1. selectedCol/selectedRow and todayCol/todayRow address grid
 * cells as col + row * 7. selectDay turns a cell into reserveId and timelineId, which the reserve
 * button and openTimeline pass on through callback.onLog.
 */
package jp.gartador.copro.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ReserveData.Reservation;
import jp.gartador.copro.config.TimeLineList.TimeLineItem;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Runs itself as the thread started in onCreateView, and all view work is posted back to the main
 * looper from run.
 */
public class HistoryFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Product of activity.getEndY() and getEndX(), set in onCreate. Marker placement uses it,
     * while other layout code recomputes the same product as a local rate.
     */
    float scale;
    Resources resources;
    /**
     * Grid position of today's cell, or -1 when the displayed month is not the current one. Each
     * updateDays pass resets and recomputes it.
     */
    int todayRow = -1;
    int todayCol = -1;

    /**
     * Selected grid cell, -1 for none. selectDay sets both values together and the touch handler
     * clears them together. The position survives month changes, so the same grid position is
     * reselected in the new month.
     */
    int selectedCol = -1; // 選択
    int selectedRow = -1; // 選択

    /**
     * Displayed month. updateDays sets its day to 1, so moving by one month in previousMonth or
     * nextMonth never overflows into the month after, as day 31 would.
     */
    Calendar calendar = Calendar.getInstance();

    RelativeLayout rootView;
    RootActivityImpl activity;

    ImageView background;
    TextView monthLabel;
    /**
     * Holds the 42 day cells in grid order, index col + row * 7 with rows of seven. onDestroy sets
     * it to null, and run recreates it before createViews fills it.
     */
    ArrayList<TextView> dayCells = new ArrayList<>();
    ImageView todayMarker;
    ImageView selectedMarker;

    TextView dateText;
    TextView timeText;
    TextView titleText;
    ImageView emptyLabel;

    /**
     * Id of the first matching reservation for the selected day, or -1. The reserve button sends
     * it as RESERVE_ID.
     */
    int reserveId = -1;
    /**
     * Id of the first matching timeline item for the selected day, or -1. openTimeline sends it as
     * TIMELINE_ID.
     */
    int timelineId = -1;

    /**
     * Adds every view to history_frame inside scrollView1 in drawing order, background first, so
     * later views draw over the calendar image. Each bitmap is read from a file under the
     * AppPreferences paths and, when getEndX() is not 1, scaled by endX in both directions;
     * margins are design values multiplied by rate. It must run before updateDays, refreshMarkers
     * and showUpcomingDetail, which all use the fields it assigns.
     */
    private void createViews() {

        FrameLayout scrollFrame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.history_frame);

        // endX alone scales bitmaps and text sizes, and endX * endY, kept as rate below, scales
        // margins.
        float endX = activity.getEndX();
        float endY = activity.getEndY();

        // カレンダー背景
        Bitmap backgroundCanlendar = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "history/calendar_background.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            // Width and height are both multiplied by endX, keeping the aspect ratio; for example,
            // a 700×900 image with endX 0.5 becomes 350×450.
            backgroundCanlendar = AppUtils.scaleBitmap(backgroundCanlendar,
                    backgroundCanlendar.getWidth() * endX,
                    backgroundCanlendar.getHeight() * endX);
        }
        float rate = endY * endX;
        background = new ImageView(this.getActivity());
        background.setImageBitmap(backgroundCanlendar);

        // Sizing the view to the bitmap shows the image unscaled, so touch coordinates in its
        // listener match image pixels.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                backgroundCanlendar.getWidth(),
                backgroundCanlendar.getHeight());

        background.setLayoutParams(lparams);

        scrollFrame.addView(background);

        // 月ラベル
        monthLabel = new TextView(this.getActivity());
        monthLabel.setTextSize(20 * endX);
        monthLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        monthLabel.setTextColor(Color.rgb(114, 105, 58));

        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        // Example: with rate 0.8 the label sits 14 pixels below the top, since the int cast
        // truncates 14.4.
        lparams.topMargin = (int)(18 * rate);
        monthLabel.setLayoutParams(lparams);
        scrollFrame.addView(monthLabel);

        // PrevButton
        Bitmap prevButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_arrow_left.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            prevButton = AppUtils.scaleBitmap(prevButton,
                    prevButton.getWidth() * endX,
                    prevButton.getHeight() * endX);
        }
        ImageButton prevImageButton = new ImageButton(this.getActivity());
        prevImageButton.setImageBitmap(prevButton);
        // setBackground exists only from API 16 (JELLY_BEAN), so older versions use
        // setBackgroundDrawable. Clearing the background leaves only the arrow image visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            prevImageButton.setBackgroundDrawable(null);
        } else {
            prevImageButton.setBackground(null);
        }
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(10 * rate);
        prevImageButton.setLayoutParams(lparams);
        // Both arrows change the calendar's month and then redraw the grid and the markers, as
        // shown in previousMonth and nextMonth.
        prevImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryFragment.this.previousMonth();
            }
        });
        scrollFrame.addView(prevImageButton);

        // NextButton
        Bitmap nextButton = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_arrow_right.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            nextButton = AppUtils.scaleBitmap(nextButton,
                    nextButton.getWidth() * endX,
                    nextButton.getHeight() * endX);
        }
        ImageButton nextImageButton = new ImageButton(this.getActivity());
        nextImageButton.setImageBitmap(nextButton);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            nextImageButton.setBackgroundDrawable(null);
        } else {
            nextImageButton.setBackground(null);
        }
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(10 * rate);
        // Only the next arrow gets a left margin, which places it 640 design pixels to the right;
        // the previous arrow stays at the left edge.
        lparams.leftMargin = (int)(640 * rate);
        nextImageButton.setLayoutParams(lparams);
        nextImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryFragment.this.nextMonth();
            }
        });
        scrollFrame.addView(nextImageButton);

        // Today
        Bitmap today = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_today.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            today = AppUtils.scaleBitmap(today,
                    today.getWidth() * endX,
                    today.getHeight() * endX);
        }
        // No layout params are set here, because updateDays positions this marker and toggles its
        // visibility.
        todayMarker = new ImageView(this.getActivity());
        todayMarker.setImageBitmap(today);
        scrollFrame.addView(todayMarker);

        // On
        Bitmap on = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_on.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            on = AppUtils.scaleBitmap(on,
                    on.getWidth() * endX,
                    on.getHeight() * endX);
        }
        selectedMarker = new ImageView(this.getActivity());
        selectedMarker.setImageBitmap(on);
        // The marker is one cell square, getDensity() / 7, the same cell size that the grid and
        // the touch handler use.
        lparams = new FrameLayout.LayoutParams(
                (int)(activity.getDensity() / 7.0f),
                (int)(activity.getDensity() / 7.0f));
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(2 * rate);
        selectedMarker.setLayoutParams(lparams);

        // Stays hidden until a cell is selected by touch.
        selectedMarker.setVisibility(View.INVISIBLE);
        scrollFrame.addView(selectedMarker);

        // カレンダー背景のイベント
        background.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recomputed on each touch from the activity rather than taken from the enclosing
                // method's rate.
                float rate = activity.getEndY() * activity.getEndX();
                int col = (int)(event.getX() / (activity.getDensity() / 7.0f));
                // The grid starts 125 design pixels down. Example with getDensity() 700 (cells of
                // 100) and rate 1: a touch at (250, 360) gives col 2 and row 2, cell index 16. The
                // int cast truncates toward zero, so a touch less than one cell above the grid
                // also gives row 0, and the check on the raw offset below rejects it.
                int row = (int)((event.getY() - 125 * rate) / (activity.getDensity() / 7.0f));

                // 範囲外
                if (row > 5) {
                    if (selectedCol > -1 && selectedRow > -1)
                    {

                    }

                    // Each out-of-range branch returns false without changing the selection,
                    // leaving the event unconsumed.
                    return false;
                }

                // 範囲外
                if (row < 0) {
                    if (selectedCol > -1 && selectedRow > -1)
                    {

                    }

                    return false;
                }

                // 範囲外
                if (event.getY() - 125 * rate < 0) {
                    if (selectedCol > -1 && selectedRow > -1)
                    {

                    }

                    return false;
                }

                // 選択マーカ表示
                FrameLayout.LayoutParams lparamsSelectedMarker = new FrameLayout.LayoutParams(
                        (int)(activity.getDensity() / 7.0f),
                        (int)(activity.getDensity() / 7.0f));
                lparamsSelectedMarker.gravity = Gravity.TOP;
                // The selection marker uses a fixed step of 103.5 design pixels per cell, not
                // getDensity() / 7. Example: row 2, col 3 with rate 1 gives topMargin 347 and
                // leftMargin 310.
                lparamsSelectedMarker.topMargin = (int)(140.5 * rate + row * 103.5 * rate);
                lparamsSelectedMarker.leftMargin = (int)(col * 103.5 * rate);
                selectedMarker.setLayoutParams(lparamsSelectedMarker);

                // Restores the previous selection's colour. With no selection the index is -1 + -1
                // * 7 = -8, so this step is skipped.
                if (selectedCol + selectedRow * 7 < 42 && selectedCol + selectedRow * 7 >= 0) {
                    // 選択解除
                    TextView deselect = dayCells.get(selectedCol + selectedRow * 7);
                    String deselectDate = deselect.getText().toString();
                    // 本日
                    if(todayCol == selectedCol && todayRow == selectedRow) {
                        deselect.setTextColor(Color.WHITE);
                    }
                    // 週間カレンダー外月日
                    else {
                        // A cell in rows 4 and 5 holding 14 or less, or in rows 0 and 1 holding
                        // more than 14, is a day of a neighbouring month and goes back to light
                        // grey; any other cell gets the normal month colour.
                        if ((selectedRow >= 4 && Integer.valueOf(deselectDate) <= 14) ||
                                (selectedRow < 2 && Integer.valueOf(deselectDate) > 14))
                        {
                            deselect.setTextColor(Color.LTGRAY);
                        }
                        // ふつう
                        else {
                            deselect.setTextColor(Color.rgb(114, 105, 58));
                        }
                    }
                }

                // クリック位置が選択位置だったらクリア
                if (col == selectedCol && row == selectedRow) {
                    // 選択マーカ非表示
                    selectedMarker.setVisibility(View.INVISIBLE);
                    // Touching the selected cell again clears the selection and both ids. The
                    // cell's colour was already restored above.
                    selectedCol = -1;
                    selectedRow = -1;
                    reserveId = -1;
                    timelineId = -1;

                    return false;
                }

                // Index into dayCells; for example, col 2 and row 2 give 16. The checks below keep
                // it within the list.
                int dayNumber = (int) col + row * 7;

                // 範囲外
                if (dayNumber >= dayCells.size()) {
                    // 選択マーカ非表示
                    selectedMarker.setVisibility(View.INVISIBLE);
                    return false;
                }

                // 範囲外
                if (dayNumber < 0) {
                    // 選択マーカ非表示
                    selectedMarker.setVisibility(View.INVISIBLE);
                    return false;
                }

                // select
                TextView tv = dayCells.get(dayNumber);

                // Selected cells show white text, the same colour as today's cell.
                tv.setTextColor(Color.WHITE);

                // 選択マーカ表示
                selectedMarker.setVisibility(View.VISIBLE);

                // selectDay stores the new position and looks up reserveId and timelineId for that
                // date.
                selectDay(col, row);

                return false;
            }
        });

        // Starts with a fresh list, so indices 0 to 41 refer to the cells created below and not to
        // cells of an earlier build.
        if (dayCells.size() != 0)
        {
            dayCells.clear();
            dayCells = new ArrayList<TextView>();
        }

        // TextView の追加
        for(int i = 0; i < 42; i++) {
            // 42 cells give six weeks of seven days, enough for any month plus leading and
            // trailing days of the neighbouring months.
            TextView cell = new TextView(this.getActivity());

            cell.setTextSize(20 * endX);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setTextColor(Color.rgb(114, 104, 58));

            FrameLayout.LayoutParams paramsMonthCell = new FrameLayout.LayoutParams(
                    (int)(activity.getDensity() / 7.0f),
                    (int)(activity.getDensity() / 7.0f));
            paramsMonthCell.gravity = Gravity.TOP;
            // Rows step by the whole cell size from 156 design pixels down; with cell 100 and rate
            // 1, cell 16 (row 2) gets topMargin 356.
            paramsMonthCell.topMargin = (int)(156 * rate + (i / 7) * (int)(activity.getDensity() / 7.0f));
            // Each column adds one extra pixel, so cell 16 (col 2) with cell 100 gets leftMargin 2
            // + 200 = 202. addMarker and refreshMarkers add the same + col term so that markers
            // line up with the cells.
            paramsMonthCell.leftMargin = (int)((i % 7) + (int)(activity.getDensity() / 7.0f) * (i % 7));
            cell.setLayoutParams(paramsMonthCell);

            scrollFrame.addView(cell);

            dayCells.add(cell);
        }

        // reserveButton
        Bitmap reserve = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "history/reserve_button.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            reserve = AppUtils.scaleBitmap(reserve,
                    reserve.getWidth() * endX,
                    reserve.getHeight() * endX);
        }
        ImageButton reserveImageButton = new ImageButton(this.getActivity());
        reserveImageButton.setImageBitmap(reserve);
        if (android.os.Build.VERSION.SDK_INT < 16) {
            reserveImageButton.setBackgroundDrawable(null);
        } else {
            reserveImageButton.setBackground(null);
        }
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(770 * rate);
        lparams.leftMargin = (int)(17 * rate);
        reserveImageButton.setLayoutParams(lparams);
        reserveImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected date, or today when nothing is selected, as year/month/day
                // with a 1-based month and no zero padding. It sends reserveId with it, logging
                // move_reserve through the callback.
                int year;
                int month;
                int day;

                if (selectedCol == -1 || selectedRow == -1) {
                    Calendar cal = Calendar.getInstance();
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH) + 1;
                    day = cal.get(Calendar.DATE);
                }
                else {
                    year = (int)calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH) + 1;
                    day = Integer.valueOf((String)dayCells.get(selectedCol + selectedRow * 7).getText());
                    // 前月
                    if (day > 20 && selectedRow == 0){
                        // A day above 20 in the first row belongs to the previous month.
                        // Calendar.MONTH is 0-based, so its raw value is already the previous
                        // month's 1-based number; for January it is 0, which becomes 12 of the
                        // previous year.
                        month = calendar.get(Calendar.MONTH);

                        if (month == 0){
                            month = calendar.get(Calendar.MONTH) + 12;
                            year = calendar.get(Calendar.YEAR) - 1;
                        }
                    }
                    // 次月
                    else if (day < 15 && selectedRow > 3){
                        // A day below 15 in rows 4 or 5 belongs to the next month, which is the
                        // 0-based month plus 2. For December, 11 + 2 = 13, which becomes 11 - 10 =
                        // 1 of the next year.
                        month = calendar.get(Calendar.MONTH) + 2;

                        if (month == 13){
                            month = calendar.get(Calendar.MONTH) - 10;
                            year = calendar.get(Calendar.YEAR) + 1;
                        }
                    }
                }

                // Example: selecting 31 in row 0 while January 2024 is shown gives 2023/12/31.
                String date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);

                Bundle args = new Bundle();
                args.putString("RESERVE_DATE", date);
                args.putInt("RESERVE_ID", reserveId);

                callback.onLog(tag, "move_reserve", args);
            }
        });
        scrollFrame.addView(reserveImageButton);

        // timelineButton
        Bitmap timeline = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "history/timeline_button.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            timeline = AppUtils.scaleBitmap(timeline,
                    timeline.getWidth() * endX,
                    timeline.getHeight() * endX);
        }
        ImageButton timelineImageButton = new ImageButton(this.getActivity());
        timelineImageButton.setImageBitmap(timeline);
        if (android.os.Build.VERSION.SDK_INT < 16) {
            timelineImageButton.setBackgroundDrawable(null);
        } else {
            timelineImageButton.setBackground(null);
        }
        timelineImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's timeline flag before asking for the timeline detail screen;
                // no date or id is passed.
                activity.postFlag("timeline");
                callback.onLog(tag, "move_timeline_detail", null);
            }
        });
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(770 * rate);
        lparams.leftMargin = (int)(350 * rate);
        timelineImageButton.setLayoutParams(lparams);
        scrollFrame.addView(timelineImageButton);

        // フレーム
        Bitmap frame = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "history/reserve_frame.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            frame = AppUtils.scaleBitmap(frame,
                    frame.getWidth() * endX,
                    frame.getHeight() * endX);
        }
        ImageView frameImg = new ImageView(this.getActivity());
        frameImg.setImageBitmap(frame);
        if (android.os.Build.VERSION.SDK_INT < 16) {
            frameImg.setBackgroundDrawable(null);
        } else {
            frameImg.setBackground(null);
        }
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.TOP;
        lparams.topMargin = (int)(874 * rate);
        lparams.leftMargin = (int)(32 * rate);
        lparams.bottomMargin = (int)(160 * rate);
        frameImg.setLayoutParams(lparams);
        scrollFrame.addView(frameImg);

        // dateText
        dateText = new TextView(this.getActivity());
        dateText.setTextSize(16 * endX);
        dateText.setGravity(Gravity.RIGHT);
        dateText.setTextColor(Color.rgb(74, 65, 48));
        dateText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Width is 0.59 of getDensity() less 58 design pixels. With gravity RIGHT the date ends at
        // that width, while its left margin depends on the locale.
        FrameLayout.LayoutParams paramsDate = new FrameLayout.LayoutParams(
                (int)((activity.getDensity() * 0.59) - 58 * rate),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsDate.gravity = Gravity.TOP;
        paramsDate.topMargin = (int)(945 * rate);
        // Locale strings containing ja, or equal to zh_TW or yo, get the year-month-day format in
        // showDetail, and the date starts further left than for other locales.
        if ((Locale.getDefault().toString().contains("ja")) || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
            paramsDate.leftMargin = (int)(20 * rate);
        } else {
            paramsDate.leftMargin = (int)(50 * rate);
        }

        dateText.setLayoutParams(paramsDate);

        scrollFrame.addView(dateText);

        // timeText
        timeText = new TextView(this.getActivity());
        timeText.setTextSize(16 * endX);
        timeText.setGravity(Gravity.LEFT);
        timeText.setTextColor(Color.BLACK);
        // The showUpcomingDetail call at the end of this method replaces or hides this text before
        // the view is drawn.
        timeText.setText("8:00 \uff5e 12:00");

        FrameLayout.LayoutParams paramsDateTime = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsDateTime.gravity = Gravity.TOP;
        paramsDateTime.topMargin = (int)(945 * rate);
        if ((Locale.getDefault().toString().contains("ja")) || Locale.getDefault().toString().contains("zh_TW") || Locale.getDefault().toString().equals("yo")){
            paramsDateTime.leftMargin = (int)(410 * rate);
        } else {
            paramsDateTime.leftMargin = (int)(440 * rate);
        }
        timeText.setLayoutParams(paramsDateTime);
        scrollFrame.addView(timeText);

        // titleText
        titleText = new TextView(this.getActivity());
        titleText.setTextSize(13 * endX);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setTextColor(Color.parseColor("#aaaaaa"));
        // Long titles are cut to one line that ends in an ellipsis.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine();

        FrameLayout.LayoutParams paramsTitle = new FrameLayout.LayoutParams(
                (int)(580 * rate),
                (int)(50 * rate));
        paramsTitle.gravity = Gravity.CENTER_HORIZONTAL;
        paramsTitle.topMargin = (int)(991 * rate);
        titleText.setLayoutParams(paramsTitle);

        scrollFrame.addView(titleText);

        // empty
        Bitmap emptyLabelBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                activity.getApplicationContext()).getUrlCommon() + "history/reserve_label.png").getAbsolutePath());
        // X軸リサイズ
        if (activity.getEndX() != 1.0f) {
            emptyLabelBitmap = AppUtils.scaleBitmap(emptyLabelBitmap,
                    emptyLabelBitmap.getWidth() * endX,
                    emptyLabelBitmap.getHeight() * endX);
        }
        emptyLabel = new ImageView(this.getActivity());
        emptyLabel.setImageBitmap(emptyLabelBitmap);
        if (android.os.Build.VERSION.SDK_INT < 16) {
            emptyLabel.setBackgroundDrawable(null);
        } else {
            emptyLabel.setBackground(null);
        }
        lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom of history_frame, unlike the other views, which hang from the
        // top.
        lparams.gravity = Gravity.BOTTOM;
        lparams.bottomMargin = (int)(206 * rate);
        lparams.leftMargin = (int)(130 * rate);
        emptyLabel.setLayoutParams(lparams);
        scrollFrame.addView(emptyLabel);

        // The detail views now exist, so the panel can be filled with the next upcoming
        // reservation or the empty label.
        showUpcomingDetail();
    }

    /**
     * Stores col and row as the selection, then works out the date of that cell, in the displayed
     * month or a neighbouring one, and scans the activity's reservations and timeline items for
     * it. reserveId gets the first reservation with getEnabled() false whose reserve date matches.
     * timelineId gets the first item with an image id other than -1 and non-install content whose
     * reserve date matches. Either id stays -1 when nothing matches, and the cell must hold its
     * day number as text.
     */
    private void selectDay(int col, int row) {
        reserveId = -1;
        timelineId = -1;
        selectedCol = col;
        selectedRow = row;

        // Returns after the selection is stored, so with no cells the ids are left at -1.
        if (dayCells == null)
        {
            return;
        }
        if (dayCells.size() == 0)
        {
            return;
        }

        String day = (String)dayCells.get(col + row * 7).getText();
        int dayInt = Integer.parseInt(day);
        int year = (int)calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        // 前月
        if (dayInt > 20 && row == 0){
            // This follows the same neighbouring-month rule as the reserve button; for example,
            // cell 28 in row 0 while March is shown gives month 2, February.
            month = calendar.get(Calendar.MONTH);

            if (month == 0){
                month = 12;
                year = year - 1;
            }
        }
        // 次月
        else if (dayInt < 15 && row > 3){
            // With December shown, 11 + 2 = 13, which wraps to January of the next year.
            month = calendar.get(Calendar.MONTH) + 2;

            if (month == 13){
                month = 1;
                year = year + 1;
            }
        }

        if (activity.beaconScanner.getReservations() == null)
        {
            // do nothing
        }
        else if (activity.beaconScanner.getReservations().isEmpty())
        {
        }
        else if (activity.beaconScanner.getReservations().size() == 0) {
        }
        else {
            for (Reservation r : activity.beaconScanner.getReservations()) {
                if (r.getEnabled() == true) {
                }
                else {
                    // Formats the reserve date in the default time zone and splits it into year,
                    // month and day numbers; for example, "2024/03/05" gives 2024, 3 and 5.
                    SimpleDateFormat fullFormat = new SimpleDateFormat ("yyyy/MM/dd");
                    String fullFormatTime = fullFormat.format(r.getReserveDate());

                    String[] dateTimeArray = fullFormatTime.split("/");
                    Integer[] dateInt = new Integer[3];
                    for (int i = 0; i < 3; i++) {
                        dateInt[i] = Integer.valueOf(dateTimeArray[i]);
                    }

                    // The comparison is numeric, so a zero-padded part such as 05 matches day 5.
                    // The break keeps the first match in list order.
                    if (dateInt[0] == year && dateInt[1] == month && dateInt[2] == Integer.valueOf(day)) {
                        reserveId = r.getId();
                        break;
                    }
                }
            }
        }

        // Content equal to this localized string marks an install entry, which never sets
        // timelineId.
        String install = resources.getString(R.string.timeline_install_txt);
        if (activity.requestParams.getItems() == null)
        {
            // do nothing
        }
        else if (activity.requestParams.getItems().isEmpty())
        {
        }
        else if (activity.requestParams.getItems().size() == 0) {
        }
        else {
            for (TimeLineItem r : activity.requestParams.getItems()) {
                // Items with image id -1 are skipped.
                if (r.getImage1Id() == -1) {
                }
                else {
                    // インストールは無視
                    if (r.getContent().equals(install))
                    {
                        continue;
                    }
                    else
                    {
                        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy/MM/dd");
                        String fullFormatTime = fullFormat.format(r.getReserveDate());

                        String[] dateTimeArray = fullFormatTime.split("/");
                        Integer[] dateInt = new Integer[3];
                        for (int i = 0; i < 3; i++) {
                            dateInt[i] = Integer.valueOf(dateTimeArray[i]);
                        }

                        // Returning ends selectDay at the first match; by then the reservation
                        // scan has already finished.
                        if (dateInt[0] == year && dateInt[1] == month && Integer.valueOf(day) == dateInt[2]) {
                            timelineId = r.getId();
                            return;
                        }
                    }
                }
            }
        }
    }

    // index はカレンダーのセル番号
    private void addMarker(int col, boolean ifReserve) {
        // Creates a small icon for grid cell col, a star for a reservation or a circle for a
        // timeline item, and adds it to history_frame tagged reserve_<col> or timeline_<col>.
        // refreshMarkers looks icons up by these tags and calls this method only when none is
        // found.
        FrameLayout scrollFrame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.history_frame);

        Bitmap bm = null;
        if (ifReserve) {
            bm = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                    activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_icon_star.png").getAbsolutePath());
        } else {
            bm = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                    activity.getApplicationContext()).getUrlCommonCommon() + "history/calendar_icon_circle.png").getAbsolutePath());
        }

        // X軸リサイズ
        Bitmap bmScaled = null;
        // The bitmap is scaled to getDensity() / 32 only when getEndX() is not 1; otherwise it
        // keeps its file size, while the layout params below always use that size.
        if (activity.getEndX() != 1.0f) {
            bmScaled = AppUtils.scaleBitmap(bm,
                    (int) (activity.getDensity() / 32.0f),
                    (int) (activity.getDensity() / 32.0f));
        } else
            bmScaled = bm;

        ImageView icon = new ImageView(this.getActivity());
        icon.setImageBitmap(bmScaled);

        FrameLayout.LayoutParams paramsIcon = null;
        if (ifReserve)
        {
            icon.setTag("reserve_"+ col);
            paramsIcon = new FrameLayout.LayoutParams(
                    (int)(activity.getDensity() / 32.0f),
                    (int)(activity.getDensity() / 32.0f));
        }
        else {
            icon.setTag("timeline_"+ col);
            paramsIcon = new FrameLayout.LayoutParams(
                    (int)(activity.getDensity() / 32.0f),
                    (int)(activity.getDensity() / 32.0f));
        }
        paramsIcon.gravity = Gravity.TOP;
        // The icon sits 0.58 of a cell below its row's top, counted from 150 * scale. Example with
        // cell 100 and scale 1: col 16 gives topMargin 150 + 200 + 58 = 408.
        paramsIcon.topMargin = (int)(150 * scale + (col / 7) * (int)(activity.getDensity() / 7.0f) + (int)(activity.getDensity() / 7.0f) * 0.58);
        int width = (int)(activity.getDensity() / 7.0f);
        // The left edge is whole columns, plus the one-pixel gap per column, plus 0.4 of a cell;
        // col 16 with cell 100 gives 200 + 2 + 40 = 242.
        paramsIcon.leftMargin = (int)(width * (col % 7) + (col % 7) + width * 0.4);

        icon.setLayoutParams(paramsIcon);
        icon.setVisibility(ImageView.VISIBLE);

        scrollFrame.addView(icon);
    }

    // 詳細
    private void showDetail(String content, Date starttime, Date endtime) {
        // Fills the detail panel. All four views are hidden first. Then only emptyLabel is shown
        // when starttime is null or content is a single space; otherwise the date, the time range
        // and the title are shown. Passing all nulls is allowed, because the null starttime test
        // comes first and content is not touched.
        dateText.setVisibility(TextView.INVISIBLE);
        timeText.setVisibility(TextView.INVISIBLE);
        titleText.setVisibility(TextView.INVISIBLE);
        emptyLabel.setVisibility(TextView.INVISIBLE);

        if (starttime == null ||
                content.equals(" "))
        {
            // 詳細なし
            emptyLabel.setVisibility(TextView.VISIBLE);
        }
        // 詳細表示
        else {
            dateText.setVisibility(TextView.VISIBLE);
            timeText.setVisibility(TextView.VISIBLE);
            titleText.setVisibility(TextView.VISIBLE);

            // The weekday is taken from starttime in the default time zone and turned into a name
            // by AppUtils.getWeekdayName.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(starttime.getTime());
            int dayWeekNum = cal.get(Calendar.DAY_OF_WEEK);
            String dayWeek = AppUtils.getWeekdayName(getActivity(), dayWeekNum);

            // 時間表記
            SimpleDateFormat time_start = new SimpleDateFormat("HH:mm");
            String start = time_start.format(starttime);

            String end = "";
            // A null endtime leaves the end empty, so the time text ends with the separator.
            if (endtime != null) {
                end = time_start.format(endtime);
            }

            // 年月日
            String year = resources.getString(R.string.date_year);
            String month = resources.getString(R.string.date_month);
            String day = resources.getString(R.string.date_day);
            SimpleDateFormat time_end = null;
            String date = "";
            // Uses the same locale groups as the date text margin. That group gets a
            // year-month-day pattern built from the localized year, month and day strings. th or
            // vi get dd/MM/yyyy, and all other locales get MM/dd/yyyy.
            if (Locale.getDefault().toString().contains("ja") ||
                    Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")) {
                time_end = new SimpleDateFormat("yyyy"+ year +"MM"+ month +"dd"+ day);
                date = time_end.format(starttime);
            }
            else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                    time_end = new SimpleDateFormat("dd/MM/yyyy");
                else
                    time_end = new SimpleDateFormat("MM/dd/yyyy");
                date = time_end.format(starttime);
            }

            dateText.setText(date +"("+ dayWeek +")");

            timeText.setText(start +" \uff5e "+ end);

            // Empty content leaves the previous title text in place, even though the view is
            // shown.
            if (content.isEmpty() == false && content.equals("") == false) {
                titleText.setText(content);
            }
        }
    }

    /**
     * Rewrites all day cells for the month in calendar. Leading cells get the previous month's
     * last days, then come days 1 to the month length, then trailing days counted from 1 again;
     * both neighbouring runs are grey. It also finds today's cell, moves the today marker there
     * and sets the month label. Finally it reselects the stored cell, or today, so that reserveId
     * and timelineId match the month shown.
     */
    private void updateDays() {
        todayRow = -1;
        todayCol = -1;

        // 本日非表示
        todayMarker.setVisibility(View.INVISIBLE);

        // Pinning to day 1 makes DAY_OF_WEEK below the weekday of the first of the month.
        calendar.set(Calendar.DATE, 1);

        // 先月のカレンダー
        Calendar lastMonth = Calendar.getInstance();

        //先月を設定
        lastMonth.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - 1, 1);

        // 先月の最大日取得
        int max = lastMonth.getActualMaximum(Calendar.DATE);
        // max comes from a calendar set to month - 1 (January's -1 rolls over to December of the
        // year before), so it is the previous month's length for the leading cells. today stays -1
        // unless calendar shows the current year and month.
        Calendar now = Calendar.getInstance();
        int today = -1;
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH))
            today = now.get(Calendar.DATE);

        String monthYear;
        // ja or yo locales get the numeric year and month with the fixed characters in the format
        // string. Other locales get the full month name in the default locale, followed by the
        // year.
        if (Locale.getDefault().toString().contains("ja") ||
                Locale.getDefault().toString().equals("yo"))
        {
            monthYear = String.format("%d\u5e74 %d\u6708", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat("MMMM");

            monthYear = format.format(calendar.getTime()) + String.format(" %d", calendar.get(Calendar.YEAR));
        }

        monthLabel.setText(monthYear);

        // days
        int wd = calendar.getActualMaximum(Calendar.DATE);
        // day starts at 1 - DAY_OF_WEEK and is incremented before each use. Example: a month
        // starting on Wednesday (4) after a 31-day month gives cells 29, 30 and 31, then day 1 in
        // cell 3.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int day = -dayOfWeek + 1;

        String.format("lastmax %d day %d", max, day);

        for (int i = 0; i < dayCells.size(); i++) {
            TextView dnow = dayCells.get(i);
            day++;
            // A non-positive day counts back through the previous month: day 0 shows max, and day
            // -1 shows max - 1.
            if (day <= 0){
                dnow.setText(String.valueOf((day) + max));
                dnow.setTextColor(Color.parseColor("#aaaaaa"));
            } else if (day <= wd) {

                // 本日
                if (day == today) {
                    // 本日マーカ表示
                    todayMarker.setVisibility(View.VISIBLE);
                    // A day's cell index is DAY_OF_WEEK of the 1st plus the day minus 2; with a
                    // Wednesday start, day 10 is index 12, which is row 1, col 5.
                    int weekIndex = dayOfWeek + day - 2;
                    todayRow = weekIndex / 7;
                    todayCol = weekIndex % 7;

                    float rate = activity.getEndY() * activity.getEndX();
                    FrameLayout.LayoutParams lparamsTodayMarker = new FrameLayout.LayoutParams(
                            (int)(activity.getDensity() / 7.0f),
                            (int)(activity.getDensity() / 7.0f));
                    lparamsTodayMarker.gravity = Gravity.TOP;
                    lparamsTodayMarker.topMargin = (int)(140.5 * rate + todayRow * 103.5 * rate);
                    lparamsTodayMarker.leftMargin = (int)(todayCol * 103.5 * rate);
                    todayMarker.setLayoutParams(lparamsTodayMarker);

                    dnow.setText(String.valueOf(day));
                    dnow.setTextColor(Color.WHITE);
                    // Selects today only when nothing is selected yet; the call after the loop
                    // repeats this with the final state.
                    if (selectedCol == -1 && selectedRow == -1) {
                        selectDay(todayCol, todayRow);
                    }
                }
                // 本日以外
                else {
                    dnow.setText(String.valueOf(day));
                    dnow.setTextColor(Color.rgb(114, 105, 58));
                }
            } else {
                // Past the month's end the numbering restarts, so day wd + 1 shows 1.
                dnow.setText(String.valueOf((day) - wd));
                dnow.setTextColor(Color.parseColor("#aaaaaa"));
            }
        }

        // Reruns selectDay so the ids follow the date now shown in the selected cell, which after
        // a month change is a different date.
        if (selectedCol != -1 && selectedRow != -1)
            selectDay(selectedCol, selectedRow);
        else if (todayRow != -1 && todayCol != -1)
            selectDay(todayCol, todayRow);
    }

    // 前月表示
    private void previousMonth() {
        // Calendar is lenient by default, so month -1 from January becomes December of the
        // previous year. Day 1, set by updateDays, keeps the month from overflowing.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);

        updateDays();
        refreshMarkers();
    }

    // 翌月表示
    private void nextMonth() {
        // From December, month 12 rolls over into January of the next year.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);

        updateDays();
        refreshMarkers();
    }

    /**
     * Hides every reserve and timeline icon. It then shows or creates one for each qualifying
     * reservation start time and timeline reserve date in the displayed month, and finally lays
     * out each cell's pair of icons. Icons are hidden and reused by tag rather than removed, so
     * new views appear only for cells and kinds not marked before.
     */
    private void refreshMarkers() {
        FrameLayout scrollFrame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.history_frame);

        // マーカを非表示
        for (int i = 0; i < 42; i++) {
            // Tags reserve_0 to reserve_41 and timeline_0 to timeline_41 cover every cell, and a
            // missing icon is skipped.
            ImageView r = (ImageView)scrollFrame.findViewWithTag("reserve_"+ i);
            if (r != null) {
                r.setVisibility(ImageView.INVISIBLE);
            }
            ImageView t = (ImageView)scrollFrame.findViewWithTag("timeline_"+ i);
            if (t != null) {
                t.setVisibility(ImageView.INVISIBLE);
            }
        }

        float rate = scale;

        if (activity.beaconScanner.getReservations() == null)
        {
            // do nothing
        }
        else if (activity.beaconScanner.getReservations().size() == 0) {
        }
        else {
            for (Reservation r : activity.beaconScanner.getReservations())
            {
                if (r.getEnabled() == true) {

                }
                else {
                    // Reservations with getEnabled() false count unless their start time is null
                    // or their content is a single space, the same case that showDetail treats as
                    // empty.
                    if (r.getStartTime() == null) continue;

                    if (r.getContent().equals(" ")) continue;

                    SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy/MM");
                    String fullFormatTime = fullFormat.format(r.getStartTime());

                    // Both sides are year/zero-padded month, such as "2024/03", so string equality
                    // means the start time falls in the displayed month.
                    String dateTime = String.format("%1$02d", calendar.get(Calendar.YEAR)) + "/" +
                            String.format("%1$02d", calendar.get(Calendar.MONTH) + 1);

                    SimpleDateFormat fullFormat2 = new SimpleDateFormat("yyyy/MM/dd");
                    String fullFormatTime2 = fullFormat2.format(r.getStartTime());

                    String[] dateTimeArray = fullFormatTime2.split("/");

                    if (dateTime.equals(fullFormatTime))
                    {
                        // Sets calendar to day 1, as updateDays already did, so DAY_OF_WEEK is the
                        // weekday of the 1st.
                        calendar.set(Calendar.DATE, 1);
                        int dayCalendar = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        // The cell index is day + DAY_OF_WEEK - 2, the same formula as for today's
                        // cell in updateDays; the 10th with a Wednesday start is cell 12.
                        ImageView reserveIcon = (ImageView)scrollFrame.findViewWithTag("reserve_"+ (Integer.valueOf(dateTimeArray[2]).intValue() + dayCalendar - 1));
                        if (reserveIcon != null) {
                            reserveIcon.setVisibility(ImageView.VISIBLE);
                        }
                        // マーカーがない場合追加
                        else {
                            // The first marker for this cell and kind is created here, and later
                            // passes find it by its tag.
                            addMarker(dayCalendar + Integer.valueOf(dateTimeArray[2]) - 1, true);
                        }
                    }
                }

            }
        }

        // タイムライン読み込み済みの場合
        if (activity.requestParams.getItems() == null)
        {
            // do nothing
        }
        else if (activity.requestParams.getItems().size() == 0) {
        }
        else {
            // Timeline items need a reserve date, content different from this localized install
            // message, and an image id other than -1.
            String install = resources.getString(R.string.install_mes);
            for (TimeLineItem r : activity.requestParams.getItems())
            {
                if (r.getContent().equals(install)) {

                }
                else if (r.getReserveDate() == null) {

                }
                else if (r.getContent().equals(install)) {

                }
                else if (r.getImage1Id() == -1){

                }
                else {

                    SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy/MM");
                    String fullFormatTime = fullFormat.format(r.getReserveDate());

                    String dateTime = String.format("%1$02d", calendar.get(Calendar.YEAR)) + "/" +
                            String.format("%1$02d", calendar.get(Calendar.MONTH) + 1);

                    SimpleDateFormat fullFormat2 = new SimpleDateFormat("yyyy/MM/dd");
                    String fullFormatTime2 = fullFormat2.format(r.getReserveDate());

                    String[] dateTimeArray = fullFormatTime2.split("/");

                    // Uses the same month test and cell formula as for reservations, applied to
                    // the reserve date.
                    if (dateTime.equals(fullFormatTime))
                    {
                        calendar.set(Calendar.DATE, 1);
                        int dayCalendar = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        ImageView timelineIcon = (ImageView) scrollFrame.findViewWithTag("timeline_" + (Integer.valueOf(dateTimeArray[2]).intValue() + dayCalendar - 1));
                        if (timelineIcon != null) {
                            timelineIcon.setVisibility(ImageView.VISIBLE);
                        }
                        // マーカーがない場合追加
                        else {
                            addMarker(dayCalendar + Integer.valueOf(dateTimeArray[2]) - 1, false);
                        }
                    }
                }

            }
        }

        // 予約とタイムラインのマーカー位置を調整
        for (int i = 0; i < 42; i++) {
            ImageView icon2 = null;
            ImageView icon = (ImageView)scrollFrame.findViewWithTag("reserve_"+ i);
            if (icon != null) {
                icon2 = (ImageView) scrollFrame.findViewWithTag("timeline_" + i);
            }
            // Only cells that have both a reserve icon and a timeline icon are rearranged; a cell
            // with one kind keeps the position that addMarker gave it.
            if (icon == null || icon2 == null) {
                continue;
            }

            // 両方表示の場合ずらして配置
            if (icon.getVisibility() == ImageView.VISIBLE && icon2.getVisibility() == ImageView.VISIBLE)
            {
                // When both are visible, the star moves to 0.2 of a cell and 3 scale units lower,
                // and the timeline icon moves to 0.6 of a cell at size getDensity() / 22. Example
                // with cell 100 and scale 1 at cell 0: the star gets left 20 and top 211, the
                // timeline icon left 60 and top 208.
                FrameLayout.LayoutParams paramsIcon2 = new FrameLayout.LayoutParams(
                        (int)(activity.getDensity() / 32.0f),
                        (int)(activity.getDensity() / 32.0f));
                paramsIcon2.gravity = Gravity.TOP;
                paramsIcon2.topMargin = (int)(153 * rate + (int)(activity.getDensity() / 7.0f) * (i / 7) + (int)(activity.getDensity() / 7.0f) * 0.58);
                int width = (int)(activity.getDensity() / 7.0f);
                paramsIcon2.leftMargin = (int)(width * (i % 7) + (i % 7) + width * 0.2);

                icon.setLayoutParams(paramsIcon2);

                FrameLayout.LayoutParams paramsIconTimeline2 = new FrameLayout.LayoutParams(
                        (int)(activity.getDensity() / 22.0f),
                        (int)(activity.getDensity() / 22.0f));
                paramsIconTimeline2.gravity = Gravity.TOP;
                paramsIconTimeline2.topMargin = (int)(150 * rate + (i / 7) * (int)(activity.getDensity() / 7.0f) + (int)(activity.getDensity() / 7.0f) * 0.58);
                paramsIconTimeline2.leftMargin = (int)(width * (i % 7) + (i % 7) + width * 0.6);
                icon2.setLayoutParams(paramsIconTimeline2);
            }
            // それ以外は同じ位置
            else  {
                // Otherwise both return to the shared slot at 0.4 of a cell, which undoes an
                // earlier side-by-side layout once one of them is hidden. The same params object
                // is set on both views.
                FrameLayout.LayoutParams paramsIcon2 = new FrameLayout.LayoutParams(
                        (int) (activity.getDensity() / 32.0f),
                        (int) (activity.getDensity() / 32.0f));
                paramsIcon2.gravity = Gravity.TOP;
                paramsIcon2.topMargin = (int) (150 * rate + (i / 7) * (int) (activity.getDensity() / 7.0f) + (int) (activity.getDensity() / 7.0f) * 0.58);
                int width2 = (int) (activity.getDensity() / 7.0f);
                paramsIcon2.leftMargin = (int) (width2 * (i % 7) + (i % 7) + width2 * 0.4);
                icon.setLayoutParams(paramsIcon2);

                icon2.setLayoutParams(paramsIcon2);

            }
        }
    }

    /**
     * Shows in the detail panel the first reservation, in list order, with getEnabled() false,
     * content other than a single space and a reserve date of today or later; year, then month,
     * then day are compared with the current date. If none qualifies, showDetail(null, null, null)
     * shows the empty label. The date test uses the reserve date, while the panel shows the start
     * and end times.
     */
    private void showUpcomingDetail() {
        dateText.setVisibility(TextView.INVISIBLE);
        timeText.setVisibility(TextView.INVISIBLE);
        titleText.setVisibility(TextView.INVISIBLE);
        emptyLabel.setVisibility(TextView.INVISIBLE);

        boolean ifdetail = false;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        if (activity.beaconScanner.getReservations() == null)
        {
            // do nothing
        }
        else if (activity.beaconScanner.getReservations().isEmpty())
        {
        }
        else if (activity.beaconScanner.getReservations().size() == 0) {
        }
        else {
            for (Reservation r : activity.beaconScanner.getReservations())
            {
                if (r.getEnabled() == true) {

                }
                else {
                    if (r.getContent().equals(" ")) continue;

                    SimpleDateFormat fullFormat2 = new SimpleDateFormat("yyyy/MM/dd");
                    String fullFormatTime2 = fullFormat2.format(r.getReserveDate());

                    String[] dateTimeArray = fullFormatTime2.split("/");

                    // Example on 2024/03/10: a reservation dated 2025/01/01 wins at the year test,
                    // 2024/02/28 is skipped at the month test, and 2024/03/10 wins at the day
                    // test.
                    if (year < Integer.valueOf(dateTimeArray[0]))
                    {
                        showDetail(r.getContent(), r.getStartTime(), r.getEndTime());
                        ifdetail = true;
                        break;
                    }
                    else if (year > Integer.valueOf(dateTimeArray[0]))
                    {
                        continue;
                    }
                    else if (month < Integer.valueOf(dateTimeArray[1]))
                    {
                        showDetail(r.getContent(), r.getStartTime(), r.getEndTime());
                        ifdetail = true;
                        break;
                    }
                    else if (month > Integer.valueOf(dateTimeArray[1]))
                    {
                        continue;
                    }
                    else if (day <= Integer.valueOf(dateTimeArray[2]))
                    {
                        showDetail(r.getContent(), r.getStartTime(), r.getEndTime());
                        ifdetail = true;
                        break;
                    }
                }
            }
        }
        if (ifdetail == false) {
            showDetail(null, null, null);
        }

    }

    /**
     * Sends the selected date, or today when nothing is selected, together with timelineId,
     * logging move_timeline through the callback. The month and year come from the same
     * neighbouring-month rules as the reserve button, but the date string follows the locale. Any
     * exception ends the method without sending anything.
     */
    public void openTimeline() {
        try {
            int year;
            int month;
            int day;

            if (selectedCol == -1 || selectedRow == -1) {
                Calendar cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DATE);
            }
            else {
                year = (int)calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = Integer.valueOf((String)dayCells.get(selectedCol + selectedRow * 7).getText());
                // 前月
                if (day > 20 && selectedRow == 0){
                    month = calendar.get(Calendar.MONTH);

                    if (month == 0){
                        month = calendar.get(Calendar.MONTH) + 12;
                        year = calendar.get(Calendar.YEAR) - 1;
                    }
                }
                // 次月
                else if (day < 15 && selectedRow > 3){
                    month = calendar.get(Calendar.MONTH) + 2;

                    if (month == 13){
                        month = calendar.get(Calendar.MONTH) - 10;
                        year = calendar.get(Calendar.YEAR) + 1;
                    }
                }
            }

            String date = "";
            // Example for 5 March 2024: year first gives 2024/3/5, th or vi give 5/3/2024, and
            // other locales give 3/5/2024, all with no zero padding.
            if ((Locale.getDefault().toString().contains("ja")) ||
                    Locale.getDefault().toString().equals("zh_TW") ||
                    Locale.getDefault().toString().equals("yo")) {
                // 年/月/日
                date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);
            }
            else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                // 日/月/年
                date = String.valueOf(day) + "/" + String.valueOf(month) + "/" + String.valueOf(year);
            }
            else {
                // 月/日/年
                date = String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year);
            }

            Bundle args = new Bundle();
            args.putString("TIMELINE_DATE", date);
            args.putInt("TIMELINE_ID", timelineId);
            // TIMELINE_DATE_DETAIL is always 0 when sent from here.
            args.putInt("TIMELINE_DATE_DETAIL", 0);

            callback.onLog(tag, "move_timeline", args);
        }
        catch (Exception e) {

        }
    }

    /**
     * Caches the host activity, its resources and scale before any view exists. The activity is
     * cast to RootActivityImpl, so a different host fails here with ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "HistoryFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        scale = activity.getEndY() * activity.getEndX();
    }

    /**
     * On the first call this returns only the inflated layout and starts the delayed build thread.
     * On later calls the existing rootView is detached from its old parent, the selection is
     * cleared, and the grid, markers and detail are refreshed from current data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null){
            // A view may have only one parent, so rootView must be removed from its old container
            // before the fragment returns it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

            if (selectedMarker != null) {
                selectedMarker.setVisibility(ImageView.INVISIBLE);
            }
            // Clearing the selection makes updateDays select today again, if the displayed month
            // contains it.
            selectedCol = -1;
            selectedRow = -1;

            updateDays();
            refreshMarkers();

            showUpcomingDetail();

            return rootView;
        }

        // Inflation and the thread start happen only when there is no saved state.
        if (savedInstanceState == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_history, null);
            rootView.setBackgroundColor(Color.WHITE);
            // Thread 作成
            Thread thread = new Thread(this);
            // run creates the views later, and until then rootView holds only the inflated layout.
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulling dayCells and rootView here makes a run task still waiting to be posted return at
        // its rootView check.
        if (dayCells != null) {
            dayCells.clear();
            dayCells = null;
        }

        if (rootView != null)
        {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is set in onCreate, and everything below depends on it.
        if (activity == null)
            return;

        activity.clearPending();

        // Each resume clears the activity's pending state and sets callAttempts back to 3.
        activity.callAttempts = 3;

        //ヘッダアイコン
        if (activity.navigationFragment != null) {
            // A non-negative leftNavigation selects that icon and click handler for slot 0;
            // otherwise the default left icon is used. The right side does the same for slot 1.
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
                activity.navigationFragment.setRightIcon(1);
                activity.navigationFragment.setRightClickListener(1);
            }

        }

        //フッター
        if (activity.footerFragment != null) {
            // The footer shows the HISTORY message with no navigation button.
            activity.showFooterMessage("HISTORY,", (NavigationButton) null);
            activity.setFooterVisible(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // スレッド処理
    @Override
    public void run() {
        // Runs on the thread started in onCreateView. After 400 ms it posts the whole build to the
        // main looper, because views may only be touched on the main thread. The posted task
        // checks rootView and getActivity first, since the fragment may have been destroyed or
        // detached during the wait.
        try {
            Thread.sleep(400);

            // ハンドラ
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    // onDestroy may have set the list to null, and createViews needs a list to add
                    // its 42 cells to.
                    if (dayCells == null) {
                        dayCells = new ArrayList<TextView>();
                    }

                    // スレッド処理本体
                    createViews();
                    // Order matters here: createViews makes the cells and markers that updateDays
                    // fills, and refreshMarkers relies on the month that updateDays pinned to day
                    // 1.
                    updateDays();
                    refreshMarkers();

                    // The loading indicator is hidden only once the calendar is built. An
                    // InterruptedException from the sleep goes to the outer catch, and the build
                    // is then not posted.
                    activity.showLoading(false);

                    activity.trackScreen(getActivity().getString(R.string.ga_history));

                    //ヘッダ表示
                    if (activity != null && activity.navigationFragment != null)
                        activity.setHeaderVisible(true);
                }
            });
        } catch (Exception e) {
        }
    }
}
