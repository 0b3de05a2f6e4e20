/*
 * Keeps a receipt screen's payment records, pending announced amounts and all settings in one
 * process-wide object, serialized as a single JSON string under the key "data" in private
 * SharedPreferences. Store.get builds the instance once from the application context, and load
 * fills the public fields from the stored JSON. Callers then change fields and call save, or use
 * the synchronized mutators, most of which save the whole document after changing the lists.
 * Payment records are kept newest first and capped, and the today figures compare year and
 * day-of-year in local time. Pending entries are added when an amount is announced and are removed
 * when a payment push with a matching amount arrives inside a time window.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SKDP 收款小票屏 · 本地数据仓库（JSON 持久化于 SharedPreferences）
 */
public class Store {

    /**
     * Cap on stored payment records; add trims the tail beyond it, so at most 300 are kept.
     */
    private static final int MAX_REC = 300;

    /**
     * One received payment. toJson writes the short keys m, a, t, p and s, and from reads them
     * back with defaults, so a record missing a key loads as method "wechat", amount 0, time 0 and
     * empty payer and source.
     */
    public static class Rec {
        public String method;     // 收款方式(默认 wechat)
        public double amount;
        public long time;         // 毫秒时间戳
        public String payer;      // 付款人
        public String src;        // 来源

        public Rec(String m, double a, long t, String p, String s) {
            method = m; amount = a; time = t; payer = p; src = s;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("m", method); o.put("a", amount); o.put("t", time);
                // A null payer or source is written as an empty string; a JSON error is swallowed
                // and leaves a partly filled object.
                o.put("p", payer == null ? "" : payer); o.put("s", src == null ? "" : src);
            } catch (Exception ignored) {}
            return o;
        }

