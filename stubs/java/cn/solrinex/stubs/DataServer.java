// A stand-in for the project's data server, for local runs and tests: plain http on this machine,
// every answer computed from a feed file that is re-read when it changes.
package cn.solrinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage: DataServer [--no-sync] [--fail=STATUS:COUNT:RETRY_AFTER] PORT DATA_FILE. The cursor is the
 * data file's modification time in ms (kept increasing), so it survives a restart on the same file.
 */
public final class DataServer {
  private static final long HEARTBEAT_MS = 15000;

  private final File data;
  private final HttpServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private volatile boolean stopped;
  private boolean sync = true;
  private int failCount, failStatus, failRetryAfter;
  private long modified = -1, length = -1, cursor;
  // Every version read since start, by cursor, so a stream can send the difference from any of them.
  private final Map<Long, JSONObject> versions = new HashMap<>();

  private DataServer(int port, File data) throws Exception {
    this.data = data;
    load();
    // Binds plain http on the loopback address only, whereas ServiceEndpoints.allowed passes only
    // https URLs and a RoutingPlan accepts only https nodes, so this origin never passes those
    // checks.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(pool);
    server.createContext("/", this::handle);
    server.start();
  }

  public static DataServer start(int port, File data) throws Exception {
    return new DataServer(port, data);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    stopped = true;
    // Open streams see `stopped` within 250 ms and end, closing their connections.
    server.stop(1);
    pool.shutdownNow();
  }

  /** The next count requests get status (429 or 503) with Retry-After: retryAfterSeconds. */
  public synchronized void failNext(int count, int status, int retryAfterSeconds) {
    failCount = count;
    failStatus = status;
    failRetryAfter = retryAfterSeconds;
  }

  /** false: feed-sync answers 404, so the client falls back to the plain feed. */
  public synchronized void sync(boolean enabled) {
    sync = enabled;
  }

  public static void main(String[] args) throws Exception {
    List<String> rest = new ArrayList<>();
    boolean noSync = false;
    String[] fail = null;
    for (String arg : args) {
      if (arg.equals("--no-sync")) noSync = true;
      else if (arg.startsWith("--fail=")) fail = arg.substring(7).split(":");
      else rest.add(arg);
    }
    if (rest.size() != 2) {
      System.err.println("usage: DataServer [--no-sync] [--fail=STATUS:COUNT:RETRY_AFTER] PORT DATA_FILE");
      System.exit(2);
    }
    DataServer server = start(Integer.parseInt(rest.get(0)), new File(rest.get(1)));
    server.sync(!noSync);
    if (fail != null) {
      server.failNext(Integer.parseInt(fail[1]), Integer.parseInt(fail[0]), Integer.parseInt(fail[2]));
    }
    System.out.println("DataServer listening on port " + server.port());
  }

