/*
 * Serves a small HTTP/1.1 settings panel over plain sockets: a daemon thread accepts connections
 * and hands each to a two-thread pool, where handle reads one request, checks the peer address,
 * the pairing token and any Origin header, then routes it to the Controller. Which routes exist
 * depends on which nested Controller interface the passed controller implements, tested with
 * instanceof. Tokens come from the one PairingSession, which url starts and close revokes. Each
 * connection carries one request and is closed afterwards.
 */
package cn.solrinex.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Minimal bounded HTTP/1.1 server for the token-paired LAN settings panel. */
final class LocalServer {
    /**
     * Each interface extends the previous one, so a plain Controller gets only the page, state and
     * config routes; logs need DiagnosticController, control needs SettingsController and the
     * image routes need ImageController.
     */
    interface Controller { String state() throws Exception; String save(String json) throws Exception; }
    interface DiagnosticController extends Controller { String logs() throws Exception; }
    interface SettingsController extends DiagnosticController { String control(String json) throws Exception; }
    interface ImageController extends SettingsController {
        String deleteImage(String name) throws Exception;
        byte[] image(String name) throws Exception;
        String images() throws Exception;
        String upload(byte[] data) throws Exception;
    }

    private final String html;
    private final Controller controller;
    private final ServerSocket listener;
    /**
     * Two workers plus a queue of eight hold at most ten connections at once; the accept loop
     * closes any further connection without a reply.
     */
    private final ThreadPoolExecutor workers;
    private final PairingSession pairing = new PairingSession();
    /**
     * Volatile because close writes it on one thread while the accept thread reads it.
     */
    private volatile boolean running = true;

