/*
 * A button that loads its typeface from assets/fonts, using the fontName XML attribute or, when
 * that is absent, a font name from string resources. Built without attributes, it keeps the
 * inherited typeface.
 */
package com.st.stlifeaugmented.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.stintegrity.android.R;

public class FontButton extends AppCompatButton {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFont(attrs);
    }

    public FontButton(Context context) {
        super(context);

        applyFont(null);
    }

    private void applyFont(AttributeSet attrs) {

        // Code-created buttons get no attributes, so no font is loaded for them.
        if (attrs == null)
            return;

        try {

            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontButton);

            // fontName holds a file name under assets/fonts/.
            String fontName = array.getString(R.styleable.FontButton_fontName);

            if (fontName == null) {
                // Default font file name, used when the XML does not set fontName.
                fontName = getResources().getString(R.string.font_itc_avantgardestd_medium);
            }

            setTypeface(Typeface.createFromAsset(
                    getContext().getAssets(),
                    "fonts/" + fontName));

            // Any failure, such as a missing asset file, is printed and leaves the button with its
            // inherited typeface.
            array.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
