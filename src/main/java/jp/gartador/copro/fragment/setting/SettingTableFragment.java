/*
 * Builds a licence screen: a header image from a preferences-based path, a bold title, and
 * sections that list library names followed by text read from an asset file. onCreate shows the
 * loading indicator. onCreateView inflates the layout once and starts a thread that posts the
 * build back to the main looper. The header must be added before the sections, because its height
 * becomes their top margin. Loading is hidden once both steps finish.
 */
package jp.gartador.copro.fragment.setting;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.prefs.AppPreferences;

public class SettingTableFragment extends AbstractCommonFragment implements Runnable{
	
	// rootLayout
	private RelativeLayout rootLayout;

	/**
	 * Cast from the host activity in onCreate; every builder below reads its scale factors from
	 * it.
	 */
	private RootActivityImpl activity2;
	
	/**
	 * Header bitmap height in pixels; it is 0 until addHeaderImage runs and then positions the
	 * licence list below the header.
	 */
	private int headerHeight2;

	/**
	 * The image is added straight to the RelativeLayout with no placement rules, so it sits at the
	 * top-left.
	 */
	private void addHeaderImage() {
		// ヘッダー画像
		String resourcePath = AppPreferences.getInstance(
				activity2.getApplicationContext()).getUrlCommonCommon()
				+ "setting/setting_table_header_img.png";
		Bitmap licenseImage = BitmapFactory.decodeFile(new File(resourcePath)
				.getAbsolutePath());

		if (activity2.getEndX() != 1) {
			licenseImage = AppUtils.scaleBitmap(licenseImage,
					licenseImage.getWidth() * activity2.getEndX(),
					licenseImage.getHeight() * activity2.getEndX());
		}

		ImageView image = new ImageView(getActivity());
		image.setImageBitmap(licenseImage);
		rootLayout.addView(image);
		headerHeight2 = licenseImage.getHeight();
	}
	
	//view生成
	private void addFaqSection(){
		
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout topFrameLayout = (FrameLayout) scrollView.findViewById(R.id.setting_table_frame);
		
		// One factor for every margin here; at 1.5, the 25 and 22 margins become 37 and 33 px
		// after truncation.
		float scale = activity2.getEndY()*activity2.getEndX();
		
		//ライセンス表題
		String htmlContent;
	
		Resources r = getActivity().getResources();
		htmlContent=r.getString(R.string.app_license);
		
		TextView webTitleText = new TextView(getActivity());
		webTitleText.setTextColor(Color.parseColor("#41413f"));
		webTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		webTitleText.setTypeface(null,Typeface.BOLD);
		webTitleText.setText(htmlContent);
		RelativeLayout.LayoutParams titleWebParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleWebParam.topMargin = (int) (25 * scale);
		titleWebParam.leftMargin = (int)(22*scale);
		webTitleText.setLayoutParams(titleWebParam);
		rootLayout.addView(webTitleText);
		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// An IOException from the first section also skips the second, and whatever was already
		// built is still shown.
		try {
			layout.addView(buildLicenseSection(new String[]{"Zip4j","zxing","zxing-android-embedded"},"apache"));
			layout.addView(buildLicenseSection(new String[]{"zxing"},"zxing"));
		} catch(IOException e){
			//Nothing to do ...
		}
		
		// The width is 0.9 times the activity's density value, truncated; the list stays centred
		// horizontally.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ( activity2.getDensity() * 0.9),LinearLayout.LayoutParams.MATCH_PARENT);
		// Offsets the list by the header's pixel height so it starts below the image.
		layoutParams.topMargin = (int) (headerHeight2);
		layoutParams.bottomMargin = (int) (150 * scale);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(Color.TRANSPARENT);

		topFrameLayout.addView(layout);
	}

	/**
	 * Returns a vertical block with one name row per entry, then the full text of the asset
	 * "<path>/license". Only the first name row gets the 20×scale top gap, tracked by the
	 * layoutParamID counter. Throws IOException when the asset cannot be opened or read.
	 */
	private LinearLayout buildLicenseSection(String[] names,String path) throws IOException {

		int layoutParamID = 0;

		float scale = activity2.getEndY()*activity2.getEndX();
		LinearLayout result = new LinearLayout(getActivity());
		result.setOrientation(LinearLayout.VERTICAL);

		//ライブラリ名
		for(String name: names) {
			TextView licenseName = new TextView(getActivity());
			licenseName.setText(name);
			licenseName.setTextColor(Color.parseColor("#5b5b5a"));
			licenseName.setBackgroundColor(Color.TRANSPARENT);

			LinearLayout.LayoutParams titleWebParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if(layoutParamID == 0){
				titleWebParam.topMargin = (int) (20 * scale);
				layoutParamID++;
			}
			licenseName.setLayoutParams(titleWebParam);
			result.addView(licenseName);
		}

		InputStream in = null;
		InputStreamReader rs = null;
		try{
			in = getActivity().getAssets().open(path + "/license");
			rs = new InputStreamReader(in);
			StringBuilder data = new StringBuilder();
			char[] buffer = new char[1024];
			int len;
			// read returns -1 at end of stream, so a read of 0 characters just appends nothing and
			// the loop continues.
			while((len = rs.read(buffer)) >=0){
				data.append(buffer,0,len);
			}
			// An empty licence file adds no text box, leaving only the names.
			if(data.length() > 0){
				TextView licenseTextView = new TextView(getActivity());
				licenseTextView.setBackgroundResource(R.drawable.frame_border);
				licenseTextView.setText(data.toString());
				licenseTextView.setTextColor(Color.parseColor("#5b5b5a"));
				licenseTextView.setBackgroundColor(Color.WHITE);
				int paddingPx = (int)(10 * scale);
				// The bottom padding stays 0 while the other three sides get 10×scale.
				licenseTextView.setPadding(paddingPx,paddingPx,paddingPx,0);
				LinearLayout.LayoutParams richTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				richTextParam.topMargin = (int)(30 * scale);
				licenseTextView.setLayoutParams(richTextParam);
				result.addView(licenseTextView);
			}
		} finally {
			// Both streams are closed even when reading fails, before the exception reaches the
			// caller.
			if(in != null)in.close();
			if(rs != null)rs.close();
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// フラグメント名設定
		tag = "SettingTableFragment";
		
		activity2 = (RootActivityImpl)getActivity();
		// The indicator stays on until the posted runnable has built the header and sections.
		activity2.showLoading(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A cached layout is detached from its old parent before reuse, since a view with a parent
		// cannot be added again.
		if (rootLayout != null) {
			// rootViewがすでに生成されていたら、親ビューから自分を削除
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		
		// Only a fresh creation inflates and starts the build; with saved state and no cached
		// layout, this returns null.
		if (savedInstanceState == null) {
			// レイアウト読み込み
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
			rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
			
			new Thread(this).start();
		}
		
		return rootLayout;
	}

	@Override
	public void run() {
		// Exceptions from posting are swallowed, and in that case the loading indicator is not
		// hidden here.
		try {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					addHeaderImage();
					addFaqSection();
					
					//loading end
					activity2.showLoading(false);
				}
			});
		} catch(Exception e){
		}
	}
}
