/*
 * Keeps the local cache of server content fresh by downloading a fixed set of API listings, plus
 * the files and topic items they reference, one request at a time. An alarm set for each midnight
 * fires SyncAlarmReceiver, which starts the service. Each start reschedules the alarm and, unless
 * a sync is running, launches a CacheSyncTask. The task holds a queue of URLs whose head is always
 * the request in flight. Each load callback may append more URLs, then drops the head and starts
 * the next, and the shared started flag is cleared when the queue empties.
 */
package com.st.stlifeaugmented.background;

import static com.st.stlifeaugmented.api.ServerApi.UrlBuilder.apiUrl;
import static com.st.stlifeaugmented.api.ServerApi.UrlBuilder.apiUrlWithInt;
import static com.st.stlifeaugmented.api.ServerApi.UrlBuilder.rootUrl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.api.ServerApi.ApiPaths;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.router.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronisationService extends Service {
  private final IBinder binder = new LocalBinder();
  private boolean started = false;

  public static void scheduleDailySync(Context context) {
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    if(alarmManager == null) throw new IllegalStateException("Service manager \"alarm\" is null");

    // Request code 2 with the same receiver intent yields the same PendingIntent, and setRepeating
    // replaces any alarm already set for it, so repeated calls keep one daily alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, new Intent(context, SyncAlarmReceiver.class), 0);

    // Adding a day and then zeroing the time gives the start of tomorrow in the default time zone.
    // Called at 15:30, the first alarm fires at 00:00 the next day, then every 24 hours.
    Calendar nextMidnight = Calendar.getInstance();
    nextMidnight.add(Calendar.DAY_OF_YEAR, 1);
    nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
    nextMidnight.set(Calendar.MINUTE, 0);
    nextMidnight.set(Calendar.SECOND, 0);
    nextMidnight.set(Calendar.MILLISECOND, 0);

    long nextMidnightMillis = nextMidnight.getTimeInMillis();

    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextMidnightMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
  }

  public static void startSyncService(Context context) {
    context.startService(new Intent(context, SynchronisationService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    scheduleDailySync(getApplicationContext());
    // The flag is reset when a sync ends, so starts during a sync only reschedule the alarm and do
    // not launch a second one.
    if (started) return START_NOT_STICKY;
    started = true;

    new CacheSyncTask().start();
    return START_NOT_STICKY;
  }

  public static class SyncAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      startSyncService(context);
    }
  }

  public class LocalBinder extends Binder {
  }

  /**
   * Runs one sync pass, and callbacks from DataLoader drive it from one URL to the next until the
   * queue is empty.
   */
  private class CacheSyncTask implements DataLoader.DataCallback {
    private ArrayList<String> pendingUrls = new ArrayList<>();
    private String[] urls;

    CacheSyncTask() {
      String username = STApp.getUserName(getApplicationContext());
      // Without a user name only the two public listings are fetched. With one, nine listings are
      // fetched, and the personal ones carry the push token and the URL-encoded name as a query.
      if (username == null) {
        urls = new String[] {
          ApiPaths.publicVideoPath,
          ApiPaths.libraryPath
        };
      } else {
        String query = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(username);
        urls = new String[] {
          ApiPaths.publicVideoPath,
          ApiPaths.videoPath + query,
          ApiPaths.libraryPath,
          ApiPaths.privateLibraryPath + query,
          ApiPaths.topicsPath + query,
          ApiPaths.newsPath + query,
          ApiPaths.contentPath.replace("@", "10") + query,
          ApiPaths.contentPath.replace("@", "18") + query,
          ApiPaths.contentPath.replace("@", "19") + query
        };
      }

      for (String url : urls) pendingUrls.add(apiUrl(url));
    }

    private void parseFileList(byte[] response) {
      JSONArray array;

      try {
        JSONObject data = new JSONObject(new String(response));
        array = data.getJSONArray("data");

        for (int i = 0; i < array.length(); i++) {
          JSONObject rubricEntity = array.getJSONObject(i);
          JSONArray files = rubricEntity.getJSONArray("file");

          for (int j = 0; j < files.length(); j++) {
            JSONObject file = files.getJSONObject(j);
            // Each file entry is an object whose first key holds the file data, whatever that key
            // is called.
            JSONObject fileObj = file.getJSONObject(file.keys().next());

            String url = rootUrl(fileObj.getString("file"));

            // Only queue files that are not cached yet
            if (CacheManager.findFile(DataLoader.fileNameFromUrl(url), CacheManager.StorageLocation.INTERNAL) == null) {
              pendingUrls.add(url);
            }
          }
        }
      } catch (JSONException e) {
        // A malformed listing stops parsing at that point, and URLs queued before the error stay
        // in the queue.
        e.printStackTrace();
      }
    }

    private void processNext() {
      // An empty queue ends the sync, and the next start runs a new one.
      if (pendingUrls == null || pendingUrls.size() == 0) {
        started = false;
        return;
      }
      // The head is loaded but not removed. advance removes it only after the callback, so onError
      // can still name it.
      DataLoader.createLoader(getApplicationContext(), pendingUrls.get(0),
        CacheManager.StorageLocation.INTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_ONLY).start(this);
    }

    private void parseTopics(byte[] response) {
      JSONArray array;

      try {
        String username = STApp.getUserName(getApplicationContext());
        // Each topic item request carries the same token and name query as the listing requests.
        String query = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(username);

        JSONObject data = new JSONObject(new String(response));
        array = data.getJSONArray("data");

        for (int i = 0; i < array.length(); i++) {
          JSONObject rubricEntity = array.getJSONObject(i);
          pendingUrls.add(apiUrlWithInt(ApiPaths.topicItemPath, rubricEntity.getInt("id")) + query);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    private void advance() {
      // URLs appended while parsing go to the tail, so referenced files are fetched after the
      // remaining listings in the same pass.
      pendingUrls.remove(0);
      processNext();
    }

    void start() {
      processNext();
    }

    @Override
    public void onError(DataLoader.LoadStatus error) {
      // A failed URL is logged and skipped, so one error does not stop the rest of the sync.
      Logger.error("cache.process", "cache.file.fail=" + pendingUrls.get(0) + " with error=" + error);
      advance();
    }

    @Override
    public void onLoaded(File file, byte[] responseBody) {
      Logger.info("cache.process", "file.cached { filename: \"" + file.getName() + "\", size: " + responseBody.length + ", path: \"" + file.getAbsolutePath() + "\" }");

      // Library and topic listings queue up the entries they reference
      switch(file.getName()) {
        case "v1-library":
        case "v1-private_library":
          parseFileList(responseBody);
          break;
        case "v1-topics":
          parseTopics(responseBody);
          break;
        default:
          break;
      }

      advance();
    }
  }
}
