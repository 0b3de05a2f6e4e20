package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private static final File LOG = new File("target/desk-screen.log");
    private static Process desk;
    private static int port;
    private Store st;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        st = Store.get(RuntimeEnvironment.getApplication());
        if (desk == null) {
            port = Fresh.freePort();
            desk = Fresh.stub(LOG, "stubs/DeskScreen.java", String.valueOf(port), "s3cret");
        }
        st.pushUrl = "127.0.0.1:" + port;
        st.pushToken = "s3cret";
    }

    @AfterClass
    public static void stopDesk() { if (desk != null) desk.destroy(); }

    @Test
    public void paymentArrivesAtTheDesktopScreen() throws Exception {
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        Fresh.post(l, "com.eg.android.AlipayGphone", "支付宝", "支付宝成功收款66.60元");
        for (int i = 0; st.pushLast.isEmpty() && i < 100; i++) Thread.sleep(50);
        assertEquals("已同步到电脑大屏", st.pushLast);
        assertTrue(Fresh.read(LOG), Fresh.read(LOG).contains("report: alipay 66.6 android-"));
    }

    @Test
    public void failuresLeaveTheirMessageAndStillCallDone() throws Exception {
        st.pushToken = "wrong";
        assertTrue(push().contains("电脑端 401"));
        st.pushUrl = "http://127.0.0.1:" + Fresh.freePort() + "/";
        assertTrue(push().startsWith("连不上"));
        st.pushUrl = " ";
        assertEquals("没填电脑大屏地址", push());
    }

    private String push() throws Exception {
        final boolean[] done = {false};
        Reporter.push(st, new Store.Rec("wechat", 3, System.currentTimeMillis(), "", "notify"), () -> done[0] = true);
        for (int i = 0; !done[0] && i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("done was called", done[0]);
        return st.pushLast;
    }
}
