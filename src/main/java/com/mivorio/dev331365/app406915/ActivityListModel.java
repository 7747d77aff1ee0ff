package com.mivorio.dev331365.app406915;

// The share chooser's list of activities, owner of PackageScoreSorter.
final class ActivityListModel {
}
