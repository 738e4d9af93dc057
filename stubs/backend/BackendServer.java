// Stand-in for the app's two backend hosts, api.example and mb.vendor.example (not the real servers).
// Start:  java stubs/backend/BackendServer.java PORT DATA_DIR   (PORT 0 takes a free one)
// It prints "listening on PORT" and answers plain-HTTP requests sent to it as a proxy
// (http.proxyHost=127.0.0.1, http.proxyPort=PORT), from the files under DATA_DIR:
//   GET http://HOST/PATH           the file DATA_DIR/HOST/PATH, 404 when there is none
//   /vx/b_login.php?clientId=N...  {"ret":0,"clientId":N,"user":{...}} with DATA_DIR/HOST/user.json,
//                                  a new clientId when N is 0; {"ret":1,...} without a user record
//   /index_v3.php                  "name<TAB>md5[<TAB>zip]" for each file under DATA_DIR/HOST/v3/,
//                                  then "delete<TAB>name" for each line of DATA_DIR/HOST/deleted
//   /com/Liju.php?z=NAME           the file DATA_DIR/HOST/liju/NAME
// Every request's URI is appended to DATA_DIR/requests.log.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BackendServer {

    static Path data;
    static final AtomicInteger lastClientId = new AtomicInteger(1000);

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        Files.writeString(data.resolve("requests.log"), "http://" + host + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Path root = data.resolve(host).normalize();
        byte[] body;
        if (path.equals("/vx/b_login.php"))
            body = login(root, param(uri, "clientId")).getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/index_v3.php"))
            body = index(root).getBytes(StandardCharsets.UTF_8);
        else
            body = file(path.equals("/com/Liju.php") ? root.resolve("liju").resolve(param(uri, "z"))
                    : root.resolve(path.substring(1)), root);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static String param(URI uri, String name) {
        if (uri.getQuery() != null)
            for (String kv : uri.getQuery().split("&"))
                if (kv.startsWith(name + "="))
                    return kv.substring(name.length() + 1);
        return "";
    }

    static byte[] file(Path f, Path root) throws IOException {
        f = f.normalize();
        return f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    static String login(Path root, String clientId) throws IOException {
        Path user = root.resolve("user.json");
        if (!Files.isRegularFile(user))
            return "{\"ret\":1,\"msg\":\"unknown user\"}";
        int id = clientId.matches("[0-9]+") ? Integer.parseInt(clientId) : 0;
        if (id == 0)
            id = lastClientId.incrementAndGet();
        return "{\"ret\":0,\"clientId\":" + id + ",\"user\":" + Files.readString(user).trim() + "}";
    }

    static String index(Path root) throws IOException {
        StringBuilder sb = new StringBuilder();
        Path v3 = root.resolve("v3");
        if (Files.isDirectory(v3)) {
            try (Stream<Path> files = Files.walk(v3)) {
                for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    String name = v3.relativize(f).toString().replace('\\', '/');
                    sb.append(name).append('\t').append(md5(Files.readAllBytes(f)));
                    if (name.endsWith(".zip"))
                        sb.append("\tzip");
                    sb.append('\n');
                }
            }
        }
        Path deleted = root.resolve("deleted");
        if (Files.isRegularFile(deleted))
            for (String name : Files.readAllLines(deleted))
                if (!name.isBlank())
                    sb.append("delete\t").append(name.trim()).append('\n');
        return sb.toString();
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
