/*
 * Fetches one image over HTTP or HTTPS on a loader worker thread and returns it as a Bitmap. The
 * constructor stores the request settings and the screen size, loadInBackground calls
 * decodeBitmap, and the result goes through deliverResult to the superclass. URLs beginning with
 * "http:" are posted once without credentials and decoded straight from the stream. Every other
 * URL is opened as HTTPS with Basic authentication and requested twice: once to read the image's
 * bounds, and once to download and decode it, scaled against the screen width unless keepFullSize
 * is set. Each start forces a new load, so no earlier result is reused.
 */
package jp.gartador.copro.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PalletImageLoader extends AsyncTaskLoader {

    private final String tag = "PalletImageLoader";

    private String url;
    private String postBody;
    private String username;
    private String password;
    /**
     * Read from the default display at construction; decodeBitmap compares only screenWidth with
     * the image width.
     */
    private int screenWidth, screenHeight;
    public boolean loading = false, keepFullSize = false;

    public PalletImageLoader(Context context, String url, String params, String username, String password, boolean keepFullSize) {
        super(context);
        this.keepFullSize = keepFullSize;
        this.url = url;
        postBody = params;
        this.username = username;
        this.password = password;
        Display windowDisplay = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getSize needs API level 13, so older devices fall back to getWidth and
        // getHeight.
        if (android.os.Build.VERSION.SDK_INT < 13) {
            screenWidth = windowDisplay.getWidth();
            screenHeight = windowDisplay.getHeight();
        }else{
            Point p = new Point();
            windowDisplay.getSize(p);
            screenWidth = p.x;
            screenHeight = p.y;
        }
    }

    /**
     * A MalformedURLException or IOException is swallowed and whatever bitmap was decoded so far,
     * often null, is returned; OutOfMemoryError yields null. The finally block disconnects
     * whichever connection was opened.
     */
    public Bitmap decodeBitmap() {

        int len = 0;
        StringBuilder httpResult = null;
        HttpsURLConnection looper = null;
        HttpURLConnection mapUrl = null;
        Bitmap bitmap = null;
        loading = false;

        try {
            URL u = null;
            InputStream input = null;
            InputStreamReader reader = null;
            BufferedInputStream binput = null;

            // Any URL starting with "http:" takes this branch, and this branch sends no
            // Authorization header.
            if (url.startsWith("http://maps.google.com/maps/api/staticmap") || url.startsWith("http:")) {
                /**
                 * マップ用
                 */
                u = new URL(url);
                mapUrl = (HttpURLConnection) u.openConnection();
                mapUrl.setRequestMethod("POST");
                mapUrl.setDoOutput(true);
                mapUrl.setConnectTimeout(10000);
                mapUrl.setReadTimeout(10000);
                mapUrl.setUseCaches(true);

                // The body must be written before getInputStream sends the request, and it is
                // written only when it is non-empty.
                if (postBody != null && !postBody.isEmpty() && !postBody.equals("")) {
                    OutputStream out = mapUrl.getOutputStream();
                    out.write(postBody.getBytes());
                    out.flush();
                    out.close();
                }

                input = mapUrl.getInputStream();
                binput = new BufferedInputStream(input);
                // The bitmap is decoded from the buffered stream, and the reader below then reads
                // the same input as text into httpResult, which is afterwards only trimmed in
                // finally.
                bitmap = BitmapFactory.decodeStream(binput);
                reader = new InputStreamReader(input);
                httpResult = new StringBuilder();
                char[] buf = new char[1024];
                len = 0;
                while ((len = reader.read(buf)) >= 0) {
                    httpResult.append(buf, 0, len);
                }
            }
            /**
             * 画像用
             */
            else {

                URL uri = new URL(url);
                // The connection is cast to HttpsURLConnection, so a URL that opens another
                // connection type throws ClassCastException, which is not among the caught
                // exceptions.
                looper = (HttpsURLConnection) uri.openConnection();
                looper.setRequestMethod("POST");
                looper.setDoOutput(true);
                looper.setConnectTimeout(10000);
                looper.setReadTimeout(10000);
                looper.setUseCaches(true);

			    /*ID/PASS Basic Auth*/

                String idPassString = username + ":" + password;
                byte[] key = idPassString.getBytes();
                // NO_WRAP keeps the encoded credentials on one line, since a header value cannot
                // span lines; a null username or password becomes the text "null".
                String base64key = Base64.encodeToString(key, Base64.NO_WRAP);
                String s = "Basic " + base64key;

                looper.setRequestProperty("Authorization", s);
                if (postBody != null && !postBody.isEmpty() && !postBody.equals("")) {
                    OutputStream out = looper.getOutputStream();
                    out.write(postBody.getBytes());
                    out.flush();
                    out.close();
                }

                input = looper.getInputStream();
                binput = new BufferedInputStream(input);
                //InputStreamをBufferedInputStreamとしてオプションを取得
                BitmapFactory.Options imgoption = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight and allocates no pixels.
                imgoption.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(binput, null, imgoption);

                //オプションのinSampleSizeに設定された値に従ってデバイスの解像度に合わない画像を縮小
                if (!keepFullSize){
                    // The loop picks the largest power of two not above the ratio. Example: a
                    // 3000-pixel-wide image on a 720-pixel screen gives 4.17, so the loop sets 2,
                    // then 4, and stops at 8; the image decodes about 750 pixels wide. A ratio of
                    // 2 or less leaves inSampleSize unset, and the image decodes at full size.
                    float scale_rate = (float)imgoption.outWidth / (float)screenWidth;
                    if(scale_rate > 2){
                        for(int c = 2; c <= scale_rate; c *= 2){
                            imgoption.inSampleSize = c;
                        }
                    }
                }

                imgoption.inJustDecodeBounds = false;
                // The bounds pass consumed the stream, so the image is requested again with the
                // same method, timeouts, header and body to get its full bytes.
                input.close();
                //一度二回目のリクエスト用にcloseコール
                u = new URL(url);
                looper = (HttpsURLConnection) u.openConnection();
                looper.setRequestMethod("POST");
                looper.setDoOutput(true);
                looper.setConnectTimeout(10000);
                looper.setReadTimeout(10000);
                looper.setUseCaches(true);

                looper.setRequestProperty("Authorization", s);
                if (postBody != null && !postBody.isEmpty() && !postBody.equals("")) {
                    OutputStream out = looper.getOutputStream();
                    out.write(postBody.getBytes());
                    out.flush();
                    out.close();
                }

                // The whole response is buffered in memory and then decoded with imgoption, now
                // with inJustDecodeBounds off, so pixels are allocated at the chosen sample size.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = looper.getInputStream();
                byte[] bytetmp = new byte[1024];
                len = 0;
                try {
                    while((len = input.read(bytetmp)) != -1) {
                        baos.write(bytetmp, 0, len);
                    }
                    byte[] jpeg = baos.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, imgoption);
                }finally {
                    baos.close();
                }
            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
            // A large image can exhaust the heap; null is returned in its place.
            bitmap = null;
        } finally {

            if (httpResult != null) {
                httpResult.trimToSize();
            }
            if (mapUrl != null) {
                mapUrl.disconnect();
            }
            if (looper != null) {
                looper.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    public void deliverBitmap(Bitmap bitmap) {
        super.deliverResult(bitmap);
    }

    @Override
    public void deliverResult(Object data) {
        // Results come from decodeBitmap, so the cast holds, and a null result passes through it
        // unchanged.
        deliverBitmap((Bitmap)data);
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's background thread, which keeps the network calls in decodeBitmap
        // off the main thread.
        Object ret = decodeBitmap();
        return ret;
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    public void onStartLoading() {
        // Starts a fresh load on every start, even after a result was delivered, so each restart
        // repeats the network requests.
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    public void onStopLoading() {
        // Cancels a load in progress so that its result is not passed to deliverResult as a normal
        // result.
        cancelLoad();
    }
}
