package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception { Fresh.reset(); }

    @Test
    public void firstRunIsThreeDayTrialAndSpeechPlays() {
        License lic = License.init(app);
        assertEquals("试用 3 天", lic.label());
        assertTrue(lic.ok() && lic.isTrial());
        assertTrue(lic.machineCode().matches("[0-9A-Z]{4}-[0-9A-Z]{4}"));
        assertEquals("音库播报：慧慧 · 温柔亲和（推荐）", paymentSpoken());
    }

    @Test
    public void badKeysAreRefusedAndChangeNothing() {
        License lic = License.init(app);
        long until = lic.expireMillis();
        assertEquals("卡密不对，检查有没有漏字符", lic.activate("WC-1234"));
        assertEquals("卡密不对，检查有没有漏字符", lic.activate("WC01A-ABCDEFGH-ABCDEFGH"));
        assertEquals(0, License.parseDays(null));
        assertEquals(until, lic.expireMillis());
        assertEquals("试用 3 天", lic.label());
        assertTrue(lic.isTrial());
    }

    @Test
    public void expiredLicenceRecordsButDoesNotSpeak() {
        long now = System.currentTimeMillis();
        stored(now - License.DAY, now - 1000);
        License lic = License.init(app);
        assertEquals("已到期", lic.label());
        assertEquals(0, lic.daysLeft());
        assertEquals("语音引擎初始化中…", paymentSpoken());
        assertEquals(1, Store.get(app).recs.size());
    }

    @Test
    public void clockTurnedBackIsFlaggedAndGainsNothing() {
        long now = System.currentTimeMillis();
        stored(now + 3 * 3600_000L, now + 7 * 3600_000L);
        License lic = License.init(app);
        assertTrue(lic.timeTampered());
        assertFalse(lic.ok());
        assertEquals("已到期", lic.label());
    }

    private void stored(long expireAt, long lastSeen) {
        app.getSharedPreferences(License.SP, Context.MODE_PRIVATE).edit()
                .putLong("expireAt", expireAt).putLong("lastSeen", lastSeen).putBoolean("trial", false).commit();
    }

    private String paymentSpoken() {
        Speaker sp = Speaker.get(app);
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        Fresh.post(l, "com.tencent.mm", "微信支付", "微信支付收款8.00元");
        return sp.state;
    }
}
