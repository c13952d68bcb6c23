package com.syvitia.sdk.payment.google.composing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.syvitia.sdk.payment.google.cache.CacheCallback;
import com.syvitia.sdk.payment.google.cache.CacheLoadingManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the loading process of {@link IGGGameItem}s including cards loading and items
 * composing. Automatic retry is scheduled when the request fails. This class can be used
 * for multiple loading requests.
 */
public class PaymentItemsLoader {

	private int count = 0;
	private AtomicBoolean loading = new AtomicBoolean(false);
	private AtomicBoolean finished = new AtomicBoolean(false);

	private IGGPayment.PaymentItemsListener itemsListener;
	private IGGPaymentCardsLoader cardsLoader;
    private IGGPaymentCardsLoader.Result cardsResult;

	private Handler handler = new Handler(Looper.getMainLooper());

    private String appKey;
    private boolean composeEnabled;

    /**
     * Creates a new instance with application key.
     * @param appKey application key
     * @param composeEnabled Whether Google Play item price composing is enabled.
     */
    public PaymentItemsLoader(String appKey, boolean composeEnabled) {
        this.appKey = appKey;
        this.composeEnabled = composeEnabled;
    }

	/**
	 * Sends a network request for loading and composing the
	 * {@link IGGGameItem}s.
	 * 
	 * @param userId The UserId of the current player.
	 * @param itemsListener The {@link IGGPayment.PaymentItemsListener}
	 *            to pass the loading result to.
	 * 
	 * @return {@code true} if the loading request is sent successfully,
	 *         {@code false} otherwise.
	 */
	public boolean loadItems(String userId, IGGPayment.PaymentItemsListener itemsListener) {
		// Only one load runs at a time; a second call while loading is refused and its listener is
		// ignored.
		if (loading.get()) {
			return false;
		} else {
			loading.set(true);
			finished.set(false);

			this.itemsListener = itemsListener;
			cardsLoader = new IGGPaymentCardsLoader(userId, appKey);

			requestCards();
			return true;
		}
	}

	/**
	 * Destroys the current loading request.
	 */
	public void destroy() {
		reset();
	}

    /**
     * Gets the current purchase limit according to this device.
     * <p>
     *
     * purchase limit value:<br>
     *     0-> no limit<br>
     *     1-> account limited<br>
     *     2-> device limited<br>
     *     3-> both account and device are limited. <br>
     * @return 上次加载支付卡片时返回的购买限制的值。
     */
    public int getPurchaseLimit(){
        return cardsResult != null ? cardsResult.getPurchaseLimit() : 0;
    }

    /**
     * Sets the application key.
     * @param appKey appKey
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Sets whether Google Play item price composing is enabled.
     *
     * @param composeEnabled Whether Google Play item price composing is enabled.
     */
    public void setComposeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }
	
	private void requestCards() {
		// Each attempt is posted to the main looper, so timer-driven retries also run the card
		// request on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A retry after a compose failure reuses the cards already loaded and does not
				// fetch them again.
				if (cardsResult != null) {
					composeItems();
				} else {					
					final IGGPaymentCardsLoader requestLoader = cardsLoader;
					requestLoader.loadItems(new IGGPaymentCardsLoader.IGGPaymentCardsLoadedListener() {
						@Override
						public void onPaymentCardsLoaded(IGGError error, IGGPaymentCardsLoader.Result result) {
							// The answer to a load destroyed or finished since is dropped.
							if (requestLoader != cardsLoader) {
								return;
							}
							if (error.isOccurred()) {
                                Log.e("onPaymentCardsLoaded", "error.isOccurred:"+count);
								// Cached items are offered only on the first card failure, so the
								// listener sees them at most once per load.
								if (count == 0) {
                                    CacheLoadingManager.getInstance().getCachedItems(composeEnabled, new CacheCallback() {
                                        @Override
                                        public void onCachedItemsLoaded(List<IGGGameItem> composedItems) {

                                            if (itemsListener != null) {
                                                itemsListener.onLoadCachePaymentItemsFinished(composedItems);
                                            }
                                        }
                                    });
								}
								// Once retries run out, the load finishes with the card error and
								// a null list.
								if (!scheduleRetry()) {
									finish(error, null);
								}
							} else {
								cardsResult = result;
								CacheLoadingManager.getInstance().saveItems(cardsResult.getIGGGameItems());
								composeItems();
							}
						}
					});
				}
			}
		});
	}

	private void composeItems() {
		if (itemsListener != null) {
            if (composeEnabled && cardsResult.getIGGGameItems().size() > 0) {
				IGGPaymentItemsComposer composer = new IGGPaymentItemsComposer();

                Log.i("ItemsLoadingManager", "compose");
				composer.compose(cardsResult.getIGGGameItems(), new IGGPaymentItemsComposer.ComposeListener() {
					@Override
					public void onComposeFinished(IGGError error, List<IGGGameItem> composedItems) {
						if (error.isOccurred()) {
							// If composing still fails after the last retry, the uncomposed cards
							// are reported as a success.
							if (!scheduleRetry()) {
                                finish(IGGError.NoneError(), cardsResult.getIGGGameItems());
							}
						} else {
							finish(error, composedItems);
						}
					}
				});
			} else {
				finish(IGGError.NoneError(), cardsResult.getIGGGameItems());
			}
		}
	}

	private boolean scheduleRetry() {
		// Nine retries are allowed: attempts 1 and 2 wait 3 s, attempts 3 to 9 wait 20 s, and the
		// tenth failure returns false.
		count++;
		if (count == 10) {
			return false;
		} else {
			final IGGPaymentCardsLoader retryLoader = cardsLoader;
			final Timer timer = new Timer();
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Skips the request when the load was finished or destroyed in the meantime.
					if (!finished.get() && retryLoader == cardsLoader) {
						requestCards();
					}
					// A fresh Timer is created for each retry, so it is cancelled here to end its
					// thread.
					cancel();
					timer.cancel();
				}
			};
			if (count < 3) {
				timer.schedule(task, 3000);
			} else {
				timer.schedule(task, 20000);
			}
			return true;
		}
	}

	private void finish(IGGError error, List<IGGGameItem> composedItems) {
		// The composed cache is cleared only on success, so a later cached request picks up the
		// newly saved items.
		if (error.isNone()) {
			CacheLoadingManager.getInstance().clearComposedItems();
		}
		if (itemsListener != null) {
			itemsListener.onPaymentItemsLoadFinished(error, composedItems);
		}
		// Reset runs after the callback, so the listener can read getPurchaseLimit during
		// onPaymentItemsLoadFinished; afterwards it returns 0.
		reset();
	}

	private void reset() {
		releaseCardsLoader();
		releaseListener();

		count = 0;
		cardsResult = null;
		loading.set(false);
		finished.set(true);
	}

	private void releaseCardsLoader() {
		if (cardsLoader != null) {
			cardsLoader = null;
		}
	}

	private void releaseListener() {
		if (itemsListener != null) {
			itemsListener = null;
		}
	}

}
