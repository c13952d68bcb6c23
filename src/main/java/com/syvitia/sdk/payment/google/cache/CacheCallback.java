package com.syvitia.sdk.payment.google.cache;

import com.syvitia.sdk.payment.bean.IGGGameItem;

import java.util.List;

/**
 * Receives the cached items from {@link CacheLoadingManager}.
 */
public interface CacheCallback {
    /**
     * Called with the items that CacheLoadingManager read from its cache.
     */
    void onCachedItemsLoaded(List<IGGGameItem> items);
}
