/*
 * Helpers that read attribute values and colours from a context's theme.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    // The resource id a theme attribute names, or 0 when the theme does not set it.
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    // The theme's primary text colour.
    static int getPrimary(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // White is the fallback when the theme does not define the attribute.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    // color with the alpha of the theme's secondary text colour, for controls that are off.
    static int getSecondaryColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int secondary = a.getColor(0, color);
        a.recycle();
        // Keeps the RGB of color and takes the alpha of the secondary colour: color 0xFF2196F3
        // with secondary 0x8A000000 gives 0x8A2196F3.
        return (color & 0x00FFFFFF) | (secondary & 0xFF000000);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The resolveAttribute result is not checked, so an attribute the theme does not set
        // returns 0, the default data of a new TypedValue.
        return value.data;
    }
}
