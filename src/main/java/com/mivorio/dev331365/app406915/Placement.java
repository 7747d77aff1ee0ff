package com.mivorio.dev331365.app406915;

// Where the ad service places its banner in a screen's content layout. No ad network is
// configured (see LifecycleTracker), so NONE is the only placement.
enum Placement {
	NONE
}
