/*
 * Scans /system/preinstall for APK files and installs each package that has neither a saved
 * preinstall record nor an existing installation. Packages that are already installed get a
 * record, so later scans skip them.
 */
package app.net.ethernet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sankuai.hardware.mtsystemservice.pm.InstallerManager;

import java.io.File;

/**
 * 预安装应用
 */

public class PreinstallInstaller {
  public PreinstallInstaller() {
  }

  public static void installPreinstalled(Context context) {
    File fileDir = new File("/system/preinstall");
    if (fileDir.exists() && fileDir.isDirectory()) {
      File[] apks = fileDir.listFiles();
      if (apks != null) {
        PackageManager pm = context.getPackageManager();
        for (File apkFile : apks) {
          // Only plain files whose name ends in "apk" are read, and archives the PackageManager
          // can't parse yield null and are skipped.
          if (!apkFile.isDirectory() && apkFile.getName().endsWith("apk")) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo("/system/preinstall/" + apkFile.getName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
              String packageName = packageInfo.applicationInfo.packageName;
              if (!KeyValueStore.hasPreinstallRecord(context, packageName)) {
                if (PackageUtils.isPackageInstalled(context, packageName)) {
                  KeyValueStore.savePreinstallRecord(context, packageName);
                } else {
                  // This branch saves no record itself, so the package is checked again on the
                  // next scan.
                  install(context, "/system/preinstall/" + apkFile.getName());
                }
              }
            }
          }
        }
      }
    }
  }

  public static void install(Context context, String apkFilePath) {
    // Null or empty paths are ignored.
    if (!TextUtils.isEmpty(apkFilePath)) {
      InstallerManager.getInstance(context).installPackage(apkFilePath);
    }
  }

  public static void uninstall(Context context, String packageName) {
    InstallerManager.getInstance(context).uninstallPackage(packageName);
  }
}
