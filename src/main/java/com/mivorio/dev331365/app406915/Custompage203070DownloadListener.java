package com.mivorio.dev331365.app406915;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

// Hands a file the WebView cannot show to the app that views it.
final class Custompage203070DownloadListener implements DownloadListener {
	private final Custompage203070 page;

	Custompage203070DownloadListener(Custompage203070 page) {
		this.page = page;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
