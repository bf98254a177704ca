/*
 * Guest version of the topic screen. It reuses BaseTopicFragment's layout, colours the toolbar
 * blue, hides the contact-us section, and fills the screen from a bundled raw JSON resource
 * through bindTopic. The quiz button opens QuizQuestionFragment only when bindTopic has stored a
 * quiz id. If reading or parsing fails, the error is printed and the screen is left unfilled.
 */
package com.st.stlifeaugmented.fragments.guest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.quiz.QuizQuestionFragment;
import com.st.stlifeaugmented.fragments.topics.BaseTopicFragment;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestTopicFragment extends BaseTopicFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The toolbar field is assigned in super.onCreateView, so this must come after that call.
        ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTBlue);

        view.findViewById(R.id.start_quizz).setOnClickListener(this);
        view.findViewById(R.id.contact_us_layout).setVisibility(View.GONE);

        try {
            // The guest topic is bundled as a raw JSON resource
            InputStream is = getResources().openRawResource(R.raw.guest_keytopic_coc);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            // The whole file is parsed as one object. bindTopic requires the keys title, content,
            // optional_content and quizz.
            bindTopic(new JSONObject(builder.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.start_quizz) {
            // quizzId stays -1 when the resource failed to load or bindTopic stopped before
            // reading "quizz", and the button then does nothing.
            if (quizzId != -1) {
                Bundle args = new Bundle();
                args.putInt("quizz_id_key", quizzId);
                GuestActivity.getInstance().startActivity(QuizQuestionFragment.class, args);
            }
        } else {
            // Other clicks, such as the toolbar back arrow, are handled by the base class.
            super.onClick(view);
        }
    }
}
