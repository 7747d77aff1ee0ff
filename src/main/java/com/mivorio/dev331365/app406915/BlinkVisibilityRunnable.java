/*
 * Runnable that applies the activity's blinkVisible flag to blinkView and then inverts the flag,
 * so successive runs alternate the view between visible and invisible. It does nothing when
 * blinkView is null and never reposts itself.
 */
package com.mivorio.dev331365.app406915;

import android.view.View;

final class BlinkVisibilityRunnable implements Runnable
{
	private final Audio50366 activity;
	
	BlinkVisibilityRunnable(Audio50366 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		boolean isVisible = false;
		if (activity.blinkView != null) {
			if (activity.blinkVisible) {
				activity.blinkView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			if (activity.blinkVisible == false) {
				isVisible = true;
			}
			activity.blinkVisible = isVisible;
		}
	}
}
