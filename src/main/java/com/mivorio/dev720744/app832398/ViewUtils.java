package com.mivorio.dev720744.app832398;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;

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

    public static void setTransitionName(View view, String name) {
        // A null name leaves the view untouched.
        if (name == null) {
            return;
        }

        ViewParent parent = view.getParent();
        // Acts only when the parent is a ConstraintLayout. Otherwise it does nothing.
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout v = (ConstraintLayout) parent;

            // Copy the current constraints of every child of the parent layout.
            ConstraintSet cs = new ConstraintSet();
            int count = v.getChildCount();
            final HashMap<Integer, ConstraintSet.Constraint> map = cs.mConstraints;
            // Cleared first so the set holds only this layout's current children.
            map.clear();
            for (int i = 0; i < count; i++) {
                final View childView = v.getChildAt(i);
                final ViewGroup.LayoutParams param = childView.getLayoutParams();
                // Throws ClassCastException if a child's params are not
                // ConstraintLayout.LayoutParams.
                final ConstraintLayout.LayoutParams param2 = (ConstraintLayout.LayoutParams) param;
                int id = childView.getId();
                // -1 is View.NO_ID. Every child needs a real id to be keyed in the set.
                if (id == -1) {
                    throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
                }
                if (!map.containsKey(Integer.valueOf(id))) {
                    map.put(Integer.valueOf(id), new ConstraintSet.Constraint());
                }
                ConstraintSet.Constraint constraint = map.get(Integer.valueOf(id));
                constraint.fillFrom(id, param2);
                constraint.visibility = childView.getVisibility();
                // Transform properties are copied only on API 17 and later. Below that, the
                // constraints keep their defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    constraint.alpha = childView.getAlpha();
                    constraint.rotation = childView.getRotation();
                    constraint.rotationX = childView.getRotationX();
                    constraint.rotationY = childView.getRotationY();
                    constraint.scaleX = childView.getScaleX();
                    constraint.scaleY = childView.getScaleY();
                    float pivotX = childView.getPivotX();
                    float pivotY = childView.getPivotY();
                    // A pivot of (0, 0) is treated as unset, so the default pivot stays.
                    if (!(pivotX == 0.0f && pivotY == 0.0f)) {
                        constraint.transformPivotX = pivotX;
                        constraint.transformPivotY = pivotY;
                    }
                    constraint.translationX = childView.getTranslationX();
                    constraint.translationY = childView.getTranslationY();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        constraint.translationZ = childView.getTranslationZ();
                        // Elevation is copied only when the constraint is flagged to apply it.
                        if (constraint.applyElevation) {
                            constraint.elevation = childView.getElevation();
                        }
                    }
                }
            }

            // Store the value on this view's constraint and apply the set to the layout.
            final int viewId = view.getId();
            if (!map.containsKey(viewId)) {
                map.put(viewId, new ConstraintSet.Constraint());
            }
            ConstraintSet.Constraint constraint = map.get(viewId);
            constraint.dimensionRatio = name;

            // applyTo rewrites the children's layout params from the set, which is why every
            // child's current state was captured first.
            cs.applyTo(v);
        }
    }
}
