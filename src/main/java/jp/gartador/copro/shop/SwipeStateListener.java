/*
 * Callbacks telling a row that its swipe menu opened or closed.
 */
package jp.gartador.copro.shop;

public interface SwipeStateListener {
    void onSwipeOpened();
    void onSwipeClosed();
}
