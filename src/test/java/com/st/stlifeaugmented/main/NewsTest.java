/*
 * Drives the news tab of a signed-in MainActivity under Robolectric against the test portal. Each
 * test starts from SignedIn.start, opens tab index 1 and waits for the list before reading rows by
 * position, so the asserts depend on the portal serving exactly three items in a fixed order.
 * Loading, image fetching and refresh all finish asynchronously, so every check on them goes
 * through TestApp.waitFor rather than a single idle. The last test stops the portal before the tab
 * opens, so the very first load fails.
 */
package com.st.stlifeaugmented.main;

import static com.st.stlifeaugmented.main.SignedIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.st.stlifeaugmented.news.*;
import com.stintegrity.android.R;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Waits until three row views are laid out, not merely until the adapter has items, because
     * the tests read rows with getChildAt and that returns null for rows that are not drawn yet.
     */
    static ListView openList(MainActivity main) {
        tab(main, 1);
        ListView list = view(main).findViewById(R.id.list);
        TestApp.waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Throws ClassCastException if the TextView holds plain text instead of a Spanned; the range
     * from 0 to length covers every span of the given type.
     */
    static <T> T[] spans(TextView v, Class<T> type) {
        Spanned s = (Spanned) v.getText();
        return s.getSpans(0, s.length(), type);
    }

    /** Newest first, day-first dates, pictures, "read more"; refresh reloads; plain rows keep their links. */
    @Test
    public void listShowsTheNewsNewestFirst() {
        // The expected dates are fixed strings, so formatting must not depend on the host's zone,
        // where a date near midnight could fall on the neighbouring day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = start().get();
        ListView list = openList(main);
        // Indexed by row, newest first: only row 1 lacks "read more" and only row 2 has a picture.
        String[] dates = {"1st, Jan, 2024", "8th, Dec, 2023", "14th, Nov, 2023"};
        int[] more = {View.VISIBLE, View.GONE, View.VISIBLE};
        int[] picture = {View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(dates[i], text(row, R.id.date));
            assertEquals(more[i], row.findViewById(R.id.read_more).getVisibility());
            assertEquals(picture[i], row.findViewById(R.id.image).getVisibility());
        }
        assertEquals("Take the new quizzes and test what you know.", text(list.getChildAt(0), R.id.content));
        // The picture is fetched after the row is drawn, so the test waits for a drawable instead
        // of asserting at once.
        TestApp.waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);

        // pulling down reloads: the spinner stops when the answer is in
        SwipeRefreshLayout refresh = view(main).findViewById(R.id.swipeContainer);
        // Turned on by hand because onRefresh is called directly below, without a real pull
        // gesture; the wait that follows proves the fragment turns it off once the reload answers.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) top(main)).onRefresh();
        TestApp.waitFor(() -> !refresh.isRefreshing());
        // getCount reads the adapter, so a count still at 3 shows the reload replaced the items
        // rather than appending to them.
        assertEquals(3, list.getCount());

        // a row without more stays put, and its link opens in place (here the browser)
        shadowOf(list).performItemClick(1);
        idle();
        // Row 1 has no "more", so tapping it must leave the list in front.
        assertTrue(top(main) instanceof NewsListFragment);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        // Registers an app for the link's VIEW intent so that the intent has something to resolve
        // to when the span is clicked.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/ethics")), browser);
        TextView content = list.getChildAt(1).findViewById(R.id.content);
        // Clicks the first clickable span of row 1's text directly, the way a tap on the link
        // would.
        spans(content, ClickableSpan.class)[0].onClick(content);
        // The app wraps the link in a chooser instead of starting the VIEW intent itself.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** A "more" row opens the item with its title, date, picture and inline images. */
    @Test
    public void moreRowOpensTheItem() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = start().get();
        // Position 2 is the row that showed "read more" in the list test.
        shadowOf(openList(main)).performItemClick(2);
        idle();
        assertTrue(top(main) instanceof NewsDetailFragment);
        View item = view(main);
        // The detail fragment fills its fields after the item loads, so an empty title means it
        // has not arrived yet.
        TestApp.waitFor(() -> text(item, R.id.title).length() > 0);
        assertEquals("A new code of conduct", text(item, R.id.title));
        assertEquals("14th, Nov, 2023", text(item, R.id.date));
        assertTrue(text(item, R.id.content).contains("Gifts and hospitality"));
        TestApp.waitFor(() -> ((ImageView) item.findViewById(R.id.picture)).getDrawable() != null);
        // Passes only once the single inline image is in the text and has a width above zero, that
        // is, once it has been loaded and sized.
        TestApp.waitFor(() -> spans(item.findViewById(R.id.content), ImageSpan.class).length == 1
                && spans(item.findViewById(R.id.content), ImageSpan.class)[0].getDrawable().getBounds().width() > 0);
    }

    /** A failed load with nothing cached says the news are unavailable. */
    @Test
    public void failedLoadWithoutCacheSaysUnavailable() {
        MainActivity main = start().get();
        // Stopping the portal before the tab opens makes the first and only load fail, with no
        // cached items to fall back on.
        TestApp.startPortal().stop();
        tab(main, 1);
        TextView empty = view(main).findViewById(R.id.empty);
        TestApp.waitFor(() -> empty.getText().toString().equals(main.getString(R.string.news_unavailable)));
        assertTrue(empty.isShown());
        // A failed load must also end the refresh spinner, not only show the message.
        assertFalse(((SwipeRefreshLayout) view(main).findViewById(R.id.swipeContainer)).isRefreshing());
    }
}
