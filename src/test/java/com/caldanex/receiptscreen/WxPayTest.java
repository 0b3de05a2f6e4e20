package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WxPayTest {
    private static Process api;

    @AfterClass
    public static void stopApi() { if (api != null) api.destroy(); }

    @Test
    public void nativeOrderGetsCodeUrlStaysUnpaidAndCloses() throws Exception {
        Fresh.reset();
        int port = Fresh.freePort();
        api = Fresh.stub(new File("target/pay-api.log"), "stubs/PayApi.java", String.valueOf(port));
        System.setProperty("wxpay.base", "http://127.0.0.1:" + port);
        Store s = Store.get(RuntimeEnvironment.getApplication());
        // Even with nothing set, precheck asks for the serial only after the merchant number, key
        // and certificate are given, so the order of its checks is part of what is asserted.
        assertEquals("没填商户号", WxPay.from(RuntimeEnvironment.getApplication()).precheck());
        s.wxMchId = "1900000001";
        s.wxKeyPem = pem("apiclient_key.pem");
        s.wxCertPem = pem("apiclient_cert.pem");
        assertEquals("没填证书序列号", WxPay.from(RuntimeEnvironment.getApplication()).precheck());
        s.wxSerial = "10A509EFFA90602F1B431E03269DA9E7460EDB6C";
        WxPay w = WxPay.from(RuntimeEnvironment.getApplication());
        assertNull(w.precheck());

        // Amounts are in fen, so 1250 is 12.50 yuan, and the query must give back the same 1250.
        WxPay.Res r = w.createNative("T1250", 1250, "");
        assertTrue(r.err, r.ok);
        assertTrue(r.codeUrl, r.codeUrl.startsWith("weixin://wxpay/bizpayurl"));
        r = w.query("T1250");
        assertEquals("NOTPAY", r.tradeState);
        assertEquals("顾客还没扫码", r.stateCn());
        assertEquals(1250, r.totalFen);
        r = w.close("T1250");
        // The close answer is a 204 with no body, and it must still count as ok.
        assertEquals(204, r.http);
        assertTrue(r.ok);
        assertEquals("CLOSED", w.query("T1250").tradeState);
        r = w.query("NOPE");
        assertEquals(404, r.http);
        assertEquals("微信提示：order does not exist（ORDER_NOT_EXIST）", r.err);
    }

    private static String pem(String name) {
        InputStream in = WxPayTest.class.getResourceAsStream("/wxpay/" + name);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
