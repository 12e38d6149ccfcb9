/*
 * Scroller that runs every scroll over the duration held in its field, 100 ms unless setDuration
 * changes it. Both startScroll overloads end in the five-argument base call.
 */
package jp.gartador.copro.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {
	private int duration = 100;
	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration argument is dropped for the field, so every scroll keeps the same
		// fixed speed.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
