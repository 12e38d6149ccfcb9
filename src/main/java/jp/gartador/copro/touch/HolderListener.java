/*
 * Callback contract for an event about one RecyclerView view holder.
 */
package jp.gartador.copro.touch;

import android.support.v7.widget.RecyclerView;

public interface HolderListener {
    void onHolderEvent(RecyclerView.ViewHolder holder);
}
