/*
 * A text view that loads its typeface from assets/fonts, using the fontName attribute or a fixed
 * default file name. Whether or not attributes are given, it then sets 2dp of extra line spacing
 * and, from API 23, a simple line-break strategy.
 */
package com.st.stlifeaugmented.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.stintegrity.android.R;

public class FontTextView extends AppCompatTextView {

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyFont(attrs);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		applyFont(attrs);
	}

	public FontTextView(Context context) {
		super(context);

		applyFont(null);
	}
	
	private void applyFont(AttributeSet attrs)
	{
		if(attrs != null)
		{	
			try {
			
				TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
			
				String fontName = array.getString(R.styleable.FontTextView_fontName);
				
				if(fontName == null)
				{
					// Default asset file used when the XML does not set fontName.
					fontName = "ITCAvantGardeStd-Bk.otf";
				}
				
				setTypeface(Typeface.createFromAsset(
												        getContext().getAssets(),
												        "fonts/" + fontName));
				
				array.recycle();
				
			} catch (Exception e) {
				// Font loading errors are printed and the inherited typeface stays, while the
				// spacing and break settings below still apply.
				e.printStackTrace();
			}
		}
		
		// Adds 2dp converted to pixels with a multiplier of 1, e.g. density 2.0 gives 4 px between
		// lines.
		setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics()), 1);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// setBreakStrategy exists only from API 23, so older devices keep their default line
			// breaking.
			setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		}
	}
}
