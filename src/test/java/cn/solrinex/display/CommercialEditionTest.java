/*
 * Drives MainActivity through the Host helpers against a local routing server on port 27003 and an
 * update server on 27004, both started once for the class in this JVM. The routing server serves a
 * plan read from a temporary file, signed with the keystore at stubs/routing/signing.p12, and the
 * file's modification time becomes the plan revision. Before each test, newProcess returns the
 * static ServiceEndpoints fields to their start state. The routing test calls it again mid-test
 * and keeps the "display" preferences, so that a restart reads back what was stored. The tests
 * cover the service notice, the licence gate and its menu, and routing failover, refusal and
 * restart.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.solrinex.stubs.RoutingServer;
import cn.solrinex.stubs.StubServer;
import cn.solrinex.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The commercial edition (src/commercial/assets packed first), run against the routing stand-in
 * and the update and licence stand-in on the plan's update origin. Conscrypt is off: the stand-ins
 * run in this JVM and their TLS side fails under it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommercialEditionTest {
  /**
   * Node origins shared with RoutingRulesTest; the plan lists them in the order A, B, C.
   */
  static final String A = RoutingRulesTest.A, B = RoutingRulesTest.B, C = RoutingRulesTest.C;
  private static File planFile;
  private static StubServer routingServer, updateServer;
  private SharedPreferences prefs;

  @BeforeClass
  public static void standIns() throws Exception {
    // The plan names the three nodes, the update origin and a ttl of 3600; the routing test
    // compares this file's modification time with the stored revision.
    planFile = File.createTempFile("plan", ".json");
    Files.writeString(planFile.toPath(), "{\"nodes\":[\"" + A + "\",\"" + B + "\",\"" + C + "\"],\"update\":\""
        + RoutingRulesTest.UPDATE + "\",\"ttl\":3600}");
    routingServer = RoutingServer.start(27003, planFile.toPath(), Paths.get("stubs/routing/signing.p12"));
    // The licence test's update check expects this server to leave version 1.0 as current.
    updateServer = UpdateServer.start(27004, Paths.get("target/no-release.json"), "unused");
  }

  @AfterClass
  public static void stop() {
    routingServer.stop();
    updateServer.stop();
    planFile.delete();
  }

  @Before
  public void newProcess() {
    // Static fields outlive a single test, so they go back to no plan, required off, and data
    // served from the update origin.
    ReflectionHelpers.setStaticField(ServiceEndpoints.class, "required", false);
    ReflectionHelpers.setStaticField(ServiceEndpoints.class, "plan", null);
    ReflectionHelpers.setStaticField(ServiceEndpoints.class, "data", UpdateRelease.ORIGIN);
    // The preferences the activity writes; tests read the notice flag and the stored routing
    // revision and envelope from them.
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("display", 0);
  }

  /** Asks for a plan now rather than at the client's random first poll. */
  private static RoutingClient fetchPlan(MainActivity activity) {
    // Setting nextRefresh to 0 makes refresh fetch at once instead of at the scheduled poll.
    RoutingClient routing = ReflectionHelpers.getField(activity, "routing");
    ReflectionHelpers.setField(routing, "nextRefresh", 0L);
    routing.refresh();
    return routing;
  }

  @Test
  public void serviceNoticeComesBeforeNetworkUseAndCanBeWithdrawn() throws Exception {
    MainActivity activity = Host.start();
    // Before acceptance the top view holds the notice text together with its exit choice.
    String notice = Host.texts(Host.top(activity));
    assertTrue(notice, notice.contains("使用说明、隐私与售后") && notice.contains("退出应用"));
    // After a second with no licence log entry, no licence call has run before acceptance.
    Host.pump(1000);
    assertFalse(AppLog.snapshot().contains("license."));
    assertTrue(Host.click(activity, "同意并联网使用"));
    Host.pump(200);
    assertTrue(prefs.getBoolean("serviceNoticeAcceptedV1", false));
    // Once the notice is accepted a licence refresh runs, and within 12 seconds it is logged as
    // failed.
    assertTrue(Host.until(() -> AppLog.snapshot().contains("license.refresh.failed"), 12000));
    // The settings dialog opens only over the board, which an active licence shows.
    activity.settings();
    assertTrue(Host.click(activity, "使用说明、隐私与售后"));
    Host.pump(200);
    // Withdrawing consent clears the flag and finishes the activity.
    assertTrue(Host.click(activity, "停止联网并退出"));
    Host.pump(200);
    assertFalse(prefs.getBoolean("serviceNoticeAcceptedV1", true));
    assertTrue(activity.isFinishing());

    // Because the flag is cleared, a new start shows the notice again, and its exit choice also
    // finishes.
    MainActivity again = Host.start();
    assertTrue(Host.click(again, "退出应用"));
    Host.pump(200);
    assertTrue(again.isFinishing());
  }

  @Test
  public void licenceGateHoldsTheBoardAndShowsTheRefusal() throws Exception {
    // With the notice already accepted, the gate is the first screen after the splash.
    prefs.edit().putBoolean("serviceNoticeAcceptedV1", true).commit();
    MainActivity activity = Host.create();
    fetchPlan(activity);
    Host.passSplash(activity);
    assertTrue(Host.until(() -> ServiceEndpoints.routing() != null, 12000));
    Object content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Without a licence, the board view is not installed as the content.
    assertFalse(content instanceof TvBoard);
    String gate = Host.texts(Host.top(activity));
    assertTrue(gate, gate.contains("设备码  尚未登记") && gate.contains("连接网络后点击重试"));

    // The menu key opens the gate's dialog, whose text appears once the refresh attempt ends.
    Host.key(activity, KeyEvent.KEYCODE_MENU);
    assertTrue(Host.until(() -> Host.texts(Host.top(activity)).contains("请检查网络后点击刷新"), 12000));
    assertTrue(Host.texts(Host.top(activity)).contains("扫码激活"));
    assertTrue(Host.click(activity, "关闭"));
    // Counts the failures logged so far; the until loop keeps pressing retry until a new failure
    // is logged.
    int checks = Host.logged("license.refresh.failed");
    assertTrue(Host.until(() -> Host.click(activity, "重试") && Host.logged("license.refresh.failed") > checks, 12000));
    assertTrue(Host.click(activity, "检查更新"));
    assertTrue(Host.until(() -> "当前已是最新版本（1.0）".equals(ShadowToast.getTextOfLatestToast()), 12000));
    assertTrue(Host.click(activity, "诊断日志"));
    assertTrue(Host.until(() -> Host.dialog() != null && Host.texts(Host.top(activity)).contains("彩映诊断日志"), 12000));
    // At the end the licence is neither active nor allowed to fetch data.
    assertFalse(activity.licenses.active() || activity.licenses.canFetchData());
  }

  @Test
  public void routingInstallsVerifiedPlansAndFailsOverToTheNextNode() throws Exception {
    MainActivity activity = Host.create();
    RoutingClient routing = fetchPlan(activity);
    assertTrue(Host.until(() -> ServiceEndpoints.routing() != null, 12000));
    // The first node in plan order becomes the data origin.
    assertEquals(A, ServiceEndpoints.dataOrigin());
    assertEquals(RoutingRulesTest.UPDATE, ServiceEndpoints.updateOrigin());
    long revision = prefs.getLong("routingRevision", 0);
    assertEquals(planFile.lastModified(), revision);
    // The activity's data endpoint follows the installed origin.
    assertTrue(Host.until(() -> (A + "/lottery.json").equals(ReflectionHelpers.getField(activity, "endpoint")), 12000));

    // A 503 moves to the next node, and the next plan request names the paused one in avoid.
    routing.failed(A, 503, 30);
    // A 503 pauses A for 30 and switches to the next node at once.
    assertEquals(B, ServiceEndpoints.dataOrigin());
    fetchPlan(activity);
    // The next plan is expected to list the paused A last.
    assertTrue(Host.until(() -> ServiceEndpoints.routing().nodes.equals(List.of(B, C, A)), 12000));
    // A failed connection moves on at its second failure.
    routing.failed(B, 0, 30);
    routing.failed(B, 0, 30);
    assertEquals(C, ServiceEndpoints.dataOrigin());

    // An older revision is refused and the stored plan stays.
    RoutingPlan stored = ServiceEndpoints.routing();
    String envelope = prefs.getString("routingEnvelope", "");
    // Moves the file's time back a minute, so the next plan carries an older revision than the
    // stored one.
    assertTrue(planFile.setLastModified(revision - 60000));
    int failures = Host.logged("routing.fetch.failed");
    fetchPlan(activity);
    assertTrue(Host.until(() -> Host.logged("routing.fetch.failed") > failures, 12000));
    // The refusal leaves both the installed plan object and the stored envelope untouched.
    assertSame(stored, ServiceEndpoints.routing());
    assertEquals(envelope, prefs.getString("routingEnvelope", ""));
    // Restores the time so that later plans are current again.
    assertTrue(planFile.setLastModified(revision));

    // After a restart the stored plan and node are in use before any request.
    routing.close();
    // Resets the statics only; the preferences still hold the stored plan and the chosen node C.
    newProcess();
    MainActivity restarted = Host.create();
    assertNotEquals(null, ServiceEndpoints.routing());
    assertEquals(C, ServiceEndpoints.dataOrigin());
    assertEquals(C + "/lottery.json", ReflectionHelpers.getField(restarted, "endpoint"));
  }
}
