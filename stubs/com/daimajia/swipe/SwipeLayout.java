// Stands in for the daimajia swipe library's com.daimajia.swipe.SwipeLayout (not served). Working replacement: a
// row whose last child (the surface) slides sideways to show the first child (the bottom view) behind it.
// The bottom view sits at the right edge and the surface slides left, unless the bottom view's layout_gravity
// says left or start. A horizontal drag moves the surface and, let go, it opens past half way or else
// closes; open() and close() do the same at once.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** Told when the surface settles open or closed (the library's listener has more callbacks). */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        settle(true);
    }

    public void close() {
        settle(false);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private boolean bottomOnLeft() {
        int gravity = ((FrameLayout.LayoutParams) bottom().getLayoutParams()).gravity;
        return gravity != -1
                && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** The surface's translation when open. */
    private float openTranslation() {
        View bottom = bottom();
        if (bottom == null) {
            return 0;
        }
        return bottomOnLeft() ? bottom.getWidth() : -bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottomEdge) {
        super.onLayout(changed, left, top, right, bottomEdge);
        View bottom = bottom();
        if (bottom != null) {
            int x = bottomOnLeft() ? 0 : getWidth() - bottom.getWidth();
            bottom.layout(x, bottom.getTop(), x + bottom.getWidth(), bottom.getBottom());
            surface().setTranslationX(open ? openTranslation() : 0);
        }
    }

    private void settle(boolean toOpen) {
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(toOpen ? openTranslation() : 0);
        }
        if (open != toOpen) {
            open = toOpen;
            for (SwipeListener listener : new ArrayList<SwipeListener>(listeners)) {
                if (toOpen) {
                    listener.onOpen(this);
                } else {
                    listener.onClose(this);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return bottom() != null;
    }

    private boolean track(MotionEvent event) {
        View surface = surface();
        if (surface == null || bottom() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = surface.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float full = openTranslation();
                    float x = Math.max(Math.min(0, full), Math.min(Math.max(0, full), startTranslation + dx));
                    surface.setTranslationX(x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle(Math.abs(surface.getTranslationX()) > Math.abs(openTranslation()) / 2);
                    return true;
                }
                break;
        }
        return dragging;
    }
}
