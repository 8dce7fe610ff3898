package com.alnedor.ninholettreaunefemme;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources read from the current theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of the context with the theme themeRes laid over it. */
    static int getThemeColor(Context context, int themeRes) {
        return getAttrColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 160 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour faded halfway towards the theme colour. */
    static int getInactiveColor(int themeColor, int activeColor) {
        return Color.rgb((Color.red(themeColor) + Color.red(activeColor)) / 2,
                (Color.green(themeColor) + Color.green(activeColor)) / 2,
                (Color.blue(themeColor) + Color.blue(activeColor)) / 2);
    }
}
