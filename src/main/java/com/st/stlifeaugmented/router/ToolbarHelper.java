/*
 * Static helpers that find fixed child views of a custom toolbar layout by id, namely the title
 * text view, the navigation image button and three background image views, and then set their
 * text, colour, image, padding, visibility or click listener. Each call does its own findViewById,
 * so the view must exist under the given Activity or Toolbar; otherwise the lookup returns null
 * and the next call on it throws NullPointerException.
 */
package com.st.stlifeaugmented.router;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

public class ToolbarHelper
{
    /**
     * Searches the whole activity view hierarchy rather than a given toolbar.
     */
    public static void setToolbarTitle(Activity activity, int titleResourceId)
    {
        FontTextView toolbarTitleTv = activity.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(titleResourceId);
    }

    public static void setToolbarTitleText(Toolbar toolbar, String text)
    {
        FontTextView toolbarTitleTv = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(text);
    }

    public static void setTitleColor(Toolbar toolbar, int toolbarColor)
    {
        FontTextView toolbarTitleTv = toolbar.findViewById(R.id.toolbar_title);
        // toolbarColor is a colour resource id resolved here, whereas setBackgroundColor takes an
        // ARGB value that is already resolved.
        toolbarTitleTv.setTextColor(toolbar.getResources().getColor(toolbarColor));
    }

    public static void setBackgroundColor(Toolbar toolbar, int backgroundColor)
    {
        toolbar.setBackgroundColor(backgroundColor);
    }

    /**
     * Sets the background drawable resource first, then sets the title from a string resource.
     */
    public static void setBackgroundWithTitle(Toolbar toolbar, int titleResId, int backgroundResId)
    {
        setToolbarBackground(toolbar, backgroundResId);
        FontTextView toolbarTitleTv = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTv.setText(titleResId);
    }

    public static void setToolbarBackground(Toolbar toolbar, int resId)
    {
        toolbar.setBackgroundResource(resId);
    }

    /**
     * Both navigation setters make the button visible, so they also restore one hidden by
     * hideNavigation.
     */
    public static void setNavigationButton(Activity activity, int resId, View.OnClickListener listener)
    {
        ImageButton topbarBackNavigationBt = activity.findViewById(R.id.toolbar_navigation);
        topbarBackNavigationBt.setVisibility(View.VISIBLE);
        topbarBackNavigationBt.setImageResource(resId);
        topbarBackNavigationBt.setOnClickListener(listener);
    }

    public static void setToolbarNavigation(Toolbar toolbar, int resId, View.OnClickListener listener)
    {
        ImageButton topbarBackNavigationBt = toolbar.findViewById(R.id.toolbar_navigation);
        topbarBackNavigationBt.setVisibility(View.VISIBLE);
        topbarBackNavigationBt.setImageResource(resId);
        topbarBackNavigationBt.setOnClickListener(listener);
    }

    /**
     * Changes the button's background only; its image is set by the navigation setters.
     */
    public static void setNavigationBackground(Toolbar toolbar, int resId)
    {
        ImageButton topbarBackNavigationBt = toolbar.findViewById(R.id.toolbar_navigation);
        topbarBackNavigationBt.setBackgroundResource(resId);
    }

    public static void hideNavigation(Toolbar toolbar)
    {
        ImageButton topbarBackNavigationBt = toolbar.findViewById(R.id.toolbar_navigation);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        topbarBackNavigationBt.setVisibility(View.INVISIBLE);
    }

    public static void setLeftImage(Toolbar toolbar, int resId)
    {
        ImageView leftSpaceIv = toolbar.findViewById(R.id.toolbar_background_left);
        leftSpaceIv.setImageResource(resId);
    }

    /**
     * The padding values are pixels, applied before the image is set.
     */
    public static void setCenterImage(Toolbar toolbar, int resId, int left, int top, int right, int bottom)
    {
        ImageView centerSpaceIv = toolbar.findViewById(R.id.toolbar_background_center);
        centerSpaceIv.setPadding(left, top, right, bottom);
        centerSpaceIv.setImageResource(resId);
    }

    public static void setRightImage(Toolbar toolbar, int resId)
    {
        ImageView rightSpaceIv = toolbar.findViewById(R.id.toolbar_background_right);
        rightSpaceIv.setImageResource(resId);
    }
}
