/*
 * Resolves file names to an ST_FILES directory in external storage or in the app's private files
 * directory, creating that directory on demand. Both lookups go through getBaseDir, and findFile
 * also returns null when the file is absent.
 */
package com.st.stlifeaugmented.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CacheManager {

  /**
   * Must be set before any INTERNAL lookup, because getBaseDir calls getFilesDir on it.
   */
  public static Context appContext;

  public enum StorageLocation {
    EXTERNAL,
    INTERNAL,
  }

  public static File getBaseDir(StorageLocation location) {
    // The directory to use to cache externalizable data.
    File baseDir = new File((location == StorageLocation.EXTERNAL)
      ? Environment.getExternalStorageDirectory()
      : appContext.getFilesDir(), "/ST_FILES/");

    if (!baseDir.exists()) {
      if (!baseDir.mkdirs()) {
        Log.d("CacheManager", "Couldn't create directory: " + baseDir.getAbsolutePath());
      }
    }

    return baseDir;
  }

  public static File findFile(String name, StorageLocation location) {
    File file = resolveFile(name, location);
    if (!file.exists()) {
      return null;
    }

    return file;
  }

  static File resolveFile(String name, StorageLocation location) {
    return new File(getBaseDir(location), name);
  }
}