    LocalServer(String html, Controller controller, int port) throws IOException {
        this.html = html;
        this.controller = controller;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        // Address reuse must be set before bind to take effect; with port 0 the system picks a
        // free port, which port() then reports.
        listener.bind(new InetSocketAddress(port));
        workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(8));
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    try {
                        final Socket socket = listener.accept();
                        // This four-second read timeout covers every read in handle unless raised
                        // later for an upload.
                        socket.setSoTimeout(4000);
                        try {
                            workers.execute(new Runnable() {
                                @Override public void run() { handle(socket); }
                            });
                        } catch (RejectedExecutionException busy) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // After close, running is already false, so the loop ends without waiting;
                        // otherwise the short pause keeps a repeatedly failing accept from
                        // spinning.
                        if (running) {
                            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                        }
                    }
                }
            }
        }, "lottery-settings");
        t.setDaemon(true);
        t.start();
    }

    int port() { return listener.getLocalPort(); }

    String url(String host) {
        return "http://" + host + ":" + port() + "/?token=" + pairing.start(now());
    }
    void revokePairing() { pairing.revoke(); }

    /**
     * Derived from nanoTime, so pairing times are monotonic milliseconds that do not move when the
     * wall clock is changed.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }
    void close() {
        // Cleared before the listener is closed so the accept loop treats the resulting exception
        // as shutdown.
        running = false;
        revokePairing();
        try { listener.close(); } catch (IOException ignored) {}
        // Shutdown stops new work, but handlers already queued or running still finish.
        workers.shutdown();
    }

    /**
     * Returns the first site-local IPv4 address on an interface named wlan* or eth*; failing that,
     * the last such address on any other up, non-loopback interface; null when none exists or
     * enumeration throws.
     */
    static String lanAddress() {
        try {
            String fallback = null;
            Enumeration<NetworkInterface> devices = NetworkInterface.getNetworkInterfaces();
            while (devices.hasMoreElements()) {
                NetworkInterface device = devices.nextElement();
                if (!device.isUp() || device.isLoopback()) continue;
                Enumeration<InetAddress> addresses = device.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        String host = address.getHostAddress();
                        fallback = host;
                        if (device.getName().startsWith("wlan") || device.getName().startsWith("eth")) return host;
                    }
                }
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one byte at a time up to a newline, dropping every carriage return, so "GET /
     * HTTP/1.1\r\n" yields "GET / HTTP/1.1"; once the kept bytes pass the limit (4097 of 4096) it
     * throws.
     */
    private static String line(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') bytes.write(c);
            if (bytes.size() > limit) throw new IOException("header too long");
        }
        // Null only at end of stream with nothing read; a final line without a newline is still
        // returned.
        if (c == -1 && bytes.size() == 0) return null;
        return new String(bytes.toByteArray(), "US-ASCII");
    }

    /**
     * Only the first token parameter decides; it is URL-decoded and passed to the pairing session
     * with the current time, and a missing query or token is refused.
     */
    private boolean authorized(String query) throws Exception {
        if (query == null) return false;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].equals("token")) {
                return pairing.accept(URLDecoder.decode(kv[1], "UTF-8"), now());
            }
        }
        return false;
    }

    private void handle(Socket socket) {
        try {
            InetAddress remote = socket.getInetAddress();
            // Peers outside site-local or loopback addresses are answered 403 before anything is
            // read.
            if (!remote.isSiteLocalAddress() && !remote.isLoopbackAddress()) {
                reply(socket, 403, "text/plain", "LAN only");
                return;
            }
            InputStream in = socket.getInputStream();
            String first = line(in, 4096);
            if (first == null) return;
            String[] request = first.split(" ");
            // The request line is split on single spaces, so anything but exactly method, target
            // and version is rejected.
            if (request.length != 3) { reply(socket, 400, "text/plain", "Bad request"); return; }
            URI uri = new URI(request[1]);
            if (uri.isAbsolute() || uri.getRawAuthority() != null) {
                reply(socket, 400, "text/plain", "Bad target"); return;
            }
            Map<String,String> headers = new HashMap<String,String>();
            // The running total counts the request line and header text without line endings;
            // passing 16384 characters aborts the request.
            int seen = first.length();
            for (;;) {
                String header = line(in, 4096);
                if (header == null || header.equals("")) break;
                seen += header.length();
                if (seen > 16384) throw new IOException("headers too large");
                int colon = header.indexOf(':');
                // A colon at index 0 or no colon at all means an empty or missing header name.
                if (colon < 1) throw new IOException("bad header");
                String name = header.substring(0, colon).toLowerCase(Locale.US);
                // Names are lowercased first, so "Content-Length" and "content-length" count as
                // the same duplicate.
                if (headers.containsKey(name)) throw new IOException("duplicate header");
                headers.put(name, header.substring(colon + 1).trim());
            }
            // The token is checked before any routing, so even the page at "/" needs it.
            if (!authorized(uri.getRawQuery())) {
                reply(socket, 403, "application/json", "{\"error\":\"请重新扫描电视二维码\"}");
                return;
            }
            String method = request[0], path = uri.getPath();
            if (controller instanceof ImageController && path.startsWith("/api/images")) {
                ImageController media = (ImageController)controller;
                if (method.equals("GET") && path.equals("/api/images")) {
                    reply(socket, 200, "application/json", media.images());
                    return;
                }
                if (method.equals("GET") && path.startsWith("/api/images/")) {
                    String id = path.substring("/api/images/".length());
                    // The type is chosen only from the name's suffix: ".png" gives image/png,
                    // anything else image/jpeg.
                    replyBytes(socket, 200, id.endsWith(".png") ? "image/png" : "image/jpeg",
                            media.image(id));
                    return;
                }
                // Both image GET routes above return before this point, so only modifying image
                // requests are checked against Origin; a request with no Origin header passes.
                String mediaOrigin = headers.get("origin");
                String validMediaOrigin = "http://" + socket.getLocalAddress().getHostAddress()
                        + ":" + port();
                if (mediaOrigin != null && !mediaOrigin.equals(validMediaOrigin)) {
                    reply(socket, 403, "text/plain", "Origin rejected"); return;
                }
                if (method.equals("DELETE") && path.startsWith("/api/images/")) {
                    if (!authorized(uri.getRawQuery())) {
                        reply(socket, 403, "text/plain", "Pairing expired"); return;
                    }
                    reply(socket, 200, "application/json",
                            media.deleteImage(path.substring("/api/images/".length())));
                    return;
                }
                if (!method.equals("POST") || !path.equals("/api/images")) {
                    reply(socket, 404, "text/plain", "Not found"); return;
                }
                if (headers.containsKey("transfer-encoding")) {
                    reply(socket, 415, "text/plain", "Content-Length required");
                    return;
                }
                // A missing Content-Length makes parseInt throw, which the outer catch turns into
                // a 400 "Invalid request".
                int mediaLength = Integer.parseInt(headers.get("content-length"));
                // PosterImages.MAX_BYTES is 4 MiB. Zero-length bodies are also refused.
                if (mediaLength < 1 || mediaLength > PosterImages.MAX_BYTES) {
                    reply(socket, 413, "application/json", "{\"error\":\"每张图片最大4MB\"}");
                    return;
                }
                // Large bodies get fifteen seconds per read instead of four.
                socket.setSoTimeout(15000);
                byte[] raw = new byte[mediaLength];
                // A single read may return fewer bytes than asked, so the loop continues until the
                // buffer is full or the stream ends early.
                for (int off = 0; off < raw.length; ) {
                    int n = in.read(raw, off, raw.length - off);
                    if (n == -1) throw new IOException("short image");
                    off += n;
                }
                // The token is checked again with the current time after the body has arrived, so
                // a pairing that lapsed during a slow upload is refused.
                if (!authorized(uri.getRawQuery())) {
                    reply(socket, 403, "text/plain", "Pairing expired");
                    return;
                }
                // An exception from upload becomes a 400 with its message as JSON instead of
                // reaching the generic error reply.
                try { reply(socket, 200, "application/json", media.upload(raw)); }
                catch (Exception bad) {
                    reply(socket, 400, "application/json",
                            new JSONObject().put("error", bad.getMessage()).toString());
                }
                return;
            }
            if (method.equals("GET") && path.equals("/")) {
                reply(socket, 200, "text/html", html); return;
            }
            if (method.equals("GET") && path.equals("/api/state")) {
                reply(socket, 200, "application/json", controller.state()); return;
            }
            if (method.equals("GET") && path.equals("/api/logs") && controller instanceof DiagnosticController) {
                AppLog.info("logs.export", "LAN authenticated download");
                reply(socket, 200, "text/plain", ((DiagnosticController) controller).logs(), true); return;
            }
            // Because && binds tighter than ||, /api/config is always routed for POST, while
            // /api/control also requires a SettingsController.
            if (!method.equals("POST") || !(path.equals("/api/config")
                    || path.equals("/api/control") && controller instanceof SettingsController)) {
                reply(socket, 404, "text/plain", "Not found"); return;
            }
            String requestOrigin = headers.get("origin");
            String allowedOrigin = "http://" + socket.getLocalAddress().getHostAddress() + ":" + port();
            // As with images, the Origin must exactly match this server's own local address and
            // port when present.
            if (requestOrigin != null && !requestOrigin.equals(allowedOrigin)) {
                reply(socket, 403, "text/plain", "Origin rejected"); return;
            }
            String type = headers.get("content-type");
            if (type == null || !type.toLowerCase(Locale.US).startsWith("application/json")
                    || headers.containsKey("transfer-encoding")) {
                reply(socket, 415, "text/plain", "Expected JSON");
                return;
            }
            int length = Integer.parseInt(headers.get("content-length"));
            // JSON bodies are limited to 1 to 8192 bytes; a declared length of 0 is refused as
            // well.
            if (length < 1 || length > 8192) {
                reply(socket, 413, "text/plain", "Body too large");
                return;
            }
            byte[] raw = new byte[length];
            for (int off = 0; off < raw.length; ) {
                int n = in.read(raw, off, raw.length - off);
                if (n == -1) throw new IOException("short body");
                off += n;
            }
            if (!authorized(uri.getRawQuery())) {
                reply(socket, 403, "text/plain", "Pairing expired");
                return;
            }
            try {
                String body = new String(raw, "UTF-8");
                // The body is decoded as UTF-8 and sent to save for /api/config or to control for
                // /api/control.
                reply(socket, 200, "application/json", path.equals("/api/config")
                        ? controller.save(body) : ((SettingsController) controller).control(body));
            }
            catch (Exception bad) {
                reply(socket, 400, "application/json",
                        new JSONObject().put("error", bad.getMessage()).toString());
            }
        } catch (Exception failure) {
            AppLog.error("settings.request.failed", failure);
            try { reply(socket, 400, "text/plain", "Invalid request"); } catch (Exception ignored) {}
        } finally {
            // Every path through handle ends here, so each connection serves exactly one request.
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static void reply(Socket socket, int code, String type,
                              String body) throws IOException {
        reply(socket, code, type, body, false);
    }

    private static void replyBytes(Socket socket, int code, String type,
                                   byte[] body) throws IOException {
        // Unlike the text reply, no charset is appended because the body is raw bytes; the status
        // phrase is always "Response", whatever the code.
        String head = "HTTP/1.1 " + code + " Response\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\nCache-Control: no-store"
                + "\r\nX-Content-Type-Options: nosniff"
                + "\r\nReferrer-Policy: no-referrer\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private static void reply(Socket socket, int code, String type,
                              String body, boolean attachment) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters, so a body of "é" declares 2.
        byte[] raw = body.getBytes("UTF-8");
        String head = "HTTP/1.1 " + code + " Response\r\nContent-Type: " + type
                + "; charset=utf-8\r\nContent-Length: " + raw.length
                + "\r\nConnection: close\r\nCache-Control: no-store"
                + "\r\nX-Content-Type-Options: nosniff"
                + "\r\nReferrer-Policy: no-referrer\r\n"
                + (attachment ? "Content-Disposition: attachment; filename=caiying-diagnostics.txt\r\n" : "")
                + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes("US-ASCII"));
        out.write(raw);
        out.flush();
    }
}
