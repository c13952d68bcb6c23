package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A full-screen dialog over the game that shows a web page, with a title line and a Return
 * button that closes it. Links open inside the dialog; a spinner shows until the page is loaded.
 */
public class DialogWebView extends Dialog {
	protected WebView m_webView;
	protected TextView m_title;
	protected Button m_btnReturn;
	protected ProgressBar m_loading;

	public DialogWebView(Context context) {
		// Fullscreen with no title bar, so the dialog covers the whole game screen.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		m_title = new TextView(context);
		m_title.setTextColor(Color.WHITE);
		// Stays hidden until startLoad is given a title that is not empty.
		m_title.setVisibility(View.GONE);
		// Zero width with weight 1, so the title takes whatever the button leaves and the button
		// stays at the right.
		bar.addView(m_title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		m_btnReturn = new Button(context);
		m_btnReturn.setText("Return");
		m_btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bar.addView(m_btnReturn);
		root.addView(bar);

		FrameLayout content = new FrameLayout(context);
		m_webView = new WebView(context);
		m_webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs at the end of each page load, so the spinner hides again after every link
				// that is followed.
				m_loading.setVisibility(View.GONE);
			}
		});
		content.addView(m_webView);
		// Added after the WebView, so the FrameLayout draws it on top.
		m_loading = new ProgressBar(context);
		content.addView(m_loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Zero height with weight 1, so the page fills everything below the bar.
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	public void startLoad(String url) {
		m_loading.setVisibility(View.VISIBLE);
		m_webView.loadUrl(url);
	}

	/**
	 * Loads the page with a title over it: the game passes the page's title as the second value.
	 */
	public void startLoad(String url, String type) {
		m_title.setText(type);
		// A null or empty title hides the title line instead of leaving an empty row.
		m_title.setVisibility(type == null || type.length() == 0 ? View.GONE : View.VISIBLE);
		startLoad(url);
	}
}
