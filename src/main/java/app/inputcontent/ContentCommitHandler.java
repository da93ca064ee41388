package app.inputcontent;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import compat.InputContentInfoWrapper;

import org.apache.cordova.SplashScreenPlugin;

import splash.SplashStateProvider;

import viewcompat.ContentInfoBuilder;
import viewcompat.ContentInfoBuilderImpl;
import viewcompat.ViewCompatHelper;

import app.widget.ContentReceiver;

public final class ContentCommitHandler implements SplashStateProvider {
    public final Object host;

    public ContentCommitHandler(Object host) {
        this.host = host;
    }

    @Override
    public boolean isSplashVisible() {
        // host is cast differently by each method: this one needs a SplashScreenPlugin,
        // commitContent needs a ContentReceiver. Calling the method that does not match the host's
        // actual type throws ClassCastException.
        return SplashScreenPlugin.a((SplashScreenPlugin) this.host);
    }

    public boolean commitContent(InputContentInfoWrapper inputContentInfoWrapper, int flags, Bundle bundle) {
        ContentReceiver view = (ContentReceiver) this.host;
        // Flag bit 1 asks for read permission on the content URI, and this only applies on API 25
        // and later. If the grant fails, returning false lets the caller fall back.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((InputContentHandle) inputContentInfoWrapper.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((InputContentHandle) inputContentInfoWrapper.impl).getInputContentInfo();
            // The caller's bundle is copied rather than changed, and a new one is made when it is
            // null.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        InputContentHandle inputContentHandle = (InputContentHandle) inputContentInfoWrapper.impl;
        ClipData clipData = new ClipData(inputContentHandle.getDescription(), new ClipData.Item(inputContentHandle.getContentUri()));
        ContentInfoBuilder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            // Both branches build the same clip with source 2, so the result is the same on every
            // API level.
            builder = new InputContentInfoWrapper(clipData, 2);
        } else {
            ContentInfoBuilderImpl builderImpl = new ContentInfoBuilderImpl();
            builder = builderImpl;
            builderImpl.clip = clipData;
            builderImpl.source = 2;
        }
        builder.setLinkUri(inputContentHandle.getLinkUri());
        builder.setExtras(bundle);
        // Returns true only when performReceiveContent returns null.
        return ViewCompatHelper.performReceiveContent(view, builder.build()) == null;
    }
}
