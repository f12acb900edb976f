/*
 * A web view that adds a check for whether its content can still scroll horizontally in a given
 * direction, computed from the scroll offset, range and extent.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Negative dir asks about scrolling left, anything else about scrolling right. For example,
	 * range 1000 and extent 400 give 600; offset 599 is not below 599, so rightward scrolling
	 * reports false.
	 */
	public final boolean canScrollHorizontalDirection(final int dir) {
		int offset = computeHorizontalScrollOffset();
		int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

		if (range == 0)
			return false;
		if (dir < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
}
