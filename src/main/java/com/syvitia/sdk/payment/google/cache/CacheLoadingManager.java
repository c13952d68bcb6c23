package com.syvitia.sdk.payment.google.cache;

import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.google.composing.IGGPaymentItemsComposer;

import java.util.ArrayList;
import java.util.List;

/**
 * A manager class, of which the singleton instance is responsible for loading
 * cache of {@link IGGGameItem}s.
 */
public class CacheLoadingManager {

    private static final String TAG = "IGGPaymentCacheLoadingManager";

    private static CacheLoadingManager instance;

    private CacheLoadingManager() {
    }

    /**
     * Get singleton instance of {@link CacheLoadingManager}.
     */
    public static synchronized CacheLoadingManager getInstance() {
        if (instance == null) {
            instance = new CacheLoadingManager();
        }
        return instance;
    }

    private ArrayList<IGGGameItem> items;
    private List<IGGGameItem> composedItems;

    /**
     * Get cached items of {@link IGGGameItem}, with or without composing.
     *
     * @param compose  If {@code compose} set to {@code false}, returns a list of
     *                 items without composing. If {@code compose} set to
     *                 {@code true}, returns a list of items composed with price
     *                 information from Google.
     * @param callback an instance of {@link CacheCallback}.
     */
    public void getCachedItems(boolean compose, final CacheCallback callback) {
        // With nothing saved the callback is never invoked, so a caller waiting on it gets no
        // answer at all.
        if (items == null || items.size() == 0) {
            return;
        }
        if (compose) {
            // Composing runs only once per saved list; later calls reuse the composed result until
            // clearComposedItems drops it.
            if (composedItems == null || composedItems.size() == 0) {
                IGGPaymentItemsComposer composer = new IGGPaymentItemsComposer();
                composer.compose(items, new IGGPaymentItemsComposer.ComposeListener() {
                    @Override
                    public void onComposeFinished(IGGError error,
                                                     List<IGGGameItem> composedItems) {
                        // On a compose failure the raw items are delivered, so the callback always
                        // receives a list once items exist.
                        if (error.isNone()) {
                            CacheLoadingManager.this.composedItems = composedItems;
                            callback.onCachedItemsLoaded(composedItems);
                        } else {
                            callback.onCachedItemsLoaded(CacheLoadingManager.this.items);
                        }
                    }
                });
            } else {
                callback.onCachedItemsLoaded(composedItems);
            }
        } else {
            callback.onCachedItemsLoaded(items);
        }
    }

    /**
     * Save the loaded items of {@link IGGGameItem}.
     */
    public void saveItems(ArrayList<IGGGameItem> items) {
        // An empty or null list never overwrites the cache, so the last good list survives a bad
        // load.
        if (items != null && items.size() > 0) {
            this.items = items;
        }
    }

    /**
     * Drops the cached composed items so they are composed again on next request.
     */
    public void clearComposedItems() {
        // Called after each successful load so the next cached request composes the fresh items
        // again.
        this.composedItems = null;
    }
}
