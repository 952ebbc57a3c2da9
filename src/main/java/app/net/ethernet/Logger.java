/*
 * Wraps android.util.Log with one fixed tag and prefixes each message with the caller's source
 * file name.
 */
package app.net.ethernet;

import android.util.Log;

public class Logger {
  private static final String tagName = "MTSystemService";

  public static void logDebug(String logMsg) {
    Log.d(tagName, getCallerTag() + logMsg);
  }

  public static void logError(String logMsg) {
    Log.e(tagName, getCallerTag() + logMsg);
  }

  public static void logInfo(String logMsg) {
    Log.i(tagName, getCallerTag() + logMsg);
  }

  public static void logWarn(String logMsg) {
    Log.w(tagName, getCallerTag() + logMsg);

  }

  /**
   * Index 2 skips this method and the logX wrapper, so the prefix names the calling file, e.g.
   * "BootState.java|".
   */
  public static String getCallerTag() {
    //外层（调用者）文件名|
    return new Exception().getStackTrace()[2].getFileName()
        + "|";
  }

}
