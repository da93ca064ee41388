/*
 * Applies an image view's AppCompat attributes and its tint. loadAttributes runs with the view's
 * attribute set: it records the attribute data on the view, loads srcCompat when no drawable is
 * set yet, passes the drawable to DrawableUtils.fixDrawable, and copies tint and tintMode onto the
 * view. applyImageTint later reapplies tintInfo to the current drawable using the view's present
 * drawable state.
 */
package app.widget;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintInfo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;

public final class ImageViewHelper {
    public final ImageView imageView;
    public int resId = 0;
    public TintInfo tintInfo;

    public ImageViewHelper(ImageView imageView) {
        this.imageView = imageView;
    }

    public final void loadAttributes(AttributeSet attributeSet, int defStyleAttr) {
        TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(this.imageView.getContext(), attributeSet, R.styleable.AppCompatImageView, defStyleAttr, 0);
        TypedArray typedArray = attributes.getWrappedTypeArray();
        // Stores the resolved attribute data on the view for attribute inspection; this must
        // happen before the typed array is recycled.
        ViewCompat.saveAttributeDataForStyleable(this.imageView, this.imageView.getContext(), R.styleable.AppCompatImageView, attributeSet, typedArray, defStyleAttr, 0);
        try {
            Drawable drawable = this.imageView.getDrawable();
            int resourceId;
            // The srcCompat resource is loaded only when the view has no drawable yet, so one
            // already set takes precedence. -1 marks the attribute as absent.
            if (drawable == null && (resourceId = typedArray.getResourceId(R.styleable.AppCompatImageView_srcCompat, -1)) != -1 && (drawable = AppCompatResources.getDrawable(this.imageView.getContext(), resourceId)) != null) {
                this.imageView.setImageDrawable(drawable);
            }
            if (drawable != null) {
                DrawableUtils.fixDrawable(drawable);
            }
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tint)) {
                this.imageView.setImageTintList(attributes.getColorStateList(R.styleable.AppCompatImageView_tint));
            }
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tintMode)) {
                // An unknown or unreadable value reaches parseTintMode as -1 and yields its null
                // default.
                this.imageView.setImageTintMode(androidx.appcompat.widget.DrawableUtils.parseTintMode(typedArray.getInt(R.styleable.AppCompatImageView_tintMode, -1), null));
            }
        } finally {
            // Recycling in finally releases the array even when loading the drawable throws.
            attributes.recycle();
        }
    }

    public final void applyImageTint() {
        Drawable drawable = this.imageView.getDrawable();
        if (drawable != null) {
            DrawableUtils.fixDrawable(drawable);
        }
        // A null tintInfo means no tint has been requested, so only the fix step runs.
        if (drawable == null || this.tintInfo == null) {
            return;
        }
        DrawableTintHelper.tintDrawable(drawable, this.tintInfo, this.imageView.getDrawableState());
    }
}
