// Stand-in for the app's API server, which can't be had here. It serves, on the JDK's HttpServer:
//   GET /update  the config in update.json      GET /notice  the notice in notice.json
//   GET /myinfo  the asking device as an unpaid user (user_level 0): it never grants a paid level
//   POST /crash  stores the body as a file       GET /ads/<file>  an image of this folder
// "{base}" in the data files becomes this server's own address. Kept out of the app's compile.
// Run from the project root: java stubs/server/ApiServer.java [port]   (default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {
    static final Path DATA = Path.of("stubs", "server");
    static final Path CRASH = Path.of(System.getProperty("java.io.tmpdir"), "api-stand-in-crash");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", ex -> send(ex, 200, "application/json", data(ex, "update.json")));
        server.createContext("/notice", ex -> send(ex, 200, "application/json", data(ex, "notice.json")));
        server.createContext("/myinfo", ex -> send(ex, 200, "application/json",
                ("{\"deviceid\":\"" + param(ex, "deviceid") + "\",\"user_level\":\"0\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/crash", ex -> {
            Files.createDirectories(CRASH);
            Path file = CRASH.resolve("crash_" + System.currentTimeMillis() + ".log");
            Files.write(file, ex.getRequestBody().readAllBytes());
            System.out.println("crash report stored in " + file);
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/ads/", ex -> {
            Path file = DATA.resolve(Path.of(ex.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(ex, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static byte[] data(HttpExchange ex, String name) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        return Files.readString(DATA.resolve(name)).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
