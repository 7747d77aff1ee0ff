package com.mivorio.dev331365.app406915;

import android.app.Dialog;
import android.content.Intent;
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

/**
 * Shows a page in a WebView.
 */
public class Custompage203065 extends SherlockActivity {

	private static AdHelper adHelper = new AdHelper();

	/** Action bar mode, -1 until it has been read */
	int actionBarMode = -1;
	
	private int sizeTextSize = -1;
	
    boolean pageReady = false;
    
    /** When set, the refresh item shows the progress view once the menu is created */
    boolean showProgress = false;
    
    /** Enables geolocation in the WebView */
    boolean geolocationEnabled = false;
    
    /** Holds the WebView */
	WebView webView;

	/** Allows the refresh menu option to show and hide the progress bar */
	private MenuItem refreshItem;
	
	/** Zoom flag used to determine if zooming controls should be shown */
	private boolean zoomEnabled = true;
	
	
	/**
	 * Calls a no-argument WebView method by name, if the platform has it.
	 */
	private void invokeWebViewMethod( String methodName ) {
		if ( webView != null ) {
			try {
				// getMethod with no parameter types matches only a public method that takes no
				// arguments.
				Method actionMethod = WebView.class.getMethod(methodName);
				actionMethod.invoke(webView);			
			} catch ( NoSuchMethodException error ) {
				// method not available on this platform, nothing to do
			} catch ( IllegalAccessException error ) {
				// very unlikely scenario
			} catch ( InvocationTargetException error ) {
				// code in method threw an exception
			} 
		}
	}
	
	/**
	 * Shows an indeterminate progress view in place of the refresh item.
	 */
	@SuppressWarnings("deprecation")
	protected final void showActionProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	/**
	 * Restores the normal view of the refresh item.
	 */
	@SuppressWarnings("deprecation")
	protected final void hideActionProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custompage203065);

		boolean disableAds = false;

		if (actionBarMode == -1) {
			// Read the action bar mode when the page has none set
			actionBarMode = MenuHelper.getDisplayOptions(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.initActionBar(actionBar,disableAds,adHelper.getAdView(this, "list"));
			MenuHelper.applyMode(actionBar, actionBarMode);
		}
		

		// CookieSyncManager.getInstance() only works after this step.
		CookieSyncManager.createInstance(this);
		
		// Every step below assumes the layout holds a WebView with id webView1; otherwise the
		// calls below throw.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Custompage203065WebChromeClient(this));
		// Geolocation stays off unless geolocationEnabled is true by the time onCreate runs.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}		
		webView.setWebViewClient(new Custompage203065WebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For package a.b the path is "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state needs API level 8
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}			
		// All four zoom and viewport settings follow the one flag, which starts true.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new Custompage203065DownloadListener(this));
		
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra gives null when the extra is missing, hence the null check below.
			url = intent.getStringExtra("com.mivorio.dev331365.app406915.NAVIGATION_PAGE");
		}
		// An asset page from the intent wins over any saved state, so a recreated activity reloads
		// that page instead of restoring its history.
		if (url != null && !url.equals("") && Custompage203071.isAssetPath(url)) {
			// A navigation page passed in the intent is loaded from the assets
			url = "file:///android_asset/Custompage203065" + url;
			webView.loadUrl(url);
		} else {
			// Reload the page if this action recreated the activity.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage203065_webview_content));
			}
		}
 
		LifecycleTracker.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout), Placement.NONE);

		ActivityHelper.setup(this);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch(id) {
	    // Id 0 is the about dialog; other ids go to the default handling.
	    case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
	    default:
	    	dialog = super.onCreateDialog(id);
			break;
	    }

	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// Looked up after both inflations, so the item may come from either menu resource.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Replays a progress request made before the menu existed, when refreshItem was still
		// null.
		if (showProgress) {
			showActionProgress();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	}

	/**
	 * Back key goes back in the WebView history when possible.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// webView is dereferenced without a check, so key events assume onCreate has completed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			// Consuming the key keeps the default back handling from closing the activity while
			// history remains.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionItemSelected = true;
		
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			if ( webView != null ) {
				webView.reload();
			}
			break;
		default:
			// Let the action bar helper handle the item first
			if (! MenuHelper.handleOptionsItem(this,item)) {
				// Not handled there, fall back to the default handling
				optionItemSelected = super.onOptionsItemSelected(item); 
			}
		}
		
		return optionItemSelected;
	}

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Tracker callbacks run before super.onPause; the WebView and cookie sync are paused after
		// it.
		LifecycleTracker.pauseAll();
		LifecycleTracker.onPause(this);
		super.onPause();

		invokeWebViewMethod("onPause");
		
		// Paired with startSync in onResume; relies on createInstance having run in onCreate.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		LifecycleTracker.onResume(this);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before super so restoreState in onCreate can read it; that only happens when no
		// asset page is passed.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		// Cater for the action bar choice which may have changed.
		MenuHelper.updateActionBar(getSupportActionBar(),actionBarMode);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleTracker.stopAll();
	}
}
