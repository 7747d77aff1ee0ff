package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.view.View;

// Glue to the app's ad service, which is not part of this build: no ad network is configured,
// so there is no ad view for any screen.
final class AdHelper {
	// The ad view for the action bar of a screen of the given kind ("list").
	View getAdView(Activity activity, String kind) {
		// No ad network is configured, so every caller gets null here.
		return null;
	}
}
