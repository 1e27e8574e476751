// Stand-in for the outside servers the app talks to: one loopback HTTP server routing by the original host.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests arrive as http://&lt;standin.address&gt;/&lt;original host&gt;/&lt;path&gt;?&lt;query&gt;. The first path
 * segment picks the stand-in: the cloud drive and its sign-in, the app's own server, or a share-search site.
 */
public final class StandIns {
    private static HttpServer server;
    private static int port;
    static Drive drive;
    static OwnServer own;
    static SearchSites sites;

    private StandIns() {
    }

    /** Starts the stand-ins once on a free loopback port, points standin.address at them and returns the port. */
    public static synchronized int start(File dataDir) {
        return start(dataDir, 0);
    }

    static synchronized int start(File dataDir, int wantedPort) {
        if (server != null) {
            System.setProperty("standin.address", "127.0.0.1:" + port);
            return port;
        }
        try {
            System.setProperty("java.awt.headless", "true");
            drive = new Drive(new File(dataDir, "drive"));
            own = new OwnServer(new File(dataDir, "own"), drive);
            sites = new SearchSites(drive);
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 64);
            s.createContext("/", StandIns::serve);
            s.setExecutor(Executors.newFixedThreadPool(24, r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            port = s.getAddress().getPort();
            System.setProperty("standin.address", "127.0.0.1:" + port);
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** Stops the stand-ins, so that the next start begins from a new data folder. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Adds a drive account the sign-in accepts; returns its uk. */
    public static long createAccount(String username, String password) {
        return drive.createAccount(username, password);
    }

    /** The code shown in a captcha image (tests cannot read the picture). */
    public static String captchaAnswer(String vcode) {
        return drive.social.captchaAnswer(vcode);
    }

    /** Standalone: java standin.StandIns [dataDir] [port] */
    public static void main(String[] args) throws InterruptedException {
        File dir = new File(args.length > 0 ? args[0] : "standin-data");
        int p = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stand-ins on 127.0.0.1:" + p + " (data in " + dir.getAbsolutePath() + ")");
        System.out.println("sign in as demo / demo123 at http://127.0.0.1:" + p + "/passport.baidu.com/v2/?login");
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) {
        Res res;
        Req req = null;
        try {
            req = new Req(ex);
            res = route(req);
        } catch (Throwable t) {
            t.printStackTrace();
            res = Res.text(500, "stand-in error: " + t);
        }
        try {
            res.send(ex, req == null || "HEAD".equals(req.method));
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Res route(Req r) throws Exception {
        String h = r.host;
        if (Drive.serves(h)) return drive.handle(r);
        if (OwnServer.serves(h)) return own.handle(r);
        if (SearchSites.serves(h)) return sites.handle(r);
        return Res.text(404, "no stand-in for host " + h);
    }

    // ---- shared helpers ----

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomToken(int len, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static final String HEX = "0123456789abcdef";

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] digestBytes(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(HEX.charAt((x >> 4) & 15)).append(HEX.charAt(x & 15));
        return sb.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One request: the original host, its path, the query and form (or JSON) body merged, cookies. */
    static final class Req {
        final HttpExchange ex;
        final String method, host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String raw = ex.getRequestURI().getRawPath();
            int cut = raw.indexOf('/', 1);
            host = dec(cut < 0 ? raw.substring(1) : raw.substring(1, cut)).toLowerCase(Locale.ROOT);
            path = cut < 0 ? "/" : raw.substring(cut);
            parseForm(ex.getRequestURI().getRawQuery());
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String t = body.trim();
            if (t.startsWith("{")) {
                try {
                    Object o = Json.parse(t);
                    if (o instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                            Object v = e.getValue();
                            params.put((String) e.getKey(), v instanceof String ? (String) v : Json.write(v));
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // not JSON after all
                }
            } else if (!t.isEmpty()) {
                parseForm(t);
            }
            for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }

        private void parseForm(String q) {
            if (q == null || q.isEmpty()) return;
            for (String part : q.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String k = dec(eq < 0 ? part : part.substring(0, eq));
                params.put(k, eq < 0 ? "" : dec(part.substring(eq + 1)));
            }
        }

        /** Decoded path below the host, e.g. "/api/list". */
        String decodedPath() {
            return dec(path.replace("+", "%2B"));
        }

        String p(String k) {
            return params.get(k);
        }

        String p(String k, String def) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(params.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** One answer: a body in memory, or a byte range of a file on disk. */
    static final class Res {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        File file;
        long offset, length;
        final List<String[]> headers = new ArrayList<>();

        Res header(String k, String v) {
            headers.add(new String[]{k, v});
            return this;
        }

        static Res bytes(int status, String type, byte[] body) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Res json(Object o) {
            return json(200, o);
        }

        static Res json(int status, Object o) {
            return bytes(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Res html(String s) {
            return bytes(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String s) {
            return bytes(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res redirect(String location, String bodyText) {
            Res r = html("<html><head><title>302 Found</title></head><body><h1>302 Found</h1><a href=\""
                    + StandIns.html(location) + "\">" + StandIns.html(bodyText) + "</a></body></html>");
            r.status = 302;
            return r.header("Location", location);
        }

        /** The file's bytes, honouring a "Range: bytes=a-b" header with 206 (416 when out of range). */
        static Res file(Req req, File f, String type, String name) {
            long total = f.length();
            Res r = new Res();
            r.type = type;
            r.file = f;
            r.offset = 0;
            r.length = total;
            r.header("Accept-Ranges", "bytes");
            r.header("Content-Disposition", "attachment;filename=\"" + enc(name) + "\"");
            String range = req.header("Range");
            // A Range naming several ranges is ignored here and the whole file is sent with status
            // 200, whereas HTTP also lets a server answer such a request with a 206
            // multipart/byteranges body.
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                try {
                    long a, b;
                    if (dash == 0) {
                        long n = Long.parseLong(spec.substring(1));
                        a = Math.max(0, total - n);
                        b = total - 1;
                    } else {
                        a = Long.parseLong(spec.substring(0, dash));
                        String e = spec.substring(dash + 1);
                        b = e.isEmpty() ? total - 1 : Math.min(Long.parseLong(e), total - 1);
                    }
                    if (a >= total || a > b) {
                        Res bad = text(416, "range not satisfiable");
                        return bad.header("Content-Range", "bytes */" + total);
                    }
                    r.status = 206;
                    r.offset = a;
                    r.length = b - a + 1;
                    r.header("Content-Range", "bytes " + a + "-" + b + "/" + total);
                } catch (NumberFormatException ignored) {
                    // a malformed Range is ignored, as HTTP allows
                }
            }
            return r;
        }

        void send(HttpExchange ex, boolean head) throws IOException {
            for (String[] h : headers) ex.getResponseHeaders().add(h[0], h[1]);
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            long len = file != null ? length : body.length;
            if (head) {
                ex.getResponseHeaders().set("Content-Length", "" + len);
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, len == 0 ? -1 : len);
            if (len == 0) return;
            try (OutputStream out = ex.getResponseBody()) {
                if (file == null) {
                    out.write(body);
                    return;
                }
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(offset);
                    byte[] buf = new byte[65536];
                    long left = length;
                    while (left > 0) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
        }
    }
}
