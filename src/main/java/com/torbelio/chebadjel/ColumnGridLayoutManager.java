package com.torbelio.chebadjel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }
    protected final int computeSpanCount(int spanCount) {
        int computedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return computedSpanCount;

        // A RecyclerView that has not been laid out reports width 0, so the count stays unchanged
        // until the listener recomputes it.
        if (recyclerView.getWidth() == 0) {
            // The view has no width yet; recompute the span count once it has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                // Try span counts from spanCount up to spanCount + 8 and keep the one whose column width
                // comes closest to the reference width divided by spanCount, stopping once the
                // difference starts to grow.
                int recyclerViewWidth = recyclerView.getWidth();
                // For example, with a reference width of 1200 and spanCount 3 the target column is
                // 400; with a view width of 1600, 3 spans give a delta of 133 and 4 spans give 0,
                // so 4 is chosen.
                int optimalColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
                boolean getOut = false;
                int spans = 0;
                int delta = Integer.MAX_VALUE;
                int previousDelta = Integer.MAX_VALUE;
                // At most nine trials are made, from spanCount to spanCount + 8.
                while (spans < 9 && !getOut) {
                    int trialSpanCount = spanCount + spans;
                    int spannedColumnWidth = recyclerViewWidth / trialSpanCount;
                    int trialDelta = Math.abs(spannedColumnWidth - optimalColumnWidth);
                    if (trialDelta < delta) {
                        computedSpanCount = trialSpanCount;
                        delta = trialDelta;
                    } else if (trialDelta > previousDelta)
                        getOut = true;
                    previousDelta = trialDelta;
                    spans++;
                }
            }
        }
        return computedSpanCount;
    }
    /**
     * Fires once: it removes itself first, so later layouts do not recompute the span count again.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removal method was renamed in Jelly Bean, so older versions need the
            // old name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The span count stored at the last setSpanCount is passed in; the computed count is
            // set past that override, so it never becomes the base of a later computation.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
