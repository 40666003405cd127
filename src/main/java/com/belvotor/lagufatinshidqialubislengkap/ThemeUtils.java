/*
 * Wraps theme attribute lookups. The colour and resource helpers resolve an attribute through the
 * context's theme, the text colour helpers read it through a styled attribute array, and
 * getThemedContext gives a context with another theme applied.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// Reads colours and resources from the current theme.
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The colour the theme gives the attribute, or -1 when it gives none.
    public static int getColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references, so an attribute that points at a colour resource
        // ends with that resource's id set.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        // With no resource behind it, a literal colour sits in value.data.
        return value.data;
    }

    // The resource id the theme gives the attribute, or 0 when it gives none.
    public static int getResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Zero is also what an attribute holding a literal, non-resource value gives.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        // The TypedArray is recycled in finally so it returns to the pool even when getColor
        // throws.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
