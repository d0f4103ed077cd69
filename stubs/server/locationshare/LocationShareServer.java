/*
 * Stand-in for the location-share server, the app's backend, which can't be had here. It answers
 * POST /api/Navi/locationShare, whose JSON body is {"hwId", "content"}: it decodes the map link in
 * content, of the form https://.../place/<name>/@<lat>,<lon>,... or https://...?q=<lat>,<lon>
 * (the name then is the coordinates), and answers {"goalName", "lat", "lon"} as strings, or 400
 * for a link it can't decode. It does not judge the X-Hotkey header. It listens on loopback only.
 *
 * Start: java stubs/server/locationshare/LocationShareServer.java PORT
 */
package locationshare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationShareServer {

    private static final String NUMBER = "(-?\\d+(?:\\.\\d+)?)";
    private static final Pattern PLACE = Pattern.compile("/place/([^/]+)/@" + NUMBER + "," + NUMBER);
    private static final Pattern QUERY = Pattern.compile("[?&]q=" + NUMBER + "(?:,|%2C)" + NUMBER);
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/Navi/locationShare", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "{\"error\":\"POST only\"}");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

                Matcher content = CONTENT.matcher(body);
                String[] place = content.find() ? decode(unescape(content.group(1))) : null;
                if (place == null)
                    answer(exchange, 400, "{\"error\":\"cannot decode the link\"}");
                else
                    answer(exchange, 200, "{\"goalName\":\"" + escape(place[0]) + "\",\"lat\":\"" + place[1]
                            + "\",\"lon\":\"" + place[2] + "\"}");
            }
        });
        server.start();
        return server;
    }

    /**
     * The name, latitude and longitude in a map link, or null.
     */
    static String[] decode(String link) {
        Matcher place = PLACE.matcher(link);
        if (place.find())
            return new String[]{URLDecoder.decode(place.group(1), StandardCharsets.UTF_8), place.group(2), place.group(3)};
        Matcher query = QUERY.matcher(link);
        if (query.find())
            return new String[]{query.group(1) + "," + query.group(2), query.group(1), query.group(2)};
        return null;
    }

    private static String unescape(String json) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c != '\\' || i + 1 == json.length()) {
                text.append(c);
                continue;
            }
            char escaped = json.charAt(++i);
            switch (escaped) {
                case 'n': text.append('\n'); break;
                case 't': text.append('\t'); break;
                case 'r': text.append('\r'); break;
                case 'b': text.append('\b'); break;
                case 'f': text.append('\f'); break;
                case 'u':
                    text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: text.append(escaped);
            }
        }
        return text.toString();
    }

    private static String escape(String text) {
        StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                json.append('\\').append(c);
            else if (c < 0x20)
                json.append(String.format("\\u%04x", (int) c));
            else
                json.append(c);
        }
        return json.toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("location-share stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
