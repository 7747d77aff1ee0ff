/*
 * Static network helpers: resolving a relative path to an absolute URL against a base, detecting a
 * connection that is not local Wi-Fi or Ethernet, probing a URL with an HTTP HEAD request, and
 * spotting http, https or rtsp addresses. Failures are printed and turned into an empty string or
 * false rather than thrown.
 */
package com.mivorio.dev331365.app406915;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class NetworkUtils {
	public static String resolveUrl(String pathOrUrl, String baseUrl) {
		String url = "";
		if (pathOrUrl != null) {
			boolean isUrl = isStreamingUrl(pathOrUrl);
			if (isUrl)
				url = pathOrUrl;
			else {
				try {
					URI base = new URI(baseUrl);
					URI absolute = base.resolve(new URI(pathOrUrl));
					String resolvedUrl = absolute != null ? absolute.toString() : null;
					if (resolvedUrl != null && URLUtil.isValidUrl(resolvedUrl))
						url = resolvedUrl;
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
				}
			}
		}
		return url;
	}

	public static boolean isConnectedOutsideWifi(Context context) {
	    NetworkInfo activeNetwork = getActiveNetworkInfo(context);
	    // Roaming Wi-Fi or Ethernet does not count as local, so it falls through to the plain
	    // connected check and can return true.
	    boolean isWifiOrEthernet = activeNetwork != null && !activeNetwork.isRoaming() && (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
	    if (isWifiOrEthernet)
	    	return false;
		NetworkInfo currentNetwork = getActiveNetworkInfo(context);
		boolean isConnected = currentNetwork != null ? currentNetwork.isConnected() : false;
	    return isConnected;
	}

	/**
	 * Only a 200 reply counts as available, so a redirect or a 204 gives false; the HEAD request
	 * is blocking network I/O.
	 */
	public static boolean isUrlAvailable(String url) {
		boolean available = false;
		if (url != null && url.length() > 0) {
			try {
				URI uri = new URI(url);
				URL targetUrl = uri.toURL();
				HttpURLConnection connection = (HttpURLConnection)targetUrl.openConnection();
				try {
					connection.setRequestMethod("HEAD");
					int responseCode = connection.getResponseCode();
					available = responseCode == HttpURLConnection.HTTP_OK;
				} finally {
					// Disconnecting in finally frees the connection even when getResponseCode
					// throws.
					connection.disconnect();
				}
			}  catch (URISyntaxException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return available;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
	    ConnectivityManager connectivityManager = 
	    		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    return activeNetwork;
	}

	// True for addresses with an http, https or rtsp scheme
	static boolean isStreamingUrl(String url) {
		// Each length check guards its substring call, so "http" alone is false; the scheme match
		// ignores case.
		return url != null && (url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5))
				|| url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6))
				|| url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5)));
	}

}
