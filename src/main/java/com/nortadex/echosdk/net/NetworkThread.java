/*
 * Performs one form-encoded HTTP POST on its own thread and reports the outcome to a Handler as a
 * Message. run builds a fresh client for each call, shortens its timeouts, sends the parameters
 * and turns a 200 reply into a JSONObject; every other outcome becomes an error message. The what
 * codes are 1 for success, -2 for a non-200 status and -1 for any exception. The client is always
 * closed afterwards.
 */
package com.nortadex.echosdk.net;

import android.os.Handler;
import android.os.Message;

import com.nortadex.echosdk.EchossLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetworkThread extends Thread  {
    private final String url;
    private final ArrayList<NameValuePair> params;
    
    /**
     * Receives exactly one Message per run, delivered on the thread that owns the Handler.
     */
    private final Handler handler;
    
    public NetworkThread(String url, ArrayList<NameValuePair> params, Handler handler) {
        this.url = url;
        this.params = params;
        
        this.handler = handler;
    }
    
    private static String getCharset (HttpEntity entity) {
        final String DEFAULT_CHARSET = "UTF-8";

        String charset = null;
        // Takes the charset parameter of the first Content-Type element. For example,
        // "application/json; charset=Shift_JIS" gives Shift_JIS, and when no charset is given the
        // result falls back to UTF-8.
        final HeaderElement values[] = (entity.getContentType() != null) ? entity.getContentType().getElements() : null;
        if (values != null && values.length > 0) {
            NameValuePair param = values[0].getParameterByName("charset");
            if (param != null) charset = param.getValue();
        }
        return (charset != null) ? charset : DEFAULT_CHARSET;
}

    
    /**
     * Posts the parameters to the URL and reports the result to the handler.
     */
    @Override
    public void run() {

        AndroidHttpClient mAndroidHttpClient = null;

        try {

        	final String DEFAULT_CHARSET = "UTF-8";
            final HttpPost post = new HttpPost(this.url);
            // The parameters are percent-encoded as UTF-8 in the request body.
            post.setEntity(new UrlEncodedFormEntity(params, DEFAULT_CHARSET));

            mAndroidHttpClient = AndroidHttpClient.createWithUserAgent("SmartCode (Android)");
            
            // 通常のHTTP処理の設定
            HttpParams httpParams = mAndroidHttpClient.getParams();

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // 接続のタイムアウトを指定する。

            HttpConnectionParams.setSoTimeout(httpParams, 10000); // データの読み込みのタイムアウト。

            // The ConnManagerParams timeout limits the wait for a pooled connection, separately
            // from the connect and read timeouts. These 10 s values replace the 20 s values set in
            // createWithUserAgent.
            ConnManagerParams.setTimeout(httpParams, 10000); // リクエストを出す際のタイムアウト。
            
            HttpResponse response = mAndroidHttpClient.execute(post);

            // Only an exact 200 counts as success. Other 2xx codes, and redirects, which the
            // client does not follow, go to the -2 branch.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                
                final HttpEntity httpResult = response.getEntity();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                httpResult.writeTo(byteArrayOutputStream);
                byteArrayOutputStream.flush();

                EchossLog.d("HTTP response :  " + byteArrayOutputStream.toString(getCharset(httpResult)));
                EchossLog.d("FOR : " + url + ":" + params.toString());

                // The body is decoded again with the same charset. The text must be a JSON object,
                // otherwise JSONObject throws and the -1 branch reports the error.
                final String jstring = byteArrayOutputStream.toString(getCharset(httpResult));
                
                JSONObject jObj = new JSONObject(jstring);
                // Adds the request URL under "url" so the handler can match the reply to its
                // request. A "url" key already present in the reply is overwritten.
                jObj.put("url", url);

                byteArrayOutputStream.close();

                final Message message = Message.obtain(handler,
                                1);
                message.obj = jObj;
                message.sendToTarget();

            } else {

                EchossLog.d("HTTP returned :  " + response.getStatusLine().getStatusCode() + "\nFOR : " + url + ":" + params.toString());
                final Message message = Message.obtain(handler,
                                -2);
                // arg1 carries the HTTP status code, for example 404, for the receiver to inspect.
                message.arg1 = response.getStatusLine().getStatusCode();
                message.sendToTarget();

            }
            
        } catch (final Exception e) {
            EchossLog.d("NetworkThread", "Error accessing book search", e);
            
            final Message message = Message.obtain(handler,
                            -1);
            // The exception itself travels in obj, so encoding, network, timeout and JSON errors
            // all reach the handler the same way.
            message.obj = e;
            message.sendToTarget();
        } finally {
            if (mAndroidHttpClient != null) {
                // Runs after both success and failure, so the connection manager created for this
                // run is always shut down.
                mAndroidHttpClient.close(); // AndroidHttpClientはThreadごとにClientを立てるので…。
            }
        }
    }
}
