package com.mivorio.dev331365.app406915;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Shows the progress view in place of the refresh item while a page loads.
final class Custompage203066WebChromeClient extends WebChromeClient {
	private final Custompage203066 page;

	Custompage203066WebChromeClient(Custompage203066 page) {
		this.page = page;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Below 100 the page is still loading; the flag is set before the view is shown or hidden.
		page.showProgress = progress < 100;
		if (page.showProgress) {
			page.showActionProgress();
		} else {
			page.hideActionProgress();
		}
	}
}
