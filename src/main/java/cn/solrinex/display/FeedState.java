/*
 * Keeps the latest accepted feed as raw JSON and applies incremental deltas to it. A delta must
 * share the stored epoch and carry a higher cursor. Its events are merged into a copy, one game at
 * a time, and the copy replaces the stored state only after it passes the size limit and a full
 * Feed parse. Every case the merge cannot handle throws "Snapshot required".
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedState {
    private JSONObject root;

    public FeedState(String raw) throws Exception {
        // The Feed parse is only a validation step. The raw JSON is kept so fields Feed ignores,
        // such as cursor, epoch and historyLimit, survive.
        new Feed(raw);
        root = new JSONObject(raw);
    }

    public boolean supportsPush() {
        // Push needs a cursor and a 36-character epoch, the length of a UUID in text form.
        return root.has("cursor") && root.optString("epoch").length() == 36;
    }

    public long cursor() {
        return root.optLong("cursor", 0);
    }

    public String epoch() {
        return root.optString("epoch", "");
    }

    public String raw() {
        return root.toString();
    }

    public String apply(String raw) throws Exception {
        JSONObject delta = new JSONObject(raw);
        if (!epoch().equals(delta.getString("epoch"))) {
            throw new Exception("Snapshot required");
        }
        long newCursor = delta.getLong("cursor");
        // A delta whose cursor is not newer is ignored, and the current state is returned
        // unchanged.
        if (newCursor <= cursor()) {
            return raw();
        }
        // Changes go to a copy, so any exception during merging leaves root untouched.
        JSONObject next = new JSONObject(root.toString());
        JSONArray games = next.getJSONArray("games");
        JSONArray events = delta.getJSONArray("events");
        // historyLimit is clamped to 0..500 and defaults to 50, so 900 becomes 500 and -3 becomes
        // 0.
        int limit = Math.max(0, Math.min(500, next.optInt("historyLimit", 50)));
        for (int e = 0; e < events.length(); e++) {
            JSONObject event = events.getJSONObject(e);
            String gameId = event.getString("gameId");
            String action = event.getString("action");
            JSONObject data = event.getJSONObject("data");
            if (action.equals("catalog")) {
                throw new Exception("Snapshot required");
            }
            JSONObject target = null;
            // If several games share the id, the last one wins.
            for (int g = 0; g < games.length(); g++) {
                if (games.getJSONObject(g).getString("id").equals(gameId)) {
                    target = games.getJSONObject(g);
                }
            }
            if (target == null) {
                if (action.equals("remove")) {
                    continue;
                }
                target = new JSONObject()
                        .put("id", gameId)
                        .put("name", event.getString("name"));
                games.put(target);
            }
            if (action.equals("matches")) {
                target.put("matches", data.getJSONArray("matches"))
                        .put("demo", data.optBoolean("demo"));
                continue;
            }
            // Removing a match game clears its matches and demo flag instead of touching draws.
            if (action.equals("remove") && target.has("matches")) {
                target.put("matches", new JSONArray()).put("demo", false);
                continue;
            }
            ArrayList<JSONObject> draws = new ArrayList<>();
            String period = data.getString("period");
            // Draws with the event's period are dropped here, so a new draw replaces one with the
            // same period and a remove deletes it.
            if (target.has("latest") &&
                    !target.getJSONObject("latest").getString("period").equals(period)) {
                draws.add(target.getJSONObject("latest"));
            }
            JSONArray history = target.optJSONArray("history");
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    if (!history.getJSONObject(i).getString("period").equals(period)) {
                        draws.add(history.getJSONObject(i));
                    }
                }
            }
            if (!action.equals("remove")) {
                draws.add(new JSONObject()
                        .put("period", period)
                        .put("drawTime", data.optString("display_time", data.getString("draw_time")))
                        .put("numbers", data.getJSONArray("numbers"))
                        .put("colors", data.getJSONArray("colors"))
                        .put("demo", data.optBoolean("demo"))
                        .put("sales", data.opt("sales"))
                        .put("pool", data.opt("pool"))
                        .put("prizes", data.opt("prizes"))
                        .put("verification", data.opt("verification")));
            }
            // An empty list means the removal would leave the game with no draws.
            if (draws.isEmpty()) {
                throw new Exception("Snapshot required");
            }
            // Sorts newest first by comparing drawTime strings and then period strings as text.
            // With equal drawTime, period "102" comes before "101".
            Collections.sort(draws, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject left, JSONObject right) {
                    int byTime = right.optString("drawTime").compareTo(left.optString("drawTime"));
                    return byTime == 0 ? right.optString("period").compareTo(left.optString("period")) : byTime;
                }
            });
            target.put("latest", draws.get(0));
            JSONArray nextHistory = new JSONArray();
            // Index 0 became latest, and at most limit further draws are kept. With limit 2 and
            // five draws, the history holds draws 1 and 2.
            for (int i = 1; i < draws.size() && i <= limit; i++) {
                nextHistory.put(draws.get(i));
            }
            target.put("history", nextHistory);
        }
        // The top-level demo flag is recomputed from scratch: it is true if any game, latest draw
        // or history draw carries demo true.
        boolean demo = false;
        for (int g = 0; g < games.length(); g++) {
            JSONObject game = games.getJSONObject(g);
            demo |= game.optBoolean("demo");
            if (game.has("latest")) {
                demo |= game.getJSONObject("latest").optBoolean("demo");
            }
            JSONArray history = game.optJSONArray("history");
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    demo |= history.getJSONObject(i).optBoolean("demo");
                }
            }
        }
        next.put("demo", demo).put("cursor", newCursor);
        raw = next.toString();
        // States over 1 MiB of UTF-8 are refused.
        if (raw.getBytes("UTF-8").length > 1048576) {
            throw new Exception("Snapshot required");
        }
        // The merged state is committed only after Feed accepts it.
        new Feed(raw);
        root = next;
        return raw;
    }
}
