/*
 * Inflates a layout with a progress bar and a web view once, loads the URL from
 * IGGURLHelper.getCRMApiURL into it, and hides the bar when loading reaches 100 percent. As a
 * container page, its title is the help_desc string.
 */
package com.syvitia.crm.ext.compat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvitia.crm.R;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.sdk.IGGURLHelper;

/**
 * The support page on systems too old for the CRM screens (API 13 and below): the CRM's own web
 * page in a web view.
 */
public class LowVersionCRMFragment extends IGGBaseMenuFragment {

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so coming back to this page reuses the
        // loaded web view instead of loading the page again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.low_version_crm_fragment, container, false);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pb_load_crm_content);
        WebView webView = (WebView) rootView.findViewById(R.id.wv_crm_content);
        // A plain WebViewClient keeps links inside this web view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only full progress hides the bar, and nothing shows it again after that.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(IGGURLHelper.getCRMApiURL());
        return rootView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.help_desc);
    }
}
