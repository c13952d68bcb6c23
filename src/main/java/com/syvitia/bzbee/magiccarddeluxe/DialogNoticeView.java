package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;

/**
 * The game's notice board (message 10089): a web dialog titled with the notice's title.
 */
public class DialogNoticeView extends DialogWebView {
	/**
	 * Layout, loading and the title all come from DialogWebView. The title is set through
	 * startLoad(url, type).
	 */
	public DialogNoticeView(Context context) {
		super(context);
	}
}
