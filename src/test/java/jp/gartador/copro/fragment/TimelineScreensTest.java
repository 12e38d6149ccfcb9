package jp.gartador.copro.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.fragment.ImageDialogFragment;
import jp.gartador.copro.config.TimeLineList;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The timeline jobs (TimelineEditFragment, TimelineDetailFragment, ImageDialogFragment, ImageSaveDialog). */
@RunWith(RobolectricTestRunner.class)
public class TimelineScreensTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** A photo in the phone's gallery: one of the server's seeded PNGs. */
    private static byte[] photo() throws Exception {
        return Files.readAllBytes(new File("stubs/jp/gartador/copro/server/files/images/13.png").toPath());
    }

    /** Taps the header's right button (NavigationFragment's Button2), as the user does. */
    private static void tapHeaderRight(RootActivityImpl activity) throws Exception {
        assertTrue(activity.navigationFragment.getView().findViewById(R.id.Button2).isShown());
        activity.navigationFragment.getView().findViewById(R.id.Button2).performClick();
        StartSupport.settle();
    }

    @Test
    public void entryWithAPhotoFromTheGalleryIsSavedWithItsUploadedImage() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        HistoryScreensTest.openHistory(activity);
        // the header's timeline button, then its save button
        tapHeaderRight(activity);
        TimelineEditFragment editor = (TimelineEditFragment) StartSupport.content(activity);
        editor.memoEditText.setText("Lunch with friends");

        final byte[] photo = photo();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        editor.slot1Button.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(editor.isAwaitingImage());

        tapHeaderRight(activity);

        JSONArray entries = ContentRoutes.timelines(StartSupport.server, StartSupport.MEMBER_ID);
        assertEquals(2, entries.length());
        JSONObject added = entries.getJSONObject(1);
        assertEquals("Lunch with friends", added.getString("content"));
        assertEquals(String.format("%tF", java.util.Calendar.getInstance()), added.getString("reserve_date"));
        assertArrayEquals(photo, ContentRoutes.upload(StartSupport.server, added.getString("image1_id")));
        assertTrue(StartSupport.content(activity) instanceof HistoryFragment);
    }

    @Test
    public void aLargePhotoPickedForTheTimelineIsDecodedSampledDown() throws Exception {
        // the user picks a 1600 x 1600 photo from the gallery for a timeline entry
        RootActivityImpl activity = ContentSupport.start();
        HistoryScreensTest.openHistory(activity);
        tapHeaderRight(activity);
        TimelineEditFragment editor = (TimelineEditFragment) StartSupport.content(activity);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] photo = png.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        editor.slot1Button.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // decoded at a sample size of 16: 100 px a side
        assertEquals(100, ((BitmapDrawable) editor.slot1Image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void entryIsShownZoomedSavedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        RootActivityImpl activity = ContentSupport.start();
        HistoryFragment history = HistoryScreensTest.openHistory(activity);
        // prev month, next month, reserve, timeline
        HistoryScreensTest.clickable(history.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(3).performClick();
        StartSupport.settle();
        TimelineDetailFragment detail = (TimelineDetailFragment) StartSupport.content(activity);

        // the how-to entry the app puts first, then the seeded entry: its photo (image 13) and
        // its edit button
        ImageView photo = null;
        ImageView edit = null;
        for (ImageView button : HistoryScreensTest.clickable(detail.getView(), ImageView.class, new ArrayList<ImageView>())) {
            if (button.isShown() && button.getDrawable() != null) {
                if (button.hasOnLongClickListeners()) photo = button;
                else edit = button;
            }
        }
        photo.performClick();
        StartSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("close") instanceof ImageDialogFragment);
        ((ImageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("close")).dismiss();
        StartSupport.settle();

        edit.performClick();
        StartSupport.settle();
        TimelineEditFragment editor = (TimelineEditFragment) StartSupport.content(activity);
        assertEquals("First visit", editor.memoEditText.getText().toString());
        // its photo long-pressed: the save dialog, its save button
        editor.slot1Button.performLongClick();
        StartSupport.settle();
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        save.findViewById(R.id.btn_save_image).performClick();
        assertFalse(save.isShowing());
        assertEquals(1, Gallery.titles.size());
        assertTrue(Gallery.titles.get(0).startsWith("timeline_img_0001."));
        HistoryScreensTest.clickable(editor.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        StartSupport.settle();

        JSONObject entry = ContentRoutes.timelines(StartSupport.server, StartSupport.MEMBER_ID).getJSONObject(0);
        assertEquals(-1, entry.getInt("image1_id"));
        // the app's reloaded timeline holds only its how-to entry
        assertEquals(1, RootActivityImpl.requestParams.getItems().size());
        assertTrue(((TimeLineList.TimeLineItem) RootActivityImpl.requestParams.getItems().get(0)).getId() != 1);
    }

    /** The phone's gallery (MediaStore's provider): the titles of the images saved into it. */
    public static class Gallery extends ContentProvider {
        static final List<String> titles = new ArrayList<String>();

        @Override public boolean onCreate() { titles.clear(); return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.TITLE});
            for (String title : titles) cursor.addRow(new Object[] {title});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            titles.add(values.getAsString(MediaStore.Images.Media.TITLE));
            return Uri.withAppendedPath(uri, String.valueOf(titles.size()));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void longPressSavesThePhotoUnderTheNextFreeName() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        RootActivityImpl activity = ContentSupport.start();
        HistoryFragment history = HistoryScreensTest.openHistory(activity);
        HistoryScreensTest.clickable(history.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(3).performClick();
        StartSupport.settle();
        ImageView photo = null;
        for (ImageView view : HistoryScreensTest.clickable(StartSupport.content(activity).getView(), ImageView.class, new ArrayList<ImageView>())) {
            if (view.isShown() && view.getDrawable() != null && view.hasOnLongClickListeners()) photo = view;
        }

        photo.performLongClick();
        photo.performLongClick();

        assertEquals(2, Gallery.titles.size());
        assertTrue(Gallery.titles.get(0).startsWith("timeline_img_0001."));
        assertTrue(Gallery.titles.get(1).startsWith("timeline_img_0002."));
    }
}
