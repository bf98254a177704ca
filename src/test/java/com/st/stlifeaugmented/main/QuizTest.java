/*
 * Exercises the quiz tab, tab index 2, against the portal's three quizzes, of which only the
 * second comes with a stored result of 50. The home grid shows an average in which quizzes without
 * a result count as 0, so it starts at 16. The answer helper plays one quiz by tapping an answer,
 * then check, then next for each question, and after the last question next leads to the result
 * screen. Each test starts a fresh portal, so scores set in one test do not carry into another.
 */
package com.st.stlifeaugmented.main;

import static com.st.stlifeaugmented.main.SignedIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.*;

import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.st.stlifeaugmented.fragments.topics.*;
import com.st.stlifeaugmented.quiz.*;
import com.stintegrity.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * Three tiles must be laid out before the tests index them with getChildAt.
     */
    static GridView home(MainActivity main) {
        GridView grid = view(main).findViewById(R.id.adaptative_grid);
        TestApp.waitFor(() -> grid.getChildCount() == 3);
        return grid;
    }

    /**
     * Waits until every answer in the adapter has a laid-out view, so getChildAt(pick) reaches any
     * answer of the current question.
     */
    static ListView answers(MainActivity main) {
        ListView answers = view(main).findViewById(R.id.answers);
        TestApp.waitFor(() -> answers.getCount() > 0 && answers.getChildCount() == answers.getCount());
        return answers;
    }

    /** Picks the given answer of each question in turn, checks it and goes on. */
    static void answer(MainActivity main, int... picks) {
        // Each pick is the child index of the answer chosen for the next question in turn; the
        // number of picks must equal the quiz's question count for the loop to end on the result
        // screen.
        for (int pick : picks) {
            // The list is looked up again on every pass, so the helper waits for the new
            // question's answers before tapping.
            answers(main).getChildAt(pick).performClick();
            idle();
            click(main, R.id.check);
            click(main, R.id.next_bis);
        }
    }

    /** Each quiz with its result or none, the average; offline, the strip and the warning. */
    @Test
    public void homeListsResultsAndWarnsOffline() {
        MainActivity main = start().get();
        // A null active network makes the app see no connection.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tab(main, 2);
        GridView grid = home(main);
        // Only the second quiz has a stored result, so only it shows a progress bar.
        int[] bar = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals(bar[i], grid.getChildAt(i).findViewById(R.id.progress).getVisibility());
            // The "no result" label is always the opposite of the bar: visible exactly where the
            // bar is gone.
            assertEquals(bar[i] == View.GONE ? View.VISIBLE : View.GONE, grid.getChildAt(i).findViewById(R.id.no_result_quizz).getVisibility());
        }
        assertEquals("50", text(grid.getChildAt(1), R.id.quizz_progress));
        // The average is (0 + 50 + 0) / 3 = 16.67, shown truncated to 16.
        assertEquals("16", text(view(main), R.id.progress_value));

        // The offline warning appears asynchronously, after the home grid is already drawn.
        TestApp.waitFor(() -> view(main).findViewById(R.id.network_warning).getVisibility() == View.VISIBLE);
        shadowOf(grid).performItemClick(0);
        idle();
        // Offline, tapping a quiz only raises the network warning and the home screen stays in
        // front.
        assertEquals(main.getString(R.string.quizz_network_warning), alert());
        assertTrue(top(main) instanceof QuizHomeFragment);
    }

    /** The first quiz comes without "result" and "picture": the others still list, it counts as 0 and it opens. */
    @Test
    public void quizWithoutResultOrPictureListsTheOthersAndOpens() {
        MainActivity main = start().get();
        tab(main, 2);
        GridView grid = home(main);
        assertEquals("Code of conduct", text(grid.getChildAt(2), R.id.quizz_name));
        // Still 16, which shows the quiz that lacks a "result" field counts as 0 and does not stop
        // the others from listing.
        assertEquals("16", text(view(main), R.id.progress_value));
        shadowOf(grid).performItemClick(0);
        idle();
        assertTrue(top(main) instanceof QuizQuestionFragment);
    }

    /** One question at a time, select, check, reveal, next; the result and the new home list. */
    @Test
    public void quizRunsQuestionByQuestionToItsResult() {
        MainActivity main = start().get();
        tab(main, 2);
        shadowOf(home(main)).performItemClick(0);
        idle();
        assertTrue(top(main) instanceof QuizQuestionFragment);
        ListView answers = answers(main);
        assertEquals("You see something that looks wrong. What do you do?", text(view(main), R.id.question));
        // The check button stays grey until an answer is selected.
        assertEquals(R.drawable.button_background_gray, resId(view(main).findViewById(R.id.check).getBackground()));
        answers.getChildAt(0).performClick();
        idle();
        assertEquals(R.drawable.button_background_pink, resId(view(main).findViewById(R.id.check).getBackground()));

        click(main, R.id.check);
        // After checking, the chosen wrong answer turns to the wrong colour and the right one, at
        // index 1, is marked too even though it was not picked.
        assertEquals(main.getColor(R.color.answerWrong), colour(answers.getChildAt(0)));
        assertEquals(main.getColor(R.color.answerRight), colour(answers.getChildAt(1)));
        assertEquals(View.VISIBLE, view(main).findViewById(R.id.explanation_block).getVisibility());
        assertEquals("Speaking up early helps. See how.", text(view(main), R.id.explanations));
        // Once checked, the check button is hidden, leaving only the way forward.
        assertEquals(View.GONE, view(main).findViewById(R.id.check).getVisibility());

        click(main, R.id.next_bis);
        assertEquals("Can you be punished for reporting in good faith?", text(view(main), R.id.question));
        answers(main).getChildAt(0).performClick();
        idle();
        click(main, R.id.check);
        // The second question shows no explanation block after checking.
        assertEquals(View.GONE, view(main).findViewById(R.id.explanation_block).getVisibility());
        click(main, R.id.next_bis);

        // Two questions in all; the first was answered wrong and the second right, which gives the
        // 50 checked below.
        assertTrue(top(main) instanceof QuizResultFragment);
        View result = view(main);
        TestApp.waitFor(() -> text(result, R.id.progress_value).length() > 0);
        assertEquals("50", text(result, R.id.progress_value));
        // A score of 50 picks the score_50_80 picture.
        assertEquals(R.drawable.score_50_80, resId(((ImageView) result.findViewById(R.id.result_pic)).getDrawable()));
        assertEquals("Speak up", text(result, R.id.quizz_name));

        click(main, R.id.and_another_one);
        assertTrue(top(main) instanceof QuizHomeFragment);
        GridView grid = home(main);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.progress).getVisibility());
        assertEquals("50", text(grid.getChildAt(0), R.id.quizz_progress));
        // After this run the first quiz holds 50 as well: (50 + 50 + 0) / 3 = 33.33, shown as 33.
        assertEquals("33", text(view(main), R.id.progress_value));
    }

    /** The band pictures at 80 and up and below 50; "learn more" and "try again". */
    @Test
    public void resultBandsLearnMoreAndTryAgain() {
        MainActivity main = start().get();
        tab(main, 2);
        shadowOf(home(main)).performItemClick(1);
        idle();
        // Both picks are the right answers for the second quiz, giving 100 and the score_81_100
        // picture.
        answer(main, 2, 1);
        TestApp.waitFor(() -> text(view(main), R.id.progress_value).length() > 0);
        assertEquals("100", text(view(main), R.id.progress_value));
        assertEquals(R.drawable.score_81_100, resId(((ImageView) view(main).findViewById(R.id.result_pic)).getDrawable()));

        // "Learn more" opens the detail of the topic that the quiz belongs to.
        click(main, R.id.learn_more);
        assertTrue(top(main) instanceof TopicDetailFragment);
        TestApp.waitFor(() -> text(view(main), R.id.toolbar_title).equals("Gifts and hospitality"));
        // Back returns to the result screen, where "try again" is.
        main.onBackPressed();
        idle();

        click(main, R.id.try_again);
        assertTrue(top(main) instanceof QuizQuestionFragment);
        // Both picks are wrong this time, giving 0 and the score_inf_50 picture.
        answer(main, 0, 0);
        TestApp.waitFor(() -> text(view(main), R.id.progress_value).length() > 0);
        assertEquals("0", text(view(main), R.id.progress_value));
        assertEquals(R.drawable.score_inf_50, resId(((ImageView) view(main).findViewById(R.id.result_pic)).getDrawable()));
    }
}
