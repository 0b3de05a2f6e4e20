package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerTest.HearingTrack.class)
public class SpeakerTest {
    private static final String[] PAYMENT = {"wx", "sk", "d1", "shi", "d2", "yuan", "d5", "jiao"};
    private final Context app = RuntimeEnvironment.getApplication();
    private Store st;

    /** Robolectric's AudioTrack takes bytes only: this one also hears the shorts WordTts writes. */
    @Implements(AudioTrack.class)
    public static class HearingTrack extends ShadowAudioTrack {
        static final short[] HEARD = new short[2_000_000];
        static volatile int count;

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            System.arraycopy(data, off, HEARD, count, size);
            count += size;
            return size;
        }
    }

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        WordTts.stop();
        HearingTrack.count = 0;
        st = Store.get(app);
        st.voiceRole = "hh_std";
    }

    @Test
    public void paymentIsAnnouncedFromTheVoiceLibrary() throws Exception {
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        Fresh.post(l, "com.tencent.mm", "微信支付", "微信支付收款12.50元");
        assertEquals("音库播报：慧慧 · 标准清晰", Speaker.get(app).state);
        hear(PAYMENT, 1);
    }

    @Test
    public void repeatTwoPlaysOnePassTwice() throws Exception {
        st.repeat = 2;
        Speaker.get(app).announce(st, new Store.Rec("wechat", 12.5, System.currentTimeMillis(), "", "notify"));
        hear(PAYMENT, 2);
    }

    @Test
    public void quietHoursAndMinimumKeepPaymentsSilentButNotDemos() {
        Speaker sp = Speaker.get(app);
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        st.quietOn = true;
        st.quietStart = StoreTest.hm(now + 60);
        st.quietEnd = StoreTest.hm(now + 30);
        Store.Rec rec = new Store.Rec("wechat", 12.5, System.currentTimeMillis(), "", "notify");
        sp.announce(st, rec);
        assertTrue(sp.state, sp.state.startsWith("免打扰时段"));
        st.quietOn = false;
        st.minAmount = 20;
        sp.announce(st, rec);
        assertEquals("金额低于 20 元，没播报", sp.state);
        sp.announce(st, new Store.Rec("demo", 1, System.currentTimeMillis(), "", "demo"));
        assertTrue(sp.state, sp.state.startsWith("音库播报"));
    }

    @Test
    public void withoutChineseSystemVoiceTheLibraryStillPlays() throws Exception {
        Speaker sp = Speaker.get(app);
        engineReports(TextToSpeech.SUCCESS);
        assertEquals("引擎已启动但没有中文语音包，已自动改用内置音库", sp.state);
        sp.audition(st);
        assertEquals("正在试听：慧慧 · 标准清晰", sp.state);
        WordTts.stop();
        HearingTrack.count = 0;
        sp.announceUnpaid(st, 2, 30);
        assertEquals("音库播报：还有 二 笔，三十元 没付款", sp.state);
        hear(new String[]{"still", "d2", "bi", "d3", "shi", "yuan", "unpaid"}, 1);
    }

    @Test
    public void voiceToolsSwitchEngineAndNameRoles() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        Speaker sp = Speaker.get(app);
        sp.setEngine("com.example.tts");
        assertEquals("com.example.tts", Store.get(app).ttsEngine);
        engineReports(TextToSpeech.ERROR);
        assertEquals("语音引擎不可用（com.example.tts，状态码 -1），正在重试 1/2", sp.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        engineReports(TextToSpeech.SUCCESS);
        assertEquals("语音就绪", sp.state);
        sp.retry();
        assertFalse(sp.isReady());
        assertEquals("本机没有装任何语音引擎", Speaker.enginesLabel(app));
        assertEquals("慧慧 · 快报利落", WordTts.roleName("hh_fast"));
        assertEquals(WordTts.ROLE_NAMES[0], WordTts.roleName(null));
        assertEquals(3, WordTts.roleIndex("hh_deep"));
    }

    @Test
    public void amountsAreReadAsSpokenChinese() {
        assertEquals("三元零五分", Money.cn(3.05));
        assertEquals("一千零五元二角", Money.cn(1005.2));
        assertEquals("一万零五元", Money.cn(10005));
        assertEquals("一千二百万零三十元", Money.cn(12000030));
        assertEquals("零元", Money.cn(0.001));
        assertEquals("12.30", Money.fmt(12.3));
    }

    /** The system's TTS engine answers the newest TextToSpeech. */
    static void engineReports(int status) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
    }

    /** The clips of keys, each followed by the word gap, then the tail, `times` times, as the track heard them. */
    private static void hear(String[] keys, int times) throws Exception {
        short[] pass = new short[0];
        for (String k : keys) {
            short[] clip = clip(k);
            short[] next = new short[pass.length + clip.length + 2646];
            System.arraycopy(pass, 0, next, 0, pass.length);
            System.arraycopy(clip, 0, next, pass.length, clip.length);
            pass = next;
        }
        int want = (pass.length + 7938) * times;
        for (int i = 0; HearingTrack.count < want && i < 200; i++) Thread.sleep(25);
        assertEquals("", WordTts.lastError);
        assertEquals(want, HearingTrack.count);
        for (int t = 0; t < times; t++) {
            for (int i = 0; i < pass.length; i++) {
                int got = HearingTrack.HEARD[t * (pass.length + 7938) + i];
                assertTrue("sample " + i + " of pass " + t, Math.abs(got - pass[i]) <= 1);
            }
        }
    }

    /** A clip's 16-bit samples as espeak-ng wrote them (22050 Hz mono). */
    private static short[] clip(String key) throws Exception {
        byte[] w = Files.readAllBytes(new File("src/main/assets/words/" + key + ".wav").toPath());
        int pos = 12;
        while (!new String(w, pos, 4, "US-ASCII").equals("data")) {
            pos += 8 + ((w[pos + 4] & 0xff) | (w[pos + 5] & 0xff) << 8 | (w[pos + 6] & 0xff) << 16);
        }
        int n = Math.min((w[pos + 4] & 0xff) | (w[pos + 5] & 0xff) << 8 | (w[pos + 6] & 0xff) << 16, w.length - pos - 8) / 2;
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) ((w[pos + 8 + 2 * i] & 0xff) | w[pos + 9 + 2 * i] << 8);
        return s;
    }
}
