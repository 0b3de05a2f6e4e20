/*
 * Builds spoken payment announcements by joining short per-word WAV clips from the app assets and
 * streaming them through an AudioTrack. A record or amount is first turned into an ordered list of
 * clip keys; speak then cancels any current playback, has build load each clip (decoded once and
 * kept in an LRU cache per key and role factor) and join them with silent gaps, and hands the
 * buffer to a new worker thread running play. The shared gen counter and stopFlag let a later
 * speak or stop cancel an older worker, and track exposes the playing AudioTrack so stop can
 * release it from another thread. Roles only change the speed/pitch factor applied while decoding.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 词拼收款播报引擎。
 *
 * 收款播报 = "<支付通道词> <金额>"：音库里一个字/词对应 assets/words/ 下一段独立 WAV，
 * 播报时按词序把片段拼成一串（片间留 GAP_MS 间隙，每遍末尾留 TAIL_MS 静音），
 * 再用 AudioTrack 流式播出。不同角色只是对同一音库按系数变速变调。
 */
public class WordTts {

    /** 角色显示名表（与 ROLE_IDS 一一对应）。 */
    public static final String[] ROLE_NAMES = {
            "慧慧 · 温柔亲和（推荐）",
            "慧慧 · 标准清晰",
            "慧慧 · 甜美轻快",
            "慧慧 · 沉稳大气",
            "慧慧 · 快报利落",
    };
    /**
     * Parallel to ROLE_NAMES and ROLE_FACTOR: index i in all three arrays is the same role, so a
     * new role needs an entry at the same position in each.
     */
    public static final String[] ROLE_IDS =
            {"hh_warm", "hh_std", "hh_sweet", "hh_deep", "hh_fast"};
    /** 各角色的变速/变调系数：>1 读得快、音调高，<1 反之。 */
    private static final float[] ROLE_FACTOR = {0.95f, 1.0f, 1.07f, 0.88f, 1.13f};

    /**
     * Output rate in Hz: every clip is resampled to it, and the gap and tail lengths and the
     * AudioTrack format are all derived from it.
     */
    private static final int OUT_RATE = 22050;
    private static final int GAP_MS = 120;     // 词间间隙（毫秒）
    private static final int TAIL_MS = 360;    // 每遍末尾追加的静音（毫秒）
    /**
     * Maximum number of samples per AudioTrack.write call; keeping writes small lets the loop in
     * play recheck gen and stopFlag between them.
     */
    private static final int CHUNK = 2048;

    /**
     * Cleared at the start of each speak and set on failure by speak or by the worker thread,
     * hence volatile.
     */
    public static volatile String lastError = "";
    private static volatile AudioTrack track;
    private static volatile boolean stopFlag = false;
    /**
     * Generation counter: speak and stop both increment it, and a worker keeps writing only while
     * its captured myGen still equals it, so any later call makes the older worker stop.
     */
    private static volatile int gen = 0;
    /**
     * Only read or written inside the synchronized speak and stop.
     */
    private static Thread worker;

    // 片段缓存：key → 解码结果；按访问次序的 LRU，最多留 40 段。
    private static final LinkedHashMap<String, short[]> CACHE =
            new LinkedHashMap<String, short[]>(16, 0.75f, true) {
                // With access order enabled, each get refreshes an entry, so after a put that
                // takes the size past 40 the least recently used clip is dropped.
                @Override protected boolean removeEldestEntry(Map.Entry<String, short[]> e) {
                    return size() > 40;
                }
            };

    /** 角色显示名（查不到回落第一个角色）。 */
    public static String roleName(String role) {
        // A null or unknown id matches nothing and falls back to the first name.
        for (int i = 0; i < ROLE_IDS.length; i++)
            if (ROLE_IDS[i].equals(role)) return ROLE_NAMES[i];
        return ROLE_NAMES[0];
    }

    /** 角色 id → 下标（查不到为 0）。 */
    public static int roleIndex(String role) {
        for (int i = 0; i < ROLE_IDS.length; i++)
            if (ROLE_IDS[i].equals(role)) return i;
        return 0;
    }

    /** 角色 id → 变速/变调系数。 */
    private static float factorOf(String role) {
        // Unknown ids resolve to index 0, so they play with factor 0.95.
        return ROLE_FACTOR[roleIndex(role)];
    }

