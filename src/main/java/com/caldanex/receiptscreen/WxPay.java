/*
 * Sends the store's merchant payment requests: create a QR-code order, query an order's state and
 * close an order, each returned as a Res. Credentials come from the Store once, in the
 * constructor, and are held as trimmed strings. Every request goes through call, which builds the
 * TLS context and private key on first use, signs a canonical string with that key, sends the
 * request with the signature in the Authorization header, then fills Res from the JSON reply.
 * precheck runs the same key and certificate loading up front, so bad PEM text shows up before any
 * payment is attempted.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WxPay {

    /**
     * A system property of that name replaces the host; every request path is appended to it.
     */
    public static final String BASE = System.getProperty("wxpay.base", "https://api.mch.weixin.qq.com");

    private final String mchid;
    private final String serial;
    private final String keyPem;
    private final String certPem;

    /**
     * Both stay null until ssl() succeeds once and are then reused; sign needs key, so ssl() has
     * to run before it.
     */
    private PrivateKey key;
    private SSLContext ssl;

    /**
     * A null field becomes "" and every value is trimmed, so the later length checks only need to
     * test for zero length.
     */
    public WxPay(Store s) {
        mchid = s.wxMchId == null ? "" : s.wxMchId.trim();
        serial = s.wxSerial == null ? "" : s.wxSerial.trim();
        keyPem = s.wxKeyPem == null ? "" : s.wxKeyPem.trim();
        certPem = s.wxCertPem == null ? "" : s.wxCertPem.trim();
    }

    public static WxPay from(Context ctx) {
        return new WxPay(Store.get(ctx));
    }

    /**
     * Needs only merchant id, key and certificate; the serial number is checked by precheck alone.
     */
    public boolean configured() {
        return mchid.length() > 0 && keyPem.length() > 0 && certPem.length() > 0;
    }

    public String mchid() {
        return mchid;
    }

    /**
     * Returns null when everything is usable, otherwise the first problem found, in this order:
     * merchant id, key, certificate, serial, then whether the PEM text actually loads.
     */
    public String precheck() {
        if (mchid.length() == 0) return "没填商户号";
        if (keyPem.length() == 0) return "没填商户 API 私钥（apiclient_key.pem）";
        if (certPem.length() == 0) return "没填商户 API 证书（apiclient_cert.pem）";
        if (serial.length() == 0) return "没填证书序列号";
        try {
            ssl();
        } catch (Throwable e) {
            return "证书/私钥读不出来：" + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : "（" + e.getMessage() + "）");
        }
        return null;
    }

    public static class Res {
        public boolean ok;
        public int http;
        public String body = "";
        public String codeUrl;
        public String tradeState;
        public String outTradeNo;
        /**
         * -1 means the reply carried no amount.total.
         */
        public int totalFen = -1;
        public String err;

        /**
         * Known trade states get a display label; an unknown state is returned unchanged, and a
         * missing one gives "".
         */
        public String stateCn() {
            if (tradeState == null) return "";
            if ("SUCCESS".equals(tradeState)) return "已支付";
            if ("USERPAYING".equals(tradeState)) return "顾客正在支付";
            if ("NOTPAY".equals(tradeState)) return "顾客还没扫码";
            if ("CLOSED".equals(tradeState)) return "订单已关闭";
            if ("REVOKED".equals(tradeState)) return "订单已撤销";
            if ("PAYERROR".equals(tradeState)) return "支付失败";
            if ("REFUND".equals(tradeState)) return "已退款";
            return tradeState;
        }
    }

    /**
     * The amount is in fen, the smallest currency unit, so 12.50 yuan is passed as 1250; on
     * success codeUrl holds the text to show as a QR code.
     */
    public Res createNative(String outTradeNo, int amountFen, String description) {
        JSONObject body = new JSONObject();
        try {
            body.put("mchid", mchid);
            body.put("out_trade_no", outTradeNo);
            body.put("description", description == null || description.length() == 0 ? "门店收款" : description);
            JSONObject amount = new JSONObject();
            amount.put("total", amountFen);
            amount.put("currency", "CNY");
            body.put("amount", amount);
        } catch (Exception e) {
            Res r = new Res();
            r.err = "组装下单参数失败：" + e.getMessage();
            return r;
        }
        // outTradeNo is set after the call, so it is present even when the request failed and
        // parse found none.
        Res r = call("POST", "/v3/pay/transactions/native", body.toString());
        r.outTradeNo = outTradeNo;
        return r;
    }

    public Res query(String outTradeNo) {
        // The merchant id goes in the query string, so it is also part of the signed path.
        String path = "/v3/pay/transactions/out-trade-no/" + outTradeNo + "?mchid=" + mchid;
        Res r = call("GET", path, null);
        r.outTradeNo = outTradeNo;
        return r;
    }

    public Res close(String outTradeNo) {
        JSONObject body = new JSONObject();
        try {
            body.put("mchid", mchid);
        } catch (Exception ignored) {
        }
        String path = "/v3/pay/transactions/out-trade-no/" + outTradeNo + "/close";
        Res r = call("POST", path, body.toString());
        r.outTradeNo = outTradeNo;
        return r;
    }

    /**
     * body null means no request body; the signed string then uses "" in its place.
     */
    private Res call(String method, String pathAndQuery, String body) {
        Res r = new Res();
        HttpURLConnection c = null;
        try {
            SSLContext sc = ssl();
            // The timestamp is in whole seconds, and the nonce is a UUID with its dashes removed,
            // 32 hex characters.
            String ts = String.valueOf(System.currentTimeMillis() / 1000L);
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String b = body == null ? "" : body;
            // Each of the five parts ends with a newline, so a GET with no body ends in an empty
            // line, e.g. "GET\n/v3/...?mchid=X\n<ts>\n<nonce>\n\n".
            String signStr = method + "\n" + pathAndQuery + "\n" + ts + "\n" + nonce + "\n" + b + "\n";
            String sig = sign(signStr);
            // The same nonce, timestamp and merchant id go in the header as in the signed string;
            // if any of them differs, the signature no longer matches.
            String auth = "WECHATPAY2-SHA256-RSA2048 mchid=\"" + mchid + "\","
                    + "nonce_str=\"" + nonce + "\","
                    + "signature=\"" + sig + "\","
                    + "timestamp=\"" + ts + "\","
                    + "serial_no=\"" + serial + "\"";

            URL url = new URL(BASE + pathAndQuery);
            c = (HttpURLConnection) url.openConnection();
            // The client certificate is presented only when the URL is HTTPS.
            if (c instanceof HttpsURLConnection) {
                ((HttpsURLConnection) c).setSSLSocketFactory(sc.getSocketFactory());
            }
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "SKDP/1.8");
            c.setRequestProperty("Authorization", auth);

            if (body != null) {
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(b.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            r.http = c.getResponseCode();
            try {
                // An error status is read from the error stream, so the reply's error JSON still
                // reaches parse.
                InputStream is = r.http >= 400 ? c.getErrorStream() : c.getInputStream();
                r.body = is == null ? "" : readAll(is);
            } catch (Exception e) {
                r.body = "";
            }
            c.disconnect();
            r.ok = r.http >= 200 && r.http < 300;
            parse(r);
            // parse sets err for a non-2xx reply only when the body is JSON; for any other body
            // this gives the HTTP code and up to 120 characters of the body.
            if (!r.ok && r.err == null) {
                r.err = "微信返回 HTTP " + r.http + suffix(r.body);
            }
        } catch (Throwable t) {
            // Any failure, including network errors, lands here with ok false, and http stays 0 if
            // no response was read. The connection is let go here too.
            if (c != null) c.disconnect();
            r.err = t.getClass().getSimpleName() + (t.getMessage() != null ? "：" + t.getMessage() : "");
        }
        return r;
    }

    /**
     * Fills only the fields present in the JSON; a body that is not JSON is ignored and leaves Res
     * as call set it.
     */
    private void parse(Res r) {
        String b = r.body;
        if (b == null || b.length() == 0) return;
        try {
            JSONObject j = new JSONObject(b);
            if (j.has("code_url")) r.codeUrl = j.optString("code_url", null);
            if (j.has("trade_state")) r.tradeState = j.optString("trade_state", null);
            if (j.has("out_trade_no")) r.outTradeNo = j.optString("out_trade_no", r.outTradeNo);
            JSONObject amount = j.optJSONObject("amount");
            if (amount != null && amount.has("total")) r.totalFen = amount.optInt("total", -1);
            // Uses the server's message, or the whole body if it has none, followed by the error
            // code when there is one.
            if (!r.ok) {
                String code = j.optString("code", "");
                String msg = j.optString("message", "");
                r.err = "微信提示：" + (msg.length() == 0 ? b : msg) + (code.length() == 0 ? "" : "（" + code + "）");
            }
        } catch (Exception ignored) {
        }
        // Keeps err at 160 characters plus an ellipsis, e.g. a 200-character message becomes its
        // first 160.
        if (r.err != null && r.err.length() > 160) {
            r.err = r.err.substring(0, 160) + "…";
        }
    }

    /**
     * Returns "" for an empty body; otherwise line breaks become spaces, and a trimmed body of 300
     * characters keeps its first 120 plus an ellipsis.
     */
    private static String suffix(String s) {
        if (s == null || s.length() == 0) return "";
        // 去掉换行，取前 120 字
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        if (t.length() > 120) t = t.substring(0, 120) + "…";
        return "：" + t;
    }

    /**
     * Relies on key already being set by ssl(); the signature is returned as base64 on a single
     * line.
     */
    private String sign(String plain) throws Exception {
        Signature sg = Signature.getInstance("SHA256withRSA");
        sg.initSign(key);
        sg.update(plain.getBytes("UTF-8"));
        return Base64.encodeToString(sg.sign(), Base64.NO_WRAP);
    }

    // 把 apiclient_cert.pem + apiclient_key.pem 捏成一个内存 PKCS12 挂上去
    private SSLContext ssl() throws Exception {
        // The first successful call builds and keeps both the context and the private key; if it
        // fails, nothing is kept and the next call tries again.
        if (ssl != null) return ssl;

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(pemBody(certPem)));

        KeyFactory kf = KeyFactory.getInstance("RSA");
        byte[] keyDer = pemBody(keyPem);
        if (keyDer == null || keyDer.length == 0) throw new Exception("私钥内容为空");
        PrivateKey pk = kf.generatePrivate(new PKCS8EncodedKeySpec(keyDer));
        key = pk;

        // The same char array protects the key entry and unlocks it for the key manager, so the
        // two must match.
        char[] pwd = "skdp2026".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty keystore held only in memory.
        ks.load(null, null);
        ks.setKeyEntry("client", pk, pwd, new Certificate[]{cert});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ssl = ctx;
        return ssl;
    }

    // 去掉 PEM 的抬头抬尾和空白，拿出 base64 里的 DER 字节
    private static byte[] pemBody(String pem) {
        if (pem == null) return new byte[0];
        StringBuilder sb = new StringBuilder();
        String[] lines = pem.replace("\r", "").split("\n");
        for (String ln : lines) {
            String t = ln.trim();
            if (t.length() == 0) continue;
            if (t.startsWith("-----")) continue;
            // Skips attribute header lines that some PEM exports put before the base64 body.
            if (t.indexOf(':') >= 0 && t.startsWith("Bag Attributes")) continue;
            sb.append(t);
        }
        try {
            // Malformed base64 gives an empty array; for the key, ssl() turns that into an
            // exception.
            return Base64.decode(sb.toString(), Base64.DEFAULT);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Reads until read returns no more bytes, decodes the whole reply as UTF-8 and closes the
     * stream.
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        String s = new String(bo.toByteArray(), "UTF-8");
        is.close();
        return s;
    }
}
