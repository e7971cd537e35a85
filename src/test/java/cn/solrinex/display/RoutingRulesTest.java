/*
 * Tests the signed routing plan, the service origins it installs and node failover. Plans are
 * built as three base64url parts, header.claims.signature, signed with RS256 using a key read from
 * files under stubs/routing, so verify is checked against real signatures. ServiceEndpoints keeps
 * static state, so the endpoints test first resets its private fields by reflection; install then
 * changes which origins later calls allow.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The signed routing plan, the service origins it sets and the node failover. */
public class RoutingRulesTest {
  /**
   * Three node origins plus the update origin, all https on one host with different ports; the
   * node and update checks compare against these.
   */
  static final String A = "https://upgrade.example:27011", B = "https://upgrade.example:27012",
      C = "https://upgrade.example:27013", UPDATE = "https://upgrade.example:27004";
  /**
   * The plan's sub must equal the subject passed to verify; a different 64-character subject is
   * refused below.
   */
  static final String DEVICE = "d".repeat(64);
  private static PrivateKey key;
  private static String publicKey;

  @BeforeClass
  public static void keys() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (var in = Files.newInputStream(Paths.get("stubs/routing/signing.p12"))) { store.load(in, "changeit".toCharArray()); }
    key = (PrivateKey) store.getKey("routing", "changeit".toCharArray());
    publicKey = Files.readString(Paths.get("stubs/routing/public_key.txt")).trim();
  }

  static String b64(String text) {
    // Base64url without padding, the encoding used for all three parts of the envelope.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  static String sign(JSONObject claims, PrivateKey with) throws Exception {
    // The signature covers the ASCII bytes of "header.claims", and the signature is appended as
    // the third part.
    String signed = b64("{\"alg\":\"RS256\"}") + "." + b64(claims.toString());
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(with);
    signature.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
  }

  static JSONObject claims(long revision, long issued, String update, String... nodes) throws Exception {
    // The plan expires 3600 seconds after its issue time, so it is valid from iat up to but not
    // including iat+3600.
    return new JSONObject().put("sub", DEVICE).put("revision", revision).put("iat", issued)
        .put("exp", issued + 3600).put("nodes", new JSONArray(nodes)).put("update", update);
  }

  static RoutingPlan plan(String... nodes) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    // A fresh plan with revision 1, issued now and verified with zero floors, so it passes
    // whenever its nodes are acceptable.
    return RoutingPlan.verify(sign(claims(1, now, UPDATE, nodes), key), publicKey, DEVICE, now, 0, 0);
  }

  private static void refused(String envelope, String subject, long minRevision, long minIssued) {
    try {
      // minIssued serves as both the current time and the issue-time floor. Any exception counts
      // as a refusal, so this does not show which check refused.
      RoutingPlan.verify(envelope, publicKey, subject, minIssued, minRevision, minIssued);
      fail("accepted " + envelope);
    } catch (Exception expected) {
    }
  }

  @Test
  public void verifyTakesTheSignedPlanAndRefusesEveryOther() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String good = sign(claims(5, now, UPDATE, A, B), key);
    // Floors equal to the plan's own revision and issue time pass.
    RoutingPlan plan = RoutingPlan.verify(good, publicKey, DEVICE, now, 5, now);
    assertEquals(List.of(A, B), plan.nodes);
    assertEquals(UPDATE, plan.update);
    assertEquals(5, plan.revision);
    assertTrue(plan.valid(now));
    // Expiry is exclusive: at iat+3600 the plan is no longer valid.
    assertFalse(plan.valid(now + 3600));
    String[] parts = good.split("\\.");
    // New claims (revision 6) under the old signature are refused: the signature covers the claims
    // part.
    refused(parts[0] + "." + b64(claims(6, now, UPDATE, A, B).toString()) + "." + parts[2], DEVICE, 0, now);
    KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
    other.initialize(2048);
    // A well-formed plan signed by a different RSA key is refused.
    refused(sign(claims(5, now, UPDATE, A), other.generateKeyPair().getPrivate()), DEVICE, 0, now);
    refused(good, "e".repeat(64), 0, now);
    // Revision 5 is below a floor of 6; plans older than the last accepted revision are refused.
    refused(good, DEVICE, 6, now);
    // The current time is still inside the plan's hour here, so only the issue-time floor of now+1
    // refuses it.
    refused(good, DEVICE, 0, now + 1);
    // A plan with no nodes is refused, as are plain-http nodes, nodes carrying a path, and a
    // plain-http update origin.
    refused(sign(claims(5, now, UPDATE), key), DEVICE, 0, now);
    refused(sign(claims(5, now, UPDATE, "http://upgrade.example:27011"), key), DEVICE, 0, now);
    refused(sign(claims(5, now, UPDATE, A + "/feed"), key), DEVICE, 0, now);
    refused(sign(claims(5, now, "http://upgrade.example:27004", A), key), DEVICE, 0, now);
  }

  @Test
  public void endpointsFollowTheInstalledPlan() throws Exception {
    // Resets ServiceEndpoints' static fields so this test does not depend on earlier tests:
    // routing not required, no plan, data origin set to the built-in one.
    for (String[] field : new String[][] {{"required", null}, {"plan", null}, {"data", UpdateRelease.ORIGIN}}) {
      Field f = ServiceEndpoints.class.getDeclaredField(field[0]);
      f.setAccessible(true);
      f.set(null, field[0].equals("required") ? Boolean.FALSE : field[1]);
    }
    URL builtIn = new URL(UpdateRelease.ORIGIN + "/api/v1/license/public-key");
    assertEquals(UpdateRelease.ORIGIN, ServiceEndpoints.dataOrigin());
    // The second argument true selects the update/license side. Before routing is required, the
    // built-in origin passes both checks.
    assertTrue(ServiceEndpoints.allowed(builtIn, true) && ServiceEndpoints.allowedLicense(builtIn));
    assertFalse(ServiceEndpoints.allowed(new URL("http://upgrade.example:27002/x"), true));
    assertFalse(ServiceEndpoints.https(new URL("https://user@upgrade.example:27002/")));
    // Once routing is required, the built-in origin is refused everywhere until a plan is
    // installed.
    ServiceEndpoints.requireRouting();
    assertFalse(ServiceEndpoints.allowed(builtIn, true) || ServiceEndpoints.allowedLicense(builtIn));

    // Installing a plan makes its first node the data origin and its update origin serve both
    // update and license calls.
    ServiceEndpoints.install(plan(A, B));
    assertEquals(A, ServiceEndpoints.dataOrigin());
    assertEquals(UPDATE, ServiceEndpoints.updateOrigin());
    assertEquals(UPDATE, ServiceEndpoints.licenseOrigin());
    assertTrue(ServiceEndpoints.allowed(new URL(A + "/lottery.json"), false));
    // Only the currently selected node is allowed for data, not every node in the plan.
    assertFalse(ServiceEndpoints.allowed(new URL(B + "/lottery.json"), false));
    assertTrue(ServiceEndpoints.allowed(new URL(UPDATE + "/api/v2/app-update"), true));
    assertFalse(ServiceEndpoints.allowed(new URL(A + "/api/v2/app-update"), true));
    // select moves only from the current node to another node of the plan. B is not current and C
    // is not in the plan; A to B succeeds.
    assertFalse(ServiceEndpoints.select(B, A));
    assertFalse(ServiceEndpoints.select(A, C));
    assertTrue(ServiceEndpoints.select(A, B));
    assertEquals(B, ServiceEndpoints.dataOrigin());
    // The selected node B is still in the new plan, so it is kept even though C comes first.
    ServiceEndpoints.install(plan(C, B));
    assertEquals(B, ServiceEndpoints.dataOrigin());
    // B is gone from this plan, so the data origin falls back to the plan's first node.
    ServiceEndpoints.install(plan(C));
    assertEquals(C, ServiceEndpoints.dataOrigin());
  }

  @Test
  public void failoverCoolsFailedNodesAndNamesThemForTheNextPlan() throws Exception {
    RoutingPlan plan = plan(A, B, C);
    NodeFailover failover = new NodeFailover();
    // Code 0 stands for a request with no HTTP response. It is retryable along with 429 and 503;
    // 404 and 500 are not.
    assertTrue(NodeFailover.retryable(429) && NodeFailover.retryable(503) && NodeFailover.retryable(0));
    assertFalse(NodeFailover.retryable(404) || NodeFailover.retryable(500));
    // A non-retryable 404 leaves the current node in place; the following 503 moves on to B and
    // starts A's pause.
    assertEquals(A, failover.failed(plan, A, 404, 30, 1000, 0));
    assertEquals(B, failover.failed(plan, A, 503, 30, 1000, 0));
    // exclusions lists the nodes still paused at the given time, joined by commas in plan order.
    assertEquals(A, failover.exclusions(plan, 1000));
    // A failed connection moves on only at its second failure since the last success.
    assertEquals(B, failover.failed(plan, B, 0, 30, 1000, 0));
    failover.succeeded(B);
    // succeeded reset B's count, so this failure is again the first and B stays.
    assertEquals(B, failover.failed(plan, B, 0, 30, 1000, 0));
    assertEquals(C, failover.failed(plan, B, 0, 30, 1000, 0));
    assertEquals(A + "," + B, failover.exclusions(plan, 2000));
    // With every node cooling the failed one stays; expired pauses are forgotten.
    assertEquals(C, failover.failed(plan, C, 429, 30, 2000, 0));
    // By 40000 every pause taken with 30 at times 1000 and 2000 has lapsed, so nothing is
    // excluded.
    assertEquals("", failover.exclusions(plan, 40000));
    // Zero and negative inputs give the lowest delay, 1000; very large inputs give 360000.
    assertEquals(1000, NodeFailover.retryDelay(0, -5));
    assertEquals(360000, NodeFailover.retryDelay(600, 99999));
  }
}
