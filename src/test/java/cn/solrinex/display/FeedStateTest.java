/*
 * Checks FeedState, which holds a feed snapshot as JSON and applies deltas to it. Each delta has
 * an epoch, a cursor and events that add, replace or remove draws or clear a game, and apply
 * returns the new raw JSON. A delta whose cursor is not past the current one changes nothing. A
 * foreign epoch, a catalog event, or an event that would empty a game throws "Snapshot required"
 * and leaves the state as it was. The helpers build a two-game snapshot at cursor 10 and deltas
 * against it.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedStateTest {
  /**
   * Epoch of the test snapshot; deltas must carry it to apply, and HistorySyncTest reuses it.
   */
  static final String EPOCH = "6f1d2c3a-8b4e-4f0a-9c71-2d5e8a9b0c41";

  /**
   * A draw with seven numbers and colours, six red and a blue last, under the snapshot key
   * drawTime.
   */
  static JSONObject draw(String period, String time) throws Exception {
    return new JSONObject().put("period", period).put("drawTime", time)
        .put("numbers", new JSONArray("[\"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\"]"))
        .put("colors", new JSONArray("[\"red\",\"red\",\"red\",\"red\",\"red\",\"red\",\"blue\"]"));
  }

  /**
   * Snapshot at cursor 10: ssq with latest 2026150 and history 2026149, plus football with one
   * finished match; historyLimit sets how many older draws a game keeps.
   */
  private static FeedState state(int historyLimit) throws Exception {
    JSONObject ssq = new JSONObject().put("id", "ssq").put("name", "双色球")
        .put("latest", draw("2026150", "2026-12-15 21:15"))
        .put("history", new JSONArray().put(draw("2026149", "2026-12-13 21:15")));
    JSONObject football = new JSONObject().put("id", "football").put("name", "竞彩足球")
        .put("matches", new JSONArray().put(new JSONObject().put("code", "周一001").put("league", "英超")
            .put("home", "甲").put("away", "乙").put("time", "12-15 20:00").put("score", "1:0").put("status", "finished")));
    return new FeedState(new JSONObject().put("schemaVersion", 1).put("demo", false).put("cursor", 10)
        .put("epoch", EPOCH).put("historyLimit", historyLimit)
        .put("games", new JSONArray().put(ssq).put(football)).toString());
  }

  private static String delta(long cursor, String epoch, JSONObject... events) throws Exception {
    return new JSONObject().put("epoch", epoch).put("cursor", cursor).put("events", new JSONArray(events)).toString();
  }

  /**
   * The display name follows the game id, for the two ids these tests use.
   */
  private static JSONObject event(String game, String action, JSONObject data) throws Exception {
    return new JSONObject().put("gameId", game).put("name", game.equals("dlt") ? "大乐透" : "双色球")
        .put("action", action).put("data", data);
  }

  /**
   * Delta draws carry draw_time in place of drawTime; the key is renamed in place and the same
   * object is returned.
   */
  private static JSONObject put(JSONObject draw) throws Exception {
    return draw.put("draw_time", draw.remove("drawTime"));
  }

  /**
   * Returns the game with the given id from raw feed JSON, or null when it is absent.
   */
  private static JSONObject game(String raw, String id) throws Exception {
    JSONArray games = new JSONObject(raw).getJSONArray("games");
    for (int i = 0; i < games.length(); i++) if (games.getJSONObject(i).getString("id").equals(id)) return games.getJSONObject(i);
    return null;
  }

  @Test
  public void drawsAddReplaceAndRemoveWithinTheHistoryLimit() throws Exception {
    FeedState state = state(1);
    assertTrue(state.supportsPush());
    // Cursor 11 adds ssq 2026151 and a first dlt draw with two blue numbers.
    String raw = state.apply(delta(11, EPOCH, event("ssq", "draw", put(draw("2026151", "2026-12-17 21:15"))),
        event("dlt", "draw", put(draw("2026140", "2026-12-16 21:25").put("numbers",
            new JSONArray("[\"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"07\"]")).put("colors",
            new JSONArray("[\"red\",\"red\",\"red\",\"red\",\"red\",\"blue\",\"blue\"]"))))));
    JSONObject ssq = game(raw, "ssq");
    assertEquals("2026151", ssq.getJSONObject("latest").getString("period"));
    // Limit 1: only the previous latest stays as history; an unknown game is added.
    assertEquals(1, ssq.getJSONArray("history").length());
    assertEquals("2026150", ssq.getJSONArray("history").getJSONObject(0).getString("period"));
    assertEquals("2026140", game(raw, "dlt").getJSONObject("latest").getString("period"));
    assertEquals(11, state.cursor());
    // A cursor not past the current one changes nothing.
    assertEquals(raw, state.apply(delta(11, EPOCH, event("ssq", "remove", new JSONObject().put("period", "2026151")))));
    // Same period replaces; a demo draw marks the whole feed demo.
    raw = state.apply(delta(12, EPOCH, event("ssq", "draw", put(draw("2026151", "2026-12-17 21:15").put("demo", true)
        .put("numbers", new JSONArray("[\"09\",\"10\",\"11\",\"12\",\"13\",\"14\",\"15\"]"))))));
    assertEquals("09", game(raw, "ssq").getJSONObject("latest").getJSONArray("numbers").getString(0));
    assertTrue(new JSONObject(raw).getBoolean("demo"));
    // Removing the latest promotes 2026150 back from history, and an empty remove clears
    // football's matches; with the demo draw gone, the feed is no longer demo.
    raw = state.apply(delta(13, EPOCH, event("ssq", "remove", new JSONObject().put("period", "2026151")),
        event("football", "remove", new JSONObject())));
    assertEquals("2026150", game(raw, "ssq").getJSONObject("latest").getString("period"));
    assertEquals(0, game(raw, "football").getJSONArray("matches").length());
    assertFalse(new JSONObject(raw).getBoolean("demo"));
  }

  @Test
  public void foreignEpochCatalogAndEmptyingAGameNeedASnapshotAndLeaveTheStateAlone() throws Exception {
    FeedState state = state(50);
    String before = state.raw();
    // Three refusals: an unknown epoch, a catalog event, and a delta that adds 2026151 and then
    // removes all three ssq periods.
    String[] refused = {
        delta(11, "0d1d2c3a-8b4e-4f0a-9c71-2d5e8a9b0c42"),
        delta(11, EPOCH, event("ssq", "catalog", new JSONObject())),
        delta(11, EPOCH, event("ssq", "draw", put(draw("2026151", "2026-12-17 21:15"))),
            event("ssq", "remove", new JSONObject().put("period", "2026151")),
            event("ssq", "remove", new JSONObject().put("period", "2026150")),
            event("ssq", "remove", new JSONObject().put("period", "2026149"))),
    };
    for (String delta : refused) {
      try {
        state.apply(delta);
        fail(delta);
      } catch (Exception expected) {
        assertEquals("Snapshot required", expected.getMessage());
      }
    }
    // Each refusal is all or nothing, so even the draw added before the removals is absent from
    // the state.
    assertEquals(before, state.raw());
    // An epoch of another form turns push support off.
    assertFalse(new FeedState(new JSONObject(before).put("epoch", "short").toString()).supportsPush());
  }
}
