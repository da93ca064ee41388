/*
 * Checks three widget helpers under Robolectric. ImageViewHelper loads srcCompat, tint and tint
 * mode from attributes and tints the image drawable. A keyboard commit passes through
 * ContentReceiver and ContentInputConnection to the view's OnReceiveContentListener, or on to the
 * wrapped connection when the listener hands the payload back. ContentCommitHandler's
 * shouldKeepOnScreen follows Cordova's SplashScreenPlugin. Each test builds its own views and
 * listeners, so nothing carries over between tests.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;
import android.widget.ImageView;

import androidx.appcompat.widget.TintInfo;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;

import app.inputcontent.ContentCommitHandler;
import app.inputcontent.ContentInputConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.SplashScreenPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The widget helpers: ImageViewHelper, IME content and the splash state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetHelpersTest {
    /**
     * Taken through setup() so views get a themed, resumed Context; JUnit makes a new test
     * instance per method, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The attributes a layout would pass: srcCompat pointing at a drawable resource, a red tint
     * and the mode written as "multiply". The same set goes to an empty and a filled view, so only
     * the view's prior drawable differs between the two cases.
     */
    private AttributeSet imageAttributes() {
        return Robolectric.buildAttributeSet()
            .addAttribute(androidx.appcompat.R.attr.srcCompat, "@drawable/splash")
            .addAttribute(androidx.appcompat.R.attr.tint, "#FF0000")
            .addAttribute(androidx.appcompat.R.attr.tintMode, "multiply")
            .build();
    }

    /**
     * With no drawable yet, the helper must load srcCompat and set both the tint list, whose
     * default colour is the red given, and the mode parsed from "multiply".
     */
    @Test
    public void loadAttributesLoadsSrcCompatOnlyIntoAnEmptyViewThenTints() {
        ImageView empty = new ImageView(activity);
        new ImageViewHelper(empty).loadAttributes(imageAttributes(), 0);
        assertNotNull(empty.getDrawable());
        assertEquals(Color.RED, empty.getImageTintList().getDefaultColor());
        assertEquals(PorterDuff.Mode.MULTIPLY, empty.getImageTintMode());

        // A view that already has a drawable must keep that very object; assertSame checks
        // identity, so swapping in an equal drawable would also fail.
        ImageView filled = new ImageView(activity);
        Drawable own = new ColorDrawable(Color.BLUE);
        filled.setImageDrawable(own);
        new ImageViewHelper(filled).loadAttributes(imageAttributes(), 0);
        assertSame(own, filled.getDrawable());
    }

    @Test
    public void applyImageTintTintsOnlyWithTintInfo() {
        // Before any tint info exists, applyImageTint must leave the drawable with no colour
        // filter.
        ImageView view = new ImageView(activity);
        view.setImageDrawable(new ColorDrawable(Color.BLUE));
        ImageViewHelper helper = new ImageViewHelper(view);
        helper.applyImageTint();
        assertNull(view.getDrawable().getColorFilter());
        // Only a tint list is set and flagged, and no mode is given, yet a colour filter is still
        // expected.
        helper.tintInfo = new TintInfo();
        helper.tintInfo.mTintList = ColorStateList.valueOf(Color.GREEN);
        helper.tintInfo.mHasTintList = true;
        helper.applyImageTint();
        assertNotNull(view.getDrawable().getColorFilter());
    }

    @Test
    public void committedContentReachesTheViewsListenerWithItsLinkAndExtras() {
        ContentReceiver view = new ContentReceiver(activity);
        // A one-slot array, because the lambda can only write to an effectively final variable.
        ContentInfoCompat[] received = new ContentInfoCompat[1];
        // Returning null tells ViewCompat the listener consumed the whole payload, so nothing is
        // passed on.
        ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, payload) -> {
            received[0] = payload;
            return null;
        });
        EditorInfo editorInfo = new EditorInfo();
        // ContentReceiver copies the listener's MIME types into the EditorInfo and returns its
        // wrapper connection, which the cast relies on.
        ContentInputConnection connection = (ContentInputConnection) view.onCreateInputConnection(editorInfo);
        assertEquals("image/*", EditorInfoCompat.getContentMimeTypes(editorInfo)[0]);
        Uri content = Uri.parse("content://keyboard/cat.gif");
        Bundle extras = new Bundle();
        extras.putString("from", "keyboard");
        // The third argument is the link URI, which the listener must see as getLinkUri.
        InputContentInfo info = new InputContentInfo(content,
            new ClipDescription("cat", new String[] {"image/gif"}), Uri.parse("https://example.org/cat"));
        assertTrue(connection.commitContent(info, 1, extras));
        assertEquals(content, received[0].getClip().getItemAt(0).getUri());
        assertEquals("https://example.org/cat", received[0].getLinkUri().toString());
        assertEquals("keyboard", received[0].getExtras().getString("from"));
        // The original InputContentInfo travels, as the same object, in the extras under
        // androidx's key, beside the keyboard's own "from" extra.
        assertSame(info, received[0].getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO"));
    }

    @Test
    public void declinedContentFallsThroughToTheWrappedConnection() {
        ContentReceiver view = new ContentReceiver(activity);
        // Returning the payload unchanged declines all of it, so the commit must fall through to
        // the wrapped connection.
        ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, payload) -> payload);
        boolean[] wrappedGotIt = {false};
        // Built by hand around a BaseInputConnection whose commitContent only records the call and
        // answers true; that true is what the wrapper must return.
        ContentInputConnection connection = new ContentInputConnection(new BaseInputConnection(view, true) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                wrappedGotIt[0] = true;
                return true;
            }
        }, new ContentCommitHandler(view));
        // Passing null opts checks that the wrapper copes with no extras.
        InputContentInfo info = new InputContentInfo(Uri.parse("content://keyboard/x.png"),
            new ClipDescription("x", new String[] {"image/png"}));
        assertTrue(connection.commitContent(info, 0, null));
        assertTrue(wrappedGotIt[0]);
    }

    @Test
    public void splashIsVisibleUntilCordovasPluginLetsItGo() throws Exception {
        // A fresh plugin holds the splash, so the handler must report true before "hide" and false
        // after.
        SplashScreenPlugin plugin = new SplashScreenPlugin();
        ContentCommitHandler handler = new ContentCommitHandler(plugin);
        assertTrue(handler.shouldKeepOnScreen());
        // The context has no web view to deliver a result to, so sendPluginResult is overridden to
        // drop it.
        plugin.execute("hide", new JSONArray(), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
            }
        });
        assertFalse(handler.shouldKeepOnScreen());
    }
}
