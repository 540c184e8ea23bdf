// Stand-in for the dispatch server, which can't be had here: only the two endpoints that
// NotificationService calls, check_notification.php and track_location.php, on this machine.
// Start: java stubs/DispatchServer.java PORT (0 takes a free port; the first line printed names it).
// A dispatcher types on its standard input:
//   order <driver_id> <order_id>   gives the driver that order; it stands until another replaces it
//   wakeup <driver_id>             wakes the driver, once for each wake-up typed
// check_notification.php answers a driver from that state; track_location.php keeps the driver's
// last position and prints each one it gets.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DispatchServer {
    private static final Map<String, Integer> orders = new HashMap<>();
    private static final Map<String, Integer> wakeups = new HashMap<>();
    private static final Map<String, String> positions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/check_notification.php", exchange -> {
            String driver = form(exchange.getRequestURI().getRawQuery()).get("driver_id");
            reply(exchange, check(driver));
        });
        server.createContext("/api/track_location.php", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String driver = form.get("driver_id");
            String position = form.get("latitude") + " " + form.get("longitude");
            synchronized (DispatchServer.class) {
                positions.put(driver, position);
            }
            System.out.println("location " + driver + " " + position);
            reply(exchange, "{\"status\":\"ok\"}");
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] word = line.trim().split("\\s+");
            synchronized (DispatchServer.class) {
                if (word.length == 3 && word[0].equals("order") && word[2].matches("\\d+")) {
                    orders.put(word[1], Integer.parseInt(word[2]));
                    System.out.println("order " + word[2] + " for driver " + word[1]);
                } else if (word.length == 2 && word[0].equals("wakeup")) {
                    wakeups.merge(word[1], 1, Integer::sum);
                    System.out.println("wake-up for driver " + word[1]);
                } else if (!line.isBlank()) {
                    System.out.println("usage: order <driver_id> <order_id> | wakeup <driver_id>");
                }
            }
        }
    }

    // A wake-up goes first and once; else the driver's standing order; else nothing new.
    private static synchronized String check(String driver) {
        Integer waiting = wakeups.remove(driver);
        if (waiting != null) {
            if (waiting > 1) wakeups.put(driver, waiting - 1);
            return "{\"status\":\"wakeup\"}";
        }
        Integer order = orders.get(driver);
        return order == null ? "{\"status\":\"none\"}" : "{\"status\":\"new_order\",\"order_id\":" + order + "}";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
