package com.caldanex.receiptscreen;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: the host's part, as the system does it. */
final class Fresh {

    /** The singletons outlive a test in one sandbox: start each test with none of them. */
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{Store.class, License.class, Speaker.class, MainActivity.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Notification access, granted as the system's settings screen grants it. */
    static void grant(Context c) {
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(c, NotifyListener.class).flattenToString());
    }

    /** Posts a notification of another app to the listener, as the system would. */
    static void post(NotifyListener l, String pkg, String title, String text) {
        Notification n = new Notification.Builder(l, "pay").setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_more).build();
        l.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, n,
                android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** Every text on the screen, one per line. */
    static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts a stand-in of stubs/ as its README says, its output going to log, and waits until it listens. */
    static Process stub(File log, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 400 && !read(log).contains("listening"); i++) Thread.sleep(50);
        return p;
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }
}
