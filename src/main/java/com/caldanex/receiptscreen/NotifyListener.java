/*
 * Receives each posted notification, merges its text fields into one string and hands it to Parser
 * to decide whether it reports an incoming payment. Notifications from unmapped packages are only
 * written to the debug list, and only when they look like income. Mapped ones are analyzed and
 * logged, checked against the last accepted record for duplicates, then stored, passed to
 * MainActivity, optionally spoken and vibrated, and finally given to Reporter. The static
 * CONNECTED flag follows the binding callbacks, while granted and forceRebind let other code check
 * the permission and restore a dropped binding.
 */
package com.caldanex.receiptscreen;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotifyListener extends NotificationListenerService {

    private static final String TAG = "SKDP";
    /**
     * Formats the hour:minute:second prefix of each debug entry.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    /**
     * Volatile so other threads see the value last set by the connect and disconnect callbacks.
     */
    public static volatile boolean CONNECTED = false;

    /**
     * Together with lastKey, remembers the last accepted record; updated only after a record
     * passes the duplicate check.
     */
    private long lastTime = 0;

    /**
     * A key always contains "|", so the first record can never match this initial value.
     */
    private String lastKey = "";

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        CONNECTED = true;
        Log.i(TAG, "通知监听已连接");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        CONNECTED = false;
        Log.w(TAG, "通知监听断开");
    }

    /**
     * Reads the secure setting that lists enabled listener components and checks it for this app's
     * package name; a null setting or any exception gives false.
     */
    public static boolean granted(Context c) {
        try {
            String s = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            return s != null && s.contains(c.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    // Toggles the listener component off and on so the system binds it again.
    public static void forceRebind(Context c) {
        try {
            ComponentName cn = new ComponentName(c, NotifyListener.class);
            // requestRebind is only available from API 24, so older systems rely on the
            // disable/enable toggle alone.
            if (Build.VERSION.SDK_INT >= 24) {
                requestRebind(cn);
            }
            PackageManager pm = c.getPackageManager();
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // Pauses between disable and enable so the two state changes are not applied back to
            // back; this blocks the calling thread for 600 ms.
            try { Thread.sleep(600); } catch (InterruptedException ignore) {}
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            if (Build.VERSION.SDK_INT >= 24) {
                requestRebind(cn);
            }
        } catch (Exception e) {
            Log.w(TAG, "强制重绑失败：" + e);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        String pkg = sbn.getPackageName();
        Notification n = sbn.getNotification();
        // Without extras there is no text to inspect, so the notification is dropped.
        if (n == null || n.extras == null) return;
        Bundle ex = n.extras;

        String title = str(ex.getCharSequence(Notification.EXTRA_TITLE));

        // Main text comes first; each later field is added only if it is not already contained, so
        // a big text equal to the main text appears once.
        StringBuilder all = new StringBuilder();
        all.append(str(ex.getCharSequence(Notification.EXTRA_TEXT)));
        appendIfNew(all, str(ex.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        appendIfNew(all, str(ex.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        appendIfNew(all, str(ex.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        appendIfNew(all, str(ex.getCharSequence(Notification.EXTRA_INFO_TEXT)));
        appendIfNew(all, str(n.tickerText));
        CharSequence[] lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) {
            for (CharSequence ln : lines) {
                appendIfNew(all, str(ln));
            }
        }
        String text = all.toString().trim();

        long now = System.currentTimeMillis();
        Store st = Store.get(this);
        String m = Parser.methodOf(pkg);

        // A null method means the package is not one of the mapped payment apps.
        if (m == null) {
            if (Parser.looksLikeIncome(title, text)) {
                st.addDebug(TIME.format(new Date(now)) + "  × 未知包 | " + pkg
                        + " | " + title + " | " + trim(text));
            }
            return;
        }

        Parser.Hit hit = Parser.analyze(pkg, title, text, now);
        // Every analyzed notification is logged with √ or × and Parser's reason, whether accepted
        // or not.
        st.addDebug(TIME.format(new Date(now)) + (hit.rec == null ? "  × " : "  √ ")
                + Money.channelName(m) + " | " + hit.why + " | " + trim(title + " · " + text));
        if (hit.rec == null) {
            Log.d(TAG, "未识别: " + hit.why + " <- " + title + " / " + text);
            return;
        }

        // Same package and amount within 10 seconds is treated as a duplicate.
        String k = pkg + "|" + Money.fmt(hit.rec.amount);
        if (k.equals(lastKey) && now - lastTime < 10000) {
            Log.d(TAG, "重复通知，忽略: " + text);
            return;
        }
        lastKey = k;
        lastTime = now;

        Log.i(TAG, "识别到账 " + m + " " + hit.rec.amount + " <- " + title + " / " + text);
        st.add(hit.rec);
        MainActivity.onNewRecord(hit.rec);
        
        // Speaking also needs a valid license, while vibration and reporting do not.
        if (st.speak && License.get(this).ok()) {
            Speaker.get(this).announce(st, hit.rec);
        }

        if (st.vibrate) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // On API 26 and later a 220 ms one-shot at amplitude 160 (of 1–255); older
                    // systems take only the duration.
                    long ms = 220L;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(ms, 160));
                    } else {
                        v.vibrate(ms);
                    }
                }
            } catch (Exception ignore) {}
        }

        Reporter.push(st, hit.rec);
    }

    /**
     * Skips blank text and text already present as a substring, and joins the rest with " / ".
     */
    private static void appendIfNew(StringBuilder all, String s) {
        if (s == null || s.trim().isEmpty()) return;
        String t = s.trim();
        if (all.indexOf(t) >= 0) return;
        if (all.length() > 0) all.append(" / ");
        all.append(t);
    }

    /**
     * Caps debug text at 120 characters.
     */
    private static String trim(String s) {
        if (s == null) return "";
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    private static String str(CharSequence c) {
        return c == null ? "" : c.toString();
    }
}
