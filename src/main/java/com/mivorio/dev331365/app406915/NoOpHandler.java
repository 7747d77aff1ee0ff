/*
 * ActivityHandler that does nothing: it reports itself disabled, refuses to attach to any
 * activity, and its detach is empty.
 */
package com.mivorio.dev331365.app406915;

import android.app.Activity;

public final class NoOpHandler extends ActivityHandler {

	@Override
	protected final void detach() {
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean attach(Activity activity) {
		return false;
	}

}
