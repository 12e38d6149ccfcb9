/*
 * ViewPager whose paging can be switched off through swipeEnabled. While it is off, the pager
 * neither intercepts nor handles touches, so they reach children and ancestors. An optional
 * GestureDetector watches every dispatched event, whatever the flag says.
 */
package jp.gartador.copro.common.method;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeControlViewPager extends ViewPager {
	private GestureDetector gestureDetector = null;
	public boolean swipeEnabled = true;
	public SwipeControlViewPager(Context context) {
		super(context);
	}
	public void initGestureDetector(Activity activity, GestureDetector.SimpleOnGestureListener listener) {
		gestureDetector =  new GestureDetector(activity, listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// GestureDetectorにタッチイベントを投げる
		if (gestureDetector != null) {
			// The detector's result is ignored, so it never stops the pager from handling the
			// event.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// スワイプ無効時はイベントを横取りしない
		if (!swipeEnabled) return false;

		// While swiping is on, ancestors are told not to intercept, so an enclosing scroll
		// container cannot take the drag away.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// スワイプを無効にし、タッチも無効とする場合は、
		// falseを返すようにします
		if (!swipeEnabled) return false;
		super.onTouchEvent(event);
		// Reports the event as consumed, whatever the base class returned.
		return true;
	}
}
