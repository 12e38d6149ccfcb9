/*
 * Horizontal row of indicator buttons, one per page, drawn with two PNG images. The images are
 * loaded from the common template path that AppPreferences gives. Button ids are 1-based insertion
 * positions and selectedPage is 1-based too. refreshButtons gives the on image to the button whose
 * id matches selectedPage, or to the only button when there is just one. A click selects that
 * button and reports its 1-based number to the listener. setSelectedControl takes a 0-based page.
 */
package jp.gartador.copro.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.copro.prefs.AppPreferences;

public class PageIndicatorView extends LinearLayout {
	private PageSelectListener pageListener;
	private ArrayList<Button> pageButtons = new ArrayList<Button>();
	private int selectedPage = 1;
	private Context context;
	private Bitmap offBitmap;
	private Drawable offDrawable;
	private Bitmap onBitmap;
	private Drawable onDrawable;
	/**
	 * An exception while setting backgrounds ends the pass silently, and the remaining buttons
	 * keep their old images.
	 */
	private void refreshButtons() {
		try {
			for (Button button : pageButtons) {
				// ボタンのインデックスと選択ページを元に表示制御
				button.setBackgroundDrawable(
						button.getId() == selectedPage || pageButtons.size() == 1 ? onDrawable : offDrawable);
			}
		} catch (Exception ex) {
		}
	}
	public PageIndicatorView(Context context) {
		super(context);
		this.context = context;
		// 横並びにする
		setOrientation(LinearLayout.HORIZONTAL);
		// 画像の読み込み
		File offFile = new File(AppPreferences.getInstance(context).getUrlTemplateCommon() + "slide_pager_off.png");
		// Both files must decode: addButton sizes every button from offBitmap's width.
		offBitmap = BitmapFactory.decodeFile(offFile.getAbsolutePath());
		offDrawable = new BitmapDrawable(context.getResources(), offBitmap);
		File onFile = new File(AppPreferences.getInstance(context).getUrlTemplateCommon() + "slide_pager_on.png");
		onBitmap = BitmapFactory.decodeFile(onFile.getAbsolutePath());
		onDrawable = new BitmapDrawable(context.getResources(), onBitmap);
	}
	public void initButtons() {
		// Creates only the first button, with a 6 dp margin.
		addButton(8, 6);
	}
	// ボタン追加
	public void addButton(int size, int dp) {
		Button btn = new Button(this.context);
		// Ids and tags run 1, 2, 3 in insertion order, matching the 1-based selectedPage.
		btn.setId(pageButtons.size()+1);
		btn.setTag(pageButtons.size()+1);
		// setOnPageControlListener must be called before any click, because the click handler
		// calls the listener without a null check.
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				selectedPage = btn.getId();
				// 設定変更
				refreshButtons();
				// 選択ページのイベントが取れる
				pageListener.onPageSelected2(selectedPage);
			}
		});
		// 実寸から算出
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, this.context.getResources().getDisplayMetrics());

		// Buttons are square, with both sides equal to the off image's pixel width.
		LayoutParams lp = new LayoutParams(
				(int)offBitmap.getWidth(), (int)offBitmap.getWidth());
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(margin, margin, margin, margin);
		btn.setLayoutParams(lp);
		pageButtons.add(btn);
		addView(btn);
		// 全ボタンの表示状態を整える
		refreshButtons();
	}
	public void setOnPageControlListener(PageSelectListener listener) {
		pageListener = listener;
	}
	public void setPageControlColor(int colorId) {
		refreshButtons();
	}
	public void setPageControlSelectedColor(int colorId) {
		refreshButtons();
	}
	public void setSelectedControl(int nowPage) {
		// 0から1に変更
		this.selectedPage = nowPage + 1;
		// 全ボタンの表示状態を整える
		this.refreshButtons();
	}
	public interface PageSelectListener {
		/**
		 * Receives the 1-based number of the clicked button.
		 */
		void onPageSelected2(int nowPage);
	}
}
