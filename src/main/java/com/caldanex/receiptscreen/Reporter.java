/*
 * Sends one payment record to a desktop display as a JSON POST and records a readable outcome.
 * push builds the endpoint address from the stored settings, then a worker thread sends the
 * request, reads a short reply and maps the status code or exception to a message. note writes
 * that message to the static lastResult and to the Store fields, then saves. The optional done
 * callback is posted to the main thread after the message is recorded, and this happens on every
 * path, including an empty address.
 */
package com.caldanex.receiptscreen;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Reporter {

    /**
     * Holds the newest message from note; the worker thread writes it, so readers may see it
     * change at any time.
     */
    public static String lastResult = "";

    public static void push(Store s, Store.Rec rec) { push(s, rec, null); }

    public static void push(final Store s, final Store.Rec rec, final Runnable done) {
        // A null or blank address ends at the empty-address message; done still runs, and no
        // thread is started.
        String addr = s.pushUrl == null ? "" : s.pushUrl.trim();
        if (addr.isEmpty()) { note(s, "没填电脑大屏地址"); call(done); return; }
        if (!addr.startsWith("http://") && !addr.startsWith("https://")) addr = "http://" + addr;
        final String url;
        if (addr.contains("/api/report")) url = addr;
        else url = addr.endsWith("/") ? addr + "api/report" : addr + "/api/report";
        final String token = s.pushToken == null ? "" : s.pushToken;

        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                JSONObject o = new JSONObject();
                o.put("method", rec.method);
                o.put("amount", rec.amount);
                // The orderId comes only from rec.time, so pushing the same record twice sends the
                // same orderId.
                o.put("orderId", "android-" + rec.time);
                o.put("deviceId", "android-" + Build.MODEL);
                o.put("payer", rec.payer == null ? "" : rec.payer);
                o.put("token", token);

                c = (HttpURLConnection) new URL(url).openConnection();
                // Both 4-second limits end in the SocketTimeoutException branch below.
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(o.toString().getBytes("UTF-8"));
                os.close();

                int code = c.getResponseCode();
                String body = "";
                try {
                    // A non-2xx status reads the error stream, which can be null, so there is a
                    // null check.
                    InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                    if (is != null) {
                        byte[] buf = new byte[512];
                        // A single read of at most 512 bytes, so a longer or slower reply is cut
                        // short; the body only goes into the generic message.
                        int n = is.read(buf);
                        if (n > 0) body = new String(buf, 0, n, "UTF-8");
                        try { is.close(); } catch (Exception e) { /* ignore */ }
                    }
                } catch (Exception e) { /* ignore */ }

                // Only exactly 200 counts as synced; any other 2xx status gets the generic message
                // with its code.
                if (code == 200) note(s, "已同步到电脑大屏");
                else if (code == 401) note(s, "上报密钥不对（电脑端 401）：填电脑设置页「上报密钥」里的那一串");
                else if (code == 403) note(s, "电脑端拒绝了：去电脑版设置里打开「允许手机/设备连进来」");
                else note(s, "电脑端返回 " + code + (body.isEmpty() ? "" : " " + body));
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException and ConnectException are caught before the general
                // Exception, so each gets its own message.
                note(s, "连接超时：手机和电脑是不是同一个 WiFi？地址对不对？");
            } catch (ConnectException e) {
                note(s, "连不上：电脑版没开着，或防火墙拦了 8756");
            } catch (Exception e) {
                note(s, "没连上电脑大屏（" + e.getClass().getSimpleName() + "）");
            } finally {
                if (c != null) c.disconnect();
                // Runs after note on every outcome, so done can read the final lastResult.
                call(done);
            }
        }}).start();
    }

    /**
     * Failures inside Store are swallowed, so recording a result can never throw out of the worker
     * thread.
     */
    private static void note(Store s, String msg) {
        lastResult = msg;
        try {
            s.pushLast = msg;
            s.pushLastAt = System.currentTimeMillis();
            // Each result is also added to the debug log with a month-day time stamp.
            s.addDebug(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                    + "  ⇄ 推送电脑：" + msg);
            s.save();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Posts to the main looper, so the callback may touch UI; a null callback does nothing.
     */
    private static void call(Runnable r) {
        if (r == null) return;
        new Handler(Looper.getMainLooper()).post(r);
    }
}
