/*
 * Turns an in-app link, already split into path segments, into navigation: the first segment picks
 * a screen, the rest carry its argument, and route reports whether the kind was recognised. Most
 * kinds open a fragment or activity through the current MainActivity instance, and several first
 * log a Firebase Analytics view event. The video and document kinds fetch the server's file list
 * and compare the requested file's "updated" time with the cached copy's age. They then either
 * open the cached file or fetch it again. Video downloads run in a background service, and this
 * class shares its static progress dialog and receiver with the receiver that ends the download.
 */
package com.st.stlifeaugmented.router;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.PDFActivity;
import com.st.stlifeaugmented.activities.SignupActivity;
import com.st.stlifeaugmented.activities.TermsAndPolicyActivity;
import com.st.stlifeaugmented.activities.VideoActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.background.VideoBackgroundDownloaderService;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.library.LibraryFragment;
import com.st.stlifeaugmented.more.AboutUsFragment;
import com.st.stlifeaugmented.more.ContactFragment;
import com.st.stlifeaugmented.more.RetaliationContactsFragment;
import com.st.stlifeaugmented.more.SpeakUpFragment;
import com.st.stlifeaugmented.quiz.QuizHomeFragment;
import com.st.stlifeaugmented.fragments.topics.TopicDetailFragment;
import com.st.stlifeaugmented.receiver.VideoDownloadReceiver;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.stintegrity.android.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so the dialog and receiver below are shared by every route call in the
 * process.
 */
class LinkRouter {

    /**
     * Set each time a video download starts, in either video callback, and dismissed from
     * VideoDownloadedReceiver.onReceive.
     */
    private static ProgressDialog progressDialog;
    /**
     * The same instance is registered before each download and unregistered in its own onReceive,
     * both with the application context, so the unregister call matches that registration even
     * when MainActivity has been recreated in between.
     */
    private static VideoDownloadReceiver downloadReceiver = new VideoDownloadedReceiver();

