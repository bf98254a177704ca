package com.st.stlifeaugmented;

import com.stintegrity.android.R;

/**
 * The font views' attribute arrays; index 0 of each is the font file name under assets/fonts.
 */
public class StyleableAttrs {
    public static final int[] FontButton = R.styleable.FontButton;
    public static final int[] FontEditText = R.styleable.FontEditText;
    public static final int[] FontTextView = R.styleable.FontTextView;
}
