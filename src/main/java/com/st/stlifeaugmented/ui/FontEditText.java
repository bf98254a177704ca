/*
 * An EditText that loads its typeface from assets/fonts, using the fontName attribute or the
 * R.string.font_arial file name by default. When built without attributes, it keeps its inherited
 * typeface.
 */
package com.st.stlifeaugmented.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.stintegrity.android.R;

/**
 * Extends the platform EditText instead of the AppCompat one, so the lint warning for that is
 * suppressed.
 */
@SuppressLint("AppCompatCustomView")
public class FontEditText extends EditText {

	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyFont(attrs);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		applyFont(attrs);
	}
	
	/**
	 * The four-argument EditText constructor exists only from API 21, hence the target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FontEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		applyFont(attrs);
	}

	public FontEditText(Context context) {
		super(context);
		
		applyFont(null);
	}
	
	private void applyFont(AttributeSet attrs)
	{
		// Without attributes there is no fontName to read, so the typeface is left unchanged.
		if(attrs == null)
			return;
		
		try
		{
			
			TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontEditText);
			
			String fontName = array.getString(R.styleable.FontEditText_fontName);
			
			if(fontName == null)
			{
				// Used when the XML gives no fontName.
				fontName = getResources().getString(R.string.font_arial);
			}
			
			setTypeface(Typeface.createFromAsset(
											        getContext().getAssets(),
											        "fonts/" + fontName));
			
			array.recycle();
		}
		catch (Exception e)
		{
			// A missing or unreadable font file is only printed; the field keeps its previous
			// typeface.
			e.printStackTrace();
		}
	}
}
