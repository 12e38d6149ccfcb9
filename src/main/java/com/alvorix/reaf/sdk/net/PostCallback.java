/*
 * What an HttpPostTask calls with the response body: a 2xx reply, a 400 reply, or any other
 * outcome (other status codes, or the failure's text when no reply came).
 */
package com.alvorix.reaf.sdk.net;

public abstract class PostCallback {

    public abstract void onPostCompleted(String responseString);

    public abstract void onPost400Failed(String responseString);

    public abstract void onPostOtherFailed(String responseString);
}
