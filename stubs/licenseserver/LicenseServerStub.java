// Stand-in for the licence server, which can't be had: it reads each request's JSON and answers a
// refusal built from it; it never grants. Start: java stubs/licenseserver/LicenseServerStub.java [port]
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServerStub {
    public static final int DEFAULT_PORT = 8787;

    /** Starts the stand-in on the loopback address; port 0 picks a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::refuse);
        server.start();
        return server;
    }

    static void refuse(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String message = "Licence refused by the stand-in server: key " + field(request, "key")
                + " is not valid for device " + field(request, "hwid") + " (" + exchange.getRequestURI().getPath() + ")";
        String json = "{\"success\":false,\"valid\":false,\"blocked\":false,\"message\":\""
                + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A string field of a flat JSON object, or "?" when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "?";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
