/*
 * Formats amounts to two decimals and reads them aloud in Chinese as yuan, jiao and fen. readFour
 * reads one group from 0 to 9999, readInt joins groups with 万, and cn first rounds a double to
 * whole cents. channelName maps method codes to display names, and any unknown code, null
 * included, gets the WeChat name.
 */
package com.caldanex.receiptscreen;

import java.util.Locale;

/** 金额格式化与中文读法工具 */
public class Money {
    public static String fmt(double v) { return String.format(Locale.CHINA, "%.2f", v); }

    private static final String DIGITS = "零一二三四五六七八九";
    private static final String[] UNITS = {"千", "百", "十", ""};

    private static String readFour(int n) {
        String s = String.format(Locale.US, "%04d", n);
        StringBuilder sb = new StringBuilder();
        boolean zero = false, started = false;
        for (int i = 0; i < 4; i++) {
            int d = s.charAt(i) - '0';
            // Leading and trailing zeros are dropped, and a run of inside zeros becomes a single 零
            // before the next nonzero digit; 1005 reads 一千零五.
            if (d == 0) { if (started) zero = true; continue; }
            if (zero) { sb.append("零"); zero = false; }
            sb.append(DIGITS.charAt(d)).append(UNITS[i]);
            started = true;
        }
        return sb.toString();
    }

    public static String readInt(long n) {
        if (n == 0) return "零";
        long hi = n / 10000, lo = n % 10000;
        StringBuilder sb = new StringBuilder();
        if (hi > 0) {
            sb.append(hi >= 10000 ? readInt(hi) : readFour((int) hi)).append("万");
            // A lower group under 1000 needs a bridging 零: 10005 reads 一万零五.
            if (lo > 0 && lo < 1000) sb.append("零");
        }
        if (lo > 0) sb.append(readFour((int) lo));
        return sb.toString();
    }

    /** 金额 → 中文读法，如 5.20 → 五元二角 */
    public static String cn(double v) {
        // Rounding to cents first absorbs floating error, so 5.20*100 becomes exactly 520, giving
        // 5 yuan, 2 jiao and 0 fen.
        long cents = Math.round(v * 100);
        long yuan = cents / 100;
        int jiao = (int) ((cents / 10) % 10);
        int fen = (int) (cents % 10);
        StringBuilder sb = new StringBuilder();
        sb.append(readInt(yuan)).append("元");
        if (jiao > 0) sb.append(DIGITS.charAt(jiao)).append("角");
        else if (fen > 0) sb.append("零");
        if (fen > 0) sb.append(DIGITS.charAt(fen)).append("分");
        return sb.toString();
    }

    public static String channelName(String m) {
        if ("alipay".equals(m)) return "支付宝";
        if ("unionpay".equals(m)) return "云闪付";
        if ("demo".equals(m)) return "演示";
        return "微信";
    }
}
