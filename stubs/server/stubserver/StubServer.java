/*
 * Serves every request on one HTTPS listener, using a key pair loaded from a JKS keystore, and
 * hands each request to a new Api built by start(). start() does nothing if a server is already
 * running, and stop() closes the server and its cached thread pool so that start() can later build
 * a new Api. handle() reads the whole body and merges query fields, then form or untyped body
 * fields, into one map, so a later duplicate name overwrites an earlier one. A thrown Fail becomes
 * a JSON error reply, and compressible replies are gzipped when Accept-Encoding mentions gzip. An
 * empty reply is sent with length -1, and any other exception becomes a bare 500.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's API server and its media host, which cannot be reached here. Every host
 * name the app calls (apis.*.example, learning.example, site.example, i.media-host.example ...) is
 * mapped to 127.0.0.1 by stubs/hosts; this one HTTPS server on 127.0.0.1:443 answers them all, with
 * the key pair build/stub-tls.sh makes at build time. The path alone picks the endpoint (Api).
 * start() seeds a fresh state from stubs/data; tests call start()/stop(), the start command main().
 */
public final class StubServer {
    private static HttpsServer server;
    private static ExecutorService pool;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        Api api = new Api("stubs/data");
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/stub-tls/server.jks")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Bound where stubs/hosts points the app's hosts (127.0.0.1 unless another hosts file is given).
        server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("learning.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> handle(api, ex));
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in API and media server on https://127.0.0.1:443 (stop with Ctrl-C)");
    }

    /** One request as the endpoints see it: query and form fields in one map, and the raw body. */
    static final class Request {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        String get(String name) {
            return params.get(name);
        }
    }

    /** An answer: status, content type and bytes; compressible answers go out gzip-encoded when asked. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final boolean compressible;

        Reply(int status, String type, byte[] bytes, boolean compressible) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.compressible = compressible;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), true);
        }
    }

    /** An error as the app reads it: a 4xx status with {"Message","Error"}, never compressed. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Reply reply() {
            JsonObject o = new JsonObject();
            o.addProperty("Message", getMessage());
            o.addProperty("Error", code);
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static void handle(Api api, HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), body.toByteArray());
            decode(ex.getRequestURI().getRawQuery(), req.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                decode(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            Reply reply;
            try {
                reply = api.answer(req);
            } catch (Fail f) {
                reply = f.reply();
            }
            byte[] out = reply.bytes;
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (reply.compressible && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void decode(String form, Map<String, String> into) throws Exception {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
