/*
 * A LinearLayout that is measured with its width spec in both directions, so it comes out square.
 */
package com.st.stlifeaugmented.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

	
	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}

	// The width spec is used for the height too, keeping the layout square
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // heightMeasureSpec is ignored, so layout_height has no effect; e.g. a width spec of
	    // EXACTLY 400 px yields 400 × 400.
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
