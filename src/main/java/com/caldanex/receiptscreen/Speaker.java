/*
 * Speaks payment announcements through one shared instance. It prefers the voice library when
 * WordTts.available reports it, and otherwise uses the platform TextToSpeech engine. create builds
 * the engine; onInit later sets ready and the Chinese locale, and on failure it retries through
 * create up to twice. announce applies the quiet-hours and minimum-amount gates and then picks a
 * sound source. Every path writes state, which the UI shows. engines lists the installed TTS
 * services, and a chosen package goes to setEngine, which stores it and rebuilds the engine.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/** Speaker — plays the broadcast out loud, through the built-in voice
 *  library or the phone's own text-to-speech engine. */
public class Speaker implements TextToSpeech.OnInitListener {

    private static final String TAG = "SKDP";
    private static Speaker inst;

    public static synchronized Speaker get(Context c) {
        // Keeps the application context, so the shared instance does not hold on to an Activity.
        if (inst == null) inst = new Speaker(c.getApplicationContext());
        return inst;
    }

    private TextToSpeech tts;
    /**
     * Set by the onInit callback and read by the announce methods and the delayed speak retry,
     * hence volatile.
     */
    private volatile boolean ready = false;
    private final Context ctx;
    private String enginePkg = "";          // "" = system default
    /**
     * Counts automatic retries after failed init; retry and setEngine reset it so a fresh attempt
     * gets two more.
     */
    private int attempts = 0;
    /** Plain-language state the UI shows — what IS / ISN'T working. */
    public String state = "语音引擎初始化中…";

    private Speaker(Context c) {
        ctx = c;
        // The saved engine choice is applied when the instance is first created.
        enginePkg = Store.get(c).ttsEngine;
        create();
    }

    private void create() {
        // The old engine is stopped and shut down before it is replaced, and ready stays false
        // until the new onInit succeeds.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception e) {}
        tts = null;
        ready = false;
        try {
            if (enginePkg != null && enginePkg.length() > 0) {
                // The three-argument constructor binds to the given engine package; an empty value
                // uses the system default.
                tts = new TextToSpeech(ctx, this, enginePkg);
            } else {
                tts = new TextToSpeech(ctx, this);
            }
            state = "语音引擎初始化中…";
        } catch (Exception e) {
            state = "语音引擎创建失败：" + e.getClass().getSimpleName();
        }
    }

    /** Re-try engine init. */
    public void retry() {
        attempts = 0;
        create();
    }

    /** Switch to a specific engine package (remembered). "" = system default. */
    public void setEngine(String pkg) {
        enginePkg = pkg == null ? "" : pkg;
        Store s = Store.get(ctx);
        s.ttsEngine = enginePkg;
        s.save();
        attempts = 0;
        create();
    }

    /** The engine currently in use ("" = system default). */
    public String enginePkg() { return enginePkg; }

    public boolean isReady() { return ready; }

