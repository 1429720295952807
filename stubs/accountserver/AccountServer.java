// Replacement for the app's account server (main.php and statistic.php behind HTTPClient's service.host):
// a small HTTP server on 127.0.0.1 that keeps accounts by device id in memory. The mail server is not rebuilt:
// a password mail is only recorded in sentMails().
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {
    private final Map<String, String[]> accounts = new HashMap<>(); // did -> {mail, pass}
    private final List<String> sentMails = new ArrayList<>();
    private final List<String> statistics = new ArrayList<>();
    private HttpServer server;

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/app/main.php", ex -> handle(ex, true));
        server.createContext("/app/statistic.php", ex -> handle(ex, false));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** E.g. "http://127.0.0.1:PORT/app", the value for the system property service.host. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    /** Password mails that would have been sent, as "to:MAIL pass:PASS". */
    public synchronized List<String> sentMails() {
        return new ArrayList<>(sentMails);
    }

    /** The data of each statistic.php post. */
    public synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    public synchronized String passOf(String did) {
        String[] a = accounts.get(did);
        return a == null ? null : a[1];
    }

    public synchronized String mailOf(String did) {
        String[] a = accounts.get(did);
        return a == null ? null : a[0];
    }

    private void handle(HttpExchange ex, boolean main) throws IOException {
        try (ex) {
            Map<String, String> form = parse(ex);
            reply(ex, main ? answerMain(form) : answerStatistic(form));
        }
    }

    private synchronized String answerMain(Map<String, String> f) {
        String did = f.getOrDefault("did", ""), mail = f.getOrDefault("mail", ""), pass = f.getOrDefault("pass", "");
        String[] a = accounts.get(did);
        switch (f.getOrDefault("act", "")) {
            case "1":
                accounts.put(did, new String[] {mail, pass});
                return "ok";
            case "3": // a device with no mail yet gets an account with an empty mail
                if (a == null) accounts.put(did, new String[] {"", pass});
                else a[1] = pass;
                return "ok";
            case "2":
                if (a == null || !a[0].equals(mail)) return "no_data";
                sentMails.add("to:" + a[0] + " pass:" + a[1]);
                return "ok";
            default:
                return "error";
        }
    }

    private synchronized String answerStatistic(Map<String, String> f) {
        statistics.add(f.getOrDefault("data", ""));
        return "ok";
    }

    /** x-www-form-urlencoded body; the app's HttpClient encodes it as ISO-8859-1. */
    private static Map<String, String> parse(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
        }
        return form;
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
