package com.dorvezo.cazzu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A Columnar grid layout manager that modifies the standard GridLayoutManager to set its number of
 * columns based on the parent RecyclerView's width and the configured column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Mirrors the last span count set. It serves as the minimum for the next computation, so
	 * recomputation alone never lowers the span count.
	 */
	protected int columnCount;

	/**
	 * Weak, so this manager does not keep a detached RecyclerView alive. It is empty while
	 * detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Computes the number of columns, starting at the given number and trying up to eight more,
	 * whose width comes closest to the configured column width.
	 *
	 * @param minColumnCount
	 * 		the smallest number of columns to use
     * @return the number of columns
     */
	protected final int computeSpanCount(int minColumnCount) {
		// Without a parent there is no width to measure, so the minimum is used.
		RecyclerView parent = recyclerViewRef.get();
		if (parent == null) {
			return minColumnCount;
		}
		// Returns the minimum for now; the listener recomputes once layout gives a real width.
		if (parent.getWidth() == 0) {
			// parent not yet laid out, use a callback to compute the final span count once it is
			parent.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(parent));
			return minColumnCount;
		}
		Context ctx = parent.getContext();
		if (ThemeUtils.usesColumnLayout(ctx)) {
			int availableWidth = parent.getWidth();
			// columnCount must be at least 1, since it is a divisor here.
			int targetColumnWidth = ThemeUtils.getColumnWidth(ctx);
			int minWidthDifference = Integer.MAX_VALUE;
			int bestColumnCount = minColumnCount;
			int prevWidthDifference = Integer.MAX_VALUE;
			// Tries nine counts and stops early once the difference grows. Example: width 1080 and
			// column width 300 with a minimum of 2: widths 540, 360, 270 and 216 differ by 240,
			// 60, 30 and 84, so the result is 4.
			for (int columnCount = minColumnCount; columnCount < minColumnCount + 9; columnCount++) {
				int avgColumnWidth = availableWidth / columnCount;
				int widthDifference = Math.abs(avgColumnWidth - targetColumnWidth);
				if (widthDifference < minWidthDifference) {
					minWidthDifference = widthDifference;
					bestColumnCount = columnCount;
				} else if (widthDifference > prevWidthDifference) {
					return bestColumnCount;
				}
				prevWidthDifference = widthDifference;
			}
			return bestColumnCount;
		} else {
			return minColumnCount;
		}
	}

	/**
	 * Respond to the newly-attached parent RecyclerView by recomputing the span count.
	 *
	 * @param parent
	 */
	@Override
	public void onAttachedToWindow(RecyclerView parent) {
		super.onAttachedToWindow(parent);
		// Set before computing, because computeSpanCount reads this reference.
		recyclerViewRef = new WeakReference<RecyclerView>(parent);
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView parent, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(parent, recycler);
		// Cleared so a later computation falls back to the minimum instead of measuring a detached
		// view.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Sets the span count to the given columnCount but also stores it in order to pass it to
	 * computeSpanCount for its minimum parameter.
	 *
	 * @param columnCount The number of columns
     */
	@Override
	public void setSpanCount(int columnCount) {
		super.setSpanCount(columnCount);
		this.columnCount = columnCount;
	}

	/**
	 * Updates the span count of the GridLayoutManager after being notified by the
	 * ViewTreeObserver when onGlobalLayout() fires.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		/**
		 * A strong reference, held only while the listener is registered.
		 */
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView parent = recyclerView;
            // The listener removes itself so it runs once. removeOnGlobalLayoutListener exists
            // only from JELLY_BEAN on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(columnCount));
		}
	}
}
