/*
 * Runs a tabbed, https-only web browser as a native overlay above the host activity and relays
 * messages between each tab's main frame and the wallet's JavaScript through Capacitor events.
 * open() checks the URL, then on the UI thread openTab builds the chrome once per session,
 * createTab adds a configured WebView to the stage, and activate brings it to the front. A page
 * message passes through onPageMessage, waits in its tab's queue while that tab is in the
 * background, and dispatch turns it into an "rpc" event whose fresh rid is kept in pending until
 * respond posts the answer back through the stored reply port. The shared fields tabs, active,
 * pending, visible and bridgeReady are reset by teardown, which also runs when the last tab is
 * closed. Listeners also receive "state" snapshots from stateObject and a "launcher" event when
 * the user asks for a new tab.
 */
package io.gartenix.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * An in-app browser for dapps, drawn as a native overlay above the wallet.
 *
 * <ul>
 *   <li><strong>Tabs.</strong> A tab strip underneath the address bar, a "+" button and an
 *       "×" on each tab. Up to {@value #MAX_TABS} tabs stay open at once, each in its own
 *       WebView.</li>
 *   <li><strong>Fixed chrome.</strong> Back / forward / reload, new-tab and Wallet buttons sit
 *       in a bar at the bottom of the screen, outside the page.</li>
 *   <li><strong>Wallet keeps the tabs.</strong> The Wallet button (and Back on the first page)
 *       hides the browser instead of destroying it.</li>
 * </ul>
 *
 * <p>Only https pages load. The only bridge is a WebMessageListener on the main frame, and
 * only https origins reach the wallet.</p>
 *
 * <h3>Per-tab bridge events (wallet side)</h3>
 * Each {@code rpc} event carries a {@code rid}, a {@code tabId} and an {@code origin}. The
 * wallet answers a request on {@link #respond} by its {@code rid}; {@link #emit} needs the
 * {@code tabId} and the {@code origin} that tab said hello from. A request or event for a tab
 * that has since been closed is silently dropped.
 */
@CapacitorPlugin(name = "DappBrowser")
public class DappBrowserPlugin extends Plugin {

    /**
     * GartenixNative is the name the page's listener object is exposed under; a page sending
     * exactly gartenix:hello binds that tab's event port instead of making a request.
     */
    private static final String JS_OBJECT = "GartenixNative";
    /**
     * Compared by exact string equality, so a hello with extra whitespace or any other text is
     * treated as an ordinary request.
     */
    private static final String HELLO = "gartenix:hello";
    /**
     * Name of the WebView profile that createTab assigns to each tab when the device supports
     * profiles.
     */
    private static final String PROFILE = "gartenix-dapps";
    /**
     * Checked by openTab and openLauncher; both user-facing messages spell out the number 6, so
     * they need changing together with this value.
     */
    private static final int MAX_TABS = 6;
    /**
     * Upper bound on a page request's length in chars; refuse will still try to parse a request up
     * to eight times this size (1,600,000 chars) to find its id.
     */
    private static final int MAX_MESSAGE_CHARS = 200_000;
    /**
     * Cap on outstanding rids across all tabs together, checked in dispatch.
     */
    private static final int MAX_PENDING = 64;
    /**
     * Per-tab cap on requests held while the tab is in the background, checked in onPageMessage.
     */
    private static final int MAX_QUEUED = 32;

    // Palette.
    private static final int BG = Color.rgb(11, 16, 38);
    private static final int PANEL = Color.rgb(20, 27, 60);
    private static final int BORDER = Color.rgb(42, 49, 96);
    /**
     * Fill of the Wallet button and of the active tab's chip in the strip.
     */
    private static final int ACCENT = Color.rgb(61, 90, 254);
    private static final int TEXT = Color.rgb(232, 234, 246);
    private static final int MUTED = Color.rgb(140, 158, 255);

    /** One open tab. */
    public static final class Tab {
        /**
         * Taken from ++tabSeq, so the first tab gets 1; stateObject reports 0 as "no active tab".
         */
        final int id;
        /**
         * Set to null by destroyTab before the view is destroyed, so late callbacks can tell the
         * tab is gone.
         */
        WebView web;
        /**
         * Updated from onPageStarted and doUpdateVisitedHistory; empty until the first load, which
         * the strip shows as "New tab".
         */
        String url = "";
        /**
         * Kept for background tabs too, so syncProgress can show the right value when a tab is
         * activated; 100 or more hides the bar.
         */
        int progress = 100;

        // Port for wallet -> page events, set when the page says hello, with the origin it
        // said hello from.
        JavaScriptReplyProxy eventProxy;
        String eventOrigin;

        // Wallet requests that arrived while another tab was in front. They wait until the
        // tab is selected.
        final ArrayDeque<Queued> queue = new ArrayDeque<>();

        public Tab(int id) {
            this.id = id;
        }
    }

    /**
     * A page request held back while its tab was in the background, with the reply port and origin
     * captured when it arrived.
     */
    public static final class Queued {
        final String data;
        final JavaScriptReplyProxy proxy;
        final String origin;

        public Queued(String data, JavaScriptReplyProxy proxy, String origin) {
            this.data = data;
            this.proxy = proxy;
            this.origin = origin;
        }
    }

    /** A page request we still owe a response to, with the tab it came from. */
    public static final class Pending {
        /**
         * Reply port of the frame that sent the request; respondTo posts the wallet's answer
         * through it.
         */
        final JavaScriptReplyProxy proxy;
        /**
         * Lets destroyTab drop every outstanding request of a closed tab.
         */
        final int tabId;

        public Pending(JavaScriptReplyProxy proxy, int tabId) {
            this.proxy = proxy;
            this.tabId = tabId;
        }
    }

    // Live browser state.
    private FrameLayout overlay;
    /**
     * Stacks every tab's WebView at full size; only the active one is VISIBLE.
     */
    private FrameLayout stage;
    private LinearLayout strip;
    /**
     * Shown only while two or more tabs are open; rebuildStrip sets its visibility.
     */
    private HorizontalScrollView stripScroll;
    private EditText address;
    private ProgressBar progress;
    private TextView backBtn;
    private TextView forwardBtn;
    /**
     * Created once per plugin and kept across teardown; it is enabled only while the overlay is
     * shown, so system Back reaches the app otherwise.
     */
    private OnBackPressedCallback backCallback;

    /**
     * Insertion order is the strip order, and closeTab uses a closed tab's index to pick its
     * neighbour.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Null when no tab is open and briefly inside closeTab while the replacement is chosen.
     */
    private Tab active;
    /**
     * Not reset by teardown, so ids stay unique across sessions and a stale tabId from an old
     * session matches no new tab.
     */
    private int tabSeq;

    /**
     * Last value passed to setVisible; a "state" event is sent only when it changes.
     */
    private boolean visible;
    /**
     * Reflects the most recently created tab only: createTab resets it and sets it again when its
     * bridge is installed.
     */
    private boolean bridgeReady;
    /**
     * Last non-empty bridge script passed to open; createTab injects it into every later tab, and
     * an empty script means tabs get no bridge.
     */
    private String script = "";

    /**
     * Source of rids "n1", "n2", …; not reset by teardown, so an old rid never names a new
     * request.
     */
    private long seq;
    // Keyed by our own request id, not the page's, since page ids are caller-controlled. The
    // owning tab travels with the port so closing a tab can cancel its requests.
    private final Map<String, Pending> pending = new LinkedHashMap<>();


    /**
     * Brings a tab to the front: hides and pauses the old one, mutes its media, resumes the new
     * one, refreshes the chrome, then delivers the new tab's queued requests. The caller must pass
     * a tab that is still in tabs.
     */
    private void activate(Tab tab) {
        // When the tab is already in front, the hide/pause step is skipped but everything below
        // still runs, which re-resumes the view and re-sends state.
        if (active != tab) {
            if (active != null && active.web != null) {
                active.web.setVisibility(View.GONE);
                // onPause plus silence stop the background tab's work and media; handleOnResume
                // resumes only the active tab, so background tabs stay paused.
                active.web.onPause();
                silence(active.web);
            }
            active = tab;
            // The address bar may still hold focus and the keyboard from the previous tab.
            hideKeyboard();
            if (address != null) {
                address.clearFocus();
            }
        }
        // New tabs are created GONE, so this is what first shows a tab's page.
        tab.web.setVisibility(View.VISIBLE);
        // A tab paused in the background, or by the app going to the background, runs again.
        tab.web.onResume();
        // Tell the page it is in front again.
        tab.web.post(new WebViewTask(tab, 0));
        // showUrl leaves the bar alone while the user is typing in it.
        showUrl(tab.url);
        syncProgress();
        syncNav();
        rebuildStrip();
        // Sent on every activation, even when the same tab is activated again, so the wallet
        // learns the current activeId.
        emitState();
        // Requests that arrived while this tab was in the background are delivered now that
        // the user can see it. Stop once it is no longer in front.
        while (active == tab && !tab.queue.isEmpty()) {
            Queued queued = tab.queue.poll();
            dispatch(tab, queued.data, queued.proxy, queued.origin);
        }
    }

    /**
     * Builds the overlay once per session: a column of top bar, tab strip, progress bar, stage
     * (taking all remaining height) and bottom bar. openTab calls it while overlay is null;
     * teardown clears overlay so the next open builds it again.
     */
    private void buildChrome() {
        Activity activity = getActivity();

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(BG);
        // Swallow touches so nothing behind the overlay can be tapped.
        overlay.setClickable(true);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        // ── Top: close, address ──
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(4), dp(4), dp(8), dp(4));
        // Closes the active tab; closing the last one ends the browser session.
        top.addView(button("×", "Close this tab", new DappBrowserClickListener(this, 0)));

        address = new EditText(activity);
        address.setSingleLine(true);
        address.setTextColor(TEXT);
        address.setHintTextColor(MUTED);
        address.setHint("Site address");
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Selecting everything on focus means typing replaces the shown address rather than
        // appending to it.
        address.setSelectAllOnFocus(true);
        address.setBackground(pill(PANEL, BORDER, dp(10), dp(1)));
        address.setPadding(dp(12), dp(8), dp(12), dp(8));
        address.setOnEditorActionListener((v, actionId, event) -> {
            // Covers hardware keyboards, which send KEYCODE_ENTER with a key event, as well as IME
            // action buttons; only the ACTION_DOWN half triggers navigation, and returning true
            // consumes it.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                navigateFromBar();
                return true;
            }
            return false;
        });
        address.setOnFocusChangeListener((v, hasFocus) -> {
            EditText bar = (EditText) v;
            String current = active == null ? "" : active.url;
            bar.setText(hasFocus ? current : hostLabel(current));
        });
        // Width 0 with weight 1 lets the address bar take whatever width the close button leaves.
        top.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(top, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Tab strip (hidden until there are 2+ tabs) ──
        stripScroll = new HorizontalScrollView(activity);
        stripScroll.setHorizontalScrollBarEnabled(false);
        stripScroll.setVisibility(View.GONE);
        strip = new LinearLayout(activity);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setPadding(dp(8), 0, dp(2), dp(6));
        stripScroll.addView(strip, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        column.addView(stripScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Horizontal style gives a thin 0–100 bar; it is hidden whenever the active tab's progress
        // reaches 100.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        column.addView(progress, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        // ── Stage: the tabs' WebViews ──
        stage = new FrameLayout(activity);
        // Height 0 with weight 1 gives the stage all vertical space the top and bottom bars leave.
        column.addView(stage, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── Bottom: nav + tab creation + Wallet. Fixed, never scrolls with a page. ──
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(4), dp(2), dp(8), dp(2));
        backBtn = button("‹", "Back", new DappBrowserClickListener(this, 1));
        forwardBtn = button("›", "Forward", new DappBrowserClickListener(this, 2));
        TextView reload = button("↻", "Reload", new DappBrowserClickListener(this, 3));
        // New tab hides the browser and asks the wallet to show its launcher.
        TextView newTab = button("+", "New tab", new DappBrowserClickListener(this, 4));
        bottom.addView(backBtn);
        bottom.addView(forwardBtn);
        bottom.addView(reload);
        bottom.addView(newTab);
        // Flexible spacer that pushes the Wallet button to the right edge.
        bottom.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        // "Wallet" returns to the wallet (hide the browser); tabs stay alive.
        TextView wallet = button("Wallet", "Show the wallet, keep tabs open", new DappBrowserClickListener(this, 5));
        wallet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        wallet.setTypeface(Typeface.DEFAULT_BOLD);
        wallet.setTextColor(Color.WHITE);
        wallet.setBackground(pill(ACCENT, ACCENT, dp(18), 0));
        wallet.setPadding(dp(16), 0, dp(16), 0);
        wallet.setMinHeight(dp(36));
        bottom.addView(wallet, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        column.addView(bottom, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay.addView(column, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay pads itself for the system bars, cutout and keyboard, so the chrome stays
        // clear of them.
        overlay.setOnApplyWindowInsetsListener((v, insets) -> {
            // The insets are returned unchanged and the work is posted for later rather than done
            // inside dispatch, so nothing is consumed here.
            v.post(new WebViewTask(this, 2));
            return insets;
        });
        // The padding depends on where the overlay sits in the window, so it is recomputed after
        // every layout as well.
        overlay.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> fitSystemBars());
        // Attach above the app.
        activity.addContentView(overlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Asks for a fresh insets pass right after attaching, so the first padding does not wait
        // for an unrelated inset change.
        overlay.requestApplyInsets();

        // Created disabled; setVisible enables it only while the overlay is shown.
        if (backCallback == null) {
            backCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    // Back walks the active page's history first and only hides the browser when
                    // there is none, keeping the tabs.
                    if (active != null && active.web != null && active.web.canGoBack()) {
                        active.web.goBack();
                    } else {
                        setVisible(false);
                    }
                }
            };
            // Registered with the activity as lifecycle owner, so the dispatcher drops it when the
            // activity is destroyed.
            getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), backCallback);
        }
    }

    /** A flat text button for the chrome. */
    private TextView button(String label, String description, View.OnClickListener action) {
        // Each button is at least 48×44 dp, to give a usable touch target around one-character
        // labels.
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setContentDescription(description);
        button.setTextColor(TEXT);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(48));
        button.setMinHeight(dp(44));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * Creates a hidden tab, configures its WebView and appends it to tabs. The caller must have
     * built the chrome (stage is used) and must activate the tab itself.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private Tab createTab() {
        // Pre-increment, so the first id handed out is 1.
        final Tab tab = new Tab(++tabSeq);
        WebView web = new WebView(getActivity());
        tab.web = web;

        // Best effort: keep dapp storage in its own profile. Never fail the whole browser over
        // a feature this phone cannot provide.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            try {
                // Any RuntimeException from setProfile leaves the view on the default profile and
                // the tab opens anyway.
                WebViewCompat.setProfile(web, PROFILE);
            } catch (RuntimeException ignored) {
            }
        }

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // With multiple windows off, a link that asks for a new window loads in this same WebView
        // instead of opening one.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Media waits for a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Location is also refused below in onGeolocationPermissionsShowPrompt.
        settings.setGeolocationEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // An https page may not load any http subresource.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // setSafeBrowsingEnabled exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // Pages that set no background of their own show white instead of the dark overlay.
        web.setBackgroundColor(Color.WHITE);

        // Reset per tab, so a tab created without a script or without the features reports bridge
        // false to open.
        bridgeReady = false;
        // Both androidx features are required; without either the tab has no bridge at all and
        // never sends page messages.
        if (!script.isEmpty()
            && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Every bridge callback carries the tab it came from, so no tab can ever answer
            // another tab's request.
            Set<String> origins = Collections.singleton("*");
            // The listener accepts every origin here; the https and main-frame filtering happens
            // in onPageMessage.
            WebViewCompat.addWebMessageListener(web, JS_OBJECT, origins,
                (view, message, uri, isMainFrame, reply) -> onPageMessage(tab, view, message, uri, isMainFrame, reply));
            // Injected into every frame of every document before the page's own scripts run.
            WebViewCompat.addDocumentStartJavaScript(web, script, origins);
            bridgeReady = true;
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every main-frame load start, including loads in background tabs.
                setTabUrl(tab, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the active tab drives the back/forward buttons.
                if (tab == active) syncNav();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Catches SPA route changes, which never trigger onPageStarted.
                setTabUrl(tab, url);
                if (tab == active) syncNav();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel stops the load rather than proceeding past the certificate error.
                handler.cancel();
                notice("Blocked: this site's security certificate is not valid.");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true is what actually prevents the default crash propagation; false
                // crashes the app.
                if (tabs.contains(tab)) {
                    // The contains check skips a tab that was already closed; if this is the last
                    // tab, closeTab tears the whole browser down.
                    closeTab(tab);
                    notice("A page stopped working and its tab was closed.");
                }
                // Returning true here applies to tabs already closed as well.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A link with no scheme becomes "" and falls through to the blocked path below.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                boolean mainFrame = request.isForMainFrame();
                if ("https".equals(scheme)) {
                    if (mainFrame && (isLocalHost(uri.getHost()) || uri.getUserInfo() != null)) {
                        notice("Blocked: this address is not allowed in the wallet browser.");
                        return true;
                    }
                    // false lets the WebView load the URL itself.
                    return false;
                }
                // Subframes may use about:, blob: and data:. Anything else that is not https is
                // blocked, with a notice only for the main frame.
                if (!mainFrame
                    && ("about".equals(scheme) || "blob".equals(scheme) || "data".equals(scheme))) {
                    // Only subframes may use these schemes; the same URL in the main frame is
                    // blocked.
                    return false;
                }
                if (mainFrame) {
                    // http gets its own message; other schemes such as mailto: or intent: get the
                    // generic one.
                    notice("http".equals(scheme)
                        ? "Blocked an insecure (http) page."
                        : "Blocked a link that opens outside the wallet browser.");
                }
                // true cancels the navigation.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Stored even for background tabs so activate can show the correct progress later.
                tab.progress = newProgress;
                if (tab == active) syncProgress();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request, such as camera or microphone, is denied without
                // asking the user.
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Denied, and the two false flags mean the answer is not remembered, so the page
                // is asked again next time.
                callback.invoke(origin, false, false);
            }
        });

        // Hidden until the tab is activated.
        web.setVisibility(View.GONE);
        // Requires stage, which exists only after buildChrome.
        stage.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tabs.add(tab);
        return tab;
    }

    /**
     * Tears down one tab's WebView and drops everything that could still reach it: its pending
     * requests, its queue and its event port. The caller removes the tab from {@link #tabs}
     * first.
     */
    private void destroyTab(Tab tab) {
        // Captured as a local for the removeIf lambda below.
        int id = tab.id;
        // Example: rids n4 (tab 2) and n5 (tab 3) are pending and tab 2 closes; only n5 remains,
        // and a later respond for n4 resolves without posting.
        pending.values().removeIf(request -> request.tabId == id);
        tab.queue.clear();
        // After this, emit finds no port and drops events for the tab.
        tab.eventProxy = null;
        tab.eventOrigin = null;
        WebView web = tab.web;
        // Cleared before destruction so callbacks still in flight see view != tab.web and bail out
        // in onPageMessage.
        tab.web = null;
        if (web != null) {
            try {
                web.stopLoading();
                silence(web);
                // Loading about:blank replaces the page before the view is destroyed.
                web.loadUrl("about:blank");
                web.onPause();
                // The view is detached from the stage before destroy; any RuntimeException is
                // swallowed so teardown's loop goes on to the other tabs.
                if (web.getParent() instanceof ViewGroup) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                web.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Filters a page message, then routes it: hello binds the event port, oversized requests are
     * refused, background-tab requests are queued and foreground ones dispatched.
     */
    private void onPageMessage(Tab tab, WebView view, WebMessageCompat message, Uri sourceOrigin,
        boolean isMainFrame, JavaScriptReplyProxy proxy) {
        // Drops messages from a view that is no longer the tab's, from subframes and from tabs
        // already closed; none of them gets a reply.
        if (view != tab.web || !isMainFrame || !tabs.contains(tab)) {
            return;
        }
        // A non-https source, or one with no host, yields null and the message is dropped without
        // a reply.
        String origin = httpsOrigin(sourceOrigin);
        if (origin == null) {
            return;
        }
        String data;
        try {
            // An exception while reading the data drops the message without a reply.
            data = message.getData();
        } catch (RuntimeException ignored) {
            return;
        }
        if (data == null) {
            return;
        }
        if (HELLO.equals(data)) {
            // A new hello replaces the old port, for example after a reload, and clears requests
            // queued from before, which then get no reply.
            tab.eventProxy = proxy;
            tab.eventOrigin = origin;
            tab.queue.clear();
            emitState();
            return;
        }
        // A wallet request waits until the user can see — and answer — its own tab.
        if (data.length() > MAX_MESSAGE_CHARS) {
            // -32602 is sent only when the request carries a usable id; see refuse.
            refuse(proxy, data, -32602, "This request is too large for the wallet.");
            return;
        }
        if (tab != active) {
            // Example: with 32 requests already waiting, the 33rd is refused with -32005 and not
            // queued.
            if (tab.queue.size() >= MAX_QUEUED) {
                refuse(proxy, data, -32005, "Too many wallet requests are waiting. Try again.");
                return;
            }
            tab.queue.add(new Queued(data, proxy, origin));
            return;
        }
        dispatch(tab, data, proxy, origin);
    }

    /**
     * Registers a request under a new rid and hands it to the wallet; the reply port stays in
     * pending until respondTo removes it or the tab closes.
     */
    private void dispatch(Tab tab, String data, JavaScriptReplyProxy proxy, String origin) {
        // Counts all tabs together, so a busy tab can fill the pending slots for the others.
        if (pending.size() >= MAX_PENDING) {
            refuse(proxy, data, -32005, "Too many wallet requests are waiting. Try again.");
            return;
        }
        // The rid is ours, not taken from the page, so two pages using the same request id cannot
        // collide.
        String rid = "n" + (++seq);
        pending.put(rid, new Pending(proxy, tab.id));
        JSObject event = new JSObject();
        event.put("rid", rid);
        event.put("tabId", tab.id);
        event.put("origin", origin);
        // Full URL only when the page's current URL still has the origin the message came from;
        // otherwise just the origin plus "/".
        event.put("url", urlFor(tab, origin));
        event.put("payload", data);
        // The true flag asks Capacitor to keep the event until a listener is attached, so requests
        // sent before the wallet subscribes are not lost.
        notifyListeners("rpc", event, true);
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; for example 48 dp at density 2.75 gives 132 px.
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics()));
    }

    private void emitState() {
        // Sent without retention, so a listener attached later misses past state and can call
        // getState instead.
        notifyListeners("state", stateObject());
    }

    @Override
    public void handleOnDestroy() {
        // No "state" event here, since the host is going away.
        teardown(false);
    }

    /**
     * Pauses every tab, not just the visible one.
     */
    @Override
    public void handleOnPause() {
        // Relies on every tab still in the list having a web, which holds because tabs are removed
        // before destroyTab clears it.
        for (Tab tab : tabs) {
            tab.web.onPause();
            silence(tab.web);
        }
    }

    @Override
    public void handleOnResume() {
        // Only the visible tab is resumed; the rest stay paused.
        Tab tab = active;
        // Background tabs are left paused until activate resumes them.
        if (tab != null && tab.web != null) {
            tab.web.onResume();
        }
    }

    /**
     * Turns the window's system bar, cutout and keyboard insets into padding on the overlay,
     * measured relative to where the overlay actually sits.
     */
    void fitSystemBars() {
        if (overlay == null) {
            return;
        }
        WindowInsets root = overlay.getRootWindowInsets();
        if (root == null) {
            return;
        }
        int left;
        int top;
        int right;
        int bottom;
        // From API 30 (R) the IME is requested explicitly, so the keyboard pushes the bottom bar
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = root.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
        } else {
            left = root.getSystemWindowInsetLeft();
            top = root.getSystemWindowInsetTop();
            right = root.getSystemWindowInsetRight();
            bottom = root.getSystemWindowInsetBottom();
        }

        View decor = overlay.getRootView();
        int[] loc = new int[2];
        overlay.getLocationInWindow(loc);
        // Example: a top inset of 80 px with the overlay already starting at y = 80 gives top
        // padding 0; a 900 px keyboard inset over an overlay reaching the window bottom gives
        // bottom padding 900.
        left = Math.max(0, left - loc[0]);
        top = Math.max(0, top - loc[1]);
        // For right and bottom, the gap between the overlay's far edge and the decor view's edge
        // is subtracted; clamping at 0 handles overlays already clear of the bars.
        right = Math.max(0, right - (decor.getWidth() - (loc[0] + overlay.getWidth())));
        bottom = Math.max(0, bottom - (decor.getHeight() - (loc[1] + overlay.getHeight())));
        // setPadding triggers a layout, which calls this method again through the layout listener;
        // setting padding only on a change ends that loop.
        if (left != overlay.getPaddingLeft()
            || top != overlay.getPaddingTop()
            || right != overlay.getPaddingRight()
            || bottom != overlay.getPaddingBottom()) {
            overlay.setPadding(left, top, right, bottom);
        }
    }

    private void hideKeyboard() {
        // Uses the address bar's window token, so nothing happens before the chrome is built or
        // after teardown.
        if (address != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
        }
    }

    private static String hostLabel(String url) {
        if (url == null || url.isEmpty()) return "";
        String host = Uri.parse(url).getHost();
        // Falls back to the whole string when it has no host, so "about:blank" is shown as itself.
        return host != null ? host : url;
    }

    private static String httpsOrigin(Uri frameOrigin) {
        if (frameOrigin == null) return null;
        String scheme = frameOrigin.getScheme();
        String host = frameOrigin.getHost();
        if (scheme == null || host == null || host.isEmpty()) return null;
        if (!"https".equals(scheme.toLowerCase(Locale.ROOT))) return null;
        int port = frameOrigin.getPort();
        String safeHost = host.toLowerCase(Locale.ROOT);
        // A host containing a colon, as an IPv6 literal does, is wrapped in brackets when it lacks
        // them, keeping the origin string parseable.
        if (safeHost.indexOf(':') >= 0 && !safeHost.startsWith("[")) {
            safeHost = "[" + safeHost + "]";
        }
        return "https://" + safeHost + (port == -1 || port == 443 ? "" : ":" + port);
    }

    private static boolean isLocalHost(String host) {
        // A missing or empty host counts as local, so such addresses are blocked too.
        if (host == null) return true;
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
            || normalized.equals("localhost")
            || normalized.endsWith(".localhost")
            || normalized.startsWith("127.")
            || normalized.equals("0.0.0.0")
            || normalized.equals("::1")
            || normalized.equals("[::1]");
    }

    public static String sanitizeUrl(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // Any space inside the address rejects it outright.
        if (value.isEmpty() || value.indexOf(' ') >= 0) return null;
        String normalized = value.toLowerCase(Locale.ROOT);
        // Only the scheme is replaced; substring(7) keeps the rest as typed, including its case.
        if (normalized.startsWith("http://")) value = "https://" + value.substring(7);
        else if (!normalized.contains("://")) value = "https://" + value;
        Uri uri = Uri.parse(value);
        if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
        String host = uri.getHost();
        if (host == null || host.indexOf('.') < 0 || isLocalHost(host) || uri.getUserInfo() != null) {
            return null;
        }
        return uri.toString();
    }

    private static String urlFor(Tab tab, String origin) {
        String current = tab.web == null ? null : tab.web.getUrl();
        return current != null && origin.equals(httpsOrigin(Uri.parse(current)))
            ? current
            : origin + "/";
    }

    private static void silence(WebView view) {
        // The work is posted to the view's message queue rather than run inline; a null view is
        // ignored.
        if (view == null) return;
        view.post(new WebViewTask(view, 1));
    }

    static void silenceMedia(WebView view) {
        try {
            // Pauses and mutes each video and audio element in the top document; errors inside the
            // script and from the call are ignored.
            view.evaluateJavascript("(function(){try{document.querySelectorAll('video,audio')"
                        + ".forEach(function(m){try{m.pause();m.muted=true;}catch(e){}});}"
                        + "catch(e){}})();", null);
        } catch (Exception ignored) {
        }
    }

    /** Fires focus, visibilitychange and resume events on a page that comes to the front. */
    static void refreshTab(Tab tab) {
        try {
            tab.web.evaluateJavascript("(function(){try{window.dispatchEvent(new Event('focus'));"
                        + "document.dispatchEvent(new Event('visibilitychange'));"
                        + "window.dispatchEvent(new Event('resume'));}catch(e){}})();", null);
        } catch (Exception ignored) {
        }
    }

    private void ui(Runnable work) {
        Activity activity = getActivity();
        // Without an activity the work is dropped; with one it runs on the UI thread, where all
        // tab and view state is touched.
        if (activity != null) activity.runOnUiThread(work);
    }

    private static void post(JavaScriptReplyProxy proxy, String payload) {
        try {
            // A RuntimeException from posting, for example when the frame has gone, is ignored.
            proxy.postMessage(payload);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends a JSON-RPC style error envelope {"id", "error": {"code", "message"}} only when the
     * request has a usable id.
     */
    private static void refuse(JavaScriptReplyProxy proxy, String data, int code, String text) {
        // Parsing is skipped above 1,600,000 chars, so the oversized path in onPageMessage only
        // answers requests between 200,001 and that size.
        if (data.length() > MAX_MESSAGE_CHARS * 8) return;
        try {
            // optString turns a numeric id such as 7 into "7", so the reply carries the id as a
            // string.
            String id = new JSONObject(data).optString("id", "");
            // An empty id or one longer than 64 chars gets no reply at all.
            if (id.isEmpty() || id.length() > 64) return;
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", text);
            JSONObject envelope = new JSONObject();
            envelope.put("id", id);
            envelope.put("error", error);
            post(proxy, envelope.toString());
        } catch (Exception ignored) {
        }
    }

    // ── Tab strip ─────────────────────────────────────────────────────────────

    private void rebuildStrip() {
        // Strip is null before the chrome exists and after teardown.
        if (strip == null) return;
        strip.removeAllViews();
        // One tab needs no strip.
        stripScroll.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        // The strip's children were already cleared above, so dropping back to one tab leaves it
        // empty and hidden.
        if (tabs.size() < 2) return;
        for (Tab tab : tabs) {
            boolean current = tab == active;
            LinearLayout chip = new LinearLayout(getContext());
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            // The active chip is filled with the accent colour; the others get a panel fill with a
            // border.
            chip.setBackground(pill(current ? ACCENT : PANEL, current ? ACCENT : BORDER, dp(16), dp(1)));

            String host = hostLabel(tab.url);
            // The label (switch) and the × (close) are separate controls.
            TextView title = new TextView(getContext());
            title.setText(host.isEmpty() ? "New tab" : host);
            title.setContentDescription("Switch to " + (host.isEmpty() ? "new tab" : host));
            title.setTextColor(current ? Color.WHITE : TEXT);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Long host names are cut with an ellipsis at 150 dp.
            title.setMaxWidth(dp(150));
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setMinHeight(dp(34));
            title.setPadding(dp(12), 0, dp(4), 0);
            title.setClickable(true);
            title.setOnClickListener(new TabClickListener(this, tab, 0));
            chip.addView(title);

            TextView close = new TextView(getContext());
            close.setText("×");
            close.setContentDescription("Close " + (host.isEmpty() ? "tab" : host));
            close.setTextColor(current ? Color.WHITE : MUTED);
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            close.setGravity(Gravity.CENTER);
            close.setMinWidth(dp(34));
            close.setMinHeight(dp(34));
            close.setClickable(true);
            close.setOnClickListener(new TabClickListener(this, tab, 1));
            chip.addView(close);

            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only a right margin, giving a 6 dp gap between chips.
            chipParams.setMargins(0, 0, dp(6), 0);
            strip.addView(chip, chipParams);
        }
    }

    /** Brings a tab picked in the strip to the front, if it is still open. */
    void switchToTab(Tab tab, View source) {
        if (tabs.contains(tab)) activate(tab);
    }

    void closeStripTab(Tab tab, View source) {
        // closeTab ignores a tab that is no longer in the list, so a stale chip does nothing.
        closeTab(tab);
    }

    void closeActiveTab(View source) {
        if (active != null) closeTab(active);
    }

    void goBack(View source) {
        Tab t = active;
        // No history means no action; the dimmed button stays clickable.
        if (t != null && t.web.canGoBack()) t.web.goBack();
    }

    void goForward(View source) {
        Tab t = active;
        if (t != null && t.web.canGoForward()) t.web.goForward();
    }

    void reloadActive(View source) {
        Tab t = active;
        if (t != null) t.web.reload();
    }

    void openLauncher(View source) {
        // The cap is checked before hiding, so at 6 tabs the browser stays on screen and shows the
        // notice instead.
        if (tabs.size() >= MAX_TABS) {
            notice("6 tabs are open. Close one first.");
            return;
        }
        setVisible(false);
        // The event carries an empty object; the wallet is expected to call open with the chosen
        // site.
        notifyListeners("launcher", new JSObject());
    }

    void hideOverlay(View source) {
        setVisible(false);
    }

    /**
     * Closes one tab and activates its neighbour; closing the only tab tears down the whole
     * session.
     */
    private void closeTab(Tab tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) return;
        // Checked before removal so the last tab goes through teardown, which also removes the
        // overlay.
        if (tabs.size() == 1) {
            // Closing the last tab ends the browser session entirely.
            teardown(true);
            return;
        }
        tabs.remove(index);
        destroyTab(tab);
        if (active == tab) {
            // Clearing active first makes activate skip the hide/pause branch for the already
            // destroyed tab.
            active = null;
            // Prefer the next tab into the freed slot, else the one before.
            activate(tabs.get(Math.min(index, tabs.size() - 1)));
        } else {
            // A background tab was closed: the front tab stays, only the strip and state change.
            rebuildStrip();
            emitState();
        }
    }

    /** Removes the overlay and every tab, and forgets all pending requests. */
    private void teardown(boolean notify) {
        // Computed before anything is cleared, so a teardown with nothing open sends no event.
        boolean wasOpen = overlay != null || !tabs.isEmpty();
        if (backCallback != null) backCallback.setEnabled(false);
        hideKeyboard();
        // The list is cleared before the views are destroyed, so callbacks that check
        // tabs.contains during destruction see the tab as gone.
        List<Tab> closing = new ArrayList<>(tabs);
        tabs.clear();
        active = null;
        for (Tab tab : closing) {
            destroyTab(tab);
        }
        // Outstanding requests are forgotten; a later respond for them resolves without posting
        // anything.
        pending.clear();
        bridgeReady = false;
        visible = false;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // With these nulled the sync methods become no-ops and the next open rebuilds the chrome;
        // backCallback is kept and only disabled.
        overlay = null;
        stage = null;
        strip = null;
        stripScroll = null;
        address = null;
        progress = null;
        backBtn = null;
        forwardBtn = null;
        if (notify && wasOpen) emitState();
    }

    /**
     * Checks the URL on the calling thread and rejects there; the rest runs on the UI thread
     * through ui.
     */
    @PluginMethod
    public void open(final PluginCall call) {
        final String target = sanitizeUrl(call.getString("url"));
        final String bridgeScript = call.getString("script", "");
        if (target == null) {
            call.reject("Only https:// sites can be opened.");
            return;
        }

        ui(new PageLoadRunnable(this, call, target, bridgeScript));
    }

    /**
     * Adds a tab and loads the target, building the chrome first when the session is new, then
     * resolves with opened, bridge and tabId.
     */
    void openTab(PluginCall call, String target, String bridgeScript) {
        if (tabs.size() >= MAX_TABS) {
            call.reject("6 tabs are open. Close one first.");
            return;
        }
        try {
            // An empty script leaves the previous one in place, so later tabs keep the bridge.
            if (bridgeScript != null && !bridgeScript.isEmpty()) {
                script = bridgeScript;
            }
            if (overlay == null) {
                buildChrome();
            }
            Tab tab = createTab();
            // setVisible first so the overlay is showing and its back callback enabled before the
            // tab comes to the front.
            setVisible(true);
            activate(tab);
            // Loaded after activate, so the tab is already visible and its progress drives the
            // bar.
            tab.web.loadUrl(target);

            JSObject out = new JSObject();
            out.put("opened", true);
            // Reports only whether this new tab got a bridge.
            out.put("bridge", bridgeReady);
            out.put("tabId", tab.id);
            call.resolve(out);
        } catch (RuntimeException e) {
            // A failed open should not wipe tabs that are already open. Tear down only
            // when no tab is left.
            if (tabs.isEmpty()) {
                // Clears a half-built chrome when the failure happened before any tab existed.
                teardown(true);
            }
            call.reject("The browser could not be opened: " + e.getMessage());
        }
    }

    @PluginMethod
    public void close(final PluginCall call) {
        ui(new DappBrowserTask(this, call, 3));
    }

    void closeBrowser(PluginCall call) {
        // Ends the whole session.
        teardown(true);
        // Resolves whether or not a browser was open.
        call.resolve();
    }

    @PluginMethod
    public void hide(final PluginCall call) {
        ui(new DappBrowserTask(this, call, 2));
    }

    void hideBrowser(PluginCall call) {
        // Resolves even when no browser exists.
        if (overlay != null) setVisible(false);
        call.resolve();
    }

    @PluginMethod
    public void show(final PluginCall call) {
        ui(new DappBrowserTask(this, call, 0));
    }

    void showBrowser(PluginCall call) {
        if (overlay != null) setVisible(true);
        call.resolve();
    }

    @PluginMethod
    public void selectTab(final PluginCall call) {
        // getInt yields null when tabId is missing; selectTabById then rejects.
        final Integer id = call.getInt("tabId");
        ui(new IndexedCallTask(this, id, call, 1));
    }

    void selectTabById(Integer id, PluginCall call) {
        Tab tab = id == null ? null : tabById(id);
        if (tab == null) {
            call.reject("That tab is no longer open.");
            return;
        }
        // Selecting a tab also brings a hidden browser back on screen.
        setVisible(true);
        activate(tab);
        call.resolve();
    }

    @PluginMethod
    public void closeTab(final PluginCall call) {
        final Integer id = call.getInt("tabId");
        ui(new IndexedCallTask(this, id, call, 0));
    }

    void closeTabById(Integer id, PluginCall call) {
        Tab tab = id == null ? null : tabById(id);
        // Unknown or already closed ids resolve without error, so closing twice is harmless.
        if (tab != null) closeTab(tab);
        call.resolve();
    }

    @PluginMethod
    public void getState(final PluginCall call) {
        ui(new DappBrowserTask(this, call, 1));
    }

    void replyState(PluginCall call) {
        call.resolve(stateObject());
    }

    @PluginMethod
    public void toast(final PluginCall call) {
        final String message = call.getString("text", "");
        ui(() -> {
            // notice ignores empty text, but the call still resolves.
            notice(message);
            call.resolve();
        });
    }

    @PluginMethod
    public void respond(final PluginCall call) {
        final String rid = call.getString("rid");
        final String responsePayload = call.getString("payload");
        ui(new PageLoadRunnable(this, rid, responsePayload, call));
    }

    void respondTo(PluginCall call, String rid, String responsePayload) {
        // The rid is removed before posting, so each request is answered at most once; a null
        // payload still uses up the rid.
        Pending request = rid == null ? null : pending.remove(rid);
        if (request != null && responsePayload != null) {
            post(request.proxy, responsePayload);
        }
        // A gone tab, teardown, or an unknown id fails quietly.
        call.resolve();
    }

    /**
     * Delivers a wallet event to exactly one tab, and only if the given origin is the one that
     * tab said hello from. If that tab is gone, the event is dropped.
     */
    @PluginMethod
    public void emit(final PluginCall call) {
        final Integer id = call.getInt("tabId");
        final String origin = call.getString("origin");
        final String eventPayload = call.getString("payload");
        ui(() -> {
            Tab tab = id == null ? null : tabById(id);
            if (tab != null && tab.eventProxy != null && eventPayload != null && origin != null
                && origin.equals(tab.eventOrigin)) {
                post(tab.eventProxy, eventPayload);
            }
            call.resolve();
        });
    }

    private Tab tabById(int id) {
        // Linear scan over at most MAX_TABS entries.
        for (Tab tab : tabs) if (tab.id == id) return tab;
        return null;
    }

    private void notice(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void setVisible(boolean shown) {
        // Hide and show before the first open, or after teardown, do nothing.
        if (overlay == null) return;
        boolean changed = visible != shown;
        visible = shown;
        overlay.setVisibility(shown ? View.VISIBLE : View.GONE);
        // System Back is intercepted only while the browser is visible.
        if (backCallback != null) backCallback.setEnabled(shown);
        if (shown) {
            // Keeps the overlay above any content views added to the activity after it.
            overlay.bringToFront();
        } else {
            hideKeyboard();
            // address is set together with overlay in buildChrome and cleared with it in teardown,
            // so it is non-null here.
            address.clearFocus();
        }
        if (changed) emitState();
    }

    private void navigateFromBar() {
        String target = sanitizeUrl(address.getText().toString());
        // Also covers the case of no active tab, with the same message.
        if (target == null || active == null) {
            notice("Enter an https:// site address.");
            return;
        }
        hideKeyboard();
        address.clearFocus();
        // Loads in the current tab; the address bar never opens a new one.
        active.web.loadUrl(target);
    }

    private void setTabUrl(Tab tab, String url) {
        String next = url == null ? "" : url;
        // Compares hosts, not full URLs, so a path or route change on the same host does not
        // rebuild the strip or send state.
        boolean originChanged = !hostLabel(next).equals(hostLabel(tab.url));
        tab.url = next;
        if (tab == active) showUrl(next);
        if (originChanged) {
            rebuildStrip();
            emitState();
        }
    }

    private void showUrl(String url) {
        // Skipped while the bar has focus so the user's typing is not overwritten.
        if (address != null && !address.hasFocus()) {
            address.setText(hostLabel(url));
        }
    }

    private void syncProgress() {
        if (progress == null || active == null) return;
        progress.setProgress(active.progress);
        // Hidden at 100, which is also the starting value of a new tab.
        progress.setVisibility(active.progress >= 100 ? View.GONE : View.VISIBLE);
    }

    private void syncNav() {
        if (active == null || active.web == null || backBtn == null) return;
        // Unavailable directions are dimmed to 35% alpha; the buttons stay enabled and
        // goBack/goForward check history themselves.
        backBtn.setAlpha(active.web.canGoBack() ? 1f : 0.35f);
        forwardBtn.setAlpha(active.web.canGoForward() ? 1f : 0.35f);
    }

    private JSObject stateObject() {
        JSObject state = new JSObject();
        // "open" needs both a built overlay and at least one tab; "visible" is reported false
        // whenever it is not open.
        boolean open = overlay != null && !tabs.isEmpty();
        state.put("open", open);
        state.put("visible", open && visible);
        state.put("bridge", bridgeReady);
        state.put("activeId", active == null ? 0 : active.id);
        JSArray list = new JSArray();
        for (Tab tab : tabs) {
            JSObject entry = new JSObject();
            entry.put("id", tab.id);
            entry.put("url", tab.url);
            // Empty until the tab's page has said hello.
            entry.put("origin", tab.eventOrigin == null ? "" : tab.eventOrigin);
            list.put(entry);
        }
        state.put("tabs", list);
        return state;
    }

    private static GradientDrawable pill(int fill, int stroke, int radius, int strokePx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // A stroke width of 0 draws no border, as used by the Wallet button.
        if (strokePx > 0) drawable.setStroke(strokePx, stroke);
        return drawable;
    }
}
