package com.DorvoNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that cleans up its adapters when it is detached from the View hierarchy.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after super's detach. If the view is attached again, it has no adapter until one is
     * set.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter and its recycled views when detached.
        swapAdapter(null, true);
    }
}
