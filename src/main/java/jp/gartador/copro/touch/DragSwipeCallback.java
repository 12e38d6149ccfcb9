/*
 * Hooks a RecyclerView into ItemTouchHelper so that a long press starts vertical dragging, and
 * each move is forwarded to an ItemMoveListener. View holders must implement SwipeStateListener.
 * They get onSwipeOpened when a drag or swipe starts, and onSwipeClosed once the view is cleared
 * at the end.
 */
package jp.gartador.copro.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import jp.gartador.copro.shop.ItemMoveListener;
import jp.gartador.copro.shop.SwipeStateListener;

public class DragSwipeCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener adapter;

    public DragSwipeCallback(ItemMoveListener adapter) {
        this.adapter = adapter;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe directions are declared, but touch gestures never start a swipe.
        return false;
    }
    /* ドラッグ・スワイプの方向 */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipe = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(drag, swipe);
    }
    /* ADAPTER DATA CHANGE */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target){
        // Called for each position the dragged item crosses; dragging from 2 over 3 gives
        // onItemMove(2, 3). Returning true tells ItemTouchHelper the move took place.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }
    /* LISTENER */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState){
        // In the idle state the holder is null, so this check avoids calling onSwipeOpened on
        // null. A holder that doesn't implement SwipeStateListener throws ClassCastException.
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE){
            SwipeStateListener holder = (SwipeStateListener)viewHolder;
            holder.onSwipeOpened();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the view first, then the holder is told it closed.
        super.clearView(recyclerView, viewHolder);
        SwipeStateListener holder = (SwipeStateListener)viewHolder;
        holder.onSwipeClosed();
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i){
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
