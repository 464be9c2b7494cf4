// Stand-in for the inventory server that the app names as https://inventory.example, which can't be
// had here: a small working replacement written from the app's own requests, on the JDK alone. It
// reads the app's multipart/form-data POSTs and does the work from its data folder:
//   users.txt                  one "login passwd" a line; every request must carry such a pair
//   sheets/<fio>/<name>.xlsx   the 1C spreadsheets of each responsible person, the last name the newest
//   csv/<fio>/<ts>.csv         the counts that /csvupload received
//   files/<barcode>.<suffix>   the photos and notes of /syncupload and /syncdownload; the file's time is its ts
// Run (as root for port 443; the key store is made by the build):
//   java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=changeit \
//        stubs/inventory/InventoryServer.java stubs/data
package inventory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class InventoryServer {

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), 443);
        System.out.println("inventory server on port 443, data in " + args[0]);
    }

    /** Serves the data folder over HTTPS with the key of -Djavax.net.ssl.keyStore. */
    public static HttpsServer start(Path data, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "error: " + e);
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, byte[]> form = readForm(exchange);
        String user = text(form, "login") + " " + text(form, "passwd");
        if (!Files.readAllLines(data.resolve("users.txt"), UTF_8).contains(user)) {
            reply(exchange, 403, "error: wrong login or password");
            return;
        }
        Path sheets = data.resolve("sheets");
        Path file = data.resolve("files").resolve(text(form, "barcode") + "." + text(form, "suffix"));
        switch (path) {
            case "/checkauth":
                reply(exchange, 200, "ok");
                break;
            case "/getfiolist":
                try (Stream<Path> persons = Files.list(sheets)) {
                    reply(exchange, 200, "ok." + persons.map(p -> p.getFileName().toString()).sorted()
                            .collect(Collectors.joining("!")));
                }
                break;
            case "/getlastspreadsheet":
                Path person = sheets.resolve(text(form, "fio"));
                Path newest = null;
                if (Files.isDirectory(person)) {
                    try (Stream<Path> names = Files.list(person)) {
                        newest = names.max(Path::compareTo).orElse(null);
                    }
                }
                if (newest == null) {
                    reply(exchange, 404, "error: no spreadsheet of " + text(form, "fio"));
                } else {
                    reply(exchange, 200, Files.readAllBytes(newest));
                }
                break;
            case "/csvupload":
                Path csv = data.resolve("csv").resolve(text(form, "fiomatotv")).resolve(text(form, "ts") + ".csv");
                Files.createDirectories(csv.getParent());
                Files.write(csv, form.get("file"));
                reply(exchange, 200, "ok");
                break;
            case "/syncdownloadcheck":
                reply(exchange, 200, Files.exists(file) ? "candownload" : "nofile");
                break;
            case "/syncdownload":
                if (Files.exists(file)) {
                    reply(exchange, 200, Files.readAllBytes(file));
                } else {
                    reply(exchange, 404, "error: no file " + file.getFileName());
                }
                break;
            case "/syncuploadcheck":
                boolean older = !Files.exists(file)
                        || Files.getLastModifiedTime(file).toMillis() < Long.parseLong(text(form, "ts"));
                reply(exchange, 200, older ? "needupload" : "uptodate");
                break;
            case "/syncupload":
                Files.createDirectories(file.getParent());
                Files.write(file, form.get("file"));
                Files.setLastModifiedTime(file, FileTime.fromMillis(Long.parseLong(text(form, "ts"))));
                reply(exchange, 200, "ok");
                break;
            default:
                reply(exchange, 404, "error: unknown request " + path);
        }
    }

    /** The parts of a multipart/form-data body by name; text parts are UTF-8, file parts raw bytes. */
    static Map<String, byte[]> readForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return form;
        }
        // ISO-8859-1 keeps one char a byte, so a part's bytes come back unchanged
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headers = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headers, 0)));
            if (headers >= 0 && name.find()) {
                String content = part.substring(headers + 4, part.length() - 2); // less the CRLF before the boundary
                form.put(new String(name.group(1).getBytes(ISO_8859_1), UTF_8), content.getBytes(ISO_8859_1));
            }
        }
        return form;
    }

    static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), UTF_8) : null;
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        reply(exchange, code, text.getBytes(UTF_8));
    }

    /** A body goes chunked, with no Content-Length. */
    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
