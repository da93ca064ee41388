package app.widget;

import android.graphics.drawable.Drawable;
import android.os.Build;

/** The drawable fix that androidx keeps package-private. */
final class DrawableUtils {
    private DrawableUtils() {}

    /**
     * On API 29 and 30 a ColorStateListDrawable shows its default colour until its state
     * changes, so the state is changed once and set back.
     */
    static void fixDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            && "android.graphics.drawable.ColorStateListDrawable".equals(drawable.getClass().getName())) {
            int[] state = drawable.getState();
            drawable.setState(state.length == 0 ? new int[] {android.R.attr.state_checked} : new int[0]);
            drawable.setState(state);
        }
    }
}
