/*
 * Callback contract that receives the full updated list of ShopAppInfoList items.
 */
package jp.gartador.copro.touch;

import java.util.List;

import jp.gartador.copro.config.ShopAppInfoList;

public interface ListChangeListener {
    void onItemsChanged(List<ShopAppInfoList> items);
}