    @Override
    public void onInit(int status) {
        // Besides a non-success status, a null tts (construction threw) also goes down the failure
        // path.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                int r = tts.setLanguage(Locale.CHINA);
                // A missing or unsupported Chinese voice leaves ready false, so announce will not
                // use system speech.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ready = false;
                    state = "引擎已启动但没有中文语音包，已自动改用内置音库";
                } else {
                    ready = true;
                    state = "语音就绪";
                }
                tts.setSpeechRate(1.0f);
                tts.setPitch(1.0f);
            } catch (Exception e) {
                ready = false;
                state = "引擎设置失败：" + e.getClass().getSimpleName();
            }
        } else {
            ready = false;
            String eng = enginePkg.length() == 0 ? "系统默认引擎" : enginePkg;
            state = "语音引擎不可用（" + eng + "，状态码 " + status + "）";
            Log.w(TAG, "TTS 初始化失败 status=" + status + " engine=" + eng);
            // Auto-retry twice, then give up and leave the reason in state.
            if (attempts < 2) {
                attempts++;
                state += "，正在重试 " + attempts + "/2";
                new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(new Runnable() { public void run() { create(); } }, 1800);
            }
        }
    }

    private String fmt(double a) {
        // Whole numbers lose the decimal part: 5.0 gives "5", while 5.5 stays "5.5".
        return a == Math.floor(a) ? String.valueOf((long) a) : String.valueOf(a);
    }

    /** The sentence for system speech: optional prefix + method + amount + suffix. */
    public static String buildText(Store s, Store.Rec rec) {
        StringBuilder t = new StringBuilder();
        // The prefix is followed by a space; the final trim removes the trailing space when there
        // is no suffix.
        if (s.prefix != null && s.prefix.length() > 0) t.append(s.prefix).append(" ");
        // Only "alipay" and "unionpay" are matched; any other method, including null, gets the
        // WeChat phrase.
        t.append("alipay".equals(rec.method) ? "支付宝到账" : "unionpay".equals(rec.method) ? "云闪付收款" : "微信支付收款");
        t.append(Money.cn(rec.amount));
        t.append(" ");
        if (s.suffix != null && s.suffix.length() > 0) t.append(s.suffix);
        return t.toString().trim();
    }

    /** Announces one payment with the voice library or system speech,
     *  and records in state what was used or why nothing was played. */
    public void announce(Store s, Store.Rec rec) {
        // Demo records bypass the quiet-hours and minimum-amount gates.
        if (rec != null && !"demo".equals(rec.src)) {
            if (s.quietNow()) {
                state = "免打扰时段（" + s.quietStart + "~" + s.quietEnd + "），只上屏没出声";
                return;
            }
            // The 0.0001 tolerance absorbs float error: with a minimum of 10, 9.99999 plays
            // (10.00009 is not below 10) but 9.9 is skipped. A minimum of 0 turns the gate off.
            if (s.minAmount > 0.0 && rec.amount + 0.0001 < s.minAmount) {
                state = "金额低于 " + fmt(s.minAmount) + " 元，没播报";
                return;
            }
        }
        // A repeat of 0 or less still plays once.
        int n = Math.max(1, s.repeat);
        boolean hasLibrary = WordTts.available(ctx);
        // No voice library: use system speech when it is enabled and ready.
        if (!hasLibrary && !s.builtinVoice && ready && tts != null) {
            speak(buildText(s, rec), n);
            return;
        }
        boolean used = false;
        // The library wins whenever it is present, whatever builtinVoice says.
        if (hasLibrary) {
            List<String> k = WordTts.keysFor(rec);
            WordTts.speak(ctx, k, n, s.voiceRole);
            used = true;
            state = "音库播报：" + WordTts.roleName(s.voiceRole);
            if (!s.builtinVoice && ready && tts != null) {
                state += "（系统语音未启用）";
            }
        } else if (ready && tts != null) {
            speak(buildText(s, rec), n);
            used = true;
            state = "系统语音播报（音库缺失）";
        }
        // Only happens when the library is missing and the engine is not ready.
        if (!used) {
            state = "没有可用音源：系统无语音引擎，内置音库也没加载";
        }
    }

    /** Speak ONE fixed phrase in the saved voice. No repeats, no gates. */
    public void announcePhrase(Store s, String label, String key) {
        // Here builtinVoice set to true rules out system speech, so without the library the phrase
        // is only recorded in state.
        if (WordTts.available(ctx)) {
            WordTts.speak(ctx, java.util.Collections.singletonList(key),
                    1, s.voiceRole);
            state = "音库播报：" + label;
        } else if (!s.builtinVoice && ready && tts != null) {
            speak(label, 1);
        } else {
            state = "没有可用音源：" + label;
        }
    }

    /**
     * "还有 N 笔 X 块 没付款" — count and total of unpaid orders.
     * Plays ONCE.
     */
    public void announceUnpaid(Store s, int count, double total) {
        if (count <= 0) return;
        String line = "还有 " + Money.readInt(count) + " 笔，"
                + Money.cn(total) + " 没付款";
        if (WordTts.available(ctx)) {
            List<String> k = new java.util.ArrayList<String>();
            k.add("still");
            String d = Money.readInt(count);
            // Each character of the spoken count is mapped through keyOfChar; characters with no
            // key are dropped.
            for (int i = 0; i < d.length(); i++) {
                String w = WordTts.keyOfChar(d.charAt(i));
                if (w != null) k.add(w);
            }
            k.add("bi");
            k.addAll(WordTts.amountKeys(total));
            k.add("unpaid");
            WordTts.speak(ctx, k, 1, s.voiceRole);
            state = "音库播报：" + line;
        } else if (!s.builtinVoice && ready && tts != null) {
            speak(line, 1);
            state = "播报未结账提醒：" + line;
        } else {
            state = "没有可用音源：" + line;
        }
    }

    /** Plays a sample announcement of 8.8 in the saved voice. */
    public void audition(Store s) {
        if (!WordTts.available(ctx)) {
            state = "内置音库缺失，无法试听";
            return;
        }
        List<String> k = new java.util.ArrayList<String>();
        // The method and action keys come first, then the amount keys for 8.8, in the order they
        // are played.
        k.add("wx"); k.add("sk");
        k.addAll(WordTts.amountKeys(8.8));
        WordTts.speak(ctx, k, 1, s.voiceRole);
        state = "正在试听：" + WordTts.roleName(s.voiceRole);
    }

    public void speak(final String text, final int times) {
        if (tts == null) { state = "语音引擎未创建"; return; }
        final int n = Math.max(1, times);
        // If still not ready after 1200 ms, the text is dropped; the delayed call does not
        // schedule another wait.
        if (!ready) {
            // Engine may still be warming up: wait once and try again.
            new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(new Runnable() { public void run() {
                    if (ready) speak(text, n);
                }}, 1200);
            return;
        }
        for (int i = 0; i < n; i++) {
            try {
                // QUEUE_ADD puts each repeat behind any current speech; the time and index keep
                // each utterance id distinct.
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, "skdp" + System.currentTimeMillis() + "_" + i);
            } catch (Exception e) {
                // The first failure cancels the remaining repeats and records why.
                state = "播报失败：" + e.getClass().getSimpleName();
                break;
            }
        }
    }

    public void stop() {
        try { if (tts != null) tts.stop(); } catch (Exception e) { /* ignore */ }
    }

    /** Installed TTS engines — {friendly name, package}. */
    public static List<String[]> engines(Context c) {
        List<String[]> out = new java.util.ArrayList<String[]>();
        try {
            // Finds every service that answers the TTS service action; entries without serviceInfo
            // are skipped, and a label that fails to load falls back to the package name.
            android.content.Intent i = new android.content.Intent(
                    "android.intent.action.TTS_SERVICE");
            List<ResolveInfo> rs = c.getPackageManager()
                    .queryIntentServices(i, 0);
            if (rs != null) {
                for (ResolveInfo r : rs) {
                    if (r == null || r.serviceInfo == null) continue;
                    String pkg = r.serviceInfo.packageName;
                    String nm;
                    try { nm = r.loadLabel(c.getPackageManager()).toString(); }
                    catch (Exception e) { nm = pkg; }
                    out.add(new String[]{nm, pkg == null ? "" : pkg});
                }
            }
        } catch (Exception e) { /* ignore */ }
        // An error from the query gives an empty list, which enginesLabel reports as no engine
        // installed.
        return out;
    }

    /** One line per installed engine. */
    public static String enginesLabel(Context c) {
        List<String[]> e = engines(c);
        if (e.isEmpty()) return "本机没有装任何语音引擎";
        StringBuilder sb = new StringBuilder();
        for (String[] p : e) {
            // Each engine becomes a line like "· name  (package)", and the trim drops the final
            // newline.
            sb.append("· ").append(p[0]).append("  (").append(p[1]).append(")\n");
        }
        return sb.toString().trim();
    }
}
