package com.sylario.dancemonkey;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on large screens, picks a column count whose width comes closest to the
 * screen width divided by the current span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * A weak reference, so the manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerRef = 
			new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the superclass span count. It is kept in step by the setSpanCount override.
	 */
	protected int spanCount;
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
        	this.recyclerView = recyclerView;
        }

		public final void onGlobalLayout() {
			// Only react to the first layout pass
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Get new span count
			((GridLayoutManager)(recyclerView.getLayoutManager())).
					setSpanCount(computeSpanCount(spanCount));
		}
	}
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * currentSpanCount must be positive, because it is used as a divisor. Returns it unchanged
	 * when there is no attached view, no width yet, or the screen is not large.
	 */
	protected final int computeSpanCount(int currentSpanCount) {
		RecyclerView recyclerView = recyclerRef.get();
		
		if(recyclerView == null) {
			// Unable to compute span count
			return currentSpanCount;
		}
		
		if(recyclerView.getWidth() == 0) {
			/* Width of recycler view has not been determined yet, register
			 * a view tree observer to compute optimal colum count later and 
			 * return the current span count since it's our best bet
			 */
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(
					new SpanCountLayoutListener(recyclerView));
			return currentSpanCount;
		}
		
		Context context = recyclerView.getContext();
		if(DisplayUtils.isLargeScreen(context)) {
			// Large screen, determine optimal column count
			final int maxIncrease = 9;
			
			// Initialize column count to our best bet
			int columnCount = currentSpanCount;
			
			// Initialize span width difference to maximum value
			int minWidthDiff = Integer.MAX_VALUE;
			// Example: screen 1200 and 3 spans give an ideal width of 400. A view 1600 wide tries
			// 533 (diff 133), then 400 (diff 0), then 320 (diff 80). Diff 80 is larger than the
			// previous diff, so the loop stops with 4 columns.
			int previousWidthDiff = minWidthDiff;
			
			// Compute ideal column width as the screen width
			// divided by the expected column count
			int idealWidth = DisplayUtils.getScreenWidth(context) / currentSpanCount;

			// Compute the additional column count that produces the minimal
			// absolute difference between the ideal width and the new column
			// width
			for(int i = 0; i < maxIncrease; i++) {
				// At most currentSpanCount + 8 columns are tried.
				int newColumnCount = currentSpanCount + i;
				int newColumnWidth = recyclerView.getWidth() / newColumnCount;
				int widthDiff = Math.abs(newColumnWidth - idealWidth);
				if(widthDiff < minWidthDiff) {
					// Current column width is more suitable, select it
					columnCount = newColumnCount;
					minWidthDiff = widthDiff;
				} else if(widthDiff > previousWidthDiff) {
					/* Current column width is less suitable than the previous
					 * one and we've already found a suitable column count
					 */
					break;
				}
				previousWidthDiff = widthDiff;
			}
			return columnCount; 			
		} else {
			// Otherwise keep the current span count
			return currentSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// If the width is still 0 here, this defers the real computation to the first global
		// layout.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
