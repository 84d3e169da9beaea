/*
 * A single-activity web browser. A drawer lists tab labels, a FrameLayout stacks one WebView per
 * tab, and an optional second WebView gives a split screen. The last child of the FrameLayout is
 * always the current tab: back, forward, find and the primary address bar act on it, and selecting
 * a tab moves its WebView to the end. Each WebView and its label point at each other, and at the
 * label's close button and switches, through numeric view tags. Those tags also hold per-tab
 * "1"/"0" flags for background running and JavaScript. onCreate reads the settings the first tab
 * needs, builds both tabs and may start the tour, and onStart re-reads every setting whenever the
 * activity comes back to the front.
 */
package com.talvenia.robert.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The setting fields start with the same defaults that onCreate and onStart pass to getString,
 * getBoolean and getInt, so a missing preference and an untouched field give the same behaviour.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Prefix that the encoded search text is appended to for plain searches; onStart overwrites it
     * from the "search_engine" preference.
     */
    String search_engine_url = "https://www.duckduckgo.com/?q=";
    String home_page_url = "duckduckgo.com";
    /**
     * Starting state of each new tab's background switch and tag; a tab tagged "0" is paused when
     * another tab takes over and when the activity stops.
     */
    boolean enable_background = false;
    /**
     * Starting JavaScript state of each new primary tab; when onStart sees this value change, it
     * flips every tab's JavaScript switch to match.
     */
    boolean enable_javascript = true;
    /**
     * When true, address-bar text starting with "!" goes to DuckDuckGo as a bang query instead of
     * to search_engine_url.
     */
    boolean enable_bangs = true;
    /**
     * A leading "." counts as a bang only when enable_bangs is also true.
     */
    boolean enable_dotbangs = true;
    /**
     * Applied to the global CookieManager in onStart.
     */
    boolean allow_cookies = true;
    /**
     * Applied per WebView, and only on API 21 and above, where setAcceptThirdPartyCookies exists.
     */
    boolean allow_third_party_cookies = true;
    /**
     * Sent as the DNT header value, "1" when true and "0" when false.
     */
    boolean do_not_track = true;

    /**
     * Highest tour version the user has finished. onCreate starts the tour while this is below 4,
     * and only the tour's final "finish" button stores 4.
     */
    int tour_version_completed = 0;

    /**
     * Headers passed to every loadUrl call in this class; the only entry is DNT, refreshed in
     * onCreate and onStart.
     */
    HashMap<String,String> extraHeaders = new HashMap<>();


    //downloadManager lets us download files from the web
    DownloadManager downloadManager;
    //keyboard manager lets us open and close key board when we want to
    InputMethodManager keyboardManager;

    //objects to read and edit the preferences
    SharedPreferences preferences;
    /**
     * Used only by the tour, to store its completion.
     */
    SharedPreferences.Editor editor;


    //the layout the draws the tab bar from the left
    DrawerLayout layoutRoot;
    //the container for all the elements, turns from horizontal to vertical based on screen orientation
    LinearLayout mainContainer;
    // the container for the second tab
    LinearLayout secondaryTabContainer;
    //the second tab of the split screen
    WebView secondaryWebView;
    //progress bar for the second tab
    ProgressBar secondaryProgressBar;
    //address bar for the second tab
    EditText secondaryAddressBox;
    //the container for the primary tab
    LinearLayout primaryTabContainer;
    //this container contains all the webviews
    FrameLayout primaryWebViewContainer;
    //progress bar for the primary tab
    ProgressBar primaryProgressBar;
    //the container for the primary address bar
    LinearLayout primaryAdressBarContainer;
    //address bar of the primary tab
    EditText primaryAddressBox;
    //the container for the find in page bar
    LinearLayout findBarContainer;
    //text view for the number of matches found
    TextView findCounter;
    //box to write the search term
    EditText findBox;
    //this container contains all the tab headers
    LinearLayout drawerContainer;
    //this container contains al the labels for all the tabs
    LinearLayout tabLabelsContainer;


    //when activity is started
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //set the default preferences values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //initialize the download manager
        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        //initialize the keyboard manager
        keyboardManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        //Initialize the preferences objects
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is kept for the activity's lifetime, and the tour's finish button writes
        // through it.
        editor = preferences.edit();

        //the first tab and the split screen tab are built below, before onStart, so they read these here
        home_page_url = preferences.getString("home_page", "duckduckgo.com");
        // Only the values that addTab and configuteSecondaryTab read are loaded here.
        // search_engine_url and the bang flags are read only when Enter is pressed, after onStart
        // has loaded them. onStart also re-applies the third-party cookie flag to every primary
        // tab.
        enable_javascript = preferences.getBoolean("enable_javascript", true);
        enable_background = preferences.getBoolean("enable_background", false);
        // DNT is put before the first tab loads, so even the first request carries the header.
        extraHeaders.put("DNT", preferences.getBoolean("do_not_track", true) ? "1" : "0");

        //connect the java objects to the layout
        layoutRoot = findViewById(R.id.layoutRoot);
        mainContainer = findViewById(R.id.mainContainer);
        secondaryTabContainer = findViewById(R.id.secondaryTabContainer);
        secondaryWebView = findViewById(R.id.secondaryWebView);
        secondaryProgressBar = findViewById(R.id.secondaryProgresBar);
        secondaryAddressBox = findViewById(R.id.secondaryAddressBox);
        primaryTabContainer = findViewById(R.id.primaryTabContainer);
        primaryWebViewContainer = findViewById(R.id.primaryWebViewContainer);
        primaryProgressBar = findViewById(R.id.primaryProgressBar);
        primaryAdressBarContainer = findViewById(R.id.primaryAdressBarContainer);
        primaryAddressBox = findViewById(R.id.primaryAddressBox);
        findBarContainer = findViewById(R.id.findBarContainer);
        findCounter = findViewById(R.id.findCounter);
        findBox = findViewById(R.id.findBox);
        drawerContainer = findViewById(R.id.drawerContainer);
        tabLabelsContainer = findViewById(R.id.tabLabelsContainer);

        //add listeners and add webviews to primary webview container
        configurePrimaryTab();

        //add listeners to the secondary webview
        configuteSecondaryTab();

        // The tour runs after both tabs exist, because its steps toggle and click the label at
        // index 0 of tabLabelsContainer and load a page into child 0 of primaryWebViewContainer.
        tour_version_completed = preferences.getInt("tour_version_completed", 0);
        if (tour_version_completed < 4){startGuide();}
    }


    //on Start is called right before the activity goes in front of the user
    @Override
    protected void onStart() {
        super.onStart();
        // A snapshot taken before the settings are re-read, so the loop below can tell whether the
        // JavaScript setting changed. For example, true before and false after turns every tab's
        // switch off.
        boolean javascript_was_enabled = enable_javascript;

        //pull values from user preferences
        search_engine_url = preferences.getString("search_engine", "https://www.duckduckgo.com/?q=");
        home_page_url = preferences.getString("home_page", "duckduckgo.com");
        enable_javascript = preferences.getBoolean("enable_javascript", true);
        enable_background = preferences.getBoolean("enable_background", false);
        enable_bangs = preferences.getBoolean("enable_bangs", true);
        enable_dotbangs = preferences.getBoolean("enable_dotbangs", true);
        allow_cookies = preferences.getBoolean("allow_cookies", true);
        allow_third_party_cookies = preferences.getBoolean("allow_third_party_cookies", true);
        do_not_track = preferences.getBoolean("do_not_track", true);
        tour_version_completed = preferences.getInt("tour_version_completed", 0);

        // put replaces the old DNT entry, so the map never holds two values for it.
        extraHeaders.put("DNT", do_not_track ? "1" : "0");

        //cookies(atm allowed or not)
        CookieManager.getInstance().setAcceptCookie(allow_cookies);

        //refresh all the webviews
        for (int i=0; i < primaryWebViewContainer.getChildCount(); i++) {
            // Tag 1000000004 on a WebView is its label, and the label's own tag 1000000004 is its
            // JavaScript switch.
            WebView currentWebView = (WebView)primaryWebViewContainer.getChildAt(i);
            // a changed javascript setting flips each tab's switch, whose listener sets the tab;
            // otherwise every tab keeps the choice made with its own switch
            if (enable_javascript != javascript_was_enabled){
                ((Switch)((LinearLayout)currentWebView.getTag(1000000004)).getTag(1000000004)).setChecked(enable_javascript);
            }
            // The per-WebView call exists only from API 21, so older releases skip it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                CookieManager.getInstance().setAcceptThirdPartyCookies(currentWebView, allow_third_party_cookies);
            }
        }
    }


    //on back pressed is called when the user presses the back button on the android device
    @Override
    public void onBackPressed() {
        // The current tab is the last child of primaryWebViewContainer. super.onBackPressed is
        // never called, so when that tab has no history the press does nothing and back does not
        // leave the activity.
        if (((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).canGoBack()){
            ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).goBack();
        }
    }


    //onStop is called when the app is closed
    @Override
    protected void onStop() {
        super.onStop();

        //pause all webView if they need to be
        for (int i=0; i<primaryWebViewContainer.getChildCount(); i++){
            // Tabs tagged "1" keep running while the activity is stopped. Every tab gets its
            // "1"/"0" string in addTab, so equals always has a value to compare.
            if (primaryWebViewContainer.getChildAt(i).getTag(1000000002).equals("0")){
                ((WebView) primaryWebViewContainer.getChildAt(i)).onPause();
            }
        }
    }


    //on resume is called when the app is opened again
    @Override
    protected void onResume() {
        // Only the last child is resumed here. Other tabs paused earlier resume when the user
        // selects them in the drawer, and tabs tagged "1" were never paused by onStop.
        super.onResume();
        // resume the visible webview
        ((WebView)primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).onResume();
    }


    //called when the screen orientation changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // bringToFront moves a view to the end of its parent's child list, and a LinearLayout lays
        // children out in list order. So in landscape the secondary tab is placed after the
        // primary tab (to its right), and in portrait the primary tab is placed after the
        // secondary tab (below it).
        super.onConfigurationChanged(newConfig);

        // if phone is in landscape mode
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //set to horizontal
            mainContainer.setOrientation(LinearLayout.HORIZONTAL);
            //bring the secondary tab container in front of the user
            secondaryTabContainer.bringToFront();
        }
        // if phone is in portrait mode
        else {
            //set vertical layout
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            //bring the primary tab container to front
            primaryTabContainer.bringToFront();
        }
    }


    //called every time a new tab is added
    public void addTab(View v){

                // The View parameter is not read; configurePrimaryTab passes null. Tabs tagged "0"
                // are paused before the new tab takes over, while tabs tagged "1" keep running.
                // The old WebViews are not hidden, but the new one is added last and the
                // FrameLayout draws it on top.
                for (int i=0; i<primaryWebViewContainer.getChildCount(); i++){
                    if (primaryWebViewContainer.getChildAt(i).getTag(1000000002).equals("0")){
                        ((WebView) primaryWebViewContainer.getChildAt(i)).onPause();
                    }
                }

                WebView newWebview = new WebView(MainActivity.this);

                // The WebView setting is applied directly. The JavaScript switch and tag set
                // further down only mirror it, and their listener is attached later, so it does
                // not fire during setup.
                newWebview.getSettings().setJavaScriptEnabled(enable_javascript);
                // Pinch zoom stays on while the on-screen zoom buttons are hidden.
                newWebview.getSettings().setBuiltInZoomControls(true);
                newWebview.getSettings().setDisplayZoomControls(false);
                newWebview.setFocusable(true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    CookieManager.getInstance().setAcceptThirdPartyCookies(newWebview, allow_third_party_cookies);
                }

                // Adding at the end makes the new WebView the last child, which every last-child
                // lookup treats as the current tab.
                primaryWebViewContainer.addView(newWebview);
                newWebview.loadUrl("https://www."+home_page_url, extraHeaders);


                // Inflated against tabLabelsContainer for its layout params but not attached, then
                // inserted at index 0, so the newest label sits at the top of the drawer.
                LinearLayout tab_label_view = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_bar, tabLabelsContainer, false);
                tabLabelsContainer.addView(tab_label_view, 0);

                ImageButton tab_close_button = tab_label_view.findViewById(R.id.tabCloseButtonId);
                ImageView tab_favicon_view = tab_label_view.findViewById(R.id.tabFaviconViewId);
                TextView tab_name_view = tab_label_view.findViewById(R.id.tabNameViewId);
                Switch background_check = tab_label_view.findViewById(R.id.checkBox);
                Switch java_check = tab_label_view.findViewById(R.id.checkBox2);


                //link the webview, its label and the label's controls to each other through tags;
                //on the webview 1000000002 holds "1" if it may run in background, 1000000003 "1" if javascript is on
                newWebview.setTag(1000000000, tab_name_view);
                newWebview.setTag(1000000001, tab_favicon_view);

                // Both flags start from the current defaults. Because setChecked runs before the
                // switch listeners are attached, only the tags set here record the state.
                if (enable_javascript){
                    newWebview.setTag(1000000003, "1");
                    java_check.setChecked(true);
                } else {
                    newWebview.setTag(1000000003, "0");
                    java_check.setChecked(false);
                }

                if (enable_background){
                    newWebview.setTag(1000000002, "1");
                    background_check.setChecked(true);
                } else {
                    newWebview.setTag(1000000002, "0");
                    background_check.setChecked(false);
                }
                // Tag 1000000004 leads from a WebView to its label; onStart and the close button
                // use it to reach the label's switch and background colour.
                newWebview.setTag(1000000004, tab_label_view);

                // Label tags: 1000000000 is its WebView, 1000000001 its close button, 1000000003
                // the background switch and 1000000004 the JavaScript switch; 1000000002 is not
                // used on labels.
                tab_label_view.setTag(1000000000, newWebview);
                tab_label_view.setTag(1000000001, tab_close_button);
                tab_label_view.setTag(1000000003, background_check);
                tab_label_view.setTag(1000000004, java_check);

                // The close button and both switches store their WebView under 1000000000, so each
                // listener finds the tab from the View it is given.
                tab_close_button.setTag(1000000000, newWebview);
                tab_close_button.setTag(1000000001, tab_label_view);

                background_check.setTag(1000000000, newWebview);
                java_check.setTag(1000000000, newWebview);

                // Every label is reset to white and only the new one is shaded 0xffeaeaea, which
                // marks it as the current tab.
                for (int i = 0; i< tabLabelsContainer.getChildCount(); i++){
                    tabLabelsContainer.getChildAt(i).setBackgroundColor(0xffffffff);
                }
                tab_label_view.setBackgroundColor(0xffeaeaea);


                newWebview.setWebViewClient(new WebViewClient(){

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // One progress bar serves all primary tabs, so any tab that starts loading
                        // shows it, including one in the background.
                        primaryProgressBar.setVisibility(View.VISIBLE);
                        primaryProgressBar.setProgress(0);
                    }

                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        super.onPageFinished(view, url);
                        ((TextView)view.getTag(1000000000)).setText(view.getTitle());

                        if (!primaryAddressBox.hasFocus()){
                            primaryAddressBox.setText(headlessUrl(url));
                        }

                        // Filling the bar and hiding it leaves it ready for the next
                        // onPageStarted, which shows it again from 0.
                        primaryProgressBar.setProgress(100);
                        primaryProgressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                        // The super call is made before the dialog is built; the base
                        // WebViewClient cancels the SSL request, so neither dialog button resumes
                        // it, and both buttons start a new load instead: proceed loads the page
                        // that failed over http.
                        super.onReceivedSslError(view, handler, error);

                        AlertDialog.Builder alertDialog7 = new AlertDialog.Builder(MainActivity.this);
                        alertDialog7.setTitle(R.string.not_safe_pupup_title);
                        alertDialog7.setMessage(R.string.not_safe_pupup_content);
                        alertDialog7.setPositiveButton("proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                view.loadUrl(error.getUrl().replaceFirst("^https:", "http:"), extraHeaders);
                            }
                        });
                        alertDialog7.setNegativeButton("go back", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Back returns to this tab's previous page; a tab with no history
                                // loads the home page instead.
                                if (view.canGoBack()){view.goBack();}
                                else {
                                    view.loadUrl("https://www."+home_page_url, extraHeaders);
                                }
                            }
                        });
                        alertDialog7.show();
                    }
                });

                newWebview.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        // The favicon goes into this tab's label through tag 1000000001.
                        super.onReceivedIcon(view, icon);
                        ((ImageView)view.getTag(1000000001)).setImageBitmap(icon);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // Progress values from 0 to 100 from any primary tab drive the one shared
                        // bar.
                        primaryProgressBar.setProgress(newProgress);
                    }
                });


                newWebview.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // the download manager takes only http and https links, not blob: or data:
                        if (!URLUtil.isNetworkUrl(url)){return;}
                        downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
                                .setTitle(url.substring(url.lastIndexOf("/") + 1))
                                .setDescription(contentDisposition)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)));
                        Toast.makeText(getApplicationContext(), "Downloading", Toast.LENGTH_SHORT).show();
                    }
                });


                tab_label_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hidden switches mean a plain click selects the tab; visible switches
                        // mean the click only hides them again. On selection, every label is reset
                        // to white and every WebView hidden, and those tagged "0" are paused. The
                        // loop indexes both containers with the same i, which works because addTab
                        // and the close button always add and remove a WebView and its label
                        // together.
                        if (((Switch) v.getTag(1000000003)).getVisibility() == View.GONE){
                            for (int i=0; i<primaryWebViewContainer.getChildCount(); i++){
                                tabLabelsContainer.getChildAt(i).setBackgroundColor(0xffffffff);
                                primaryWebViewContainer.getChildAt(i).setVisibility(View.GONE);
                                if (primaryWebViewContainer.getChildAt(i).getTag(1000000002).equals("0")){
                                    ((WebView) primaryWebViewContainer.getChildAt(i)).onPause();
                                }
                            }
                            v.setBackgroundColor(0xffeaeaea);
                            WebView current_webview = ((WebView) v.getTag(1000000000));
                            // bringToFront moves this WebView to the end of the container's
                            // children, so it becomes the last child that back, forward, find and
                            // the address bar act on.
                            current_webview.bringToFront();
                            current_webview.setVisibility(View.VISIBLE);
                            current_webview.onResume();
                            current_webview.requestFocus();
                            primaryAddressBox.setText(headlessUrl(current_webview.getUrl()));
                            layoutRoot.closeDrawer(Gravity.START);
                        } else {
                            ((Switch) v.getTag(1000000003)).setVisibility(View.GONE);
                            ((Switch) v.getTag(1000000004)).setVisibility(View.GONE);
                        }
                    }
                });


                tab_label_view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The two switches are always shown and hidden together, so checking the
                        // background switch alone tells the state of both.
                        if (((Switch) v.getTag(1000000003)).getVisibility() == View.GONE){
                            ((Switch) v.getTag(1000000003)).setVisibility(View.VISIBLE);
                            ((Switch) v.getTag(1000000004)).setVisibility(View.VISIBLE);
                        } else {
                            ((Switch) v.getTag(1000000003)).setVisibility(View.GONE);
                            ((Switch) v.getTag(1000000004)).setVisibility(View.GONE);
                        }
                        // Returning true consumes the long press, so no plain click is delivered
                        // when the finger lifts.
                        return true;
                    }
                });


                // The switch stores "1" or "0" on its WebView. onStop, addTab, tab selection and
                // tab closing all read this tag to decide whether to pause the tab.
                background_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            ((WebView)buttonView.getTag(1000000000)).setTag(1000000002, "1");
                        } else {
                            ((WebView)buttonView.getTag(1000000000)).setTag(1000000002, "0");
                        }
                    }
                });


                // The tag and the WebView setting change together. onStart drives this listener
                // through setChecked when the global JavaScript setting changes.
                java_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            ((WebView)buttonView.getTag(1000000000)).setTag(1000000003, "1");
                            ((WebView)buttonView.getTag(1000000000)).getSettings().setJavaScriptEnabled(true);
                        } else {
                            ((WebView)buttonView.getTag(1000000000)).setTag(1000000003, "0");
                            ((WebView)buttonView.getTag(1000000000)).getSettings().setJavaScriptEnabled(false);
                        }
                    }
                });


                // The last remaining tab can't be closed: with one WebView left, the click does
                // nothing.
                tab_close_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (primaryWebViewContainer.getChildCount()>1){
                            // Removing both the WebView and its label keeps the two containers'
                            // child counts equal, which the label click loop relies on.
                            primaryWebViewContainer.removeView((WebView)v.getTag(1000000000));
                            tabLabelsContainer.removeView((LinearLayout)v.getTag(1000000001));

                            // The remaining webviews are hidden and those not allowed in background
                            // paused, then only the last is resumed and shown as the current tab.
                            for (int i=0; i<primaryWebViewContainer.getChildCount(); i++){
                                primaryWebViewContainer.getChildAt(i).setVisibility(View.GONE);
                                if (primaryWebViewContainer.getChildAt(i).getTag(1000000002).equals("0")){
                                    ((WebView)primaryWebViewContainer.getChildAt(i)).onPause();
                                }
                            }

                            // For example, with tabs A, B and C in child order and C current,
                            // closing C leaves B as the last child, so B is shown, resumed and its
                            // label shaded. Closing A instead leaves C current.
                            primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1).setVisibility(View.VISIBLE);
                            ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).onResume();
                            ((LinearLayout)primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1).getTag(1000000004)).setBackgroundColor(0xffeaeaea);
                        }
                    }
                });
    }


    //takes a string url and returns the url without all the prefix
    public String headlessUrl(String url){
        url = url.replaceFirst("^https://","");
        url = url.replaceFirst("^http://","");
        url = url.replaceFirst("^www\\.","");
        return url;
    }


    //configure everything related to first tab
    public void configurePrimaryTab(){
            //when the user presses enter in the address bar
            primaryAddressBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (primaryAddressBox.length() != 0)) {
                        // Text counts as an address when it has a dot, no space or comma, and does
                        // not start with "." (e.g. "example.com/a"). A leading "!" or "." is a
                        // bang, subject to the flags, and anything else goes to the search engine.
                        String url = String.valueOf(primaryAddressBox.getText());
                        // Perform action on key press
                        if (url.contains(".") && !url.contains(" ") && !url.contains(",") && url.charAt(0) != '.'){
                            // www is added to a bare domain only, not to a subdomain, an ip address or localhost
                            url = url.replaceFirst("^https?://", "");
                            url = (url.split("[/?#]")[0].split("\\.").length == 2 ? "https://www." : "https://")+url;
                        }
                        else if (enable_bangs && url.charAt(0) == '!'){
                            // Bangs always go to DuckDuckGo, whatever search engine is set.
                            // Uri.encode keeps "!" and turns spaces into %20, so "!w cats" is sent
                            // as q=!w%20cats.
                            url = "https://www.duckduckgo.com/?q="+Uri.encode(url);
                        }
                        else if (enable_bangs && enable_dotbangs && url.charAt(0) == '.'){
                            // only the leading dot stands for the bang; ".w node.js" becomes "!w node.js"
                            url = "!"+url.substring(1);
                            url = "https://www.duckduckgo.com/?q="+Uri.encode(url);
                        }
                        else {
                            // Anything else is url encoded and appended to the search engine prefix.
                            url = search_engine_url+Uri.encode(url);
                        }
                        ((WebView)primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).loadUrl(url, extraHeaders);
                        // Hiding the keyboard and dropping focus lets onPageFinished write the
                        // loaded address back into the box, since it skips the box while the box
                        // has focus.
                        keyboardManager.hideSoftInputFromWindow(primaryAddressBox.getWindowToken(), 0);
                        primaryAddressBox.clearFocus();
                        // Returning true for a handled Enter keeps the key from reaching the
                        // EditText; every other key returns false and types as usual.
                        handled = true;
                    }
                    return handled;
                }
            });

        // The first tab is created here, after the address listener and before the find listener.
        // From then on the container always has at least one child, which every last-child lookup
        // needs.
        addTab(null);

        //when a key is pressed in the find box search the current page
        findBox.setOnKeyListener(new View.OnKeyListener() {
            // Runs on every key event in the find box, presses and releases alike, and searches
            // the current tab for the box's whole text each time. The find listener is set again
            // on each event, so results come from whichever tab is current.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                 ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).findAllAsync(String.valueOf(findBox.getText()));
                 ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).setFindListener(new WebView.FindListener() {
                     @Override
                     public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                         // Shows the active match ordinal and the total match count, both as
                         // reported by WebView.
                         findCounter.setText(String.valueOf(activeMatchOrdinal)+" / "+String.valueOf(numberOfMatches));
                     }
                 });
                // Returning false lets the EditText handle the key, so typing still edits the
                // search text.
                return false;
            }
        });
    }


    //configure everything related to second tab
    public void configuteSecondaryTab(){
            //when the user presses enter in the address bar
            secondaryAddressBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (secondaryAddressBox.length() != 0)) {
                        // Parsed by the same rules as the primary address bar; the result loads
                        // into the single secondary WebView.
                        String url = String.valueOf(secondaryAddressBox.getText());
                        // Perform action on key press
                        if (url.contains(".") && !url.contains(" ") && !url.contains(",") && url.charAt(0) != '.'){
                            url = url.replaceFirst("^https?://", "");
                            url = (url.split("[/?#]")[0].split("\\.").length == 2 ? "https://www." : "https://")+url;
                        }
                        else if (enable_bangs && url.charAt(0) == '!'){
                            url = "https://www.duckduckgo.com/?q="+Uri.encode(url);
                        }
                        else if (enable_bangs && enable_dotbangs && url.charAt(0) == '.'){
                            url = "!"+url.substring(1);
                            url = "https://www.duckduckgo.com/?q="+Uri.encode(url);
                        }
                        else {
                            url = search_engine_url+Uri.encode(url);
                        }
                        secondaryWebView.loadUrl(url, extraHeaders);
                        // The keyboard is hidden through the primary box's window token, which
                        // works because both boxes are in the activity's one window.
                        keyboardManager.hideSoftInputFromWindow(primaryAddressBox.getWindowToken(), 0);
                        secondaryAddressBox.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });

        // JavaScript is always on in the split-screen tab; it has no switch, and onStart does not
        // change it.
        secondaryWebView.getSettings().setJavaScriptEnabled(true);
        secondaryWebView.getSettings().setBuiltInZoomControls(true);
        secondaryWebView.getSettings().setDisplayZoomControls(false);

        secondaryWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The secondary tab has its own progress bar and address box, so its callbacks
                // touch only those.
                secondaryProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setProgress(0);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                secondaryProgressBar.setProgress(100);
                secondaryProgressBar.setVisibility(View.GONE);
                if (!secondaryAddressBox.hasFocus()){
                    secondaryAddressBox.setText(headlessUrl(url));
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Works like the primary tabs' handler: the base call cancels the request,
                // "proceed" loads the failed address over http, and "go back" steps back or loads
                // the home page.
                super.onReceivedSslError(view, handler, error);

                AlertDialog.Builder alertDialog7 = new AlertDialog.Builder(MainActivity.this);
                alertDialog7.setTitle(R.string.not_safe_pupup_title);
                alertDialog7.setMessage(R.string.not_safe_pupup_content);
                alertDialog7.setPositiveButton("proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.loadUrl(error.getUrl().replaceFirst("^https:", "http:"), extraHeaders);
                    }
                });
                alertDialog7.setNegativeButton("go back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (view.canGoBack()){view.goBack();}
                        else {
                            view.loadUrl("https://www."+home_page_url, extraHeaders);
                        }
                    }
                });
                alertDialog7.show();
            }
        });

        secondaryWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                secondaryProgressBar.setProgress(newProgress);
            }
        });

        secondaryWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (!URLUtil.isNetworkUrl(url)){return;}
                // Download handling is the same as in the primary tabs: only http and https links
                // are queued.
                downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
                        .setTitle(url.substring(url.lastIndexOf("/") + 1))
                        .setDescription(contentDisposition)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)));
                Toast.makeText(getApplicationContext(), "Downloading", Toast.LENGTH_SHORT).show();
            }
        });

        secondaryWebView.loadUrl("https://"+headlessUrl(home_page_url), extraHeaders);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(secondaryWebView, allow_third_party_cookies);
        }
    }


    //app tour
    public void startGuide(){
        // The tour is six chained dialogs. Each "next" builds and shows the following dialog, then
        // acts out the feature it describes on the live screen. "not now" on any step just closes
        // the dialog and stores nothing, so onCreate starts the tour again next time.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.welcome_popup_title);
        alertDialog.setMessage(R.string.welcome_popup_content);
        alertDialog.setPositiveButton("next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MainActivity.this);
                alertDialog2.setTitle(R.string.guide_1_title);
                alertDialog2.setMessage(R.string.guide_1_content);
                alertDialog2.setPositiveButton("next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(MainActivity.this);
                        alertDialog3.setTitle(R.string.guide_2_title);
                        alertDialog3.setMessage(R.string.guide_2_content);
                        alertDialog3.setPositiveButton("next", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog.Builder alertDialog4 = new AlertDialog.Builder(MainActivity.this);
                                alertDialog4.setTitle(R.string.guide_3_title);
                                alertDialog4.setMessage(R.string.guide_3_content);
                                alertDialog4.setPositiveButton("next", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog.Builder alertDialog5 = new AlertDialog.Builder(MainActivity.this);
                                        alertDialog5.setTitle(R.string.guide_4_title);
                                        alertDialog5.setMessage(R.string.guide_4_content);
                                        alertDialog5.setPositiveButton("next", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AlertDialog.Builder alertDialog6 = new AlertDialog.Builder(MainActivity.this);
                                                alertDialog6.setTitle(R.string.guide_5_title);
                                                alertDialog6.setMessage(R.string.guide_5_content);
                                                alertDialog6.setPositiveButton("finish", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Only this button records completion. The field and
                                                        // the stored "tour_version_completed" both become 4,
                                                        // which stops onCreate from starting the tour again.
                                                        tour_version_completed = 4;
                                                        editor.putInt("tour_version_completed", 4);
                                                        editor.apply();
                                                    }
                                                });
                                                alertDialog6.setNegativeButton("not now", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                // The split screen is then hidden and paused again,
                                                // and child 0 loads DuckDuckGo's bang page. Label
                                                // index 0 is the newest label and child 0 the oldest
                                                // WebView; with the single tab that onCreate
                                                // creates, both are the same tab.
                                                alertDialog6.show();
                                                secondaryTabContainer.setVisibility(View.GONE);
                                                secondaryWebView.onPause();
                                                ((WebView)primaryWebViewContainer.getChildAt(0)).loadUrl("https://duckduckgo.com/bang", extraHeaders);
                                            }
                                        });
                                        alertDialog5.setNegativeButton("not now", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        // After this dialog shows, the background switch is turned
                                        // off again, which tags the tab "0". performClick on the
                                        // label, whose switches are still visible, takes the
                                        // hide-switches branch instead of switching tabs. The
                                        // split screen is then shown and resumed.
                                        alertDialog5.show();
                                        ((Switch)tabLabelsContainer.getChildAt(0).getTag(1000000003)).setChecked(false);
                                        tabLabelsContainer.getChildAt(0).performClick();
                                        layoutRoot.closeDrawer(Gravity.START);
                                        secondaryTabContainer.setVisibility(View.VISIBLE);
                                        secondaryWebView.onResume();
                                    }
                                });
                                alertDialog4.setNegativeButton("not now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                // Once this dialog shows, the first label's background switch is
                                // checked, and its listener tags that tab "1" so it keeps running
                                // when left.
                                alertDialog4.show();
                                ((Switch)tabLabelsContainer.getChildAt(0).getTag(1000000003)).setChecked(true);
                            }
                        });
                        alertDialog3.setNegativeButton("not now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog3.show();
                        // performLongClick on the first label shows its two switches while the
                        // dialog describes them.
                        tabLabelsContainer.getChildAt(0).performLongClick();
                    }
                });
                alertDialog2.setNegativeButton("not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog2.show();
                // The tab drawer opens behind the first guide dialog, so the dialog describes what
                // is on screen.
                layoutRoot.openDrawer(Gravity.START);
            }
        });
        alertDialog.setNegativeButton("not now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }


    //when the menu button is pressed open the drawer
    public void openDrawer(View v){
        layoutRoot.openDrawer(Gravity.START);
    }


    //when the forward button is pressed->clikces on the cicrle with an arrow inside
    public void goForward(View v){
        // Like back, this acts on the last child and does nothing when there is no forward
        // history.
        if (((WebView)primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).canGoForward()){
            ((WebView)primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).goForward();
        }
    }


    //when the binoculars button is pressed
    public void openFind(View v){
        // Toggles between the address bar and the find bar, which take turns in the same place;
        // the drawer closes either way.
        if (findBarContainer.getVisibility() == View.GONE){
            primaryAdressBarContainer.setVisibility(View.GONE);
            findBarContainer.setVisibility(View.VISIBLE);
            layoutRoot.closeDrawer(Gravity.START);
        }
        else if (findBarContainer.getVisibility() == View.VISIBLE){
            primaryAdressBarContainer.setVisibility(View.VISIBLE);
            findBarContainer.setVisibility(View.GONE);
            layoutRoot.closeDrawer(Gravity.START);
        }
    }


    //when the down arrow is pressed on the find in page bar
    public void findNext(View v){
        ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).findNext(true);
        // The address box's window token works here because the find box is in the same window.
        keyboardManager.hideSoftInputFromWindow(primaryAddressBox.getWindowToken(), 0);
    }


    //when the up arrow in the find in page bar is pressed
    public void findPrevious(View v){
        ((WebView) primaryWebViewContainer.getChildAt(primaryWebViewContainer.getChildCount()-1)).findNext(false);
        keyboardManager.hideSoftInputFromWindow(primaryAddressBox.getWindowToken(), 0);
    }


    //when the cross is pressed in the find in page bar
    public void closeFind(View v){
        // The address bar returns in place of the find bar, and the cleared text means the next
        // find starts from an empty box.
        findBarContainer.setVisibility(View.GONE);
        primaryAdressBarContainer.setVisibility(View.VISIBLE);
        findBox.setText("");
    }


    // when the split screen is pressed opens or closes the second tab
    public void openSplitScreen(View v){
        // Showing the split screen resumes its WebView and opens the drawer; hiding it pauses the
        // WebView and closes the drawer, so a hidden split tab stops running.
        if (secondaryTabContainer.getVisibility() == View.GONE){
            secondaryTabContainer.setVisibility(View.VISIBLE);
            secondaryWebView.onResume();
            layoutRoot.openDrawer(Gravity.START);

        }
        else {
            secondaryTabContainer.setVisibility(View.GONE);
            secondaryWebView.onPause();
            layoutRoot.closeDrawer(Gravity.START);
        }
    }


    //opens the settings and closes the drawer that displays the tabs
    public void openSettings(View v){
        // Changes made in settings reach this activity through onStart, which re-reads every
        // preference when the user comes back.
        startActivity(new Intent(MainActivity.this,SettingsActivity.class));
        layoutRoot.closeDrawer(Gravity.START);
    }


}
