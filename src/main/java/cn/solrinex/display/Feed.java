/*
 * Parses and validates a lottery feed JSON into Game objects holding draws, prizes and matches,
 * throwing JSONException at the first violation. Each game row is checked for name, id, matches,
 * latest and history in turn. Games with a known non-sports, non-combined catalog entry then have
 * every draw checked against that entry's count and ranges by validate. display() builds a feed
 * from existing games without any of these checks.
 */
package cn.solrinex.display;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Feed {
    final boolean demo;
    final List<Game> games = new ArrayList<>();
    Feed(String data) throws JSONException {
        JSONObject root = new JSONObject(data);
        // The feed must declare schemaVersion 1 and a boolean demo. A missing demo also throws,
        // from root.get.
        if (root.optInt("schemaVersion", 0) != 1 ||
                !(root.get("demo") instanceof Boolean))
            throw new JSONException("需要 schemaVersion:1 和 demo 布尔字段");
        demo = root.getBoolean("demo");
        JSONArray rows = root.getJSONArray("games");
        if (rows.length() < 1 || rows.length() > 64)
            throw new JSONException("彩种数量须为 1 到 64");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Game game = new Game();
            game.historyAuthoritative = row.optBoolean("historyAuthoritative", false);
            game.name = text(row, "name", 40);
            // A missing id is inferred from the name by Catalog.infer. An empty id skips the
            // catalog and duplicate checks, so several games may have empty ids.
            game.id = row.optString("id", Catalog.infer(game.name));
            if (!game.id.equals("") && Catalog.get(game.id) == null)
                throw new JSONException("未知彩种 id");
            for (Game previous : games)
                if (!game.id.equals("") && previous.id.equals(game.id))
                    throw new JSONException("彩种 id 重复");
            if (row.has("latest")) game.latest = draw(row.getJSONObject("latest"));
            JSONArray sourceMatches = row.optJSONArray("matches");
            if (sourceMatches != null) {
                if (sourceMatches.length() > 200) throw new JSONException("赛事最多200场");
                for (int matchIndex = 0; matchIndex < sourceMatches.length(); matchIndex++) {
                    JSONObject value = sourceMatches.getJSONObject(matchIndex);
                    Match match = new Match();
                    match.code = text(value, "code", 24);
                    match.league = text(value, "league", 32);
                    JSONObject details = value.optJSONObject("result_details");
                    if (details != null) {
                        String number = details.optString("matchNumStr", "");
                        // A matchNumStr of 1 to 24 characters replaces the code, but code is still
                        // required and checked first.
                        if (number.length() > 0 && number.length() <= 24) match.code = number;
                    }
                    match.home = text(value, "home", 40);
                    match.away = text(value, "away", 40);
                    match.time = text(value, "time", 32);
                    match.score = text(value, "score", 24);
                    match.status = text(value, "status", 24);
                    game.matches.add(match);
                }
            }
            Catalog catalog = Catalog.get(game.id);
            boolean sportsGame = catalog != null && catalog.kind.equals("sports");
            // Only sports games may omit latest. Validation runs only when Catalog.get found an
            // entry that is neither sports nor combined, so latest is non-null whenever it is
            // validated.
            if (!sportsGame && game.latest == null) throw new JSONException("缺少 latest");
            JSONArray history = row.optJSONArray("history");
            if (history != null) {
                if (history.length() > 500) throw new JSONException("历史记录最多 500 条");
                for (int i = 0; i < history.length(); i++)
                    game.history.add(draw(history.getJSONObject(i)));
            }
            if (catalog != null && !sportsGame && !catalog.kind.equals("combined")) {
                validate(catalog, game.latest);
                for (Draw value : game.history) validate(catalog, value);
            }
            games.add(game);
        }
    }
    /**
     * Copies the given games without validation; only display() uses this constructor.
     */
    private Feed(boolean demo, List<Game> games) {
        this.demo = demo;
        this.games.addAll(games);
    }
    static Feed display(boolean demo, List<Game> games) {
        return new Feed(demo, games);
    }
    /**
     * Returns the first game with that id, or null if none matches.
     */
    Game get(String id) {
        for (Game game : games) if (game.id.equals(id)) return game;
        return null;
    }
    private static void validate(Catalog catalog, Draw value) throws JSONException {
        // For balls with specials, the id dlt adds two numbers and any other id adds one. For
        // example, dlt with count 5 needs 7 numbers. draw() already limits each number to one or
        // two digits, so parseInt succeeds.
        int required = catalog.count;
        if (catalog.kind.equals("balls") && catalog.specialMax > 0)
            required += catalog.id.equals("dlt") ? 2 : 1;
        if (value.numbers.size() != required)
            throw new JSONException(catalog.name + " 号码数量错误");
        for (int index = 0; index < required; index++) {
            int number = Integer.parseInt(value.numbers.get(index));
            int minimum = catalog.kind.equals("digits") ? 0 : 1;
            // For digits, each position runs 0..max, except that index count-1 uses specialMax
            // when specialMax is above 0. For balls, indexes below count use 1..max and the rest
            // use 1..specialMax, so in the dlt example indexes 5 and 6 use specialMax.
            int maximum = catalog.kind.equals("digits")
                    ? (catalog.specialMax <= 0 || index != catalog.count - 1
                    ? catalog.max : catalog.specialMax)
                    : (index < catalog.count ? catalog.max : catalog.specialMax);
            if (number < minimum || number > maximum)
                throw new JSONException(catalog.name + " 号码超出范围");
            if (catalog.id.equals("sfc14") && number != 0 && number != 1 && number != 3)
                throw new JSONException("胜负彩只支持0、1、3");
        }
        if (catalog.kind.equals("balls")) {
            // A pair is compared only when both indexes are in the same zone. A front number may
            // equal a back number, but two front numbers may not match.
            for (int i = 0; i < required; i++)
                for (int j = 0; j < i; j++)
                    if ((i < catalog.count) == (j < catalog.count) &&
                            Integer.parseInt(value.numbers.get(i)) ==
                                    Integer.parseInt(value.numbers.get(j)))
                        throw new JSONException(catalog.name + " 分区内号码重复");
        }
    }
    private static String text(JSONObject row, String key, int maximum) throws JSONException {
        // get throws for a missing key. The value must be a string that, once trimmed, is 1 to
        // maximum characters long.
        Object raw = row.get(key);
        if (!(raw instanceof String)) throw new JSONException(key + " 必须是字符串");
        String value = ((String) raw).trim();
        if (value.length() == 0 || value.length() > maximum)
            throw new JSONException(key + " 长度错误");
        return value;
    }
    private static Draw draw(JSONObject row) throws JSONException {
        Draw draw = new Draw();
        draw.period = text(row, "period", 32);
        draw.time = text(row, "drawTime", 32);
        // Only these four verification values are kept; any other value leaves the empty default.
        String trust = row.optString("verification", "");
        if (trust.equals("third_party") || trust.equals("cross_checked") ||
                trust.equals("disputed") || trust.equals("official"))
            draw.verification = trust;
        draw.sales = SalesText.parse(row.opt("sales"));
        draw.pool = SalesText.parse(row.opt("pool"));
        JSONArray sourcePrizes = row.optJSONArray("prizes");
        if (sourcePrizes != null) {
            // Reads at most the first 64 prizes. Malformed entries are skipped rather than failing
            // the feed.
            for (int index = 0; index < Math.min(64, sourcePrizes.length()); index++) {
                JSONObject value = sourcePrizes.optJSONObject(index);
                if (value == null) continue;
                String name = value.optString("name", "");
                // A missing winners value becomes the text "null" and is skipped. Numbers or
                // strings of 1 to 18 digits are accepted and fit in a long.
                String winners = String.valueOf(value.opt("winners"));
                if (name.length() < 1 || name.length() > 40 || !winners.matches("[0-9]{1,18}"))
                    continue;
                Prize prize = new Prize();
                prize.name = name;
                prize.winners = Long.parseLong(winners);
                prize.amount = SalesText.parse(value.opt("amount"));
                draw.prizes.add(prize);
            }
        }
        JSONArray numbers = row.getJSONArray("numbers");
        JSONArray colors = row.optJSONArray("colors");
        if (numbers.length() < 1 || numbers.length() > 20)
            throw new JSONException("号码数量须为 1 到 20");
        if (colors != null && colors.length() != numbers.length())
            throw new JSONException("号码颜色数量不匹配");
        for (int index = 0; index < numbers.length(); index++) {
            String number = numbers.getString(index);
            if (!number.matches("[0-9]{1,2}")) throw new JSONException("号码须为 0 到 99");
            // Without a colors array, every number is red. When colors is present it must match
            // numbers in length, and each entry must be red, blue or gray.
            String color = colors == null ? "red" : colors.getString(index);
            if (!color.equals("red") && !color.equals("blue") && !color.equals("gray"))
                throw new JSONException("不支持的号码颜色");
            draw.numbers.add(number);
            draw.colors.add(color);
        }
        return draw;
    }
    static final class Game {
        String id, name;
        boolean historyAuthoritative;
        Draw latest;
        final List<Draw> history = new ArrayList<>();
        final List<Match> matches = new ArrayList<>();
    }
    static final class Match { String code, league, home, away, time, score, status; }
    static final class Draw {
        String period, time, verification = "";
        BigDecimal sales, pool;
        final List<Prize> prizes = new ArrayList<>();
        final List<String> numbers = new ArrayList<>(), colors = new ArrayList<>();
    }
    static final class Prize { String name; long winners; BigDecimal amount; }
}
