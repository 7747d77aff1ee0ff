package com.mivorio.dev331365.app406915;

import android.content.pm.ResolveInfo;

// An activity of the share chooser's list with its weight; heavier ones sort first.
final class ResolvedActivity implements Comparable<ResolvedActivity> {
	final ResolveInfo resolveInfo;
	float weight;

	ResolvedActivity(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(ResolvedActivity other) {
		return Float.compare(other.weight, weight);
	}
}
