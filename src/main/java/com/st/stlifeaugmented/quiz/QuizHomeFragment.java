/*
 * Lists the user's quizzes in a grid, showing each quiz's score and the average of all scores, and
 * opens a quiz when its tile is tapped. onCreate builds the adapter before onCreateView attaches
 * it to the grid. onResume requests the list with the FROM_NETWORK_THEN_CACHE policy and starts a
 * timer that toggles an offline banner; onPause cancels that timer. The loader calls back
 * onLoaded, which parses the JSON and hands it to populateQuizzes to fill the adapter and progress
 * views on the UI thread. onError calls logoutAndRedirectToSplash on a Forbidden status and shows
 * an alert for any other status.
 */
package com.st.stlifeaugmented.quiz;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.ui.AdaptiveGridView;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.router.NetworkChecks;
import com.stintegrity.android.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizHomeFragment extends BaseFragment implements DataLoader.DataCallback, AdapterView.OnItemClickListener
{
    /**
     * Created in onCreate, which runs before onCreateView, so it is set when the grid is bound and
     * survives view recreation.
     */
    private QuizAdapter adapter;
    private AdaptiveGridView gridView;

    private ProgressBar progressBar;
    private TextView progressValue;

    private LinearLayout networkWarning;

    /**
     * Created in onResume, then cancelled and cleared in onPause, so it exists only while the
     * fragment is resumed.
     */
    private Timer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_quiz_home, container, false);

        gridView = root.findViewById(R.id.adaptative_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        progressValue = root.findViewById(R.id.progress_value);
        progressBar = root.findViewById(R.id.general_progress);
        // Determinate with a range of 0 to 100, matching the averaged score computed in
        // populateQuizzes.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        networkWarning = root.findViewById(R.id.network_warning);
        return root;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Timer.cancel stops all future runs. Without it the task would keep posting to the
        // activity after the fragment leaves the screen.
        refreshTimer.cancel();
        refreshTimer = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String userName = STApp.getUserName(getContext());
        // The push token and the user name go in the query string. Uri.encode keeps spaces or '&'
        // in a name from breaking the parameters.
        String filter = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(userName);
        // The result comes back to this fragment through onLoaded or onError.
        DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.quizPath) + filter,
                CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);

        // A new Timer is created on each resume because a cancelled java.util.Timer cannot
        // schedule tasks again.
        refreshTimer = new Timer();
        // The first check runs at once (delay 0), then every 5000 ms.
        refreshTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the timer's own background thread, so the visibility change is
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!NetworkChecks.isOnline(getContext()))
                        {
                            networkWarning.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            networkWarning.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, 0, 5000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new QuizAdapter(getContext(), R.layout.item_quizz);
    }

    @Override
    public void onError(DataLoader.LoadStatus error)
    {
        // Forbidden ends the session. Any other status only reports a load failure and leaves the
        // current list as it is.
        if (error == DataLoader.LoadStatus.Forbidden)
        {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        }
        else
        {
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
        }
    }

    @Override
    public void onLoaded(File file, byte[] data) throws JSONException
    {
        // Decoded with the platform default charset. The body must be a JSON object holding a
        // "data" array.
        String response = new String(data);
        JSONObject json = new JSONObject(response);

        // If the text is not valid JSON, the JSONException is thrown from onLoaded back to the
        // loader before this call.
        populateQuizzes(json);
    }

    private void populateQuizzes(final JSONObject json)
    {
        try
        {
            // The adapter and views are changed only on the UI thread, whichever thread delivered
            // onLoaded.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared first so a reload replaces the list instead of appending to it.
                    adapter.clear();

                    // All scores are summed, then integer-divided by the quiz count: scores 80, 50
                    // and 0 give 130 / 3 = 43.
                    int progress = 0;
                    try
                    {
                        JSONArray jsonData = json.getJSONArray("data");
                        for (int i = 0; i < jsonData.length(); ++i)
                        {
                            adapter.add(jsonData.getJSONObject(i));
                            // "result" arrives as a string holding an integer. A missing one
                            // counts as 0, as in the adapter.
                            progress += Integer.parseInt(jsonData.getJSONObject(i).optString("result", "0"));
                        }

                        // Avoids dividing by zero: an empty array leaves progress at 0.
                        if (jsonData.length() > 0)
                        {
                            progress /= jsonData.length();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Runs even after a JSONException, so the grid and bar match whatever was
                    // added.
                    adapter.notifyDataSetChanged();
                    progressValue.setText(String.valueOf(progress));
                    progressBar.setProgress(progress);
                }
            });
        }
        catch (NullPointerException e)
        {
            //fragment may have been detached
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Opening a quiz loads it from the server, so taps are refused with an alert while
        // offline.
        if (!NetworkChecks.isOnline(getContext()))
        {
            DialogUtils.showAlert(getActivity(), R.string.quizz_network_warning);
            return;
        }

        JSONObject quiz = adapter.getItem(position);

        try
        {
            // A quiz without an integer "id" throws here, and the tap does nothing beyond printing
            // the stack trace.
            int quizzId = quiz.getInt("id");
            String name = quiz.optString("title", "Untitled");

            Bundle bundle = new Bundle();
            // These keys must match what QuizQuestionFragment.readArguments reads. "from_key"
            // records where the quiz was opened from, for its analytics event.
            bundle.putInt("quizz_id_key", quizzId);
            bundle.putString("from_key", "quizzes");
            bundle.putString("quizz_image_url_key", quiz.optString("picture", null));
            getHostActivity().startActivity(QuizQuestionFragment.class, bundle, R.anim.slide_up, 0,
                    0, R.anim.slide_down, true);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each row shows a quiz's title, its score as text and as a bar, and an optional top picture
     * loaded with Picasso.
     */
    private static class QuizAdapter extends ArrayAdapter<JSONObject>
    {
        private LayoutInflater inflater;

        public QuizAdapter(Context context, int resource)
        {
            super(context, resource);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is never reused, so no
            // visibility or image from another quiz carries over.
            View root = inflater.inflate(R.layout.item_quizz, parent, false);

            try
            {
                JSONObject quiz = getItem(position);

                TextView progressView = root.findViewById(R.id.quizz_progress);
                ProgressBar progressBar = root.findViewById(R.id.quizz_progress_bar);
                TextView nameView = root.findViewById(R.id.quizz_name);
                ImageView topIllustration = root.findViewById(R.id.top_illus);

                int result = 0;
                // A missing "result" leaves 0, which shows the no-result panel below.
                if (quiz.has("result"))
                {
                    result = Integer.parseInt(quiz.getString("result"));
                }

                String name = quiz.has("title") ? quiz.getString("title") : "Untitled";
                nameView.setText(name);

                // A score of zero or less is shown as "no result" instead of as an empty bar.
                if (result > 0)
                {
                    root.findViewById(R.id.no_result_quizz).setVisibility(View.GONE);
                    root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    progressView.setText(String.valueOf(result));
                    progressBar.setProgress(result);
                }
                else
                {
                    root.findViewById(R.id.progress).setVisibility(View.GONE);
                    root.findViewById(R.id.no_result_quizz).setVisibility(View.VISIBLE);
                }

                // The literal string "null" counts as no picture. Any other value is a path
                // resolved against the server root URL.
                if (quiz.has("picture") && !quiz.getString("picture").equals("null"))
                {
                    String pictureUrl = ServerApi.UrlBuilder.rootUrl(quiz.getString("picture"));
                    // Picasso loads the image asynchronously into the view.
                    Picasso.get().load(pictureUrl).into(topIllustration);
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return root;
        }
    }


}
