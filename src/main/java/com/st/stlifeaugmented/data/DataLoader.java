package com.st.stlifeaugmented.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.router.FileUtils;
import com.st.stlifeaugmented.router.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class DataLoader {

  private static final String TAG = "data.loader.v2";

  public static String fileNameFromUrl(String url) {
    // Builds a cache file name from the last one or two path segments, without the query string,
    // e.g. [BDS]/playlist.m3u8?nimblesessionid=2029521.
    if ((url == null) || (url.length() == 0)) return null;

    String filename;
    String[] parts = url.split("/");
    // A URL made only of slashes splits into no parts.
    if (parts.length == 0) return null;
    if (parts.length >= 3) {
      filename = parts[parts.length - 2] + "-" + parts[parts.length - 1];
    } else {
      filename = parts[parts.length - 1];
    }

    // Only the text before the first '?' is kept.
    if (filename.contains("?")) {
      filename = filename.split("\\?")[0];
    }

    filename = filename.replace(" ", "_");
    filename = filename.replace("%20", "_");

    return filename;
  }

  public enum LoadStatus {
    NoError,
    Unauthorized,
    Forbidden,
    NotFound,
    Unknown
  }

  public enum LoadPolicy {
    FROM_CACHE_THEN_NETWORK,
    FROM_NETWORK_THEN_CACHE,
    FROM_CACHE_ONLY,
    FROM_NETWORK_ONLY,
  }

  public interface DataCallback {
    void onLoaded(File file, byte[] data) throws JSONException;

    void onError(LoadStatus error);
  }

  /**
   * A single load attempt. It tries the source named by the policy, then at most one fallback
   * chosen by switchPolicy.
   */
  public static class LoadRequest {

    /**
     * Using multiple load policy both remote and local sources can be taken into account.
     */
    private LoadPolicy policy;
    private Context context;
    private RequestHandle request;
    private DataCallback callback;
    private String url;
    CacheManager.StorageLocation storage;
    private boolean cancelled = false;

    LoadRequest(Context context, String url, CacheManager.StorageLocation storage, LoadPolicy policy) {
      this.context = context;
      this.url = url;
      this.storage = storage;
      this.policy = policy;
    }

    private void run() {
      deliver(LoadStatus.NoError);
    }

    /**
     * Routes to the source named by the current policy. A null policy or a Forbidden status ends
     * the request through onError. A cancelled request delivers nothing.
     */
    private void deliver(LoadStatus status) {

      if (this.cancelled) {
        return;
      }

      if ((policy == null) || (status == LoadStatus.Forbidden)) {
        callback.onError(status);
        return;
      }

      switch (policy) {
        case FROM_NETWORK_ONLY:
        case FROM_NETWORK_THEN_CACHE:
          loadFromNetwork();
          break;
        case FROM_CACHE_ONLY:
        case FROM_CACHE_THEN_NETWORK:
          loadFromCache();
          break;
      }
    }

    private void loadFromNetwork() {
      Logger.debug(TAG, "data.network.load=" + url);
      final String csrfToken = STApp.getCsrfToken();
      // The response is downloaded into the cache file's place, so a later cache load finds it
      // under the same name.
      final File file = CacheManager.resolveFile(fileNameFromUrl(url)
        , storage);
      final AsyncHttpClient client = HttpClientFactory.createClient(context);
      client.addHeader("X-CSRF-Token", csrfToken);
      client.get(context, url, new DownloadHandler(file));
    }

    /**
     * Any failure re-enters deliver with NotFound after the policy is switched. This includes a
     * missing file and an exception thrown by onLoaded.
     */
    private void loadFromCache() {
      Logger.debug(TAG, "data.storage.load=" + url);
      final File file = CacheManager.findFile(fileNameFromUrl(url), storage);
      try {
        if (file == null) {
          throw new IOException("file does not exist");
        }

        final byte[] contents = FileUtils.readBytes(file);
        callback.onLoaded(file, contents);

      } catch (Exception ex) {
        ex.printStackTrace();
        switchPolicy();
        deliver(LoadStatus.NotFound);
      }
    }

    /**
     * Only the two *_THEN_* policies have a fallback; every other policy becomes null, so the next
     * deliver reports the error. For example, FROM_CACHE_THEN_NETWORK becomes FROM_NETWORK_ONLY,
     * then null.
     */
    private void switchPolicy() {
      switch (policy) {
        case FROM_NETWORK_THEN_CACHE:
          policy = LoadPolicy.FROM_CACHE_ONLY;
          break;
        case FROM_CACHE_THEN_NETWORK:
          policy = LoadPolicy.FROM_NETWORK_ONLY;
          break;
        default:
          policy = null;
          break;
      }
    }

    /**
     * The callback is stored before running because deliver and both handlers call it directly.
     */
    public void start(DataCallback callback) {
      this.callback = callback;
      this.run();
    }

    private class DownloadHandler extends FileAsyncHttpResponseHandler {
      private final File target;

      /**
       * The response goes to a part file beside the cache file and replaces it only on success, so
       * an error body or a cut-off download leaves the cached copy as it was.
       */
      public DownloadHandler(File file) {
        super(new File(file.getPath() + ".part"));
        target = file;
      }

      /**
       * The policy is switched before the status is mapped, so deliver tries the fallback unless
       * the code is 403.
       */
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // drop the reference
        LoadRequest.this.request = null;
        file.delete();

        Logger.error(TAG, "data.cache.load=" + LoadRequest.this.url
          + " { type: \"NOK\""
          + ", code: \"" + statusCode + "\", content: \"" + throwable.getMessage() + "\" }");

        // the cache might contain the content so try to switch the policy
        LoadRequest.this.switchPolicy();

        LoadStatus status;
        switch (statusCode) {
          case 401:
            status = LoadStatus.Unauthorized;
            break;
          case 403:
            status = LoadStatus.Forbidden;
            break;
          case 404:
            status = LoadStatus.NotFound;
            break;
          default:
            status = LoadStatus.Unknown;
            break;
        }

        LoadRequest.this.deliver(status);
      }

      /**
       * An exception from reading the file or from onLoaded is printed and, as in loadFromCache,
       * ends in deliver with the fallback policy.
       */
      @Override
      public void onSuccess(int statusCode, Header[] headers, File file) {
        // drop the reference
        LoadRequest.this.request = null;

        Logger.debug(TAG, "data.cache.load=" + LoadRequest.this.url
          + " { type: \"OK\", code: \"" + statusCode + "\" }");
        try {
          file.renameTo(target);
          byte[] contents = FileUtils.readBytes(target);
          LoadRequest.this.callback.onLoaded(target, contents);
        } catch (Exception ex) {
          ex.printStackTrace();
          LoadRequest.this.switchPolicy();
          LoadRequest.this.deliver(LoadStatus.Unknown);
        }
      }
    }
  }

  public static LoadRequest createLoader(Context context, String url, CacheManager.StorageLocation storage, LoadPolicy policy) {
    return new LoadRequest(context, url, storage, policy);
  }
}
