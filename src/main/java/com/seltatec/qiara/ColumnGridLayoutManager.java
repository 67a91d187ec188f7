package com.seltatec.qiara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which lays items out in vertical columns of a particular
 * width, varying the number ({@link #spanCount}) of visible columns accordingly.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not hold a detached RecyclerView. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged when there is no attached view or the screen is not large.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (null == rv) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet. The current count is kept, and
        // the count is computed again after the first layout.
        if (0 == rv.getWidth()) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(rv));
            return spanCount;
        }
        Context context = rv.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int bestSpanCount = spanCount;
            int rvWidth = rv.getWidth();
            // The loop tries 1 to 9 columns and stops at the first count whose
            // difference grows. For example, with rvWidth 1200 and target 300, 2→600 (diff 300),
            // 3→400 (diff 100), 4→300 (diff 0), 5→240 (diff 60), so it returns 4.
            int targetWidth = ScreenUtils.getPreferredWidth(context);
            int bestDiff = Integer.MAX_VALUE;
            // pick the span count whose column width comes closest to the target width
            for (int i = 0; i < 9; i++) {
                int iSpanCount = 1 + i;
                int iColumnWidth = rvWidth / iSpanCount;
                int iDiff = Math.abs(iColumnWidth - targetWidth);
                if (iDiff < bestDiff) {
                    bestSpanCount = iSpanCount;
                    bestDiff = iDiff;
                } else if (iDiff > bestDiff) {
                    return bestSpanCount;
                }
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the last applied count, which the next computation returns where it picks none.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once. Before Jelly Bean the
            // removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
