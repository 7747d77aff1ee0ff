/*
 * Drives the ten Custompage activities through their WebView, using Robolectric's ShadowWebView to
 * record loads, reloads, back steps and the clients each page installs. open builds a page to its
 * resumed state with an optional intent, and web returns the shadow of its webView1. Each test
 * therefore checks what the page asked of the WebView or the system, not what was rendered. The
 * tests cover the first asset page loaded, routing of links inside and outside a page's own
 * assets, the refresh, home and about menu items, back handling and downloads.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The first test expects each of these classes to load <simple name>/index.html from the
     * assets.
     */
    private static final Class<?>[] PAGES = {Custompage203063.class, Custompage203064.class, Custompage203065.class,
            Custompage203066.class, Custompage203067.class, Custompage203068.class, Custompage203069.class,
            Custompage203070.class, Custompage203071.class, Custompage203072.class};

    private static Activity open(Class<?> page, Intent intent) {
        // setup takes the activity through create, start and resume, so its menu, WebView clients
        // and first load are in place before a test inspects it.
        return Robolectric.buildActivity(page.asSubclass(Activity.class), intent).setup().get();
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView1));
    }

    @Test
    public void eachPageLoadsItsContentAndOpensAnotherAssetPageOfItsOwnAsANewScreen() {
        for (Class<?> type : PAGES) {
            Activity page = open(type, null);
            String content = "file:///android_asset/" + type.getSimpleName() + "/index.html";
            assertEquals(content, web(page).getLastLoadedUrl());

            WebView view = page.findViewById(R.id.webView1);
            // Returning true means the page handled more.html itself, by starting a new screen of
            // its own class.
            assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, content.replace("index", "more")));
            // getNextStartedActivity removes the intent it returns, so the later null check sees
            // only what the outside link started.
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(type.getName(), next.getComponent().getClassName());
            // Opening the captured intent checks that it carries the page to load, not just the
            // target class.
            Activity more = open(type, next);
            assertEquals(content.replace("index", "more"), web(more).getLastLoadedUrl());
            // A page named outside the page's own assets is not opened: the page shows its content.
            Activity outside = open(type, new Intent().putExtra("com.mivorio.dev331365.app406915.NAVIGATION_PAGE", "/../Audio50365/bell.wav"));
            assertEquals(content, web(outside).getLastLoadedUrl());
            // Outside the page's own assets, the WebView follows the link itself.
            assertFalse(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8931/files/evening-tune.wav"));
            assertEquals(null, shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void refreshReloadsWithProgressAndTheAboutItemOpensTheAboutDialog() {
        Custompage203067 page = (Custompage203067) open(Custompage203067.class, null);
        shadowOf(page).clickMenuItem(R.id.refresh);
        // One click on refresh is expected to call reload exactly once.
        assertEquals(1, web(page).getReloadInvocations());
        web(page).getWebChromeClient().onProgressChanged(page.webView, 40);
        // progressVisible is read straight from the page: below 100 the bar is expected to show,
        // and at 100 to be hidden.
        assertTrue(page.progressVisible);
        web(page).getWebChromeClient().onProgressChanged(page.webView, 100);
        assertFalse(page.progressVisible);

        // clickMenuItem reports whether the item was handled; home is expected to be unhandled and
        // to open no dialog.
        assertFalse(shadowOf(page).clickMenuItem(android.R.id.home));
        assertEquals(null, ShadowDialog.getLatestDialog());

        assertTrue(shadowOf(page).clickMenuItem(R.id.about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // Both texts are read from views found by id on the dialog that is showing.
        assertEquals("Build 4.2.0/319", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
    }

    @Test
    public void backGoesBackInThePageAndClosesTheScreenWithNoHistory() {
        Activity page = open(Custompage203071.class, null);
        // Two history entries let the first back press step back inside the WebView instead of
        // closing the screen.
        web(page).pushEntryToHistory("file:///android_asset/Custompage203071/index.html");
        web(page).pushEntryToHistory("file:///android_asset/Custompage203071/more.html");
        back(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        // With the history already stepped back once, the second back press is expected to finish
        // the activity.
        assertTrue(page.isFinishing());
    }

    private static void back(Activity page) {
        // Both key-down and key-up are sent, so a page that acts on either one sees a full back
        // press.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aDownloadIsHandedToTheSystem() {
        Activity page = open(Custompage203063.class, null);
        // An empty user agent, an empty content disposition and a zero length are passed; the
        // assertions below check only the action and the URL.
        web(page).getDownloadListener().onDownloadStart("http://localhost:8931/files/morning-tune.wav", "", "", "audio/wav", 0);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8931/files/morning-tune.wav", view.getDataString());
    }
}
