package jp.gartador.copro.common.method;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 会員カード一覧 (ListMemberCardFragment) のページャ
 * PagerAdapter2 のページを表示し、幅の狭いページを中央に寄せて前後のページを覗かせる
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(final PagerAdapter2 adapter) {
		super.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public float getPageWidth(int position) {
				return adapter.getPageWidth(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return adapter.instantiateItem(container, position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				adapter.destroyItem(container, position, object);
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				adapter.setPrimaryItem(container, position, object);
			}

			@Override
			public void startUpdate(ViewGroup container) {
				adapter.startUpdate(container);
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				adapter.finishUpdate(container);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return adapter.isViewFromObject(view, object);
			}

			@Override
			public int getItemPosition(Object object) {
				return adapter.getItemPosition(object);
			}

			@Override
			public Parcelable saveState() {
				return adapter.saveState();
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
				adapter.restoreState(state, loader);
			}
		});
	}

	/**
	 * ページを中央寄せにする: 各ページを余白の半分だけ右へずらす
	 */
	public void f() {
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				PagerAdapter adapter = getAdapter();
				float pageWidth = (adapter == null) ? 1.0f : adapter.getPageWidth(0);
				page.setTranslationX(page.getWidth() * (1.0f - pageWidth) / (2.0f * pageWidth));
			}
		});
	}

	/**
	 * 指定ページを中央に表示する
	 */
	public void setCurrentItemInCenter(int item) {
		setCurrentItem(item, false);
	}
}
