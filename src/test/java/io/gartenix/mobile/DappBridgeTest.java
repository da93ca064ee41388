/*
 * Drives the page-to-wallet bridge of DappBrowser through Host. Tabs are opened with a script, and
 * pageSays feeds page messages in with an origin and a main-frame flag. The wallet side's view is
 * read from "rpc" listener events, and replies to the page from ShadowWebViewCompat's posted list.
 * The tests fix the hello handshake that binds a tab's origin, delivery only after a listener
 * exists and only from the selected tab, the respond and emit routing, size and count limits, and
 * which senders are not heard.
 */
package io.gartenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowWebViewCompat;

/** The page-to-wallet bridge of the browser's tabs. */
@RunWith(RobolectricTestRunner.class)
public class DappBridgeTest {
    /**
     * Passing a script is what turns the bridge on, and this same string is expected back from
     * ShadowWebViewCompat.scripts.
     */
    private static final String SCRIPT = "window.gartenix = GartenixNative;";
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Opens a bridged tab, asserts the reply says so, and returns that tab's WebView looked up by
     * the tabId in the reply.
     */
    private WebView open(String url) throws Exception {
        JSONObject opened = host.resolve("DappBrowser", "open", new JSONObject().put("url", url).put("script", SCRIPT));
        assertTrue(opened.getBoolean("bridge"));
        return host.tab(opened.getInt("tabId")).web;
    }

    /**
     * Requests that arrive before this listener exists are held and delivered once it is added.
     */
    private void listen() throws Exception {
        host.call("DappBrowser", "addListener", new JSONObject().put("eventName", "rpc"));
    }

