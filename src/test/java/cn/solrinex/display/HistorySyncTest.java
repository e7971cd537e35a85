/*
 * Checks HistorySync, which hashes a game's history by month into a manifest and rebuilds the feed
 * from a server answer. In the answer each month arrives as a hash alone or as a hash with rows; a
 * month sent as a hash alone is rebuilt from the client's own rows when the hash matches. A wrong
 * version, limit, epoch, selection, game list, checksum or row month throws with a fixed message.
 * The helpers build a held ssq feed and a valid answer, which the refusal test then damages one
 * way at a time.
 */
package cn.solrinex.display;

import static cn.solrinex.display.FeedStateTest.EPOCH;
import static cn.solrinex.display.FeedStateTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {
  /** ssq held by the client: one November and two December draws. */
  private static JSONObject held() throws Exception {
    JSONObject ssq = new JSONObject().put("id", "ssq").put("name", "双色球")
        .put("latest", draw("2026150", "2026-12-15 21:15"))
        .put("history", new JSONArray().put(draw("2026149", "2026-12-13 21:15")).put(draw("2026140", "2026-11-24 21:15")));
    return new JSONObject().put("schemaVersion", 1).put("demo", false).put("games", new JSONArray().put(ssq));
  }

  /**
   * A month block carries its hash in every case and its rows only when withRows is set.
   */
  private static JSONObject block(JSONArray rows, boolean withRows) throws Exception {
    JSONObject block = new JSONObject().put("hash", HistorySync.hash(rows));
    return withRows ? block.put("rows", rows) : block;
  }

  /** A server answer: November by hash only, December with rows and a new draw. */
  private static JSONObject answer() throws Exception {
    // Held rows grouped by month key: 2026-11 holds one draw and 2026-12 holds two.
    Map<String, JSONArray> blocks = HistorySync.blocks(held().getJSONArray("games").getJSONObject(0));
    // December gains 2026151 ahead of the held December rows, so its hash differs from the
    // client's.
    JSONArray december = new JSONArray().put(HistorySync.normalize(draw("2026151", "2026-12-17 21:15")));
    for (int i = 0; i < blocks.get("2026-12").length(); i++) december.put(blocks.get("2026-12").get(i));
    JSONObject ssq = new JSONObject().put("id", "ssq").put("name", "双色球").put("blocks", new JSONObject()
        .put("2026-11", block(blocks.get("2026-11"), false)).put("2026-12", block(december, true)));
    return new JSONObject().put("syncVersion", 1).put("historyLimit", 500).put("cursor", 7).put("epoch", EPOCH)
        .put("demo", false).put("selected", new JSONArray().put("ssq")).put("games", new JSONArray().put(ssq));
  }

  @Test
  public void manifestHashesMonthsAndApplyRebuildsFromHashesAndRows() throws Exception {
    JSONObject manifest = new JSONObject(HistorySync.manifest(held()));
    JSONObject months = manifest.getJSONObject("blocks").getJSONObject("ssq");
    assertEquals(1, manifest.getInt("syncVersion"));
    assertEquals(2, months.length());
    // The November hash is computed over the one normalized draw.
    assertEquals(HistorySync.hash(new JSONArray().put(HistorySync.normalize(draw("2026140", "2026-11-24 21:15")))),
        months.getString("2026-11"));
    // Key order and 2.50 against 2.5 do not change a hash.
    assertEquals(HistorySync.hash(new JSONArray("[{\"a\":2.50,\"b\":\"x\"}]")), HistorySync.hash(new JSONArray("[{\"b\":\"x\",\"a\":2.5}]")));

    // November is rebuilt from held rows and December from the sent rows: 2026151 becomes latest
    // and the other three form the history, newest first, so 2026140 comes last.
    JSONObject result = new JSONObject(HistorySync.apply(held(), answer().toString(), "ssq"));
    JSONObject ssq = result.getJSONArray("games").getJSONObject(0);
    assertEquals("2026151", ssq.getJSONObject("latest").getString("period"));
    assertEquals(3, ssq.getJSONArray("history").length());
    assertEquals("2026140", ssq.getJSONArray("history").getJSONObject(2).getString("period"));
    // The history is marked as the server's, and cursor and epoch are copied from the answer.
    assertTrue(ssq.getBoolean("historyAuthoritative"));
    assertEquals(7, result.getLong("cursor"));
    assertEquals(EPOCH, result.getString("epoch"));
    assertFalse(new Feed(result.toString()).demo);
  }

  @Test
  public void applyRefusesBadMetadataSelectionGamesChecksumsAndRows() throws Exception {
    // Eight copies of the answer, each broken one way, each refused with the reason at the same
    // index.
    JSONObject[] refused = new JSONObject[8];
    for (int i = 0; i < refused.length; i++) refused[i] = answer();
    refused[0].put("syncVersion", 2);
    refused[1].put("historyLimit", 100);
    refused[2].put("epoch", "not-an-epoch");
    refused[3].put("selected", new JSONArray().put("ssq").put("dlt"));
    // Lists the ssq entry twice.
    refused[4].getJSONArray("games").put(refused[4].getJSONArray("games").get(0));
    JSONObject ssq5 = refused[5].getJSONArray("games").getJSONObject(0).getJSONObject("blocks");
    // Replaces the November hash with one the held rows cannot match.
    ssq5.getJSONObject("2026-11").put("hash", HistorySync.hash(new JSONArray().put(1)));
    JSONObject ssq6 = refused[6].getJSONArray("games").getJSONObject(0).getJSONObject("blocks");
    // Files the November hash under October, where the client holds no rows.
    ssq6.put("2026-10", ssq6.getJSONObject("2026-11")).remove("2026-11");
    // Sends November with its rows and sets a per-game limit of 1 for ssq.
    refused[7].put("historyLimits", new JSONObject().put("ssq", 1)).getJSONArray("games").getJSONObject(0)
        .getJSONObject("blocks").put("2026-11", block(HistorySync.blocks(held().getJSONArray("games").getJSONObject(0)).get("2026-11"), true));
    String[] reasons = { "Invalid history sync metadata", "Invalid history sync metadata", "Invalid history sync metadata",
        "History selection changed", "Unexpected history game", "History checksum mismatch", "History checksum mismatch",
        "Invalid history limit" };
    for (int i = 0; i < refused.length; i++) {
      try {
        HistorySync.apply(held(), refused[i].toString(), "ssq");
        fail(reasons[i]);
      } catch (Exception expected) {
        assertEquals(reasons[i], expected.getMessage());
      }
    }
    // A row filed under the wrong month is refused even when its hash matches.
    JSONObject moved = answer();
    JSONObject blocks = moved.getJSONArray("games").getJSONObject(0).getJSONObject("blocks");
    JSONArray rows = blocks.getJSONObject("2026-12").getJSONArray("rows");
    // The December rows and their matching hash are moved under the 2026-11 key.
    blocks.put("2026-11", block(rows, true)).remove("2026-12");
    try {
      HistorySync.apply(held(), moved.toString(), "ssq");
      fail();
    } catch (Exception expected) {
      assertEquals("Invalid history block rows", expected.getMessage());
    }
  }
}
