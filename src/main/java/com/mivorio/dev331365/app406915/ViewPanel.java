package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Base of the ad service's panels shown in a screen. That service is not part of this build (no ad
// network is configured); its only panel is the disabled NoOpPanel.
abstract class ViewPanel {
	protected abstract boolean isEnabled();

	protected abstract int getLayoutId();

	protected abstract int getViewId();

	protected abstract boolean bindView(View view);

	public abstract View createView(LayoutInflater layoutInflater);

	public abstract boolean prepare(Activity activity);

	public abstract boolean show(Activity activity, ViewGroup viewGroup, PanelCallback callback);
}
