package com.syvitia.sdk.payment.google.composing;

import com.google.payment.IabHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * a Helper class to compose a list of valid IGGGameItem from the raw list of {@link IGGGameItem}
 * s.
 */
public class IGGPaymentItemsComposer {

	private static final String TAG = "IGGPaymentItemsComposer";

	/**
	 * Composes the specified items.
	 * 
	 * @param items The {@link IGGGameItem}s to compose.
	 * @param listener The {@link ComposeListener} to report query result
	 *            to.
	 */
	public void compose(ArrayList<IGGGameItem> items, final ComposeListener listener) {
		// Composing is delegated to the shared billing helper, and the outcome is reported only
		// through the listener.
		IabHelper helper = IabHelper.sharedInstance();
		helper.queryInventoryAsync(items, new IabHelper.QueryInventoryListener() {
			@Override
			public void onQueryInventoryFinished(IGGError result, List<IGGGameItem> list) {
				// The helper's result is passed on unchanged, so the error may be set while the
				// list is still present.
				listener.onComposeFinished(result, list);
			}
		});
	}

	/**
	 * 当组合完成时的回调.
	 */
	public interface ComposeListener {
		/**
		 * 当组合完成时的回调。
		 * 
		 * @param error {@link IGGError}
		 * @param composedItems The composed {@link IGGGameItem}s.
		 */
		void onComposeFinished(IGGError error, List<IGGGameItem> composedItems);
	}

}
