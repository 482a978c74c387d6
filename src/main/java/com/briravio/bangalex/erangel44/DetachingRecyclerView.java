/*
 * A RecyclerView that clears its adapter when detached from the window, recycling the item views
 * it currently shows, so a detached list holds no adapter.
 */
package com.briravio.bangalex.erangel44;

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
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views rather than keeping them for a
        // next adapter.
        swapAdapter(null, true);
    }
}
