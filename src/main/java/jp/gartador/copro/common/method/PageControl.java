/*
 * Draws a horizontal row of small square buttons that act as page indicator dots. The button whose
 * id equals a 1-based selected index gets one tint and every other button gets another. Each
 * addControl call appends a button whose id is its 1-based position, then repaints them all.
 * Tapping a button makes its id the selected index, repaints, and passes that index to the
 * listener. The button list, the selected index and both colors are state that every repaint
 * reads.
 */
package jp.gartador.copro.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.copro.R;

public class PageControl extends LinearLayout {

    private OnPageSelectedListener listener;
    /**
     * Buttons in the order they were added; the button at 0-based position i has id and tag i + 1.
     */
    private ArrayList<Button> buttons = new ArrayList<Button>();

    private int pageControlColor = Color.WHITE;
    private int pageControlSelectedColor = Color.DKGRAY;

    /**
     * 1-based and compared against button ids, so the default of 1 highlights the first button
     * before any selection is made.
     */
    private int selectedIndex = 1;

    private Context context;

    public PageControl(Context context) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addDefaultControl() {

        // Uses an 8 dp square with a 2 dp margin on each side.
        addControl(8,2);
    }


    public void addControl(int size, int pad) {

        Button button;
        button = new Button(context);

        button.setBackgroundColor(Color.BLACK);
        button.setBackgroundResource(R.drawable.pagecontrol_border);

        // Read before buttons.add below, so the first button gets id 1, the second gets 2, and so
        // on; the click handler and the repaint rely on these ids.
        button.setId(buttons.size() + 1);
        button.setTag(buttons.size() + 1);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button b = (Button) v;
                selectedIndex = b.getId();

                updateIndicators();
                // The listener receives the 1-based id, e.g. tapping the third dot passes 3,
                // unlike the 0-based argument of setSelectedControl.
                listener.onPageSelected3(selectedIndex);
            }
        });

        // Converts dp to pixels for the current screen and truncates; at a density of 2.0, size 8
        // becomes 16 px and pad 2 becomes 4 px.
        final int GUID_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());

        final int PAD = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad, context.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GUID_SIZE, GUID_SIZE);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(PAD, PAD, PAD, PAD);

        button.setLayoutParams(lp);

        buttons.add(button);
        addView(button);

        // Repaints all buttons so the new one gets its tint; while there is exactly one button, it
        // is drawn as selected whatever selectedIndex holds.
        updateIndicators();
    }

    public void setOnPageControlGuidListener(OnPageSelectedListener listener) {

        this.listener = listener;
    }

    private void updateIndicators() {

        // Any exception inside the loop, such as a failed cast, ends the repaint silently, so
        // buttons not yet reached keep their previous background.
        try{

            for (Button b: buttons) {

                LayerDrawable layerDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.pagecontrol_border);

                Drawable controller = layerDrawable.findDrawableByLayerId(R.id.controller);
                // Both lookups return the same layer; the GradientDrawable cast is needed only to
                // set the corner radius.
                GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.controller);

                // The radius is in pixels, not dp.
                shape.setCornerRadius(30);
                if(b.getId()==selectedIndex || buttons.size() ==1) {
                    // SRC_IN replaces the layer's colors with the given color but keeps its alpha,
                    // so the dot keeps its shape and takes this color.
                    controller.setColorFilter(pageControlSelectedColor, PorterDuff.Mode.SRC_IN);
                    layerDrawable.setDrawableByLayerId(R.id.controller, controller);
                    layerDrawable.invalidateSelf();
                    // setBackground exists from API 16; older versions use setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT >= 16) {

                        b.setBackground(layerDrawable);
                    }
                    else{
                        b.setBackgroundDrawable(layerDrawable);
                    }
                }else{
                    controller.setColorFilter(pageControlColor, PorterDuff.Mode.SRC_IN);
                    layerDrawable.setDrawableByLayerId(R.id.controller, controller);
                    layerDrawable.invalidateSelf();
                    if(Build.VERSION.SDK_INT >= 16) {

                        b.setBackground(layerDrawable);
                    }
                    else {

                        b.setBackgroundDrawable(layerDrawable);
                    }
                }
            }

        }catch (Exception e){

        }

    }

    public void setPageControlColor(int color) {

        this.pageControlColor = color;
        // Both color setters repaint at once, so they work whether they are called before or after
        // buttons are added.
        updateIndicators();
    }

    public void setPageControlSelectedColor(int color) {

        this.pageControlSelectedColor = color;
        updateIndicators();
    }

    public void setSelectedControl(int page) {

        // page is 0-based: setSelectedControl(0) selects the button with id 1.
        selectedIndex = page + 1;
        updateIndicators();
    }

    public interface OnPageSelectedListener {
        public void onPageSelected3(int position);
    }
}
