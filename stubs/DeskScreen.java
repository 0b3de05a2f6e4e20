// Stand-in for the desktop screen program (a server that cannot be had here): its report endpoint only, written from Reporter's side.
// Run: java stubs/DeskScreen.java [port] [token]   (127.0.0.1, port 8756 unless told)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeskScreen {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8756;
        final String token = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "{\"ok\":false,\"error\":\"POST only\"}");
            } else if (!token.equals(field(body, "token"))) {
                answer(ex, 401, "{\"ok\":false,\"error\":\"bad token\"}");
            } else {
                System.out.println("report: " + field(body, "method") + " " + field(body, "amount")
                        + " " + field(body, "orderId") + " from " + field(body, "deviceId"));
                System.out.flush();
                answer(ex, 200, "{\"ok\":true}");
            }
        });
        server.start();
        System.out.println("DeskScreen stand-in listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    /** One field of the flat JSON object that Reporter sends: a string's text or a number's digits. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
