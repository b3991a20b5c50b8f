/*
 * Grid layout manager for a RecyclerView that, when dynamic columns are on, raises the requested
 * span count until columns come close to a reference width from DisplayUtils. The requested count
 * is kept in spanCount, and computed counts go straight to super.setSpanCount so they never
 * overwrite it. If the view has no width yet at attach time, a one-shot global layout listener
 * repeats the calculation after layout.
 */
package com.elbedor.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself before recomputing so each registration runs only once; if the width is still
     * 0 then, computeSpanCount registers a fresh listener.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView listenedView;

        public SpanCountUpdater(RecyclerView listening) {

            listenedView = listening;
        }

        @SuppressWarnings("deprecation") // removeGlobalOnLayoutListener is needed below API 16
        @Override
        public final void onGlobalLayout() {

            View currentView = this.listenedView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                currentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty computeSpanCount
     * returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
    }

    /**
     * Tries spans from the setting up to the setting plus 8, never fewer than requested; the
     * setting must be at least 1 because it is a divisor. Example: width 1000, reference 600,
     * setting 2 gives a target of 300; span 2 gives 500 (diff 200), span 3 gives 333 (diff 33),
     * span 4 gives 250 (diff 50, larger than 33), so 3 is returned.
     */
    protected final int computeSpanCount(int spanCountSetting) {

        RecyclerView view = recyclerView.get();

        if (view == null) {

            return spanCountSetting;
        }

        if (view.getWidth() == 0) {

            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));

            return spanCountSetting;
        }

        Context context = view.getContext();

        if (DisplayUtils.useDynamicColumns(context)) {

            int width = view.getWidth();
            int targetWidth = DisplayUtils.getReferenceWidth(context) / spanCountSetting;
            int span = spanCountSetting;
            int leastDiff = Integer.MAX_VALUE;
            int previousDiff = leastDiff;

            // try up to 9 larger span counts, stop once the column width moves away from the target
            for (int i = 0; i < 9; ++i) {

                int candidateSpan = spanCountSetting + i;

                int resultingWidth = width / candidateSpan;

                int diff = Math.abs(resultingWidth - targetWidth);

                if (diff < leastDiff) {

                    leastDiff = diff;
                    span = candidateSpan;

                } else if (diff > previousDiff) {

                    return span;

                }

                previousDiff = diff;
            }

            return span;

        } else {

            return spanCountSetting;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);

        // Computed from the requested count every time the view is attached, so a different width
        // at the next attach gives a fresh result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * The requested count is remembered so that later recomputations start from it and not only
     * from what the constructor set; a computed count is set through super and not remembered.
     */
    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

}
