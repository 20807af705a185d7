// Stand-in for the update server, which this project does not hold: a small working server on the
// JDK's com.sun.net.httpserver. DIR holds one folder per channel with bundles named <version>.zip and
// optional <version>.json ({"mandatory":..., "notesZh":..., "notesEn":...}).
// Run: java stubs/otaserver/OtaServer.java DIR   (listens on 127.0.0.1:8787, which ota_api_base names)
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class OtaServer {
    /** Dotted-number order, so 1.10.0 comes after 1.9.2. */
    private static final Comparator<String> DOTTED = (a, b) -> Arrays.compare(numbers(a), numbers(b));

    private OtaServer() {}

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), 8787);
        System.out.println("OTA server on http://127.0.0.1:8787/api serving " + args[0]);
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/update/check", exchange -> check(exchange, dir, port));
        server.createContext("/bundles/", exchange -> {
            File zip = new File(dir, exchange.getRequestURI().getPath().substring("/bundles/".length()));
            send(exchange, zip.isFile() ? 200 : 404, zip.isFile() ? Files.readAllBytes(zip.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    /** Answers the newest bundle of the channel asked for; latestVersion is "" when it has none. */
    private static void check(HttpExchange exchange, File dir, int port) throws IOException {
        String channel = query(exchange).getOrDefault("channel", "");
        String[] zips = new File(dir, channel).list((folder, name) -> name.endsWith(".zip"));
        String latest = zips == null ? "" : Arrays.stream(zips)
            .map(name -> name.substring(0, name.length() - ".zip".length()))
            .max(DOTTED).orElse("");
        String json = "{\"latestVersion\":\"" + latest + "\",\"bundleUrl\":\""
            + (latest.isEmpty() ? "" : "http://127.0.0.1:" + port + "/bundles/" + channel + "/" + latest + ".zip") + "\"";
        File meta = new File(dir, channel + "/" + latest + ".json");
        if (!latest.isEmpty() && meta.isFile()) {
            String fields = Files.readString(meta.toPath()).trim();
            fields = fields.substring(1, fields.length() - 1).trim();
            json += fields.isEmpty() ? "" : "," + fields;
        }
        send(exchange, 200, (json + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static int[] numbers(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
