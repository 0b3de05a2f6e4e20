/*
 * Decides whether notification text reports incoming money and extracts the amount. analyze runs
 * fixed steps: empty text, deny words, required income words, amount extraction on text cut before
 * noise words, then a range check. Each rejection returns a Hit with a null record and a reason
 * that the listener logs. parse and looksLikeIncome reuse the same word lists for simpler answers.
 */
package com.caldanex.receiptscreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {

    /**
     * rec is null when rejected; why carries the reason, "ok" on success.
     */
    public static class Hit {
        public Store.Rec rec;
        public String why;
        public String method;

        Hit(Store.Rec r, String method, String why) {
            this.rec = r; this.method = method; this.why = why;
        }
    }

    /**
     * Four package names map to three method codes; any other package yields null.
     */
    public static String methodOf(String pkg) {
        if ("com.tencent.mm".equals(pkg)) return "wechat";
        if ("com.eg.android.AlipayGphone".equals(pkg)) return "alipay";
        if ("com.unionpay".equals(pkg) || "com.unionpay.tsmclient".equals(pkg)) return "unionpay";
        return null;
    }

    private static final String[] NEED = {
            "到账", "收款", "入账", "收到", "收钱", "已收", "收款成功",
    };

    private static final String[] DENY = {
            "支出", "付款成功", "转账给", "提现", "退款",
            "发红包", "已支付", "扣款", "还款", "缴费", "付款", "支付成功",
            "余额", "账单", "转入", "转出", "优惠券", "红包已领取",
    };

    public static Hit analyze(String pkg, String title, String text, long now) {
        String method = methodOf(pkg);
        String all = ((title == null ? "" : title) + " " + (text == null ? "" : text)).trim();
        if (all.isEmpty()) {
            return new Hit(null, method, "通知没有正文（可能被设为静默/隐藏详情）");
        }

        for (String d : DENY) {
            // A deny word rejects only when "收款" is absent, so "收款成功 余额" still passes.
            if (all.contains(d) && !all.contains("收款")) {
                return new Hit(null, method, "像是支出类通知，被「" + d + "」过滤");
            }
        }

        boolean hit = false;
        for (String n : NEED) {
            if (all.contains(n)) { hit = true; break; }
        }
        if (!hit) return new Hit(null, method, "正文里没有到账/收款这类词");

        // The amount is taken only from text before the first noise word.
        double amount = pickAmount(cutNoise(all));
        if (amount <= 0) return new Hit(null, method, "认出是收款，但金额没抠出来");
        if (amount < 0.01 || amount > 999999) {
            return new Hit(null, method, "金额不合理：" + Money.fmt(amount));
        }
        return new Hit(new Store.Rec(method, amount, now, "", "notify"), method, "ok");
    }

    public static Store.Rec parse(String pkg, String title, String text, long now) {
        return analyze(pkg, title, text, now).rec;
    }

    public static boolean looksLikeIncome(String title, String text) {
        String all = (title == null ? "" : title) + " " + (text == null ? "" : text);
        for (String n : NEED) if (all.contains(n)) return true;
        return false;
    }

    // Drops the text from the first noise word on, so balances and the like are not taken as the amount.
    private static String cutNoise(String s) {
        // Only positions above 0 cut, so a noise word at the very start never empties the text;
        // "收到5.00元 余额100.00元" becomes "收到5.00元 ".
        int idx = s.length();
        String[] cuts = {"余额", "账单", "零钱", "优惠", "红包", "提现", "理财", "积分"};
        for (String c : cuts) {
            int i = s.indexOf(c);
            if (i > 0 && i < idx) idx = i;
        }
        return s.substring(0, idx);
    }


    /**
     * Each amount pattern accepts comma-grouped thousands or plain digits, with at most two
     * decimals.
     */
    private static final Pattern AMT_SIGN = Pattern.compile("(?:¥|￥|RMB)\\s*(\\d{1,3}(?:,\\d{3})+(?:\\.\\d{1,2})?|\\d+(?:\\.\\d{1,2})?)");
    private static final Pattern AMT_YUAN = Pattern.compile("(\\d{1,3}(?:,\\d{3})*(?:\\.\\d{1,2})?|\\d+(?:\\.\\d{1,2})?)\\s*元");
    private static final Pattern AMT_LABEL = Pattern.compile("(?:金额|收款金额|到账金额|合计)[：:\\s]*(?:¥|￥)?\\s*(\\d{1,3}(?:,\\d{3})+(?:\\.\\d{1,2})?|\\d+(?:\\.\\d{1,2})?)");
    /**
     * The lookarounds reject numbers touching digits, colons, dots, dashes or slashes, so pieces
     * of times, dates or longer numbers are not taken.
     */
    private static final Pattern AMT_DECIMAL = Pattern.compile("(?<![\\d:：.\\-/])(\\d{1,6}\\.\\d{1,2})(?![\\d])");

    /**
     * Priority is labeled amount, then currency sign, then "元" suffix, then bare decimal; in "合计
     * ¥3.00 共5.00元" the label gives 3.00.
     */
    private static double pickAmount(String s) {
        double v = first(AMT_LABEL, s, 1);
        if (v > 0) return v;
        v = first(AMT_SIGN, s, 1);
        if (v > 0) return v;
        v = first(AMT_YUAN, s, 1);
        if (v > 0) return v;
        v = first(AMT_DECIMAL, s, 1);
        if (v > 0) return v;
        return -1;
    }

    /**
     * Scans matches in order and returns the first positive value, or -1 if none.
     */
    private static double first(Pattern p, String s, int g) {
        Matcher m = p.matcher(s);
        while (m.find()) {
            String g1 = m.group(g);
            if (g1 == null) continue;
            String clean = g1.replace(",", "");
            // Digit strings longer than 9 are skipped, e.g. "1,234,567,890" (10 digits).
            if (clean.replace(".", "").length() > 9) continue;
            try {
                double v = Double.parseDouble(clean);
                if (v > 0) return v;
            } catch (Exception ignored) {}
        }
        return -1;
    }
}
