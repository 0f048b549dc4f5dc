// Stand-in for the app's image-of-the-day server (imgofday.php), run on its own with the JDK:
//   java stubs/server/imgofday/ImgOfDayServer.java FOLDER PORT
// It answers from FOLDER for today's date: req=hasimg says "yes" when FOLDER holds YYYY-MM-DD.png,
// else "no"; req=getimg sends that image; req=getimgtext sends YYYY-MM-DD.txt. The app reaches it
// as an HTTP proxy (http.proxyHost 127.0.0.1, http.proxyPort PORT), so any path is answered.
package imgofday;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

public final class ImgOfDayServer {
    private ImgOfDayServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ImgOfDayServer FOLDER PORT");
            System.exit(2);
        }
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Image of the day from " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the folder on the loopback address; port 0 takes a free port. */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String req = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("req=")) req = pair.substring(4);
        }
        String today = LocalDate.now().toString();
        Path image = folder.resolve(today + ".png");
        Path text = folder.resolve(today + ".txt");
        switch (req) {
            case "hasimg":
                send(exchange, 200, "text/plain; charset=utf-8", (Files.isRegularFile(image) ? "yes" : "no").getBytes(StandardCharsets.UTF_8));
                break;
            case "getimg":
                sendFile(exchange, image, "image/png");
                break;
            case "getimgtext":
                sendFile(exchange, text, "text/plain; charset=utf-8");
                break;
            default:
                send(exchange, 400, "text/plain", "unknown req".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "none today".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