    /**
     * A minimal JSON-RPC request; for example, request(7) gives
     * {"jsonrpc":"2.0","id":7,"method":"eth_accounts"}.
     */
    private static String request(int id) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"eth_accounts\"}";
    }

    /**
     * The newest message posted to the page, or null when none was posted.
     */
    private static String lastPosted(WebView web) {
        List<String> posted = ShadowWebViewCompat.posted(web);
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    @Test
    public void openInstallsTheListenerAndScriptOnlyWithAScript() throws Exception {
        // Without a script the reply says bridge false and tab 1 does not take a page message. A
        // later open without a script still reports bridge true and installs the one script again.
        JSONObject plain = host.resolve("DappBrowser", "open", new JSONObject().put("url", "a.example.org"));
        assertFalse(plain.getBoolean("bridge"));
        assertFalse(host.pageSays(host.tab(1).web, request(1), null, true));
        WebView bridged = open("b.example.org");
        assertEquals(List.of(SCRIPT), ShadowWebViewCompat.scripts(bridged));
        JSONObject again = host.resolve("DappBrowser", "open", new JSONObject().put("url", "c.example.org"));
        assertTrue(again.getBoolean("bridge"));
        assertEquals(List.of(SCRIPT), ShadowWebViewCompat.scripts(host.tab(3).web));
    }

    @Test
    public void helloBindsTheOriginAndARequestWaitsForTheListenerThenItsReply() throws Exception {
        WebView web = open("https://app.example.org:8443/swap");
        host.pageSays(web, "gartenix:hello", null, true);
        JSONObject tab = host.resolve("DappBrowser", "getState", new JSONObject()).getJSONArray("tabs").getJSONObject(0);
        assertEquals("https://app.example.org:8443", tab.getString("origin"));
        // Sent before listen(), so the rpc event only appears once the listener is added. The
        // event carries a rid ("n1" here), the tab, origin, url and the raw request as a string.
        host.pageSays(web, request(7), null, true);
        listen();
        JSONObject rpc = host.events("rpc").get(0);
        assertEquals("{\"rid\":\"n1\",\"tabId\":1,\"origin\":\"https:\\/\\/app.example.org:8443\","
            + "\"url\":\"https:\\/\\/app.example.org:8443\\/swap\",\"payload\":" + JSONObject.quote(request(7)) + "}",
            rpc.toString());
        // Only the first respond for n1 reaches the page; a second one for the same rid and one
        // for the unknown n99 post nothing.
        host.resolve("DappBrowser", "respond", new JSONObject().put("rid", "n1").put("payload", "{\"id\":7,\"result\":[]}"));
        host.resolve("DappBrowser", "respond", new JSONObject().put("rid", "n1").put("payload", "again"));
        host.resolve("DappBrowser", "respond", new JSONObject().put("rid", "n99").put("payload", "x"));
        assertEquals(List.of("{\"id\":7,\"result\":[]}"), ShadowWebViewCompat.posted(web));
    }

    @Test
    public void emitReachesTheTabOnlyFromTheOriginItSaidHelloFrom() throws Exception {
        WebView web = open("app.example.org");
        host.pageSays(web, "gartenix:hello", null, true);
        // "app.example.org" was opened as https, so only an emit naming that origin is posted; the
        // other origin's payload is dropped.
        host.resolve("DappBrowser", "emit", new JSONObject().put("tabId", 1).put("origin", "https://evil.example.org").put("payload", "no"));
        host.resolve("DappBrowser", "emit", new JSONObject().put("tabId", 1).put("origin", "https://app.example.org").put("payload", "yes"));
        assertEquals(List.of("yes"), ShadowWebViewCompat.posted(web));
    }

    @Test
    public void aBackgroundTabsRequestWaitsUntilItIsSelected() throws Exception {
        // Opening the second tab makes it active, so the first tab's request raises no event until
        // tab 1 is selected.
        listen();
        WebView first = open("a.example.org");
        open("b.example.org");
        host.pageSays(first, request(1), null, true);
        assertEquals(0, host.events("rpc").size());
        host.resolve("DappBrowser", "selectTab", new JSONObject().put("tabId", 1));
        assertEquals(1, host.events("rpc").get(0).getInt("tabId"));
    }

    @Test
    public void tooLargeAndTooManyRequestsAreRefusedWhenTheyHaveAnId() throws Exception {
        listen();
        WebView web = open("a.example.org");
        // An over-size request with an id gets an error reply that echoes the id as the string
        // "5". An over-size string with no id gets no reply, so the posted count stays at 1.
        String large = "{\"id\":5,\"params\":\"" + "x".repeat(200_000) + "\"}";
        host.pageSays(web, large, null, true);
        assertEquals("{\"id\":\"5\",\"error\":{\"code\":-32602,\"message\":\"This request is too large for the wallet.\"}}",
            lastPosted(web));
        host.pageSays(web, "\"" + "x".repeat(200_000) + "\"", null, true);
        assertEquals(1, ShadowWebViewCompat.posted(web).size());
        // 64 requests in flight all reach the listener; the 65th (id 64) is refused with code
        // -32005 and raises no event.
        for (int i = 0; i < 64; i++) host.pageSays(web, request(i), null, true);
        assertEquals(64, host.events("rpc").size());
        host.pageSays(web, request(64), null, true);
        assertTrue(lastPosted(web).contains("\"id\":\"64\",\"error\":{\"code\":-32005"));
        assertEquals(64, host.events("rpc").size());
    }

    @Test
    public void aBackgroundQueueHoldsThirtyTwo() throws Exception {
        // Tab 1 is in the background, so of 33 requests 32 are queued and the 33rd (id 32) is
        // refused; a hello from the page then leaves the queue empty.
        WebView first = open("a.example.org");
        open("b.example.org");
        for (int i = 0; i < 33; i++) host.pageSays(first, request(i), null, true);
        assertEquals(32, host.tab(1).queue.size());
        assertTrue(lastPosted(first).contains("\"id\":\"32\",\"error\":{\"code\":-32005"));
        host.pageSays(first, "gartenix:hello", null, true);
        assertEquals(0, host.tab(1).queue.size());
    }

    @Test
    public void subframesInsecureOriginsAndClosedTabsAreNotHeard() throws Exception {
        // Neither a subframe request (flag false) nor a request or hello from an http origin
        // raises an event. Once tab 1 is closed, its old WebView is not heard even from https.
        listen();
        WebView web = open("a.example.org");
        host.pageSays(web, request(1), null, false);
        host.pageSays(web, request(2), "http://a.example.org", true);
        host.pageSays(web, "gartenix:hello", "http://a.example.org", true);
        assertEquals(0, host.events("rpc").size());
        open("b.example.org");
        host.resolve("DappBrowser", "closeTab", new JSONObject().put("tabId", 1));
        host.pageSays(web, request(3), "https://a.example.org", true);
        assertEquals(0, host.events("rpc").size());
    }
}
