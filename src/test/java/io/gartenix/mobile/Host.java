package io.gartenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowWebViewCompat;

/**
 * Runs MainActivity (created, started, resumed) as the host would, and plays the ways in: the
 * wallet page's plugin calls through Capacitor's bridge, a dapp page's messages to its tab, and
 * a person's taps and typing on the browser overlay.
 */
public final class Host {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /** Event names of the wallet page's listeners, by callback id. */
    private final Map<String, String> listeners = new HashMap<>();
    private int callbackSeq;
    private int toastsSeen;

    public WebView walletPage() {
        return activity.getBridge().getWebView();
    }

    public DappBrowserPlugin browser() {
        return (DappBrowserPlugin) activity.getBridge().getPlugin("DappBrowser").getInstance();
    }

    /** The wallet page calls a plugin; answers the callback id that its replies carry. */
    public String call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackSeq);
        if ("addListener".equals(methodName)) listeners.put(callbackId, options.getString("eventName"));
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).put("type", "message");
        ShadowWebViewCompat.postFromPage(walletPage(), "androidBridge", message.toString(),
            Uri.parse("https://localhost"), true);
        idle();
        return callbackId;
    }

    /** The last reply to that call, or null. */
    public JSONObject reply(String callbackId) throws Exception {
        JSONObject last = null;
        for (JSONObject message : walletMessages(0)) {
            if (callbackId.equals(message.optString("callbackId"))) last = message;
        }
        return last;
    }

    /** Calls and answers the reply's data; fails with the error when the call is rejected. */
    public JSONObject resolve(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = reply(call(pluginId, methodName, options));
        if (reply == null || !reply.getBoolean("success")) throw new AssertionError(methodName + ": " + reply);
        return reply.optJSONObject("data");
    }

    /** What reached the wallet page from the given index on, each parsed. */
    public List<JSONObject> walletMessages(int from) throws Exception {
        List<String> posted = ShadowWebViewCompat.posted(walletPage());
        List<JSONObject> out = new ArrayList<>();
        for (String message : posted.subList(from, posted.size())) out.add(new JSONObject(message));
        return out;
    }

    /** The event name when message is an event for one of the page's listeners, else null. */
    public String eventName(JSONObject message) {
        return listeners.get(message.optString("callbackId"));
    }

    /** The data of each event of that name that reached the wallet page. */
    public List<JSONObject> events(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : walletMessages(0)) {
            if (name.equals(eventName(message))) out.add(message.getJSONObject("data"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<DappBrowserPlugin.Tab> tabs() throws Exception {
        Field tabs = DappBrowserPlugin.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        return (List<DappBrowserPlugin.Tab>) tabs.get(browser());
    }

    public DappBrowserPlugin.Tab tab(int tabId) throws Exception {
        for (DappBrowserPlugin.Tab tab : tabs()) if (tab.id == tabId) return tab;
        throw new AssertionError("no open tab " + tabId);
    }

    /** The page in a tab posts data; origin null means the origin of the tab's current page. */
    public boolean pageSays(WebView web, String data, String origin, boolean mainFrame) {
        if (origin == null) {
            Uri page = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
            origin = page.getScheme() + "://" + page.getEncodedAuthority();
        }
        boolean heard = ShadowWebViewCompat.postFromPage(web, "GartenixNative", data, Uri.parse(origin), mainFrame);
        idle();
        return heard;
    }

    /** The page in a tab follows a link: the tab's policy decides, and an allowed page loads. */
    public boolean pageNavigates(WebView web, String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        boolean blocked = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
        if (!blocked && mainFrame) web.loadUrl(url);
        idle();
        return !blocked;
    }

    /** A person taps the shown control whose content description, else text, is label. */
    public void tap(String label) {
        View view = find(v -> v.isShown() && label.contentEquals(String.valueOf(v.getContentDescription())));
        if (view == null) view = find(v -> v.isShown() && v instanceof TextView && label.contentEquals(((TextView) v).getText()));
        if (view == null) throw new AssertionError("no control " + label);
        view.performClick();
        idle();
    }

    /** A person types into the address bar and presses Go. */
    public EditText type(String text) {
        EditText address = (EditText) find(v -> v instanceof EditText);
        address.requestFocus();
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        return address;
    }

    /** Each notice shown since the last look (the latest text stands for those shown at once). */
    public List<String> newNotices() {
        List<String> out = new ArrayList<>();
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) out.add(ShadowToast.getTextOfLatestToast());
        toastsSeen = count;
        return out;
    }

    /** The first view of the activity's window, in tree order, that matches. */
    public View find(Predicate<View> match) {
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs what the plugin thread and the main thread have queued, until both are quiet. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
