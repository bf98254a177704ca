/*
 * Each method checks its level with canForward before making one android.util.Log call.
 */
package com.st.stlifeaugmented.router;

import android.util.Log;

/**
 * Forwards messages to android.util.Log, gated by log level. With the current level
 * nothing is forwarded.
 */
public class Logger {

  public static void debug(String tag, String msg) {
    if (!canForward(LogLevel.DEBUG)) return;
    Log.d(tag, msg);
  }

  public static void error(String tag, String msg) {
    if (!canForward(LogLevel.ERROR)) return;
    Log.e(tag, msg);
  }

  public static void info(String tag, String msg) {
    if (!canForward(LogLevel.INFO)) return;
    Log.i(tag, msg);
  }

  public static void warning(String tag, String msg) {
    if (!canForward(LogLevel.WARNING)) return;
    Log.w(tag, msg);
  }

  private static boolean canForward(LogLevel level) {
    // Only levels at or below NONE pass, and every public method asks for ERROR or higher. For
    // example, ERROR (ordinal 1) > NONE (0) returns false.
    if (level.ordinal() > LogLevel.NONE.ordinal()) {
      return false;
    }
    return true;
  }

  /**
   * canForward compares these ordinals, so inserting or reordering constants changes which
   * messages pass.
   */
  enum LogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    VERBOSE
  }
}
