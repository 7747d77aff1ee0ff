/*
 * Hosts a single WebView page in an ActionBarSherlock activity, with the action bar initialised by
 * MenuHelper using a view from a shared AdHelper. onCreate sets up the WebView and chooses its
 * content. It loads an asset page named by the intent's NAVIGATION_PAGE extra; failing that, it
 * restores Bundle history; failing that, it loads a URL from a string resource. The refresh item
 * found in onCreateOptionsMenu drives reloads and an optional spinner. Lifecycle callbacks report
 * to LifecycleTracker and pause or resume the WebView and cookie syncing with the activity.
 */
package com.mivorio.dev331365.app406915;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Custompage203068 extends SherlockActivity 
{
	/**
	 * One AdHelper is held statically and shared by all instances of this activity.
	 */
	static private AdHelper adHelper = new AdHelper();

	/**
	 * Calls a public no-argument WebView method looked up by name. A missing method or any failure
	 * during the call is swallowed, and the call is skipped while webView is still null.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try { WebView.class.getMethod(name).invoke(webView); }
			catch (NoSuchMethodException ignored) { }
			catch (IllegalAccessException ignored) { }
			catch (InvocationTargetException ignored) { }
		}
	}

	// -1 means the mode has not been determined yet
	int actionBarMode = -1;
	/**
	 * Stays null until onCreateOptionsMenu, so the spinner methods are no-ops before the menu
	 * exists.
	 */
	private MenuItem refreshItem;
	protected final void showRefreshSpinner()
	{
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);		
	}
	
	protected final void hideRefreshSpinner()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}
	
	WebView webView;
		
	// spare counter available for use
	private int spareCounter = -1;

	boolean pendingLoad = false;
	/**
	 * Checked when the menu is built, so progress flagged before then still shows a spinner.
	 */
	boolean progressVisible = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custompage203068);
        
		// Computed once here, then reused by onStart.
		if (actionBarMode == -1)
		{
			actionBarMode = MenuHelper.getDisplayOptions(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			MenuHelper.initActionBar(actionBar, false, adHelper.getAdView(this, "list"));
			MenuHelper.applyMode(actionBar, actionBarMode);
		}

    	// instantiate CookieSyncManager on UI thread
        CookieSyncManager.createInstance(this);

        // Needs setContentView above; otherwise the lookup returns null.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new Custompage203068WebChromeClient(this));
        if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true);
    	}
        webView.setWebViewClient(new Custompage203068WebViewClient(this));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // setPluginState exists only from API 8, hence the check for versions above ECLAIR_MR1
        // (API 7).
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
        	webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        
        // These four zoom and viewport settings all follow the zoomEnabled flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new Custompage203068DownloadListener(this));
        
        final String navPage;
        
        {
        	// The empty default sends a null intent to the navPage = null branch.
        	String requestedPage = "";
            final Intent intent = getIntent();
            if (intent != null)
            {
            	requestedPage = intent.getStringExtra("com.mivorio.dev331365.app406915.NAVIGATION_PAGE");
            }
        	if (requestedPage != null && !requestedPage.equals("") && Custompage203071.isAssetPath(requestedPage))
        	{
        		navPage = "file:///android_asset/" + "Custompage203068" + requestedPage;
        	}
        	else
        	{
        		navPage = null;
        	}        	
        }
        
        // An accepted asset page takes priority over saved state, so recreation with the same
        // intent reloads that page rather than restoring history.
        if (navPage != null && !navPage.equals(""))
        {
        	webView.loadUrl(navPage);
        }
        else if (savedInstanceState != null)
        {
        	// recover state
        	webView.restoreState(savedInstanceState);
        }
        else
        {
    		webView.loadUrl(getString(R.string.Custompage203068_webview_content));
        }
        LifecycleTracker.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout), Placement.NONE);
        ActivityHelper.setup(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch(id) 
        {
            // Id 0 produces the about dialog; other ids use the default handling.
            case 0:
                return AboutDialogFactory.createAboutDialog(this);
            default: return super.onCreateDialog(id);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

    	// custom menu options
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// expose menu items for fine-grained control
    	refreshItem = menu.findItem(R.id.refresh);
		if (progressVisible)
			showRefreshSpinner();
				
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onDestroy() 
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) 
    {
    	// Back goes through the WebView's history first and consumes the key. Once there is no
    	// history, the activity handles it, ending in onBackPressed.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
    	{
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		switch (item.getItemId())
		{
	        case R.id.refresh:
	        {
	        	if (webView != null)
	        	{
	        		webView.reload();
	        	}
	            handled = true;
	            break;
	        }
	        // Short-circuit evaluation means super is asked only when MenuHelper returns false.
	        default: handled = MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

    @Override
    protected void onPause()
    {
    	// The tracker is notified before super.onPause; the WebView is paused and cookie sync
    	// stopped afterwards.
    	LifecycleTracker.pauseAll();
        LifecycleTracker.onPause(this);
        super.onPause();
    	invokeWebViewMethod("onPause");
        // getInstance depends on createInstance from onCreate.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {          
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() 
    {
        // Mirrors onPause in reverse order: the WebView and cookie sync resume, then the tracker
        // is told.
        super.onResume();
    	invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// save webView state
    	webView.saveState(outState);
    	// outState now holds the WebView history that onCreate passes to restoreState on
    	// recreation.
    	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
        LifecycleTracker.onStart(this);
		// Applies the mode resolved in onCreate whenever the activity starts.
		MenuHelper.updateActionBar(getSupportActionBar(), actionBarMode);
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
        LifecycleTracker.stopAll();
    }
}
