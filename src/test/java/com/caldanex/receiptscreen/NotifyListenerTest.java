package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyListenerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception { Fresh.reset(); }

    @Test
    public void wechatIncomeEndsOnOpenScreenAndSpendingDoesNot() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        Fresh.post(l, "com.tencent.mm", "微信支付", "微信支付收款12.50元");
        Fresh.post(l, "com.eg.android.AlipayGphone", "支付宝", "你已成功付款30.00元");
        Store st = Store.get(app);
        assertEquals(1, st.recs.size());
        assertEquals(12.5, st.recs.get(0).amount, 1e-9);
        assertEquals("wechat", st.recs.get(0).method);
        assertTrue(st.debug.get(0), st.debug.get(0).contains("被「付款」过滤"));
        String t = Fresh.texts(screen);
        assertTrue(t, t.contains("今日收款 ¥12.50") && t.contains("今日 1 笔"));
    }
}
