/*
 * Defines the chart ids, their display labels and which charts each catalog game offers. ids
 * builds each game's list from its kind, count, specialMax and a few per-id exceptions. normalize,
 * label and the predicates answer questions about a single id. json sends the list with labels
 * into Catalog.json.
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChartFormats {
  /**
   * label looks names up by index in this array, so both must keep the same length and order.
   */
  static final String[] ALL = {
    "latest", "basic1", "basic2", "frequency", "position", "distribution", "sum",
      "sumtail", "span", "parity", "size", "mod3", "tail", "zone", "repeat",
      "neighbor", "consecutive", "form", "special", "specialsum", "specialspan",
      "specialparity", "specialsize", "specialmod3", "omission", "hotcold"
  };

  /**
   * Poster ids are not in ALL and are matched first; an id found nowhere is returned as its own
   * label.
   */
  static String label(String id) {
    if (id.equals("poster-all")) return "全部内置海报";
    if (id.equals("poster-public")) return "公益主题海报";
    if (id.equals("poster-official")) return "正规渠道购彩";
    if (id.equals("poster-responsible")) return "理性购彩";
    if (id.equals("poster-adult")) return "未成年人禁售";
    if (id.equals("poster-custom")) return "自定义图片";
    String[] names = {
      "开奖记录列表", "综合基本走势", "号码连线走势", "号码出现频次", "单位置走势",
      "数字分布走势", "和值走势", "和尾走势", "跨度走势", "奇偶比走势",
      "大小比走势", "012路走势", "尾数分布", "分区比走势", "重号走势",
      "邻号走势", "连号走势", "组三／组六形态", "特别号码走势", "特别号码和值",
      "特别号码跨度", "特别号码奇偶比", "特别号码大小比", "特别号码012路", "遗漏统计", "冷热号统计"
    };
    for (int index = 0; index < ALL.length; index++) if (ALL[index].equals(id)) return names[index];
    return id;
  }

  /**
   * Order matters because normalize falls back to the first entry. Posters start with latest,
   * sports get only latest, and every other kind starts with the two basic trends.
   */
  static List<String> ids(Catalog game) {
    List<String> charts = new ArrayList<>();
    if (game.kind.equals("poster")) {
      charts.add("latest");
      // Every poster except drawposter also offers the public and custom image choices.
      if (!game.id.equals("drawposter")) Collections.addAll(charts, "poster-public", "poster-custom");
      return charts;
    } else if (game.kind.equals("sports")) {
      charts.add("latest");
      return charts;
    } else {
      charts.add("basic1");
      charts.add("basic2");
    }
    // Combined games such as pl35 stop at the two basic trends.
    if (game.kind.equals("combined")) return charts;
    charts.add("latest");
    charts.add("frequency");
    charts.add("omission");
    charts.add("hotcold");
    // sfc14 stops after the list view and the three summary charts.
    if (game.id.equals("sfc14")) return charts;
    if (game.kind.equals("digits")) {
      charts.add("position");
      charts.add("distribution");
    }
    for (String id : new String[] {"sum", "sumtail", "span", "parity", "size", "mod3", "tail", "repeat"}) charts.add(id);
    if (game.kind.equals("balls")) {
      for (String id : new String[] {"zone", "neighbor", "consecutive"}) charts.add(id);
    }
    // Only three-position digit games without a special range get form, such as fc3d and pl3.
    if (game.kind.equals("digits") && game.count == 3 && game.specialMax == 0) charts.add("form");
    if (game.specialMax > 0) {
      charts.add("special");
      // df61 gets just the special history chart; other games with specials, for example ssq, also
      // get the five special statistics.
      if (!game.id.equals("df61")) {
        for (String id : new String[] {"specialsum", "specialspan", "specialparity", "specialsize", "specialmod3"}) charts.add(id);
      }
    }
    return charts;
  }

  static String label(Catalog game, String id) {
    if (game.id.equals("sfc14")) {
      if (id.equals("basic1") || id.equals("latest")) return "14场历史赛果";
      if (id.equals("basic2")) return "14场赛果分布";
    }
    if (game.id.equals("df61")) {
      if (id.equals("basic1")) return "六位走势、和值与生肖";
      if (id.equals("basic2")) return "六位连线与生肖";
      if (id.equals("special")) return "生肖历史记录";
    }
    return label(id);
  }

  static boolean known(String id) {
    // Accepts the six poster ids and anything in ALL, whatever the game.
    if (id.matches("poster-(all|public|official|responsible|adult|custom)")) return true;
    for (String item : ALL) if (item.equals(id)) return true;
    return false;
  }

  static String normalize(Catalog game, String id) {
    // An id this game does not offer, unknown ones included, becomes the game's first chart:
    // "form" for ssq becomes basic1.
    return ids(game).contains(id) ? id : ids(game).get(0);
  }

  static boolean analytic(String id) {
    // "sum" is analytic, while list views, position views and the summary charts such as
    // "frequency" are not.
    return known(id) && !Arrays.asList("latest", "basic1", "basic2", "frequency",
        "position", "distribution", "special", "omission", "hotcold").contains(id);
  }

  static boolean summary(String id) {
    return Arrays.asList("frequency", "omission", "hotcold").contains(id);
  }

  static boolean dense(String id) {
    return Arrays.asList("latest", "basic1", "basic2", "position", "distribution", "special").contains(id);
  }

  static JSONArray json(Catalog game) throws JSONException {
    JSONArray charts = new JSONArray();
    for (String id : ids(game)) {
      charts.put(new JSONObject().put("id", id).put("name", label(game, id)));
    }
    return charts;
  }
}
