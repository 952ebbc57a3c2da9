/*
 * Installs itself as the process-wide uncaught exception handler, writes each crash to a
 * timestamped log file on external storage, and then kills the process. init must run first,
 * because it stores the Context that saveCrashLog uses and keeps the previous default handler.
 * Before each write, cleanOldLogs trims the log directory to at most 20 files by repeatedly
 * deleting the oldest one.
 */
package app.net.ethernet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
  public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mtlog/mtsystemservice_crashLog/";
  public static CrashHandler instance = new CrashHandler();
  public Thread.UncaughtExceptionHandler defaultHandler;
  public Context context;

  public CrashHandler() {
  }

  public static CrashHandler getInstance() {
    return instance;
  }

  public final boolean cleanOldLogs() {
    /*
      这里做删除文件操作，留下最近的20份log
     */
    File fileLogDir = new File(logDir);
    String[] logFileNames = fileLogDir.list();
    // Each pass finds the file with the smallest lastModified, deletes it and then lists the
    // directory again; e.g. 23 files take three passes. A failed delete returns false, and then no
    // new log is written.
    do {
      if (logFileNames == null || logFileNames.length <= 20) {
        break;
      }

      File oldestFile = null;
      for (String fileName : logFileNames) {
        if (oldestFile == null) {
          oldestFile = new File(logDir + fileName);
        } else {
          File newFile = new File(logDir + fileName);
          if (oldestFile.lastModified() > newFile.lastModified()) {
            oldestFile = new File(logDir + fileName);
          }
        }
      }

      if (oldestFile.exists()) {
        if (!oldestFile.delete()) {
          return false;
        }
      }

      logFileNames = fileLogDir.list();
    } while (logFileNames != null && logFileNames.length > 20);

    return true;
  }

  /**
   * 自动错误捕获
   */
  public final boolean handleCrash(Throwable throwable) {
    if (throwable == null) {
      return false;
    }

    saveCrashLog(context, throwable);

    return true;
  }

  /**
   * 获取错误的文本信息
   */
  public final String getStackTraceText(Throwable ex) {
    StringWriter info = new StringWriter();
    PrintWriter printWriter = new PrintWriter(info);
    ex.printStackTrace(printWriter);

    printWriter.close();
    return info.toString();
  }

  /**
   * 收集设备信息
   */
  public final HashMap<String, String> collectDeviceInfo(Context context) {
    HashMap<String, String> infos = new HashMap<>();
    PackageManager pm = context.getPackageManager();
    PackageInfo pi = null;
    try {
      pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Version fields appear only when the package info lookup succeeds; model, SDK level and
    // product are always added.
    if (pi != null) {
      infos.put("versionName", pi.versionName);
      infos.put("versionCode", "" + pi.versionCode);
    }

    infos.put("MODEL", "" + Build.MODEL);
    infos.put("SDK_INT", "" + Build.VERSION.SDK_INT);
    infos.put("PRODUCT", "" + Build.PRODUCT);
    return infos;
  }

  public final String formatTimestamp(long timeStamp) {

    // Every call changes the default time zone for the whole process, not only for this formatter.
    System.setProperty("user.timezone", "Asia/Shanghai");
    TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
    TimeZone.setDefault(tz);
    // Names have one-second resolution, so a log written in the same second as an earlier one gets
    // the same name and overwrites it.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    Date date = new Date(timeStamp);
    return format.format(date);
  }

  /**
   * 保存错误日志
   */
  public final void saveCrashLog(Context context, Throwable throwable) {
    // Without mounted external storage the crash is dropped and no file is written.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      return;
    }

    File logDirFile = new File(logDir);
    if (!logDirFile.exists()) {
      logDirFile.mkdirs();
    }

    // Cleanup runs before writing, so once the new log is added the directory can hold 21 files.
    if (!cleanOldLogs()) {
      return;
    }

    // The log body is one "key = value" line per device-info entry, in HashMap order, followed by
    // the full stack trace.
    StringBuilder crashStringBuilder = new StringBuilder();
    HashMap<String, String> mapDeviceInfo = collectDeviceInfo(context);
    for (Map.Entry<String, String> entry : mapDeviceInfo.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      crashStringBuilder.append(key).append(" = ").append(value).append("\n");
    }

    crashStringBuilder.append(getStackTraceText(throwable));

    try {
      String fileName = logDirFile.toString() + File.separator + formatTimestamp(System.currentTimeMillis()) + ".log";
      FileOutputStream fileOutputStream = new FileOutputStream(fileName);
      fileOutputStream.write(crashStringBuilder.toString().getBytes());
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void init(Context context) {
    this.context = context;
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Logger.logError("-#-程序crash-#-");
    // handleCrash returns false only for a null throwable, so the previous handler runs only in
    // that case. Otherwise the trace is printed, the thread waits 2 seconds and the process is
    // killed.
    if (!handleCrash(ex) && this.defaultHandler != null) {
      this.defaultHandler.uncaughtException(thread, ex);
    } else {
      ex.printStackTrace();
      try {
        Thread.sleep(2000);
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(1);

    }
  }
}
