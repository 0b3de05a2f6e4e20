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

    @Test
    public void duplicatesAreDroppedAndUnknownPackagesLoggedOnlyWithIncomeWords() {
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        Fresh.post(l, "com.unionpay", "云闪付", "收款到账5.00元");
        Fresh.post(l, "com.unionpay", "云闪付", "收款到账5.00元");
        Fresh.post(l, "com.unionpay.tsmclient", "云闪付", "收款到账5.00元");
        Store st = Store.get(app);
        assertEquals(2, st.recs.size());
        int logged = st.debug.size();
        Fresh.post(l, "com.example.shop", "订单", "你的快递到了");
        assertEquals(logged, st.debug.size());
        Fresh.post(l, "com.example.shop", "店铺", "收到 5 元");
        assertTrue(st.debug.get(0), st.debug.get(0).contains("未知包 | com.example.shop"));
        assertEquals(2, st.recs.size());
    }

    @Test
    public void parserFindsTheAmountOrSaysWhyNot() {
        assertEquals(1234.5, Parser.parse("com.tencent.mm", "收款", "收款金额：￥1,234.50，余额 88.00元", 0).amount, 1e-9);
        assertEquals(1234.56, Parser.parse("com.tencent.mm", "微信支付", "微信支付收款￥1234.56", 0).amount, 1e-9);
        assertEquals(2345.0, Parser.parse("com.eg.android.AlipayGphone", "支付宝", "收款金额2345.00元", 0).amount, 1e-9);
        assertEquals(0.3, Parser.parse("com.tencent.mm", "二维码收款", "到账 0.30 元", 0).amount, 1e-9);
        assertEquals("认出是收款，但金额没抠出来", why("微信收款到账，零钱余额 500.00元"));
        assertEquals("认出是收款，但金额没抠出来", why("收款到账 12:30.5"));
        assertEquals("正文里没有到账/收款这类词", why("你的快递 12.00 元"));
        assertEquals("像是支出类通知，被「退款」过滤", why("退款 12.00 元已到账"));
        assertEquals("金额不合理：1000000.00", why("收款1000000元"));
        assertEquals("通知没有正文（可能被设为静默/隐藏详情）", Parser.analyze("com.tencent.mm", null, " ", 0).why);
    }

    private static String why(String text) {
        return Parser.analyze("com.tencent.mm", "", text, 0).why;
    }
}
