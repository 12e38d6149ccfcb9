// Stands in for the daimajia swipe library's com.daimajia.swipe.adapters.RecyclerSwipeAdapter (not served). Working
// replacement: a RecyclerView adapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId);
// mItemManger.bindView(row, position) keeps each position's open state as rows are recycled, and in
// Mode.Single opening one row closes the others.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }

    /** The open-row bookkeeping (the library's implments.SwipeItemRecyclerMangerImpl). */
    public static class SwipeItemRecyclerMangerImpl {

        private final RecyclerSwipeAdapter<?> adapter;
        private final Map<SwipeLayout, RowListener> rows = new LinkedHashMap<SwipeLayout, RowListener>();
        private final Set<Integer> openPositions = new HashSet<Integer>();
        private Attributes.Mode mode = Attributes.Mode.Single;

        SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
            this.adapter = adapter;
        }

        public void bindView(View target, int position) {
            SwipeLayout layout = (SwipeLayout) target.findViewById(adapter.getSwipeLayoutResourceId(position));
            if (layout == null) {
                throw new IllegalStateException("can not find SwipeLayout in target view");
            }
            RowListener row = rows.get(layout);
            if (row == null) {
                row = new RowListener();
                rows.put(layout, row);
                layout.addSwipeListener(row);
            }
            row.position = position;
            row.binding = true;
            if (openPositions.contains(position)) {
                layout.open();
            } else {
                layout.close();
            }
            row.binding = false;
        }

        private class RowListener implements SwipeLayout.SwipeListener {
            int position;
            boolean binding;

            @Override
            public void onOpen(SwipeLayout layout) {
                if (binding) {
                    return;
                }
                if (mode == Attributes.Mode.Single) {
                    openPositions.clear();
                    for (SwipeLayout other : rows.keySet()) {
                        if (other != layout) {
                            other.close();
                        }
                    }
                }
                openPositions.add(position);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                if (!binding) {
                    openPositions.remove(position);
                }
            }
        }
    }
}
