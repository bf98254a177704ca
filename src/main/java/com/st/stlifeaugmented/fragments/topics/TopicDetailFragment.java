/*
 * Topic screen for signed-in users. readArguments supplies the topic id and origin. onCreateView
 * builds the base layout and starts two cache-then-network loads, each with a token and user-name
 * query: the full topic list, used only to tint the toolbar, and the topic itself. When the topic
 * arrives, onLoaded logs a Firebase view_item event and hands the "data" object to bindTopic. A
 * Forbidden status logs the user out, while other errors show an alert for the topic and are
 * ignored for the colour lookup. Clicks open AboutUsFragment, with an analytics event, or open the
 * quiz.
 */
package com.st.stlifeaugmented.fragments.topics;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.more.AboutUsFragment;
import com.st.stlifeaugmented.quiz.QuizQuestionFragment;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailFragment extends BaseTopicFragment implements DataLoader.DataCallback {

    /**
     * Stays -1 only when no arguments arrive; a bundle without the key gives 0.
     */
    private int topicId = -1;
    /**
     * Origin label sent as the analytics location; null if FROM_KEY is absent.
     */
    private String locationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reads topicId, so readArguments must already have run.
        loadTopicDetail();

        view.findViewById(R.id.start_quizz).setOnClickListener(this);
        view.findViewById(R.id.contact_us).setOnClickListener(this);

        String accountName = STApp.getUserName(getContext());

        String token = FirebaseInstanceId.getInstance().getToken();
        // Only the name is passed through Uri.encode; the token is appended as is.
        String params = "?token=" + token + "&name=" + Uri.encode(accountName);

        // The topic id goes into the path, and the query string is appended after it.
        String topicDetailUrl = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.topicItemPath, topicId) + params;

        DataLoader.createLoader(getContext(), topicDetailUrl, CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(this);
        return view;
    }

    @Override
    public void onError(DataLoader.LoadStatus status) {
        // Forbidden ends the session through logoutAndRedirectToSplash; any other failure only
        // shows the load error.
        if (status == DataLoader.LoadStatus.Forbidden) {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        } else {
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
        }
    }

    @Override
    public void onLoaded(File file, byte[] buffer) {
        // new String(buffer) decodes with the platform default charset.
        String jsonStr = new String(buffer);
        try {
            JSONObject data = new JSONObject(jsonStr);
            // The topic sits under "data". The title read here feeds only the analytics event, and
            // bindTopic reads it again.
            data = data.getJSONObject("data");
            String title = data.getString("title");

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, Integer.toString(topicId));
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "keytopic");
            // locationId is whatever FROM_KEY held, for example "keytopics" when opened from the
            // grid.
            params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, locationId);
            FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("view_item", params);

            bindTopic(data);
        } catch (JSONException e) {
            e.printStackTrace();
            // Logs the raw response text so that the parse failure can be traced.
            Logger.debug("keytopic.detail.fragment", "{ string: \"" + jsonStr + "\n}");
        }
    }

    @Override
    public void readArguments(Bundle args) {
        if (args == null) {
            return;
        }
        // getInt returns 0 if the key is missing, for example when the grid could not read the id.
        topicId = args.getInt("TOPIC_ID_KEY");
        locationId = args.getString("FROM_KEY");
    }

    @Override
    public void onClick(View view) {
        // Used only by the quiz branch.
        Bundle args = null;
        int viewId = view.getId();
        if (viewId == R.id.contact_us) {

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "aboutus");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "aboutus");
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "content");
            params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "keytopic");
            FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("view_item", params);

            MainActivity.getInstance().startActivity(AboutUsFragment.class);
        } else if (viewId == R.id.start_quizz) {
            // No quiz is opened while bindTopic has not yet set an id.
            if (quizzId != -1) {
                args = new Bundle();
                args.putInt("quizz_id_key", quizzId);
                args.putString("from_key", "keytopic");
                MainActivity.getInstance().startActivity(QuizQuestionFragment.class, args, R.anim.slide_up, 0, 0, R.anim.slide_down, true);
            }
        } else {
            super.onClick(view);
        }
    }

    // Tints the toolbar with the color this topic has in the topics grid
    private void loadTopicDetail() {
        // Same token and user-name query as the detail request.
        String accountName = STApp.getUserName(getContext());
        String token = FirebaseInstanceId.getInstance().getToken();
        String params = "?token=" + token + "&name=" + Uri.encode(accountName);

        // Requests the whole topic list so the topic's position in it can be found.
        DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.topicsPath + params), CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_CACHE_THEN_NETWORK).start(new DataLoader.DataCallback() {
            @Override
            public void onError(DataLoader.LoadStatus status) {
                // Errors other than Forbidden are ignored, and the toolbar keeps its default
                // colour.
                if (status == DataLoader.LoadStatus.Forbidden) {
                    STApp.logoutAndRedirectToSplash(TopicDetailFragment.this.getActivity(), true);
                }

            }

            @Override
            public void onLoaded(File file, byte[] buffer) {
                try {
                    // Uses the same colour array and position rule as TopicsGridFragment, so the
                    // toolbar matches the topic's tile.
                    int[] colors = TopicDetailFragment.this.getResources().getIntArray(R.array.topic_grid);
                    String result = new String(buffer);
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject topic = data.getJSONObject(i);
                        if (topic.getInt("id") == topicId) {
                            // For example, with a 6-colour array, a topic at index 8 gets colors[8
                            // % 6], which is colors[2].
                            int colorPosition = i % colors.length;
                            int color = colors[colorPosition];
                            ToolbarHelper.setBackgroundColor(toolbar, color);
                            // Stops at the first matching id; with no match the toolbar is left
                            // unchanged.
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }
}
