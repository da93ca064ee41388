/*
 * Reads the steps file one line at a time, sends each JSON step into Host according to the first
 * key it has, and after each step prints only what is new. A wallet-page message is new from index
 * walletSeen on. A message posted to a tab's page is new past the count stored in tabPosts. A
 * notice is new since the last call to newNotices. Plugin calls, page messages and navigations,
 * taps, typing, back presses and lifecycle moves all go through the same Host, so later steps see
 * the state that earlier ones left.
 */
package io.gartenix.mobile;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowWebViewCompat;

/**
 * The start: MainActivity under Robolectric, driven by the steps file named by -Dsteps, one JSON
 * object a line (see README.md). Prints each reply and event that reaches the wallet page, each
 * message posted back to a tab's page, and each notice shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        // With no -Dsteps the default is empty, and the run stops before any activity is built.
        if (steps.isEmpty()) throw new IllegalArgumentException("name a steps file: -Dsteps=FILE");
        Host host = new Host();
        // Insertion order keeps tabs printed in the order they were first seen, and putIfAbsent
        // keeps a closed tab's WebView, so later posts to it still print.
        Map<WebView, Integer> tabPages = new LinkedHashMap<>();
        Map<WebView, Integer> tabPosts = new LinkedHashMap<>();
        int walletSeen = 0;
        for (String line : Files.readAllLines(Path.of(steps))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            // The keys are tested in this order, so a line that has both pluginId and tabId counts
            // as a plugin call.
            if (step.has("pluginId")) {
                host.call(step.getString("pluginId"), step.getString("methodName"),
                    step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
            } else if (step.has("tabId")) {
                WebView web = host.tab(step.getInt("tabId")).web;
                boolean mainFrame = step.optBoolean("mainFrame", true);
                if (step.has("navigate")) {
                    host.pageNavigates(web, step.getString("navigate"), mainFrame);
                } else if (!host.pageSays(web, step.getString("data"), step.optString("origin", null), mainFrame)) {
                    System.out.println("  (nothing in the page listens)");
                }
            } else if (step.has("tap")) {
                host.tap(step.getString("tap"));
            } else if (step.has("type")) {
                host.type(step.getString("type"));
            } else if (step.has("back")) {
                host.activity.getOnBackPressedDispatcher().onBackPressed();
                // The back press can queue work on the loopers, so idle runs it before any output
                // is collected.
                Host.idle();
            } else if (step.has("activity")) {
                switch (step.getString("activity")) {
                    // Each step moves the controller one lifecycle state, so the file must give
                    // them in a legal order, such as pause before stop.
                    case "pause": host.controller.pause(); break;
                    case "stop": host.controller.stop(); break;
                    case "restart": host.controller.restart(); break;
                    case "resume": host.controller.resume(); break;
                    default: throw new IllegalArgumentException(line);
                }
                Host.idle();
            } else {
                throw new IllegalArgumentException("unknown step: " + line);
            }
            for (JSONObject message : host.walletMessages(walletSeen)) {
                // Counting each printed message moves the start index for the next step, so no
                // message prints twice.
                walletSeen++;
                String event = host.eventName(message);
                if (event != null) {
                    System.out.println("  event " + event + " " + message.opt("data"));
                } else {
                    System.out.println("  reply " + message.optString("pluginId") + "." + message.optString("methodName")
                        + (message.optBoolean("success") ? " " + message.opt("data") : " error " + message.opt("error")));
                }
            }
            for (DappBrowserPlugin.Tab tab : host.tabs()) tabPages.putIfAbsent(tab.web, tab.id);
            for (Map.Entry<WebView, Integer> page : tabPages.entrySet()) {
                var posted = ShadowWebViewCompat.posted(page.getKey());
                // A page seen for the first time starts at 0; with 3 messages posted and a stored
                // count of 1, messages 2 and 3 print.
                for (String message : posted.subList(tabPosts.getOrDefault(page.getKey(), 0), posted.size())) {
                    System.out.println("  to tab " + page.getValue() + " page " + message);
                }
                tabPosts.put(page.getKey(), posted.size());
            }
            // When several notices were shown during one step, only the latest one's text prints.
            for (String notice : host.newNotices()) System.out.println("  notice " + notice);
        }
    }
}
