/*
 * Covers the topics grid that MainActivity shows on launch, a topic's detail with its collapsible
 * FAQ, the buttons leading from a topic, and load failures. Tests read tiles by position, so they
 * depend on the portal's topic order: 0 is "Speak up", 1 "Gifts and hospitality", 2 "Code of
 * conduct". A topic counts as open once its toolbar title is filled, and going back to the grid
 * uses either a right swipe or onBackPressed. The last test turns the session into one the portal
 * rejects and expects a logout to the splash.
 */
package com.st.stlifeaugmented.main;

import static com.st.stlifeaugmented.main.SignedIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.st.stlifeaugmented.fragments.topics.*;
import com.st.stlifeaugmented.more.*;
import com.st.stlifeaugmented.quiz.*;
import com.stintegrity.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    /**
     * Waits for more than three laid-out tiles, so the grid must hold at least four topics for any
     * test here to proceed.
     */
    static GridView grid(MainActivity main) {
        GridView grid = view(main).findViewById(R.id.gridview);
        TestApp.waitFor(() -> grid.getChildCount() > 3);
        return grid;
    }

    /**
     * The detail loads after the tap; a filled toolbar title marks that it has arrived.
     */
    static void openTopic(MainActivity main, int position) {
        shadowOf(grid(main)).performItemClick(position);
        idle();
        TestApp.waitFor(() -> text(view(main), R.id.toolbar_title).length() > 0);
    }

    /** A quick finger move to the right over the screen. */
    static void swipeRight(MainActivity main) {
        // Down at x 20, move to 150, up at 300 within 40 ms, while y moves only 5 px, so the
        // gesture is almost purely horizontal and fast.
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 302, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 305, 0));
        idle();
    }

    /** Coloured tiles with title and icon; a topic with its content, FAQ, tint; a right swipe goes back. */
    @Test
    public void gridShowsTheTopicsAndATapOpensOne() {
        MainActivity main = start().get();
        GridView grid = grid(main);
        // Tile colours come from this array by position, tile i taking colours[i].
        int[] colours = main.getResources().getIntArray(R.array.topic_grid);
        String[] titles = {"Speak up", "Gifts and hospitality", "Code of conduct"};
        for (int i = 0; i < 3; i++) {
            View tile = grid.getChildAt(i);
            assertEquals(titles[i], text(tile, R.id.topic_title));
            assertEquals(colours[i], colour(tile));
            TestApp.waitFor(() -> ((ImageView) tile.findViewById(R.id.topic_icon)).getDrawable() != null);
        }

        openTopic(main, 1);
        View topic = view(main);
        assertEquals("Gifts and hospitality", text(topic, R.id.toolbar_title));
        assertTrue(text(topic, R.id.content).startsWith("Gifts must be modest"));
        assertEquals(View.GONE, topic.findViewById(R.id.optional_content).getVisibility());
        View toolbar = topic.findViewById(R.id.toolbar);
        // The toolbar is tinted later and may not have a ColorDrawable at first, so the type is
        // tested before colour() would throw.
        TestApp.waitFor(() -> toolbar.getBackground() instanceof ColorDrawable && colour(toolbar) == colours[1]);

        ViewGroup faq = topic.findViewById(R.id.expand);
        assertEquals(1, faq.getChildCount());
        assertEquals("May I accept a dinner?", text(faq, R.id.item_name));
        View answer = faq.findViewById(R.id.item_content);
        assertEquals(View.GONE, answer.getVisibility());
        faq.findViewById(R.id.item_head).performClick();
        // Gives the expand animation a simulated second to finish before visibility is read; the
        // collapse below is given the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("Yes, if it is occasional and reasonable.", text(faq, R.id.item_content_text));
        faq.findViewById(R.id.item_head).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, answer.getVisibility());

        // A right swipe on the detail must take the app back to the grid.
        swipeRight(main);
        assertTrue(top(main) instanceof TopicsGridFragment);
        openTopic(main, 0);
        // Topic 0 has optional content, unlike topic 1, where it stayed gone.
        assertEquals(View.VISIBLE, view(main).findViewById(R.id.optional_content).getVisibility());
        assertTrue(text(view(main), R.id.optional_content).contains("You are protected against retaliation"));
    }

    /** "start quiz" opens the topic's quiz, "contact us" About us, the strip Speak up with the down arrow. */
    @Test
    public void topicButtonsAndSpeakUpStrip() {
        MainActivity main = start().get();
        openTopic(main, 2);
        click(main, R.id.start_quizz);
        assertTrue(top(main) instanceof QuizQuestionFragment);
        // The quiz opened from a topic carries that topic's title in its toolbar.
        TestApp.waitFor(() -> text(view(main), R.id.toolbar_title).equals("Code of conduct"));
        assertEquals("Who must follow the code of conduct?", text(view(main), R.id.question));

        main.onBackPressed();
        idle();
        click(main, R.id.contact_us);
        assertTrue(top(main) instanceof AboutUsFragment);

        // Two backs are needed: one leaves About us for the topic and the next leaves the topic
        // for the grid, where the Speak up strip is.
        main.onBackPressed();
        idle();
        main.onBackPressed();
        idle();
        click(main, R.id.keytopic_informative_toast);
        assertTrue(top(main) instanceof SpeakUpFragment);
        // Speak up opened from the strip shows the downward back arrow.
        assertEquals(R.drawable.st_btn_back_down, resId(((ImageView) view(main).findViewById(R.id.toolbar_navigation)).getDrawable()));
    }

    /** A failed load shows error_data_load; a 403 logs out to the splash. */
    @Test
    public void loadErrorAlertsAndForbiddenLogsOut() {
        MainActivity main = start().get();
        // The grid is loaded before the portal stops, so only the topic load below fails.
        grid(main);
        TestApp.startPortal().stop();
        // grid() is called again because the wait inside it confirms the tiles are still there
        // after the portal stopped.
        shadowOf(grid(main)).performItemClick(0);
        idle();
        TestApp.waitFor(() -> alert() != null);
        assertEquals(main.getString(R.string.error_data_load), alert());

        // Restarted so the next call gets a real answer, the 403 that comes next, instead of a
        // connection failure.
        TestApp.startPortal();
        main.onBackPressed();
        idle();
        // the portal no longer knows the signed-in user
        STApp.setUser(main, "mallory", "99");
        shadowOf(grid(main)).performItemClick(1);
        idle();
        // The logout opens the splash asynchronously.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Defaults to false, so the assert fails if the extra is missing.
        assertTrue(splash.getBooleanExtra("extra_eession_expired", false));
        // The stored user is cleared as part of the logout.
        assertNull(STApp.getUserName(main));
    }
}
