/*
 * Builds a collapsible block with a title and HTML content. createBlock inflates the item layout,
 * renders the content through RichTextBuilder and makes the header toggle the content section,
 * switching between plus and minus icons. expand measures the full height first and grows the view
 * from 1px, and collapse shrinks it from its current measured height. Both animate height and
 * alpha together at about one dp per millisecond. The open or closed state is not stored anywhere;
 * each click reads it from the content view's visibility.
 */
package com.st.stlifeaugmented.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.stlifeaugmented.router.RichTextBuilder;
import com.stintegrity.android.R;

public class ExpandableBlock {
    public static View createBlock(Context context, ViewGroup rootView, String title,
                                    String content) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is passed only for layout params and the view is not attached, so the caller
        // must add it to rootView.
        final View view = inflater.inflate(R.layout.item_expandable_block, rootView, false);
        TextView contentText = view.findViewById(R.id.item_name);
        TextView contentDetailsText = view.findViewById(R.id.item_content_text);

        contentText.setText(title);

        // LinkMovementMethod makes links in the rendered HTML respond to taps.
        contentDetailsText.setMovementMethod(LinkMovementMethod.getInstance());

        RichTextBuilder builder = RichTextBuilder.create(context);

        builder.setHtml(content);
        builder.setLinkClickListener(null);
        builder.into(contentDetailsText);

        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View itemContent = view.findViewById(R.id.item_content);

                ImageView toggle = view.findViewById(R.id.toggle);

                // Anything other than VISIBLE, i.e. GONE or INVISIBLE, counts as collapsed, so the
                // click expands it.
                boolean expand = itemContent.getVisibility() != View.VISIBLE;

                setExpanded(expand, itemContent);

                toggle.setImageResource(expand ? R.drawable.st_speakup_btn_moins : R.drawable.st_speakup_btn_plus);
            }
        };

        view.findViewById(R.id.item_head).setOnClickListener(toggleListener);
        return view;
    }

    private static void setExpanded(boolean expanded, View element) {
        if (expanded) {
            expand(element);
        } else {
            collapse(element);
        }
    }

    private static void collapse(final View v) {
        // Uses the last measured height, so the view must already have been laid out; a height of
        // 0 gives a zero-length animation.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.setAlpha(1 - interpolatedTime);

                // On the last frame the view is hidden rather than set to height 0; expand later
                // resets the height before showing it.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly, e.g. initialHeight 200 at time 0.25 gives 200 - 50
                    // = 150 pixels.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    private static void expand(final View v) {
        // Measures at exactly the parent's current width with unbounded height to get the full
        // content height; before the parent is laid out, its width is 0.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // The view is made visible at 1px before the animation starts, so it grows from almost
        // nothing instead of flashing at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.setAlpha(interpolatedTime);

                // The final frame switches to WRAP_CONTENT so the block later follows its content
                // instead of staying at the measured pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

}
