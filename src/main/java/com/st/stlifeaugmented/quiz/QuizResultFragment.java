/*
 * Shows the outcome of a finished quiz and sends the user's answers to the server for scoring.
 * readArguments unpacks the quiz JSON, the answer array and the icon URL from the arguments;
 * quizData must already be set when onCreateView runs, because onCreateView reads its title and
 * then calls submitResponses. The server's reply fills the score number, progress bar and picture.
 * The isGuest flag, set from the host activity type, selects the public or the user-specific
 * endpoint and decides which buttons appear and where "learn more" leads.
 */
package com.st.stlifeaugmented.quiz;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi.ApiPaths;
import com.st.stlifeaugmented.api.ServerApi.UrlBuilder;
import com.st.stlifeaugmented.fragments.guest.GuestTopicFragment;
import com.st.stlifeaugmented.fragments.topics.TopicDetailFragment;
import com.st.stlifeaugmented.data.HttpClientFactory;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultFragment extends BaseFragment {
    private TextView progressValue;
    private ProgressBar progressBar;
    private JSONArray responses;
    private JSONObject quizData;
    private String imageUrl;
    private ImageView resultPic;
    private boolean isGuest = false;

    /**
     * Builds the endpoint URL, posts the answers as a JSON body and writes the returned score into
     * the result views; parse and encoding errors are only printed, leaving the views unfilled.
     */
    private void submitResponses() {

        try {
            int quizzId;
            String url;
            // Guests post to the public path with just the quiz id; signed-in users use the other
            // path plus token and name query parameters.
            if (isGuest) {
                quizzId = quizData.getInt("id");
                url = UrlBuilder.apiUrlWithInt(ApiPaths.publicQuizResultCreatePath, quizzId);
            } else {
                String name = STApp.getUserName(getContext());
                // The name goes through Uri.encode so spaces or ampersands in it cannot split the
                // query; the string starts with "&" and is appended after the URL built below.
                String query = "&token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(name);
                quizzId = quizData.getInt("id");
                url = UrlBuilder.apiUrlWithInt(ApiPaths.quizResultCreatePath, quizzId) + query;
            }

            JSONObject body = new JSONObject();
            // The body has a single "responses" key holding the answer array exactly as it arrived
            // in the arguments.
            body.put("responses", responses);

            // This constructor can throw UnsupportedEncodingException, which is why the outer
            // catch also lists it.
            StringEntity stringEntity = new StringEntity(body.toString());

            AsyncHttpClient client = HttpClientFactory.createClient(getContext());
            client.addHeader("X-CSRF-Token", STApp.getCsrfToken());
            client.addHeader("Content-Type", "application/hal+json");
            // The callbacks write into progressBar, progressValue and resultPic, so these must be
            // bound in onCreateView before this request is sent.
            client.post(getContext(), url, stringEntity, "application/hal+json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        try {
                            String responseString = new String(responseBody);
                            Logger.debug("quizz.result", "response: " + responseString);
                            JSONObject payload = new JSONObject(responseString);
                            int result = payload.getInt("score");
                            // The score picks one of three images: below 50, 50 to 79, and 80 or
                            // more; for example a score of 65 goes to the middle image.
                            int imageId = result < 50 ? R.drawable.score_inf_50 : (result < 80 ? R.drawable.score_50_80 : R.drawable.score_81_100);
                            resultPic.setImageResource(imageId);
                            // The same integer drives the bar and the text.
                            progressBar.setProgress(result);
                            progressValue.setText(String.valueOf(result));
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A 403 ends the session and sends the user back to the splash screen; any
                    // other failure logs the body when present and shows a generic load error.
                    if (statusCode == 403) {
                        STApp.logoutAndRedirectToSplash(getActivity(), true);
                    } else {
                        if (responseBody != null) {
                            Logger.debug("quizz.result", "status: " + statusCode + ", response: " + new String(responseBody));
                        }
                        DialogUtils.showAlert(getActivity(), R.string.error_data_load);
                    }
                }
            });
        } catch (JSONException | UnsupportedEncodingException je) {
            je.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_quizz_result, container, false);

        // Computed before submitResponses is called below, since that method uses it to choose the
        // endpoint.
        isGuest = getHostActivity() instanceof GuestActivity;

        TextView title = layout.findViewById(R.id.quizz_name);

        Button learnMore = layout.findViewById(R.id.learn_more);

        progressBar = layout.findViewById(R.id.general_progress);
        progressValue = layout.findViewById(R.id.progress_value);
        resultPic = layout.findViewById(R.id.result_pic);

        // Guests cannot start another quiz, so that button is hidden and gets no listener;
        // onClick's cast to MainActivity therefore runs only for signed-in users.
        if (isGuest) {
            layout.findViewById(R.id.and_another_one).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.and_another_one).setOnClickListener(this);
        }
        layout.findViewById(R.id.learn_more).setOnClickListener(this);
        layout.findViewById(R.id.try_again).setOnClickListener(this);

        // The stored URL can be the literal text "null", which is treated like a missing image and
        // skipped.
        if (imageUrl != null && !imageUrl.equals("null")) {
            String fullImageUrl = UrlBuilder.rootUrl(imageUrl);

            // The same resolved image is loaded into both the left and right icons.
            Picasso.get().load(fullImageUrl).into((ImageView) layout.findViewById(R.id.left_quiz_icon));
            Picasso.get().load(fullImageUrl).into((ImageView) layout.findViewById(R.id.right_quiz_icon));
        }

        // A missing "title" leaves the heading and the learn-more label at their layout defaults.
        try {
            String quizzTitle = quizData.getString("title");
            title.setText(quizzTitle);
            String learnLabel = getString(R.string.quizz_learn_about, quizzTitle);
            learnMore.setText(learnLabel);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Runs after every view it touches is bound and after the title is set.
        submitResponses();

        return layout;
    }

    @Override
    public void readArguments(Bundle args) {
        // With no arguments all three fields stay null.
        if (args == null) return;
        try {
            // The quiz object sits under a "data" key; if parsing fails here, the responses and
            // image URL lines are skipped as well.
            quizData = new JSONObject(args.getString("quizz_key")).getJSONObject("data");
            responses = new JSONArray(args.getString("quizz_responses_key"));
            imageUrl = args.getString("quizz_image_url_key");
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.and_another_one) {
            ((MainActivity) getActivity()).startActivity(QuizHomeFragment.class);
        } else if (id == R.id.learn_more) {
            // Guests get the guest topic screen with an empty bundle; signed-in users get the
            // detail for the topic id read from the quiz's "topics" field.
            if (isGuest) {
                Bundle args = new Bundle();
                getHostActivity().startActivity(GuestTopicFragment.class, args);
            } else {
                try {
                    Bundle args = new Bundle();
                    args.putInt("TOPIC_ID_KEY", quizData.getInt("topics"));
                    args.putString("FROM_KEY", "quizz");
                    getHostActivity().startActivity(TopicDetailFragment.class, args);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } else if (id == R.id.try_again) {
            // Retrying passes the quiz id and icon URL on to the question screen so it can start
            // the same quiz again.
            try {
                Bundle args = new Bundle();
                args.putInt("quizz_id_key", quizData.getInt("id"));
                args.putString("quizz_image_url_key", imageUrl);
                getHostActivity().startActivity(QuizQuestionFragment.class, args);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } else {
            super.onClick(v);
        }
    }
}
