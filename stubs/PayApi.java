// Stand-in for the WeChat Pay v3 Native API (a payment service is not rebuilt): keeps orders in memory, never takes payment.
// Run: java stubs/PayApi.java [port]   (127.0.0.1, port 8757 unless told); point the app at it with -Dwxpay.base=http://127.0.0.1:PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayApi {

    static final class Order {
        final String mchid;
        final int total;
        volatile boolean closed;
        Order(String mchid, int total) { this.mchid = mchid; this.total = total; }
    }

    static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    static final Pattern BY_NO = Pattern.compile("/v3/pay/transactions/out-trade-no/([^/?]+)(/close)?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8757;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/pay/transactions/", PayApi::handle);
        server.start();
        System.out.println("PayApi stand-in listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the scheme prefix of Authorization is checked here, and the signature after it is
        // never verified, unlike WeChat Pay, which checks it and answers 401 SIGN_ERROR when it
        // does not match.
        if (auth == null || !auth.startsWith("WECHATPAY2-SHA256-RSA2048 ")) {
            error(ex, 401, "SIGN_ERROR", "missing WECHATPAY2-SHA256-RSA2048 authorization");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && path.equals("/v3/pay/transactions/native")) {
            String no = field(body, "out_trade_no");
            ORDERS.put(no, new Order(field(body, "mchid"), Integer.parseInt(field(body, "total"))));
            System.out.println("native order " + no + " " + field(body, "total") + " fen");
            System.out.flush();
            answer(ex, 200, "{\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + UUID.randomUUID().toString().substring(0, 8) + "\"}");
            return;
        }
        Matcher m = BY_NO.matcher(path);
        if (!m.matches()) {
            error(ex, 404, "NOT_FOUND", "no such API: " + method + " " + path);
            return;
        }
        Order o = ORDERS.get(m.group(1));
        if (o == null) {
            error(ex, 404, "ORDER_NOT_EXIST", "order does not exist");
        } else if (m.group(2) != null && "POST".equals(method)) {
            o.closed = true;
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else if (m.group(2) == null && "GET".equals(method)) {
            answer(ex, 200, "{\"mchid\":\"" + o.mchid + "\",\"out_trade_no\":\"" + m.group(1) + "\",\"trade_state\":\""
                    + (o.closed ? "CLOSED" : "NOTPAY") + "\",\"amount\":{\"total\":" + o.total + ",\"currency\":\"CNY\"}}");
        } else {
            error(ex, 405, "METHOD_NOT_ALLOWED", method + " not allowed here");
        }
    }

    /** The first value of key anywhere in the JSON text (amount.total is found as "total"). */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static void error(HttpExchange ex, int code, String errCode, String message) throws IOException {
        answer(ex, code, "{\"code\":\"" + errCode + "\",\"message\":\"" + message + "\"}");
    }

    /**
     * Replies here carry no Wechatpay-Signature headers, while WeChat Pay signs each of its
     * responses.
     */
    static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