  private void handle(HttpExchange exchange) {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = StubServer.query(exchange.getRequestURI().getRawQuery());
      int[] failure = failure();
      if (failure != null) {
        exchange.getResponseHeaders().set("Retry-After", String.valueOf(failure[1]));
        error(exchange, failure[0], failure[0] == 429
            ? "Replay protection busy" : "Dependency temporarily unavailable");
        return;
      }
      long at = load();
      JSONObject root = version(at);
      LinkedHashSet<String> ids = selection(query.get("games"), root);
      boolean post = exchange.getRequestMethod().equals("POST");
      if (path.equals("/lottery.json") || path.equals("/api/v1/feed")) {
        if (post) error(exchange, 405, "Method not allowed");
        else feed(exchange, root, at, ids, query.get("history"));
      } else if (path.equals("/api/v1/feed-sync")) {
        if (!syncing()) error(exchange, 404, "Not found");
        else if (!post) error(exchange, 405, "Method not allowed");
        else sync(exchange, root, at, ids, query.get("history_limits"));
      } else if (path.equals("/api/v1/stream")) {
        stream(exchange, at, ids, query);
      } else if (path.equals("/api/v1/games")) {
        JSONArray games = new JSONArray();
        JSONArray all = root.getJSONArray("games");
        for (int i = 0; i < all.length(); i++) {
          JSONObject game = all.getJSONObject(i);
          games.put(new JSONObject().put("id", game.getString("id")).put("name", game.getString("name")));
        }
        send(exchange, 200, new JSONObject().put("games", games));
      } else {
        error(exchange, 404, "Not found");
      }
    } catch (Exception e) {
      if (!stopped && !(e instanceof IOException)) {
        e.printStackTrace();
        try {
          error(exchange, 500, "Internal error");
        } catch (Exception ignored) {
        }
      }
    } finally {
      exchange.close();
    }
  }

  private void feed(HttpExchange exchange, JSONObject root, long at, LinkedHashSet<String> ids, String history)
      throws Exception {
    int limit = history == null ? 500 : Math.max(0, Math.min(500, Integer.parseInt(history)));
    JSONArray games = new JSONArray();
    for (JSONObject source : games(root, ids).values()) {
      JSONObject game = new JSONObject(source.toString());
      JSONArray rows = source.optJSONArray("history");
      if (rows != null) {
        JSONArray cut = new JSONArray();
        for (int i = 0; i < rows.length() && i < limit; i++) cut.put(rows.get(i));
        game.put("history", cut);
      }
      games.put(game);
    }
    if (games.length() == 0) {
      error(exchange, 404, "No published data for selected games");
      return;
    }
    send(exchange, 200, head(root, at).put("historyLimit", limit).put("games", games));
  }

  private void sync(HttpExchange exchange, JSONObject root, long at, LinkedHashSet<String> ids, String limitsQuery)
      throws Exception {
    JSONObject manifest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    JSONObject held = manifest.optJSONObject("blocks");
    LinkedHashMap<String, Integer> limits = new LinkedHashMap<>();
    if (limitsQuery != null) {
      for (String pair : limitsQuery.split(",")) {
        String[] parts = pair.split(":");
        if (parts.length == 2) limits.put(parts[0], Math.max(0, Math.min(500, Integer.parseInt(parts[1]))));
      }
    }
    JSONArray games = new JSONArray();
    for (JSONObject source : games(root, ids).values()) {
      String id = source.getString("id");
      if (source.has("matches")) {
        games.put(source);
        continue;
      }
      int limit = limits.containsKey(id) ? limits.get(id) : 500;
      JSONObject mine = held == null ? null : held.optJSONObject(id);
      JSONObject blocks = new JSONObject();
      for (Map.Entry<String, JSONArray> block : blocks(source, limit).entrySet()) {
        String hash = hash(block.getValue());
        JSONObject entry = new JSONObject().put("hash", hash);
        // Months the client already holds come back as their hash only.
        if (mine == null || !hash.equals(mine.optString(block.getKey()))) entry.put("rows", block.getValue());
        blocks.put(block.getKey(), entry);
      }
      games.put(new JSONObject().put("id", id).put("name", source.getString("name"))
          .put("blocks", blocks).put("historyMore", rows(source).size() > limit + 1));
    }
    if (games.length() == 0) {
      error(exchange, 404, "No published data for selected games");
      return;
    }
    JSONObject out = head(root, at).put("syncVersion", 1).put("historyLimit", 500)
        .put("selected", new JSONArray(ids)).put("games", games);
    if (limitsQuery != null) out.put("historyLimits", new JSONObject(limits));
    send(exchange, 200, out);
  }

  private void stream(HttpExchange exchange, long at, LinkedHashSet<String> ids, Map<String, String> query)
      throws Exception {
    String epoch = query.containsKey("epoch") ? query.get("epoch") : "";
    long sent;
    try {
      sent = Long.parseLong(query.get("since"));
    } catch (Exception e) {
      sent = -1;
    }
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    exchange.getResponseHeaders().set("Cache-Control", "no-cache");
    exchange.getResponseHeaders().set("Connection", "close");
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    write(out, ": connected\n\n");
    long beat = System.currentTimeMillis();
    while (!stopped) {
      JSONObject now = version(at);
      JSONObject from = version(sent);
      if (!now.optString("epoch").equals(epoch) || (sent != at && from == null)) {
        // A foreign epoch or a cursor this server never served: the client must take a new snapshot.
        write(out, "event: reset\ndata: " + new JSONObject().put("epoch", now.optString("epoch")) + "\n\n");
        return;
      }
      if (sent != at) {
        JSONObject delta = new JSONObject().put("epoch", epoch).put("cursor", at)
            .put("events", events(from, now, ids));
        write(out, "event: delta\ndata: " + delta + "\n\n");
        sent = at;
        beat = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - beat >= HEARTBEAT_MS) {
        write(out, ":\n");
        beat = System.currentTimeMillis();
      }
      Thread.sleep(250);
      at = load();
    }
  }

  /** Events that turn `from` into `to` for the selected games, as FeedState applies them. */
  private static JSONArray events(JSONObject from, JSONObject to, LinkedHashSet<String> ids) throws Exception {
    JSONArray events = new JSONArray();
    Map<String, JSONObject> before = games(from, ids), after = games(to, ids);
    LinkedHashSet<String> all = new LinkedHashSet<>(after.keySet());
    all.addAll(before.keySet());
    for (String id : all) {
      JSONObject now = after.get(id), old = before.get(id);
      JSONObject any = now != null ? now : old;
      String name = any.getString("name");
      if (any.has("matches")) {
        if (now == null) {
          events.put(event(id, name, "remove", new JSONObject()));
        } else if (old == null || !canonical(now.opt("matches")).equals(canonical(old.opt("matches")))) {
          events.put(event(id, name, "matches", new JSONObject()
              .put("matches", now.getJSONArray("matches")).put("demo", now.optBoolean("demo"))));
        }
        continue;
      }
      Map<String, JSONObject> oldRows = old == null ? new HashMap<String, JSONObject>() : rows(old);
      Map<String, JSONObject> newRows = now == null ? new HashMap<String, JSONObject>() : rows(now);
      // New and changed draws first, so removals never empty a game that still has draws.
      for (JSONObject row : newRows.values()) {
        JSONObject previous = oldRows.get(row.getString("period"));
        if (previous != null && canonical(previous).equals(canonical(row))) continue;
        JSONObject draw = new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext();) {
          String key = keys.next();
          if (row.get(key) != JSONObject.NULL) draw.put(key.equals("drawTime") ? "draw_time" : key, row.get(key));
        }
        events.put(event(id, name, "draw", draw));
      }
      for (String period : oldRows.keySet()) {
        if (!newRows.containsKey(period)) {
          events.put(event(id, name, "remove", new JSONObject().put("period", period)));
        }
      }
    }
    return events;
  }

  private static JSONObject event(String id, String name, String action, JSONObject data) throws JSONException {
    return new JSONObject().put("gameId", id).put("action", action).put("name", name).put("data", data);
  }

  /** Reads the data file again when its time or size changed; returns the current cursor. */
  private synchronized long load() throws Exception {
    long time = data.lastModified(), size = data.length();
    if (time == modified && size == length) return cursor;
    JSONObject next;
    try {
      next = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    } catch (JSONException halfWritten) {
      if (versions.isEmpty()) throw halfWritten;
      return cursor;
    }
    modified = time;
    length = size;
    cursor = Math.max(cursor + 1, time);
    versions.put(cursor, next);
    return cursor;
  }

  private synchronized JSONObject version(long at) {
    return versions.get(at);
  }

  private synchronized boolean syncing() {
    return sync;
  }

  private synchronized int[] failure() {
    if (failCount <= 0) return null;
    failCount--;
    return new int[] { failStatus, failRetryAfter };
  }

  private static JSONObject head(JSONObject root, long at) throws JSONException {
    return new JSONObject().put("schemaVersion", 1).put("demo", root.optBoolean("demo"))
        .put("cursor", at).put("epoch", root.getString("epoch"));
  }

  /** The selected ids in request order without duplicates; every game of the file when none given. */
  private static LinkedHashSet<String> selection(String games, JSONObject root) throws JSONException {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    if (games != null && games.length() > 0) {
      for (String id : games.split(",")) ids.add(id.trim());
    } else {
      JSONArray all = root.getJSONArray("games");
      for (int i = 0; i < all.length(); i++) ids.add(all.getJSONObject(i).getString("id"));
    }
    return ids;
  }

  /** The file's games that are selected, in file order, by id. */
  private static Map<String, JSONObject> games(JSONObject root, LinkedHashSet<String> ids) throws JSONException {
    LinkedHashMap<String, JSONObject> games = new LinkedHashMap<>();
    JSONArray all = root.getJSONArray("games");
    for (int i = 0; i < all.length(); i++) {
      JSONObject game = all.getJSONObject(i);
      if (ids.contains(game.getString("id"))) games.put(game.getString("id"), game);
    }
    return games;
  }

  // Month blocks, row normalisation and hashing as the client's HistorySync computes them.

  private static String canonical(Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) return "n";
    if (value instanceof Boolean) return (Boolean) value ? "t" : "f";
    if (value instanceof String) {
      String text = (String) value;
      return "s" + text.getBytes(StandardCharsets.UTF_8).length + ":" + text;
    }
    if (value instanceof Number) {
      return "d" + new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() + ";";
    }
    StringBuilder out = new StringBuilder();
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      out.append('[');
      for (int i = 0; i < array.length(); i++) out.append(canonical(array.get(i)));
      return out.append(']').toString();
    }
    JSONObject object = (JSONObject) value;
    TreeSet<String> keys = new TreeSet<>();
    for (Iterator<String> it = object.keys(); it.hasNext();) keys.add(it.next());
    out.append('{');
    for (String key : keys) out.append(canonical(key)).append(canonical(object.get(key)));
    return out.append('}').toString();
  }

  private static String hash(JSONArray rows) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(canonical(rows).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 255));
    return hex.toString();
  }

  private static JSONObject normalize(JSONObject input) throws Exception {
    JSONArray numbers = input.getJSONArray("numbers");
    JSONArray colors = input.optJSONArray("colors");
    if (colors == null) {
      colors = new JSONArray();
      for (int i = 0; i < numbers.length(); i++) colors.put("red");
    }
    JSONObject row = new JSONObject()
        .put("period", input.getString("period"))
        .put("drawTime", input.getString("drawTime"))
        .put("numbers", numbers).put("colors", colors)
        .put("demo", input.optBoolean("demo", false));
    for (String key : new String[] { "sales", "pool", "prizes", "verification" }) {
      Object value = input.opt(key);
      if (value == null || (key.equals("verification") && "".equals(value))) value = JSONObject.NULL;
      row.put(key, value);
    }
    return row;
  }

  /** Normalised rows by period, history first and latest last. */
  private static Map<String, JSONObject> rows(JSONObject game) throws Exception {
    LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
    JSONArray history = game.optJSONArray("history");
    if (history != null) {
      for (int i = 0; i < history.length(); i++) {
        JSONObject row = normalize(history.getJSONObject(i));
        rows.put(row.getString("period"), row);
      }
    }
    if (game.has("latest")) {
      JSONObject latest = normalize(game.getJSONObject("latest"));
      rows.put(latest.getString("period"), latest);
    }
    return rows;
  }

  /** The newest targetRows + 1 rows (drawTime, then period, descending) by month yyyy-MM. */
  private static Map<String, JSONArray> blocks(JSONObject game, int targetRows) throws Exception {
    List<JSONObject> rows = new ArrayList<>(rows(game).values());
    Collections.sort(rows, (left, right) -> {
      int byTime = right.optString("drawTime").compareTo(left.optString("drawTime"));
      return byTime == 0 ? right.optString("period").compareTo(left.optString("period")) : byTime;
    });
    TreeMap<String, JSONArray> blocks = new TreeMap<>();
    for (int i = 0; i < rows.size() && i <= targetRows; i++) {
      String month = rows.get(i).getString("drawTime").substring(0, 7);
      blocks.computeIfAbsent(month, m -> new JSONArray()).put(rows.get(i));
    }
    return blocks;
  }

  private static void write(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private static void error(HttpExchange exchange, int status, String message) throws Exception {
    send(exchange, status, new JSONObject().put("error", message));
  }

  /** Successful bodies are gzipped when the client accepts it; error bodies never are. */
  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
    if (status == 200 && accept != null && accept.contains("gzip")) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
        gzip.write(bytes);
      }
      bytes = zipped.toByteArray();
      exchange.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
