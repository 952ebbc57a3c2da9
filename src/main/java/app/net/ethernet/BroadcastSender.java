package app.net.ethernet;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {

  // sends the broadcast; a failure is logged, not thrown
  public static void sendBroadcastSafely(Context context, Intent intent) {
    try {
      context.sendBroadcast(intent);
    } catch (Exception e) {
      Logger.logError("sendBroadcast failed: " + intent.getAction() + " " + e);
    }
  }
}
