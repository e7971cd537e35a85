/*
 * Holds the fixed table of games and their number layouts, with helpers that turn a layout into
 * chart sections. The helpers give the section count, titles, value range per section and whether
 * a draw contains a number in a section. A section index means a digit position for "digits", and
 * for "balls" a block of up to 20 main numbers followed by one special block. Every other kind has
 * a single section. json exports every entry with its section names and the chart list from
 * ChartFormats.
 */
package cn.solrinex.display;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
  final String id, name, kind;
  /**
   * count is the number of positions or main balls, max the highest main value, and specialMax the
   * highest special value, with 0 meaning no special number.
   */
  final int count, max, specialMax;
  final String state;

  Catalog(String id, String name, String kind, int count, int max, int specialMax, String state) {
    this.id = id;
    this.name = name;
    this.kind = kind;
    this.count = count;
    this.max = max;
    this.specialMax = specialMax;
    this.state = state;
  }

  /**
   * get and infer scan this array in order and return the first match, and json exports in this
   * order.
   */
  static final Catalog[] ALL = {
      new Catalog("ssq", "双色球", "balls", 6, 33, 16, ""),
      new Catalog("dlt", "大乐透", "balls", 5, 35, 12, ""),
      new Catalog("fc3d", "福彩3D", "digits", 3, 9, 0, ""),
      new Catalog("kl8", "全国快乐8", "balls", 20, 80, 0, ""),
      new Catalog("qxc", "七星彩", "digits", 7, 9, 14, ""),
      new Catalog("qlc", "七乐彩", "balls", 7, 30, 30, ""),
      new Catalog("pl3", "排列3", "digits", 3, 9, 0, ""),
      new Catalog("pl5", "排列5", "digits", 5, 9, 0, ""),
      new Catalog("pl35", "排列3/排列5合一", "combined", 5, 9, 0, ""),
      new Catalog("football", "竞彩足球", "sports", 0, 0, 0, ""),
      new Catalog("sfc14", "传统足球胜负彩(14场)", "digits", 14, 3, 0, ""),
      new Catalog("basketball", "竞彩篮球", "sports", 0, 0, 0, ""),
      new Catalog("sports", "竞彩综合(足球+篮球)", "sports", 0, 0, 0, ""),
      new Catalog("df61", "东方6+1", "digits", 7, 9, 11, "2026-07-15停销 · 历史展示"),
      new Catalog("sh4", "上海福彩天天彩选4", "digits", 4, 9, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("hd155", "华东15选5", "balls", 5, 15, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("js7", "江苏体彩7位数", "digits", 7, 9, 0, ""),
      new Catalog("hlj61", "黑龙江体彩6+1", "digits", 7, 9, 0, "销售状态待核实"),
      new Catalog("zj61", "浙江体彩6+1", "digits", 7, 9, 0, ""),
      new Catalog("fj317", "福建体彩31选7", "balls", 7, 31, 31, ""),
      new Catalog("fj367", "福建体彩36选7", "balls", 7, 36, 36, ""),
      new Catalog("fj225", "福建体彩22选5", "balls", 5, 22, 0, ""),
      new Catalog("hlj367", "黑龙江福彩36选7", "balls", 7, 36, 36, "2026-09-30停销 · 历史展示"),
      new Catalog("hlj225", "黑龙江福彩22选5", "balls", 5, 22, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("hljp62", "黑龙江福彩P62", "digits", 7, 9, 1, "2026-09-30停销 · 历史展示"),
      new Catalog("zj205", "浙江体彩20选5", "balls", 5, 20, 0, "来源待接入"),
      new Catalog("hbpl7", "河北福彩排列7", "digits", 7, 9, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("hbpl5", "河北福彩排列5", "digits", 5, 9, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("hb205", "河北福彩20选5", "balls", 5, 20, 0, "2026-09-30停销 · 历史展示"),
      new Catalog("han41", "海南体彩4+1", "digits", 5, 9, 9, "来源待接入"),
      new Catalog("hen225", "河南福彩22选5", "balls", 5, 22, 0, "来源待接入"),
      new Catalog("gxklsc", "广西福彩快乐双彩", "balls", 6, 24, 24, "2026-09-30停销 · 历史展示"),
      new Catalog("drawposter", "今日开奖", "poster", 0, 0, 0, "各彩种最新结果 · 以标注日期为准"),
      new Catalog("sportposter", "公益海报轮播", "poster", 0, 0, 0, "公益宣传图片轮播"),
      new Catalog("welfareposter", "福彩公益海报", "poster", 0, 0, 0, "公益宣传图片轮播")
  };

  static Catalog get(String id) {
    for (Catalog item : ALL) if (item.id.equals(id)) return item;
    return null;
  }

  static String infer(String title) {
    // Drops the "·演示" suffix and all spaces before comparing with space-free names; an unmatched
    // title gives "", and a null title throws.
    String normalized = title.replace("·演示", "").replace(" ", "");
    for (Catalog item : ALL) if (item.name.replace(" ", "").equals(normalized)) return item.id;
    return "";
  }

  // Ball games are split into blocks of 20 numbers, plus one block for special numbers.
  int sections() {
    if (kind.equals("digits")) return count;
    // The main blocks come from a ceiling division by 20: ssq with max 33 gives (33+19)/20 = 2
    // blocks plus 1 special = 3, and kl8 with max 80 gives 4.
    if (kind.equals("balls")) return ((max + 19) / 20) + (specialMax > 0 ? 1 : 0);
    return 1;
  }

  String sectionName(int index) {
    if (kind.equals("poster")) return "海报";
    // Digit sections are named by 1-based position, except df61's seventh position, which has its
    // own title.
    if (kind.equals("digits")) return id.equals("df61") && index == 6 ? "生肖" : "第" + (index + 1) + "位";
    if (index >= (max + 19) / 20 && specialMax > 0) return "特别号码";
    // For ssq index 1 the range is 21 up to min(33, 40), so 21—33.
    return String.format(Locale.US, "基本号码 %02d—%02d", index * 20 + 1, Math.min(max, index * 20 + 20));
  }

  int min(int index) {
    // Digits start at 0, the special block at 1, and main block n at n*20+1.
    return kind.equals("digits") ? 0 : (index >= (max + 19) / 20 ? 1 : index * 20 + 1);
  }

  int max(int index) {
    // For a digits game with a special range only the last position uses it: qxc positions 0–5 run
    // 0–9 and position 6 runs 0–14.
    if (kind.equals("digits")) return specialMax > 0 && index == count - 1 ? specialMax : max;
    return index >= (max + 19) / 20 ? specialMax : Math.min(max, index * 20 + 20);
  }

  boolean hit(Feed.Draw draw, int section, int number) {
    if (kind.equals("digits")) {
      // A digit section compares the draw's value at that position; Integer.parseInt throws on a
      // non-numeric entry.
      return section < draw.numbers.size() && Integer.parseInt(draw.numbers.get(section)) == number;
    }
    // Draw numbers hold the count main balls first and any specials after them. A main-block query
    // searches all main balls because blocks only split the display range; for a seven-number ssq
    // draw, indices 0–5 are main and 6 is special.
    boolean special = section >= (max + 19) / 20;
    int from = special ? count : 0;
    int to = special ? draw.numbers.size() : Math.min(count, draw.numbers.size());
    for (int index = from; index < to; index++) if (Integer.parseInt(draw.numbers.get(index)) == number) return true;
    return false;
  }

  static JSONArray json() throws JSONException {
    JSONArray games = new JSONArray();
    for (Catalog item : ALL) {
      JSONArray sections = new JSONArray();
      for (int index = 0; index < item.sections(); index++) sections.put(item.sectionName(index));
      games.put(new JSONObject()
          .put("id", item.id)
          .put("name", item.name)
          .put("kind", item.kind)
          .put("state", item.state)
          .put("sections", sections)
          .put("charts", ChartFormats.json(item)));
    }
    return games;
  }
}
