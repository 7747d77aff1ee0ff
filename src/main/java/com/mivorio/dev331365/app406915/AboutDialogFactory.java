package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory
{
	/**
	 * Returns a new, unshown dialog on each call. The title is the app name formatted into the
	 * title resource.
	 */
	static AlertDialog createAboutDialog(Context context) {
		String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The same wrapper inflates the layout and builds the dialog, so both use one style.
		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
		LayoutInflater inflater = LayoutInflater.from(themeWrapper);
		// The root is null and attachToRoot is false, so the view stays detached until setView
		// adopts it.
		View aboutLayout = inflater.inflate(R.layout.about_dialog, null, false);
		
		TextView text = (TextView) aboutLayout.findViewById(R.id.app_version);
		if (text != null) {
			String appVersionString = getAppVersionName(context);
			String appVersion = context.getString(R.string.about_dialog_app_version, appVersionString);
			// The formatted version string is parsed as HTML, so markup in the resource renders.
			// An empty version name still yields the formatted text.
			text.setText(Html.fromHtml(appVersion));				
		}

		text = (TextView) aboutLayout.findViewById(R.id.app_developer);
		if (text != null) {
			// Without LinkMovementMethod, the anchors from Html.fromHtml render but do not respond
			// to taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			String screenString = "http://www.profiles.example/appdev";
			String developedBy = context.getString(R.string.about_dialog_developed_by, "<b><a href=\"" + screenString + "\">appdev</a></b>");
			text.setText(Html.fromHtml(developedBy));
			// The view is set visible here, so the layout may start it hidden.
			text.setVisibility(View.VISIBLE);
		}

		text = (TextView) aboutLayout.findViewById(R.id.build_version);
		if (text != null) {
			text.setText(context.getString(R.string.about_dialog_build_version, "4.2.0/319"));
		}

		text = (TextView) aboutLayout.findViewById(R.id.copyright);
		if (text != null) {
			text.setText(context.getString(R.string.about_dialog_copyright, "2015" ));
		}

		// One listener instance is shared by the logo and the banner.
		MivorioLinkClickListener link_clicker = new MivorioLinkClickListener(context);
		View separator = aboutLayout.findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.GONE);
		}
		text = (TextView) aboutLayout.findViewById(R.id.about_mivorio);
		if (text != null) {
			text.setMovementMethod(LinkMovementMethod.getInstance());
			String screenString = "http://www.profiles.example/appdev";
			String blurb = context.getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"" + screenString + "\">Andromo</a></b>");
			text.setText(Html.fromHtml(blurb));				
		}
		View mivorio_logo = aboutLayout.findViewById(R.id.mivorio_logo);
		if (mivorio_logo != null) {
			mivorio_logo.setOnClickListener(link_clicker);
		}
		View mivorio_banner = aboutLayout.findViewById(R.id.mivorio_banner);
		if (mivorio_banner != null) {
			mivorio_banner.setOnClickListener(link_clicker);
		}

		text = (TextView) aboutLayout.findViewById(R.id.custom_text);
		if (text != null) {
			text.setVisibility(View.GONE);
		}
		View analytics_notice = aboutLayout.findViewById(R.id.analytics_notice);
		if (analytics_notice != null) {
			analytics_notice.setVisibility(View.GONE);
		}
		return new AlertDialog.Builder(themeWrapper)
			.setTitle(title)
			.setView(aboutLayout)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon)
			.create();
	}

	/**
	 * Returns the package's versionName, or "" when getPackageInfo throws NameNotFoundException.
	 */
	private static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return appVersion;
	}
}
