/*
 * Pager adapter that builds one CustomPageFragment per filename added through addFilename, so the
 * page count is the number of filenames. getItemPosition always answers POSITION_NONE, so after
 * notifyDataSetChanged the pager drops every current page and asks getItem again. destroyItem does
 * the base detach and also removes the fragment through a transaction on its own FragmentManager.
 * destroyAllItems runs that removal over every position.
 */
package jp.gartador.copro.common.method;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.common.fragment.CustomPageFragment;

public class ImagePagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentManager fragmentManager;
    private ArrayList<String> filenames;
	private int pageStyle;
    public ImagePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        filenames = new ArrayList<String>();
    }
    public void setPageStyle(int pageStyle) {
    	this.pageStyle = pageStyle;
    }
    /**
     * Calls instantiateItem for each position from 0 to getCount()-1, so each slot has an object
     * to destroy, then passes it to destroyItem. Any exception from either call is swallowed and
     * the loop goes on to the next position.
     */
    public void destroyAllItems(ViewPager container) {
    	//動的ビュー変更時に前の親へのリンク遮断
    	for (int i = 0; i < getCount(); i++) {
    		try {
    			Object object = instantiateItem(container, i);
				if (object != null) {
					destroyItem(container, i, object);
				}
    		} catch (Exception ex) {}
    	}
    }
    public void addFilename(String filename) {
    	filenames.add(filename);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		//動的ビュー変更時に前の親へのリンク遮断
        super.destroyItem(container, position, object);
		// getCount() is the filename count, so the check passes for every position up to and
		// including that count. The fragment is removed through the FragmentManager it reports as
		// its own.
		if (position <= getCount()) {
		    FragmentManager manager = ((Fragment) object).getFragmentManager();
		    FragmentTransaction trans = manager.beginTransaction();
		    trans.remove((Fragment) object);
		    trans.commit();
        }
    }
    @Override
    public int getCount() {
        return filenames.size();
    }
    @Override
    public Fragment getItem(int position) {
    	// position must be below getCount(). A new fragment is built on every call, with the
    	// filename carried in its arguments Bundle under the key "filename".
    	String filename = filenames.get(position);
    	Bundle bundle = new Bundle();
    	bundle.putString("filename", filename);
    	CustomPageFragment fragment = new CustomPageFragment();
    	fragment.setArguments(bundle);
    	return fragment;
    }
	@Override
	public int getItemPosition(Object object) {
		// notifyDataSetChanged()で異なる値をobjectに設定させる用
		return PagerAdapter.POSITION_NONE;
	}
 }
