/*
 * Replacement for the app's content server http://library.example/, which can't be had here.
 * It serves /content/... from a folder and answers /appscripts/appcollection.php?c=... with the
 * list of the books it finds in that folder (content/<authorId>/<bookId>/book.json).
 * Run: java stubs/server/LibraryServer.java stubs/books [port]  (port 80 by default, on 127.0.0.1;
 * stubs/hosts points library.example at it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class LibraryServer {
    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/content/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/appscripts/appcollection.php",
            exchange -> send(exchange, 200, catalog(root).getBytes(StandardCharsets.UTF_8)));
        server.start();
        System.out.println("library.example replacement on 127.0.0.1:" + port + ", books in " + root);
    }

    /** One JSON entry per book.json under content/: id, author_id, title, author, cover. */
    static String catalog(Path root) throws IOException {
        List<String> books = new ArrayList<>();
        try (Stream<Path> files = Files.find(root.resolve("content"), 3,
                (path, attributes) -> path.getFileName().toString().equals("book.json"))) {
            for (Path book : (Iterable<Path>) files.sorted()::iterator) {
                String json = Files.readString(book);
                books.add(String.format("{\"id\": \"%s\", \"author_id\": \"%s\", \"title\": %s, \"author\": %s, \"cover\": %s}",
                    book.getParent().getFileName(), book.getParent().getParent().getFileName(),
                    field(json, "title"), field(json, "author"), field(json, "cover")));
            }
        }
        return "[" + String.join(",\n", books) + "]";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
        return m.find() ? m.group(1) : "\"\"";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
