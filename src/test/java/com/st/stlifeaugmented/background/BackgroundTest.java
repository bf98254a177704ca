/*
 * Exercises the app's background work against the portal server. It covers SynchronisationService
 * caching lists and files into ST_FILES for signed-in users and for guests, the daily alarm,
 * failed loads, the video download queue and its broadcasts, and push messaging from token refresh
 * to logout. Syncs are run from the service intent the app itself issued, inside a service built
 * by the test, and the cache directory is polled until the expected files appear. A sync counts as
 * finished when the last public document reaches the size of its source file in stubs/portal/data.
 */
package com.st.stlifeaugmented.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.library.LibraryTest;
import com.st.stlifeaugmented.news.NewsListFragment;
import com.st.stlifeaugmented.services.STFirebaseMessagingService;
import com.stintegrity.android.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The sync service and its alarm, the video downloader, push messaging. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Cached in every sync, signed in or not; the third one is downloaded last, so its full size
     * marks the end of a run.
     */
    private static final String[] PUBLIC_DOCUMENTS = {"documents-code-of-conduct.pdf",
            "documents-anti-corruption-en.pdf", "documents-anti-corruption-fr.pdf"};

    /** Runs the sync the splash asked for, as the system would, until these files are cached. */
    private static File sync(String... expected) {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the start request the app made earlier, so the test fails if nothing asked for a
        // sync.
        Intent started = LibraryTest.startedService(SynchronisationService.class);
        assertNotNull(started);
        // No flags and start id 1.
        Robolectric.buildService(SynchronisationService.class, started).create().startCommand(0, 1);
        File cache = new File(app.getFilesDir(), "ST_FILES");
        // Waits until every expected name exists; waitFor fails after 10 s.
        TestApp.waitFor(() -> Arrays.stream(expected).allMatch(name -> new File(cache, name).exists()));
        // The last public document is complete: every list queued before it is done.
        TestApp.waitFor(() -> new File(cache, PUBLIC_DOCUMENTS[2]).length() == new File("stubs/portal/data/files/documents/anti-corruption-fr.pdf").length());
        return cache;
    }

    @Test
    public void signedInSyncCachesListsFilesAndTopicItemsAndDailyAlarmRestartsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Kept so the test can switch tabs at the end.
        MainActivity main = LibraryTest.signIn().get();
        // besides the public lists and their documents, which come first (see the guest test)
        sync("v1-video", "v1-private_library", "v1-topics", "v1-news", "content-10", "content-18", "content-19",
                "documents-employee-handbook.pdf", "documents-speak-up-guide.pdf", "topics-1", "topics-2", "topics-3");

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // This is expected to be the repeating alarm the app scheduled to restart the sync.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // The sum is zero only when all four fields are zero, so the first trigger falls exactly
        // at local midnight.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) + at.get(Calendar.SECOND) + at.get(Calendar.MILLISECOND));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Must be in the future and at most a day away, so it is the coming midnight and not one
        // already past.
        assertTrue(wait > 0 && wait <= 24 * 60 * 60 * 1000L);

        // Firing the alarm's PendingIntent must produce a new start request for the sync service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(LibraryTest.startedService(SynchronisationService.class));

        // Selecting tab index 3 must also start a sync.
        main.getBottomNavigation().setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(LibraryTest.startedService(SynchronisationService.class));
    }

    @Test
    public void guestSyncCachesPublicListsOnly() {
        TestApp.startPortal();
        // Only the splash is built and no user is stored, so the sync runs as a guest.
        Robolectric.buildActivity(SplashActivity.class).setup();
        File cache = sync("v1-public_video", "v1-library", PUBLIC_DOCUMENTS[0], PUBLIC_DOCUMENTS[1]);
        // None of these private lists may be cached by a guest sync.
        for (String name : new String[] {"v1-video", "v1-private_library", "v1-topics"}) {
            assertFalse(name, new File(cache, name).exists());
        }
    }

    @Test
    public void syncSkipsFailedLoadsAndGoesOn() {
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // An account the portal no longer knows: every private list answers 403.
        STApp.setUser(RuntimeEnvironment.getApplication(), "carol", "9");
        File cache = sync("v1-public_video", "v1-library");
        // All three public documents still arrive, so a failed list does not end the run.
        for (String name : PUBLIC_DOCUMENTS) {
            assertTrue(name, new File(cache, name).exists());
        }
    }

    /** Once a sync has ended, the next start of the same service runs a new one. */
    @Test
    public void syncRunsAgainOnceDone() {
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Kept so that the same service instance can be started again with a second start id.
        ServiceController<SynchronisationService> service = Robolectric.buildService(SynchronisationService.class,
                LibraryTest.startedService(SynchronisationService.class)).create().startCommand(0, 1);
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ST_FILES");
        // the last file the sync queues, complete
        TestApp.waitFor(() -> new File(cache, PUBLIC_DOCUMENTS[2]).length() == new File("stubs/portal/data/files/documents/anti-corruption-fr.pdf").length());
        File list = new File(cache, "v1-library");
        // Deleting one cached list makes the second run visible, because only a new sync can write
        // it again.
        list.delete();
        // Start id 2 on the same instance, after the first sync has finished.
        service.startCommand(0, 2);
        TestApp.waitFor(list::exists);
    }

    /** An error answer leaves the cached copy, which a network-then-cache load then hands over. */
    @Test
    public void errorAnswerKeepsTheCachedCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Pre-seeds the internal cache entry that the loader uses for the /gone address.
        File cached = new File(app.getFilesDir(), "ST_FILES/v1-gone");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached".getBytes());
        // A one-element array lets the anonymous callback store a result that the lambda below
        // reads.
        String[] got = new String[1];
        // The portal answers /gone with an error, so the loader has to hand over the cached copy.
        DataLoader.createLoader(app, ServerApi.UrlBuilder.apiUrl("/gone"), CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE)
                .start(new DataLoader.DataCallback() {
                    @Override
                    public void onLoaded(File file, byte[] data) {
                        got[0] = new String(data);
                    }

                    @Override
                    public void onError(DataLoader.LoadStatus error) {
                        // An error puts the status name here, which then fails the equality check.
                        got[0] = error.name();
                    }
                });
        TestApp.waitFor(() -> got[0] != null);
        assertEquals("cached", got[0]);
    }

    @Test
    public void downloaderFetchesQueueInOrderSkippingQueuedAndDownloadedAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.startPortal();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Collects download-started and downloaded broadcasts in the order they arrive.
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_video_download_intent");
        filter.addAction("action_video_downloaded_intent");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        File videos = new File(Environment.getExternalStorageDirectory(), "ST_FILES");
        videos.mkdirs();
        // Puts welcome.mp4 into the video cache beforehand, so the queue has to treat it as
        // already downloaded.
        Files.copy(Paths.get("stubs/portal/data/files/videos/welcome.mp4"), new File(videos, "videos-welcome.mp4").toPath());

        String base = System.getProperty("portal.url") + "/files/videos/";
        // speak-up.mp4 is the single link and comes first; in the queue it appears again,
        // welcome.mp4 is already on disk, and missing.mp4 cannot be fetched.
        Intent intent = new Intent(app, VideoBackgroundDownloaderService.class)
                .putExtra("link_key", base + "speak-up.mp4").putExtra("analytics_item_id_key", "a").putExtra("analytics_item_name_key", "A")
                .putExtra("links_key", new String[] {base + "missing.mp4", base + "speak-up.mp4", base + "welcome.mp4", base + "fair-competition-1.mp4"})
                .putExtra("analytics_item_ids_key", new String[] {"b", "c", "d", "e"})
                .putExtra("analytics_item_names_key", new String[] {"B", "C", "D", "E"});
        VideoBackgroundDownloaderService service = Robolectric.buildService(VideoBackgroundDownloaderService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself once the queue is empty.
        TestApp.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Delivers broadcasts still posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        String[] actions = broadcasts.stream().map(i -> i.getAction().substring("action_video_".length())).toArray(String[]::new);
        // Three start/finish pairs followed by one more start, with no finished broadcast after
        // it.
        assertArrayEquals(new String[] {"download_intent", "downloaded_intent", "download_intent", "downloaded_intent",
                "download_intent", "downloaded_intent", "download_intent"}, actions);
        // url, analytics id and name, last, error
        String[] results = {"speak-up.mp4 a A false false", "missing.mp4 null null false true", "fair-competition-1.mp4 e E true false"};
        for (int i = 0; i < 3; i++) {
            // Finished broadcasts sit at odd indexes 1, 3 and 5.
            Intent result = broadcasts.get(2 * i + 1);
            String p = "action_video_downloaded_";
            // Each result becomes one space-separated string after the base URL; the name extra's
            // key is spelled with NAME in capitals.
            assertEquals(base + results[i], result.getStringExtra(p + "url_param") + " " + result.getStringExtra(p + "analytics_item_id_param") + " "
                    + result.getStringExtra(p + "analytics_item_NAME_param") + " " + result.getBooleanExtra(p + "last_param", false)
                    + " " + result.getBooleanExtra(p + "error_param", false));
        }
        // The last queued video is saved in external storage under the videos- prefix.
        assertTrue(new File(videos, "videos-fair-competition-1.mp4").exists());
    }

    @Test
    public void pushServiceTokenTopicAndNotificationExtras() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must route Firebase messaging events to STFirebaseMessagingService as the
        // first match.
        List<ResolveInfo> messaging = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(STFirebaseMessagingService.class.getName(), messaging.get(0).serviceInfo.name);
        // A token refresh only has to complete without throwing.
        Robolectric.buildService(STFirebaseMessagingService.class).create().get().onNewToken("new-token");

        // The set is static, so it is emptied first and only this test's subscriptions are seen.
        FirebaseMessaging.SUBSCRIBED_TOPICS.clear();
        LibraryTest.signIn();
        assertTrue(FirebaseMessaging.SUBSCRIBED_TOPICS.contains("news"));

        // A notification opens the splash with its extras; they reach MainActivity.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("news-list", "true")).setup();
        // The notification extra must travel from the splash into MainActivity's start intent.
        Intent next = LibraryTest.awaitStarted(MainActivity.class);
        assertEquals("true", next.getStringExtra("news-list"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The news-list extra must make MainActivity open NewsListFragment.
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof NewsListFragment);

        // Tab 4 holds the logout button, and the ok button of its dialog starts the logout
        // request.
        main.getBottomNavigation().setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The session is cleared only in the logout request's callbacks, so the test waits for the
        // answer.
        TestApp.waitFor(() -> STApp.getUserName(app) == null);
        assertFalse(FirebaseMessaging.SUBSCRIBED_TOPICS.contains("news"));
    }
}