    /** 词库是否内置齐了（assets/words/ 下有一个样本即视为在）。 */
    public static boolean available(Context ctx) {
        try {
            // Only this one clip is probed; a key whose clip is missing later is just skipped in
            // build.
            InputStream is = ctx.getAssets().open("words/wx.wav");
            if (is != null) is.close();
            return true;
        } catch (Exception e) { return false; }
    }

    /** 按一笔记录生成播报键清单（词顺序）。 */
    public static List<String> keysFor(Store.Rec r) {
        List<String> keys = new ArrayList<>();
        // Any method other than the two named ones, including null, falls into the last branch and
        // gets wx, sk.
        if ("alipay".equals(r.method)) { keys.add("ali"); keys.add("ok"); }
        else if ("unionpay".equals(r.method)) { keys.add("uni"); keys.add("sk"); }
        else { keys.add("wx"); keys.add("sk"); }
        keys.addAll(amountKeys(r.amount));
        return keys;
    }

    /** 金额 → 中文读法 → 逐字拆成键（认不出的字跳过）。 */
    public static List<String> amountKeys(double amount) {
        List<String> keys = new ArrayList<>();
        String cn = Money.cn(amount);
        for (int i = 0; i < cn.length(); i++) {
            // Each character maps independently, so a string such as 十二元 becomes shi, d2, yuan.
            String k = keyOf(cn.charAt(i));
            if (k != null) keys.add(k);
        }
        return keys;
    }

    /**
     * Returns null for any character not listed, which amountKeys drops, so that character is not
     * spoken.
     */
    private static String keyOf(char c) {
        switch (c) {
            case '零': return "d0"; case '一': return "d1"; case '二': return "d2";
            case '三': return "d3"; case '四': return "d4"; case '五': return "d5";
            case '六': return "d6"; case '七': return "d7"; case '八': return "d8";
            case '九': return "d9"; case '十': return "shi"; case '百': return "bai";
            case '千': return "qian"; case '万': return "wan";
            case '元': return "yuan"; case '角': return "jiao"; case '分': return "fen";
            default: return null;
        }
    }

    /** 单字 → 键（解析不出返 null）。 */
    public static String keyOfChar(char c) { return keyOf(c); }

    /** 以默认角色 hh_warm 播报。 */
    public static synchronized void speak(Context ctx, List<String> keys, int times) {
        speak(ctx, keys, times, "hh_warm");
    }

    /**
     * 播报一串键：先停掉上一遍，再把 keys 拼成 PCM 后台播放。
     * times=播几遍（至少 1），role=角色 id。
     */
    public static synchronized void speak(Context ctx, List<String> keys, int times, String role) {
        // Stopping first bumps gen and releases the old track; stopFlag must then be reset, or the
        // new worker would exit before writing anything.
        stop();
        stopFlag = false;
        lastError = "";
        // Captured after stop's increment, so every older worker now holds a different value.
        final int myGen = ++gen;
        Context app = ctx.getApplicationContext();
        final short[] data;
        try {
            // Decoding runs on the caller's thread while holding the class lock, before any worker
            // starts; times of zero or less is clamped to one pass.
            data = build(app, keys, Math.max(1, times), factorOf(role));
        } catch (Exception e) {
            lastError = "拼装音库失败：" + e.getClass().getSimpleName();
            return;
        }
        // An empty result means no key produced a usable clip.
        if (data == null || data.length == 0) {
            lastError = "音库里没有这几段音频";
            return;
        }
        worker = new Thread(new Runnable() {
            @Override public void run() { play(data, myGen); }
        }, "skdp-word-tts");
        worker.start();
    }

