/*
 * Defines the contract for a page adapter. Subclasses give the page count, create and remove
 * pages, and say whether a view belongs to the object created for it. Each ViewGroup overload
 * casts its container and forwards to the View overload, so a subclass may override either form.
 * The start, finish and primary-item hooks do nothing unless overridden.
 */
package jp.gartador.copro.common.method;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter2 {
    private DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public float getPageWidth(int position) {
        return 1.0F;
    }

    public Object instantiateItem(View container, int position) {
        // Reached when neither instantiateItem overload is overridden, because the ViewGroup
        // overload forwards here; destroyItem behaves the same way.
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void startUpdate(View container) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return this.instantiateItem((View)container, position);
    }

    public void setPrimaryItem(View container, int position, Object object) {
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        this.destroyItem((View)container, position, object);
    }

    public void finishUpdate(ViewGroup container) {
        this.finishUpdate((View)container);
    }

    public void startUpdate(ViewGroup container) {
        this.startUpdate((View)container);
    }

    public void finishUpdate(View container) {
    }

    /**
     * Package-private, so only classes in this package can attach observers to or detach them from
     * the DataSetObservable.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.setPrimaryItem((View)container, position, object);
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        // Returns -1 for every object unless overridden.
        return -1;
    }

    public Parcelable saveState() {
        // With these defaults no adapter state is saved or restored unless a subclass overrides
        // both methods.
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
