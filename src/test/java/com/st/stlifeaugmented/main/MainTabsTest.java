/*
 * Exercises MainActivity's bottom navigation with the SignedIn helpers. It covers the root
 * fragment behind each tab, how back moves through detail screens and which tab stays highlighted,
 * and the news badge. It also covers the news extras on the launching intent and a user name with
 * special characters sent to the portal. Tab indexes follow the roots array of the first test: 0
 * topics grid, 1 news, 2 quiz, 3 library, 4 more. badge reads the news tab's notification text,
 * which is empty when no count shows.
 */
package com.st.stlifeaugmented.main;

import static com.st.stlifeaugmented.main.SignedIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.*;

import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.st.stlifeaugmented.fragments.topics.*;
import com.st.stlifeaugmented.library.LibraryFragment;
import com.st.stlifeaugmented.more.*;
import com.st.stlifeaugmented.news.*;
import com.st.stlifeaugmented.quiz.*;
import com.stintegrity.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /** The grid comes first, each tab opens its root screen, back on a root closes the activity. */
    @Test
    public void tabsOpenTheirScreensAndBackOnARootCloses() {
        MainActivity main = start().get();
        assertTrue(top(main) instanceof TopicsGridFragment);
        assertEquals(0, main.getBottomNavigation().getCurrentItem());
        // Starting the activity also creates the "news" notification channel.
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("news"));

        Class<?>[] roots = {TopicsGridFragment.class, NewsListFragment.class, QuizHomeFragment.class, LibraryFragment.class, MoreFragment.class};
        // Tabs are visited from last to first, so every click changes tab and the loop ends on the
        // grid. Back on that root then finishes the activity instead of popping.
        for (int i = roots.length - 1; i >= 0; i--) {
            tab(main, i);
            assertEquals(roots[i], top(main).getClass());
            assertEquals(i, main.getBottomNavigation().getCurrentItem());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Back from detail screens pops them and the bar follows (About us and contact are More's). */
    @Test
    public void backFromDetailsReturnsAndHighlightsTheirTab() {
        MainActivity main = start().get();
        GridView grid = view(main).findViewById(R.id.gridview);
        // The grid fills asynchronously; more than three items shows it has loaded.
        TestApp.waitFor(() -> grid.getCount() > 3);
        shadowOf(grid).performItemClick(0);
        idle();
        // Opening contact us from a topic's detail switches the bar to tab 4, since About us
        // belongs to More.
        click(main, R.id.contact_us);
        ListView contacts = view(main).findViewById(R.id.contacts);
        TestApp.waitFor(() -> contacts.getCount() == 3);
        assertEquals(4, main.getBottomNavigation().getCurrentItem());
        shadowOf(contacts).performItemClick(0);
        idle();
        assertTrue(top(main) instanceof ContactFragment);
        assertEquals(4, main.getBottomNavigation().getCurrentItem());

        // Expected pops in order: the toolbar arrow leaves the contact for About us (tab 4), then
        // back returns to the topic detail and to the grid (both tab 0). None of these finishes
        // the activity.
        Class<?>[] back = {AboutUsFragment.class, TopicDetailFragment.class, TopicsGridFragment.class};
        int[] tabs = {4, 0, 0};
        for (int i = 0; i < back.length; i++) {
            if (i == 0) click(main, R.id.toolbar_navigation); else main.onBackPressed();
            idle();
            assertEquals(back[i], top(main).getClass());
            assertEquals(tabs[i], main.getBottomNavigation().getCurrentItem());
            assertFalse(main.isFinishing());
        }
    }

    /** The badge counts news dated at or after the last opening of the list; opening it clears the badge. */
    @Test
    public void newsBadgeCountsSinceTheListWasLastOpened() {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        // With no last-read value stored, all three news items count.
        TestApp.waitFor(() -> badge(main).equals("3"));

        // the list was last opened exactly when news 2 was published: news 2 and 3 count
        main.getSharedPreferences("quick_data_storage_v3", Context.MODE_PRIVATE).edit().putString("last_read_news", "1702000000000").commit();
        // Pausing and resuming makes the activity recount the badge.
        c.pause().resume();
        TestApp.waitFor(() -> badge(main).equals("2"));

        tab(main, 1);
        // Opening the news tab clears the badge at once, before any refresh.
        assertEquals("", badge(main));
        // a stale count, to see the next refresh answer: nothing is new since the list was opened
        main.getBottomNavigation().setNotification("9", 1);
        c.pause().resume();
        TestApp.waitFor(() -> badge(main).equals(""));
    }

    /** A "news" extra opens that item, "news-list" = "true" the list. */
    @Test
    public void newsExtrasOpenTheItemOrTheList() {
        // Starts a signed-in MainActivity first; only the activities launched afterwards are
        // inspected.
        start();
        MainActivity item = launch(new Intent().putExtra("news", "3")).get();
        // Waits for the fragment and for a non-empty title, since the item's text arrives after
        // the fragment is added.
        TestApp.waitFor(() -> top(item) instanceof NewsDetailFragment && text(view(item), R.id.title).length() > 0);
        assertEquals("New quizzes", text(view(item), R.id.title));
        assertEquals(1, item.getBottomNavigation().getCurrentItem());

        MainActivity list = launch(new Intent().putExtra("news-list", "true")).get();
        TestApp.waitFor(() -> top(list) instanceof NewsListFragment);
        assertEquals(1, list.getBottomNavigation().getCurrentItem());
    }

    /** A name with a space, an "&" and letters beyond Latin-1 reaches the portal whole: each screen loads, the quiz is scored. */
    @Test
    public void userNameIsSentWhole() {
        TestApp.startPortal();
        // login returns the intent started after signing in, and that intent must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(), login("Łucja & Ola", "Żubr2024").getComponent().getClassName());
        MainActivity main = launch(new Intent()).get();
        GridView grid = view(main).findViewById(R.id.gridview);
        // Waiting for the grid and the badge together shows that the topics and news requests made
        // with this name were answered.
        TestApp.waitFor(() -> grid.getCount() > 3 && badge(main).equals("3"));
        tab(main, 2);
        shadowOf(QuizTest.home(main)).performItemClick(0);
        idle();
        QuizTest.answer(main, 0, 0);
        TestApp.waitFor(() -> text(view(main), R.id.progress_value).length() > 0);
        // Answering the first option of the first question must come back scored, shown here as
        // 50.
        assertEquals("50", text(view(main), R.id.progress_value));
        tab(main, 4);
        click(main, R.id.about_us);
        // About us listing its three contacts shows that one more request made with this name
        // succeeded.
        MoreTest.list(main, R.id.contacts, 3);
        assertEquals("Łucja & Ola", STApp.getUserName(main));
    }

    /**
     * Index 1 among the notification views in the bar is the news tab's badge.
     */
    static String badge(MainActivity main) {
        return ((TextView) find(main.getBottomNavigation(), R.id.bottom_navigation_notification).get(1)).getText().toString();
    }
}
