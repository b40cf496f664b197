/*
 * A RecyclerView that drops its adapter each time it leaves the window, so no adapter or view
 * holders stay bound after detachment; the three constructors only forward to the superclass.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Superclass teardown runs first, while the adapter is still set.
        super.onDetachedFromWindow();

        // Clear the adapter and recycle the existing views once detached from the window.
        swapAdapter(null, true);
    }

}
