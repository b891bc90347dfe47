/*
 * Stand-in for the app's update server, which can't be had here: a small working server on the
 * JDK's com.sun.net.httpserver for the plugin's upload<Flavor> task.
 *
 * Run: java stubs/update-server/UpdateServer.java <port> <folder> <token>
 *
 * A POST to /<anything>/<flavor>?applicationId=…&versionCode=…&updateChannel=… whose Authorization
 * header is the token stores the multipart part "apk" as
 * <folder>/<flavor>/<applicationId>/<versionCode>/<updateChannel>.apk and answers 200 with a JSON
 * string naming that file. A wrong Authorization gets 401, a request without an "apk" part 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        String token = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "\"Unauthorized\"");
                    return;
                }
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
                String flavor = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] apk = part(exchange.getRequestBody().readAllBytes(), contentType.substring(contentType.indexOf("boundary=") + 9), "apk");
                if (apk == null) {
                    answer(exchange, 400, "\"No apk part\"");
                    return;
                }
                Path stored = Path.of(flavor, query.get("applicationId"), query.get("versionCode"), query.get("updateChannel") + ".apk");
                Files.createDirectories(folder.resolve(stored).getParent());
                Files.write(folder.resolve(stored), apk);
                System.out.println("Stored " + stored + " (" + apk.length + " bytes, version " + query.get("versionName") + ")");
                answer(exchange, 200, "\"Stored " + stored + "\"");
            }
        });
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + args[0] + ", storing in " + folder.toAbsolutePath());
    }

    /** The content of the multipart part named [name], or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] text = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(text, delimiter, 0); start >= 0; ) {
            int end = indexOf(text, delimiter, start + delimiter.length);
            if (end < 0) return null;
            int headersEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(text, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.matches("(?s).*name=\"?" + name + "\"?(;|\\s|,).*")) return Arrays.copyOfRange(text, headersEnd + 4, end);
            start = end;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