    /** keys × times 拼成单一 PCM 流（词间 GAP_MS 间隙 + 每遍末尾 TAIL_MS 静音）。 */
    private static short[] build(Context ctx, List<String> keys, int times, float factor) {
        List<short[]> segs = new ArrayList<>();
        for (String k : keys) {
            // Null or empty keys and clips that fail to load are skipped, so the announcement
            // simply leaves those words out.
            if (k == null || k.length() == 0) continue;
            short[] seg = loadClip(ctx, k, factor);
            if (seg != null && seg.length != 0) segs.add(seg);
        }
        if (segs.isEmpty()) return new short[0];
        // At 22050 Hz this gives gap = 2646 samples and tail = 7938 samples.
        int gap = OUT_RATE * GAP_MS / 1000, tail = OUT_RATE * TAIL_MS / 1000;
        int total = 0;
        for (short[] s : segs) total += s.length + gap;
        // Every clip, including the last, is followed by a gap, then one tail per pass; clips of
        // 1000 and 2000 samples played twice give (1000+2646+2000+2646+7938)×2 = 32460 samples.
        total = (total + tail) * times;
        // A new array is all zeros, so gap and tail regions are silence without being written.
        short[] out = new short[total];
        int pos = 0;
        for (int t = 0; t < times; t++) {
            for (short[] s : segs) {
                System.arraycopy(s, 0, out, pos, s.length);
                pos += s.length + gap;
            }
            pos += tail;
        }
        return out;
    }

    /** 取片段（先查缓存，无则读 assets/words/<key>.wav 解码并入缓存）。 */
    private static short[] loadClip(Context ctx, String key, float factor) {
        // The key combines the word and the factor as text, e.g. wx|0.95.
        String ck = key + "|" + factor;   // 系数进 key：同一词不同系数分开缓存
        // The lock covers only cache access; decoding happens outside it, so two threads may
        // decode the same clip and the later put replaces the earlier.
        synchronized (CACHE) {
            short[] hit = CACHE.get(ck);
            if (hit != null) return hit;
        }

        short[] pcm = null;
        try {
            InputStream is = ctx.getAssets().open("words/" + key + ".wav");
            byte[] wav = readAll(is);
            is.close();
            pcm = decode(wav, factor);
        } catch (Exception ignore) {
            pcm = null;
        }

        if (pcm != null && pcm.length > 0) {
            synchronized (CACHE) { CACHE.put(ck, pcm); }
        }
        return pcm;
    }

    /**
     * 纯 Java 解析 WAV（遍历 RIFF 块找 fmt / data）→ 混成单声道 → 重采样到 OUT_RATE
     * → 按 pitchFactor 变速变调（线性插值）→ 16-bit PCM。解析不了返 null。
     */
    private static short[] decode(byte[] wav, float pitchFactor) {
        if (wav == null || wav.length < 44) return null;

        // Skips the RIFF id, the file size and the WAVE tag; the tag itself is not checked.
        int pos = 12;   // 跳过 RIFF 头
        int audioFormat = 1, channels = 1, bitsPerSample = 16;
        int sampleRate = OUT_RATE;
        int dataOff = -1, dataSize = 0;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            // Chunk sizes are little-endian 32-bit; values of 2^31 or more read as negative and
            // end the walk.
            int chunkSize = (wav[pos + 4] & 0xff)
                    | ((wav[pos + 5] & 0xff) << 8)
                    | ((wav[pos + 6] & 0xff) << 16)
                    | ((wav[pos + 7] & 0xff) << 24);
            if (chunkSize < 0) break;
            // Reads format, channel count, rate and bit depth at their fixed offsets inside a fmt
            // body of at least 16 bytes; without a fmt chunk the 16-bit mono OUT_RATE defaults
            // apply.
            if ("fmt ".equals(id) && pos + 8 + 16 <= wav.length) {
                audioFormat  = (wav[pos + 8]  & 0xff) | ((wav[pos + 9]  & 0xff) << 8);
                channels     = (wav[pos + 10] & 0xff) | ((wav[pos + 11] & 0xff) << 8);
                sampleRate   =          (wav[pos + 12] & 0xff)
                              | ((wav[pos + 13] & 0xff) << 8)
                              | ((wav[pos + 14] & 0xff) << 16)
                              | ((wav[pos + 15] & 0xff) << 24);
                bitsPerSample = (wav[pos + 22] & 0xff) | ((wav[pos + 23] & 0xff) << 8);
            } else if ("data".equals(id)) {
                dataOff  = pos + 8;
                // Clamped to the bytes actually present, so a truncated file still decodes what it
                // has.
                dataSize = Math.min(chunkSize, wav.length - dataOff);
            }
            // Odd-sized chunks are followed by one padding byte, which is skipped.
            pos += 8 + chunkSize + (chunkSize & 1);   // 块大小对齐到偶字节
        }
        if (dataOff < 0 || dataSize <= 0) return null;
        if (channels <= 0) channels = 1;
        if (bitsPerSample <= 0) bitsPerSample = 16;
        if (sampleRate <= 0) sampleRate = OUT_RATE;
        int bps = bitsPerSample / 8;
        if (bps < 1) return null;
        int frameBytes = bps * channels;
        if (frameBytes <= 0) return null;
        // A trailing partial frame is dropped; 1000 bytes of 16-bit stereo give 4-byte frames and
        // 250 frames.
        int frames = dataSize / frameBytes;
        if (frames <= 0) return null;

