// A stand-in for the routing server, for local runs and tests. It answers any path with a plan
// signed by stubs/routing/signing.p12 (public key in stubs/routing/public_key.txt), taking nodes,
// update origin and ttl (seconds) from its data file; the revision is the file's modification time.
package cn.solrinex.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoutingServer {
  /** java cn.solrinex.stubs.RoutingServer [port [plan.json [signing.p12]]] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 27003;
    Path plan = Paths.get(args.length > 1 ? args[1] : "stubs/routing/plan.json");
    Path key = Paths.get(args.length > 2 ? args[2] : "stubs/routing/signing.p12");
    System.out.println("routing stand-in on port " + start(port, plan, key).port());
  }

  public static StubServer start(int port, Path plan, Path key) throws Exception {
    PrivateKey signing = (PrivateKey) StubServer.load(key).getKey("routing", StubServer.PASSWORD);
    Map<String, StubServer.Handler> handlers = new HashMap<>();
    handlers.put("/", exchange -> {
      Map<String, String> query = StubServer.query(exchange.getRequestURI().getRawQuery());
      String device = query.getOrDefault("device", "");
      if (device.isEmpty()) {
        StubServer.json(exchange, 400, new JSONObject().put("error", "device required"));
        return;
      }
      JSONObject data = new JSONObject(Files.readString(plan));
      List<String> avoid = Arrays.asList(query.getOrDefault("avoid", "").split(","));
      List<String> nodes = new ArrayList<>(), last = new ArrayList<>();
      JSONArray listed = data.getJSONArray("nodes");
      for (int i = 0; i < listed.length(); i++) (avoid.contains(listed.getString(i)) ? last : nodes).add(listed.getString(i));
      nodes.addAll(last);
      long now = System.currentTimeMillis() / 1000L;
      JSONObject claims = new JSONObject().put("sub", device)
          .put("revision", Files.getLastModifiedTime(plan).toMillis()).put("iat", now)
          .put("exp", now + data.getLong("ttl")).put("nodes", new JSONArray(nodes)).put("update", data.getString("update"));
      Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
      String signed = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
          + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(signing);
      signature.update(signed.getBytes(StandardCharsets.US_ASCII));
      StubServer.send(exchange, 200, "application/jwt",
          (signed + "." + base64.encodeToString(signature.sign())).getBytes(StandardCharsets.US_ASCII));
    });
    return new StubServer(port, handlers);
  }
}
