package app.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintInfo;

/** Tints a drawable from a TintInfo, which androidx does only package-privately. */
final class DrawableTintHelper {
    private DrawableTintHelper() {}

    /**
     * Applies the tint list's colour for the view's drawable state, with the tint mode or
     * SRC_IN; without a tint list or mode the drawable's filter is cleared.
     */
    static void tintDrawable(Drawable drawable, TintInfo tintInfo, int[] drawableState) {
        ColorStateList tintList = tintInfo.mHasTintList ? tintInfo.mTintList : null;
        PorterDuff.Mode tintMode = tintInfo.mHasTintMode ? tintInfo.mTintMode : PorterDuff.Mode.SRC_IN;
        if (tintList == null || tintMode == null) {
            drawable.clearColorFilter();
            return;
        }
        drawable.setColorFilter(new PorterDuffColorFilter(
            tintList.getColorForState(drawableState, tintList.getDefaultColor()), tintMode));
    }
}
