/*
 * Picks the concrete games to show from the display config and decides whether a separately loaded
 * history feed should replace or be blended into the live feed. It only does this for games whose
 * catalog state marks them as discontinued. selection turns the configured ids into concrete game
 * ids. historyOnly and compose both walk that set, checking Catalog through discontinued, and
 * compose builds a display feed game by game. LinkedHashSet keeps the configured order, so output
 * games follow it.
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

final class ArchiveDisplay {
  static boolean discontinued(String game) {
    Catalog item = Catalog.get(game);
    // A game counts as discontinued only when it is in the catalog and its state text contains the
    // 停销 marker; an unknown id gives false.
    return item != null && item.state.indexOf("停销") >= 0;
  }

  static Set<String> selection(DisplayConfig config) {
    Set<String> games = new LinkedHashSet<>();
    // Only "double" mode reads game2, and any other mode uses game1 alone; each id read must be
    // non-null because equals is called on it.
    String[] selected =
        config.mode.equals("double")
            ? new String[] {config.game1, config.game2}
            : new String[] {config.game1};
    for (String game : selected) {
      // Combined ids expand to their members, and the set drops repeats: double mode with pl35 and
      // pl3 yields pl3, pl5.
      if (game.equals("pl35")) {
        games.add("pl3");
        games.add("pl5");
      } else if (game.equals("sports")) {
        games.add("football");
        games.add("basketball");
      } else if (game.equals("drawposter")) {
        games.addAll(Arrays.asList("ssq", "dlt", "fc3d", "kl8", "qxc", "qlc", "pl3", "pl5"));
      } else if (!game.equals("sportposter") && !game.equals("welfareposter")) {
        games.add(game);
      }
    }
    return games;
  }

  static boolean historyOnly(Feed feed, DisplayConfig config) {
    if (feed == null) {
      return false;
    }
    Set<String> games = selection(config);
    if (games.isEmpty()) {
      return false;
    }
    for (String game : games) {
      // Every selected game must be both discontinued and present in the feed; one live or absent
      // game makes the answer false.
      if (!discontinued(game) || feed.get(game) == null) {
        return false;
      }
    }
    return true;
  }

  static Feed compose(Feed feed, Feed history, DisplayConfig config) {
    // Without history the live feed passes through unchanged, even if null.
    if (history == null) {
      return feed;
    }
    List<Feed.Game> games = new ArrayList<>();
    boolean demo = false;
    for (String game : selection(config)) {
      Feed.Game current = feed == null ? null : feed.get(game);
      Feed.Game archived = history.get(game);
      // Archived data wins outright when the live game is absent or the feed is a demo; current is
      // checked before feed.demo, so a null feed is never dereferenced.
      if (archived != null && discontinued(game) && (current == null || feed.demo)) {
        current = archived;
      } else if (archived != null && discontinued(game) && current != null) {
        current = merge(current, archived);
      } else if (current != null && feed.demo) {
        demo = true;
      }
      if (current != null) {
        games.add(current);
      }
    }
    // When neither source had any selected game, the original feed (possibly null) is returned
    // instead of an empty display.
    return games.isEmpty() ? feed : Feed.display(demo, games);
  }

  // Combines both draw lists newest-first by 7-digit period, keeping at most 500 history entries.
  private static Feed.Game merge(Feed.Game current, Feed.Game archive) {
    // Reverse string order equals newest-first only for fixed 7-digit periods, so a live latest
    // period without 7 digits leaves the game unmerged.
    if (current.latest == null || !current.latest.period.matches("[0-9]{7}")) {
      return current;
    }
    // Keys are periods and live draws are put last, so a shared period keeps the live draw:
    // archive 1000002, 1000001 with live 1000003, 1000002 gives latest 1000003, then the live
    // 1000002, then 1000001.
    TreeMap<String, Feed.Draw> ordered = new TreeMap<>(Collections.reverseOrder());
    if (archive.latest != null) {
      ordered.put(archive.latest.period, archive.latest);
    }
    for (Feed.Draw draw : archive.history) {
      ordered.put(draw.period, draw);
    }
    ordered.put(current.latest.period, current.latest);
    for (Feed.Draw draw : current.history) {
      if (!draw.period.matches("[0-9]{7}")) {
        return current;
      }
      ordered.put(draw.period, draw);
    }
    Feed.Game merged = new Feed.Game();
    merged.id = current.id;
    merged.name = current.name;
    // The newest entry becomes latest; the rest fill history up to 500, and older ones are
    // dropped.
    for (Feed.Draw draw : ordered.values()) {
      if (merged.latest == null) {
        merged.latest = draw;
      } else if (merged.history.size() < 500) {
        merged.history.add(draw);
      }
    }
    return merged;
  }
}
