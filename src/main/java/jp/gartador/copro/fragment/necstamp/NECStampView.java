/*
 * Hosts a stamp widget built on StampBaseView and connects it to NECStampManager. startStamping
 * creates the manager and runs its session, passing manager results on to the caller's
 * StampCallback. Each stamp the widget reports in onStamp becomes a query string sent as a stamp
 * request, and the stamping effect is stopped two seconds later. Widget errors appear as a toast
 * only when enabled.
 */
package jp.gartador.copro.fragment.necstamp;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.Toast;

import com.nortadex.echosdk.EchossLayout;
import com.nortadex.echosdk.StampBaseView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * スタンプウィジット表示
 */
public class NECStampView extends StampBaseView {
    NECStampManager manager;
    protected StampCallback callback;

    /**
     * Defaults to false, so errors stay silent until setErrorToastEnabled(true) is called.
     */
    private boolean errorToastEnabled;

    public interface StampCallback {
        void onResponse(String resCode, boolean success);
        void onComplete(boolean endSession);
    }

    public NECStampView(Context context) {
        super(context);
    }

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NECStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setErrorToastEnabled(boolean b) {
        errorToastEnabled = b;
    }

    /**
     * スタンプウィジットの処理開始
     */
    public boolean startStamping(FragmentActivity activity, StampCallback callback) {
        // The callback has to be set before the manager is created, because the listener below
        // reads it on every result.
        this.callback = callback;

        manager = new NECStampManager(activity, new NECStampManager.ResultListener() {
            @Override
            public void onComplete(boolean endSession) {
                NECStampView.this.callback.onComplete(endSession);
            }

            @Override
            public void onResponse(String resCode, boolean success) {
                NECStampView.this.callback.onResponse(resCode, success);
            }

        });

        // true means both IDs were already stored and no request is pending. false means a fetch
        // is running and the outcome arrives through callback.onComplete.
        boolean ret = manager.startSession();

        return ret;
    }

    @Override
    public void onStamp(ArrayList<NameValuePair> result) {
        String resultString = "";
        // Joins the pairs in order with "&", for example [(a,1),(b,2)] gives "a=1&b=2". This
        // relies on startStamping having set manager.
        for (int i = 0; i < result.size(); ++i) {
            NameValuePair item = result.get(i);
            resultString = resultString + (i == 0? "" : "&") + item.getName() + "=" + item.getValue();
        }

        manager.requestStamp(resultString);

        // The Handler binds to the looper of the thread that runs onStamp, so the delayed task
        // runs on that same thread.
        Handler handler = new Handler();

        final NECStampView stampView = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stampView.stopStampingEffect(new EchossLayout.StampEffectListener() {
                    @Override
                    public void finishedStampingEffect() {

                    }
                });
            }
        }, 2000);
    }

    @Override
    public void onError(String resCode, String message) {
        if (errorToastEnabled) {
            String newMessage = "[" + resCode + "]" + message;
            Toast.makeText(this.getContext(), newMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogData(String s) {
    }
}
