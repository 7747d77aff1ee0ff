/*
 * Ranks resolved activities by usage history. Every item's weight is reset to zero, history
 * records matched by package name add their weight, then the list is sorted by ResolvedActivity's
 * own ordering. The package map is kept between calls and cleared at the start of each sort.
 */
package com.mivorio.dev331365.app406915;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageScoreSorter implements ListSorter {
	final ActivityListModel owner;
	private final Map<String, ResolvedActivity> scores;

	PackageScoreSorter(ActivityListModel owner) {
		this.owner = owner;
		this.scores = new HashMap<String, ResolvedActivity>();
	}

	@Override
	public final void sort(List list, List scores) {
		Map<String, ResolvedActivity> scoreMap = this.scores;
		scoreMap.clear();
		int listCount = list.size();
		for (int i = 0; i < listCount; i++) {
			ResolvedActivity item = (ResolvedActivity) list.get(i);
			item.weight = 0;
			// Items sharing a package name overwrite each other here, so only the last such item
			// can gain weight.
			scoreMap.put(item.resolveInfo.activityInfo.packageName, item);
		}
		// Newer records weigh more; the boost decays with each matched record
		float boost = 1;
		// Walks from the end of the history. With two weight-1 records, the last for package A and
		// the one before it for package B, A gains 1 and B gains 0.95. Records with no matching
		// item do not shrink the boost.
		for (int i = scores.size() - 1; i >= 0; i--) {
			ActivityRecord score = (ActivityRecord) scores.get(i);
			ResolvedActivity item = scoreMap.get(score.activity.getPackageName());
			if (item != null) {
				item.weight += score.weight * boost;
				boost *= 0.95f;
			}
		}
		Collections.sort(list);
	}
}
