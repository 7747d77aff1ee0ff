package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.widget.LinearLayout;

// Glue between the screens' lifecycle and the app's ad / analytics service, which is not part of this
// build: no ad network or analytics account is configured, so placement NONE places nothing and there
// is no session to track (AnalyticsTracker.isEnabled() is false). The calls keep their place in the lifecycle.
final class LifecycleTracker {
	static void onCreate(Activity activity) {
	}

	static void attachToLayout(Activity activity, LinearLayout contentLayout, Placement placement) {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void pauseAll() {
	}

	static void onPause(Activity activity) {
	}

	static void stopAll() {
	}

	static void restartSession() {
	}

	static void onBackPressed(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}
}