    /**
     * A bare kind whose branch reads link[1] is accepted without opening anything. Only "video"
     * and "document" wrap their whole body in a try.
     */
    static boolean route(final String link[]) {

        // Null or empty input is rejected before link[0] is read, returning false just like an
        // unknown kind.
        if (link == null || link.length == 0) {
            Logger.error("router", "route.empty");
            return false;
        }

        // A String switch compares with equals, so kinds are case-sensitive: "KT" matches, while
        // "kt" falls to default.
        switch (link[0]) {
            case "KT": {
                if (link.length <= 1)
                    return true;

                Bundle args = new Bundle();
                // The id must be a decimal int: ["KT","42"] puts 42 under TOPIC_ID_KEY, while a
                // non-numeric id makes parseInt throw NumberFormatException out of route.
                args.putInt("TOPIC_ID_KEY", Integer.parseInt(link[1]));
                args.putString("FROM_KEY", "link");

                MainActivity.getInstance().startActivity(TopicDetailFragment.class, args);

                return true;
            }

            case "officers": {
                // Any exception in this block is logged as officers.error and the case still
                // returns true, including a missing link[1] or a failed JSON lookup.
                try {
                    JSONObject json = RetaliationContactsFragment
                            .loadContacts(MainActivity.getInstance().getResources());

                    JSONArray contacts = json.getJSONArray("contacts");
                    JSONObject contact = null;
                    // Officers map to fixed positions in the contacts array loaded from resources,
                    // so ["officers","general-counsel"] reads index 3 and the array order has to
                    // match these cases.
                    switch (link[1]) {
                        case "chief-compliance-officer":
                            contact = contacts.getJSONObject(0);
                            break;
                        case "CPV-human-resources":
                            contact = contacts.getJSONObject(1);
                            break;
                        case "chief-audit-risk-executive":
                            contact = contacts.getJSONObject(2);
                            break;
                        case "general-counsel":
                            contact = contacts.getJSONObject(3);
                            break;
                        default:
                            Logger.error("router", "unknown officer: " + link[1]);
                    }

                    Bundle args = new Bundle();
                    args.putString("contact_json", contact.toString());
                    MainActivity.getInstance().startActivity(ContactFragment.class, args);

                } catch (Exception e) {
                    Logger.error("router", "officers.error");
                }
                return true;
            }

            case "signup": {
                if (link.length <= 1)
                    return true;

                // SignupActivity's current instance serves as both the intent's context and the
                // launcher, unlike the other kinds, which go through MainActivity.
                Intent intent = new Intent(SignupActivity.getInstance(), TermsAndPolicyActivity.class);
                // "policy" and "terms" each set a TYPE extra. Any other value is logged, and the
                // activity still starts, with no TYPE extra.
                switch (link[1]) {
                    case "policy":
                        intent.putExtra("TYPE", "TYPE_DATA_PRIVACY");
                        break;
                    case "terms":
                        intent.putExtra("TYPE", "TYPE_TERMS");
                        break;
                    default:
                        Logger.error("router", "unknown singup link: " + link[1]);
                }
                SignupActivity.getInstance().startActivity(intent);

                return true;
            }

            case "video": {
                try {
                    Activity activity = MainActivity.getInstance();
                    // Without storage permission, only the permission request is made and route
                    // returns true; the video is not loaded in this call.
                    if (!PermissionUtils.isPermissionGranted(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.requestPermissions(activity,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                        return true;
                    }

                    // Rebuilds the server path from the remaining segments:
                    // ["video","media","My%20Clip.mp4"] gives "/media/My%20Clip.mp4", whose last
                    // segment decodes to "My Clip.mp4" for ITEM_NAME. A bare ["video"] yields just
                    // "/".
                    String path = "/" + TextUtils.join("/", Arrays.copyOfRange(link, 1, link.length));

                    // Every Java platform must support UTF-8, so this catch only satisfies the
                    // checked exception; if decode did throw, logEvent would be skipped and
                    // loading would go on.
                    try {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, path);
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "video");
                        params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "link");
                        FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // url is both the download address and, through fileNameFromUrl, the cache
                    // name. The receiver derives the name again from the URL the service reports,
                    // so the two have to match.
                    String url = ServerApi.UrlBuilder.rootUrl(path);
                    String storageName = DataLoader.fileNameFromUrl(url);

                    // Videos are looked up in external storage, which the write-storage permission
                    // check above covers; the document kind looks in internal storage instead.
                    File cachedFile = CacheManager.findFile(storageName, CacheManager.StorageLocation.EXTERNAL);

                    // The list request carries the Firebase instance token and the URL-encoded
                    // user name as query parameters; the token is appended without encoding.
                    String getAllVideoLinkUrl = ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.videoPath) +
                            "?token=" + FirebaseInstanceId.getInstance().getToken() +
                            "&name=" + Uri.encode(STApp.getUserName(activity));

                    DataLoader.createLoader(activity, getAllVideoLinkUrl,
                            CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE)
                            .start(new DataLoader.DataCallback() {
                                @Override
                                public void onError(DataLoader.LoadStatus status) {
                                    // With no list to compare against, any cached copy is opened
                                    // as it is, and only a missing file starts a download.
                                    if (cachedFile == null) {
                                        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.library_downloading), true);
                                        // The dialog and receiver are set up before startService,
                                        // so a completion broadcast finds the receiver registered
                                        // and a dialog to dismiss.
                                        activity.getApplicationContext().registerReceiver(downloadReceiver, downloadReceiver.buildFilter());

                                        Intent intent = new Intent(activity, VideoBackgroundDownloaderService.class);
                                        intent.putExtra("link_key", url);
                                        activity.startService(intent);
                                    } else {
                                        openVideo(storageName);
                                    }
                                }

                                @Override
                                public void onLoaded(File file, byte[] byteArray) throws JSONException {
                                    // new String(byte[]) uses the platform default charset, which
                                    // is UTF-8 on Android.
                                    String jsonStr = new String(byteArray);
                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                    JSONArray data = jsonObject.getJSONArray("data");
                                    // server-side "updated" time (seconds) of the requested video
                                    int videoUpdatedTime = Integer.MAX_VALUE;
                                    // Scans each data entry's file list for an exact match with
                                    // path and stops at the first hit. Integer.MAX_VALUE serves as
                                    // the not-found marker.
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject docObj = data.getJSONObject(i);
                                        JSONArray arr = docObj.getJSONArray("file");

                                        for (int j = 0; j < arr.length(); j++) {
                                            JSONObject fileEntry = arr.getJSONObject(j);
                                            // Each file entry is an object whose value under its
                                            // first key, as returned by keys(), holds the record
                                            // with the "file" field.
                                            JSONObject fileObject = fileEntry.getJSONObject(fileEntry.keys().next());
                                            String fileUrl = fileObject.getString("file");

                                            // The match is against the still-encoded path, so the
                                            // server's "file" value must be written with the same
                                            // encoding as the link.
                                            if (path.compareTo(fileUrl) == 0) {
                                                videoUpdatedTime = docObj.getInt("updated");
                                                break;
                                            }
                                        }

                                        if (videoUpdatedTime != Integer.MAX_VALUE)
                                            break;
                                    }

                                    // lastModified is in milliseconds, so it is divided by 1000 to
                                    // compare with the seconds value: a file at 1600000000000 ms
                                    // against updated 1600000500 gives 1600000000 < 1600000500 and
                                    // downloads again. A path missing from the list keeps
                                    // MAX_VALUE, so any cached copy counts as older.
                                    if (cachedFile == null || cachedFile.lastModified() / 1000 < videoUpdatedTime) {
                                        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.library_downloading), true);
                                        activity.getApplicationContext().registerReceiver(downloadReceiver, downloadReceiver.buildFilter());

                                        Intent intent = new Intent(activity, VideoBackgroundDownloaderService.class);
                                        intent.putExtra("link_key", url);
                                        activity.startService(intent);
                                    } else {
                                        openVideo(storageName);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            case "document": {
                try {
                    Activity activity = MainActivity.getInstance();
                    // Built the same way as the video path, with no permission check because
                    // documents are cached in internal storage.
                    String path = "/" + TextUtils.join("/", Arrays.copyOfRange(link, 1, link.length));
                    try {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, path);
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "document");
                        params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "link");
                        FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String url = ServerApi.UrlBuilder.rootUrl(path);
                    String itemName = null;
                    try {
                        // Decoded again outside the analytics try so the PDF screen gets a name;
                        // it stays null if decoding throws.
                        itemName = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String storageName = DataLoader.fileNameFromUrl(url);

                    File cachedFile = CacheManager.findFile(storageName, CacheManager.StorageLocation.INTERNAL);

                    String getAllDocLinkUrl = ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.privateLibraryPath) +
                            "?token=" + FirebaseInstanceId.getInstance().getToken() +
                            "&name=" + Uri.encode(STApp.getUserName(activity));

                    // An effectively final copy is needed because the anonymous callbacks cannot
                    // capture itemName, which is assigned a second time.
                    String analyticsItemName = itemName;

                    DataLoader.createLoader(activity, getAllDocLinkUrl,
                            CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE)
                            .start(new DataLoader.DataCallback() {
                        @Override
                        public void onLoaded(File file, byte[] byteArray) throws JSONException {
                            String jsonStr = new String(byteArray);
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            JSONArray data = jsonObject.getJSONArray("data");
                            // server-side "updated" time (seconds) of the requested document
                            int documentUpdatedTime = Integer.MAX_VALUE;
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject docObj = data.getJSONObject(i);
                                JSONArray arr = docObj.getJSONArray("file");

                                for (int j = 0; j < arr.length(); j++) {
                                    JSONObject fileEntry = arr.getJSONObject(j);
                                    JSONObject fileObject = fileEntry.getJSONObject(fileEntry.keys().next());
                                    String fileUrl = fileObject.getString("file");

                                    if (path.compareTo(fileUrl) == 0) {
                                        documentUpdatedTime = docObj.getInt("updated");
                                        break;
                                    }
                                }

                                if (documentUpdatedTime != Integer.MAX_VALUE)
                                    break;
                            }

                            // The cached copy must be strictly newer than "updated", while the
                            // video kind downloads again only when its copy is strictly older. A
                            // file whose seconds equal "updated" is therefore opened as a video
                            // but fetched again as a document, and a path missing from the list,
                            // left at MAX_VALUE, fails this test.
                            if (cachedFile != null && cachedFile.exists() &&
                                    cachedFile.lastModified() / 1000 > documentUpdatedTime) {
                                final Intent intent = new Intent(MainActivity.getInstance(), PDFActivity.class);
                                intent.putExtra("pdf_filename", storageName);
                                intent.putExtra("analytics_item_id", path);
                                intent.putExtra("analytics_item_name", analyticsItemName);
                                MainActivity.getInstance().startActivity(intent);
                            } else {
                                // The user is told to wait while the PDF is fetched into internal
                                // storage. onLoaded is empty, so this call only downloads and does
                                // not open the file.
                                DialogUtils.showAlert(activity, R.string.library_not_downloaded_yet_wait);
                                DataLoader.createLoader(activity, url, CacheManager.StorageLocation.INTERNAL,
                                        DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(new DataLoader.DataCallback() {
                                    @Override
                                    public void onLoaded(File file, byte[] byteArray) {

                                    }

                                    @Override
                                    public void onError(DataLoader.LoadStatus status) {
                                        // A Forbidden status logs the user out and redirects to
                                        // the splash screen; every other failure shows the generic
                                        // load error.
                                        if (status == DataLoader.LoadStatus.Forbidden) {
                                            STApp.logoutAndRedirectToSplash(activity, true);
                                        } else {
                                            DialogUtils.showAlert(activity, R.string.error_data_load);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(DataLoader.LoadStatus status) {
                            // When the list cannot be loaded, an existing cached copy is opened
                            // whatever its age; otherwise the same wait-and-fetch path as in
                            // onLoaded runs.
                            if (cachedFile != null && cachedFile.exists()) {
                                final Intent intent = new Intent(MainActivity.getInstance(), PDFActivity.class);
                                intent.putExtra("pdf_filename", storageName);
                                intent.putExtra("analytics_item_id", path);
                                intent.putExtra("analytics_item_name", analyticsItemName);
                                MainActivity.getInstance().startActivity(intent);
                            } else {
                                DialogUtils.showAlert(activity, R.string.library_not_downloaded_yet_wait);
                                DataLoader.createLoader(activity, url, CacheManager.StorageLocation.INTERNAL,
                                        DataLoader.LoadPolicy.FROM_NETWORK_THEN_CACHE).start(new DataLoader.DataCallback() {
                                    @Override
                                    public void onLoaded(File file, byte[] byteArray) {

                                    }

                                    @Override
                                    public void onError(DataLoader.LoadStatus status) {
                                        if (status == DataLoader.LoadStatus.Forbidden) {
                                            STApp.logoutAndRedirectToSplash(activity, true);
                                        } else {
                                            DialogUtils.showAlert(activity, R.string.error_data_load);
                                        }
                                    }
                                });
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            case "library": {
                if (link.length <= 1)
                    return true;

                Bundle args = new Bundle();
                LibraryFragment.LibraryMode mode;
                // Only "videos" selects VIDEO; every other value, such as "docs", opens the
                // document library.
                switch (link[1]) {
                    case "videos":
                        mode = LibraryFragment.LibraryMode.VIDEO;
                        break;
                    default:
                        mode = LibraryFragment.LibraryMode.DOCUMENT;
                }
                args.putString("DOC_TYPE", mode.name());
                MainActivity.getInstance().startActivity(LibraryFragment.class, args);
                return true;
            }

            case "more": {
                if (link.length <= 1)
                    return true;

                // "speakup" is the only value this kind recognises. Other values are logged and
                // still return true, unlike an unknown first segment, which returns false.
                switch (link[1]) {
                    case "speakup":
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "speakup");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "speakup");
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "content");
                        params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "link");
                        FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                        MainActivity.getInstance().startActivity(SpeakUpFragment.class);
                        break;
                    default:
                        Logger.error("router", "unknown more: " + link[1]);
                }
                return true;
            }

            // Any further segments are ignored.
            case "quiz": {
                MainActivity.getInstance().startActivity(QuizHomeFragment.class);
                return true;
            }

            case "aboutus": {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "aboutus");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "aboutus");
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "content");
                params.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "link");
                FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                MainActivity.getInstance().startActivity(AboutUsFragment.class);
                return true;
            }


            // Besides null or empty input, this is the only branch that returns false.
            default: {
                Logger.error("router", "router.not_handling=" + link[0]);
                return false;
            }
        }
    }

    /**
     * Starts the player with only the storage name, through the current MainActivity. It is called
     * both from the cache paths and from the receiver after a successful download.
     */
    private static void openVideo(String storageName) {
        Activity activity = MainActivity.getInstance();
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("video_filename", storageName);
        activity.startActivity(intent);
    }

    /**
     * Completion receiver for background video downloads. It is registered for each download in
     * the video kind, and the first broadcast it handles unregisters it.
     */
    public static class VideoDownloadedReceiver extends VideoDownloadReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = MainActivity.getInstance();
            final String url = intent.getStringExtra("action_video_downloaded_url_param");
            // The flag defaults to false, so a broadcast that carries no error extra is treated as
            // a success.
            final boolean error = intent.getBooleanExtra("action_video_downloaded_error_param", false);

            // The work is posted to the UI thread of the current MainActivity, which need not be
            // the instance that started the download.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("action_video_downloaded_intent", "done: " + url);
                    progressDialog.dismiss();
                    activity.getApplicationContext().unregisterReceiver(downloadReceiver);

                    // On error the dialog is still dismissed and the receiver removed, but no
                    // video is opened here.
                    if (!error) {
                        openVideo(DataLoader.fileNameFromUrl(url));
                    }
                }
            });
        }
    }
}
