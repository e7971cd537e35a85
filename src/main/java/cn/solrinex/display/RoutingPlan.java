package cn.solrinex.display;

import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A verified, immutable routing assignment. The envelope is a compact RS256 JWS
 * (header.payload.signature, unpadded base64url) whose claims are sub, revision, iat, exp,
 * nodes (https origins) and update (an https origin).
 */
final class RoutingPlan {
  final List<String> nodes;
  final String update;
  final long revision;
  final long issued;
  private final long expires;

  private RoutingPlan(List<String> nodes, String update, long revision, long issued, long expires) {
    this.nodes = nodes;
    this.update = update;
    this.revision = revision;
    this.issued = issued;
    this.expires = expires;
  }

  static RoutingPlan verify(String envelope, String publicKey, String subject, long nowSeconds,
      long minRevision, long minIssued) throws Exception {
    String[] parts = envelope.trim().split("\\.", -1);
    if (parts.length != 3) {
      throw new Exception("Invalid routing plan");
    }
    JSONObject header = new JSONObject(new String(LicenseWire.decode(parts[0]), "UTF-8"));
    if (!header.getString("alg").equals("RS256")) {
      throw new Exception("Invalid routing plan");
    }
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(LicenseWire.decode(publicKey))));
    // Signed over the header and payload text exactly as received.
    verifier.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
    if (!verifier.verify(LicenseWire.decode(parts[2]))) {
      throw new Exception("Invalid routing signature");
    }
    JSONObject claims = new JSONObject(new String(LicenseWire.decode(parts[1]), "UTF-8"));
    long revision = claims.getLong("revision");
    long issued = claims.getLong("iat");
    String update = claims.getString("update");
    JSONArray list = claims.getJSONArray("nodes");
    ArrayList<String> nodes = new ArrayList<String>();
    for (int i = 0; i < list.length(); i++) {
      String node = list.getString(i);
      if (!origin(node)) {
        throw new Exception("Invalid routing node");
      }
      nodes.add(node);
    }
    // Equal floors pass: the cached envelope is checked against floors taken from itself.
    if (!claims.getString("sub").equals(subject) || revision < minRevision || issued < minIssued
        || nodes.isEmpty() || !origin(update)) {
      throw new Exception("Invalid routing claims");
    }
    return new RoutingPlan(Collections.unmodifiableList(nodes), update, revision, issued,
        claims.getLong("exp"));
  }

  boolean valid(long nowSeconds) {
    return issued <= nowSeconds && nowSeconds < expires;
  }

  // scheme://host[:port], the port only when the URL names one.
  static String originOf(URL url) {
    return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
  }

  // An https origin written exactly as originOf writes it: no path, query, user info or slash.
  private static boolean origin(String value) throws Exception {
    URL url = new URL(value);
    return ServiceEndpoints.https(url) && value.equals(originOf(url));
  }
}
