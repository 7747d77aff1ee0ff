package com.mivorio.dev331365.app406915;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Opens the developer's page, as the links of the About dialog do.
final class MivorioLinkClickListener implements View.OnClickListener {
	private final Context context;

	MivorioLinkClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.profiles.example/appdev")));
	}
}