        // 各声道取平均，得到归一化的 float 单声道；format=3 且 32 位时按 IEEE 754 float 读
        float[] mono = new float[frames];
        boolean floatPcm = (audioFormat == 3) && (bitsPerSample == 32);
        for (int i = 0; i < frames; i++) {
            float acc = 0;
            for (int c = 0; c < channels; c++) {
                int o = dataOff + (i * channels + c) * bps;
                acc += readSample(wav, o, bitsPerSample, floatPcm);
            }
            // Channels are averaged into one normalized mono sample.
            mono[i] = acc / channels;
        }

        // 线性插值重采样到 OUT_RATE
        float[] resampled;
        if (sampleRate == OUT_RATE) {
            resampled = mono;
        } else {
            double ratio = (double) sampleRate / OUT_RATE;
            // For a 44100 Hz clip, ratio is 2.0 and 44100 frames give 22050 output samples, each
            // read at source position j×2.
            int useful = Math.max(1, (int) Math.round(frames * (double) OUT_RATE / sampleRate));
            resampled = new float[useful];
            for (int j = 0; j < resampled.length; j++) {
                double src = j * ratio;
                int idx = (int) src;
                // Past the second-to-last frame there is no right neighbour to interpolate with,
                // so the last frame is held.
                if (idx >= frames - 1) { resampled[j] = mono[frames - 1]; continue; }
                float frac = (float) (src - idx);
                resampled[j] = mono[idx] * (1 - frac) + mono[idx + 1] * frac;
            }
        }

        // 变速变调：按 pitchFactor 步长读采样。factor>1 读得快→短→升调；<1 反之。
        int outLen = resampled.length;
        // A factor of 0.3 or less leaves the length unchanged; for 1.13, 22050 samples shrink to
        // round(22050/1.13) = 19513.
        if (pitchFactor != 1.0f && pitchFactor > 0.3f) {
            outLen = Math.max(1, Math.round(resampled.length / pitchFactor));
        }
        float[] out = new float[outLen];
        for (int k = 0; k < outLen; k++) {
            // Reading positions are spaced pitchFactor apart, so 0.88 reads slower than the source
            // and the clip comes out longer and lower.
            double src = k * (double) pitchFactor;
            int idx = (int) src;
            if (idx >= resampled.length - 1) { out[k] = resampled[resampled.length - 1]; continue; }
            float frac = (float) (src - idx);
            out[k] = resampled[idx] * (1 - frac) + resampled[idx + 1] * frac;
        }

