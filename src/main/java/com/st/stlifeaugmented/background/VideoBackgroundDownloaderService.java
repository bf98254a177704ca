/*
 * Downloads videos to external storage in the background, one at a time, from a queue fed by start
 * intents that carry a single link or an array of links with analytics data. Each start queues the
 * links and calls processQueue. processQueue broadcasts a queue-change intent, starts the oldest
 * pending download if none is running, and stops the service when the queue is empty. Each
 * finished download broadcasts its link, whether it was the last, and either an error flag or its
 * analytics fields, then removes it and repeats. A static instance lets isPending check the queue
 * from elsewhere.
 */
package com.st.stlifeaugmented.background;

import android.app.IntentService;
import android.content.Intent;

import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.router.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoBackgroundDownloaderService extends IntentService {
  /**
   * Insertion order makes the first entry the oldest request, so downloads run first in, first
   * out, and keying by link keeps each one queued only once.
   */
  private LinkedHashMap<String, PendingDownload> pendingDownloads = new LinkedHashMap<>();
  private DataLoader.LoadRequest currentDownload;

  private static VideoBackgroundDownloaderService instance = null;

  public VideoBackgroundDownloaderService () {
    super("video.background.downloader.service");
    Logger.info("video.downloader", "service.start");
    instance = this;
  }

  private void processQueue() {
    Intent downloadIntent = new Intent("action_video_download_intent");
    getApplicationContext().sendBroadcast(downloadIntent);

    Logger.debug("video.downloader", "files.pending=" + Arrays.toString(pendingDownloads.keySet().toArray(new String[pendingDownloads.size()])));

    // A non-null currentDownload marks one download in flight. Its callback clears it and calls
    // back in, so starts that arrive meanwhile only add to the queue.
    if (currentDownload != null) {
      Logger.warning("video.downloader", "download.video.running");
      return;
    }

    if (pendingDownloads.size() == 0)  {
      Logger.info("video.downloader", "download.video.done");
      stopSelf();
      return;
    }

    final Map.Entry<String, PendingDownload> next = pendingDownloads.entrySet().iterator().next();
    final String link = next.getKey();
    final PendingDownload pendingDownload = next.getValue();

    Logger.debug("video.downloader", "download.video.start=" + link);

    currentDownload = DataLoader.createLoader(getApplicationContext(), link, CacheManager.StorageLocation.EXTERNAL, DataLoader.LoadPolicy.FROM_NETWORK_ONLY);
    currentDownload.start(new DataLoader.DataCallback() {
      @Override
      public void onError(DataLoader.LoadStatus error) {
        Intent videoDownloaded = new Intent("action_video_downloaded_intent");
        videoDownloaded.putExtra("action_video_downloaded_url_param", link);
        // Read before the entry is removed, so a size of 1 means this link was the only one left.
        // With three queued and none added, only the third completion sends true.
        videoDownloaded.putExtra("action_video_downloaded_last_param", pendingDownloads.size() == 1);
        videoDownloaded.putExtra("action_video_downloaded_error_param", true);

        getApplicationContext().sendBroadcast(videoDownloaded);

        pendingDownloads.remove(link);
        // Cleared before recursing so the next processQueue call passes the running check and
        // moves on.
        currentDownload = null;
        processQueue();
      }

      @Override
      public void onLoaded(File file, byte[] responseBody) {
        Intent videoDownloaded = new Intent("action_video_downloaded_intent");
        videoDownloaded.putExtra("action_video_downloaded_url_param", link);
        videoDownloaded.putExtra("action_video_downloaded_analytics_item_id_param", pendingDownload.analyticsItemId);
        videoDownloaded.putExtra("action_video_downloaded_analytics_item_NAME_param", pendingDownload.analyticsItemName);
        videoDownloaded.putExtra("action_video_downloaded_last_param", pendingDownloads.size() == 1);

        getApplicationContext().sendBroadcast(videoDownloaded);

        pendingDownloads.remove(link);
        currentDownload = null;
        processQueue();
      }
    });
  }

  private class PendingDownload {
    public String analyticsItemId;
    public String analyticsItemName;

    public PendingDownload(String analyticsItemId, String analyticsItemName) {
      this.analyticsItemId = analyticsItemId;
      this.analyticsItemName = analyticsItemName;
    }
  }

  private void enqueueDownload(String link, PendingDownload pendingDownload, boolean skipStored) {
    // Null or already queued links are ignored. So are files already on external storage when
    // skipStored (download all); a single link is sent only for a missing or stale copy.
    if (link == null || pendingDownloads.keySet().contains(link)) return;
    if (skipStored && CacheManager.findFile(DataLoader.fileNameFromUrl(link), CacheManager.StorageLocation.EXTERNAL) != null) return;
    Logger.debug("video.downloader", "download.pending.add=" + link);
    pendingDownloads.put(link, pendingDownload);
  }

  public static boolean isPending(String link) {
    try {
      // With no instance yet, the null dereference is caught and the link reads as not pending.
      return getInstance().pendingDownloads.keySet().contains(link);
    } catch (Exception e) {
      return false;
    }
  }

  public static VideoBackgroundDownloaderService getInstance() {
    return instance;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Logger.info("video.downloader", "service.onHandleIntent");

    enqueueDownload(
      intent.getStringExtra("link_key"),
      new PendingDownload(
        intent.getStringExtra("analytics_item_id_key"),
        intent.getStringExtra("analytics_item_name_key")
      ),
      false
    );

    // The three arrays are read by the same index, so the id and name arrays must be at least as
    // long as links.
    String[] links = intent.getStringArrayExtra("links_key");
    String[] analyticsIds = intent.getStringArrayExtra("analytics_item_ids_key");
    String[] analyticsNames = intent.getStringArrayExtra("analytics_item_names_key");

    if (links != null && links.length > 0) {
      for (int linkIndex = 0; linkIndex < links.length; linkIndex++) {
        enqueueDownload(links[linkIndex], new PendingDownload(analyticsIds[linkIndex], analyticsNames[linkIndex]), true);
      }
    }

    processQueue();
  }

  @Override
  public int onStartCommand(Intent intent,  int flags, int startId) {
    // Overriding without calling super skips IntentService's worker queue, so onHandleIntent runs
    // here on the main thread for each start.
    onHandleIntent(intent);
    return START_NOT_STICKY;
  }
}
