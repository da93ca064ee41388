/*
 * Intercepts commitContent on an existing input connection: the handler gets the first try, and
 * the wrapped connection gets the call only when the handler returns false. Every other call goes
 * straight to the wrapped connection.
 */
package app.inputcontent;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Wraps an InputConnection so that commitContent calls are routed to a ContentCommitHandler.
 */
public final class ContentInputConnection extends InputConnectionWrapper {
    public final ContentCommitHandler committer;

    public ContentInputConnection(InputConnection inputConnection, ContentCommitHandler committer) {
        super(inputConnection, false);
        this.committer = committer;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        // The platform InputContentInfo exists from API 25, so below that, or for null input, the
        // handler receives null.
        InputContentInfoCompat inputContentInfoWrapper = inputContentInfo == null ? null : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? InputContentInfoCompat.wrap(inputContentInfo) : null;
        if (this.committer.commitContent(inputContentInfoWrapper, flags, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}
