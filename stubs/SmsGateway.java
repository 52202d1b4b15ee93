// Stand-in for the SMS gateway www.sms-gateway.example that Text2Fone calls: it delivers nothing,
// but keeps each text in memory under its PIN and answers text.asp and textq.asp as the MIDlet expects.
// Start: java stubs/SmsGateway.java PORT; the phone's JVM reaches it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGateway {
    private static final Map<String, List<String>> textsByPin = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/text.asp", exchange -> {
            Map<String, String> params = params(exchange);
            textsByPin.computeIfAbsent(params.get("pin"), pin -> new ArrayList<>())
                    .add(params.get("dest") + ": " + params.get("txt"));
            answer(exchange, "OK");
        });
        server.createContext("/textq.asp", exchange -> {
            List<String> texts = textsByPin.get(params(exchange).get("pin"));
            answer(exchange, texts == null ? "No texts for this PIN\n" : String.join("\n", texts) + "\n");
        });
        server.start();
        System.out.println("SMS gateway stand-in on localhost:" + server.getAddress().getPort());
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    // A fixed-length answer, so that it carries the Content-Length that the MIDlet reads.
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
