/*
 * Keeps a process-wide static LRU cache of bitmaps, capped by byte count. On API 26 and above, put
 * records insertion order in keys and sizes in byteSizes. When a new bitmap would not fit, put
 * removes the oldest recorded key instead of adding the new one. Below API 26 it relies on
 * LruCache's own eviction. Recycled bitmaps count as absent.
 */
package jp.gartador.copro.common.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

public class MemoryBitmapCache {

    /**
     * 10 * 1024 * 1024 = 10,485,760. Because sizeOf returns bytes, this limit is in bytes.
     */
    private static int maxSize = (10 * 1024 * 1024);
    private static ArrayList<String> keys = new ArrayList(0);
    private static HashMap<String, Integer> byteSizes = new HashMap(0);

    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize){
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // For a recycled bitmap on API 26 and above, the size comes from the byte count
            // recorded at put time.
            if(bitmap.isRecycled()  && Build.VERSION.SDK_INT >= 26) {
                return byteSizes.get(key);
            }else{
                return bitmap.getByteCount();
            }
        }
        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    Bitmap oldBitmap, Bitmap newBitmap){}
    };
    public static Bitmap getBitmap(String memoryCacheKey){
        Bitmap bitmap = cache.get(memoryCacheKey);
        // A recycled bitmap stays in the cache but is reported as a miss.
        if(bitmap != null && bitmap.isRecycled())bitmap = null;
        return bitmap;
    }
    public static void clear(){
        cache.evictAll();
    }
    public static void put(String key, Bitmap bitmap) {
        if(Build.VERSION.SDK_INT >= 26) {
            // Example: with 6 MiB cached and a 5 MiB bitmap, 11 MiB is not below the limit, so the
            // bitmap is not stored. If keys is non-empty, its oldest entry is removed instead.
            int byteCount = cache.size() + bitmap.getByteCount();
            if (!contains(key) && bitmap != null && byteCount < maxSize) {
                cache.put(key, bitmap);//追加
                keys.add(key);//追加
                byteSizes.put(key, bitmap.getByteCount());
            } else if (!contains(key) && !keys.isEmpty()) {//削除
                String firstKey = keys.get(0);
                cache.remove(firstKey);
                keys.remove(0);
            }
        }else{//SDK_INT<26
            // Oversized bitmaps are skipped. Otherwise LruCache evicts least-recently-used entries
            // to make room.
            int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
            if (byteCount > maxSize) return;
            if (!contains(key) && bitmap != null && byteCount > 0) {
                cache.put(key, bitmap);
            }
        }
    }
    /**
     * The lookup through getBitmap also refreshes the entry's LRU position.
     */
    public static boolean contains(String key) {
        Bitmap in = getBitmap(key);
        return (in == null)? false : true;
    }
}
