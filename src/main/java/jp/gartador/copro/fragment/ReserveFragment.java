/*
 * Shows a form for adding, editing or deleting one reservation on a given day, and sends the
 * result to the host through callback.onMessage. onCreate reads the day and reservation id from
 * the arguments and looks the reservation up in the beacon scanner's list. onCreateView then
 * builds every widget in code inside a FrameLayout, placing each one by a top margin scaled from
 * the activity's scale factors. Start and end times are kept both as Date fields and as
 * millisecond fields: initStartTime and initEndTime fill them first, the time-picker dialogs
 * update them, and the add button checks them. The submitting flag makes the add button ignore
 * taps while it is set.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.ReserveData.Reservation;
import jp.gartador.copro.prefs.AppPreferences;

public class ReserveFragment extends AbstractCommonFragment {

    /**
     * Root of the inflated fragment_reserve layout; it is set only when onCreateView builds from
     * scratch and is cleared in onDestroy.
     */
    RelativeLayout rootView;
    /**
     * Host activity, cast once in onCreateView; buildLayout and showAddError rely on it being set,
     * and onResume does nothing while it is null.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Id of the reservation being edited, or -1 for a new one; both the add and the delete button
     * send it back unchanged as RESERVE_ID.
     */
    int reserveId;
    /**
     * Day string from the arguments; it is joined with a time and parsed with the pattern
     * yyyy/MM/dd HH:mm:ss, so it must be in year/month/day form, and it is passed back as
     * RESERVE_DATE.
     */
    String reserveDate;

    EditText contentEdit;
    TextView startView;
    TextView endView;
    /**
     * Epoch milliseconds of the start and end; on submit they are compared so that an end, when
     * one is set, must be later than the start.
     */
    long startMillis;
    long endMillis;

    /**
     * Set on the first accepted tap of the add button so later taps do nothing; it is cleared when
     * validation fails or when the error dialog's button is pressed.
     */
    boolean submitting = false;
    /**
     * Reservation matched by id in onCreate; it stays null for a new entry or when no reservation
     * in the scanner list has that id.
     */
    Reservation reserve = null;
    /**
     * A null endDate means no RESERVE_END is sent, while the add button sends nothing at all
     * without a startDate.
     */
    Date startDate = null;
    Date endDate = null;


    public ReserveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag names this fragment in every callback.onMessage call it makes.
        tag = "ReserveFragment";
        // Cleared here so a newly created fragment accepts the first add tap.
        submitting = false;

        // 引数取得
        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments that carry RESERVE_DATE and RESERVE_ID;
        // getInt returns 0 for a missing key, and only -1 means no reservation.
        reserveDate = bundle.getString("RESERVE_DATE");
        reserveId = bundle.getInt("RESERVE_ID");

        // 予約が選択されていた場合
        if(reserveId != -1) {
            // Linear search over the scanner's reservations; the first one with a matching id is
            // taken and the loop stops.
            for(Reservation rsv: RootActivityImpl.beaconScanner.getReservations()) {
                if(rsv.getId() == reserveId) {
                    reserve = rsv;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are built only on a fresh creation; when state is being restored, the current
        // rootView field is returned without rebuilding.
        if (savedInstanceState == null) {
            // Fragmentの再生成ではない場合
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);

            // activity and resources are cached before buildLayout runs, because it reads both.
            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            // The wood background is decoded from a file under the common-common URL path; below
            // API 16 setBackgroundDrawable is used because setBackground does not exist there.
            Bitmap bmWood = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
            BitmapDrawable wood = new BitmapDrawable(getResources(), bmWood);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                rootView.setBackgroundDrawable(wood);
            } else {
                rootView.setBackground(wood);
            }

            buildLayout();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Removes the child views and drops the reference so the fragment no longer holds the
        // hierarchy; the null check covers the case where no layout was built.
        if (rootView != null) {
            // Viewを開放する
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is null when onCreateView took the restore path, and then no toolbar, footer or
        // tracking changes are made.
        if (activity != null) {
            activity.clearPending();
            // Each side gets the same code for its icon and for its listener, so the icon and its
            // action stay matched.
            if (activity.navigationFragment != null) {
                activity.navigationFragment.setLeftIcon(2);
                activity.navigationFragment.setLeftClickListener(2);
                activity.navigationFragment.setRightIcon(4);
                activity.navigationFragment.setRightClickListener(4);
            }
            // The footer is reset with selectAll and then hidden while this form is shown.
            if(activity.footerFragment != null) {
                activity.footerFragment.selectAll();
                activity.setFooterVisible(false);
            }

            // The screen view is reported under the name held in the ga_reserve string resource.
            activity.trackScreen(getActivity().getString(R.string.ga_reserve));
        }
    }

    /**
     * Creates every widget of the form in code and adds it to the reserve_frame FrameLayout inside
     * scrollView1, stacking the widgets by top margin. It must run after activity and resources
     * are set, and startView and endView must be added before initStartTime and initEndTime write
     * to them.
     */
    private void buildLayout() {

        ScrollView section = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout mainLayout = (FrameLayout)section.findViewById(R.id.reserve_frame);

        // add_event_pic
        Bitmap bmGray = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/add_event_pic.png").getAbsolutePath());

        // 画像スケーリング処理
        if(((RootActivityImpl)getActivity()).getEndX() != 1f) {
            // Bitmaps are scaled by getEndX alone, for both width and height, and scaling is
            // skipped when the factor is exactly 1 so the decoded size is kept.
            bmGray = AppUtils.scaleBitmap(bmGray, bmGray.getWidth() * ((RootActivityImpl) getActivity()).getEndX(), bmGray.getHeight() * ((RootActivityImpl) getActivity()).getEndX());
        }

        // View のスケーリング相対倍率
        float sizeEndX = activity.getEndY() * activity.getEndX();

        ImageView imgVGray = new ImageView(getActivity());
        imgVGray.setImageBitmap(bmGray);
        // The first image is sized to its bitmap and pinned to the top with no margin, so it
        // starts the column.
        FrameLayout.LayoutParams layoutImageTop = new FrameLayout.LayoutParams(bmGray.getWidth(), bmGray.getHeight());
        layoutImageTop.gravity = Gravity.TOP;
        imgVGray.setLayoutParams(layoutImageTop);
        mainLayout.addView(imgVGray);


        // reserve_event_add.png
        Bitmap bmGray2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/reserve_event_add.png").getAbsolutePath());

        // Design-unit offset of the second image; like every offset below, it is multiplied by
        // sizeEndX, the product of getEndY and getEndX. With getEndX 1.5 and getEndY 1.2 the
        // factor is 1.8, so the margin becomes (int)(455 × 1.8) = 819 pixels.
        int intReserveBaseHeight = 455;


        if(((RootActivityImpl)getActivity()).getEndX() != 1f) {
            bmGray2 = AppUtils.scaleBitmap(bmGray2, bmGray2.getWidth() * ((RootActivityImpl) getActivity()).getEndX(), bmGray2.getHeight() * ((RootActivityImpl) getActivity()).getEndX());
        }

        ImageView imgVGray2 = new ImageView(getActivity());
        imgVGray2.setImageBitmap(bmGray2);
        // Width wraps the content while height is the scaled bitmap height.
        FrameLayout.LayoutParams layoutImageTop2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, bmGray2.getHeight());
        layoutImageTop2.gravity = Gravity.TOP;

        layoutImageTop2.topMargin += (int) (intReserveBaseHeight * sizeEndX);

        imgVGray2.setLayoutParams(layoutImageTop2);
        mainLayout.addView(imgVGray2);

        // 予定テキスト
        contentEdit = new EditText(getActivity());

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // With its background removed, the EditText shows only its text over the images placed
            // behind it.
            contentEdit.setBackgroundDrawable(null);
        } else {
            contentEdit.setBackground(null);
        }
        // Plain single-line text input.
        contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        contentEdit.setTextColor(Color.BLACK);
        contentEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        String placeHolderTitle = resources.getString(R.string.reserve_edit_title);
        contentEdit.setHint(placeHolderTitle);

        // Existing content is filled in unless it is empty or a single space; in those cases the
        // field shows the hint instead.
        if(reserve != null && (!reserve.getContent().equals("") && !reserve.getContent().equals(" "))) {
            String content = reserve.getContent();
            contentEdit.setText(content);
        }

        // Shared row height of 86 design units, used for the text field, both time labels and both
        // invisible buttons; with a factor of 1.8 it is (int)154.8 = 154 pixels.
        int intTmp2z1Height = 86;

        FrameLayout.LayoutParams layoutText = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (intTmp2z1Height * sizeEndX));
        layoutText.gravity = Gravity.TOP;

        // The text field sits at 530 design units; the left margin adds 0, so the field stays
        // flush with the frame.
        layoutText.topMargin += (int) (530.0 * sizeEndX);

        layoutText.leftMargin += (int) (0.0 * sizeEndX);

        contentEdit.setLayoutParams(layoutText);
        mainLayout.addView(contentEdit);

        // 開始時間表示
        startView = new TextView(getActivity());
        // Text size is scaled by getEndX only, like the bitmaps, not by the margin factor.
        startView.setTextSize(16 * ((RootActivityImpl)getActivity()).getEndX());
        startView.setTextColor(Color.BLACK);
        // 右寄せ
        startView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams layoutStartView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(intTmp2z1Height * sizeEndX));
        layoutStartView.gravity = Gravity.TOP;
        // The start label spans 723 to 809 design units, and its button added below spans 750 to
        // 836, so the transparent button lies over the lower part of the label and takes taps
        // there.
        layoutStartView.topMargin += (int) (723.0 * sizeEndX);
        layoutStartView.rightMargin += (int) (20.0 * sizeEndX);

        startView.setLayoutParams(layoutStartView);
        mainLayout.addView(startView);
        // Called only after startView has been added, because it writes the initial text into it.
        initStartTime();

        // Transparent full-width button that opens the time picker for the start.
        Button selectStart = new Button(getActivity());
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            selectStart.setBackgroundDrawable(null);
        } else {
            selectStart.setBackground(null);
        }
        selectStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at 00:00 in 24-hour mode; the chosen time is joined to
                // reserveDate, so hour 9 and minute 5 give reserveDate followed by 09:05:00.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        String strHour = String.format("%1$02d", hour);
                        String strMinute = String.format("%1$02d", minute);
                        String text = reserveDate + " " + strHour + ":" + strMinute + ":00";

                        // Parsed with the fixed year-first pattern; on a parse error date stays
                        // null.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Date date = null;
                        try {
                            date = format.parse(text);
                        } catch (ParseException e) {
                            // 解析失敗時は null のまま
                        }

                        // The locale string picks the order: one containing ja, or exactly zh_TW
                        // or yo, gives year/month/day; one containing th or vi gives
                        // day/month/year; every other locale gives month/day/year. contains is a
                        // substring test, so any locale string that holds those letters matches.
                        String localeKey = Locale.getDefault().toString();
                        String display = "";
                        if (localeKey.contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        } else {    // ENG
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        }
                        // The date is formatted in the locale pattern and parsed back with the
                        // same pattern, giving a Date at the picked minute with zero seconds.
                        display = format.format(date);

                        if (localeKey.contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                            startDate = AppUtils.parseDate(display, "yyyy/MM/dd HH:mm:ss");
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            startDate = AppUtils.parseDate(display, "dd/MM/yyyy HH:mm:ss");
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        } else {    // ENG
                            startDate = AppUtils.parseDate(display, "MM/dd/yyyy HH:mm:ss");
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        }

                        // The label drops the seconds; startMillis is updated together with
                        // startDate so the submit check sees the new time.
                        String startTimeStr = format.format(startDate);
                        startView.setText(startTimeStr);
                        startMillis = startDate.getTime();
                    }
                }, 0, 0, true).show();
            }
        });

        // The start button sits at 750 design units, over the lower part of the start label.
        FrameLayout.LayoutParams layoutButton = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(intTmp2z1Height * sizeEndX));
        layoutButton.gravity = Gravity.TOP;
        layoutButton.topMargin += (int) (750.0 * sizeEndX);

        selectStart.setLayoutParams(layoutButton);
        mainLayout.addView(selectStart);

        // 終了時間表示
        endView = new TextView(getActivity());
        // The end row mirrors the start row: the label sits at 808 with the same right margin, and
        // its button sits at 830.
        endView.setTextSize(16 * ((RootActivityImpl)getActivity()).getEndX());
        endView.setTextColor(Color.BLACK);
        // 右寄せ
        endView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams layoutEndView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(intTmp2z1Height * sizeEndX));
        layoutEndView.gravity = Gravity.TOP;
        layoutEndView.topMargin += (int) (808.0 * sizeEndX);
        layoutEndView.rightMargin += (int) (20.0 * sizeEndX);

        endView.setLayoutParams(layoutEndView);
        mainLayout.addView(endView);
        // Runs after endView is added; when there is no stored end, endDate is left untouched, so
        // the end stays optional until one is picked.
        initEndTime();

        Button selectEnd = new Button(getActivity());
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            selectEnd.setBackgroundDrawable(null);
        } else {
            selectEnd.setBackground(null);
        }
        selectEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the start picker, but it writes endDate, endMillis and endView.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        String strHour = String.format("%1$02d", hour);
                        String strMinute = String.format("%1$02d", minute);
                        String text = reserveDate + " " + strHour + ":" + strMinute + ":00";

                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Date date = null;
                        try {
                            date = format.parse(text);
                        } catch (ParseException e) {
                            // 解析失敗時は null のまま
                        }

                        String localeKey = Locale.getDefault().toString();
                        String display = "";
                        if (localeKey.contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        } else {    // ENG
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        }
                        display = format.format(date);

                        if(localeKey.contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                            endDate = AppUtils.parseDate(display, "yyyy/MM/dd HH:mm:ss");
                            format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            endDate = AppUtils.parseDate(display, "dd/MM/yyyy HH:mm:ss");
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        }else {    // ENG
                            endDate = AppUtils.parseDate(display, "MM/dd/yyyy HH:mm:ss");
                            format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        }

                        String endTimeStr = format.format(endDate);
                        endView.setText(endTimeStr);
                        endMillis = endDate.getTime();
                    }
                }, 0, 0, true).show();
            }
        });

        FrameLayout.LayoutParams layoutButton2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(intTmp2z1Height * sizeEndX));
        layoutButton2.gravity = Gravity.TOP;
        layoutButton2.topMargin += (int) (830.0 * sizeEndX);

        selectEnd.setLayoutParams(layoutButton2);
        mainLayout.addView(selectEnd);

        // 追加ボタン reserve_event_add_cell.png
        Bitmap bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/reserve_event_add_cell.png").getAbsolutePath());

        // 画像スケーリング処理
        if(((RootActivityImpl)getActivity()).getEndX() != 1f) {
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * ((RootActivityImpl) getActivity()).getEndX(), bitmap.getHeight() * ((RootActivityImpl) getActivity()).getEndX());
        }

        // The add button keeps its bitmap size; 952 is its design-unit top offset, which is also
        // used to place the delete button just below it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());

        layoutParams.gravity = Gravity.TOP;

        int intEdit31 = 952;
        layoutParams.topMargin += (int) (intEdit31 * (double) sizeEndX);

        layoutParams.rightMargin += (int) (20.0 * sizeEndX);

        // This ImageButton submits the form.
        ImageButton ivPlayStop = new ImageButton(getActivity());
        ivPlayStop.setImageBitmap(bitmap);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ivPlayStop.setBackgroundDrawable(null);
        } else {
            ivPlayStop.setBackground(null);
        }

        ivPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against repeated taps; each early exit below clears the flag, while a
                // sent message leaves it set.
                if (!submitting) {
                    submitting = true;

                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);
                    // The text is trimmed, so content made only of spaces counts as empty and
                    // nothing is sent.
                    String reserveContent = ((SpannableStringBuilder) contentEdit.getText()).toString().trim();
                    if (reserveContent.isEmpty() || reserveContent.length() == 0) {
                        submitting = false;
                        return;
                    }
                    bundle.putString("RESERVE_CONTENT", reserveContent);
                    // The start is required; the bundle carries the day and the start and end as
                    // HH:mm strings taken from the Date fields, not from the labels.
                    if (startDate != null) {    // start is required
                        bundle.putString("RESERVE_DATE", reserveDate);
                        bundle.putString("RESERVE_START", new SimpleDateFormat("HH:mm").format(startDate));
                        if (endDate != null) {  // end is optional
                            bundle.putString("RESERVE_END", new SimpleDateFormat("HH:mm").format(endDate));
                        }
                        // When an end is set it must be strictly later than the start: equal times
                        // show the error dialog, whose close button clears submitting.
                        if (endDate == null || endMillis > startMillis) {
                            callback.onMessage(tag, "reserve_add", bundle);
                        } else {
                            showAddError();
                        }
                    } else {
                        submitting = false;
                    }
                }
            }
        });
        ivPlayStop.setLayoutParams(layoutParams);
        mainLayout.addView(ivPlayStop);

        // reserve_event_remove.png 削除ボタン
        if (reserveId != -1 && (reserve == null || !reserve.getContent().equals(" ")))   { // 予約があれば削除ボタンを追加

            // The delete button is added for any id other than -1 unless the matched reservation's
            // content is a single space; an id with no match, which leaves reserve null, still
            // gets the button.
            Bitmap bmpRemove = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "history/reserve_event_remove.png").getAbsolutePath());

            // 画像スケーリング処理
            if(((RootActivityImpl)getActivity()).getEndX() != 1f) {
                bmpRemove = AppUtils.scaleBitmap(bmpRemove, bmpRemove.getWidth() * ((RootActivityImpl) getActivity()).getEndX(), bmpRemove.getHeight() * ((RootActivityImpl) getActivity()).getEndX());
            }

            FrameLayout.LayoutParams layoutParamsRemove = new FrameLayout.LayoutParams(bmpRemove.getWidth(), bmpRemove.getHeight());

            layoutParamsRemove.gravity = Gravity.TOP;

            // The delete button's top is the add button's offset plus its own height h minus
            // (int)(2 × getEndX); with factors 1.8 and 1.5 that is (int)(1713.6 + h − 3) = 1710 +
            // h, so the two images meet with a slight overlap. The bottom margin of 50 design
            // units pads the end of the scroll content.
            int intExtraHeight1 = (int)(2 * activity.getEndX());
            layoutParamsRemove.topMargin += (int) (intEdit31 * (double) sizeEndX + bmpRemove.getHeight() - intExtraHeight1);
            layoutParamsRemove.bottomMargin = (int)(50.0F * sizeEndX);

            ImageButton ivPlayStopRemove = new ImageButton(getActivity());
            ivPlayStopRemove.setImageBitmap(bmpRemove);

            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ivPlayStopRemove.setBackgroundDrawable(null);
            } else {
                ivPlayStopRemove.setBackground(null);
            }
            ivPlayStopRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Deletion is sent as the same reserve_add message with empty content and an
                    // empty start; it bypasses the submitting guard and sends no RESERVE_END.
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);
                    bundle.putString("RESERVE_CONTENT", "");
                    bundle.putString("RESERVE_DATE", reserveDate);
                    bundle.putString("RESERVE_START", "");
                    callback.onMessage(tag, "reserve_add", bundle);
                }
            });

            ivPlayStopRemove.setLayoutParams(layoutParamsRemove);
            mainLayout.addView(ivPlayStopRemove);
        } else {
            // Without a delete button, the add button is laid out again with a bottom margin so it
            // ends the scroll content; these new params drop the 20-unit right margin.
            FrameLayout.LayoutParams layoutParamsBottom = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            layoutParamsBottom.gravity = Gravity.TOP;
            layoutParamsBottom.topMargin = (int) (intEdit31 * (double) sizeEndX);
            layoutParamsBottom.bottomMargin = (int)(50.0F * sizeEndX);
            ivPlayStop.setLayoutParams(layoutParamsBottom);
        }
    }

    /**
     * Fills startView and startDate before any time is picked. For a matched reservation, the
     * stored start is formatted to the minute in the locale pattern and shown, then parsed back
     * with ":00" appended, so startDate and startMillis drop any seconds: a start of 09:05:42
     * shows 09:05 and becomes 09:05:00.
     */
    private void initStartTime() {

        if(reserveId != -1 && reserve != null) {
            SimpleDateFormat simpleDateFormat;

            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            } else {    // ENG
                simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }

            String startTimeStr = simpleDateFormat.format(reserve.getStartTime());
            startView.setText(startTimeStr);
            startTimeStr = startTimeStr + ":00";
            String pattern = "";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                pattern = "yyyy/MM/dd HH:mm:ss";
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                pattern = "dd/MM/yyyy HH:mm:ss";
            }else {    // ENG
                pattern = "MM/dd/yyyy HH:mm:ss";
            }

            startDate = AppUtils.parseDate(startTimeStr, pattern);
            startMillis = startDate.getTime();
        } else {
            // For a new entry, startDate becomes 00:00:00 on reserveDate, reached by parsing with
            // the year-first pattern and then round-tripping through the locale pattern.
            String patternTimeStr = "";
            String formatStrForDisplay = "";

            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                patternTimeStr = "yyyy/MM/dd HH:mm:ss";
                formatStrForDisplay = "yyyy/MM/dd HH:mm";
            } else if  (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                patternTimeStr = "dd/MM/yyyy HH:mm:ss";
                formatStrForDisplay = "dd/MM/yyyy HH:mm";
            } else {    // ENG
                patternTimeStr = "MM/dd/yyyy HH:mm:ss";
                formatStrForDisplay = "MM/dd/yyyy HH:mm";
            }


            // 当日の日付をプリセット
            String currentDateAtInitTimeStr = reserveDate + " 00:00" + ":00";

            // A parse error leaves date null.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = null;
            try {
                date = simpleDateFormat.parse(currentDateAtInitTimeStr);
            } catch (ParseException e) {
                // 解析失敗時は null のまま
            }

            simpleDateFormat = new SimpleDateFormat(patternTimeStr);

            currentDateAtInitTimeStr = simpleDateFormat.format(date);

            SimpleDateFormat formatForDisplay = new SimpleDateFormat(formatStrForDisplay);
            startDate = AppUtils.parseDate(currentDateAtInitTimeStr, patternTimeStr);

            currentDateAtInitTimeStr = formatForDisplay.format(startDate);

            startView.setText(currentDateAtInitTimeStr);
        }
    }

    /**
     * Shows and sets the stored end only when a matched reservation has one, using the same
     * minute-truncating round trip as initStartTime. Otherwise the label is cleared and endDate
     * keeps its value, which is null on the first build, so no end is sent unless one is picked.
     */
    private void initEndTime() {
        if (reserveId != -1 && reserve != null && reserve.getEndTime() != null) {
            SimpleDateFormat simpleDateFormat;

            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") || Locale.getDefault().toString().equals("yo")) {
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            } else {    // ENG
                simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }

            String endTimeStr = simpleDateFormat.format(reserve.getEndTime());
            endView.setText(endTimeStr);
            endTimeStr = endTimeStr + ":00";
            String pattern = "";
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                pattern = "yyyy/MM/dd HH:mm:ss";
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") || Locale.getDefault().toString().equals("yo")){
                pattern = "dd/MM/yyyy HH:mm:ss";
            }else {    // ENG
                pattern = "MM/dd/yyyy HH:mm:ss";
            }
            endDate = AppUtils.parseDate(endTimeStr, pattern);
            endMillis = endDate.getTime();
        } else {
            endView.setText("");
        }
    }

    /**
     * Tells the user that the end is not after the start. The dialog is made non-cancelable after
     * it is shown, so only its close button dismisses it, and that button clears submitting so the
     * user can try again.
     */
    protected void showAddError() {
        String message = resources.getString(R.string.dialog_add_event_error);
        String body = resources.getString(R.string.dialog_button_close);
        final String title = resources.getString(R.string.dialog_notification_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(body, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        submitting = false;
                    }
                });
        builder.show().setCancelable(false);
    }

}
