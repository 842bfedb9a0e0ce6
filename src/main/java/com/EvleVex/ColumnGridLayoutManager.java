package com.EvleVex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on wide layouts, adapts its span count to the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // the span count last set with setSpanCount()
    protected int spanCount;

    // the RecyclerView this layout manager is attached to, if any
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int requestedSpanCount) {
        super(context, requestedSpanCount);
    }

    /*
     * Returns the span count to use for the attached RecyclerView, starting from
     * requestedSpanCount. If the view has no width yet, the calculation is repeated
     * after the next layout pass.
     */
    protected final int calculateSpanCount(int requestedSpanCount) {
        final Context context;
        final RecyclerView
            thisRecyclerView = recyclerView.get();
        final ViewTreeObserver.OnGlobalLayoutListener listener;

        // When not attached, the requested count is used unchanged.
        if (thisRecyclerView == null) return requestedSpanCount;

        int newSpanCount, width = thisRecyclerView.getWidth();

        // The width is 0 before the first layout pass. The listener recalculates once after layout
        // and then removes itself.
        if (width == 0) {
            listener = new ResizeListener(thisRecyclerView);
            ViewTreeObserver vto = thisRecyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(listener);
            return requestedSpanCount;
        }

        context = thisRecyclerView.getContext();

        if (ThemeUtils.isWideLayout(context)) {
            // try up to 9 span counts from the requested one on, and keep the one whose
            // column width comes closest to the reference column width
            final int   INCREMENT_LIMIT  = 9;
            // requestedSpanCount must be positive. Example: with layout width 1200 and a request
            // of 3, the target is 400. In an 1800-wide view, spreads are 200, 50, 40 and 100 for 3
            // to 6 columns, so the result is 5.
            final int   targetColumnWidth = ThemeUtils.getLayoutWidth(context) / requestedSpanCount;

            newSpanCount = requestedSpanCount;

            int   bestSoFarSpread = Integer.MAX_VALUE;
            int   previousSpread = Integer.MAX_VALUE;

            for (int i = 0; i < INCREMENT_LIMIT; i++) {
                int candidateSpanCount = requestedSpanCount + i;
                int spread = Math.abs(width / candidateSpanCount - targetColumnWidth);

                if (spread < bestSoFarSpread) {
                    newSpanCount    = candidateSpanCount;
                    bestSoFarSpread = spread;
                } else if (spread > previousSpread) {
                    // getting further away, so stop searching
                    return newSpanCount;
                }
                // The search stops at the first rise after a best value. Equal spreads keep the
                // smaller count.
                previousSpread = spread;
            }
        } else {
            newSpanCount = requestedSpanCount;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);

        // Starts from the last count set, not necessarily the constructor's.
        setSpanCount(calculateSpanCount( spanCount ));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so recalculations start from the last count applied.
        this.spanCount = spanCount;
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        public ResizeListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener is not available before API 16
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount( spanCount ));
        }
    }
}
