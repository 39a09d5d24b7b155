/*
 * Callback for receiving the product details that ItemInfoService loads.
 */
package com.renralia.joshige.chkai.delegate;

import com.renralia.joshige.chkai.util.ItemInfo;

public interface ItemInfoDelegate {
    void onLoaded(ItemInfo info);
    void onError();
}
