/*
 * Base fragment that sends messages and log lines to a FragmentCallback, normally the root
 * activity, and reads optional left and right navigation ids from its arguments. setRootActivity
 * or setActivity must run before sendMessage, sendMessageWithData or log, because those call the
 * callback directly. onCreate leaves each navigation field at -1 when its key is absent or when
 * there are no arguments at all.
 */
package jp.gartador.copro.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;

public abstract class AbstractCommonFragment extends Fragment {
	public interface FragmentCallback {
		public void onMessage(String tag, String message, Object data);
		public void onAlert(String message);
		public void onEvent(String tag, NavigationButton data);
		public void onLog(String tag, String message, Object data);
	}
	
    protected String tag;
    /**
     * -1 means no navigation id was passed in the arguments.
     */
    protected int leftNavigation = -1;
    protected int rightNavigation = -1;
	protected FragmentCallback callback;
	protected RootActivityImpl rootActivity;
	

	public void sendMessage(String eventTag, String message) {
		// -1 stands as the data value when the caller has none.
		sendMessageWithData(eventTag, message, -1);
	}

	public void sendMessageWithData(String eventTag, String message, Object data) {
		callback.onMessage(eventTag, message, data);
	}
	
	public void setCallback (FragmentCallback _callback) {
		callback = _callback;
	}

	public void setRootActivity(RootActivityImpl _activity) {
		rootActivity = _activity;
		// The root activity doubles as the callback, so RootActivityImpl must implement
		// FragmentCallback.
		setCallback(_activity);
	}

	public void setActivity(RootActivityImpl _activity) {
		setRootActivity(_activity);
	}
	// --- logging ---
	
	public void log(String text) {
		callback.onLog(tag, text, -1);
	}
	
	// --------------------------------------------------
	// lifecycle
	// --------------------------------------------------
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so a subclass that wants its own tag must assign it after
		// calling this method.
		tag = "AbstractCommonFragment";
		
		Bundle bundle = getArguments();
		if (bundle == null) {
			return;
		}
		
		boolean hasLeftNavigation = bundle.containsKey("LEFT_NAVIGATION");
		if (hasLeftNavigation) {
			leftNavigation = bundle.getInt("LEFT_NAVIGATION");
		}
		
		boolean hasRightNavigation = bundle.containsKey("RIGHT_NAVIGATION");
		if (hasRightNavigation) {
			rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
		}
	}
}
