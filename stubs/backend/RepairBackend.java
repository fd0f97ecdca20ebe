// Stand-in for the backend that receives the repair uploads, which can't be had here. It accepts a
// POST of JSON on /repairs, prints what it received and answers 200 with the posted JSON echoed
// back; anything else gets a plain error status. Not part of the plug-ins' build.
//   java stubs/backend/RepairBackend.java [port, default 8080]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RepairBackend {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RepairBackend::handle);
        server.start();
        System.out.println("RepairBackend listening on http://localhost:" + port + "/repairs");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer = new byte[0];
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!exchange.getRequestURI().getPath().equals("/repairs")) {
            status = 404;
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else if (type == null || !type.startsWith("application/json")) {
            status = 415;
        } else {
            answer = exchange.getRequestBody().readAllBytes();
            System.out.println("received: " + new String(answer, StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
