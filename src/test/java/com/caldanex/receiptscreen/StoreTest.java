package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Store st;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        st = Store.get(app);
    }

    @Test
    public void everySettingAndRecordIsBackAfterRestart() throws Exception {
        for (Field f : Store.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Class<?> t = f.getType();
            f.set(st, t == String.class ? "v-" + f.getName() : t == int.class ? 2 : t == long.class ? 123L
                    : t == double.class ? 1.5 : !f.getBoolean(st));
        }
        st.add(new Store.Rec("alipay", 9.9, 1000L, "老王", "notify"));
        st.addDebug("line");
        st.addPend(5);
        Store before = st;
        Fresh.reset();
        st = Store.get(app);
        for (Field f : Store.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            assertEquals(f.getName(), f.get(before), f.get(st));
        }
        assertEquals(before.recs.get(0).toJson().toString(), st.recs.get(0).toJson().toString());
        assertEquals("line", st.debug.get(0));
        assertTrue("pends are not kept across a restart", st.pends.isEmpty());
    }

    @Test
    public void clearTodayKeepsYesterdayAndTotalsFollow() {
        long now = System.currentTimeMillis();
        st.add(new Store.Rec("wechat", 7, now - License.DAY, "", "notify"));
        st.add(new Store.Rec("wechat", 2.5, now, "", "notify"));
        st.add(new Store.Rec("alipay", 1.25, now, "", "notify"));
        assertEquals(3.75, st.todayTotal(), 1e-9);
        assertEquals(2, st.todayCount());
        st.clearToday();
        assertEquals(1, st.recs.size());
        assertEquals(7, st.recs.get(0).amount, 1e-9);
        assertEquals(0, st.todayCount());
        st.clearAll();
        assertTrue(st.recs.isEmpty());
    }

    @Test
    public void quietHoursWrapMidnightAndBadTimesAreRefused() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        st.quietOn = true;
        st.quietStart = hm(now + 60);
        st.quietEnd = hm(now + 30);
        assertTrue(st.quietNow());
        st.quietStart = hm(now + 30);
        st.quietEnd = hm(now + 60);
        assertFalse(st.quietNow());
        st.quietEnd = st.quietStart;
        assertFalse(st.quietNow());
        assertEquals(425, Store.hhmm(" 7:05"));
        for (String bad : new String[]{"24:00", "7:60", "7", "ab:cd", null}) assertEquals(-1, Store.hhmm(bad));
    }

    @Test
    public void debugLogKeepsTheSixtyNewest() {
        for (int i = 1; i <= 65; i++) st.addDebug("d" + i);
        assertEquals(60, st.debug.size());
        assertEquals("d65", st.debug.get(0));
        assertEquals("d6", st.debug.get(59));
    }

    @Test
    public void pendingOrdersMatchTheNewestWithinTheWindow() {
        long now = System.currentTimeMillis();
        Store.Pend old = pend(10, now - Store.PEND_MATCH_MS - 1000);
        Store.Pend earlier = pend(10, now - 120_000);
        Store.Pend tooLate = pend(10, now + 20_000);
        Store.Pend late = pend(10, now + 10_000);
        Store.Pend other = pend(5, now);
        assertSame(late, st.matchPend(10.004, now));
        assertSame(earlier, st.matchPend(10, now));
        assertNull(st.matchPend(10, now));
        assertEquals(3, st.pends.size());
        assertTrue(st.pends.contains(old) && st.pends.contains(tooLate) && st.pends.contains(other));
        assertEquals(25, st.pendTotal(), 1e-9);
        assertEquals(1, st.pendOverdueCount(5 * 60_000));
        assertEquals(10, st.pendOverdueTotal(5 * 60_000), 1e-9);
        assertTrue(st.removePend(other));
        assertFalse(st.removePend(other));
        st.clearPends();
        assertEquals(0, st.pendTotal(), 1e-9);
    }

    private Store.Pend pend(double amount, long at) {
        Store.Pend p = st.addPend(amount);
        p.at = at;
        return p;
    }

    static String hm(int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(java.util.Locale.US, "%02d:%02d", m / 60, m % 60);
    }
}
