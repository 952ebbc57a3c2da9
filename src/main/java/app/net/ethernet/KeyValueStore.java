/*
 * Static getters and setters over one private SharedPreferences file, holding the boot count and
 * boot time, the upgrade state and its error flag, the OTA file path and build time, and one flag
 * per preinstalled package. Each getter returns a fixed default when the key was never written.
 * Each setter writes with commit(), which blocks until the file is written and returns false if
 * the write fails, so callers can react to a failed save.
 */
package app.net.ethernet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persisted settings, kept in one SharedPreferences file.
 */
public class KeyValueStore {
  /**
   * Every accessor opens this one file, so renaming it would make all stored values read as their
   * defaults.
   */
  public static final String fileName = "mtsystemservice";

  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
  }

  /**
   * -1 means no count was ever stored, which keeps it apart from a real stored count such as 0.
   */
  public static int getBootTimes(Context context) {
    return getPreferences(context).getInt("boot_times", -1);
  }

  public static boolean setBootTimes(Context context, int bootTimes) {
    return getPreferences(context).edit().putInt("boot_times", bootTimes).commit();
  }

  /**
   * 0 is returned until a boot time has been saved.
   */
  public static long getLastBootTime(Context context) {
    return getPreferences(context).getLong("last_boot_time", 0);
  }

  public static boolean setLastBootTime(Context context, long bootTime) {
    return getPreferences(context).edit().putLong("last_boot_time", bootTime).commit();
  }

  /**
   * One key per package, "preinstall_" plus the name, so each package's record is set on its own
   * and reads false until saved.
   */
  public static boolean hasPreinstallRecord(Context context, String packageName) {
    return getPreferences(context).getBoolean("preinstall_" + packageName, false);
  }

  public static boolean savePreinstallRecord(Context context, String packageName) {
    return getPreferences(context).edit().putBoolean("preinstall_" + packageName, true).commit();
  }

  /**
   * Empty until a state is saved; the tests store values such as "UPGRADE_RIGHT_NOW" and
   * "UPGRADE_DOWNLOAD_COMPLETED".
   */
  public static String getUpgradeState(Context context) {
    return getPreferences(context).getString("upgrade_state", "");
  }

  /**
   * UpgradeTest makes this commit fail by replacing the preferences directory with a plain file,
   * and expects the upgrade to report failure.
   */
  public static boolean setUpgradeState(Context context, String state) {
    return getPreferences(context).edit().putString("upgrade_state", state).commit();
  }

  public static boolean isUpgradeNextTimeError(Context context) {
    return getPreferences(context).getBoolean("upgrade_next_time_error", false);
  }

  public static boolean setUpgradeNextTimeError(Context context, boolean error) {
    return getPreferences(context).edit().putBoolean("upgrade_next_time_error", error).commit();
  }

  public static String getOtaFilePath(Context context) {
    return getPreferences(context).getString("ota_file_path", "");
  }

  public static boolean setOtaFilePath(Context context, String filePath) {
    return getPreferences(context).edit().putString("ota_file_path", filePath).commit();
  }

  public static String getOtaBuildTime(Context context) {
    return getPreferences(context).getString("ota_build_time", "");
  }

  public static boolean setOtaBuildTime(Context context, String buildTime) {
    return getPreferences(context).edit().putString("ota_build_time", buildTime).commit();
  }
}
