/*
 * Checks, with hand-built draws, the numbers the charts derive from a draw: ChartStats values,
 * maxima and labels, Trend omission and frequency tables, HistoryDemand limits, ChartFormats
 * fallbacks, SalesText money and prize text, and ScreenLayout sizes. The two builders fill
 * Feed.Draw and Feed.Game directly, so no feed JSON is parsed. Each game comes from Catalog.get by
 * id, and that entry supplies the number ranges and zones the stats read.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the charts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {
  /**
   * Builds a draw whose numbers keep the given order; for games with a special zone the last
   * entries are the special numbers, as the tests below read them.
   */
  private static Feed.Draw draw(String period, String... numbers) {
    Feed.Draw d = new Feed.Draw();
    d.period = period;
    d.numbers.addAll(List.of(numbers));
    return d;
  }

  /**
   * Builds a game whose history keeps the given order, newest first as the Trend test below passes
   * it.
   */
  private static Feed.Game game(String id, Feed.Draw latest, Feed.Draw... history) {
    Feed.Game g = new Feed.Game();
    g.id = id;
    g.latest = latest;
    g.history.addAll(List.of(history));
    return g;
  }

  @Test
  public void chartStatsOfBallsDigitsAndSpecialZones() {
    Catalog dlt = Catalog.get("dlt"), fc3d = Catalog.get("fc3d"), qxc = Catalog.get("qxc"), kl8 = Catalog.get("kl8");
    // now has front 01 02 03 18 35 and special 04 12; before has front 02 04 10 20 34 and special
    // 01 12, and serves as the previous draw for the repeat and neighbour counts.
    Feed.Draw now = draw("2", "01", "02", "03", "18", "35", "04", "12"), before = draw("1", "02", "04", "10", "20", "34", "01", "12");
    // Sum covers the five front numbers only, 1 + 2 + 3 + 18 + 35 = 59; sumtail is its last digit,
    // 9, and span is 35 - 1 = 34.
    assertArrayEquals(new int[] {59}, ChartStats.calculate(dlt, now, before, "sum"));
    assertArrayEquals(new int[] {9}, ChartStats.calculate(dlt, now, before, "sumtail"));
    assertArrayEquals(new int[] {34}, ChartStats.calculate(dlt, now, before, "span"));
    // Odd numbers are 1, 3 and 35; even numbers are 2 and 18.
    assertArrayEquals(new int[] {3, 2}, ChartStats.calculate(dlt, now, before, "parity"));
    // Big is above max / 2 = 17: 18 and 35.
    assertArrayEquals(new int[] {2, 3}, ChartStats.calculate(dlt, now, before, "size"));
    // Remainders mod 3 are counted in order 0, 1, 2: 3 and 18 leave 0, 1 leaves 1, and 2 and 35
    // leave 2.
    assertArrayEquals(new int[] {2, 1, 2}, ChartStats.calculate(dlt, now, before, "mod3"));
    // Expects 1, 2 and 3 in the first of three zones, with 18 and 35 in one zone each.
    assertArrayEquals(new int[] {3, 1, 1}, ChartStats.calculate(dlt, now, before, "zone"));
    // Only 02 appears in both front zones.
    assertArrayEquals(new int[] {1}, ChartStats.calculate(dlt, now, before, "repeat"));
    // 1, 3 neighbour 2; 35 neighbours 34.
    assertArrayEquals(new int[] {3}, ChartStats.calculate(dlt, now, before, "neighbor"));
    // 1-2 and 2-3 are two consecutive pairs; counting the run 1, 2, 3 by its length would give 3.
    assertArrayEquals(new int[] {2}, ChartStats.calculate(dlt, now, before, "consecutive"));
    // With no previous draw the repeat count is null, and format shows a dash for it.
    assertNull(ChartStats.calculate(dlt, now, null, "repeat"));
    assertEquals("—", ChartStats.format("repeat", null));
    // Special sum is 4 + 12 = 16, and only 12 repeats from the previous special pair 01 12.
    assertArrayEquals(new int[] {16}, ChartStats.calculate(dlt, now, before, "specialsum"));
    assertArrayEquals(new int[] {1}, ChartStats.calculate(dlt, now, before, "specialrepeat"));
    assertEquals("4:1", ChartStats.format("parity", new int[] {4, 1}));
    // Each maximum is count times top number: 5 × 35 = 175 (above the reachable 31 + … + 35 = 165)
    // and 2 × 12 = 24.
    assertEquals(175, ChartStats.maximum(dlt, "sum"));
    assertEquals(24, ChartStats.maximum(dlt, "specialsum"));
    // Twenty numbers in zones of twenty: 20 and 1 to 10 give 11, 21 to 25 give 5, 41, 42 and 60
    // give 3, and 80 gives 1, so 20, 60 and 80 count in the zones they top.
    Feed.Draw twenty = draw("1", "20", "21", "60", "80", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "22", "23", "24", "25", "41", "42");
    assertArrayEquals(new int[] {11, 5, 3, 1}, ChartStats.calculate(kl8, twenty, null, "zone"));
    // Digits: form, position-wise repeat, and a last position that is the special zone.
    assertEquals("豹子", ChartStats.format("form", ChartStats.calculate(fc3d, draw("1", "5", "5", "5"), null, "form")));
    assertEquals("组三", ChartStats.format("form", ChartStats.calculate(fc3d, draw("1", "5", "5", "1"), null, "form")));
    assertEquals("组六", ChartStats.format("form", ChartStats.calculate(fc3d, draw("1", "5", "2", "1"), null, "form")));
    // Digits repeat by position: 1 2 3 against 3 2 1 matches only the middle 2, where a set count
    // would give 3.
    assertArrayEquals(new int[] {1}, ChartStats.calculate(fc3d, draw("2", "1", "2", "3"), draw("1", "3", "2", "1"), "repeat"));
    // The seventh entry is the special zone, so sum takes 1 to 6 (21) and specialsum takes 13
    // alone.
    Feed.Draw seven = draw("1", "1", "2", "3", "4", "5", "6", "13");
    assertArrayEquals(new int[] {21}, ChartStats.calculate(qxc, seven, null, "sum"));
    assertArrayEquals(new int[] {13}, ChartStats.calculate(qxc, seven, null, "specialsum"));
    assertEquals("特别号码 · 大于7为大 · 大:小", ChartStats.definition(qxc, "specialsize"));
  }

  @Test
  public void trendCountsOmissionsFrequenciesAndLowerBounds() {
    Catalog fc3d = Catalog.get("fc3d");
    // Oldest first: 1, 2, 1 at the first position.
    Trend trend = new Trend(fc3d, game("fc3d", draw("3", "1", "0", "0"), draw("2", "2", "0", "0"), draw("1", "1", "0", "0")), 0);
    assertEquals(3, trend.draws.size());
    assertEquals("1", trend.draws.get(0).period);
    // One row per draw, one column per digit: after draw 1, digit 1 has gap 0 and every other
    // digit has 1, because the current draw counts as a miss.
    assertArrayEquals(new int[] {1, 0, 1, 1, 1, 1, 1, 1, 1, 1}, trend.omissions[0]);
    // After draw 3, digits 0 and 3 to 9 have never drawn (3), 1 has just drawn (0), and 2 drew one
    // draw earlier (1).
    assertArrayEquals(new int[] {3, 0, 1, 3, 3, 3, 3, 3, 3, 3}, trend.omissions[2]);
    // Digit 1 drew in draws 1 and 3; digit 2 drew in draw 2.
    assertEquals(2, trend.frequencies[1]);
    assertEquals(1, trend.frequencies[2]);
    // A digit's gap is unknown until it first draws; digit 2 first draws at index 1.
    assertFalse(trend.known[0][2]);
    assertTrue(trend.known[1][2]);
    // Digit 1's longest gap is the single miss at draw 2, closed on both sides, so it is exact.
    assertEquals(1, trend.maxOmissions[1]);
    assertFalse(trend.maxLowerBounds[1]);
    // 9 never drew: its longest gap is only a lower bound.
    assertEquals(3, trend.maxOmissions[9]);
    assertTrue(trend.maxLowerBounds[9]);
    // A special section of a balls game counts the special numbers only.
    Trend blue = new Trend(Catalog.get("ssq"), game("ssq", draw("1", "01", "02", "03", "04", "05", "06", "07")), 2);
    assertEquals(1, blue.min);
    assertEquals(16, blue.max);
    assertEquals(1, blue.frequencies[6]);
    assertEquals(0, blue.frequencies[0]);
    // A null game gives an empty trend and no exception.
    assertEquals(0, new Trend(fc3d, null, 0).draws.size());
  }

  @Test
  public void historyDemandPerGameAndChart() throws Exception {
    // In double mode, pl35 comes back as the keys pl3 and pl5, so that panel asks for history of
    // both games.
    DisplayConfig config = new DisplayConfig("{\"mode\":\"double\",\"game1\":\"ssq\",\"game2\":\"pl35\"}");
    // A screen height of 1080 with no requested count gives 65 draws per game.
    Map<String, Integer> limits = HistoryDemand.limits(config, 1080, 0);
    assertEquals(Map.of("ssq", 65, "pl3", 65, "pl5", 65), limits);
    // Small screens floor at 60 and large ones cap at 500.
    assertEquals(60, (int) HistoryDemand.limits(config, 100, 0).get("ssq"));
    assertEquals(500, (int) HistoryDemand.limits(config, 100_000, 0).get("ssq"));
    // A requested count of 165 is used as given; 900 is capped to 500.
    assertEquals(165, (int) HistoryDemand.limits(config, 1080, 165).get("ssq"));
    assertEquals(500, (int) HistoryDemand.limits(config, 1080, 900).get("ssq"));
    // A frequency chart takes the full 500 whatever rows says; the second ssq panel merges into
    // the same key.
    config = new DisplayConfig("{\"mode\":\"double\",\"game1\":\"ssq\",\"chart1\":\"frequency\",\"game2\":\"ssq\",\"rows\":80}");
    assertEquals(Map.of("ssq", 500), HistoryDemand.limits(config, 1080, 0));
    // Poster and sports pages ask for ten ids, each with limit 0, so only latest draws are
    // fetched.
    config = new DisplayConfig("{\"mode\":\"double\",\"game1\":\"drawposter\",\"game2\":\"sports\"}");
    limits = HistoryDemand.limits(config, 1080, 0);
    assertEquals(10, limits.size());
    assertEquals(0, (int) limits.get("kl8"));
    assertEquals(0, (int) limits.get("basketball"));
    // welfareposter alone asks for no history.
    assertTrue(HistoryDemand.limits(new DisplayConfig("{\"game1\":\"welfareposter\"}"), 1080, 0).isEmpty());
    // query joins id:limit pairs with commas for the ids passed in; under the default config kl8
    // gets 0.
    assertEquals("kl8:0,ssq:65", HistoryDemand.query(new DisplayConfig("{}"), 1080, 0, "kl8,ssq"));
  }

  @Test
  public void chartFormatsNormalizePerGame() throws Exception {
    // A chart the game does not offer falls back to basic1, or to latest for sports games and for
    // a poster without it; among the games tried, form is kept only for fc3d and zone only for
    // kl8.
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("ssq"), "form"));
    assertEquals("form", ChartFormats.normalize(Catalog.get("fc3d"), "form"));
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("qxc"), "form"));
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("pl35"), "sum"));
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("sfc14"), "sum"));
    assertEquals("hotcold", ChartFormats.normalize(Catalog.get("sfc14"), "hotcold"));
    assertEquals("special", ChartFormats.normalize(Catalog.get("df61"), "special"));
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("df61"), "specialsum"));
    assertEquals("latest", ChartFormats.normalize(Catalog.get("football"), "basic1"));
    assertEquals("latest", ChartFormats.normalize(Catalog.get("drawposter"), "poster-custom"));
    assertEquals("poster-custom", ChartFormats.normalize(Catalog.get("sportposter"), "poster-custom"));
    assertEquals("zone", ChartFormats.normalize(Catalog.get("kl8"), "zone"));
    assertEquals("basic1", ChartFormats.normalize(Catalog.get("fc3d"), "zone"));
    // The config keeps a known chart the game lacks as the game's first chart, and refuses unknown ids.
    assertEquals("latest", new DisplayConfig("{\"game1\":\"basketball\",\"chart1\":\"sum\"}").chart1);
    // The refusal is a JSONException from the constructor; reaching the throw means the id was
    // accepted.
    try {
      new DisplayConfig("{\"chart1\":\"pie\"}");
      throw new AssertionError("unknown chart accepted");
    } catch (org.json.JSONException expected) { }
  }

  @Test
  public void salesTextFormats() throws Exception {
    // Grouping commas are stripped and the scale is kept, and BigDecimal.equals compares scale, so
    // the two decimals must survive.
    assertEquals(new BigDecimal("2380454011.00"), SalesText.parse("2,380,454,011.00"));
    assertEquals(new BigDecimal("5"), SalesText.parse(5));
    // JSON null and non-numeric text both parse to null.
    assertNull(SalesText.parse(JSONObject.NULL));
    assertNull(SalesText.parse("n/a"));
    // The full form groups thousands and drops a zero fraction; the compact form turns
    // 2,380,454,011 into 23.8亿 and 5,000,000 into 500万, leaves 800 as is, and shows the no-data
    // text for null.
    assertEquals("2,380,454,011元", SalesText.amount(new BigDecimal("2380454011.00"), false));
    assertEquals("23.8亿元", SalesText.amount(new BigDecimal("2380454011"), true));
    assertEquals("500万元", SalesText.amount(new BigDecimal("5000000"), true));
    assertEquals("800元", SalesText.amount(new BigDecimal("800"), true));
    assertEquals("暂无", SalesText.amount(null, true));
    // Four prize tiers of two winners each, sales of 300 million, and no pool yet.
    Feed.Draw d = draw("2026001", "01");
    d.sales = new BigDecimal("300000000");
    String[][] tiers = {{"一等奖", "5000000"}, {"二等奖", "200000"}, {"三等奖", "3000"}, {"四等奖", "200"}};
    for (String[] tier : tiers) {
      Feed.Prize p = new Feed.Prize();
      p.name = tier[0];
      p.winners = 2;
      p.amount = new BigDecimal(tier[1]);
      d.prizes.add(p);
    }
    // While the pool is unset, compact finance shows sales only.
    assertEquals("销售额：3亿元", SalesText.finance(d, true));
    // The pool's .5 fraction survives in the full form.
    d.pool = new BigDecimal("1234567890.5");
    assertEquals("销售额：300,000,000元 · 开奖后累计奖池：1,234,567,890.5元", SalesText.finance(d, false));
    // Full: three tiers a page, two pages; compact: one tier a page.
    assertEquals("一等奖 2注 每注5,000,000元 · 二等奖 2注 每注200,000元 · 三等奖 2注 每注3,000元", SalesText.prize(d, false, 0));
    assertEquals("四等奖 2注 每注200元", SalesText.prize(d, false, 1));
    // With four tiers there are two pages, and page 2 wraps back to page 0.
    assertEquals(SalesText.prize(d, false, 0), SalesText.prize(d, false, 2));
    // Compact pages hold one tier, so page 1 is the second tier, given in 万.
    assertEquals("二等奖 2注 每注20万元", SalesText.prize(d, true, 1));
    // Details alternate money and one tier at a time.
    assertEquals(SalesText.finance(d, true), SalesText.details(d, true, 0));
    assertEquals("一等奖 2注 每注500万元", SalesText.details(d, true, 1));
    assertEquals("二等奖 2注 每注500万元".replace("500万", "20万"), SalesText.details(d, true, 3));
    Feed.Game g = game("ssq", d);
    // The prefix joins the catalog name and the latest period.
    assertEquals("双色球 第2026001期 · ", SalesText.prefix(g));
    // ids lists the configured games that get sales text: ssq in either slot, football skipped,
    // and none for pl35 alone.
    assertEquals(List.of("ssq"), SalesText.ids(new DisplayConfig("{\"mode\":\"double\",\"game2\":\"ssq\"}")));
    assertEquals(List.of("fc3d"), SalesText.ids(new DisplayConfig("{\"mode\":\"double\",\"game1\":\"football\",\"game2\":\"fc3d\"}")));
    assertTrue(SalesText.ids(new DisplayConfig("{\"game1\":\"pl35\"}")).isEmpty());
  }

  @Test
  public void screenLayoutPanelSizes() throws Exception {
    // 1920 × 1080 scales by 1.5 to a 1280 × 720 layout; a footer 60 high leaves 660 for the single
    // panel.
    ScreenLayout single = new ScreenLayout(1920, 1080, new DisplayConfig("{}"));
    assertEquals(0, single.rotation);
    assertEquals(1.5f, single.scale, 1e-4);
    assertEquals(1280, single.width, 1e-3);
    assertEquals(60, single.footerHeight, 1e-3);
    assertEquals(1280, single.panelWidth, 1e-3);
    assertEquals(660, single.panelHeight, 1e-3);
    // Margins of 40 on each side leave 1920 - 80 = 1840; the two panels split the width less a gap
    // of 4.
    ScreenLayout pair = new ScreenLayout(1920, 1080, new DisplayConfig("{\"mode\":\"double\",\"game2\":\"ssq\",\"left\":40,\"right\":40}"));
    assertEquals(1840, pair.availableWidth, 1e-3);
    assertEquals((pair.width - 4) / 2, pair.panelWidth, 1e-3);
    assertEquals(pair.height - pair.footerHeight, pair.panelHeight, 1e-3);
    // Portrait on a landscape screen turns a quarter and stacks the pair; the footer grows with two games.
    ScreenLayout turned = new ScreenLayout(1920, 1080, new DisplayConfig("{\"mode\":\"double\",\"orientation\":\"portrait\"}"));
    assertEquals(90, turned.rotation);
    assertTrue(turned.portrait);
    // Turned a quarter, the layout is 720 wide and 1280 high, and 1280 less a 100 footer and a 4
    // gap halves to 588 per panel.
    assertEquals(720, turned.width, 1e-3);
    assertEquals(100, turned.footerHeight, 1e-3);
    assertEquals((1280 - 100 - 4) / 2f, turned.panelHeight, 1e-3);
    // portrait270 turns the other way; on a portrait screen, portrait needs no turn, portrait270 a
    // half turn, and landscape -90.
    assertEquals(-90, new ScreenLayout(1920, 1080, new DisplayConfig("{\"orientation\":\"portrait270\"}")).rotation);
    assertEquals(0, new ScreenLayout(1080, 1920, new DisplayConfig("{\"orientation\":\"portrait\"}")).rotation);
    assertEquals(180, new ScreenLayout(1080, 1920, new DisplayConfig("{\"orientation\":\"portrait270\"}")).rotation);
    assertEquals(-90, new ScreenLayout(1080, 1920, new DisplayConfig("{\"orientation\":\"landscape\"}")).rotation);
    assertEquals(0, new ScreenLayout(1080, 1920, new DisplayConfig("{}")).rotation);
    ScreenLayout posters = new ScreenLayout(1920, 1080, new DisplayConfig("{\"mode\":\"double\",\"game1\":\"drawposter\",\"game2\":\"welfareposter\"}"));
    // Two poster games drop the footer altogether.
    assertEquals(0, posters.footerHeight, 0);
    // A zero-sized screen still gives an available width of 1.
    assertEquals(1, new ScreenLayout(0, 0, new DisplayConfig("{}")).availableWidth, 0);
    // A screen is compact when width is under 480 or height is under 320; 480 × 320 itself is not
    // compact.
    assertTrue(ScreenLayout.compact(479, 1000));
    assertTrue(ScreenLayout.compact(1000, 319));
    assertFalse(ScreenLayout.compact(480, 320));
  }
}
