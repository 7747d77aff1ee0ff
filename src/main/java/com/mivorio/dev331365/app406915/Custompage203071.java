/*
 * Shows one WebView page inside an action-bar activity. At creation it loads either a bundled
 * asset named by the launching intent, the WebView's saved state, or a default URL from a string
 * resource. onCreate sets up the action bar and the chrome, page and download handlers, and turns
 * on JavaScript, storage, plugins and zoom before anything loads. The lifecycle callbacks report
 * to LifecycleTracker and pause or resume the WebView and cookie syncing along with the activity.
 * The back key steps through WebView history before normal back handling, and the refresh menu
 * item reloads the page.
 */
package com.mivorio.dev331365.app406915;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage203071 extends SherlockActivity {
	private static AdHelper adHelper = new AdHelper();
	private MenuItem refreshItem;
    WebView webView;
    int actionBarMode = -1;
    @Override
    public void onBackPressed(){
LifecycleTracker.onBackPressed(this);
   super.onBackPressed();
 }
    private int unusedIndex = -1;
    boolean unusedFlag = false;
	boolean showProgress = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Decodes percent-escapes first, so an encoded "%2E%2E" is also caught. It then splits on
	 * forward and back slashes and returns false if any segment is exactly "..". For example,
	 * "/sub/../x.html" splits into "", "sub", ".." and "x.html", giving false, while "/help.html"
	 * gives true.
	 */
	static boolean isAssetPath(String navigation) {
		String decoded = Uri.decode(navigation);
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on the
	 * current view. A missing method or a failed call is swallowed, so the call then simply does
	 * nothing. It also returns at once while webView is still unset.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null){
			return;
		}
		try {
			Method m = WebView.class.getMethod(name);
			if (m != null) {
				m.invoke(webView);
			}
		}
		catch (NoSuchMethodException e) {	// Ignore
		}
		catch (IllegalAccessException e) {	// Ignore
		}
		catch (InvocationTargetException e) {	// Ignore
		}
	}

/**
 * Swaps the refresh item's icon for an indeterminate spinner. It has no effect until
 * onCreateOptionsMenu has stored refreshItem.
 */
protected final void showRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	/**
	 * Clearing the action view brings back the plain refresh icon.
	 */
	protected final void hideRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}

	
/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        		setContentView(R.layout.custompage203071);

        // -1 means no mode has been chosen yet, so only then is the mode read from MenuHelper.
        if (actionBarMode == -1) {
			actionBarMode = MenuHelper.getDisplayOptions(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// configure the action bar
			MenuHelper.initActionBar(actionBar, false, adHelper.getAdView(this, "list"));
			MenuHelper.applyMode(actionBar, actionBarMode);
		}
 
        // The cookie manager must exist here because onPause and onResume fetch it with
        // getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
		  	webView.setWebChromeClient(new Custompage203071WebChromeClient(this));
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new Custompage203071WebViewClient(this));
		
webView.getSettings().setJavaScriptEnabled(true);
 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  
	webView.getSettings().setLightTouchEnabled(true);

webView.getSettings().setDatabaseEnabled(true);
webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

webView.getSettings().setDomStorageEnabled(true);

// Plugin state is set only on API levels above ECLAIR_MR1.
if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	webView.getSettings().setPluginState(WebSettings.PluginState.ON);

}

	// The single zoomEnabled flag drives all four zoom and viewport settings together.
	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	webView.getSettings().setSupportZoom(zoomEnabled);
	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	webView.getSettings().setUseWideViewPort(zoomEnabled);

	webView.setDownloadListener(new Custompage203071DownloadListener(this));

String navigation = ""; //$NON-NLS-1$
Intent intent = getIntent();
if (intent != null) {
	navigation = intent.getStringExtra("com.mivorio.dev331365.app406915.NAVIGATION_PAGE");
}
if (navigation != null && !navigation.equals("") && isAssetPath(navigation)) { //$NON-NLS-1$
String url = "file:///android_asset/Custompage203071" + navigation;
webView.loadUrl(url);
}
else
if (savedInstanceState != null) {
webView.restoreState(savedInstanceState);
}
else {
webView.loadUrl(getString(R.string.Custompage203071_webview_content));
}

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.attachToLayout(this, contentLayout, Placement.NONE);
	
				ActivityHelper.setup(this);
}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog id 0 is the about dialog; any other id goes to the superclass.
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
		// The item is kept so the progress methods can swap its view, and showProgress shows the
		// spinner at once when the menu is built.
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgress)
			showRefreshProgress();
			return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	}
	@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean result;
	// When the WebView has history, Back moves back one page and consumes the event instead of
	// closing the activity.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		webView.goBack();
		result = true;
	}
	else {
		result = super.onKeyDown(keyCode, event);
	}
	return result;
}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					webView.reload();
				}
				break;
			}
			default:
				// Other items go first to MenuHelper and then to the superclass, and the result is
				// false only when neither one handles the item.
				if (!MenuHelper.handleOptionsItem(this, item) &&
						!super.onOptionsItemSelected(item))
						result = false;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Pause order: tracker, then super, then the WebView's own onPause, then cookie syncing
		// stops.
		LifecycleTracker.pauseAll();
		LifecycleTracker.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause"); //$NON-NLS-1$
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume"); //$NON-NLS-1$
		CookieSyncManager.getInstance().startSync();
		LifecycleTracker.onResume(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView history saved here is what onCreate restores when it is recreated without a
		// usable navigation extra.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), actionBarMode);
	}
	@Override
	protected void onStop() {
		super.onStop();
		LifecycleTracker.stopAll();
	}
}
