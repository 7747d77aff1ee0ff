package com.mivorio.dev331365.app406915;

import android.app.Activity;

// Glue to the app's ad / analytics service at the end of each screen's onCreate. That service is not
// part of this build (no ad network or analytics account is configured), so there is nothing to start.
final class ActivityHelper {
	static void setup(Activity activity) {
	}
}
