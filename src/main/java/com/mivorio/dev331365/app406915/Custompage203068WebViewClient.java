package com.mivorio.dev331365.app406915;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Links stay in the WebView; a link to another of the page's asset pages opens it in a new screen of this page.
final class Custompage203068WebViewClient extends WebViewClient {
	private static final String ASSETS = "file:///android_asset/Custompage203068";
	private final Custompage203068 page;

	Custompage203068WebViewClient(Custompage203068 page) {
		this.page = page;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// URLs outside this page's asset folder return false, so the WebView loads them itself.
		if (!url.startsWith(ASSETS + "/")) {
			return false;
		}
		page.startActivity(new Intent(page, Custompage203068.class)
				.putExtra("com.mivorio.dev331365.app406915.NAVIGATION_PAGE", url.substring(ASSETS.length())));
		return true;
	}
}
