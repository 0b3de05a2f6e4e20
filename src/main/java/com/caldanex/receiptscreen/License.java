/*
 * Keeps an offline licence state as a lazily created singleton stored in both SharedPreferences
 * and a lic.dat file: expiry time, activation key, trial flag and a last-seen clock. The first
 * creation with no stored expiry grants a TRIAL_DAYS trial. Later init or get calls run tick,
 * which moves lastSeen forward and flags a clock set far back. Validity compares expireAt with the
 * later of now and lastSeen, so setting the clock back does not add time. parseDays checks keys
 * offline against an HMAC-SHA256 signature cut to 40 bits and written in the AL alphabet.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class License {
    static final String SP = "wc_lic";
    /**
     * AL has 32 symbols, so each character carries exactly 5 bits; key fields, signatures and
     * machine codes all use it.
     */
    static final String AL = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final String SECRET = "YOUR_LICENSE_SECRET";
    static final int TRIAL_DAYS = 3;
    static final long DAY = 86400000L;

    private static License INSTANCE;
    private final Context ctx;
    private String machine = "";
    private String key = "";
    private long expireAt = 0;
    private long lastSeen = 0;
    private boolean trial = false;
    /**
     * tick sets this when the clock is over 6 hours behind lastSeen, and only activate clears it.
     */
    private boolean tampered = false;

    public static synchronized License init(Context c) {
        // Each call after the first runs tick, which also rewrites both stores.
        if (INSTANCE == null) { INSTANCE = new License(c); } else { INSTANCE.tick(); }
        return INSTANCE;
    }
    public static License get(Context c) { return init(c); }

    private License(Context c) {
        ctx = c.getApplicationContext();
        machine = machineCode(ctx);
        load();
        // A non-positive expiry means neither store held a licence, so a fresh trial starts and is
        // saved at once.
        if (expireAt <= 0) {
            long now = System.currentTimeMillis();
            expireAt = now + TRIAL_DAYS * DAY;
            trial = true;
            lastSeen = now;
            save();
        } else {
            tick();
        }
    }

    public boolean ok() { return effectiveNow() <= expireAt; }
    public boolean expired() { return !ok(); }
    public long daysLeft() {
        long ms = expireAt - effectiveNow();
        if (ms <= 0) return 0;
        // Ceiling division: 1 ms left counts as 1 day, exactly 2 days as 2, and 2 days plus 1 ms
        // as 3.
        return (ms + DAY - 1) / DAY;
    }
    public String label() {
        long d = daysLeft();
        if (d <= 0) return "已到期";
        return (trial ? "试用 " : "剩余 ") + d + " 天";
    }
    public String machineCode() { return machine; }
    public String keyString() { return key; }
    public boolean isTrial() { return trial; }
    public boolean timeTampered() { return tampered; }
    public long expireMillis() { return expireAt; }

    private long effectiveNow() {
        long now = System.currentTimeMillis();
        return now > lastSeen ? now : lastSeen;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Example: with lastSeen at 12:00, a clock reading 05:00 is 7 hours back and sets
        // tampered, while 08:00 is only 4 hours back and does not. lastSeen itself only ever moves
        // forward.
        if (now < lastSeen - 6 * 3600000L) tampered = true;
        if (now > lastSeen) lastSeen = now;
        save();
    }

    /** 激活/续费。返回 null 表示成功，否则返回错误说明。 */
    public String activate(String raw) {
        int days = parseDays(raw);
        if (days <= 0) return "卡密不对，检查有没有漏字符";
        long now = effectiveNow();
        // Renewal stacks on the time still left; an expired licence counts from now. With 5 days
        // left, a 30-day key gives 35 days.
        long base = expireAt <= now ? now : expireAt;
        // days is an int, but DAY is a long, so the product is computed in long and cannot
        // overflow int.
        expireAt = base + days * DAY;
        key = normalize(raw);
        trial = false;
        tampered = false;
        lastSeen = now;
        save();
        return null;
    }

    /** 校验密钥，返回天数；非法返回 0。可离线任意时刻调用。 */
    public static int parseDays(String raw) {
        String k = normalize(raw);
        // After normalisation a key is "WC" plus 19 characters: 3 day characters, an 8-character
        // payload and an 8-character signature.
        if (k.length() != 21 || !k.startsWith("WC")) return 0;
        String body = k.substring(2);
        int dq = AL.indexOf(body.charAt(0));
        int qrs = AL.indexOf(body.charAt(1));
        int t = AL.indexOf(body.charAt(2));
        if (dq < 0 || qrs < 0 || t < 0) return 0;
        // The three 5-bit indices form a 15-bit day count from 0 to 32767; the characters "014"
        // give (0<<10)|(1<<5)|4 = 36 days. A count of 0 passes here but activate rejects it.
        int dCode = (dq << 10) | (qrs << 5) | t;
        String payload = body.substring(3, 11);
        String sig = body.substring(11, 19);
        String expect = sign(dCode, payload);
        if (expect == null || !constantEquals(sig, expect)) return 0;
        return dCode;
    }

    static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : raw.toUpperCase().toCharArray()) {
            char c = ch == 'I' ? '1' : ch == 'L' ? '1' : ch == 'O' ? '0' : ch;
            boolean isBase32 = AL.indexOf(c) >= 0;
            // 长度为 0 时接受开头 'W'，长度为 1 时接受第二个 'C'
            boolean leadingW = sb.length() == 0 && c == 'W';
            boolean leadingC = sb.length() == 1 && c == 'C';
            if (isBase32 || leadingW || leadingC) sb.append(c);
        }
        return sb.toString();
    }

    static boolean constantEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        int d = 0;
        // Every character pair is XORed and OR-ed into d, with no early exit at the first
        // mismatch.
        for (int i = 0; i < a.length(); i++) d |= a.charAt(i) ^ b.charAt(i);
        return d == 0;
    }

    static String sign(int dCode, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            // The signed message is "WC1|", the decimal day count, "|" and the payload; only the
            // first 5 MAC bytes (40 bits) are kept, which b32 turns into 8 characters.
            byte[] h = mac.doFinal(("WC1|" + dCode + "|" + payload).getBytes("UTF-8"));
            return b32(new byte[]{h[0], h[1], h[2], h[3], h[4]});
        } catch (Exception e) { return null; }
    }

    static String b32(byte[] b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            // Group i starts at bit 5i, so 8 groups cover all 40 bits of a 5-byte input.
            int five = byteAt(b, i * 5, 5);
            sb.append(AL.charAt(five & 31));
        }
        return sb.toString();
    }

    /** 从 b 的第 from 位起按高位在前读出 n 位 */
    private static int byteAt(byte[] b, int from, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            int bit = from + i;
            int by = bit / 8;
            // Bits are read most significant first, and bits past the end of the array read as 0.
            // For {0xA0}, reading 5 bits from bit 0 gives 10100 = 20.
            int pos = 7 - (bit % 8);
            int x = (by < b.length ? b[by] : 0) & 0xff;
            v = (v << 1) | ((x >> pos) & 1);
        }
        return v;
    }

    public static String machineCode(Context c) {
        String aid = "";
        try { aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) {}
        StringBuilder sb = new StringBuilder();
        // The hash input is ANDROID_ID|BRAND|MODEL|SERIAL, with a missing ANDROID_ID or SERIAL
        // becoming empty.
        sb.append(aid == null ? "" : aid).append("|").append(Build.BRAND).append("|")
          .append(Build.MODEL).append("|").append(Build.SERIAL != null ? Build.SERIAL : "");
        String h = sha(sb.toString());
        // The first 10 hex digits are the digest's first 5 bytes; they are encoded as 8 characters
        // and shown as XXXX-XXXX.
        byte[] raw = new byte[]{
            (byte)Integer.parseInt(h.substring(0,2),16), (byte)Integer.parseInt(h.substring(2,4),16),
            (byte)Integer.parseInt(h.substring(4,6),16), (byte)Integer.parseInt(h.substring(6,8),16),
            (byte)Integer.parseInt(h.substring(8,10),16)
        };
        String code = b32(raw);
        return code.substring(0, 4) + "-" + code.substring(4, 8);
    }

    static String sha(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
            for (int i = 0; i < d.length; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) { return "0000000000000000000000000000000000000000000000000000000000000000"; }
    }

    private void load() {
        SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
        key = sp.getString("key", "");
        expireAt = sp.getLong("expireAt", 0);
        lastSeen = sp.getLong("lastSeen", 0);
        trial = sp.getBoolean("trial", false);
        // 兜底：若 SP 被清但文件还在，从文件读
        try {
            File f = new File(ctx.getFilesDir(), "lic.dat");
            // The file is read only when SharedPreferences holds no expiry. It uses the save
            // format key|expireAt|lastSeen|flag, where the flag is 1 for a trial, and content with
            // fewer than 4 fields is ignored.
            if (f.exists() && f.length() > 0 && expireAt == 0) {
                FileInputStream fin = new FileInputStream(f);
                byte[] b = new byte[(int) f.length()];
                fin.read(b); fin.close();
                String[] p = new String(b, "UTF-8").split("\\|");
                if (p.length >= 4) {
                    key = p[0]; expireAt = Long.parseLong(p[1]);
                    lastSeen = Long.parseLong(p[2]); trial = p[3].equals("1");
                }
            }
        } catch (Exception e) {}
    }

    private void save() {
        // apply writes the preferences asynchronously, while the file is fully rewritten
        // synchronously with the same four values.
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
           .putString("key", key).putLong("expireAt", expireAt)
           .putLong("lastSeen", lastSeen).putBoolean("trial", trial).apply();
        try {
            File f = new File(ctx.getFilesDir(), "lic.dat");
            FileOutputStream fo = new FileOutputStream(f);
            String v = key + "|" + expireAt + "|" + lastSeen + "|" + (trial ? "1" : "0");
            fo.write(v.getBytes("UTF-8")); fo.flush(); fo.close();
        } catch (Exception e) {}
    }
}
