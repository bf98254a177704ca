/*
 * Drives the links in one news item's rich text from end to end. A signed-in splash launch with
 * the "news" extra leads to a MainActivity whose content TextView holds clickable spans, and tap
 * fires each span by its visible label. top then reads whichever fragment the click left in the
 * main frame. The single test depends on its order: in-app routes first, then the document link
 * and the video link each tapped twice (the first tap downloads, the second opens the cached
 * file), then links to other hosts in freshly built rich text. The main and content fields are
 * shared by the helpers and reassigned as the test goes.
 */
package com.st.stlifeaugmented.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.PDFActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.activities.VideoActivity;
import com.st.stlifeaugmented.background.VideoBackgroundDownloaderService;
import com.st.stlifeaugmented.fragments.topics.TopicDetailFragment;
import com.st.stlifeaugmented.more.AboutUsFragment;
import com.st.stlifeaugmented.more.ContactFragment;
import com.st.stlifeaugmented.more.SpeakUpFragment;
import com.st.stlifeaugmented.quiz.QuizHomeFragment;
import com.st.stlifeaugmented.router.RichTextBuilder;
import com.stintegrity.android.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Links in the rich text of a news item, tapped one after the other. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private MainActivity main;
    private TextView content;

    /**
     * Clicks the first ClickableSpan whose covered text equals label exactly, using content as the
     * widget. An unmatched label fails the test instead of passing silently, which catches rich
     * text that lost or renamed a link.
     */
    private void tap(String label) {
        Spanned text = (Spanned) content.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(content);
                // Without idling, the fragment commit or dialog posted by the click would not have
                // run yet, and the following assertions would see the previous screen.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no link " + label);
    }

    /**
     * Returns the fragment now held by R.id.frame_layout, or null if none has been added.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void linksInContentAreRoutedInAppOrOpenedOutside() {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permission is granted up front so the download paths can write files without
        // asking at runtime.
        LibraryTest.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splash gets the "news" extra; the intent it starts for MainActivity is taken back by
        // awaitStarted and built on the next line.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("news", "1")).setup();
        main = Robolectric.buildActivity(MainActivity.class, LibraryTest.awaitStarted(MainActivity.class)).setup().get();
        // The rich text loads asynchronously, so the test waits until the content view exists and
        // holds a Spanned. Before that, the cast in tap would fail.
        TestApp.waitFor(() -> main.findViewById(R.id.content) instanceof TextView && ((TextView) main.findViewById(R.id.content)).getText() instanceof Spanned);
        content = main.findViewById(R.id.content);

        tap("Gifts and hospitality");
        assertTrue(top() instanceof TopicDetailFragment);
        // The topic link passes its id to the detail fragment as the TOPIC_ID_KEY argument, here
        // 2.
        assertEquals(2, top().getArguments().getInt("TOPIC_ID_KEY"));
        tap("the chief compliance officer");
        assertTrue(top() instanceof ContactFragment);
        assertTrue(top().getArguments().getString("contact_json").contains("Chief Compliance Officer"));
        tap("our videos");
        // Both library links land on LibraryFragment; only the selected switch tells whether the
        // videos or the documents half is shown.
        assertTrue(top() instanceof LibraryFragment && main.findViewById(R.id.switch_vid).isSelected());
        tap("our documents");
        assertTrue(top() instanceof LibraryFragment && main.findViewById(R.id.switch_doc).isSelected());
        tap("how to speak up");
        assertTrue(top() instanceof SpeakUpFragment);
        tap("the quizzes");
        assertTrue(top() instanceof QuizHomeFragment);
        tap("who we are");
        assertTrue(top() instanceof AboutUsFragment);

        // The expected message is read from resources so the comparison follows the app's own text
        // for a document that is not cached yet.
        String wait = main.getString(R.string.library_not_downloaded_yet_wait);
        tap("the employee handbook");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && wait.equals(LibraryTest.message(ShadowDialog.getLatestDialog())));
        // Waits for the portal file /files/documents/employee-handbook.pdf to appear in the files
        // dir as documents-employee-handbook.pdf. Only then does the second tap find the file
        // cached and start PDFActivity with that name.
        LibraryTest.waitForFile(new File(main.getFilesDir(), "ST_FILES/documents-employee-handbook.pdf"), "/files/documents/employee-handbook.pdf");
        tap("the employee handbook");
        assertEquals("documents-employee-handbook.pdf", LibraryTest.awaitStarted(PDFActivity.class).getStringExtra("pdf_filename"));

        // Earlier steps may have started services; clearing them makes startedService return only
        // the download queued by this tap.
        shadowOf(app).clearStartedServices();
        tap("the speak-up video");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent queued = LibraryTest.startedService(VideoBackgroundDownloaderService.class);
        // Started services do not run on their own here, so the queued intent is fed to a built
        // service and one start command is run. That run leaves the file on external storage,
        // opens VideoActivity and hides the progress dialog.
        Robolectric.buildService(VideoBackgroundDownloaderService.class, queued).create().startCommand(0, 1);
        assertEquals("videos-speak-up.mp4", LibraryTest.awaitStarted(VideoActivity.class).getStringExtra("video_filename"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ST_FILES/videos-speak-up.mp4").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap("the speak-up video");
        LibraryTest.awaitStarted(VideoActivity.class);
        // The second tap plays the cached file and queues no new download.
        assertNull(LibraryTest.startedService(VideoBackgroundDownloaderService.class));

        // Another host: a browser chooser (a browser is installed).
        Uri outside = Uri.parse("https://www.example.org/ethics");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registering a resolver for ACTION_VIEW on this URI makes a browser appear installed, so
        // the app wraps the view intent in a chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, outside), browser);
        shadowOf(app).clearNextStartedActivities();
        tap("an outside page on ethics");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(outside, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // The own site, a kind the app does not route: opened directly.
        content = new TextView(main);
        // A new TextView becomes the tap target, so only links built here are searched.
        RichTextBuilder.create(main).setHtml("<p><a href=\"https://www.appsite.example/careers\">careers</a></p>").setLinkClickListener(null).into(content);
        tap("careers");
        Intent direct = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals(Uri.parse("https://www.appsite.example/careers"), direct.getData());

        // Own-site kinds without their second segment: accepted, nothing opens.
        RichTextBuilder.create(main).setHtml("<p><a href=\"https://www.appsite.example/KT\">topic</a> <a href=\"https://www.appsite.example/library\">library</a>"
                + " <a href=\"https://www.appsite.example/more\">more</a></p>").setLinkClickListener(null).into(content);
        // Keeps the current fragment, so each link below can be checked to leave it in place and
        // to start no activity.
        Fragment shown = top();
        for (String label : new String[] {"topic", "library", "more"}) {
            tap(label);
            assertSame(shown, top());
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // Content that is only a line break shows as empty text.
        RichTextBuilder.create(main).setHtml("<br>").into(content);
        // A lone line break renders as an empty string, with no leftover newline.
        assertEquals("", content.getText().toString());
    }
}
