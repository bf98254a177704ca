/*
 * Runs one quiz question by question. It downloads the quiz by id, shows each question with its
 * answers, lets the user pick one and reveals right and wrong on Check. It collects every reply
 * until the last question, then opens QuizResultFragment with the raw quiz JSON and the replies.
 * readArguments and onCreate must set the quiz id, source and guest flag before onCreateView
 * builds the URL and starts the loader; onLoaded stores the questions and calls showQuestion.
 * questionIndex and selectedAnswer are shared by the fragment and its AnswerAdapter, which picks
 * each row's layout from them and from its revealed flag.
 */
package com.st.stlifeaugmented.quiz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.more.AboutUsFragment;
import com.st.stlifeaugmented.ui.AdaptiveListView;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.ui.FontTextView;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizQuestionFragment extends BaseFragment implements DataLoader.DataCallback
{
    /**
     * The inflater passed to onCreateView, reused by AnswerAdapter to build rows.
     */
    private LayoutInflater inflater;

    /**
     * Null until onLoaded, and every read of the current question depends on it.
     */
    private JSONArray questions;

    /**
     * The screen the quiz was opened from. When it is null, no analytics event is logged.
     */
    private String fromKey;

    private boolean isGuest = false;
    /**
     * Stays -1 unless readArguments finds "quizz_id_key".
     */
    private int quizId = -1;

    /**
     * The whole server reply is kept as text so QuizResultFragment receives the quiz exactly as
     * loaded.
     */
    private String responseBody;
    private String imageUrl;

    private TextView questionView;
    private Button checkButton;
    private Button nextButton;
    private RelativeLayout explanationBlock;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * Index into questions. advanceQuestion moves it forward, and it is shown on progressBar,
     * whose max is the question count.
     */
    private int questionIndex = 0;
    /**
     * Position of the chosen answer in the current question, or -1 when nothing is picked.
     */
    private int selectedAnswer = -1;

    private AnswerAdapter answerAdapter;
    /**
     * Only one observer stays registered, because showQuestion removes the previous one before
     * adding a new one.
     */
    private DataSetObserver observer;

    /**
     * Holds one object per answered question, in order, with the chosen answer position and the
     * question id.
     */
    private JSONArray responses = new JSONArray();

    /**
     * True only when the current question has a "comment" other than the literal string "null". A
     * JSONException counts as no comment.
     */
    private boolean hasComment()
    {
        boolean ok = false;

        try
        {
            if (currentQuestion().has("comment") && !currentQuestion().getString("comment").equals("null"))
            {
                ok = true;
            }
        }catch (JSONException ex){
            //ignore
        }

        return ok;
    }

    /**
     * Returns null when questions has no entry at questionIndex.
     */
    private JSONObject currentQuestion()
    {
        try
        {
            return questions.getJSONObject(questionIndex);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private void showQuestion() throws JSONException
    {
        // Hide the explanation and the Next Button. Show the check button instead.
        explanationBlock.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.VISIBLE);
        // With the max set to the question count, the bar shows how many questions are already
        // answered: 0 while on the first of five.
        progressBar.setProgress(questionIndex);
        // Reset for each question so the previous pick cannot be checked or recorded for the new
        // one.
        selectedAnswer = -1;

        JSONObject question = currentQuestion();

        // AnswerAdapter.clear also resets the revealed flag, so the new answers start hidden.
        answerAdapter.clear();
        JSONArray answers = question.getJSONArray("answers");
        for (int i = 0; i < answers.length(); ++i)
        {
            answerAdapter.add(answers.getJSONObject(i));
        }

        answerAdapter.notifyDataSetChanged();

        // Notify UI changes like selected answer
        if (observer != null)
        {
            answerAdapter.unregisterDataSetObserver(observer);
        }

        // On every adapter change (a tap or the reveal), the check button turns pink once an
        // answer is chosen and gray otherwise, and the view scrolls down if the button is out of
        // sight.
        observer = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                if (selectedAnswer != -1)
                {
                    checkButton.setBackgroundResource(R.drawable.button_background_pink);
                }
                else
                {
                    checkButton.setBackgroundResource(R.drawable.button_background_gray);
                }

                // Scrolling down
                Rect bounds = new Rect();
                scrollView.getHitRect(bounds);
                // getLocalVisibleRect returns false when no part of the button is visible, and
                // that triggers the scroll to the bottom.
                if (!checkButton.getLocalVisibleRect(bounds))
                {
                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                }
            }
        };
        answerAdapter.registerDataSetObserver(observer);

        // Setup explanation text.
        RichTextBuilder explanationsControlBuilder = RichTextBuilder.create(getContext());
        // getString throws when "comment" is missing, so every question must carry the key, even
        // as the string "null". The block itself is shown only when hasComment holds.
        explanationsControlBuilder.setHtml(question.getString("comment"));
        explanationsControlBuilder.setLinkClickListener(null);
        explanationsControlBuilder.into((FontTextView)explanationBlock.findViewById(R.id.explanations));

        // Setup question text
        RichTextBuilder questionBuilder = RichTextBuilder.create(getContext());
        questionBuilder.setHtml(question.getString("question"));
        questionBuilder.setLinkClickListener(null);
        questionBuilder.into(questionView);

        // Scrolling up
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Records the reply to the current question, then shows the next question. After the last one
     * it hands the quiz text, the replies as a JSON array string and the picture URL to
     * QuizResultFragment.
     */
    private void advanceQuestion()
    {

        try
        {
            JSONObject replyToCurrentQuestion = new JSONObject();
            // If the user advances with no answer picked, -1 is stored.
            replyToCurrentQuestion.put("id_response", selectedAnswer);
            replyToCurrentQuestion.put("id_question", questions.getJSONObject(questionIndex).getInt("id"));
            responses.put(replyToCurrentQuestion);

            questionIndex += 1;
            // With 3 questions, the third reply moves the index to 3, which equals the length and
            // ends the quiz.
            if (questionIndex >= questions.length())
            {
                //finished questions -> Results
                Bundle bundle = new Bundle();
                bundle.putString("quizz_key", responseBody);
                bundle.putString("quizz_responses_key", responses.toString());
                bundle.putString("quizz_image_url_key", imageUrl);
                getHostActivity().startActivity(QuizResultFragment.class, bundle);
            }
            else
            {
                showQuestion();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_quiz_question, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ToolbarHelper.setToolbarBackground(toolbar, R.color.colorSTPink);
        ToolbarHelper.setRightImage(toolbar, R.drawable.st_quizz_bar_img_2);
        // The navigation click reaches this fragment's onClick, where the default branch passes it
        // to the base class.
        ToolbarHelper.setToolbarNavigation(toolbar, R.drawable.navigation_close, this);
        toolbarTitle = root.findViewById(R.id.toolbar_title);
        scrollView = root.findViewById(R.id.scroll);

        this.inflater = inflater;
        this.explanationBlock = root.findViewById(R.id.explanation_block);
        this.progressBar = root.findViewById(R.id.quizz_progress);
        this.nextButton = root.findViewById(R.id.next_bis);
        this.questionView = root.findViewById(R.id.question);
        this.checkButton = root.findViewById(R.id.check);

        AdaptiveListView listView = root.findViewById(R.id.answers);
        // answerAdapter was created in onCreate, which runs before this method.
        listView.setAdapter(answerAdapter);

        // Guests get no contact link: the layout that holds it is hidden.
        if (isGuest)
        {
            root.findViewById(R.id.contact_us_layout).setVisibility(View.GONE);
        }
        else
        {
            root.findViewById(R.id.contact_us).setOnClickListener(this);
        }

        // The next view and next_bis both advance the quiz.
        root.findViewById(R.id.next).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);

        String serviceUrl;
        // Guests load the public path without a token. Signed-in users load the item path with the
        // push token and the URL-encoded name as query parameters.
        if (isGuest)
        {
            serviceUrl = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.publicQuizItemPath, quizId);
        }
        else
        {
            String userName = STApp.getUserName(getContext());
            String tokenFilter = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(userName);
            serviceUrl = ServerApi.UrlBuilder.apiUrlWithInt(ServerApi.ApiPaths.quizItemPath, quizId) + tokenFilter;
        }

        // Results arrive in onLoaded or onError. Until then questions is null and no question is
        // shown.
        DataLoader.createLoader(getContext(), serviceUrl,
                CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);

        return root;
    }

    @Override
    public void onError(DataLoader.LoadStatus error)
    {
        // Forbidden ends the session through logoutAndRedirectToSplash, and any other status shows
        // an alert.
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
        // Saved before parsing so the original text reaches QuizResultFragment.
        responseBody = new String(data);
        JSONObject json = new JSONObject(responseBody);
        // The quiz sits under "data" and must contain both "title" and "questions".
        json = json.getJSONObject("data");

        String quizzTitle = json.getString("title");
        // A view-item analytics event is logged only when the caller passed a source, with the
        // quiz id sent as text.
        if (fromKey != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  Integer.toString(this.quizId));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, quizzTitle);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"quizz");
            bundle.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID,fromKey);

            FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        questions = json.getJSONArray("questions");

        // The max equals the question count, so the bar fills one step per question.
        progressBar.setMax(questions.length());

        toolbarTitle.setText(quizzTitle);

        showQuestion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The guest flag depends on the kind of host activity. It decides the URL and whether the
        // contact link appears.
        isGuest = getHostActivity() instanceof GuestActivity;
        answerAdapter = new AnswerAdapter(getContext(), R.layout.item_answer);
    }

    @Override
    public void readArguments(Bundle bundle)
    {
        // Without "quizz_id_key", the fields keep their defaults: quizId is -1 and there is no
        // source or picture.
        if (bundle != null)
        {
            if (bundle.containsKey("quizz_id_key"))
            {
                this.quizId = bundle.getInt("quizz_id_key");
                this.fromKey = bundle.getString("from_key"); // Can be null
                this.imageUrl = bundle.getString("quizz_image_url_key");
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.contact_us:
            {
                getHostActivity().startActivity(AboutUsFragment.class);
                break;
            }

            case R.id.check:
            {
                // User answered the question. Reveal the answer.
                if (selectedAnswer == -1)
                {
                    // No answer is selected yet.
                    return;
                }

                // Revealing redraws every row, so the correct answer and a wrong pick get their
                // own layouts and rows stop taking taps.
                answerAdapter.setRevealed(true);
                checkButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);

                // Do we have a comment?
                if(hasComment())
                {
                    // The block starts transparent and fades in over 250 ms after a 650 ms delay.
                    explanationBlock.setAlpha(0.0f);
                    explanationBlock.setVisibility(View.VISIBLE);
                    explanationBlock.animate().alpha(1.0f)
                            .setDuration(250).setStartDelay(650).start();
                }

                break;
            }

            case R.id.next:
            case R.id.next_bis:
            {
                advanceQuestion();
                break;
            }

            default:
            {
                // Other ids, such as the toolbar navigation, are handled by the base class.
                super.onClick(view);
                break;
            }
        }
    }

    /**
     * Non-static so rows can read selectedAnswer, currentQuestion and the fragment's inflater
     * directly.
     */
    private class AnswerAdapter extends ArrayAdapter<JSONObject>
    {
        private boolean answersRevealed = false;

        private void setRevealed(boolean revealed)
        {
            answersRevealed = revealed;
            notifyDataSetChanged();
        }

        AnswerAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public void clear()
        {
            // Reset before the items are removed, so a new question never starts in the revealed
            // state.
            answersRevealed = false;
            super.clear();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            JSONObject item = getItem(position);

            try
            {
                int resource;
                // "correct_answer" is a zero-based position in the answers array. Example: with
                // correct_answer 2 and a pick of 0, row 2 gets the right layout, row 0 the wrong
                // one and the rest the default.
                if (answersRevealed && (position == currentQuestion().getInt("correct_answer")))
                {
                    // Current position is the one
                    resource = R.layout.item_answer_right;
                }
                else if (answersRevealed && (selectedAnswer == position))
                {
                    // User has selected the wrong one
                    resource = R.layout.item_answer_wrong;
                }
                else
                {
                    // Default state, selected or not
                    resource = R.layout.item_answer;
                }

                // A new view is inflated on each call because the layout differs by state, and a
                // recycled view may use another layout.
                convertView = inflater.inflate(resource, parent, false);

                convertView.setFocusable(true);

                final String answer = item.getString("text");

                if (resource == R.layout.item_answer)
                {
                    // The letter follows the position: 0 gives A, 1 gives B.
                    final String characterPrefix = String.valueOf((char)('A' + position));

                    // This is the simplest layout. May be selected or not.
                    TextView answerLetter = convertView.findViewById(R.id.answsr_letter);
                    answerLetter.setText(characterPrefix);

                    // The picked row shows a white letter on a blue round background; other rows
                    // show a blue letter on white.
                    if (selectedAnswer == position)
                    {
                        answerLetter.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSTWhite));
                        answerLetter.findViewById(R.id.answsr_letter)
                                .setBackgroundResource(R.drawable.background_blue_round);
                    }
                    else
                    {
                        answerLetter.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSTBlue));
                        answerLetter.findViewById(R.id.answsr_letter)
                                .setBackgroundResource(R.drawable.background_white_round);
                    }
                }

                TextView textView = convertView.findViewById(R.id.answer);
                RichTextBuilder answerBuilder = RichTextBuilder.create(getContext());
                answerBuilder.setHtml(answer);
                answerBuilder.setLinkClickListener(null);
                answerBuilder.into(textView);

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Once answers are revealed, rows get no click listener, so the choice stays fixed
            // until the next question.
            if (!answersRevealed)
            {
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Storing the pick and notifying redraws the rows with the new highlight
                        // and fires the observer that recolors the check button.
                        selectedAnswer = position;
                        answerAdapter.notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }
    }
}
