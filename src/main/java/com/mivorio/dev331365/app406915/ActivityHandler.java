package com.mivorio.dev331365.app406915;

import android.app.Activity;

// Base of the ad / analytics service's per-screen handlers. That service is not part of this build
// (no ad network is configured); its only handler is the disabled NoOpHandler.
abstract class ActivityHandler {
	/**
	 * Tells whether the handler is active for the screen at all.
	 */
	protected abstract boolean isEnabled();

	/**
	 * Hooks the handler to the screen; detach undoes it.
	 */
	protected abstract boolean attach(Activity activity);

	protected abstract void detach();
}
