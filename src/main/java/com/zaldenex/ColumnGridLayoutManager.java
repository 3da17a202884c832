package com.zaldenex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that automatically determines the number of columns,
 * based on a preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The RecyclerView this layout manager is attached to, if any.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Latest span count that was set.
     */
    protected int spanCount;

    /**
     * Constructor.
     * @param context A Context.
     * @param spanCount Initial span (num component) count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes and returns the number columns based on the RecyclerView
     * instance set on this layout manager and the given preferred span count.
     * @param spanCount Requested span count.
     * @return New span count.
     */
    protected final int computeSpanCount(int spanCount) {
        int newColumnCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        // Until attached, or after detaching, the requested count is returned unchanged.
        if (recyclerView == null) {
            // Not attached: keep the given count.
        } else if (recyclerView.getWidth() == 0) {
            // The width is not known yet; the span count is computed again
            // after the next layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new RecyclerLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isAutoColumnCountEnabled(context)) {
                int width = recyclerView.getWidth();
                // The preferred column width is the reference width shared by the requested count;
                // for example a reference of 1200 and a count of 3 give 400.
                int preferredColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                int bestDifference = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                int bestCount = spanCount;
                // Counts from spanCount to spanCount + 8 are tried, never fewer columns than
                // requested. With width 1000 and preferred 400, 3 columns give 333 (difference 67)
                // and 4 give 250 (difference 150), so the search stops and 3 is kept.
                for (int iLoop = 0; iLoop < 9; iLoop++) {
                    // spanCount must be at least 1, or the divisions by newCount and spanCount
                    // fail.
                    int newCount = spanCount + iLoop;
                    int newColumnWidth = width / newCount;
                    int difference = Math.abs(newColumnWidth - preferredColumnWidth);
                    if (difference < bestDifference) {
                        bestCount = newCount;
                        bestDifference = difference;
                    } else if (difference > previousDifference) {
                        // Difference going in the wrong direction. The best
                        // count so far is kept.
                        break;
                    }
                    previousDifference = difference;
                }
                newColumnCount = bestCount;
            }
        }
        return newColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The field is passed, not the value set by super, so recomputation always starts from the
        // last requested count; the computed count is set on super, so it does not replace it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count and remembers it as the base for computing the
     * number of columns.
     *
     * @param spanCount The requested span(column) count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * RecyclerView layout listener for when it receives a proper width.
     */
    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Constructor.
         * @param recyclerView RecyclerView.
         */
        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes this listener and then sets the span count.
         */
        @Override
        public final void onGlobalLayout() {

            // REMOVE THE LISTENER NOW
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // API 15 and lower
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // API 16 and above
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still zero, computeSpanCount registers a fresh listener and the
            // computation waits for the next layout. The computed count is set on super, so the
            // requested count stays the base.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
