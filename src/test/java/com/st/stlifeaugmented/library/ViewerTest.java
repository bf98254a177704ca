/*
 * Checks the PDF viewer and the video player against files placed in the cache under the library's
 * naming. It also checks the single view-duration event each viewer records. cache copies a portal
 * fixture into ST_FILES under the given base and clears the recorded events, and open builds the
 * launching intent with the file name and the analytics item id and name. Each test builds its
 * activity from those, checks what is shown, and checks that a position survives recreation. It
 * then hands the controller to checkViewTime, which drives a fixed lifecycle sequence and inspects
 * the events list. That list is shared static state, so cache must run before the viewer is built.
 */
package com.st.stlifeaugmented.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.PDFActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.activities.VideoActivity;
import com.stintegrity.android.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The PDF viewer and the video player on a cached file, and the view time they log. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** A file as the library leaves it in the cache; the splash has set the cache up. */
    private static File cache(File base, String portalPath, String name) throws Exception {
        // The splash is built before the copy, so the cache it prepares is in place when the file
        // lands in it.
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        File dir = new File(base, "ST_FILES");
        dir.mkdirs();
        File file = new File(dir, name);
        // Fixtures sit under stubs/portal/data at the path the portal serves, so
        // /files/videos/welcome.mp4 is read from stubs/portal/data/files/videos/welcome.mp4.
        Files.copy(Paths.get("stubs/portal/data" + portalPath), file.toPath());
        // Cleared after the splash so any events it logged are not counted as the viewer's.
        FirebaseAnalytics.LOGGED_EVENTS.clear();
        return file;
    }

    /**
     * The item name is the last path segment: for /files/documents/employee-handbook.pdf it is
     * employee-handbook.pdf, the same derivation checked against the logged item_name.
     */
    private static Intent open(Class<? extends Activity> cls, String fileKey, String name, String path) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(fileKey, name)
                .putExtra("analytics_item_id", path).putExtra("analytics_item_name", path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * 0.3 s shown, recreated (nothing logged), 0.3 s shown, 2 s in the background, shown again,
     * then left for good: one event with the item and the foreground time only.
     */
    private static void checkViewTime(ActivityController<? extends Activity> controller, String category, String path) throws Exception {
        // Real sleeps are used because the logged duration is measured in elapsed time; an empty
        // list right after recreate shows a configuration change does not end the viewing.
        Thread.sleep(300);
        controller.recreate();
        assertTrue(FirebaseAnalytics.LOGGED_EVENTS.isEmpty());
        Thread.sleep(300);
        controller.pause().stop();
        Thread.sleep(2000);
        // Coming back after 2 s stopped and then being destroyed ends the viewing, which is when
        // the single event must appear.
        controller.start().resume().pause().stop().destroy();

        assertEquals(1, FirebaseAnalytics.LOGGED_EVENTS.size());
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.LOGGED_EVENTS.get(0);
        assertEquals("view_item_duration", event.name);
        assertEquals(category, event.params.getString("item_category"));
        assertEquals(path, event.params.getString("item_id"));
        assertEquals(path.substring(path.lastIndexOf('/') + 1), event.params.getString("item_name"));
        float seconds = event.params.getFloat("item_view_duration");
        // Two spells of 0.3 s give at least 0.6 s; adding the 2 s in the background would push the
        // value past the upper bound.
        assertTrue("foreground seconds " + seconds, seconds >= 0.6f && seconds < 2.0f);
    }

    @Test
    public void pdfOpensCachedFileAtPageZeroThenAtSavedPageAndLogsViewTime() throws Exception {
        String path = "/files/documents/employee-handbook.pdf";
        cache(RuntimeEnvironment.getApplication().getFilesDir(), path, "documents-employee-handbook.pdf");
        Intent intent = open(PDFActivity.class, "pdf_filename", "documents-employee-handbook.pdf", path);

        ActivityController<PDFActivity> controller = Robolectric.buildActivity(PDFActivity.class, intent).setup();
        PDFView pdf = controller.get().findViewById(R.id.pdfView);
        assertEquals("Employee Handbook", pdf.getDocumentMeta().getTitle());
        // A first open without saved state starts at page 0.
        assertEquals(0, pdf.getCurrentPage());

        Bundle state = new Bundle();
        // The bundle is saved before checkViewTime destroys the activity, so it can seed a new one
        // afterwards.
        controller.saveInstanceState(state);
        checkViewTime(controller, "document", path);

        // The stand-in view cannot turn pages: the saved state stands for a reader on page 2.
        state.putInt("current_position_key", 2);
        // setup(state) passes the bundle as saved instance state, and the viewer must open at the
        // page stored under current_position_key.
        ActivityController<PDFActivity> again = Robolectric.buildActivity(PDFActivity.class, intent).setup(state);
        assertEquals(2, ((PDFView) again.get().findViewById(R.id.pdfView)).getCurrentPage());
    }

    @Test
    public void videoPlaysCachedFileResumesPositionAndLogsViewTime() throws Exception {
        String path = "/files/videos/welcome.mp4";
        File file = cache(Environment.getExternalStorageDirectory(), path, "videos-welcome.mp4");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                open(VideoActivity.class, "video_filename", "videos-welcome.mp4", path)).setup();
        VideoView video = controller.get().findViewById(R.id.video);
        // The player must point at the cached file's URI, not at a portal address.
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        // Seeks to 4200 ms; after recreation the player must report that same position and still
        // be playing.
        video.seekTo(4200);
        controller.recreate();
        // Recreation replaces the activity and its views, so the view is looked up again.
        video = controller.get().findViewById(R.id.video);
        assertEquals(4200, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        checkViewTime(controller, "video", path);
    }
}
