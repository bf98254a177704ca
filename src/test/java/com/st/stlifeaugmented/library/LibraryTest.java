/*
 * Tests the library tab in main and guest mode. It covers document rows with their cache state and
 * pictures, the storage permission, download-then-open for PDFs, the file picker for entries with
 * several files, video downloads through VideoBackgroundDownloaderService, and failed loads.
 * signIn() prepares a fresh portal, a token and a session, and stores the portal in the static
 * field for tests that inspect or stop it. The lookup helpers drain Robolectric's queues of
 * started activities and services and skip entries of other classes, so each check consumes what
 * it reads. rows() forces a layout first, because a RecyclerView creates row views only when it is
 * laid out.
 */
package com.st.stlifeaugmented.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.LoginActivity;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.PDFActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.activities.VideoActivity;
import com.st.stlifeaugmented.background.VideoBackgroundDownloaderService;
import com.stintegrity.android.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** The library tab, signed in and as a guest, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Set by signIn() so tests can stop the portal or read its base URL; each signIn replaces it.
     */
    static PortalServer portal;

    /** Fresh portal, the splash (it sets up the cache), then alice signs in through LoginActivity. */
    public static ActivityController<MainActivity> signIn() {
        portal = TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting for the token before login makes sure the login request starts with one.
        TestApp.waitFor(() -> STApp.getCsrfToken() != null);
        TestApp.logIn("alice", "Wonder2024");
        // MainActivity is built from the intent that the login launched, so it receives the same
        // extras as after a real sign-in.
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup();
    }

    public static Intent awaitStarted(Class<?> cls) {
        // A one-element array lets the lambda store the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        // Each poll drains the queue, so launches of other classes that pass while waiting are
        // discarded.
        TestApp.waitFor(() -> (found[0] = started(cls)) != null);
        return found[0];
    }

    /** The next activity (or service) started of that class; the ones started before it are dropped. */
    public static Intent started(Class<?> cls) {
        return next(cls, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static Intent startedService(Class<?> cls) {
        return next(cls, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static Intent next(Class<?> cls, Supplier<Intent> source) {
        // Pulls intents until one names cls or the queue is empty. Intents with no component, or
        // for another class, are dropped along the way; null means none matched.
        for (Intent intent = source.get(); intent != null; intent = source.get()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    public static String message(Dialog dialog) {
        // Reads the message view of the given dialog, whether it is showing or not.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    static RecyclerView openLibrary(android.app.Activity activity, int tab, int items) {
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).setCurrentItem(tab);
        // Idling runs the tab change. The list then loads asynchronously, so the wait ends only
        // once the adapter reports the given item count.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == items);
        return list;
    }

    /** Lays the list out as the screen would and returns its rows (the header excepted). */
    static List<View> rows(RecyclerView list) {
        // The list is measured at 1080 by 4000 px, tall enough to lay out every row of these short
        // lists. Only children that contain a document_title view count as rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.document_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int pictureResource(View row) {
        // getCreatedFromResId gives the drawable resource a bitmap was decoded from. The row for a
        // picture loaded from the portal reads -1 here.
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.picture)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static void waitForFile(File file, String portalPath) {
        // The expected size is the length of the portal's own file under stubs/portal/data, so the
        // wait ends only when the local copy is complete.
        long size = new File("stubs/portal/data" + portalPath).length();
        TestApp.waitFor(() -> file.length() == size);
    }

    static String[] pickerLabels() {
        // The picker dialog's view is a NumberPicker, whose displayed values are the labels of the
        // entry's files.
        return ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDisplayedValues();
    }

    static void pick(int index) {
        // Sets the picker to the given index and presses the positive button; index 1 is the
        // second label.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentsShowCachedStateAskPermissionAndOpenOnceDownloaded() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = signIn().get();
        RecyclerView list = openLibrary(main, 3, 2);
        // Pictures arrive asynchronously, and waiting until every row has one keeps the checks
        // below stable.
        TestApp.waitFor(() -> rows(list).stream().allMatch(r -> ((ImageView) r.findViewById(R.id.picture)).getDrawable() != null));

        List<View> rows = rows(list);
        assertEquals("Employee handbook", text(rows.get(0), R.id.document_title));
        assertEquals("Nov 3rd, 2023", text(rows.get(0), R.id.document_details));
        assertEquals(R.drawable.doc_pdf, pictureResource(rows.get(0)));
        assertEquals("Speak up guide", text(rows.get(1), R.id.document_title));
        assertEquals("Nov 26th, 2023", text(rows.get(1), R.id.document_details));
        assertEquals(-1, pictureResource(rows.get(1))); // its picture, from the portal
        // The open arrow stays hidden while the file is not cached.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.arrow_open).getVisibility());

        rows.get(0).performClick();
        // Without the storage permission, the first click only requests it and shows no dialog.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows.get(0).performClick();
        // With the permission granted, clicking a file that is not yet cached shows the wait
        // message and opens nothing. The file then arrives in the background, as the wait below
        // shows.
        assertEquals(main.getString(R.string.library_not_downloaded_yet_wait), message(ShadowDialog.getLatestDialog()));
        assertNull(started(PDFActivity.class));

        // The cache name joins the portal folder and file name with a hyphen under ST_FILES:
        // /files/documents/employee-handbook.pdf becomes documents-employee-handbook.pdf.
        waitForFile(new File(main.getFilesDir(), "ST_FILES/documents-employee-handbook.pdf"), "/files/documents/employee-handbook.pdf");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the periodic redraw
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.arrow_open).getVisibility());

        rows(list).get(0).performClick();
        // The PDF screen receives the cached file name and, as the analytics item id, the portal
        // path.
        Intent pdf = started(PDFActivity.class);
        assertEquals("documents-employee-handbook.pdf", pdf.getStringExtra("pdf_filename"));
        assertEquals("/files/documents/employee-handbook.pdf", pdf.getStringExtra("analytics_item_id"));
    }

    @Test
    public void guestDocumentWithSeveralFilesOffersPickerOfLabels() {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The permission is granted up front, so the first click goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        RecyclerView list = openLibrary(guest, 1, 2);
        TestApp.waitFor(() -> ((ImageView) rows(list).get(1).findViewById(R.id.picture)).getDrawable() != null);
        View several = rows(list).get(1);
        assertEquals("Anti-corruption policy", text(several, R.id.document_title));
        // An entry with several files shows the folder icon instead of its own picture.
        assertEquals(R.drawable.st_library_icon_folder, pictureResource(several));

        several.performClick();
        assertArrayEquals(new String[] {"English", "Français"}, pickerLabels());
        // Picking the second label asks for anti-corruption-fr.pdf, which is not cached yet, so
        // only the wait message appears.
        pick(1);
        assertEquals(guest.getString(R.string.library_not_downloaded_yet_wait), message(ShadowDialog.getLatestDialog()));

        waitForFile(new File(guest.getFilesDir(), "ST_FILES/documents-anti-corruption-fr.pdf"), "/files/documents/anti-corruption-fr.pdf");
        // Once that file is stored, picking the same label again opens it.
        rows(list).get(1).performClick();
        pick(1);
        assertEquals("documents-anti-corruption-fr.pdf", started(PDFActivity.class).getStringExtra("pdf_filename"));
    }

    @Test
    public void failedListLoadShowsErrorAndForbiddenLogsOut() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = signIn().get();
        // With the portal stopped, the list request fails and an error dialog appears.
        portal.stop();
        main.getBottomNavigation().setCurrentItem(3);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.error_data_load), message(ShadowDialog.getLatestDialog()));

        // An account the portal no longer knows: its lists answer 403.
        TestApp.startPortal();
        // The portal answers this id's list request with 403. That ends the session: the splash is
        // launched with the extra_eession_expired flag set, and the stored user is cleared.
        STApp.setUser(app, "carol", "9");
        main.getBottomNavigation().setCurrentItem(3);
        assertTrue(awaitStarted(SplashActivity.class).getBooleanExtra("extra_eession_expired", false));
        assertNull(STApp.getUserName(app));
    }

    @Test
    public void videoDownloadShowsProgressThenPlaysAndWatchPlaysAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = signIn();
        MainActivity main = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openLibrary(main, 3, 2);
        // switch_vid reloads the list with videos, so the rows are read again once two are laid
        // out.
        main.findViewById(R.id.switch_vid).performClick();
        TestApp.waitFor(() -> rows(list).size() == 2);
        List<View> rows = rows(list);
        assertEquals("Speak up in practice", text(rows.get(0), R.id.document_title));
        assertEquals(main.getString(R.string.library_download), text(rows.get(0), R.id.download));

        // Clearing earlier service starts makes the lookup below find the one this click queues.
        shadowOf(app).clearStartedServices();
        rows.get(0).findViewById(R.id.download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // The system starts the service; its progress broadcast redraws the list before the
        // download's answer is let in.
        Intent queued = startedService(VideoBackgroundDownloaderService.class);
        assertEquals(portal.baseUrl() + "/files/videos/speak-up.mp4", queued.getStringExtra("link_key"));
        // Robolectric only records the start request and does not run the service, so the service
        // is built and started here with the queued intent.
        Robolectric.buildService(VideoBackgroundDownloaderService.class, queued).create().get().onStartCommand(queued, 0, 1);
        String downloading = main.getString(R.string.library_download_progress);
        // Runs main-looper tasks one at a time, at most 20, until the row shows the progress
        // label. This way the label is checked before the download's completion is handled.
        for (int i = 0; i < 20 && !downloading.equals(text(rows(list).get(0), R.id.download)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(downloading, text(rows(list).get(0), R.id.download));
        // The button stays disabled while its video downloads.
        assertFalse(rows(list).get(0).findViewById(R.id.download).isEnabled());

        // The progress dialog closes when the download ends. The player is then launched with the
        // cached name and, for analytics, the portal file name.
        TestApp.waitFor(() -> !progress.isShowing());
        Intent video = started(VideoActivity.class);
        assertEquals("videos-speak-up.mp4", video.getStringExtra("video_filename"));
        assertEquals("speak-up.mp4", video.getStringExtra("analytics_item_name"));

        // Back from the player: still in video mode, and the cached video plays at once.
        controller.pause().resume();
        TestApp.waitFor(() -> rows(list).size() == 2);
        assertTrue(main.findViewById(R.id.switch_vid).isSelected());
        assertEquals(main.getString(R.string.library_watch), text(rows(list).get(0), R.id.download));
        rows(list).get(0).findViewById(R.id.download).performClick();
        assertEquals("videos-speak-up.mp4", started(VideoActivity.class).getStringExtra("video_filename"));
        // Playing from the cache queues no download.
        assertNull(startedService(VideoBackgroundDownloaderService.class));

        rows(list).get(1).findViewById(R.id.download).performClick();
        // The second video has two files, so its button opens a picker with their labels.
        assertArrayEquals(new String[] {"Part 1", "Part 2"}, pickerLabels());
    }

    @Test
    public void switchingVideosDocumentsVideosShowsEachList() {
        MainActivity main = signIn().get();
        RecyclerView list = openLibrary(main, 3, 2);
        // Two rounds of switching show that neither list is left stale after the first round.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.switch_vid).performClick();
            TestApp.waitFor(() -> rows(list).size() == 2 && text(rows(list).get(0), R.id.document_title).equals("Speak up in practice"));
            main.findViewById(R.id.switch_doc).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Employee handbook", text(rows(list).get(0), R.id.document_title));
            // The header is hidden in document mode.
            assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
        }
    }

    @Test
    public void staleCachedVideoIsDownloadedAgainThenPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = signIn().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file sits under external storage's ST_FILES with the cached video's name.
        File stale = new File(Environment.getExternalStorageDirectory(), "ST_FILES/videos-speak-up.mp4");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});
        // The value is a count of seconds turned into milliseconds, less 60000 ms, so the file is
        // one minute older than the video's updated time.
        stale.setLastModified(1699500000L * 1000 - 60000); // before its "updated"
        RecyclerView list = openLibrary(main, 3, 2);
        main.findViewById(R.id.switch_vid).performClick();
        TestApp.waitFor(() -> rows(list).size() == 2);
        // An out-of-date cached file counts as not downloaded, so the row offers download rather
        // than watch.
        assertEquals(main.getString(R.string.library_download), text(rows(list).get(0), R.id.download));

        shadowOf(app).clearStartedServices();
        rows(list).get(0).findViewById(R.id.download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent queued = startedService(VideoBackgroundDownloaderService.class);
        Robolectric.buildService(VideoBackgroundDownloaderService.class, queued).create().startCommand(0, 1);
        // The download overwrites the stale file, and the wait ends once its size matches the
        // portal's copy.
        waitForFile(stale, "/files/videos/speak-up.mp4");
        TestApp.waitFor(() -> !progress.isShowing());
        assertEquals("videos-speak-up.mp4", started(VideoActivity.class).getStringExtra("video_filename"));
    }

    @Test
    public void downloadAllQueuesEveryVideoFileAndOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = signIn().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openLibrary(main, 3, 2);
        main.findViewById(R.id.switch_vid).performClick();
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);

        shadowOf(app).clearStartedServices();
        // download_all queues one service start that carries every video file in list order,
        // including both parts of the two-part video, each with its analytics name.
        main.findViewById(R.id.download_all).performClick();
        Intent queued = startedService(VideoBackgroundDownloaderService.class);
        String[] names = {"speak-up.mp4", "fair-competition-1.mp4", "fair-competition-2.mp4"};
        for (int i = 0; i < 3; i++) {
            assertEquals(portal.baseUrl() + "/files/videos/" + names[i], queued.getStringArrayExtra("links_key")[i]);
            assertEquals(names[i], queued.getStringArrayExtra("analytics_item_names_key")[i]);
        }

        VideoBackgroundDownloaderService service = Robolectric.buildService(VideoBackgroundDownloaderService.class, queued).create().startCommand(0, 1).get();
        // The service stops itself once all files are saved, and idling then lets the list redraw.
        TestApp.waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        for (View row : rows(list)) {
            assertEquals(main.getString(R.string.library_watch), text(row, R.id.download));
        }
        // Downloading everything opens no player.
        assertNull(started(VideoActivity.class));
    }
}
