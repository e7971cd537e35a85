/*
 * Drives MainActivity's live-data jobs end to end against a local DataServer that serves a
 * temporary copy of the feed file: the data-source dialog, fetching and caching a snapshot, the
 * history sync and its manifest, push updates and epoch resets, and failure statuses. Each test
 * seeds preferences, starts the activity through Host, then changes the file or the server and
 * waits, with this class's own until, for the model, the status, the preferences or AppLog's event
 * counts to show the result. Every activity is tracked so that the teardown can destroy it before
 * the server stops.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import cn.solrinex.stubs.DataServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The live-data jobs through MainActivity against the data-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {
  private File data;
  private DataServer server;
  private String url;
  private final List<MainActivity> started = new ArrayList<>();
  /**
   * The preferences the app itself reads, so a test can seed endpoint or displayConfig before
   * start and read back what the app saved.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("display", 0);

  @Before
  public void serve() throws Exception {
    // The feed is copied to a temp file so tests can rewrite it freely; port 0 lets the server
    // take a free port, which is then read back into url.
    data = File.createTempFile("feed", ".json");
    Files.copy(Paths.get("stubs/data/feed.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    server = DataServer.start(0, data);
    url = "http://localhost:" + server.port() + "/lottery.json";
  }

  @After
  public void stop() {
    // Activities are destroyed before the server stops, so none of their threads keeps calling it.
    for (MainActivity activity : started) activity.onDestroy();
    // One test stops the server itself, so a second stop may throw; that is ignored.
    try {
      server.stop();
    } catch (RuntimeException stoppedAlready) {
    }
    data.delete();
  }

  @Test
  public void dataSourceDialogSavesValidRefusesInvalidAndEmptyMeansDemo() throws Exception {
    MainActivity activity = track(Host.start());
    // A non-HTTP scheme and a string that is no URL are both refused: the input shows the error
    // and the dialog stays open, so it is dismissed by hand before the next try.
    for (String bad : new String[] { "ftp://x", "not a url" }) {
      EditText input = source(activity, bad);
      assertEquals("请输入有效的 HTTP 或 HTTPS 地址", String.valueOf(input.getError()));
      assertTrue(Host.dialog().isShowing());
      Host.dialog().dismiss();
      Host.pump(100);
    }
    // A valid URL is saved under endpoint and fetched at once; 2026150 is the latest ssq period in
    // the feed file.
    source(activity, url);
    assertEquals(url, prefs.getString("endpoint", null));
    assertTrue(until(() -> latest(activity, "ssq").equals("2026150"), 8000));
    // An empty source is saved as an empty string, not removed, and the board falls back to the
    // demo feed.
    source(activity, "");
    assertEquals("", prefs.getString("endpoint", null));
    assertTrue(Host.model(activity).feed().demo);
  }

  @Test
  public void snapshotIsShownCachedAndRestoredAfterARestart() throws Exception {
    prefs.edit().putString("endpoint", url).commit();
    MainActivity activity = track(Host.start());
    // Exactly one successful fetch, and a status that carries the sync part.
    assertTrue(until(() -> Host.logged("feed.fetch.ok") == 1 && Host.model(activity).status().contains(" · 数据同步 "), 8000));
    assertEquals("2026150", latest(activity, "ssq"));
    assertFalse(Host.model(activity).feed().demo);
    assertTrue(prefs.getString("cache", "").contains("2026150"));
    // A restart shows the cache at once, before the next fetch (stepped task by task).
    activity.onPause();
    MainActivity again = track(Host.create());
    while (!again.splash.started()) Host.pump(20);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Stepping one task at a time and checking after each catches the loaded-from-cache status
    // before the next fetch replaces it; 2000 tasks is the cap.
    for (int i = 0; i < 2000 && !Host.model(again).status().startsWith("已载入"); i++) looper.runOneTask();
    assertTrue(Host.model(again).status(), Host.model(again).status().startsWith("已载入"));
    assertEquals("2026150", latest(again, "ssq"));
  }

  @Test
  public void historySyncPostsManifestGetsOnlyChangedMonthsAndFallsBackToGet() throws Exception {
    prefs.edit().putString("endpoint", url).commit();
    MainActivity activity = track(Host.start());
    assertTrue(until(() -> Host.logged("history.sync.ok") == 1 && Host.model(activity).status().startsWith("实时连接"), 8000));
    // A refresh runs a second sync and fetch, so the history sync is logged twice.
    activity.refresh();
    assertTrue(until(() -> Host.logged("history.sync.ok") == 2 && Host.logged("feed.fetch.ok") == 2, 8000));
    // The text after the first and after the second history.sync.ok is split on spaces; fields 1
    // and 2 are key=value pairs whose numbers bytes() reads.
    String[] first = AppLog.snapshot().split("history.sync.ok")[1].split("\n")[0].split(" "), again = AppLog.snapshot().split("history.sync.ok")[2].split("\n")[0].split(" ");
    // The second manifest names the months held; the answer then carries their hashes only.
    assertTrue(bytes(again[1]) > bytes(first[1]) && bytes(again[2]) * 4 < bytes(first[2]));
    assertEquals("2026150", latest(activity, "ssq"));
    // With server.sync(false), the test expects a 404 on the legacy path logged and a third fetch
    // that still brings the same draw.
    server.sync(false);
    activity.refresh();
    assertTrue(until(() -> AppLog.snapshot().contains("history.sync.legacy status=404") && Host.logged("feed.fetch.ok") == 3, 8000));
    assertEquals("2026150", latest(activity, "ssq"));
  }

  @Test
  public void pushShowsAnAddedDrawAndAResetFetchesAgain() throws Exception {
    prefs.edit().putString("endpoint", url).commit();
    MainActivity activity = track(Host.start());
    assertTrue(until(() -> Host.model(activity).status().startsWith("实时连接"), 8000));
    JSONObject feed = new JSONObject(read());
    JSONObject ssq = feed.getJSONArray("games").getJSONObject(0);
    // The next draw is built from the current one: the old latest moves into history and a copy
    // becomes latest with period 2026151 and a later drawTime.
    ssq.put("history", new JSONArray().put(ssq.getJSONObject("latest")));
    ssq.put("latest", new JSONObject(ssq.getJSONObject("latest").toString()).put("period", "2026151")
        .put("drawTime", "2026-12-17 21:15"));
    write(feed);
    // Only the file changes, so the new draw must arrive over the push, within 5 s, with the
    // status still live.
    assertTrue(until(() -> latest(activity, "ssq").equals("2026151"), 5000));
    assertTrue(Host.model(activity).status().startsWith("实时连接"));
    int fetches = Host.logged("feed.fetch.ok");
    // A changed epoch is expected to bring a fresh fetch whose snapshot, new epoch included, ends
    // up in the cache.
    write(feed.put("epoch", "0d1d2c3a-8b4e-4f0a-9c71-2d5e8a9b0c42"));
    assertTrue(until(() -> Host.logged("feed.fetch.ok") > fetches
        && prefs.getString("cache", "").contains("0d1d2c3a"), 12000));
  }

  @Test
  public void errorsShowTheirReasonsDelayAndKeepTheCache() throws Exception {
    // The board is set to qxc, a game the feed file has no data for.
    prefs.edit().putString("displayConfig", "{\"game1\":\"qxc\"}").putString("endpoint", url).commit();
    MainActivity activity = track(Host.start());
    // Never synced, the board says 未更新 (DataFreshness); the reason is the status it keeps.
    assertTrue(until(() -> status(activity).equals("更新失败 · 所选彩种暂无数据，可切换彩种"), 8000));

    activity.onPause();
    // The config is removed so the next start uses the default games again.
    prefs.edit().remove("displayConfig").commit();
    // One failure with status 429 is queued for the next request.
    server.failNext(1, 429, 30);
    MainActivity busy = track(Host.start());
    assertTrue(until(() -> status(busy).equals("更新失败 · 数据服务繁忙，自动重试"), 8000));
    busy.refresh(); // Retry-After holds the next fetch back
    // Read straight after refresh, without running the looper, the busy status must still stand.
    assertEquals("更新失败 · 数据服务繁忙，自动重试", status(busy));

    busy.onPause();
    MainActivity live = track(Host.start());
    assertTrue(until(() -> Host.model(live).status().startsWith("实时连接"), 8000));
    int failures = Host.logged("feed.fetch.failed");
    server.stop();
    // The fallback fetch fails; the push reconnect that follows it at once shows 连接中断 over its reason.
    assertTrue(until(() -> Host.logged("feed.fetch.failed") > failures, 10000));
    // After the failed fetch the cached draw is kept, and the board does not fall back to demo
    // data.
    assertEquals("2026150", latest(live, "ssq"));
    assertFalse(Host.model(live).feed().demo);
  }

  /** The activity, ended after the test so that none of its threads outlives it. */
  private MainActivity track(MainActivity activity) {
    started.add(activity);
    return activity;
  }

  /**
   * Opens settings, presses the button for setting the source on the TV, types into the dialog's
   * first EditText and saves; the pumps give each dialog time to show. The input is returned so
   * the caller can read its error.
   */
  private EditText source(MainActivity activity, String value) throws Exception {
    activity.settings();
    Host.pump(100);
    assertTrue(Host.click(activity, "电视上设置数据源"));
    Host.pump(200);
    EditText input = Host.first(Host.dialog().getWindow().getDecorView(), EditText.class);
    input.setText(value);
    assertTrue(Host.click(activity, "保存"));
    Host.pump(100);
    return input;
  }

  private static String status(MainActivity activity) {
    // The activity's private status field, read by reflection, which holds the failure reason
    // rather than the board's text.
    return ReflectionHelpers.getField(activity, "status");
  }

  private static String latest(MainActivity activity, String id) {
    // An empty string for a missing game keeps the equals checks in until false instead of
    // throwing.
    for (Feed.Game game : Host.model(activity).feed().games) if (game.id.equals(id)) return game.latest.period;
    return "";
  }

  /**
   * Runs the main looper in real time, one task at a time, until the condition holds (checked
   * after every task, so a passing state is seen); false after ms.
   */
  private static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long last = System.currentTimeMillis(), end = last + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) return false;
      // Queued tasks run one by one; only when the looper is idle does its clock advance, by the
      // real time that passed, so delayed work comes due as on a device.
      if (!looper.isIdle()) {
        looper.runOneTask();
      } else {
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        looper.idleFor(Duration.ofMillis(now - last));
        last = now;
      }
    }
    return true;
  }

  private static int bytes(String field) {
    // The number after the first '=': "x=1234" gives 1234; a field that is no number throws
    // NumberFormatException.
    return Integer.parseInt(field.substring(field.indexOf('=') + 1));
  }

  private String read() throws Exception {
    return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
  }

  private void write(JSONObject feed) throws Exception {
    // Rewrites the file the server serves, in UTF-8, as read() reads it back.
    Files.write(data.toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
  }
}
