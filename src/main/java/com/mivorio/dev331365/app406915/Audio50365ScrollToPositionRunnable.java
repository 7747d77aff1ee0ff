/*
 * Runnable that scrolls the given view vertically to the activity's infoScrollY. The value is read
 * when run, not when constructed, so a position set after posting still applies.
 */
package com.mivorio.dev331365.app406915;

import android.widget.ScrollView;

final class Audio50365ScrollToPositionRunnable implements Runnable
{
	private final Audio50365 activity;
	private final ScrollView scrollView;
	
	Audio50365ScrollToPositionRunnable(Audio50365 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, activity.infoScrollY);
	}
}
