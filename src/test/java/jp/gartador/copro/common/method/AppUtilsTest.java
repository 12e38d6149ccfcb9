package jp.gartador.copro.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static String fields(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    @Test
    public void parseDateReadsThePatternsOfEachLocale() {
        assertEquals("2017-08-10 13:05:09", fields(AppUtils.parseDate("2017-08-10 13:05:09", "yyyy-MM-dd HH:mm:ss")));
        assertEquals("2017-08-10 00:00:00", fields(AppUtils.parseDate("10-08-2017", "dd-MM-yyyy")));
        assertEquals("2017-08-10 00:00:00", fields(AppUtils.parseDate("08-10-2017 00:00:00", "MM-dd-yyyy HH:mm:ss")));
        assertEquals("2017-12-31 23:59:00", fields(AppUtils.parseDate("2017/12/31 23:59:00", "yyyy/MM/dd HH:mm:ss")));
    }

    @Test
    public void parseDateGivesNullForTextItCannotRead() {
        assertNull(AppUtils.parseDate("", "yyyy-MM-dd"));
        assertNull(AppUtils.parseDate("not a date", "yyyy-MM-dd HH:mm:ss"));
        // A date stored under the Japanese pattern, read back after the locale changed (BeaconStore.isExpired).
        assertNull(AppUtils.parseDate("2017-08-10 00:00:00", "MM-dd-yyyy HH:mm:ss"));
        assertNull(AppUtils.parseDate("2017-08-10 00:00:00", "dd-MM-yyyy HH:mm:ss"));
    }

    @Test
    public void scaleBitmapTruncatesTheTargetSize() {
        Bitmap src = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Bitmap scaled = AppUtils.scaleBitmap(src, 100 * 1.375f, 50 * 0.33f);
        assertEquals(137, scaled.getWidth());
        assertEquals(16, scaled.getHeight());
    }

    @Test
    public void readTextGivesTheInputAndNeverNull() {
        EditText box = new EditText(RuntimeEnvironment.getApplication());
        assertEquals("", AppUtils.readText(box));
        box.setText(" 0012345 ");
        assertEquals(" 0012345 ", AppUtils.readText(box));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPxTurnsDpIntoPixelsOfTheDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(90, AppUtils.dpToPx(context, 30));
        assertEquals(0, AppUtils.dpToPx(context, 0));
    }
}
