/*
 * Walks the visitor path through the real UI: splash, onboarding, the guest button, then
 * GuestActivity filled from the portal. The helpers idle the main looper and then read whatever
 * fragment is in R.id.frame_layout. They tap views inside that fragment and wait on titles or
 * lists that fill in after HTTP answers. The tests cover the discover topic with its FAQ and quiz,
 * a full public quiz with scoring, retry and learn-more, and the speak-up page plus the public
 * library's document and video lists.
 */
package com.st.stlifeaugmented.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.OnBoardActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.fragments.guest.GuestHomeFragment;
import com.st.stlifeaugmented.fragments.guest.GuestSpeakUpFragment;
import com.st.stlifeaugmented.fragments.guest.GuestTopicFragment;
import com.st.stlifeaugmented.library.LibraryFragment;
import com.st.stlifeaugmented.quiz.QuizQuestionFragment;
import com.st.stlifeaugmented.quiz.QuizResultFragment;
import com.stintegrity.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuestTest {

    /**
     * Used to resolve resource colors.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static Fragment shown(GuestActivity g) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the latest
        // replace.
        shadowOf(Looper.getMainLooper()).idle();
        return g.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static void tap(GuestActivity g, int id) {
        // Searches only the shown fragment's view, not the activity's bottom navigation.
        shown(g).getView().findViewById(id).performClick();
        // Idles again so that any fragment switch caused by the click is committed before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** As a user gets there: the splash, the lobby, its guest button. */
    static GuestActivity openGuest() {
        TestApp.startPortal();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records started activities without launching them, so each next screen is
        // built from the intent the previous one recorded.
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity board = Robolectric.buildActivity(OnBoardActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        board.findViewById(R.id.guest).performClick();
        return Robolectric.buildActivity(GuestActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
    }

    /** Waits for the quiz to load, then picks the given answer for each question in turn. */
    private static void answer(GuestActivity g, int... choices) {
        for (int choice : choices) {
            // Looked up again every round, because the shown question screen can change after
            // next_bis.
            ListView answers = shown(g).getView().findViewById(R.id.answers);
            // choice is an index, so choice + 1 rows are needed; for example, choice 2 waits for 3
            // rows.
            TestApp.waitFor(() -> answers.getChildCount() > choice);
            answers.getChildAt(choice).performClick();
            tap(g, R.id.check);
            tap(g, R.id.next_bis);
        }
    }

    private static void expandCollapse(ViewGroup blocks) {
        View content = blocks.getChildAt(0).findViewById(R.id.item_content);
        blocks.getChildAt(0).findViewById(R.id.item_head).performClick();
        // Two seconds of looper time let the expand and collapse run to completion before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, content.getVisibility());
        blocks.getChildAt(0).findViewById(R.id.item_head).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void discoverShowsGuestTopicAndItsQuiz() {
        GuestActivity g = openGuest();
        assertTrue(shown(g) instanceof GuestHomeFragment);
        tap(g, R.id.discover);
        View topic = shown(g).getView();
        assertTrue(shown(g) instanceof GuestTopicFragment);
        assertEquals("Code of conduct", text(topic, R.id.toolbar_title));
        assertTrue(text(topic, R.id.content).contains("Treat everyone with respect."));
        assertTrue(text(topic, R.id.optional_content).contains("Not sure what to do?"));
        // The guest topic hides the contact section.
        assertEquals(View.GONE, topic.findViewById(R.id.contact_us_layout).getVisibility());
        ViewGroup faq = topic.findViewById(R.id.expand);
        // The portal's topic data holds three FAQ blocks.
        assertEquals(3, faq.getChildCount());
        assertEquals("Who must follow the code?", text(faq.getChildAt(0), R.id.item_name));
        expandCollapse(faq);

        tap(g, R.id.start_quizz);
        assertTrue(shown(g) instanceof QuizQuestionFragment);
        View quiz = shown(g).getView();
        // The title arrives with a later load; the quiz started from the topic has the visitors'
        // title, unlike the one started from the home.
        TestApp.waitFor(() -> text(quiz, R.id.toolbar_title).equals("Code of conduct for visitors"));
    }

    @Test
    public void publicQuizToTheEnd() {
        GuestActivity g = openGuest();
        tap(g, R.id.start_quizz);
        View quiz = shown(g).getView();
        TestApp.waitFor(() -> text(quiz, R.id.toolbar_title).equals("Code of conduct"));
        // The right answers are 2, 0, 0, as the second run shows, so 2, 1, 0 scores 2 of 3: 66.7
        // is shown as 67 and selects the 50 to 80 image.
        answer(g, 2, 1, 0);
        assertTrue(shown(g) instanceof QuizResultFragment);
        View result = shown(g).getView();
        TestApp.waitFor(() -> text(result, R.id.progress_value).equals("67"));
        assertEquals(R.drawable.score_50_80, shadowOf(((ImageView) result.findViewById(R.id.result_pic)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, result.findViewById(R.id.and_another_one).getVisibility());

        tap(g, R.id.learn_more);
        assertTrue(shown(g) instanceof GuestTopicFragment);
        // Back pops the topic and returns to the result screen, whose try_again restarts the quiz.
        g.onBackPressed();
        tap(g, R.id.try_again);
        View again = shown(g).getView();
        assertTrue(shown(g) instanceof QuizQuestionFragment);
        TestApp.waitFor(() -> text(again, R.id.toolbar_title).equals("Code of conduct"));
        // All three right: 100 and the 81 to 100 image.
        answer(g, 2, 0, 0);
        View best = shown(g).getView();
        TestApp.waitFor(() -> text(best, R.id.progress_value).equals("100"));
        assertEquals(R.drawable.score_81_100, shadowOf(((ImageView) best.findViewById(R.id.result_pic)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void speakUpAndLibrary() {
        GuestActivity g = openGuest();
        tap(g, R.id.speak_up);
        assertTrue(shown(g) instanceof GuestSpeakUpFragment);
        View speak = shown(g).getView();
        assertTrue(text(speak, R.id.description).contains("speak up"));
        ViewGroup tabs = speak.findViewById(R.id.expand);
        assertEquals(3, tabs.getChildCount());
        expandCollapse(tabs);
        // On speak-up the toolbar's back button shows the downward icon.
        assertEquals(R.drawable.st_btn_back_down, shadowOf(((ImageView) speak.findViewById(R.id.toolbar_navigation)).getDrawable()).getCreatedFromResId());

        ((AHBottomNavigation) g.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        // Tab 1 swaps in the public library.
        assertTrue(shown(g) instanceof LibraryFragment);
        View library = shown(g).getView();
        // The library toolbar uses the app's blue color.
        assertEquals(app.getColor(R.color.colorSTBlue), ((ColorDrawable) library.findViewById(R.id.toolbar).getBackground()).getColor());
        RecyclerView list = library.findViewById(R.id.list);
        // Waits for two documents, both bound as rows, before reading the first title.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("Code of conduct", text(list.getChildAt(0), R.id.document_title));
        // switch_vid lists videos instead: one item, read from the last bound row.
        tap(g, R.id.switch_vid);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() > 0);
        assertEquals("Welcome", text(list.getChildAt(list.getChildCount() - 1), R.id.document_title));
    }
}
