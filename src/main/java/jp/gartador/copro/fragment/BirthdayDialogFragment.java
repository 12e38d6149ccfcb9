/*
 * Shows a full-screen, untitled, non-cancelable dialog with a date picker and two buttons, and
 * saves the picked date as the user's birthday after a yes/no confirmation. onCreate builds the
 * whole dialog once, and onCreateDialog only hands that same instance back, so the view tree
 * exists before the fragment shows it. The date-changed listener keeps year, month and day
 * current. The OK button closes the picker and opens an AlertDialog. Its positive button stores an
 * unpadded year/month/day string, reports it to the activity, and then puts a locale-ordered,
 * zero-padded form from formatBirthday into whichever of the setting or future-pay screens is
 * present.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;

public class BirthdayDialogFragment extends DialogFragment {

    private RootActivityImpl activity;

    private Dialog dialog;
    private FrameLayout dialogFrame;
    DatePicker datePicker;

    /**
     * Holds the raw stored string (for example "Y/3/7") until the confirm handler replaces it with
     * the display string from formatBirthday.
     */
    public String birthday;
    public String dayText, monthText;
    AlertDialog alertDialog;

    /**
     * month is zero-based, as in Calendar and DatePicker, so every place that writes it out adds
     * one.
     */
    int year, month, day;
    Resources resources;

    int pendingState = 0;

    public static BirthdayDialogFragment newInstance() {
        BirthdayDialogFragment instance = new BirthdayDialogFragment();
        // With cancelable off, the back key and touches outside do not close the dialog; only its
        // own buttons do.
        instance.setCancelable(false);
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a RootActivityImpl; the cast throws ClassCastException for any
        // other activity.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, because a window rejects feature
        // requests once content is added. The transparent background leaves only the layout's own
        // black frame visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_datepicker);

        buildDialogContent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns the dialog built in onCreate, which the fragment lifecycle runs before
        // onCreateDialog.
        return dialog;
    }

    private void buildDialogContent()
    {
        dialogFrame = (FrameLayout)dialog.findViewById(R.id.layout_dialog_frame);
        datePicker = (DatePicker)dialog.findViewById(R.id.date_picker);

        dialogFrame.setBackgroundColor(Color.BLACK);

        // All sizes scale from activity.getDensity(). For example, a value of 1080 gives a 993 x
        // 658 frame (1080*0.92 = 993.6 and 1080*0.61 = 658.8, truncated by the int cast).
        FrameLayout.LayoutParams ContentParam = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.92), (int)(activity.getDensity() * 0.61));
        dialogFrame.setLayoutParams(ContentParam);

        // Seeds the fields with today's date, so pressing OK without touching the picker saves
        // today.
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // With 1080, the picker area is 918 x 453, centered horizontally with a 10 px top margin.
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.85), (int)(activity.getDensity() * 0.42));
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        dlp.topMargin = (int)(activity.getDensity() * 0.01);

        // DatePicker初期化、選択された日付を保持
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int pyear, int pmonthOfYear, int pdayOfMonth) {
                year = pyear;
                month = pmonthOfYear;
                day = pdayOfMonth;
            }
        });

        // Looks up the platform's own ids for the month, day and year spinners and takes child 1
        // of each as its text field, so the three visible numbers are drawn at 20 sp.
        int monthId = Resources.getSystem().getIdentifier("month", "id", "android");
        ViewGroup monthLayout = (ViewGroup)datePicker.findViewById(monthId);
        EditText monthEditText = (EditText)monthLayout.getChildAt(1);
        monthEditText.setTextSize(20);

        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        ViewGroup dayLayout = (ViewGroup)datePicker.findViewById(dayId);
        EditText dayEditText = (EditText)dayLayout.getChildAt(1);
        dayEditText.setTextSize(20);

        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
        ViewGroup yearLayout = (ViewGroup)datePicker.findViewById(yearId);
        EditText yearEditText = (EditText)yearLayout.getChildAt(1);
        yearEditText.setTextSize(20);

        // Only two value ranges rescale the picker: 540 to 1080 uses 1.2 / density2, and 1440 to
        // 1600 uses 1.4 / density2. With density2 = 2, for example, the scale is 0.6. Any value in
        // between or outside these ranges keeps the default scale.
        if (activity.getDensity() >= 540 && activity.getDensity() <= 1080)
        {
            datePicker.setScaleX((float)1.2 / activity.density2);
            datePicker.setScaleY((float)1.2 / activity.density2);
        }
        else if (activity.getDensity() >= 1440 && activity.getDensity() <= 1600)
        {
            datePicker.setScaleX((float)1.4 / activity.density2);
            datePicker.setScaleY((float)1.4 / activity.density2);
        }
        datePicker.setLayoutParams(dlp);

        FrameLayout underLayout = new FrameLayout(getActivity());
        underLayout.setBackgroundColor(Color.GRAY);

        // A gray bar 0.17 * getDensity() tall, pinned to the frame's bottom, holds both buttons.
        FrameLayout.LayoutParams frameParam3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getDensity() * 0.17));
        frameParam3.gravity = Gravity.BOTTOM;
        underLayout.setLayoutParams(frameParam3);

        Button okButton = new Button(getActivity());
        okButton.setText(R.string.dialog_button_ok);

        // Both buttons are 0.43 wide and 0.15 tall. With 1080 they are 464 x 162, and their left
        // margins of 21 and 507 place them side by side.
        FrameLayout.LayoutParams okParam = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.43), (int)(activity.getDensity() * 0.15));

        okParam.gravity = Gravity.CENTER_VERTICAL;
        okParam.leftMargin = (int)(activity.getDensity() * 0.02);

        okButton.setLayoutParams(okParam);
        underLayout.addView(okButton);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clearing focus first makes a spinner commit any value still being typed, through
                // the date-changed listener, before year, month and day are read.
                datePicker.clearFocus();
                // The picker closes before the confirmation opens, so answering no leaves both
                // dialogs closed with nothing saved.
                dialog.dismiss();

                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.setting_birthday_attention);
                String yesButton = resources.getString(R.string.dialog_button_yes);
                String noButton = resources.getString(R.string.dialog_button_no);

                alertDialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saves the date without padding, with the month shifted to 1..12. For
                        // example, month index 0 and day 5 give "year/1/5".
                        birthday = year + "/" + (month + 1) + "/" + day;

                        RootActivityImpl.userInfo.setBirthday(birthday);
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("Birthday", birthday);
                        activity.onMessage("DatePickerDialog", "setting_regist_birth", bundle);
                        
                        // Replaces the stored string with the locale-formatted one that is shown
                        // on screen.
                        birthday = formatBirthday();
                        
                        // Writes to the setting screen when it exists, and otherwise to the
                        // future-pay screen's birth box.
                        if (activity.settingFragment != null)
                        {
                            //▼誕生日表示セット
                            activity.settingFragment.showBirthdayHint(birthday);
                        }
                        else
                        {
                            //▼誕生日表示セット
                            activity.futurePayFragment.birthBox.setValue(birthday);
                        }
                    }
                }).setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // alertDialog has already been assigned by the time the user can tap this
                        // button, because show() has returned.
                        alertDialog.dismiss();
                    }
                }).show();

                // alertDialog only gets its value when show() returns, so cancelability can only
                // be turned off after the dialog is showing; the back key then cannot close the
                // confirmation.
                alertDialog.setCancelable(false);
            }
        });

        Button noButton = new Button(getActivity());
        noButton.setText(R.string.dialog_button_no);

        FrameLayout.LayoutParams noParam = new FrameLayout.LayoutParams((int)(activity.getDensity() * 0.43), (int)(activity.getDensity() * 0.15));

        noParam.gravity = Gravity.CENTER_VERTICAL;
        noParam.leftMargin = (int)(activity.getDensity() * 0.47);

        noButton.setLayoutParams(noParam);
        underLayout.addView(noButton);

        noButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Closes the picker without saving anything.
                dialog.dismiss();
            }
        });

        dialogFrame.addView(underLayout);
    }

    /**
     * Zero-pads the day and the 1-based month to two digits, stores them in dayText and monthText,
     * orders the parts by the default locale, and keeps the result in birthday as well as
     * returning it.
     */
    public String formatBirthday()
    {
        if (day < 10)
        {
            dayText = "0" + day;
        }
        else
        {
            dayText = String.valueOf(day);
        }

        // month is zero-based, so an index below 9 means a displayed month of 1..9. Index 8 gives
        // "09", and index 9 gives "10".
        if (month < 9)
        {
            monthText = "0" + (month + 1);
        }
        else
        {
            monthText = String.valueOf((month + 1));
        }

        // Japanese, or exactly zh_TW, gives year/month/day. Thai or Vietnamese gives
        // day/month/year. Every other locale gives month/day/year, for example "07/03/Y" for index
        // 6 and day 3.
        if (Locale.getDefault().getLanguage().contains("ja") || Locale.getDefault().toString().equals("zh_TW"))
        {
            birthday = new StringBuilder().append(year).append("/").append(monthText).append("/").append(dayText).toString();
        }
        else if (Locale.getDefault().getLanguage().contains("th") || Locale.getDefault().getLanguage().contains("vi"))
        {
            birthday = new StringBuilder().append(dayText).append("/").append(monthText).append("/").append(year).toString();
        }
        else
        {
            birthday = new StringBuilder().append(monthText).append("/").append(dayText).append("/").append(year).toString();
        }

        return birthday;
    }

}
