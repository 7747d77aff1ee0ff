package com.mivorio.dev331365.app406915;

import android.content.ComponentName;

// A past choice of the share chooser: the activity chosen and its weight.
final class ActivityRecord {
	final ComponentName activity;
	final float weight;

	ActivityRecord(ComponentName activity, float weight) {
		this.activity = activity;
		this.weight = weight;
	}
}
