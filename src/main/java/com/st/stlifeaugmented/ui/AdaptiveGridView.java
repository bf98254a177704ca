/*
 * A GridView that ignores the height limit from its parent and measures tall enough for all of its
 * rows. Because it is as tall as its content, it never scrolls by itself.
 */
package com.st.stlifeaugmented.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class AdaptiveGridView extends GridView {

	public AdaptiveGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdaptiveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveGridView(Context context) {
		super(context);
	}

	// Measures with a practically unbounded height so that all items are shown
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
		// largest size it can hold; with AT_MOST the grid takes its content height up to that.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v.getVisibility() != View.GONE) {
				// GONE children take no space, so only the others are measured, with the same
				// parent width spec and unbounded height.
				measureChild(v, widthMeasureSpec, expandSpec);
			}
		}
	}

}
