/*
 * drives MainActivity under Robolectric through what a user touches: the launch intent, typed
 * addresses ended with Enter, layout buttons found by their text, tab labels, dialog buttons and
 * lifecycle changes. Each test starts with launch(), which fills the controller and activity
 * fields that every helper reads, so no helper works before it. Tabs are found by position in the
 * activity's web view container, the last child taken as the shown one, and loads are checked
 * through each WebView shadow's recorded address and headers, so nothing is fetched. Restarts
 * through the controller check what the activity reads again from shared preferences when it
 * starts.
 */
package com.talvenia.robert.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * set by launch(); pause, stop, restart and configuration changes go through it
     */
    ActivityController<MainActivity> controller;
    /**
     * the activity of the latest launch(); a second launch() in a test replaces it with a new
     * instance
     */
    MainActivity activity;

    //starts MainActivity as the launcher does
    MainActivity launch() {
        // the launcher's intent rather than a bare one, so the activity starts as it would from a
        // home screen
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvenia.robert.browser");
        // setup() runs create, start, post-create, resume and visible, so the first tab and the
        // welcome dialog exist on return
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * tabs are indexed by their order as children of the container, the first tab at 0
     */
    WebView tab(int i) {
        return (WebView) activity.primaryWebViewContainer.getChildAt(i);
    }

    /**
     * relies on the shown tab being the last child; clicking a tab's label brings its tab there,
     * as tabsOpenSwitchAndClose checks
     */
    WebView current() {
        return tab(activity.primaryWebViewContainer.getChildCount() - 1);
    }

    /**
     * what the shadow recorded for the latest loadUrl call on that view
     */
    String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * only the down half of Enter is sent, so the box has to act on ACTION_DOWN
     */
    void enter(EditText box, String text) {
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    //clicks the layout's button with this text, the one whose android:onClick names the handler
    void press(String text) {
        // fails with the wanted text as its message when no button matches or its click ran no
        // listener
        assertTrue(text, press(activity.layoutRoot, text));
    }

    /**
     * depth-first over the view tree; the first Button whose text matches exactly, case included,
     * is clicked and performClick's result returned, true only when a click listener ran
     */
    boolean press(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && press((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }

    //lets the drawer's animation run to its end, as the frames on a screen would
    boolean drawerOpen() {
        // moves simulated time a second past the open or close animation, calls computeScroll so
        // the drawer settles at its end, then drains what that posted before reading the state
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.layoutRoot.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.layoutRoot.isDrawerOpen(Gravity.START);
    }

    LinearLayout label(WebView view) {
        // the tab's label is kept in the WebView's tag under this key, so it must match the key
        // the activity stores it with
        return (LinearLayout) view.getTag(1000000004);
    }

    Switch backgroundSwitch(WebView view) {
        // the background switch lives inside the tab's label, not in the tab itself
        return label(view).findViewById(R.id.checkBox);
    }

    String dialogMessage() {
        // message text of the most recently shown dialog
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    void pressBack() {
        // sends down then up, the whole key press as the system delivers it
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * clicks BUTTON_POSITIVE or BUTTON_NEGATIVE of the latest dialog
     */
    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // runs what the click posted, such as the next tour dialog, before the test reads the
        // latest dialog
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsTheBrowserOnTheHomePage() {
        launch();
        assertTrue(activity.primaryAddressBox.isShown());
        assertEquals(1, activity.primaryWebViewContainer.getChildCount());
        // one tab, loaded with the home page; a DNT header of 1 goes with it
        assertEquals("https://www.duckduckgo.com", loaded(current()));
        assertEquals("1", shadowOf(current()).getLastAdditionalHttpHeaders().get("DNT"));
        // the split-screen view already has its own page loaded, though hidden
        assertEquals("https://duckduckgo.com", loaded(activity.secondaryWebView));
        // no tour has been completed yet, so the welcome dialog shows on launch
        assertEquals(activity.getString(R.string.welcome_popup_content), dialogMessage());
    }

    @Test
    public void addressBarLoadsAddressesBangsAndSearches() {
        launch();
        // a bare two-part name gets both the https scheme and a www prefix
        enter(activity.primaryAddressBox, "awwwards.com");
        assertEquals("https://www.awwwards.com", loaded(current()));
        // a name that already has a subdomain gets only the scheme, no www
        enter(activity.primaryAddressBox, "mail.example.org");
        assertEquals("https://mail.example.org", loaded(current()));
        // text starting with a bang becomes a search query; the space is encoded as %20
        enter(activity.primaryAddressBox, "!w cats");
        assertEquals("https://www.duckduckgo.com/?q=!w%20cats", loaded(current()));
        // with dotbangs on, a leading dot is turned into a bang, so this ends up as the bang query
        // "!w node.js"
        enter(activity.primaryAddressBox, ".w node.js");
        assertEquals("https://www.duckduckgo.com/?q=!w%20node.js", loaded(current()));
        // anything else is searched, the comma encoded as %2C
        enter(activity.primaryAddressBox, "cats, dogs");
        assertEquals("https://www.duckduckgo.com/?q=cats%2C%20dogs", loaded(current()));
        // an empty box loads nothing, so the last address is still the previous search
        enter(activity.primaryAddressBox, "");
        assertEquals("https://www.duckduckgo.com/?q=cats%2C%20dogs", loaded(current()));

        // commit writes synchronously, so the value is stored before the restart reads it
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enable_dotbangs", false).commit();
        // settings are read again only when the activity starts, hence the whole pause-to-resume
        // cycle
        controller.pause().stop().restart().start().resume();
        enter(activity.primaryAddressBox, ".w node.js");
        // with dotbangs off the dot stays literal in the query
        assertEquals("https://www.duckduckgo.com/?q=.w%20node.js", loaded(current()));
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        launch();
        WebView first = current();
        press("tabs");
        assertTrue(drawerOpen());

        // the new tab becomes the last child and loads the home page, its label goes to the top of
        // the label list, and the tab shown before is paused
        press("new tab");
        WebView second = current();
        assertEquals(2, activity.primaryWebViewContainer.getChildCount());
        assertEquals("https://www.duckduckgo.com", loaded(second));
        assertSame(label(second), activity.tabLabelsContainer.getChildAt(0));
        assertTrue(shadowOf(first).wasOnPauseCalled());

        // clicking a label shows its tab, hides and pauses the other one, resumes it and closes
        // the drawer
        label(first).performClick();
        assertSame(first, current());
        assertEquals(View.GONE, second.getVisibility());
        assertTrue(shadowOf(second).wasOnPauseCalled());
        assertTrue(shadowOf(first).wasOnResumeCalled());
        assertFalse(drawerOpen());

        // closing a tab removes both its view and its label
        label(second).findViewById(R.id.tabCloseButtonId).performClick();
        assertEquals(1, activity.primaryWebViewContainer.getChildCount());
        assertEquals(1, activity.tabLabelsContainer.getChildCount());
        // closing the only remaining tab keeps that same tab and its one label
        label(first).findViewById(R.id.tabCloseButtonId).performClick();
        assertSame(first, current());
        assertEquals(1, activity.tabLabelsContainer.getChildCount());
    }

    @Test
    public void finishedPageFillsItsLabelAndTheAddressBar() {
        launch();
        WebView view = current();
        // page start shows the progress bar and the chrome client's progress value is copied into
        // it
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://www.example.com/", null);
        assertEquals(View.VISIBLE, activity.primaryProgressBar.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, activity.primaryProgressBar.getProgress());

        // on finish the bar hides, the label takes the view's title and the address bar shows the
        // address with scheme and www removed, the trailing slash kept
        view.loadUrl("https://www.example.com/");
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://www.example.com/");
        assertEquals(View.GONE, activity.primaryProgressBar.getVisibility());
        assertEquals(view.getTitle(), ((TextView) label(view).findViewById(R.id.tabNameViewId)).getText().toString());
        assertEquals("example.com/", activity.primaryAddressBox.getText().toString());

        // the received icon is put into the label's favicon image as the same bitmap
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shadowOf(view).getWebChromeClient().onReceivedIcon(view, icon);
        ImageView favicon = label(view).findViewById(R.id.tabFaviconViewId);
        assertSame(icon, ((BitmapDrawable) favicon.getDrawable()).getBitmap());
    }

    @Test
    public void tabOptionsShowOnLongPressAndSetBackgroundAndJavascript() {
        launch();
        WebView first = current();
        Switch javascript = label(first).findViewById(R.id.checkBox2);
        // each long press flips the visibility of both switches; a plain click after one hides
        // them again
        label(first).performLongClick();
        assertEquals(View.VISIBLE, javascript.getVisibility());
        assertEquals(View.VISIBLE, backgroundSwitch(first).getVisibility());
        label(first).performLongClick();
        assertEquals(View.GONE, javascript.getVisibility());
        label(first).performLongClick();
        label(first).performClick();
        assertEquals(View.GONE, javascript.getVisibility());

        // unchecking the javascript switch turns javascript off in that tab's own settings
        javascript.setChecked(false);
        assertFalse(first.getSettings().getJavaScriptEnabled());
        // with background on, the first tab is never paused while tabs are added and one is closed
        backgroundSwitch(first).setChecked(true);
        activity.addTab(null);
        WebView second = current();
        activity.addTab(null);
        label(second).findViewById(R.id.tabCloseButtonId).performClick();
        assertFalse(shadowOf(first).wasOnPauseCalled());

        controller.pause().stop().restart().start().resume();
        // the tab's javascript choice survives a restart
        assertFalse(first.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void backKeyAndForwardButtonMoveInTheHistory() {
        launch();
        WebView view = current();
        // with no history the back key neither goes back nor finishes the activity
        pressBack();
        assertFalse(activity.isFinishing());
        assertEquals(0, shadowOf(view).getGoBackInvocations());

        // two entries give the view a page to go back to: one back press calls goBack once, and
        // the forward button calls goForward once
        shadowOf(view).pushEntryToHistory("https://www.example.com/");
        shadowOf(view).pushEntryToHistory("https://www.example.com/next");
        pressBack();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        press("forward");
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
    }

    @Test
    public void findInPageSearchesAndCountsMatches() {
        launch();
        // find in page swaps the address bar for the find bar
        press("find in page");
        assertTrue(activity.findBarContainer.isShown());
        assertFalse(activity.primaryAdressBarContainer.isShown());

        activity.findBox.setText("cat");
        // a key after the text starts the search; a result is then fed by hand to the listener
        // read from the WebView's private field, and for active match 1 of 3 the counter must read
        // "1 / 3"
        activity.findBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        ((WebView.FindListener) ReflectionHelpers.getField(current(), "mFindListener")).onFindResultReceived(1, 3, true);
        assertEquals("1 / 3", activity.findCounter.getText().toString());
        // press asserts that a listener ran, so this only checks that both buttons have handlers
        press("down");
        press("up");

        // closing brings the address bar back and empties the find box
        press("close");
        assertFalse(activity.findBarContainer.isShown());
        assertTrue(activity.primaryAdressBarContainer.isShown());
        assertEquals("", activity.findBox.getText().toString());
    }

    @Test
    public void splitScreenShowsTheSecondTabWithItsOwnBars() {
        launch();
        // split screen shows the second container and resumes its view; its address box, progress
        // bar and finished-page handling work like the primary ones
        press("split screen");
        assertTrue(activity.secondaryTabContainer.isShown());
        assertTrue(shadowOf(activity.secondaryWebView).wasOnResumeCalled());

        enter(activity.secondaryAddressBox, ".w node.js");
        assertEquals("https://www.duckduckgo.com/?q=!w%20node.js", loaded(activity.secondaryWebView));
        shadowOf(activity.secondaryWebView).getWebChromeClient().onProgressChanged(activity.secondaryWebView, 60);
        assertEquals(60, activity.secondaryProgressBar.getProgress());
        shadowOf(activity.secondaryWebView).getWebViewClient().onPageFinished(activity.secondaryWebView, "https://www.example.com/");
        assertEquals("example.com/", activity.secondaryAddressBox.getText().toString());

        // pressing it again hides the container and pauses that view
        press("split screen");
        assertFalse(activity.secondaryTabContainer.isShown());
        assertTrue(shadowOf(activity.secondaryWebView).wasOnPauseCalled());
    }

    @Test
    public void rotationPutsTheTabsSideBySideOrOneAboveTheOther() {
        launch();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // the same activity instance must survive the change, so the rotation is handled without
        // recreating it
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        // landscape puts the two containers side by side with the secondary one second
        assertEquals(LinearLayout.HORIZONTAL, activity.mainContainer.getOrientation());
        assertSame(activity.secondaryTabContainer, activity.mainContainer.getChildAt(1));

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(LinearLayout.VERTICAL, activity.mainContainer.getOrientation());
        // portrait stacks them with the primary one second, that is below the secondary
        assertSame(activity.primaryTabContainer, activity.mainContainer.getChildAt(1));
    }

    @Test
    public void settingsAreAppliedWhenTheBrowserComesBack() {
        launch();
        press("settings");
        // the settings button starts SettingsActivity; it is built from that same intent and must
        // offer every key checked below
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        for (String key : new String[]{"search_engine", "home_page", "enable_javascript", "enable_background",
                "enable_bangs", "enable_dotbangs", "allow_cookies", "allow_third_party_cookies", "do_not_track"}) {
            assertTrue(key, settings.findPreference(key) != null);
        }

        // home page set without scheme or www, DNT off, javascript off, background on
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putString("home_page", "example.com").putBoolean("do_not_track", false)
                .putBoolean("enable_javascript", false).putBoolean("enable_background", true).commit();
        controller.pause().stop().restart().start().resume();
        // after the restart the shown tab has javascript off, and a new tab opens the home page
        // with https and www added and a DNT header of 0
        assertFalse(current().getSettings().getJavaScriptEnabled());
        activity.addTab(null);
        assertEquals("https://www.example.com", loaded(current()));
        assertEquals("0", shadowOf(current()).getLastAdditionalHttpHeaders().get("DNT"));

        // a fresh launch reads the same values, and its first tab starts with background checked
        launch();
        assertEquals("https://www.example.com", loaded(current()));
        assertEquals("0", shadowOf(current()).getLastAdditionalHttpHeaders().get("DNT"));
        assertTrue(backgroundSwitch(current()).isChecked());
    }

    @Test
    public void downloadLinkIsEnqueuedIntoTheDownloadsFolder() {
        launch();
        // the title is the last segment of the address path, the file goes to the Download folder,
        // and a toast says the download started
        shadowOf(current()).getDownloadListener().onDownloadStart(
                "https://www.example.com/files/report.pdf", "agent", "attachment", "application/pdf", 100);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());

        // a blob address is not enqueued, so the count stays 1
        shadowOf(current()).getDownloadListener().onDownloadStart("blob:https://www.example.com/1", "agent", "", "text/csv", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void sslErrorAsksToProceedOverHttpOrGoBack() {
        launch();
        WebView view = current();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://www.example.com/login");
        activity.primaryAddressBox.setText("duckduckgo.com");
        // the SSL error asks through a dialog; yes reloads the failing address over plain http
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
        assertEquals(activity.getString(R.string.not_safe_pupup_content), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.example.com/login", loaded(view));

        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
        // no, on a view without history, loads the home page
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.duckduckgo.com", loaded(view));

        shadowOf(view).pushEntryToHistory("https://www.example.com/");
        shadowOf(view).pushEntryToHistory("https://www.example.com/next");
        // with history, no goes back once instead
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void tourWalksThroughTheScreenAndFinishingSavesIt() {
        launch();
        // accepting the welcome dialog starts the tour; each further positive answer moves one
        // step: the drawer opens, the tab options show, background is checked, then unchecked with
        // split screen shown and the drawer closed, then split screen closes and the tab loads the
        // bang page
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.guide_1_content), dialogMessage());
        assertTrue(drawerOpen());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, backgroundSwitch(current()).getVisibility());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(backgroundSwitch(current()).isChecked());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(backgroundSwitch(current()).isChecked());
        assertTrue(activity.secondaryTabContainer.isShown());
        assertFalse(drawerOpen());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.guide_5_content), dialogMessage());
        assertFalse(activity.secondaryTabContainer.isShown());
        assertEquals("https://duckduckgo.com/bang", loaded(current()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // finishing stores tour version 4, so the next launch shows no dialog; the reset clears
        // the old dialog so only the new launch's would count
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("tour_version_completed", 0));

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tourNotNowSavesNothingSoItReturns() {
        launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        // "not now" stores nothing, so the next launch shows the welcome dialog again
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("tour_version_completed"));

        ShadowDialog.reset();
        launch();
        assertEquals(activity.getString(R.string.welcome_popup_content), dialogMessage());
    }

    @Test
    public void leavingPausesOnlyForegroundTabsAndComingBackResumesTheShownOne() {
        launch();
        WebView background = current();
        // a tab with background on keeps running while the activity is away; only the shown tab is
        // paused, and it is resumed on return
        backgroundSwitch(background).setChecked(true);
        activity.addTab(null);
        WebView shown = current();

        controller.pause().stop();
        assertTrue(shadowOf(shown).wasOnPauseCalled());
        assertFalse(shadowOf(background).wasOnPauseCalled());
        controller.restart().start().resume();
        assertTrue(shadowOf(shown).wasOnResumeCalled());
    }
}
