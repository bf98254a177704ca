/*
 * A TypefaceSpan that applies a given Typeface object rather than a family name, both when drawing
 * and when measuring text. If the paint's previous style asked for bold or italic and the new
 * typeface lacks that style, it fakes bold with fake-bold text and italic with a skew.
 */
package com.st.stlifeaugmented.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps only the style bits the new typeface lacks, e.g. old BOLD_ITALIC (3) with a BOLD
        // typeface (1) gives 2, so only the italic skew is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants the glyphs to the right, standing in for a missing
            // italic face.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
