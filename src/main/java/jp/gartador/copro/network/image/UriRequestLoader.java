package jp.gartador.copro.network.image;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 *  画像アップロード用ローダー (IMAGE_REGIST)
 *  Uri の画像を multipart/form-data の "image" として POST し、サーバの XML を返す。
 *  失敗時は空文字を返す。
 */
public class UriRequestLoader extends AsyncTaskLoader<String> {

    private static final String BOUNDARY = "----CoproImageBoundary";

    private final Context context;
    private final String url;
    private final Uri uri;
    private final String userName;
    private final String password;

    public UriRequestLoader(Context context, String url, Uri uri, String userName, String password) {
        super(context);
        this.context = context.getApplicationContext();
        this.url = url;
        this.uri = uri;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection connection = null;
        try {
            byte[] image = readAll(context.getContentResolver().openInputStream(uri));

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            String auth = Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);

            String name = uri.getLastPathSegment() == null ? "image" : uri.getLastPathSegment();
            OutputStream os = connection.getOutputStream();
            os.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"image\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            os.write(image);
            os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            os.close();

            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException | SecurityException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