        // float → int16（四舍五入 + 饱和）
        short[] pcm = new short[out.length];
        for (int i = 0; i < out.length; i++) {
            // Float input can exceed ±1, so the scaled value is clamped to the 16-bit range.
            int v = Math.round(out[i] * 32767.0f);
            if (v > 32767) v = 32767;
            if (v < -32768) v = -32768;
            pcm[i] = (short) v;
        }
        return pcm;
    }

    /**
     * 取一个小端采样 → 浮点 [-1,1)。
     * floatPcm 且 32 位时按 IEEE 754 float32 读；8 位为无符号，其余按带符号整数。
     */
    private static float readSample(byte[] a, int off, int bps, boolean floatPcm) {
        if (floatPcm && bps == 32) {
            int bits = (a[off] & 0xff) | ((a[off + 1] & 0xff) << 8)
                     | ((a[off + 2] & 0xff) << 16) | ((a[off + 3] & 0xff) << 24);
            return Float.intBitsToFloat(bits);
        }
        switch (bps) {
            // 8-bit samples are unsigned and centred on 128.
            case 8:  return (((a[off] & 0xff) - 128)) / 128f;
            case 16: {
                int v = (a[off] & 0xff) | ((a[off + 1] & 0xff) << 8);
                // Manual sign extension: bytes FF FF give 65535, then −1, i.e. −1/32768.
                if (v >= 0x8000) v -= 0x10000;
                return v / 32768f;
            }
            case 24: {
                int v = (a[off] & 0xff) | ((a[off + 1] & 0xff) << 8) | ((a[off + 2] & 0xff) << 16);
                if (v >= 0x800000) v -= 0x1000000;
                return v / 8388608f;
            }
            case 32: {
                // Assembled as a long so the top byte does not turn the value negative before the
                // explicit sign adjustment.
                long v = (a[off] & 0xff) | ((a[off + 1] & 0xff) << 8)
                       | ((a[off + 2] & 0xff) << 16) | ((long) (a[off + 3] & 0xff) << 24);
                if (v >= 0x80000000L) v -= 0x100000000L;
                return (float) (v / 2147483648.0);
            }
            // Any other bit depth, such as 12 or 64, reads as silence.
            default: return 0;
        }
    }

    /** 字节流 → 字节数组（读完）。 */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    /**
     * Runs on the worker thread and creates its own AudioTrack for each call.
     */
    private static void play(short[] data, int myGen) {
        AudioTrack at = null;
        try {
            int minBuf = 0;
            try { minBuf = AudioTrack.getMinBufferSize(OUT_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); } catch (Exception ignore) {}
            // getMinBufferSize can return a negative error code; taking the max with 8192 bytes
            // covers that.
            int bufBytes = Math.max(minBuf, 8192);
            at = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(OUT_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufBytes)
                    .build();
            if (at.getState() != AudioTrack.STATE_INITIALIZED) {
                lastError = "音频设备初始化失败（state=" + at.getState() + "）";
                at.release();
                return;
            }
            // A speak or stop during track setup has already replaced this generation, so release
            // without playing.
            if (myGen != gen) { at.release(); return; }   // 已被新一遍取代
            at.setStereoVolume(1f, 1f);
            at.play();
            // Published only after play starts, so stop on another thread can pause and release
            // it.
            track = at;
            int written = 0;
            while (written < data.length && myGen == gen && !stopFlag) {
                // The short[] overload counts in samples; a return of 0 also ends the loop.
                int n = at.write(data, written, Math.min(CHUNK, data.length - written));
                if (n > 0) { written += n; continue; }
                if (n < 0) lastError = "写入音频失败 code=" + n;
                break;
            }
            // 等播放头追上已写入的采样（最多约 4 秒）
            int safety = 0;
            // The head position counts frames, which equal samples for mono, so it compares
            // directly with written; 200 waits of 20 ms cap this at about 4 seconds.
            while (myGen == gen && !stopFlag && safety < 200
                    && at.getPlaybackHeadPosition() < written) {
                try { Thread.sleep(20); } catch (Exception ignore) {}
                safety++;
            }
            if (myGen == gen && !stopFlag) {
                // A short extra wait before stopping lets the last buffered samples come out.
                try { Thread.sleep(60); } catch (Exception ignore) {}
            }
        } catch (Throwable t) {
            try { lastError = "播报异常：" + t.getClass().getSimpleName(); } catch (Throwable ignore) {}
        } finally {
            if (at != null) {
                try {
                    if (at.getState() == AudioTrack.STATE_INITIALIZED) at.stop();
                    at.release();
                } catch (Exception ignore) {}
            }
            // Cleared only if it still points at this track, so a newer worker's track is left
            // alone.
            if (track == at) track = null;
        }
    }

    /** 停止并废弃当前这一遍。 */
    public static synchronized void stop() {
        // Flag and counter change before the release attempt, so a running worker's loops end even
        // if releasing throws.
        stopFlag = true;
        gen++;
        try {
            AudioTrack a = track;
            if (a != null) { a.pause(); a.flush(); a.stop(); a.release(); }
        } catch (Exception ignore) {}
        track = null;
        Thread w = worker;
        worker = null;
        // Skips joining when called from the worker itself; the join waits at most 150 ms, so the
        // old thread may still be finishing afterwards.
        if (w != null && w != Thread.currentThread()) {
            try { w.join(150); } catch (Exception ignore) {}   // 稍等旧播放线程退出
        }
    }
}
