/*
 * Decides whether the current app start is the first since the device booted. isAppFirstBoot
 * prefers a boot counter read from a system property and compares it with the count saved in
 * KeyValueStore. When the property can't be read, it falls back to isFirstBootWhenDeviceBoot,
 * which compares the computed boot moment with the one saved last time. Each detection writes the
 * new value back, so a second call in the same boot returns false.
 */
package app.net.ethernet;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Method;

/*
*
*  判断设备什么时候是第一次启动，
*
* */

public class BootState {
  public BootState() {
  }

  //获得设备启动次数，获取不到返回-1
  public static int getBootTimes() {
    int bootTimes = -1;
    try {
      Class typeClass = Class.forName("android.os.SystemProperties");
      Method method = typeClass.getMethod("getInt",
          String.class, int.class);
      // Reflection reaches the hidden SystemProperties class; any failure leaves -1, which
      // isAppFirstBoot treats as having no counter.
      bootTimes = (Integer) method.invoke(typeClass, "persist.sys.boottimes", -1);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bootTimes;
  }

  public static String getBuildDate() {
    String buildDateStr = "";

    try {
      Class typeClass = Class.forName("android.os.SystemProperties");
      Method method = typeClass.getMethod("get", String.class);
      buildDateStr = (String) method.invoke(typeClass, "ro.build.date.utc");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return buildDateStr;
  }

  public static boolean isAppFirstBoot(Context context) {
    //获得设备的启动次数
    int deviceBootTime = BootState.getBootTimes();
    Logger.logDebug("bootTimes-->" + deviceBootTime);

    boolean isAppFirstBoot = false;//app是否第一次启动

    if (deviceBootTime == -1) {
      isAppFirstBoot = isFirstBootWhenDeviceBoot(context);
    } else {
      if (KeyValueStore.getBootTimes(context) == deviceBootTime) {
        isAppFirstBoot = false;
        Logger.logDebug("isAppfirstBoot-->app 重启");
      } else {
        KeyValueStore.setBootTimes(context, deviceBootTime);
        isAppFirstBoot = true;
        Logger.logDebug("isAppfirstBoot-->app 第一次启动");
      }

    }

    return isAppFirstBoot;
  }

  public static boolean isFirstBootWhenDeviceBoot(Context context) {

    // Boot moment in seconds, as wall clock minus uptime; e.g. 1000000000 ms now minus 400000 ms
    // uptime gives 999600.
    long time = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;

    long oldBootTime = KeyValueStore.getLastBootTime(context);
    Logger.logDebug("isAppFirstBootWhenDeviceBoot---oldTime = " + oldBootTime + " time = " + time);

    boolean firstBoot = false;
    // Values within 3 seconds of the saved one count as the same boot, which allows small jitter
    // between calls.
    if (Math.abs(oldBootTime - time) >= 3) {
      firstBoot = true;

    }

    KeyValueStore.setLastBootTime(context, time);

    return firstBoot;
  }

}
