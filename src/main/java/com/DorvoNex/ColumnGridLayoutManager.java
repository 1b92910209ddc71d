package com.DorvoNex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that picks the number of columns so that tiles stay close to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in sync by setSpanCount.
     */
    protected int spanCount;

    /**
     * The count given at construction: the base of every computation, so the columns do not grow
     * with each attach.
     */
    private final int baseSpanCount;

    /**
     * A {@link RecyclerView} this ColumnGridLayoutManager is bound to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.baseSpanCount = spanCount;
    }

    /**
     * Returns an optimal number of columns for the target tile width based on the
     * size of the RecyclerView that this ColumnGridLayoutManager is bound to.
     */
    protected final int computeSpanCount(int spanCount) {
        // Held weakly so this manager does not keep a detached RecyclerView alive.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // The width is 0 before the first layout. Each such call adds a one-shot listener that
        // recomputes once the width is known.
        if (recyclerView.getWidth() == 0) {
            // Wait to calculate tile width until the RecyclerView's width can be measured
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            SpanCountUpdater spanCountUpdater = new SpanCountUpdater(recyclerView);
            observer.addOnGlobalLayoutListener(spanCountUpdater);
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int rvWidth = recyclerView.getWidth();
            int contentScreenWidth = ScreenUtils.getContentScreenWidth(context);
            // Example: content width 1200 and spanCount 2 give a target of 600. With rvWidth 1800,
            // the differences are 2→300, 3→0 and 4→150, where the search stops; 3 columns win.
            // Candidates never go below spanCount.
            int targetTileWidth = contentScreenWidth / spanCount;
            int minTileWidthDiff = Integer.MAX_VALUE;
            int prevTileWidthDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            // try up to 9 column counts, stopping once the difference starts growing
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = spanCount + i;
                int tileWidth = rvWidth / candidateSpanCount;
                int tileWidthDiff = Math.abs(tileWidth - targetTileWidth);
                if (tileWidthDiff < minTileWidthDiff) {
                    bestSpanCount = candidateSpanCount;
                    minTileWidthDiff = tileWidthDiff;
                } else if (tileWidthDiff > prevTileWidthDiff) {
                    break;
                }
                prevTileWidthDiff = tileWidthDiff;
            }
            spanCount = bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Manages resizing tiles in a RecyclerView in a way that guarantees that the
     * RecyclerView is fully laid-out before attempting to update the tile width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // removeOnGlobalLayoutListener only exists from API 16. Removing the listener first
            // makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }
            // Assumes the RecyclerView still uses a GridLayoutManager, or the cast throws.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            gridLayoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
