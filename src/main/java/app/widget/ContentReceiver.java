package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;

import app.inputcontent.ContentCommitHandler;
import app.inputcontent.ContentInputConnection;

/**
 * A text field that takes content (images, GIFs) from the keyboard: what the keyboard commits
 * reaches the OnReceiveContentListener set with ViewCompat.setOnReceiveContentListener.
 */
public class ContentReceiver extends EditText {
    public ContentReceiver(Context context) {
        super(context);
    }

    public ContentReceiver(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        if (connection == null) {
            return null;
        }
        // Tells the keyboard which content types the listener takes.
        String[] mimeTypes = ViewCompat.getOnReceiveContentMimeTypes(this);
        if (mimeTypes != null) {
            EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);
        }
        return new ContentInputConnection(connection, new ContentCommitHandler(this));
    }
}
