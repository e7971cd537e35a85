/*
 * Ranks feed matches for display and turns raw match status text into Chinese labels. priority
 * sorts each match into one of three tiers, and sort orders a list by that tier, then by time,
 * then by code. chinese trims and lowercases a status, turns underscores and hyphens into spaces,
 * and then tries synonym groups and a few patterns. Neither method keeps any state.
 */
package cn.solrinex.display;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MatchStatus {

    /**
     * The score check comes first, so a scored match gets 2 even when its status is "open".
     * On-sale statuses get 0 and every other status gets 1.
     */
    static int priority(Feed.Match match) {
        if (match.score != null) {
            if (!match.score.equals("--")) {
                if (match.score.length() > 0) {
                    return 2;
                }
            }
        }
        // This is the same normalization that chinese uses, so "ON_SALE" becomes "on sale". A null
        // status becomes empty and falls through to 1.
        String status = match.status == null ? "" : match.status.trim().toLowerCase(Locale.US).replace('_', ' ').replace('-', ' ');
        if (status.equals("销售中") || status.equals("selling")) {
            return 0;
        }
        if (status.equals("on sale")) {
            return 0;
        }
        if (status.equals("open")) {
            return 0;
        }
        return 1;
    }

    static void sort(List<Feed.Match> matches) {
        Collections.sort(matches, new Comparator<Feed.Match>() {
            public int compare(Feed.Match first, Feed.Match second) {
                // Priorities lie in 0..2, so the difference stays small, and the lower tier sorts
                // first.
                int result = MatchStatus.priority(first) - MatchStatus.priority(second);
                if (result != 0) {
                    return result;
                }
                // The time and code of every match must be non-null here.
                int timeResult = first.time.compareTo(second.time);
                // Matches with a score are shown newest first
                if (MatchStatus.priority(first) == 2) {
                    // Both matches are priority 2 at this point because the tier difference was
                    // zero.
                    timeResult = -timeResult;
                }
                if (timeResult == 0) {
                    // Ordering by code breaks ties between equal times, so the order stays
                    // deterministic.
                    return first.code.compareTo(second.code);
                }
                return timeResult;
            }
        });
    }

    static String chinese(String status) {
        if (status != null) {
            if (status.trim().length() != 0) {
                String original = status.trim();
                status = original.toLowerCase(Locale.US).replace('_', ' ').replace('-', ' ');
                // The first entry of each group is the label and the rest are normalized synonyms.
                // Groups are checked in order, and the first hit wins.
                String[][] groups = new String[][]{new String[]{"未开赛", "scheduled", "not started", "upcoming", "pending", "pre", "ns"}, new String[]{"进行中", "live", "in progress", "playing", "started", "inplay", "in play"}, new String[]{"已结束", "finished", "completed", "complete", "ended", "final", "ft", "after overtime", "aot"}, new String[]{"已推迟", "postponed", "delayed"}, new String[]{"已取消", "cancelled", "canceled", "abandoned", "void"}, new String[]{"中场休息", "halftime", "half time", "ht"}, new String[]{"已暂停", "suspended", "interrupted", "paused"}, new String[]{"销售中", "selling", "on sale", "open"}, new String[]{"已停售", "closed", "sale closed", "stopped"}};
                for (String[] group : groups) {
                    for (int i = 1; i < group.length; i++) {
                        if (status.equals(group[i])) {
                            return group[0];
                        }
                    }
                }
                // This accepts "q3", "quarter3" or "quarter 3", and the last character gives the
                // number, so "quarter 2" yields 第2节.
                if (status.matches("(q|quarter ?)[1-4]")) {
                    return "第" + status.charAt(status.length() - 1) + "节";
                }
                if (status.equals("ot")) {
                    return "加时赛";
                }
                if (status.matches("ot[1-9]")) {
                    return "加时赛";
                }
                if (status.equals("payout")) {
                    return "已开奖";
                }
                if (status.equals("refund")) {
                    return "已退款";
                }
                if (status.equals("paying")) {
                    return "结算中";
                }
                // Unmatched text that holds a Latin letter gets a generic label. Any other text is
                // returned trimmed and unchanged, so Chinese input passes through.
                return original.matches(".*[A-Za-z].*") ? "状态待更新" : original;
            }
        }
        // This is the result for a null or blank status.
        return "待更新";
    }
}
