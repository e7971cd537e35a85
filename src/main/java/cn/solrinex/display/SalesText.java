package cn.solrinex.display;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Money and prize texts of a draw, in yuan. */
final class SalesText {
  private static final BigDecimal YI = new BigDecimal(100_000_000), WAN = new BigDecimal(10_000);

  /** A JSONObject.opt value (number or text such as "2,380,454,011.00") in yuan, or null. */
  static BigDecimal parse(Object raw) {
    if (raw == null || raw == JSONObject.NULL) return null;
    try {
      return new BigDecimal(raw.toString().replace(",", "").trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Compact: 23.8亿元, 500万元, 800元; full: 2,380,454,011元. */
  static String amount(BigDecimal v, boolean compact) {
    if (v == null) return "暂无";
    if (!compact) return format("#,##0.##", v) + "元";
    if (v.abs().compareTo(YI) >= 0) return format("0.##", v.divide(YI)) + "亿元";
    if (v.abs().compareTo(WAN) >= 0) return format("0.##", v.divide(WAN)) + "万元";
    return format("0.##", v) + "元";
  }

  private static String format(String pattern, BigDecimal v) {
    DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
    f.setRoundingMode(RoundingMode.HALF_UP);
    return f.format(v);
  }

  static String finance(Feed.Draw d, boolean compact) {
    String s = "销售额：" + amount(d.sales, compact);
    return d.pool == null ? s : s + " · 开奖后累计奖池：" + amount(d.pool, compact);
  }

  /** Three tiers a page in full, one in compact form; the page turns with tick (never negative). */
  static String prize(Feed.Draw d, boolean compact, long tick) {
    int n = d.prizes.size(), per = compact ? 1 : 3;
    if (n == 0) return "奖级信息暂无";
    int first = (int) (tick % ((n + per - 1) / per)) * per;
    StringBuilder s = new StringBuilder();
    for (int i = first; i < Math.min(n, first + per); i++)
      s.append(i > first ? " · " : "").append(tier(d.prizes.get(i), compact));
    return s.toString();
  }

  private static String tier(Feed.Prize p, boolean compact) {
    String each = p.amount == null ? "" : " 每注" + amount(p.amount, compact);
    return p.name + " " + p.winners + "注" + each;
  }

  /** Sales and pool, then each prize tier in turn; empty when the draw has none of them. */
  static String details(Feed.Draw d, boolean compact, long tick) {
    boolean money = d.sales != null || d.pool != null;
    if (d.prizes.isEmpty() || money && tick % 2 == 0) return money ? finance(d, compact) : "";
    return tier(d.prizes.get((int) ((money ? tick / 2 : tick) % d.prizes.size())), compact);
  }

  static String prefix(Feed.Game g) {
    Catalog item = Catalog.get(g.id);
    String name = item != null ? item.name : g.name;
    return g.latest == null ? name + " · " : name + " 第" + g.latest.period + "期 · ";
  }

  /** Feed ids that get footer lines: the visible lottery games, once each. */
  static List<String> ids(DisplayConfig c) {
    List<String> ids = new ArrayList<>();
    String[] shown = c.mode.equals("double") ? new String[]{c.game1, c.game2} : new String[]{c.game1};
    for (String id : shown) {
      Catalog item = Catalog.get(id);
      boolean lottery = item != null && (item.kind.equals("balls") || item.kind.equals("digits"));
      if (lottery && !ids.contains(id)) ids.add(id);
    }
    return ids;
  }
}
