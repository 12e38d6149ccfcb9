/*
 * Saves bitmaps as files and reads them back, with the key used as the file name inside a
 * per-store directory under the app's internal files directory. The constructor builds that
 * directory from the AppConfig pref key. Both loadBitmap and saveBitmap turn the key into a path
 * through resolvePath. Saving writes PNG for bitmaps with alpha and JPEG otherwise, at quality
 * 100.
 */
package jp.gartador.copro.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.gartador.copro.config.AppConfig;

public class DiskBitmapCache {
    private String cachePath;
    private Context context;
    private File cacheDir;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 100;
    public DiskBitmapCache(final Context context) {
        this.context = context;
        context.getResources();
        final String storeNo = AppConfig.getInstance().getPrefKey();
        // The directory sits one level below getFilesDir and is named by the pref key. mkdir
        // creates only this last level, and its result is not checked.
        cachePath = context.getApplicationContext().getFilesDir() + "/" + storeNo + "/";
        cacheDir = new File(cachePath);
        if(!cacheDir.exists()){
            cacheDir.mkdir();
        }
    }
    /**
     * For example, dir "/f/S" and key "a.jpg" give "/f/S/a.jpg". A key containing separators would
     * point into subdirectories.
     */
    public static String resolvePath(final File dir, final String key){
        return dir.getAbsolutePath() + File.separator + key;
    }

    public Bitmap loadBitmap(final String key){
        String path = resolvePath(cacheDir, key);
        boolean exists = new File(path).exists();
        // Returns null when no file exists. decodeFile also yields null when the file can't be
        // decoded.
        return (exists)? BitmapFactory.decodeFile(path) : null;
    }
    public void saveBitmap(final String key, final Bitmap bitmap) throws FileNotFoundException {
        // The format is stored in the field on every call, so it reflects the most recent save.
        if(bitmap.hasAlpha()){
            compressFormat = Bitmap.CompressFormat.PNG;
        }else{
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        final String fullPath = resolvePath(cacheDir, key);
        // Opening creates or truncates the file. A FileNotFoundException from it goes to the
        // caller before anything is written.
        BufferedOutputStream os = new BufferedOutputStream(
                new FileOutputStream(fullPath), 1024);
        try {
            bitmap.compress(compressFormat, quality, os);
        } finally {
            // Closing in finally releases the file even if compress throws. Close errors are
            // swallowed, so a partly written file goes unreported.
            try {
                os.close();
            } catch (IOException e) {
                // クローズ失敗は無視
            }
        }
    }

}
