/*
 * Builds per-number statistics for one position from the loaded draws, ordered oldest to newest.
 * For every row and every number in the position's range, it records how many draws have passed
 * since that number last hit. It also records whether that number had hit at all by then, its
 * total hits, and its longest gap. A longest gap that begins before the number's first loaded hit
 * is flagged as a lower bound, because earlier draws are not loaded. A null game or empty history
 * yields zero rows and all-zero totals.
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 各号码按期的遗漏、出现次数与最大遗漏统计。 */
final class Trend {
    final List<Feed.Draw> draws = new ArrayList<>();
    final int min, max;
    final int[][] omissions;
    final boolean[][] known;
    final int[] frequencies, maxOmissions;
    final boolean[] maxLowerBounds;

    Trend(Catalog catalog, Feed.Game game, int position) {
        min = catalog.min(position); max = catalog.max(position);
        if (game != null) {
            draws.addAll(game.history);
            if (game.latest != null) draws.add(0, game.latest);
        }
        // `latest` was inserted at index 0 ahead of `history`, so after reversing, row 0 is the
        // oldest draw and the last row is `latest`.
        Collections.reverse(draws);
        omissions = new int[draws.size()][max - min + 1];
        known = new boolean[draws.size()][max - min + 1];
        frequencies = new int[max - min + 1];
        maxOmissions = new int[max - min + 1];
        maxLowerBounds = new boolean[max - min + 1];
        int[] current = new int[max - min + 1];
        boolean[] seen = new boolean[max - min + 1];
        for (int row = 0; row < draws.size(); row++)
            for (int number = min; number <= max; number++) {
                int column = number - min;
                boolean hit = catalog.hit(draws.get(row), position, number);
                // A hit resets the counter to 0; a miss adds one. For example, miss, miss, hit,
                // miss gives 1, 2, 0, 1.
                current[column] = hit ? 0 : current[column] + 1;
                // Rows before this number's first drawing are unknown, not proof that it never drew.
                seen[column] = seen[column] || hit;
                if (hit) frequencies[column]++;
                omissions[row][column] = current[column];
                known[row][column] = seen[column];
                if (current[column] > maxOmissions[column]) {
                    maxOmissions[column] = current[column];
                    // A maximum set before the first hit is only a lower bound. For example, three
                    // misses then a hit gives a maximum of 3 that is flagged, and a later run of 5
                    // misses replaces it and clears the flag.
                    maxLowerBounds[column] = !seen[column];
                } else if (current[column] == maxOmissions[column] && !seen[column]) {
                    maxLowerBounds[column] = true;
                }
            }
    }
}
