/*
 * Shows either the terms of use or the data privacy policy, chosen by the "TYPE" extra:
 * "TYPE_TERMS" picks the terms title and text, any other value the policy. The raw resource is
 * read as UTF-8 HTML and rendered into the content view through RichTextBuilder. Back key and
 * right swipe both finish with a slide-out-right transition, and every touch goes to the swipe
 * listener before normal dispatch, so the swipe works anywhere on the screen.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class TermsAndPolicyActivity extends BaseActivity {

    private FontTextView contentView;

    private SwipeListener swipeHelper;

    /**
     * Reads the whole resource into a string in 1024-char chunks; on a read error whatever was
     * read is still rendered, and the stream is closed either way.
     */
    private void loadRawText(int resId) {
        InputStream resourceStream = getResources().openRawResource(resId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                resourceStream.close();
            } catch (IOException ignored) {
            }
        }

        RichTextBuilder builder = RichTextBuilder.create(this);
        builder.setHtml(writer.toString());
        builder.setLinkClickListener(null);
        builder.into(contentView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The swipe helper's result is ignored and the event is always dispatched normally, so the
        // views still receive every touch.
        swipeHelper.onTouch(contentView, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Applied right after finish so the screen leaves to the right, matching the swipe
        // gesture.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The same "TYPE" test picks the toolbar title here and the raw text below, so title and
        // content always match.
        ToolbarHelper.setBackgroundWithTitle(toolbar,
                (getIntent().getStringExtra("TYPE").equals("TYPE_TERMS") ?
                        R.string.terms_of_use : R.string.data_privacy_policy), R.color.colorSTDarkBlue);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);

        contentView = findViewById(R.id.content);

        this.loadRawText(getIntent().getStringExtra("TYPE").equals("TYPE_TERMS") ?
                R.raw.data_terms_use : R.raw.data_privacy_policy);

        // manage swipe to go back
        swipeHelper = new SwipeListener(this) {
            @Override
            public void onSwipeRight() {
                TermsAndPolicyActivity.this.finish();
                TermsAndPolicyActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        };
    }
}
