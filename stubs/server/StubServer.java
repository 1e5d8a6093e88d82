// Local stand-in for the app's server: HTTP on 127.0.0.1:80, HTTPS on 443 (every host answers the
// same), the files and pages the app loads, the pay URLs, and the TCP push port IMService connects to.
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final int HTTP_PORT = 80, HTTPS_PORT = 443, PUSH_PORT = 8900;
    static final char[] KEYSTORE_PASSWORD = "shopstub".toCharArray();
    static final Path SEED = Path.of("seed"), WORK = Path.of("work");
    static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+"), HEART_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    static final Map<String, List<Socket>> pushed = new HashMap<>();
    static Acts acts;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(WORK.resolve("uploads"));
        acts = new Acts(SEED.resolve("data.txt"), WORK);
        var pool = Executors.newCachedThreadPool();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 64);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(pool);
        }
        ServerSocket push = new ServerSocket(PUSH_PORT, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> acceptPush(push), "push");
        t.setDaemon(true);
        t.start();
        https.start();
        http.start();
        log("listening: http " + HTTP_PORT + ", https " + HTTPS_PORT + ", push " + PUSH_PORT);
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(WORK.resolve("server.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            log(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + " " + x.getRequestURI());
            if (path.equals("/app_com.php")) {
                Map<String, Object[]> files = new HashMap<>();
                Map<String, String> f = body(x, files);
                q.putAll(f);
                Object[] file = files.getOrDefault("file", new Object[2]);
                send(x, 200, "application/json; charset=utf-8", acts.handle(q, (byte[]) file[0], (String) file[1]));
            } else if (path.equals("/_admin/version")) {
                acts.offer(q.getOrDefault("v", ""), q.getOrDefault("url", ""));
                send(x, 200, "text/plain; charset=utf-8", "offered version: " + q.getOrDefault("v", "") + "\n");
            } else if (path.equals("/_admin/msg")) {
                send(x, 200, "text/plain; charset=utf-8", acts.customerMsg(q.getOrDefault("shop", ""),
                        q.getOrDefault("name", ""), q.getOrDefault("type", "0"), q.getOrDefault("content", "")) + "\n");
            } else if (path.startsWith("/pay/")) {
                String done = acts.payByUrl(path.substring(5));
                send(x, done == null ? 404 : 200, "text/html; charset=utf-8",
                        html("付款", done == null ? "没有此订单" : done));
            } else if (path.startsWith("/uploads/") || path.startsWith("/voice/")) {
                String name = path.substring(path.indexOf('/', 1) + 1);
                Path file = (path.startsWith("/voice/") ? SEED : WORK.resolve("uploads")).resolve(name);
                if (!SAFE_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
                    send(x, 404, "text/plain", "not found\n");
                } else {
                    String type = name.endsWith(".amr") ? "audio/amr" : name.endsWith(".png") ? "image/png" : "image/jpeg";
                    send(x, 200, type, Files.readAllBytes(file));
                }
            } else {
                String[] page = acts.webPage(path, q);
                send(x, page == null ? 404 : 200, "text/html; charset=utf-8",
                        page == null ? html("404", "页面不存在") : html(page[0], page[1]));
            }
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace();
            send(x, 500, "text/plain", "error\n");
        }
    }

    static Map<String, String> body(HttpExchange x, Map<String, Object[]> files) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String type = Optional.ofNullable(x.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (!type.toLowerCase().startsWith("multipart/form-data")) return form(new String(body, UTF_8));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return new HashMap<>();
        Map<String, String> out = new HashMap<>();
        byte[] delim = ("--" + bm.group(1)).getBytes(ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int next = indexOf(body, delim, start), head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (filename != null) files.put(name, new Object[] {data, filename});
            else if (name != null) out.put(name, new String(data, UTF_8));
            at = next;
        }
        return out;
    }

    static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>\n";
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    // IMService writes {"action":"heart","id":"<companyid>"} every 15 s with no framing and hands every
    // chunk it reads to the app, so the server only listens and writes one JSON object per event.
    static void acceptPush(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> readPush(s), "push-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                log("push accept: " + e);
            }
        }
    }

    static void readPush(Socket s) {
        String shop = null;
        try (s; InputStream in = s.getInputStream()) {
            StringBuilder buf = new StringBuilder();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.append(new String(b, 0, n, UTF_8));
                for (int end; (end = buf.indexOf("}")) >= 0; buf.delete(0, end + 1)) {
                    Matcher m = HEART_ID.matcher(buf.substring(0, end + 1));
                    if (!m.find() || m.group(1).equals(shop)) continue;
                    synchronized (pushed) {
                        if (shop != null) pushed.get(shop).remove(s);
                        shop = m.group(1);
                        pushed.computeIfAbsent(shop, k -> new ArrayList<>()).add(s);
                    }
                    log("push: shop " + shop + " connected from port " + s.getPort());
                }
            }
        } catch (IOException e) {
            log("push read: " + e);
        } finally {
            synchronized (pushed) {
                if (shop != null) pushed.get(shop).remove(s);
            }
            log("push: connection from port " + s.getPort() + " closed");
        }
    }

    static void push(String shop, String type, String id) {
        byte[] msg = Json.write(Json.obj("action", "new", "type", type, "id", id)).getBytes(UTF_8);
        synchronized (pushed) {
            for (Socket s : pushed.getOrDefault(shop, List.of())) {
                try {
                    s.getOutputStream().write(msg);
                    s.getOutputStream().flush();
                    log("push: " + new String(msg, UTF_8) + " to shop " + shop);
                } catch (IOException e) {
                    log("push write: " + e);
                }
            }
        }
    }

    static synchronized void log(String s) {
        System.out.println(LocalTime.now().withNano(0) + " " + s);
        System.out.flush();
    }
}
