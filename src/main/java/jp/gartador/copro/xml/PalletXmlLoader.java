/*
 * Loads a server response in the background: requestXml sends an HTTPS POST with a Basic
 * authorization header and a "language" header read from AppPreferences for the app ID, then reads
 * the whole body into a String. The loader starts a fresh request on every start and cancels on
 * stop. Results pass through deliverResult to deliverXml, which delivers them while discarding any
 * exception. Any failure, or an empty body, produces "" instead of partial data.
 */
package jp.gartador.copro.xml;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.prefs.AppPreferences;

/*
 *  通信データ取得用ローダー
 *　 URLとパラメーターから、サーバへの通信を行い、戻りのデータをセットする。
 */
public class PalletXmlLoader extends AsyncTaskLoader {
    // メッセージ出力用タグ
    private final String loaderTag = "PalletXMLLoader";

    // 通信先URL
    private final String url;
    // POSTで送るデータ
    private String postBody;
    private String userName;
    private String password;

    // 作成したアクティビティ
    private Context context;
    RootActivityImpl activity;
    // 言語設定取得用のアプリID
    private final String appId;

    // コンストラクタ(URL、POSTのデータを受け取る)
    public PalletXmlLoader(Context context, String url, String postBody, String userName, String password) {
        super(context);
        this.url = url;
        this.postBody = postBody;
        this.userName = userName;
        this.password = password;
        this.context = context.getApplicationContext();
        // The passed context must be a RootActivityImpl, since its appId is read through a cast
        // here; only the application context is kept afterwards.
        this.appId = ((RootActivityImpl)context).appId;
    }

    // サーバとの通信処理
    public String requestXml()
    {
        // サーバの戻りデータ
        String resultXml = "";

        HttpsURLConnection connection = null;
        InputStream is = null;
        InputStreamReader reader = null;
        StringBuilder buffer = null;

        // 通信処理
        try {

            URL postUrl = new URL(url);
            connection = (HttpsURLConnection) postUrl.openConnection();

            connection.setRequestMethod("POST");
            String str = this.userName + ":" + this.password;
            byte[] encodedPass = str.getBytes();
            // NO_WRAP keeps the encoded "user:password" on one line, as a header value cannot
            // contain line breaks.
            String base64 = Base64.encodeToString(encodedPass,Base64.NO_WRAP);
            connection.setRequestProperty("Authorization","Basic " + base64);

            //格納されている言語設定をリクエストプロパティにセット
            AppPreferences prefs = AppPreferences.getInstance(context);
            String appname = appId;
            // The stored language for this app ID is sent with every request as a custom header.
            String language = prefs.getLanguage(appname);
            connection.setRequestProperty("language",language);

            connection.setDoOutput(true);

            // タイムアウト(Connection, Read)を設定
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            connection.setUseCaches(true);

            // データがあるときのみ、データを送る
            if( !postBody.isEmpty() && !postBody.equals("") ) {
                // 送信データの書き込み
                OutputStream os = connection.getOutputStream();
                os.write(postBody.getBytes());
                // 送信
                os.flush();
                os.close();
            }

            // 接続, Headerの取得
            is = connection.getInputStream();
            int contentLength = connection.getContentLength();
            reader = new InputStreamReader(is);
            buffer = new StringBuilder();
            // getContentLength returns -1 when the length is unknown, and ensureCapacity ignores
            // non-positive values, so the buffer then simply grows while reading.
            buffer.ensureCapacity(contentLength);
            char[] readChar = new char[1024];
            int readNum = 0;

            // サーバの戻りデータを受け取って、1つにまとめる
            while(true){
                // Reads up to 1024 chars at a time in the platform default charset until read
                // returns -1 at end of stream.
                readNum = reader.read(readChar);
                if(readNum < 0)break;
                buffer.append(readChar,0,readNum);
            }
            is.close();

        } catch (SocketTimeoutException e) {
            // タイムアウト時は受信途中のデータを返さない
            buffer = null;

        } catch (MalformedURLException e) {
            // 空文字を返す

        } catch (IOException e) {
            // 通信エラー時は受信途中のデータを返さない
            buffer = null;

        } catch (OutOfMemoryError e) {
            // Catching OutOfMemoryError turns an oversized response into an empty result rather
            // than a crash.
            buffer = null;
        } finally{
            // レスポンスのXMLデータを文字列にまとめる
            if (buffer != null) {
                buffer.trimToSize();
            }
            // HTTP通信の終了処理
            if (connection != null) {
                connection.disconnect();
            }
        }

        // 戻りデータを取得
        if((buffer != null) && (buffer.length() != 0)) {
            resultXml = buffer.toString();
        }

        return resultXml;
    }

    // サーバからのデータをメインスレッドに戻す
    public void deliverXml(String data)
    {
        // 例外は無視する
        try{
            // Exceptions from the framework delivery are swallowed, so a failed delivery is
            // silent.
            super.deliverResult(data);
        }
        catch(Exception e) {
        }

    }

    // ロード結果をdeliverXmlへ渡す
    @Override
    public void deliverResult(Object data) {
        String xml = (String)data;
        deliverXml(xml);
    }

    // 非同期にデータをロードするメソッド、サーバとの通信処理へ
    @Override
    public Object loadInBackground() {
        return requestXml();
    }

    // Loaderリセット時に呼ばれる
    @Override
    public void onReset() {
        // 処理なし
        super.onReset();
    }

    // Loader開始時に呼ばれる
    @Override
    public void onStartLoading() {
        // Calling forceLoad on every start means each start sends a new request; no earlier result
        // is cached and redelivered.
        forceLoad(); // loadInBackground()を呼び出す
    }
    // Loader停止時に呼ばれる
    @Override
    public void onStopLoading() {
        cancelLoad(); // ロードをキャンセルする
    }

}
