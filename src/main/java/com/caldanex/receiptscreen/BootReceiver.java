/*
 * Reacts only to the two boot broadcasts by starting the keep-alive service and then trying to
 * open MainActivity; an exception from either start is logged and not rethrown.
 */
package com.caldanex.receiptscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent gives an empty action, which matches neither boot action, so the receiver
    // returns at once.
    String a = intent == null ? "" : String.valueOf(intent.getAction());
    boolean quickBoot = "android.intent.action.QUICKBOOT_POWERON".equals(a);
    if (!Intent.ACTION_BOOT_COMPLETED.equals(a) && !quickBoot) return;
    try {
      KeepAliveService.start(context);
      // 主动拉起大屏；系统拦截时会抛异常，由下方 catch 兜住
      Intent i = new Intent(context, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
      Log.i("SKDP", "开机自启：已尝试拉起大屏");
    } catch (Exception e) {
      Log.w("SKDP", "开机自启被系统拦截：" + e.getMessage());
    }
  }
}
