package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

// The screens' action bar and the items of default_options_menu.
final class MenuHelper {
	// The action bar mode of a screen is its display options, read from its manifest entry:
	// the home icon always, the title when the screen has a label, the logo when it has one.
	static int getDisplayOptions(Activity activity) {
		int mode = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			// A screen with neither a label resource nor a literal label drops the title; if the
			// lookup fails, home and title both stay.
			if (info.labelRes == 0 && info.nonLocalizedLabel == null) mode &= ~ActionBar.DISPLAY_SHOW_TITLE;
			if (info.getLogoResource() != 0) mode |= ActionBar.DISPLAY_USE_LOGO;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return mode;
	}

	// Shows the view AdHelper gives (if any, and ads are not disabled) in the action bar.
	static void initActionBar(ActionBar actionBar, boolean disableAds, View adView) {
		if (!disableAds && adView != null) {
			actionBar.setCustomView(adView);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	static void applyMode(ActionBar actionBar, int mode) {
		// The mask leaves out DISPLAY_SHOW_CUSTOM, so applying a mode keeps the ad view that
		// initActionBar set shown.
		actionBar.setDisplayOptions(mode, ~ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	static void updateActionBar(ActionBar actionBar, int mode) {
		// A screen without an action bar is left as it is.
		if (actionBar != null) {
			applyMode(actionBar, mode);
		}
	}

	// About opens dialog 0, which every screen builds with AboutDialogFactory; other items are not ours.
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}

	static String getAppTitle(Activity activity, int mode) {
		return activity.getString(R.string.app_name);
	}
}