        public static Rec from(JSONObject o) {
            return new Rec(o.optString("m", "wechat"), o.optDouble("a", 0),
                    o.optLong("t", 0), o.optString("p", ""), o.optString("s", ""));
        }
    }

    /** 排队抓单：已报金额、尚未匹配到收款推送的挂起单 */
    public static class Pend {
        public long id;       // 唯一 id
        public double amount; // 报的金额
        public long at;       // 出现时刻(毫秒)
        public int warns;     // 已提醒次数
        public long lastWarnAt; // 上次提醒时刻(毫秒)

        public Pend(long i, double a, long t) { id = i; amount = a; at = t; }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try { o.put("i", id); o.put("a", amount); o.put("t", at); o.put("w", warns); o.put("lt", lastWarnAt); }
            catch (Exception ignored) {}
            return o;
        }

        /**
         * The constructor takes only id, amount and time, so warns and lastWarnAt are restored
         * separately, each defaulting to 0.
         */
        public static Pend from(JSONObject o) {
            Pend p = new Pend(o.optLong("i", 0), o.optDouble("a", 0), o.optLong("t", 0));
            p.warns = o.optInt("w", 0);
            p.lastWarnAt = o.optLong("lt", 0);
            return p;
        }
    }

    /** 挂起待匹配窗口(毫秒)：10 分钟 */
    public static final long PEND_MATCH_MS = 10 * 60 * 1000;
    /**
     * Newest first: add and addPend insert at index 0, and trimming removes from the end.
     */
    public final List<Rec> recs = new ArrayList<>();
    public final List<Pend> pends = new ArrayList<>();
    /**
     * Newest first and capped at 60 lines by addDebug.
     */
    public final List<String> debug = new ArrayList<>();

    // 设置
    public String shopName = "我的店";
    public String prefix = "";
    public String suffix = "谢谢惠顾";
    /**
     * Clamped to 1..5 when loaded.
     */
    public int repeat = 1;
    public boolean speak = true;
    public String pushUrl = "";
    public String pushToken = "";
    public String pushLast = "";
    public long pushLastAt = 0;      // 上次推送时间
    public boolean landscape = false; // 横屏显示
    public int style = 0;             // 小票样式
    public String ttsEngine = "";     // "" 取系统默认；否则指定 TTS 引擎包名
    public boolean builtinVoice = true; // 使用内置语音
    public String voiceRole = "hh_warm"; // 内置语音音色
    public String supportInfo = "";   // 自定义客服联系方式
    public String companyName = "";   // 公司名称
    public boolean onboardDone = false; // 已完成首装引导
    public int theme = 0;             // 大屏主题
    public boolean keepOn = true;    // 屏幕常亮(保持不息屏)
    public boolean vibrate = false; // 收款震动（默认关）
    public int amtScale = 0;          // 收款金额大小 0~2
    public double minAmount = 0;      // 免播阈值(元)
    public boolean quietOn = false;   // 夜间免打扰
    public String quietStart = "22:00"; // 免打扰开始 HH:mm（本地时间）
    public String quietEnd = "08:00";   // 免打扰结束 HH:mm（跨天：开始>结束 表示跨午夜）
    // 微信支付自动查单
    public boolean wxPayOn = false;         // 开启自动查单
    public String wxMchId = "";             // 商户号
    public String wxSerial = "";            // 证书序列号
    public String wxKeyPem = "";            // 商户私钥 PEM
    public String wxCertPem = "";           // 商户证书 PEM

    /**
     * Every save replaces the whole stored document under the single key "data".
     */
    private final SharedPreferences sp;
    /**
     * Single shared instance, created lazily under the class lock in get.
     */
    private static Store inst;

    public static synchronized Store get(Context ctx) {
        // The application context is used so the long-lived singleton does not hold on to an
        // activity.
        if (inst == null) inst = new Store(ctx.getApplicationContext());
        return inst;
    }

    private Store(Context ctx) {
        sp = ctx.getSharedPreferences("skdp_android", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        try {
            // A missing key parses as an empty object, leaving every field at its declared
            // default. Any exception stops loading silently, so fields read before it keep loaded
            // values and later ones keep their defaults.
            JSONObject root = new JSONObject(sp.getString("data", "{}"));
            JSONObject st = root.optJSONObject("settings");
            if (st != null) {
                shopName = st.optString("shopName", shopName);
                prefix = st.optString("prefix", prefix);
                suffix = st.optString("suffix", suffix);
                // Example: a stored 9 becomes 5 and a stored 0 becomes 1.
                repeat = Math.max(1, Math.min(5, st.optInt("repeat", 1)));
                speak = st.optBoolean("speak", true);
                pushUrl = st.optString("pushUrl", "");
                pushToken = st.optString("pushToken", "");
                pushLast = st.optString("pushLast", "");
                pushLastAt = st.optLong("pushLastAt", 0);
                // 横屏：老数据无 orientVer 标记一律复位 false；带标记后才信赖该字段。
                landscape = st.optBoolean("landscape", false);
                // save always writes orientVer, so after one save the stored landscape value is
                // honoured on the next load.
                if (!st.has("orientVer")) landscape = false;
                style = st.optInt("style", 0);
                ttsEngine = st.optString("ttsEngine", "");
                builtinVoice = st.optBoolean("builtinVoice", true);
                voiceRole = st.optString("voiceRole", "hh_warm");
                supportInfo = st.optString("supportInfo", "");
                companyName = st.optString("companyName", "");
                onboardDone = st.optBoolean("onboardDone", false);
                theme = st.optInt("theme", 0);
                vibrate = st.optBoolean("vibrate", false);
                // Example: -1 becomes 0 and 7 becomes 2.
                amtScale = Math.max(0, Math.min(2, st.optInt("amtScale", 0)));
                keepOn = st.optBoolean("keepOn", true);
                minAmount = st.optDouble("minAmount", 0);
                quietOn = st.optBoolean("quietOn", false);
                quietStart = st.optString("quietStart", "22:00");
                quietEnd = st.optString("quietEnd", "08:00");
                // 无 voiceVer116 标记的老数据：改回内置语音 + 默认音色
                if (!st.has("voiceVer116")) { builtinVoice = true; voiceRole = "hh_warm"; }
                wxPayOn = st.optBoolean("wxPayOn", false);
                wxMchId = st.optString("wxMchId", "");
                wxSerial = st.optString("wxSerial", "");
                wxKeyPem = st.optString("wxKeyPem", "");
                wxCertPem = st.optString("wxCertPem", "");
            }
            JSONArray dbg = root.optJSONArray("debug");
            if (dbg != null) for (int i = 0; i < dbg.length(); i++) debug.add(dbg.optString(i));
            JSONArray ra = root.optJSONArray("recs");
            // getJSONObject throws on an entry that is not an object, which ends loading with the
            // records read so far.
            if (ra != null) for (int i = 0; i < ra.length(); i++) recs.add(Rec.from(ra.getJSONObject(i)));
            // 排队报(pends)不跨重启恢复：存量一律清空。
            JSONArray pa = root.optJSONArray("pends");
            if (pa != null) pends.clear();
        } catch (Exception ignored) {}
    }

    /**
     * Builds a fresh root holding settings, debug, recs and pends, then writes it with apply,
     * which updates the in-memory preferences at once and writes to disk in the background. Any
     * exception skips the write entirely.
     */
    public synchronized void save() {
        try {
            JSONObject root = new JSONObject();
            JSONObject st = new JSONObject();
            st.put("shopName", shopName);
            st.put("prefix", prefix);
            st.put("suffix", suffix);
            st.put("repeat", repeat);
            st.put("speak", speak);
            st.put("pushUrl", pushUrl);
            st.put("pushToken", pushToken);
            st.put("pushLast", pushLast);
            st.put("pushLastAt", pushLastAt);
            st.put("landscape", landscape);
            st.put("orientVer", true); // 横屏字段可信标记（见 load()）
            st.put("style", style);
            st.put("ttsEngine", ttsEngine);
            st.put("builtinVoice", builtinVoice);
            st.put("voiceRole", voiceRole);
            st.put("supportInfo", supportInfo);
            st.put("companyName", companyName);
            st.put("onboardDone", onboardDone);
            st.put("theme", theme);
            st.put("vibrate", vibrate);
            st.put("amtScale", amtScale);
            st.put("keepOn", keepOn);
            st.put("minAmount", minAmount);
            st.put("quietOn", quietOn);
            st.put("quietStart", quietStart);
            st.put("quietEnd", quietEnd);
            st.put("voiceVer116", true); // 语音设置标记(见 load())
            st.put("wxPayOn", wxPayOn);
            st.put("wxMchId", wxMchId);
            st.put("wxSerial", wxSerial);
            st.put("wxKeyPem", wxKeyPem);
            st.put("wxCertPem", wxCertPem);
            root.put("settings", st);
            JSONArray d = new JSONArray();
            for (String x : debug) d.put(x);
            root.put("debug", d);
            JSONArray r = new JSONArray();
            for (Rec rc : recs) r.put(rc.toJson());
            root.put("recs", r);
            JSONArray pa = new JSONArray();
            for (Pend pp : pends) pa.put(pp.toJson());
            root.put("pends", pa);
            sp.edit().putString("data", root.toString()).apply();
        } catch (Exception ignored) {}
    }

    public synchronized void addDebug(String line) {
        // The newest line goes first; trimming from the end keeps the 60 most recent, and each
        // call rewrites the whole stored document.
        debug.add(0, line);
        while (debug.size() > 60) debug.remove(debug.size() - 1);
        save();
    }

    /**
     * 夜间免打扰：当前本地时间是否处于 [quietStart,quietEnd) 时段（跨午夜自动处理）。
     * 开关未开/时间非法 → false（正常播报）。
     */
    public boolean quietNow() {
        if (!quietOn) return false;
        int s = hhmm(quietStart), e = hhmm(quietEnd);
        // Equal start and end means no quiet window, not a full day.
        if (s < 0 || e < 0 || s == e) return false;
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Example: start 22:00 (1320) and end 08:00 (480) wrap midnight, so 23:30 (1410) and 07:00
        // (420) are quiet while 08:00 is not; for 13:00 to 14:00 only minutes 780 through 839 are
        // quiet.
        return s < e ? (now >= s && now < e) : (now >= s || now < e);
    }
    /**
     * Turns "H:mm" into minutes since midnight, e.g. "7:05" gives 425 and "7:05:30" also gives
     * 425. Out-of-range parts, a missing colon, non-numbers or null all give -1.
     */
    public static int hhmm(String t) {
        try {
            String[] p = t.trim().split(":");
            int h = Integer.parseInt(p[0].trim()), m = Integer.parseInt(p[1].trim());
            return (h < 0 || h > 23 || m < 0 || m > 59) ? -1 : h * 60 + m;
        } catch (Exception x) { return -1; }
    }

    public synchronized void add(Rec r) {
        // Inserts at the head, so once 300 records are held the next add evicts the earliest-added
        // one.
        recs.add(0, r);
        while (recs.size() > MAX_REC) recs.remove(recs.size() - 1);
        save();
    }

    /** 清除今日流水（仅当天，保留历史） */
    public synchronized void clearToday() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        int year = now.get(Calendar.YEAR);
        // Walks backwards so a removal does not shift indexes still to be visited. Both year and
        // day-of-year must match, so the same date last year is kept.
        for (int i = recs.size() - 1; i >= 0; i--) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(recs.get(i).time);
            if (c.get(Calendar.YEAR) == year
                    && c.get(Calendar.DAY_OF_YEAR) == today) recs.remove(i);
        }
        save();
    }

    /** 清除全部流水（含历史——慎用） */
    public synchronized void clearAll() {
        recs.clear();
        save();
    }

    /**
     * Sums amounts of records whose local calendar date equals today's; the same day-of-year in
     * another year is excluded.
     */
    public synchronized double todayTotal() {
        double t = 0;
        Calendar now = Calendar.getInstance();
        for (Rec r : recs) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(r.time);
            if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                t += r.amount;
            }
        }
        return t;
    }

    /**
     * Same date test as todayTotal, counting records instead of summing amounts.
     */
    public synchronized int todayCount() {
        int n = 0;
        Calendar now = Calendar.getInstance();
        for (Rec r : recs) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(r.time);
            if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) n++;
        }
        return n;
    }

    // ---- 排队抓单 ----

    /** 新增一条待匹配排队报(按报的金额) */
    public synchronized Pend addPend(double amount) {
        long now = System.currentTimeMillis();
        // The creation time serves as the id, so two entries added in the same millisecond share
        // an id.
        Pend p = new Pend(now, amount, now);
        pends.add(0, p);
        while (pends.size() > 20) pends.remove(pends.size() - 1);
        save();
        return p;
    }

    /**
     * 匹配一笔真推送：金额 ±0.005，且报单时刻在推送后 15 秒内至推送前 10 分钟内；同额取最近一笔。
     * 命中则从排队表移除并返回；否则 null。
     */
    public synchronized Pend matchPend(double amount, long pushAt) {
        Pend best = null;
        for (Pend p : pends) {
            // A half-cent tolerance absorbs floating-point error, e.g. 12.3 matches 12.304 but not
            // 12.31.
            if (Math.abs(p.amount - amount) > 0.005) continue;
            // Positive late means the amount was announced before the push. Example: an announce
            // 10 s after the push gives -10000 and still matches, while one 20 s after gives
            // -20000 and is skipped.
            long late = pushAt - p.at;
            if (late < -15_000) continue;    // 报单晚于推送超过 15 秒
            // Exactly 10 minutes (600000) still matches.
            if (late > PEND_MATCH_MS) continue; // 太久远不算（10 分钟）
            if (best == null || p.at > best.at) best = p; // 同额取最近一笔
        }
        // Only a hit changes the list, so only a hit saves.
        if (best != null) { pends.remove(best); save(); }
        return best;
    }

    /** 从排队表移除 */
    public synchronized boolean removePend(Pend p) {
        // Pend does not override equals, so only this same object is removed.
        boolean r = pends.remove(p);
        if (r) save();
        return r;
    }

    /** 清空挂起列表 */
    public synchronized void clearPends() {
        pends.clear();
        save();
    }

    public synchronized double pendTotal() {
        // Sums every pending amount, overdue or not; an empty list gives 0.
        double t = 0; for (Pend p : pends) t += p.amount; return t;
    }

    /** 逾期未匹配排队单条数 */
    public synchronized int pendOverdueCount(long overdueMs) {
        long now = System.currentTimeMillis(); int n = 0;
        // An entry counts as overdue once its age reaches overdueMs exactly; pendOverdueTotal
        // applies the same test to sum amounts.
        for (Pend p : pends) if (now - p.at >= overdueMs) n++;
        return n;
    }
    public synchronized double pendOverdueTotal(long overdueMs) {
        long now = System.currentTimeMillis(); double t = 0;
        for (Pend p : pends) if (now - p.at >= overdueMs) t += p.amount;
        return t;
    }

}
