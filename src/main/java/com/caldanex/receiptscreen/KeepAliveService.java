/*
 * Runs as a sticky foreground service with a low-importance, ongoing notification so the process
 * keeps running. It also hosts a watchdog thread that, every 30 seconds, calls
 * NotifyListener.forceRebind when listener access is granted but CONNECTED is false. start and
 * stop are static wrappers that log failures instead of throwing. The watchdog state is static:
 * the watching flag stops onStartCommand from starting a second thread. onDestroy clears the flag
 * and interrupts the thread, so the next start creates a fresh one.
 */
package com.caldanex.receiptscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class KeepAliveService extends Service {
    private static final int NOTI_ID = 1001;
    private static final String CH_ID = "skdp_keep_alive";
    /** 重绑看门狗：每 30 秒查一次监听服务是不是真连着的，没连上就自动强制重绑（后台、不弹窗） */
    private static boolean watching = false;
    private static Thread watchdog;

    /** 启动保活前台服务（静默） */
    public static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, KeepAliveService.class);
            // From API 26 a service started from the background must use startForegroundService
            // and then call startForeground promptly, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Exception e) {
            Log.w("SKDP", "保活服务启动失败：" + e);
        }
    }

    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, KeepAliveService.class)); }
        catch (Exception e) { Log.w("SKDP", "保活服务停止失败：" + e); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();
        // If no notification could be built, startForeground is skipped, but the watchdog is still
        // started and the service stays sticky.
        if (n != null) startForeground(NOTI_ID, n);
        startWatchdog();
        // START_STICKY：服务被系统杀掉后会被系统重新拉起
        return START_STICKY;
    }

    /** 后台看门狗：定时检测监听是否在线，掉线立即强制重绑（全程不弹任何窗口）。 */
    private void startWatchdog() {
        if (watching) return;
        watching = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    // Interruption, from onDestroy, is the only way out of the loop. The first
                    // check runs 30 seconds after start.
                    try { Thread.sleep(30 * 1000L); } catch (InterruptedException e) { return; }
                    try {
                        // 已授权却没连上 → 自动重连，全程后台静默，不弹窗
                        if (NotifyListener.granted(KeepAliveService.this) && !NotifyListener.CONNECTED) {
                            Log.w("SKDP", "监听服务掉线，后台自动重绑");
                            NotifyListener.forceRebind(KeepAliveService.this);
                        }
                    } catch (Exception e) {
                        Log.w("SKDP", "后台重绑异常：" + e);
                    }
                }
            }
        });
        // As a daemon, the thread does not hold up process exit.
        t.setDaemon(true);
        t.start();
        watchdog = t;
    }

    /** 服务停了，看门狗也停；下次 onStartCommand 再起一个新的 */
    @Override public void onDestroy() {
        // Clearing the flag before interrupting lets a later onStartCommand build a new thread
        // even while the old one is still leaving its sleep.
        watching = false;
        if (watchdog != null) watchdog.interrupt();
        super.onDestroy();
    }

    private Notification buildNotification() {
        // The notification's small icon is the application's own icon from its manifest entry.
        int icon = getApplicationInfo().icon;          // 用应用自带图标
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; older versions rely on the setPriority
            // call below instead.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                NotificationChannel ch = new NotificationChannel(CH_ID, "收款监听", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
            // 点通知回到大屏
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is added only from API 23, where it exists; FLAG_UPDATE_CURRENT
            // refreshes any existing pending intent with request code 0.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
            b.setContentTitle("一天天 · 正在监听收款")
             .setContentText("微信/支付宝到账会自动播报，别关这条通知")
             .setSmallIcon(icon)
             .setOngoing(true)
             .setShowWhen(false)
             .setContentIntent(pi);
            b.setPriority(Notification.PRIORITY_LOW);
            return b.build();
        } catch (Exception e) {
            Log.w("SKDP", "保活通知创建失败：" + e);
            return null;
        }
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
