/*
 * Shows the guest speak-up page from a JSON file bundled as a raw resource: the "content" HTML
 * goes into a text view, and each entry of "tabs" becomes an expandable block. readArguments sets
 * fromTopic, which onCreateView reads to choose the navigation icon, so arguments must be read
 * before the view is built. onCreateView only captures the views; the content is loaded in
 * onResume, after they exist. JSON and I/O errors are only printed, leaving whatever was already
 * rendered on screen.
 */
package com.st.stlifeaugmented.fragments.guest;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.ExpandableBlock;
import com.stintegrity.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestSpeakUpFragment extends BaseFragment {

    /**
     * Both views are null until onCreateView runs, and the loader writes into them.
     */
    private TextView descriptionView;
    private LinearLayout contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_guest_speak_up, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTDarkBlue);
        // If fromTopic is true, the back icon points down, matching the slide-up entry animation
        // used by callers that pass the flag.
        ToolbarHelper.setToolbarNavigation(toolbar, fromTopic ? R.drawable.st_btn_back_down : R.drawable.navigation_left, this);

        contentLayout = view.findViewById(R.id.expand);
        descriptionView = view.findViewById(R.id.description);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The content is rebuilt each time onResume runs. The removeAllViews in the loader keeps tabs
        // from piling up.
        loadSpeakUpContent();

    }

    /**
     * False unless the arguments carry is_from_topic as true.
     */
    private boolean fromTopic = false;

    @Override
    public void readArguments(Bundle args) {
        if (args == null) {
            return;
        }
        // getBoolean returns false when the key is absent.
        fromTopic = args.getBoolean("is_from_topic");
    }

    private void loadSpeakUpContent() {
        try {
            InputStream is = getResources().openRawResource(R.raw.guest_speak_up);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and the lines are joined without separators.
                // JSON survives this, because line breaks are only whitespace between tokens.
                builder.append(line);
            }
            reader.close();
            JSONObject info = new JSONObject(builder.toString());

            // Without LinkMovementMethod, link spans in the rendered HTML would not respond to
            // taps.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            RichTextBuilder richTextBuilder = RichTextBuilder.create(getContext());
            richTextBuilder.setHtml(info.getString("content"));
            richTextBuilder.enableStrong();
            richTextBuilder.setLinkClickListener(null);
            richTextBuilder.into(descriptionView);

            // The description is simply overwritten, but blocks would accumulate on each resume
            // without this clear.
            contentLayout.removeAllViews();

            // getJSONArray throws if "tabs" is missing. The description has already been set by
            // then, so it shows with no blocks.
            JSONArray tabs = info.getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                addTab(tab);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void addTab(JSONObject tab) {
        try {
            // A missing title or content becomes an empty string, so a block is still added.
            String title = "";
            if (tab.has("title")) {
                title = tab.getString("title");
            }
            String content = "";
            if (tab.has("content")) {
                content = tab.getString("content");
            }

            // createBlock receives the container as its parent, but the block is only attached by
            // the explicit addView below.
            View block = ExpandableBlock.createBlock(getContext(), contentLayout, title, content);
            contentLayout.addView(block);
        } catch (JSONException e) {
            // A failure here skips only this tab; the caller's loop continues with the next one.
            e.printStackTrace();
        }
    }
}
