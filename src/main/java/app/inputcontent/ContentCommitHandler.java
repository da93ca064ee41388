/*
 * Routes content that an input method commits, such as an image, into the host view's
 * receive-content pipeline, and separately reports a splash screen's keep-on-screen flag. Each of
 * the two methods casts the shared host to its own type, a SplashScreenPlugin or a
 * ContentReceiver, and throws ClassCastException if the host is not that type. commitContent
 * reports success only when the receivers consume the whole payload.
 */
package app.inputcontent;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.lang.reflect.Field;

import org.apache.cordova.SplashScreenPlugin;

import app.widget.ContentReceiver;

public final class ContentCommitHandler implements SplashScreen.KeepOnScreenCondition {
    public final Object host;

    public ContentCommitHandler(Object host) {
        this.host = host;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The field is looked up again on every poll; a missing field or blocked access surfaces
        // as IllegalStateException rather than a default of false.
        SplashScreenPlugin plugin = (SplashScreenPlugin) this.host;
        // The served plugin keeps this state in a private field and offers no accessor.
        try {
            Field keepOnScreen = SplashScreenPlugin.class.getDeclaredField("keepOnScreen");
            keepOnScreen.setAccessible(true);
            return keepOnScreen.getBoolean(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean commitContent(InputContentInfoCompat inputContentInfoWrapper, int flags, Bundle bundle) {
        ContentReceiver view = (ContentReceiver) this.host;
        // The read grant is requested only on API 25 and up, and only when the flag is set; a
        // failed request returns false, so a wrapping connection can fall back to its target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
            && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfoWrapper.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContentInfoWrapper.unwrap();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                // Copying keeps the caller's bundle unchanged when the content info extra is
                // added.
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ClipData clipData = new ClipData(inputContentInfoWrapper.getDescription(), new ClipData.Item(inputContentInfoWrapper.getContentUri()));
        // The builder picks the platform's ContentInfo from API 31 and its own form below, with
        // the same clip and the input method as source on every API level.
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(inputContentInfoWrapper.getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns whatever the receivers left unconsumed, so null means
        // everything was taken and the commit counts as handled.
        return ViewCompat.performReceiveContent(view, builder.build()) == null;
    }
}
