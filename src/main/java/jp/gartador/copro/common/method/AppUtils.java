package jp.gartador.copro.common.method;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import jp.gartador.copro.common.dialog.MenuSpinner;

/**
 * Static helpers shared by the screens: bitmaps, dates, texts, dialogs, assets and device state.
 */
public class AppUtils {

    private static final String[] WEEKDAYS_JA = {"日", "月", "火", "水", "木", "金", "土"};

    /**
     * Returns the bitmap scaled to (int)width x (int)height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Same as scaleBitmap: the bitmap scaled to (int)width x (int)height.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Returns a copy of the bitmap with its corners rounded by rx / ry pixels.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int rx, int ry) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Parses text with the pattern; returns null when the text does not match it.
     * Parsing is strict, so a date written with another pattern (another locale) gives null.
     */
    public static Date parseDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Calendar.MONTH (0-based) of the month that lies monthsBack months before now.
     */
    public static int getMonthBefore(int monthsBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -monthsBack);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Japanese weekday ("日" … "土") of a Calendar.DAY_OF_WEEK value.
     */
    public static String getWeekdayJapanese(int dayOfWeek) {
        return WEEKDAYS_JA[dayOfWeek - Calendar.SUNDAY];
    }

    /**
     * Short weekday name of a Calendar.DAY_OF_WEEK value in the context's language.
     */
    public static String getWeekdayName(Context context, int dayOfWeek) {
        DateFormatSymbols symbols = new DateFormatSymbols(context.getResources().getConfiguration().locale);
        return symbols.getShortWeekdays()[dayOfWeek];
    }

    /**
     * Text shown in the view (an EditText's input); never null.
     */
    public static String readText(TextView view) {
        return view.getText().toString();
    }

    /**
     * Limits the view to maxLines lines, ellipsized at where.
     */
    public static void ellipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    /**
     * Converts a length in dp to pixels for the context's display density.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scale of the image set for this display against the xhdpi set (1.0 at xhdpi, 0.75 at hdpi,
     * 1.5 at xxhdpi, 2.0 at xxxhdpi).
     */
    public static float getScalingRatio(Context context) {
        return context.getResources().getDisplayMetrics().density / 2.0f;
    }

    /**
     * A spinner listing items; a click opens the list as a dialog.
     */
    public static MenuSpinner createSpinner(Context context, ArrayList<String> items) {
        MenuSpinner spinner = new MenuSpinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Shows a dialog with a title, a message and one button that closes it.
     */
    public static void showDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * versionName of the app, or null when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Stores the logged-in user id ("" once logged out) in the app's private file "login".
     */
    public static void saveLogin(Context context, String userId) throws IOException {
        writePrivateFile(context, "login", userId);
    }

    /**
     * Stores the login value of the app appId in the private file "login_" + appId.
     */
    public static void saveLoginData(Context context, String value, String appId) throws IOException {
        writePrivateFile(context, "login_" + appId, value);
    }

    private static void writePrivateFile(Context context, String name, String text) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the asset dir/name as UTF-8 text.
     */
    public static String readAssetText(Context context, String dir, String name) throws IOException {
        InputStream in = context.getAssets().open(dir + "/" + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * File path of a picked content:// image Uri (its media DATA column); null when there is none.
     */
    public static String getFilePathFromUri(Context context, Uri uri, ContentResolver resolver) {
        String path = null;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * A string of length random digits (transfer codes are typed into a number field).
     */
    public static String randomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append((char) ('0' + random.nextInt(10)));
        }
        return builder.toString();
    }
}
