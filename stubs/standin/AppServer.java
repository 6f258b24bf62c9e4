// Stand-in for the app's server, which can't be had here: a small HTTP server on this machine that
// serves the terms text, stores uploads and records signatures in its folder, for the token it is
// given. Runs on its own: java stubs/standin/AppServer.java PORT FOLDER TOKEN
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Files.createDirectories(Paths.get(args[1])), args[2]);
        System.out.println("Serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path folder, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder, token));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder, String token) throws IOException {
        // Only the path's last segment names a file, so no request leaves the folder.
        String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "Unauthorized");
        } else if (exchange.getRequestMethod().equals("GET")) {
            Path file = folder.resolve(name);
            if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readString(file));
            } else {
                reply(exchange, 404, "Not found");
            }
        } else if (type.startsWith("multipart/form-data")) {
            reply(exchange, 200, storeUpload(exchange, folder, "--" + type.replaceAll(".*boundary=", "")));
        } else {
            Properties fields = new Properties();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.setProperty(URLDecoder.decode(keyValue[0], UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
            }
            try (Writer writer = Files.newBufferedWriter(folder.resolve(name + ".properties"))) {
                fields.store(writer, "Fields posted to /" + name);
            }
            reply(exchange, 200, "Recorded");
        }
    }

    /** Stores each file part in the folder; answers with JSON naming the file, its size and the fields. */
    private static String storeUpload(HttpExchange exchange, Path folder, String boundary) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so file parts keep their bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        StringJoiner fields = new StringJoiner(",", "{", "}");
        String file = "", size = "0";
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher header = PART_NAME.matcher(part.substring(0, split));
            header.find();
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (header.group(3) == null) {
                fields.add(quote(header.group(1)) + ":" + quote(new String(content, UTF_8)));
            } else {
                file = header.group(3).replaceAll(".*/", "");
                size = String.valueOf(content.length);
                Files.write(folder.resolve(file), content);
            }
        }
        return "{\"file\":" + quote(file) + ",\"size\":" + size + ",\"fields\":" + fields + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
