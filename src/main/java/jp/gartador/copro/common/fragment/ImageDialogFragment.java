/*
 * Dialog that shows a drawable fitted inside a frame; a tap on the frame closes it, and a long
 * press on the image passes its bitmap to the root activity's saveToGallery. setImage must be
 * called with a Drawable before the dialog is created. The view is built in code inside an
 * inflated FrameLayout and set on an AlertDialog with no title or buttons.
 */
package jp.gartador.copro.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;

public class ImageDialogFragment extends DialogFragment{
    
    private Drawable image;
    
    
    public void setImage(Object image) {
        // The cast throws ClassCastException at once for anything that is not a Drawable; null is
        // accepted and leaves the dialog empty.
        this.image = (Drawable) image;
    }
    
    
    @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_image_dialog, null);
        // Removes the layout's own background so only the image shows.
        layout.setBackground(null);
        
        layout.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v) {
                ImageDialogFragment.this.dismiss();
            }
        });        
        
        final ImageView imageView = new ImageView(getActivity());
        imageView.setImageDrawable(image);
        // FIT_CENTER scales the image to fit inside the view while keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnLongClickListener( new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Skipped when no image was set; the cast below also requires the drawable to be a
                // BitmapDrawable.
                if(imageView.getDrawable() != null){
                    RootActivityImpl parentActivity = (RootActivityImpl)getActivity();
                    parentActivity.commonHelper.saveToGallery(((BitmapDrawable)imageView.getDrawable()).getBitmap());
                }
                // Returning true marks the long press as handled.
                return true;
            }
        });
        
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

        imageView.setLayoutParams(layoutParams);
        layout.addView(imageView);

        alertDialogBuilder.setView(layout);
        AlertDialog alertDialog =alertDialogBuilder.create();
        
        return alertDialog;
    }
}
