package com.mivorio.dev331365.app406915;

// Glue to the app's analytics service, which is not part of this build: no analytics account is
// configured, so tracking is off.
final class AnalyticsTracker {
	static boolean isEnabled() {
		return false;
	}
}
