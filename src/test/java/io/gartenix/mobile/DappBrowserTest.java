/*
 * Exercises DappBrowserPlugin from two sides. One side is the calls the wallet page makes through
 * Host: open, getState, hide, show, selectTab, closeTab, close and toast. The other is the native
 * controls, address bar, tab strip and WebView clients that the user and pages reach. Every test
 * first adds "state" and "launcher" listeners so emitted events can be counted. Together they fix
 * the six-tab limit, the https-only navigation rules, when visibility changes emit state, and how
 * pause, resume and destroy reach each tab. Tab ids start at 1 in opening order, which the lookups
 * rely on.
 */
package io.gartenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowSystemWebView;
import stubs.ShadowWebViewCompat;

/** The browser's calls from the wallet page, its controls and its WebView policy. */
@RunWith(RobolectricTestRunner.class)
public class DappBrowserTest {
    /**
     * Rebuilt in start() before each test, so tabs, events and toasts never carry over.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.call("DappBrowser", "addListener", new JSONObject().put("eventName", "state"));
        host.call("DappBrowser", "addListener", new JSONObject().put("eventName", "launcher"));
    }

    /**
     * Pairs a flat key/value list into JSON; for example, options("tabId", 1) gives {"tabId":1}.
     * An odd count throws on the missing last value.
     */
    private static JSONObject options(Object... keyValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) options.put((String) keyValues[i], keyValues[i + 1]);
        return options;
    }

    private JSONObject browser(String method, Object... keyValues) throws Exception {
        return host.resolve("DappBrowser", method, options(keyValues));
    }

    /** Calls and answers the message of the error the call was rejected with. */
    private String rejected(String method, Object... keyValues) throws Exception {
        // The rejection's message sits under error.message in the reply.
        return host.reply(host.call("DappBrowser", method, options(keyValues))).getJSONObject("error").getString("message");
    }

    private int open(String url) throws Exception {
        return browser("open", "url", url).getInt("tabId");
    }

    private JSONObject state() throws Exception {
        return browser("getState");
    }

    private WebView web(int tabId) throws Exception {
        return host.tab(tabId).web;
    }

    /**
     * Reads the pause flag that the custom ShadowSystemWebView keeps as onPause and onResume are
     * called.
     */
    private static boolean paused(WebView web) {
        return ((ShadowSystemWebView) shadowOf(web)).isPaused();
    }

    @Test
    public void openShowsANewTabWithThePage() throws Exception {
        // The http address is loaded as https, file access is off, and the WebView uses the
        // "gartenix-dapps" profile. The tab's origin stays "" until a page says hello.
        JSONObject opened = browser("open", "url", "http://example.org/a");
        assertEquals("{\"opened\":true,\"bridge\":false,\"tabId\":1}", opened.toString());
        WebView web = web(1);
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertEquals("gartenix-dapps", ShadowWebViewCompat.profile(web));
        assertEquals("{\"open\":true,\"visible\":true,\"bridge\":false,\"activeId\":1,"
            + "\"tabs\":[{\"id\":1,\"url\":\"https:\\/\\/example.org\\/a\",\"origin\":\"\"}]}", state().toString());
    }

    @Test
    public void sanitizeUrlMakesHttpsAndRejectsWhatIsNotASite() {
        // Input is trimmed, given https when it has no scheme, and upgraded from HTTP in any case,
        // with port and path kept. Null comes back for blank input, spaces, a bare word, other
        // schemes, localhost and its subdomains, IP literals and user info.
        assertEquals("https://example.org", DappBrowserPlugin.sanitizeUrl(" example.org "));
        assertEquals("https://example.org/x?q=1", DappBrowserPlugin.sanitizeUrl("HTTP://example.org/x?q=1"));
        assertEquals("https://a.example.org:8443/", DappBrowserPlugin.sanitizeUrl("https://a.example.org:8443/"));
        for (String bad : new String[] {null, "", "two words.org", "wallet", "ftp://example.org",
            "localhost", "https://app.localhost", "127.0.0.1", "0.0.0.0", "user:pw@example.org"}) {
            assertNull(bad, DappBrowserPlugin.sanitizeUrl(bad));
        }
    }

    @Test
    public void openRejectsABadAddressAndASeventhTab() throws Exception {
        // The seventh open is refused and the tab count stays at six.
        assertEquals("Only https:// sites can be opened.", rejected("open", "url", "my wallet"));
        for (int i = 1; i <= 6; i++) open("site" + i + ".example.org");
        assertEquals("6 tabs are open. Close one first.", rejected("open", "url", "example.org"));
        assertEquals(6, host.tabs().size());
    }

    @Test
    public void closeEndsTheSession() throws Exception {
        // Closing destroys every WebView, empties the tabs, and ends with a state event whose open
        // is false.
        open("example.org");
        WebView web = web(1);
        browser("close");
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(0, host.tabs().size());
        List<JSONObject> states = host.events("state");
        assertFalse(states.get(states.size() - 1).getBoolean("open"));
        assertFalse(state().getBoolean("open"));
    }

    @Test
    public void hideAndShowEmitStateOnlyWhenVisibilityChanges() throws Exception {
        // State is emitted only on a change: two hides add one event and two shows add one more.
        open("example.org");
        int before = host.events("state").size();
        browser("hide");
        browser("hide");
        assertEquals(before + 1, host.events("state").size());
        assertFalse(state().getBoolean("visible"));
        browser("show");
        browser("show");
        assertEquals(before + 2, host.events("state").size());
        assertTrue(state().getBoolean("visible"));
    }

    @Test
    public void backGoesBackInThePageElseHidesAndOnlyWhileShown() throws Exception {
        // After a navigation, back first goes back inside the page, then hides the browser. A
        // third press while hidden emits no state event.
        open("example.org");
        host.pageNavigates(web(1), "https://example.org/next", true);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(1)).getGoBackInvocations());
        assertTrue(state().getBoolean("visible"));
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(state().getBoolean("visible"));
        int states = host.events("state").size();
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(states, host.events("state").size());
    }

    @Test
    public void selectTabBringsItToTheFrontAndRejectsAClosedOne() throws Exception {
        // Selecting a tab while hidden shows the browser again with only that tab's WebView
        // visible; an id that is not open is rejected.
        open("a.example.org");
        open("b.example.org");
        browser("hide");
        browser("selectTab", "tabId", 1);
        assertEquals(1, state().getInt("activeId"));
        assertTrue(state().getBoolean("visible"));
        assertEquals(View.VISIBLE, web(1).getVisibility());
        assertEquals(View.GONE, web(2).getVisibility());
        assertEquals("That tab is no longer open.", rejected("selectTab", "tabId", 9));
    }

    @Test
    public void closeTabPicksTheNextElseThePreviousAndTheLastEndsTheSession() throws Exception {
        // Closing the active middle tab of 1, 2, 3 selects the next one (3). Closing 3, now last,
        // selects the previous one (1). The unknown id 42 resolves without change, and closing the
        // only tab ends the session.
        open("a.example.org");
        open("b.example.org");
        open("c.example.org");
        browser("selectTab", "tabId", 2);
        browser("closeTab", "tabId", 2);
        assertEquals(3, state().getInt("activeId"));
        browser("closeTab", "tabId", 3);
        assertEquals(1, state().getInt("activeId"));
        browser("closeTab", "tabId", 42);
        browser("closeTab", "tabId", 1);
        assertFalse(state().getBoolean("open"));
        assertEquals(0, state().getJSONArray("tabs").length());
    }

    @Test
    public void toastShowsANoticeUnlessEmpty() throws Exception {
        // Empty text shows nothing, so the toast count stays at the one from "Copied".
        browser("toast", "text", "Copied");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        browser("toast", "text", "");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void controlsCloseNavigateReloadAndHide() throws Exception {
        // Controls are tapped by content description. Once tab 2 is closed, tab 1 has no history,
        // so Back is dimmed to 0.35; a navigation restores it to 1.
        open("a.example.org");
        open("b.example.org");
        host.tap("Close this tab");
        assertEquals(1, host.tabs().size());
        WebView web = web(1);
        assertEquals(0.35f, backAlpha(), 0f);
        host.pageNavigates(web, "https://a.example.org/2", true);
        assertEquals(1f, backAlpha(), 0f);
        host.tap("Back");
        host.tap("Forward");
        host.tap("Reload");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // This hides the browser while its tabs stay open.
        host.tap("Show the wallet, keep tabs open");
        assertFalse(state().getBoolean("visible"));
    }

    private float backAlpha() {
        return findByDescription("Back").getAlpha();
    }

    /**
     * Matches the first view whose content description equals the text; String.valueOf turns a
     * missing description into "null".
     */
    private View findByDescription(String description) {
        return host.find(v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /**
     * With room for a tab, New tab hides the browser and emits one launcher event. At six tabs it
     * shows the limit toast instead, emits nothing and stays visible.
     */
    @Test
    public void newTabHidesAndAsksForTheLauncherButNotAtSixTabs() throws Exception {
        open("example.org");
        host.tap("New tab");
        assertEquals(1, host.events("launcher").size());
        assertFalse(state().getBoolean("visible"));
        for (int i = 2; i <= 6; i++) open("site" + i + ".example.org");
        host.tap("New tab");
        assertEquals(1, host.events("launcher").size());
        assertEquals("6 tabs are open. Close one first.", ShadowToast.getTextOfLatestToast());
        assertTrue(state().getBoolean("visible"));
    }

    @Test
    public void addressBarNavigatesAndShowsTheHostUnlessEditing() throws Exception {
        // A typed entry is loaded as https, and the bar then shows only the host. Focusing it
        // shows the full URL, and an invalid entry shows a toast and loads nothing.
        open("example.org");
        EditText address = host.type("example.com/path");
        assertEquals("https://example.com/path", shadowOf(web(1)).getLastLoadedUrl());
        assertEquals("example.com", address.getText().toString());
        address.requestFocus();
        assertEquals("https://example.com/path", address.getText().toString());
        host.type("not a site");
        assertEquals("Enter an https:// site address.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.com/path", shadowOf(web(1)).getLastLoadedUrl());
    }

    @Test
    public void tabStripSwitchesAndClosesWithItsChips() throws Exception {
        open("a.example.org");
        open("b.example.org");
        // Each tab chip's description is "Switch to " plus its host. The strip is the chip's
        // grandparent, and the strip's container is visible with two tabs and gone with one.
        View strip = (View) findByDescription("Switch to a.example.org").getParent().getParent();
        assertEquals(View.VISIBLE, ((View) strip.getParent()).getVisibility());
        host.tap("Switch to a.example.org");
        assertEquals(1, state().getInt("activeId"));
        host.tap("Close b.example.org");
        assertEquals(1, host.tabs().size());
        assertEquals(View.GONE, ((View) strip.getParent()).getVisibility());
    }

    @Test
    public void progressBarFollowsLoading() throws Exception {
        // The bar is shown at 40 with that progress and hidden at 100.
        open("example.org");
        WebView web = web(1);
        ProgressBar progress = (ProgressBar) host.find(v -> v instanceof ProgressBar);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void navigationPolicyAllowsOnlyHttpsMainFramesToRealHosts() throws Exception {
        // In the main frame, https is allowed and becomes the tab's url, while http, intent links,
        // localhost and user info are blocked, each with its toast. Subframes (flag false) may
        // load about:blank and data URLs, and an http subframe is blocked without a toast.
        open("example.org");
        WebView web = web(1);
        assertTrue(host.pageNavigates(web, "https://other.example.org/", true));
        assertFalse(host.pageNavigates(web, "http://example.org/", true));
        assertEquals("Blocked an insecure (http) page.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.pageNavigates(web, "intent://scan", true));
        assertEquals("Blocked a link that opens outside the wallet browser.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.pageNavigates(web, "https://localhost/", true));
        assertFalse(host.pageNavigates(web, "https://user@example.org/", true));
        assertEquals("Blocked: this address is not allowed in the wallet browser.", ShadowToast.getTextOfLatestToast());
        int notices = ShadowToast.shownToastCount();
        assertTrue(host.pageNavigates(web, "about:blank", false));
        assertTrue(host.pageNavigates(web, "data:text/html,x", false));
        assertFalse(host.pageNavigates(web, "http://ads.example.org/", false));
        assertEquals(notices, ShadowToast.shownToastCount());
        assertEquals("https://other.example.org/", host.tab(1).url);
    }

    @Test
    public void certificateErrorsCrashesAndPermissionsAreRefused() throws Exception {
        // Tab 2 must cancel a certificate error with a toast, deny camera and geolocation, and
        // claim a render-process crash by returning true. After idle its tab is closed, leaving
        // one.
        open("a.example.org");
        open("b.example.org");
        WebView web = web(2);
        boolean[] cancelled = {false};
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("Blocked: this site's security certificate is not valid.", ShadowToast.getTextOfLatestToast());
        boolean[] denied = {false};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public android.net.Uri getOrigin() { return null; }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        boolean[] geolocation = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example.org",
            (origin, allow, retain) -> geolocation[0] = allow);
        assertFalse(geolocation[0]);
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        Host.idle();
        assertEquals(1, host.tabs().size());
        assertEquals("A page stopped working and its tab was closed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageAndSpaUrlChangesUpdateTheTabAndState() throws Exception {
        // A change within the same origin updates the tab's url at once without a state event. A
        // move to another origin emits one state event after idle.
        open("example.org");
        WebView web = web(1);
        int states = host.events("state").size();
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://example.org/#/route", false);
        assertEquals("https://example.org/#/route", host.tab(1).url);
        assertEquals(states, host.events("state").size());
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://elsewhere.org/", false);
        Host.idle();
        assertEquals(states + 1, host.events("state").size());
        assertEquals("https://elsewhere.org/", state().getJSONArray("tabs").getJSONObject(0).getString("url"));
    }

    @Test
    public void pauseMutesEveryTabResumeTheActiveOneDestroyTearsDown() throws Exception {
        // Pause calls onPause on every tab and, after idle, runs a script that mutes media. Resume
        // wakes only the active tab 2, and tab 1 wakes when selected. Pause, stop and destroy then
        // destroy both WebViews.
        open("a.example.org");
        open("b.example.org");
        WebView first = web(1);
        WebView second = web(2);
        host.controller.pause();
        assertTrue(shadowOf(first).wasOnPauseCalled());
        assertTrue(shadowOf(second).wasOnPauseCalled());
        Host.idle();
        assertTrue(shadowOf(first).getLastEvaluatedJavascript().contains("m.muted=true"));
        host.controller.resume();
        assertFalse(paused(second));
        assertTrue(paused(first));
        browser("selectTab", "tabId", 1);
        assertFalse(paused(first));
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(second).wasDestroyCalled());
    }
}
