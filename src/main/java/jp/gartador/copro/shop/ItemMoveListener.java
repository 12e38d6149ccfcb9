/*
 * Callbacks for moving a list row between positions or dismissing one row.
 */
package jp.gartador.copro.shop;

public interface ItemMoveListener {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
