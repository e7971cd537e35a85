/*
 * Merges the pl5 and pl3 draw histories into one pl35 game keyed by date and period, ordered from
 * the largest key down. pl5 rows go in first. A pl3 row is added when its key is new, and when the
 * key exists its numbers must equal the first three pl5 numbers, or the key is dropped and counted
 * as a conflict. Result returns the merged game together with that conflict count.
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CombinedDraws {
    static final class Result {
        final Feed.Game game;
        final int conflicts;
        Result(Feed.Game game, int conflicts) {
            this.game = game;
            this.conflicts = conflicts;
        }
    }

    static final Catalog SPEC = new Catalog("pl35",
            "排列3 / 排列5", "digits", 5, 9, 0, "");

    private static String key(Feed.Draw draw) {
        String period = draw.period;
        // Prefixing "20" lets a five-digit period such as 24123 match its seven-digit form
        // 2024123.
        if (period.matches("[0-9]{5}")) period = "20" + period;
        // The key is the first 10 characters of the time, a slash, and the period.
        return draw.time.substring(0, Math.min(10, draw.time.length()))
                + "/" + period;
    }

    private static List<Feed.Draw> rows(Feed.Game game) {
        List<Feed.Draw> result = new ArrayList<>();
        if (game != null) {
            if (game.latest != null) result.add(game.latest);
            result.addAll(game.history);
        }
        return result;
    }

    static Result from(Feed feed) {
        // Reverse key order makes iteration start at the largest key, which becomes the latest
        // draw below.
        Map<String, Feed.Draw> table = new TreeMap<>(Collections.reverseOrder());
        for (Feed.Draw draw : rows(HistoryDisplay.chartGame(
                feed == null ? null : feed.get("pl5")))) {
            // A later pl5 row with the same key replaces an earlier one.
            table.put(key(draw), draw);
        }

        int conflicts = 0;
        for (Feed.Draw draw : rows(HistoryDisplay.chartGame(
                feed == null ? null : feed.get("pl3")))) {
            String key = key(draw);
            Feed.Draw existing = table.get(key);
            if (existing == null) {
                table.put(key, draw);
            } else if (existing.numbers.size() < 3 ||
                    !existing.numbers.subList(0, 3).equals(draw.numbers)) {
                // Once a key is removed, a further pl3 row with that same key finds no entry and
                // is added as new.
                table.remove(key);
                conflicts++;
            }
        }

        Feed.Game game = new Feed.Game();
        game.id = "pl35";
        game.name = SPEC.name;
        for (Feed.Draw draw : table.values()) {
            // The first value in descending key order becomes latest, and the rest follow as
            // history in the same order.
            if (game.latest == null) game.latest = draw;
            else game.history.add(draw);
        }
        return new Result(game, conflicts);
    }
}
