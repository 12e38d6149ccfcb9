/*
 * Fragment that shows one page image decoded from the file path given in the "filename" argument,
 * scaled by the root activity's getEndX() factor. It implements FragmentCallback with empty
 * handlers, so anything sent to it is dropped. The image is loaded inside onCreateView, so the
 * arguments bundle and a hosting RootActivityImpl must both be in place before the view is
 * created.
 */
package jp.gartador.copro.common.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.method.AppUtils;

/**
 * Shows a page image loaded from the file given in the arguments
 */
@SuppressLint("NewApi")
public class CustomPageFragment extends Fragment implements AbstractCommonFragment.FragmentCallback {

    String tag = "CustomPageFragment";
    
    public HashMap<Integer, Point> pointsByIndex = new HashMap<Integer, Point>();
    
    private View rootView;
    RootActivityImpl activity;
    
    public ImageView pageImage;
    
    String fileName;

    @Override
	public void onEvent(String tag, NavigationButton data) {	
	}
	
	@Override
	public void onLog(String tag, String text, Object data) {
	}
	
	@Override
	public void onMessage(String tag, String text, Object data) {
	}
	
	@Override
	public void onAlert(String text) {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_page, container, false);

        activity = (RootActivityImpl) this.getActivity();
        
        Bundle bundle = this.getArguments();
        // The arguments must be set; a null bundle throws here, outside the try in loadPageImage.
        fileName = bundle.getString("filename");
        loadPageImage();
        
        return rootView;
    }
    
    
    private void loadPageImage() {
		try {
			pageImage = (ImageView)rootView.findViewById(R.id.page_image);
			
			File f = new File(fileName);
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			// A factor of 1 skips scaling; any other factor multiplies both sides, e.g. a 600x800
			// page with factor 2 becomes 1200x1600.
			if(activity.getEndX() != 1){
				b = jp.gartador.copro.common.method.AppUtils.scaleBitmap(b, b.getWidth()*activity.getEndX(), b.getHeight()*activity.getEndX());
			}
			pageImage.setImageBitmap(b);
			
	    	// WRAP_CONTENT sizes the view to the bitmap it now holds.
	    	final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);	
			pageImage.setLayoutParams(layoutParams);
		} 
        catch (Exception e)
        {
        	// Failures are logged with the file name, and the view keeps whatever image it had
        	// from the layout.
        	Log.e(tag, "Failed to load page image: " + fileName, e);
        }
    }
}
