// A stand-in for the app's https services' TLS front (stubs/tls/server.p12, a self-signed
// certificate for the update host), for local runs and tests.
package cn.solrinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
  static final char[] PASSWORD = "changeit".toCharArray();
  private final HttpsServer server;

  interface Handler { void handle(HttpExchange exchange) throws Exception; }

  /** Serves the handlers by path prefix on the loopback interface; port 0 picks a free port. */
  StubServer(int port, Map<String, Handler> handlers) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(load(Paths.get("stubs/tls/server.p12")), PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
      Handler handler = entry.getValue();
      server.createContext(entry.getKey(), exchange -> {
        try {
          handler.handle(exchange);
        } catch (Exception error) {
          error.printStackTrace();
          send(exchange, 500, "application/json", "{\"error\":\"Internal error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
          exchange.close();
        }
      });
    }
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  static KeyStore load(Path file) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(file)) { store.load(input, PASSWORD); }
    return store;
  }

  /** The parameters of a raw query string, decoded; a name without a value maps to "". */
  static Map<String, String> query(String raw) {
    HashMap<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
    send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
