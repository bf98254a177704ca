/*
 * Shared topic-detail screen. onCreateView inflates fragment_topic, stores the toolbar, text views
 * and block container in protected fields, and creates a swipe detector. Subclasses call
 * super.onCreateView and then pass a topic JSON object to bindTopic, which sets the title and quiz
 * id, renders the main and optional HTML, and rebuilds the FAQ blocks. handleTouch, from
 * TouchListener, forwards events to the swipe detector. bindTopic and handleTouch both depend on
 * onCreateView having filled these fields.
 */
package com.st.stlifeaugmented.fragments.topics;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.st.stlifeaugmented.library.TouchListener;
import com.st.stlifeaugmented.gesture.SwipeListener;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.ExpandableBlock;
import com.st.stlifeaugmented.ui.FontTextView;
import com.stintegrity.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTopicFragment extends BaseFragment implements TouchListener {

    /**
     * Protected so that subclasses can recolour the toolbar and bind content after calling
     * super.onCreateView.
     */
    protected Toolbar toolbar;
    protected TextView contentText;
    protected FontTextView optionalText;
    protected LinearLayout tabsLayout;
    /**
     * -1 means no quiz is known; bindTopic replaces it with the topic's "quizz" value.
     */
    protected int quizzId = -1;
    /**
     * Created in onCreateView, and handleTouch relies on that having happened.
     */
    private SwipeListener touchHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_left, this);

        tabsLayout = view.findViewById(R.id.expand);
        contentText = view.findViewById(R.id.content);
        optionalText = view.findViewById(R.id.optional_content);
        view.findViewById(R.id.start_quizz).setOnClickListener(this);

        // A right swipe pops the back stack
        touchHandler = new SwipeListener(getContext()) {
            @Override
            public void onSwipeRight() {
                // getFragmentManager can return null when the fragment is not attached, so the pop
                // is skipped in that case.
                androidx.fragment.app.FragmentManager fragmentManager = BaseTopicFragment.this.getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        };

        return view;
    }

    @Override
    public void handleTouch(MotionEvent motionEvent) {
        // Passes the fragment's root view along with the event so that the detector can evaluate
        // the gesture.
        touchHandler.onTouch(getView(), motionEvent);
    }

    private void addFaqItem(JSONObject faqItem) {
        try {
            // A missing title or description becomes an empty string, so the block is still
            // created.
            String title = "";
            if (faqItem.has("title")) {
                title = faqItem.getString("title");
            }
            String description = "";
            if (faqItem.has("description")) {
                description = faqItem.getString("description");
            }

            View itemFaq = ExpandableBlock.createBlock(getContext(), tabsLayout, title, description);
            tabsLayout.addView(itemFaq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void bindTopic(JSONObject topic) {
        try {
            // All three getString calls throw if their key is missing. That skips everything
            // below, including the quiz id and the FAQ list.
            String title = topic.getString("title");
            String content = topic.getString("content");
            String optionalContent = topic.getString("optional_content");

            ToolbarHelper.setToolbarTitleText(toolbar, title);
            // getInt throws on a missing or non-numeric value, and quizzId then keeps its earlier
            // value.
            quizzId = topic.getInt("quizz");

            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            RichTextBuilder richTextBuilder = RichTextBuilder.create(getContext());
            richTextBuilder.setHtml(content);
            richTextBuilder.setLinkClickListener(null);
            richTextBuilder.into(contentText);

            // A JSON null is read back as the text "null" here, so both a Java null and that text
            // hide the optional section.
            if (optionalContent != null && !optionalContent.equals("null")) {
                optionalText.setMovementMethod(LinkMovementMethod.getInstance());
                RichTextBuilder optionalTextBuilder = RichTextBuilder.create(getContext());
                optionalTextBuilder.setHtml(optionalContent);
                optionalTextBuilder.setLinkClickListener(null);
                optionalTextBuilder.into(optionalText);
            } else {
                optionalText.setVisibility(View.GONE);
            }

            // Clearing first means each call starts from an empty container rather than appending
            // to earlier blocks.
            tabsLayout.removeAllViews();
            // "faq" is optional; without it the container stays empty.
            if (topic.has("faq")) {
                JSONArray faqList = topic.getJSONArray("faq");
                for (int i = 0; i < faqList.length(); i++) {
                    JSONObject faq = faqList.getJSONObject(i);
                    // addFaqItem handles its own JSON errors, so one bad entry does not stop the
                    // loop.
                    addFaqItem(faq);
                }
            }
        } catch (JSONException e) {
            // Logs the whole topic JSON so that the missing or bad key can be seen.
            Logger.debug("KT.json.err", topic.toString());
            e.printStackTrace();
        }
    }
}
