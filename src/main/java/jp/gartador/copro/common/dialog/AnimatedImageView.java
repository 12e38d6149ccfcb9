package jp.gartador.copro.common.dialog;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The slide adapter's image in the enlarged views: while touchEnabled, a pinch zooms the
 * image (1x to 4x) around the fingers and a drag moves it; reset() shows it unzoomed again.
 */
public class AnimatedImageView extends ImageView {

    public boolean touchEnabled = false;

    private final Matrix zoom = new Matrix();
    private float scale = 1.0f;
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;

    public AnimatedImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1.0f, Math.min(4.0f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void reset() {
        scale = 1.0f;
        zoom.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && scale > 1.0f) {
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    private void apply() {
        if (getScaleType() != ScaleType.MATRIX) {
            // start from the image as FIT_CENTER shows it
            Matrix shown = new Matrix(getImageMatrix());
            shown.postConcat(zoom);
            zoom.set(shown);
            setScaleType(ScaleType.MATRIX);
        }
        setImageMatrix(zoom);
    }
}
