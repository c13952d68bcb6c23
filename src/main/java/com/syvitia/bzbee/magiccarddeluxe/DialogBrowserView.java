package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;
import android.view.View;

/**
 * The game's activity pages (message 10092): a web dialog whose Return button the game shows or
 * hides (message 10140), so a page can keep the player until it is done.
 */
public class DialogBrowserView extends DialogWebView {
	public DialogBrowserView(Context context) {
		super(context);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden button leaves its width to the title.
	 */
	public void setReturnVisible(Boolean visible) {
		m_btnReturn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
