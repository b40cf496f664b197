package com.mivorio.dev720744.app832398;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewParent;

/**
 * View helpers that branch on the running API level.
 */
public final class ViewUtils {

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16. Older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        }
        else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setDimensionRatio(View view, String ratio) {
        // A null ratio leaves the view untouched.
        if (ratio == null) {
            return;
        }

        ViewParent parent = view.getParent();
        // Acts only when the parent is a ConstraintLayout. Otherwise it does nothing.
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout v = (ConstraintLayout) parent;

            // Copy the current constraints of every child of the parent layout.
            ConstraintSet cs = new ConstraintSet();
            cs.clone(v);
            // Store the value on this view's constraint and apply the set to the layout.
            cs.setDimensionRatio(view.getId(), ratio);

            // applyTo rewrites the children's layout params from the set, which is why every
            // child's current state was captured first.
            cs.applyTo(v);
        }
    }
}
