package com.mivorio.dev331365.app406915;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Shows the progress view in place of the refresh item while a page loads.
final class Custompage203070WebChromeClient extends WebChromeClient {
	private final Custompage203070 page;

	Custompage203070WebChromeClient(Custompage203070 page) {
		this.page = page;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Below 100 the page is still loading; the flag is set before the spinner is shown or
		// hidden.
		page.progressVisible = progress < 100;
		if (page.progressVisible) {
			page.showRefreshSpinner();
		} else {
			page.hideRefreshSpinner();
		}
	}
}
