/*
 * Merges cached and newly received game draw histories into a size-capped JSON cache, and checks
 * incremental syncs by hashing month blocks. Each game's rows are normalised and keyed by period,
 * so later copies win. They are then sorted newest first and cut by window to one latest row plus
 * at most 500 history rows. base and retain merge whole sources this way, while blocks groups the
 * same newest rows by yyyy-MM for manifest to hash and for apply to verify. Games with a matches
 * field skip row handling and are copied whole.
 */
package cn.solrinex.display;

import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistorySync {
  /** Rebuilds the cache from the cached games and the snapshot's games. */
  static String retain(String cached, String snapshot) throws Exception {
    JSONObject data = new JSONObject(snapshot);
    // Any exception from building the Feed aborts the call before the demo check.
    new Feed(snapshot);
    // A demo snapshot returns cached unchanged.
    if (data.optBoolean("demo")) return cached;

    // Ids from both sources are merged, deduplicated and sorted: cached {b, a} and snapshot {b}
    // give "a,b".
    TreeSet<String> ids = new TreeSet<>();
    for (String source : new String[] { cached, snapshot }) {
      if (source == null || source.length() == 0) continue;
      JSONArray games = new JSONObject(source).getJSONArray("games");
      for (int i = 0; i < games.length(); i++) ids.add(games.getJSONObject(i).getString("id"));
    }
    StringBuilder selected = new StringBuilder();
    for (String id : ids) {
      if (selected.length() > 0) selected.append(',');
      selected.append(id);
    }
    // With no retained cache, base merges the cache and then the snapshot, so snapshot rows win
    // for each period.
    String result = base(cached, "", snapshot, selected.toString()).toString();
    // The limit is measured in UTF-8 bytes, not characters.
    if (result.getBytes("UTF-8").length > 4194304) {
      throw new Exception("Saved history exceeds limit");
    }
    new Feed(result);
    return result;
  }

  static InputStream decode(InputStream input, String encoding) throws Exception {
    // Any letter case of gzip wraps the stream; null or any other encoding returns input itself.
    return "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(input) : input;
  }

  /** Self-delimited JSON representation used for block hashes. */
  static String canonical(Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) return "n";
    if (value instanceof Boolean) return (Boolean) value ? "t" : "f";
    if (value instanceof String) {
      String text = (String) value;
      // The byte-length prefix makes strings self-delimiting: "ab" gives "s2:ab".
      return "s" + text.getBytes("UTF-8").length + ":" + text;
    }
    if (value instanceof Number) {
      // Numbers are compared by decimal value, not by their JSON text.
      String number = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
      // 1.50 and 1.5 both give "d1.5;", and 100 gives "d100;" rather than 1E+2.
      return "d" + number + ";";
    }
    StringBuilder out = new StringBuilder();
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      out.append('[');
      for (int i = 0; i < array.length(); i++) out.append(canonical(array.get(i)));
      return out.append(']').toString();
    }
    JSONObject object = (JSONObject) value;
    // Sorted keys make the hash independent of insertion order: {"b":true,"a":2} encodes as
    // {s1:ad2;s1:bt}.
    TreeSet<String> keys = new TreeSet<>();
    Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) keys.add(iterator.next());
    out.append('{');
    for (String key : keys) out.append(canonical(key)).append(canonical(object.get(key)));
    return out.append('}').toString();
  }

  static String hash(JSONArray rows) throws Exception {
    // Hashing the canonical form makes key order and number formatting irrelevant to the hash.
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(canonical(rows).getBytes("UTF-8"));
    StringBuilder hex = new StringBuilder();
    // Masking to 0..255 yields exactly two hex digits per byte, 64 in all.
    for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 255));
    return hex.toString();
  }

  /** Projects a row onto the fields kept in the history cache. */
  static JSONObject normalize(JSONObject input) throws Exception {
    // period, drawTime and numbers are required; the get calls throw if one is missing.
    JSONArray numbers = input.getJSONArray("numbers");
    JSONArray colors = input.optJSONArray("colors");
    // Missing colors default to one red per number.
    if (colors == null) {
      colors = new JSONArray();
      for (int i = 0; i < numbers.length(); i++) colors.put("red");
    }
    JSONObject row = new JSONObject()
        .put("period", input.getString("period"))
        .put("drawTime", input.getString("drawTime"))
        .put("numbers", numbers).put("colors", colors)
        .put("demo", input.optBoolean("demo", false));
    // Absent optional fields become JSON null, so every normalised row has the same keys and the
    // same hash however the sender omitted them; an empty verification string counts as absent.
    for (String key : new String[] { "sales", "pool", "prizes", "verification" }) {
      Object value = input.opt(key);
      if (value == null || (key.equals("verification") && "".equals(value))) value = JSONObject.NULL;
      row.put(key, value);
    }
    return row;
  }

  static JSONArray sorted(Collection<JSONObject> input) {
    ArrayList<JSONObject> rows = new ArrayList<>(input);
    Collections.sort(rows, new Comparator<JSONObject>() {
      @Override
      public int compare(JSONObject left, JSONObject right) {
        // Sorts newest first by drawTime compared as text, which follows time order only for
        // fixed-width forms; equal times fall back to period, also descending.
        int byTime = right.optString("drawTime").compareTo(left.optString("drawTime"));
        return byTime == 0 ? right.optString("period").compareTo(left.optString("period")) : byTime;
      }
    });
    JSONArray sorted = new JSONArray();
    for (JSONObject row : rows) sorted.put(row);
    return sorted;
  }

  /** Returns normalised rows keyed by period; later rows replace earlier ones. */
  static Map<String, JSONObject> rows(JSONObject game) throws Exception {
    LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
    JSONArray history = game.optJSONArray("history");
    if (history != null) {
      for (int i = 0; i < history.length(); i++) {
        JSONObject row = normalize(history.getJSONObject(i));
        // A repeated period keeps its first map position but takes the later row.
        rows.put(row.getString("period"), row);
      }
    }
    // latest goes in after history, so it replaces a history row with the same period.
    if (game.has("latest")) {
      JSONObject latest = normalize(game.getJSONObject("latest"));
      rows.put(latest.getString("period"), latest);
    }
    return rows;
  }

  /** Partitions the newest rows into calendar-month blocks keyed by yyyy-MM. */
  static Map<String, JSONArray> blocks(JSONObject game) throws Exception {
    return blocks(game, 500);
  }

  static Map<String, JSONArray> blocks(JSONObject game, int targetRows) throws Exception {
    // Months come out ascending, while rows within a block stay newest first.
    TreeMap<String, JSONArray> blocks = new TreeMap<>();
    JSONArray rows = sorted(rows(game).values());
    // The latest row plus up to targetRows history rows.
    for (int i = 0; i < rows.length() && i <= targetRows; i++) {
      JSONObject row = rows.getJSONObject(i);
      // substring throws on draw times under seven characters.
      String month = row.getString("drawTime").substring(0, 7);
      if (!month.matches("[0-9]{4}-[0-9]{2}")) throw new Exception("Invalid history date");
      JSONArray block = blocks.get(month);
      if (block == null) blocks.put(month, block = new JSONArray());
      block.put(row);
    }
    return blocks;
  }

  /** Builds a display window and carries forward authoritative pagination flags. */
  static JSONObject window(JSONObject source, Map<String, JSONObject> rows) throws Exception {
    JSONObject game = new JSONObject()
        .put("id", source.getString("id")).put("name", source.getString("name"));
    JSONArray sorted = sorted(rows.values());
    JSONArray history = new JSONArray();
    if (sorted.length() == 0) {
      throw new Exception("Empty history window");
    }
    game.put("latest", sorted.getJSONObject(0));
    // Index 0 is latest and 1 to 500 fill history; older rows are dropped.
    for (int i = 1; i < sorted.length() && i <= 500; i++) history.put(sorted.getJSONObject(i));
    // historyAuthoritative defaults to false; historyMore and historyFetched are copied only when
    // present.
    game.put("history", history).put("historyAuthoritative", source.optBoolean("historyAuthoritative"));
    if (source.has("historyMore")) game.put("historyMore", source.getBoolean("historyMore"));
    if (source.has("historyFetched")) game.put("historyFetched", source.getInt("historyFetched"));
    return game;
  }

  /** Merges caches and a snapshot for the selected games. */
  static JSONObject base(String currentCache, String retainedCache, String latest, String selectedIds)
      throws Exception {
    // There is no trimming: "a, b" selects "a" and " b".
    TreeSet<String> selected = new TreeSet<>(Arrays.asList(selectedIds.split(",")));
    LinkedHashMap<String, JSONObject> games = new LinkedHashMap<>();
    // Later sources override earlier ones, so the snapshot wins over both caches.
    for (String source : new String[] { currentCache, retainedCache, latest }) {
      if (source == null || source.length() == 0) continue;
      JSONObject root = new JSONObject(source);
      if (root.optBoolean("demo")) continue;
      new Feed(source);
      JSONArray array = root.getJSONArray("games");
      for (int i = 0; i < array.length(); i++) {
        JSONObject game = array.getJSONObject(i);
        String id = game.getString("id");
        if (!selected.contains(id)) continue;
        if (game.has("matches")) {
          // Games with matches are replaced, not merged.
          games.put(id, game);
          continue;
        }
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        // A non-authoritative game is layered over rows from earlier sources; an authoritative one
        // discards them.
        if (games.containsKey(id) && !game.optBoolean("historyAuthoritative")) {
          rows.putAll(rows(games.get(id)));
        }
        rows.putAll(rows(game));
        games.put(id, window(game, rows));
      }
    }
    JSONArray result = new JSONArray();
    for (JSONObject game : games.values()) result.put(game);
    return new JSONObject().put("schemaVersion", 1).put("demo", false).put("games", result);
  }

  static String manifest(JSONObject snapshot) throws Exception { return manifest(snapshot, null); }
  /**
   * Blocks are cut at the id's limit, or at 500 when limits or its entry is null.
   */
  static String manifest(JSONObject snapshot, Map<String, Integer> limits) throws Exception {
    JSONObject blocks = new JSONObject();
    JSONArray games = snapshot.getJSONArray("games");
    for (int i = 0; i < games.length(); i++) {
      JSONObject game = games.getJSONObject(i);
      // apply copies games with matches whole, so they need no hashes.
      if (game.has("matches")) continue;
      Integer limit = limits == null ? null : limits.get(game.getString("id"));
      JSONObject idBlocks = new JSONObject();
      for (Map.Entry<String, JSONArray> block
          : blocks(game, limit == null ? 500 : limit).entrySet()) {
        idBlocks.put(block.getKey(), hash(block.getValue()));
      }
      blocks.put(game.getString("id"), idBlocks);
    }
    return new JSONObject().put("syncVersion", 1).put("blocks", blocks).toString();
  }

  /**
   * Rebuilds the games a sync lists against base and returns the new cache as JSON text; any
   * failed check throws.
   */
  static String apply(JSONObject base, String syncJson, String selectedIds) throws Exception {
    JSONObject sync = new JSONObject(syncJson);
    // The epoch must be 36 characters, each a hex digit or a hyphen.
    if (sync.getInt("syncVersion") != 1 || sync.getInt("historyLimit") != 500
        || sync.getLong("cursor") < 0 || !sync.getString("epoch").matches("[0-9a-fA-F-]{36}"))
      throw new Exception("Invalid history sync metadata");
    TreeSet<String> expected = new TreeSet<>(Arrays.asList(selectedIds.split(",")));
    TreeSet<String> actual = new TreeSet<>();
    JSONArray selected = sync.getJSONArray("selected");
    for (int i = 0; i < selected.length(); i++) actual.add(selected.getString(i));
    // The size check catches duplicates that set equality misses, such as [a, a] against a.
    if (!actual.equals(expected) || actual.size() != selected.length()) {
      throw new Exception("History selection changed");
    }
    HashMap<String, JSONObject> current = new HashMap<>();
    JSONArray baseGames = base.getJSONArray("games");
    for (int i = 0; i < baseGames.length(); i++) {
      JSONObject game = baseGames.getJSONObject(i);
      current.put(game.getString("id"), game);
    }

    JSONArray games = new JSONArray();
    JSONArray changed = sync.getJSONArray("games");
    HashSet<String> seen = new HashSet<>();
    for (int i = 0; i < changed.length(); i++) {
      JSONObject game = changed.getJSONObject(i);
      String id = game.getString("id");
      // Each sync game must be selected and listed once.
      if (!actual.contains(id) || !seen.add(id)) throw new Exception("Unexpected history game");
      if (game.has("matches")) { games.put(game); continue; }
      // A missing historyLimits object or id entry means 500.
      int limit = sync.optJSONObject("historyLimits") == null ? 500
          : sync.getJSONObject("historyLimits").optInt(id, 500);
      if (limit < 0 || limit > 500) throw new Exception("Invalid history limit");

      // Cutting local blocks at the sync's limit lets unchanged months hash alike.
      Map<String, JSONArray> blocks = current.containsKey(id)
          ? blocks(current.get(id), limit) : new HashMap<String, JSONArray>();
      LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
      JSONObject changedBlocks = game.getJSONObject("blocks");
      int total = 0;
      for (Iterator<String> iterator = changedBlocks.keys(); iterator.hasNext();) {
        String month = iterator.next();
        JSONObject block = changedBlocks.getJSONObject(month);
        // A block without rows reuses the local month, so only changed months need to carry rows;
        // the hash is taken on the rows as received.
        JSONArray rowsInBlock = block.has("rows") ? block.getJSONArray("rows") : blocks.get(month);
        if (rowsInBlock == null || rowsInBlock.length() == 0
            || !hash(rowsInBlock).equals(block.getString("hash"))) {
          throw new Exception("History checksum mismatch");
        }
        for (int r = 0; r < rowsInBlock.length(); r++) {
          JSONObject row = normalize(rowsInBlock.getJSONObject(r));
          String period = row.getString("period");
          // Rows must lie in their block's month, so yyyy-MM needs a drawTime starting yyyy-MM-;
          // each period may appear only once across blocks, and no more than 501 rows in total.
          if (!row.getString("drawTime").startsWith(month + "-") || rows.containsKey(period)
              || ++total > 501) {
            throw new Exception("Invalid history block rows");
          }
          rows.put(period, row);
        }
      }
      // A limit of 20 admits up to 21 rows: the latest plus 20.
      if (limit < 0 || limit > 500 || rows.size() > limit + 1) {
        throw new Exception("Invalid history limit");
      }

      // Keep cached rows older than the oldest synced row when more history exists.
      if (game.optBoolean("historyMore") && limit < 500 && current.containsKey(id)) {
        JSONArray retained = sorted(rows.values());
        // The last row of the newest-first list is the oldest synced one.
        String boundary = orderKey(retained.getJSONObject(retained.length() - 1));
        // Only cached rows strictly older than the boundary and not yet present are added; window
        // later trims the total to 501 rows.
        for (JSONObject cachedRow : rows(current.get(id)).values()) {
          if (!rows.containsKey(cachedRow.getString("period"))
              && orderKey(cachedRow).compareTo(boundary) < 0) {
            rows.put(cachedRow.getString("period"), cachedRow);
          }
        }
      }

      // Once marked authoritative, this game's rows replace, rather than layer over, rows from
      // sources read before it in a later base merge.
      game.put("historyAuthoritative", true);
      if (sync.has("historyLimits")) game.put("historyFetched", limit);
      games.put(window(game, rows));
    }
    // Games the sync omits are dropped, and demo comes from the sync.
    String merged = new JSONObject().put("schemaVersion", 1).put("demo", sync.getBoolean("demo"))
        .put("games", games).put("historyLimit", 500)
        .put("cursor", sync.getLong("cursor")).put("epoch", sync.getString("epoch")).toString();
    // 1048576 bytes is 1 MiB of UTF-8, a quarter of retain's cap.
    if (merged.getBytes("UTF-8").length > 1048576) {
      throw new Exception("History cache exceeds limit");
    }
    new Feed(merged);
    return merged;
  }

  /**
   * The newline sorts below printable characters, so keys order by drawTime, then by period.
   */
  private static String orderKey(JSONObject row) throws Exception {
    return row.getString("drawTime") + "\n" + row.getString("period");
  }

}
