/*
 * Resolves the application's display label, from its string resource when it has one.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;

/**
 * The application's name, as the share text names it.
 */
final class AppInfo {

    // The resource of the application's label.
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        // A labelRes of 0 means there is no label resource, so the package manager's label for the
        // application info is used instead.
        return labelRes != 0 ? context.getString(labelRes) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
