// A stand-in for the update server and the licence server (both on the update origin; the licence
// service always refuses), for local runs and tests. The release is a JSON file (notes, apk = the
// package file's path from it); package, versions and min_sdk are read from that file with aapt, its
// size and SHA-256 computed from it. No such file or package means no update.
package cn.solrinex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateServer {
  /** java cn.solrinex.stubs.UpdateServer [port [release.json [token]]]; the token defaults to the asset's. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 27002;
    Path release = Paths.get(args.length > 1 ? args[1] : "stubs/update/release.json");
    String token = args.length > 2 ? args[2] : new URL(new JSONObject(Files.readString(
        Paths.get("src/main/assets/default-update.json"))).getString("endpoint")).getQuery().replaceFirst("^token=", "");
    System.out.println("update and licence stand-in on port " + start(port, release, token).port());
  }

  public static StubServer start(int port, Path release, String token) throws Exception {
    Map<String, StubServer.Handler> handlers = new HashMap<>();
    handlers.put("/api/v1/app-update", exchange -> {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        StubServer.json(exchange, 401, new JSONObject().put("error", "Update token invalid"));
        return;
      }
      release(exchange, release, "/api/v1/app-update");
    });
    // The licensed edition's check: the same release, asked without a token.
    handlers.put("/api/v2/app-update", exchange -> release(exchange, release, "/api/v2/app-update"));
    // The licence service is never enabled here: its key answer says so and every other call is refused.
    handlers.put("/api/v1/license/", exchange -> {
      if (exchange.getRequestURI().getPath().equals("/api/v1/license/public-key")) {
        StubServer.json(exchange, 200, new JSONObject().put("enabled", false));
      } else {
        StubServer.json(exchange, 403, new JSONObject().put("error", "Device signature or authorization invalid"));
      }
    });
    return new StubServer(port, handlers);
  }

  private static void release(HttpExchange exchange, Path release, String base) throws Exception {
    JSONObject meta = Files.exists(release) ? new JSONObject(Files.readString(release)) : null;
    Path apk = meta == null ? null : release.resolveSibling((String) meta.remove("apk"));
    boolean ready = apk != null && Files.isRegularFile(apk);
    if (ready) badging(apk, meta);
    String path = exchange.getRequestURI().getPath();
    if (path.equals(base)) {
      if (!ready) {
        StubServer.json(exchange, 200, new JSONObject().put("available", false));
        return;
      }
      byte[] data = Files.readAllBytes(apk);
      StubServer.json(exchange, 200, meta.put("available", true).put("size", data.length).put("sha256",
          HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))));
    } else if (ready && path.equals(base + "/apk/" + meta.getInt("version_code"))) {
      StubServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    } else {
      StubServer.json(exchange, 404, new JSONObject().put("error", "Not found"));
    }
  }

  /** The package's manifest fields, as `aapt dump badging` reads them from the file. */
  private static void badging(Path apk, JSONObject meta) throws Exception {
    Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
    String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    aapt.waitFor();
    Matcher name = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(out);
    Matcher sdk = Pattern.compile("sdkVersion:'(\\d+)'").matcher(out);
    if (!name.find() || !sdk.find()) throw new IOException("Not a package: " + apk);
    meta.put("package", name.group(1)).put("version_code", Integer.parseInt(name.group(2)))
        .put("version_name", name.group(3)).put("min_sdk", Integer.parseInt(sdk.group(1)));
  }
}
