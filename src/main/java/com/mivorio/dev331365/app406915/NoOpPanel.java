/*
 * ViewPanel that is permanently disabled: its layout and view ids are both 0, it creates no view
 * and returns null instead, and show, prepare and bindView all return false without touching the
 * activity, container or callback.
 */
package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpPanel extends ViewPanel {

	@Override
	protected final int getLayoutId() {
		return 0;
	}

	@Override
	protected final int getViewId() {
		return 0;
	}

	@Override
	protected final boolean bindView(View view) {
		return false;
	}

	@Override
	public final View createView(LayoutInflater layoutInflater) {
		return null;
	}

	@Override
	public final boolean show(Activity activity, ViewGroup viewGroup, PanelCallback callback) {
		return false;
	}

	@Override
	public final boolean prepare(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

}
