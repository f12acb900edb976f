/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so a reattached
 * view starts with no adapter until one is set again.
 */
package com.mivorio.dev137436.app312526;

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
		// Passing true removes and recycles the current child views instead of keeping them for a
		// replacement adapter.
		swapAdapter(null, true);
	}

}
