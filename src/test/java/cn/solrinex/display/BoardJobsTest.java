/*
 * Robolectric tests that drive MainActivity end to end and then check what the board draws. Each
 * test saves a config or sends one as a trial. It then draws TvBoard into a bitmap through a
 * Canvas subclass that records every string passed to drawText. Assertions look for expected texts
 * in that record and measure the share of non-white pixels in parts of the bitmap. The helpers
 * share the activity and shot fields, so start must come before any other helper, and every draw
 * replaces the bitmap that ink and getPixel read.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;

import cn.solrinex.stubs.DataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The board's jobs, each through MainActivity: a config, then what the board draws. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {
  /**
   * Set by start and read by every helper; board, game, show and draw all need it set first.
   */
  private MainActivity activity;
  /**
   * Replaced by each draw, so pixel checks always read the most recent drawing.
   */
  private Bitmap shot;

  /**
   * The config is saved before launch, so the activity reads it on start; the started activity is
   * also stored in the field.
   */
  private MainActivity start(String config) throws Exception {
    Host.saveConfig(config);
    return activity = Host.start();
  }

  /**
   * Callers use commit, which writes synchronously, so stored endpoints and cache are in place
   * before the next start.
   */
  private static android.content.SharedPreferences.Editor prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("display", 0).edit();
  }

  /**
   * Reads the activity's private board field by reflection; a rename there breaks every test here.
   */
  private TvBoard board() { return ReflectionHelpers.getField(activity, "board"); }

  private Feed.Game game(String id) {
    return Host.model(activity).feed().get(id);
  }

  /** Applies a config as the phone's trial does (calibration frame on request). */
  private void show(String config, boolean calibration) throws Exception {
    // Any trial still active is reverted through revertTrial first, so each call starts with no
    // active trial.
    if (ReflectionHelpers.<DisplayTrial>getField(activity, "trial").active()) ReflectionHelpers.callInstanceMethod(activity, "revertTrial");
    // The config string is parsed here, so a malformed config throws before reaching the activity.
    String body = new JSONObject().put("action", "trial").put("config", new JSONObject(config))
        .put("calibration", calibration).toString();
    ReflectionHelpers.callInstanceMethod(activity, "controlSettings", ClassParameter.from(String.class, body));
  }

  /** Draws the board into shot and returns every text drawn, one a line. */
  private String draw() {
    TvBoard board = board();
    // Sized to the board's current view, so the board must already be laid out; a zero width or
    // height makes createBitmap throw.
    shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
    // The record starts with a newline and each text ends with one, so a search for "\n" + text +
    // "\n" matches only a whole drawn string: "\n33\n" does not match a text 133.
    StringBuilder texts = new StringBuilder("\n");
    board.draw(new Canvas(shot) {
      // Only this four-argument overload is captured; text drawn through other overloads reaches
      // the bitmap but not the record.
      @Override public void drawText(String text, float x, float y, Paint paint) {
        texts.append(text).append('\n');
        super.drawText(text, x, y, paint);
      }
    });
    return texts.toString();
  }

  private String draw(String config) throws Exception {
    show(config, false);
    return draw();
  }

  /** Share of pixels in the rectangle of the last shot that are not white. */
  private double ink(int left, int top, int right, int bottom) {
    // Right and bottom are exclusive, so ink(0, 0, 160, h) covers columns 0 to 159.
    int[] pixels = new int[(right - left) * (bottom - top)];
    shot.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
    int inked = 0;
    for (int pixel : pixels) if (pixel != Color.WHITE) inked++;
    // A fraction from 0 to 1; for example 300 inked pixels in a 100x100 rectangle give 0.03.
    return inked / (double) pixels.length;
  }

  private static void has(String texts, String... wanted) {
    for (String text : wanted) assertTrue(text + " not drawn in " + texts, texts.contains(text));
  }

  /** Every chart of every game, with every section where the section matters: drawn, not empty. */
  private void everyChartDraws(java.util.List<String> games) throws Exception {
    start("{}");
    // An empty list selects every catalog entry; otherwise only the listed ids. Each entry
    // contributes every chart ChartFormats.ids gives for it.
    for (Catalog cat : Catalog.ALL) for (String chart : games.isEmpty() || games.contains(cat.id) ? ChartFormats.ids(cat) : java.util.List.<String>of()) {
      // Summary charts and the position chart are drawn once for each section of the game; every
      // other chart is drawn once, as section 0.
      int sections = ChartFormats.summary(chart) || chart.equals("position") ? cat.sections() : 1;
      for (int section = 0; section < sections; section++) {
        String texts = draw("{\"game1\":\"" + cat.id + "\",\"chart1\":\"" + chart + "\",\"section1\":" + section + "}");
        String where = cat.id + "/" + chart + "/" + section;
        assertFalse(where, texts.contains("此彩种尚无数据"));
        // More than 3% of the top two thirds must carry ink; the lower third is not counted.
        assertTrue(where, ink(0, 0, shot.getWidth(), shot.getHeight() * 2 / 3) > 0.03);
        Feed.Game game = HistoryDisplay.chartGame(game(cat.id));
        // Narrow period columns keep the period's last digits.
        if (game != null && game.latest != null && !ChartFormats.summary(chart))
          has(texts, game.latest.period.substring(game.latest.period.length() - 3) + "\n");
      }
    }
  }

  /**
   * An empty list runs every game in the default landscape screen.
   */
  @Test public void everyChartDrawsInLandscape() throws Exception { everyChartDraws(java.util.List.of()); }

  /**
   * A 1080x1920 dp portrait screen; only the listed games are run here.
   */
  @Config(qualifiers = "w1080dp-h1920dp-port")
  @Test public void everyChartDrawsInPortrait() throws Exception {
    everyChartDraws(java.util.List.of("ssq", "dlt", "kl8", "fc3d", "qxc", "sfc14", "df61", "pl35", "sports", "drawposter", "welfareposter"));
  }

  @Test
  public void remoteKeysSwitchGamesPageRefreshOpenSettingsAndExit() throws Exception {
    // Port 0 lets the stub server take any free port, which is then written into the endpoint
    // preference.
    DataServer server = DataServer.start(0, new File("stubs/data/feed.json"));
    try {
      prefs().putString("endpoint", "http://localhost:" + server.port() + "/lottery.json").commit();
      start("{}");
      // Waits up to 10 s for the fetched feed; the stub file's latest ssq period is 2026150.
      Host.until(() -> game("ssq").latest.period.equals("2026150"), 10000);
      assertEquals("2026150", game("ssq").latest.period);
      DisplayConfig config = ReflectionHelpers.getField(activity, "config");
      // The feed holds the selected game only; sports games are always selectable.
      Host.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals("football", config.game1);
      // Each game switch sets loading, and waiting for it to clear keeps the next key from landing
      // mid-load.
      Host.until(() -> !ReflectionHelpers.<Boolean>getField(activity, "loading"), 10000);
      Host.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals("ssq", config.game1);
      Host.until(() -> !ReflectionHelpers.<Boolean>getField(activity, "loading"), 10000);
      Host.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
      assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity, "page"));
      // Down on a native endpoint asks for 100 more rows than the largest limit below 500.
      int largest = HistoryDemand.limits(config, board().getHeight(), 0).get("ssq");
      assertEquals(largest + 100, (int) ReflectionHelpers.<Integer>getField(activity, "expandedHistory"));
      // Asking for the larger history starts a new load at once.
      assertTrue(ReflectionHelpers.<Boolean>getField(activity, "loading"));
      Host.until(() -> !ReflectionHelpers.<Boolean>getField(activity, "loading"), 10000);
      Host.key(activity, KeyEvent.KEYCODE_DPAD_UP);
      assertEquals(0, (int) ReflectionHelpers.<Integer>getField(activity, "page"));
      // Center also starts a load, seen as loading becoming true.
      Host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(ReflectionHelpers.<Boolean>getField(activity, "loading"));
      Host.until(() -> !ReflectionHelpers.<Boolean>getField(activity, "loading"), 10000);
      Host.key(activity, KeyEvent.KEYCODE_MENU);
      // Host.pump(300) runs before the top window's texts are read.
      Host.pump(300);
      assertTrue(Host.texts(Host.top(activity)).contains("扫码设置彩映"));
      Host.key(activity, KeyEvent.KEYCODE_BACK);
      Host.pump(300);
      // The first back closes the settings dialog and leaves no dialog; the second back asks
      // whether to exit.
      assertEquals(null, Host.dialog());
      Host.key(activity, KeyEvent.KEYCODE_BACK);
      assertTrue(Host.texts(Host.top(activity)).contains("退出彩映？"));
      assertTrue(Host.click(activity, "退出"));
      Host.pump(100);
      assertTrue(activity.isFinishing());
    } finally {
      // Stopped in finally so a failed assertion still releases the port.
      server.stop();
    }
  }

  @Test
  public void trendsLatestPositionDistributionAndSpecialDrawTheFeed() throws Exception {
    start("{\"game1\":\"ssq\",\"chart1\":\"basic1\"}");
    // Periods are wrapped in newlines so they must appear as whole drawn texts.
    String ssq = "\n" + game("ssq").latest.period + "\n", fc3d = "\n" + game("fc3d").latest.period + "\n";
    has(draw(), "双色球基本走势图", ssq, "红球", "蓝球");
    has(draw("{\"game1\":\"ssq\",\"chart1\":\"basic2\"}"), "双色球号码连线走势图", ssq);
    String latest = draw("{\"game1\":\"ssq\",\"chart1\":\"latest\"}");
    has(latest, "双色球开奖记录", ssq);
    // Each number of the latest ssq draw must be drawn as a text of its own.
    for (String number : game("ssq").latest.numbers) has(latest, "\n" + number + "\n");
    has(draw("{\"game1\":\"ssq\",\"chart1\":\"special\"}"), "双色球特别号码走势", ssq);
    // section1 1 selects the second position, drawn as 第2位.
    has(draw("{\"game1\":\"fc3d\",\"chart1\":\"position\",\"section1\":1}"), "福彩3D单位置走势", "第2位", fc3d);
    has(draw("{\"game1\":\"fc3d\",\"chart1\":\"distribution\"}"), "福彩3D数字分布走势", fc3d);
  }

  @Test
  public void frequencyOmissionAndHotColdFollowTheSection() throws Exception {
    start("{\"game1\":\"ssq\",\"chart1\":\"frequency\",\"section1\":1}");
    // The expected count is the history plus the latest draw.
    String loaded = "已载入" + (game("ssq").history.size() + 1) + "期";
    String frequency = draw();
    // Section 1 covers numbers 21 to 33, so 33 is drawn and 20 must not be.
    has(frequency, "号码出现频次", "基本号码 21—33", loaded, "\n33\n");
    assertFalse(frequency.contains("\n20\n"));
    has(draw("{\"game1\":\"ssq\",\"chart1\":\"omission\",\"section1\":2}"), "遗漏统计", "特别号码", "\n16\n");
    has(draw("{\"game1\":\"fc3d\",\"chart1\":\"hotcold\",\"section1\":2}"), "冷热号统计", "第3位");
  }

  @Test
  public void statisticsShowEachDrawsValue() throws Exception {
    start("{\"game1\":\"ssq\",\"chart1\":\"sum\"}");
    for (String id : new String[] {"ssq", "fc3d", "qxc"}) {
      Catalog cat = Catalog.get(id);
      // history.get(0) is passed to ChartStats as the previous draw.
      Feed.Draw latest = game(id).latest, previous = game(id).history.get(0);
      for (String chart : ChartFormats.ids(cat)) {
        // Only analytic charts get a value from ChartStats.calculate.
        if (!ChartFormats.analytic(chart)) continue;
        String texts = draw("{\"game1\":\"" + id + "\",\"chart1\":\"" + chart + "\"}");
        has(texts, ChartStats.definition(cat, chart), ChartFormats.label(chart), "\n" + latest.period + "\n");
        // Single values stand in one cell; tails and ratios are drawn a part a column.
        int[] value = ChartStats.calculate(cat, latest, previous, chart);
        if (value.length == 1) has(texts, "\n" + ChartStats.format(chart, value) + "\n");
      }
    }
  }

  @Test
  public void combinedChartAndSportsTables() throws Exception {
    start("{\"game1\":\"pl35\",\"chart1\":\"basic1\"}");
    // The combined chart must show pl5's latest period.
    has(draw(), "排列3 / 排列5基本走势图", "\n" + game("pl5").latest.period + "\n");
    Feed.Match football = first("football"), basketball = first("basketball");
    has(draw("{\"game1\":\"football\"}"), "竞彩足球赛事预告与赛果", football.home, football.away);
    has(draw("{\"game1\":\"basketball\"}"), "竞彩篮球赛事预告与赛果", basketball.home);
    has(draw("{\"game1\":\"sports\"}"), "竞彩综合(足球+篮球)赛事预告与赛果", football.home, basketball.home);
  }

  @Config(qualifiers = "w640dp-h360dp")
  @Test
  public void smallPanelsListSportsCompactly() throws Exception {
    start("{\"mode\":\"double\",\"game1\":\"ssq\",\"game2\":\"sports\"}");
    Feed.Match football = first("football");
    // At 640x360 dp with two panels, the sports panel lists matches as "home  对  away" with a page
    // label.
    has(draw(), football.home + "  对  " + football.away, "赛事预告与赛果 · 北京时间 · 第1页");
  }

  /** The match a sports table lists first. */
  private Feed.Match first(String id) {
    // Sorted on a copy, so the game's own list keeps its order.
    java.util.List<Feed.Match> list = new java.util.ArrayList<>(game(id).matches);
    MatchStatus.sort(list);
    return list.get(0);
  }

  /**
   * A 200x100 PNG: columns 0 to 99 in left, the rest in right. PNG is lossless, so the exact
   * colours read back.
   */
  private static byte[] png(int left, int right) {
    Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    image.eraseColor(right);
    for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) image.setPixel(x, y, left);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void postersShowResultsBuiltInAndUploadedArt() throws Exception {
    start("{\"game1\":\"drawposter\"}");
    String results = draw();
    has(results, "最新开奖结果");
    for (String id : new String[] {"dlt", "ssq", "qxc", "qlc", "pl3", "fc3d", "pl5", "kl8"})
      has(results, "第" + game(id).latest.period + "期");
    int w = shot.getWidth(), h = shot.getHeight();
    // Built-in art: public-1.png, a yellow disc on blue, fills the screen.
    draw("{\"game1\":\"sportposter\",\"chart1\":\"poster-public\"}");
    assertEquals(Color.rgb(250, 200, 40), shot.getPixel(w / 2, h / 2));
    assertEquals(Color.rgb(20, 90, 160), shot.getPixel(5, 5));
    draw("{\"game1\":\"welfareposter\",\"chart1\":\"poster-public\"}");
    assertEquals(Color.rgb(250, 200, 40), shot.getPixel(w / 2, h / 2));
    // Uploaded art, 2:1, red left, blue right: contain letterboxes, inverted turns it round.
    new PosterImages(activity).add(png(Color.RED, Color.BLUE));
    draw("{\"game1\":\"welfareposter\",\"chart1\":\"poster-custom\",\"posterFit\":\"contain\"}");
    // Contain keeps the 2:1 ratio, so black shows at the top centre while the left quarter falls
    // in the red half.
    assertEquals(Color.BLACK, shot.getPixel(w / 2, 5));
    assertEquals(Color.RED, shot.getPixel(w / 4, h / 2));
    draw("{\"game1\":\"welfareposter\",\"chart1\":\"poster-custom\",\"posterDirection\":\"inverted\"}");
    // Inverted puts the blue half on the left, including the top-left corner.
    assertEquals(Color.BLUE, shot.getPixel(w / 4, h / 2));
    assertEquals(Color.BLUE, shot.getPixel(5, 5));
    // With a second upload the next image shows once posterSeconds have passed.
    PosterImages images = new PosterImages(activity);
    images.add(png(Color.GREEN, Color.GREEN));
    // Moving the poster timer's start back 5.5 s means the 5-second interval has already passed
    // when the next draw runs.
    ReflectionHelpers.setField(ReflectionHelpers.getField(board(), "posters"), "startedAt", System.currentTimeMillis() - 5_500);
    // The expected colour depends on which upload names() lists second, found by comparing byte
    // lengths with the green PNG.
    boolean greenSecond = images.bytes(images.names().get(1)).length == png(Color.GREEN, Color.GREEN).length;
    draw("{\"game1\":\"welfareposter\",\"chart1\":\"poster-custom\",\"posterSeconds\":5}");
    assertEquals(greenSecond ? Color.GREEN : Color.RED, shot.getPixel(w / 4, h / 2));
  }

  @Test
  public void layoutSettingsPlaceThePanels() throws Exception {
    start("{\"mode\":\"double\",\"game1\":\"ssq\",\"game2\":\"fc3d\",\"chart2\":\"sum\"}");
    int w = board().getWidth(), h = board().getHeight();
    has(draw(), "双色球基本走势图", "福彩3D · 和值走势");
    // Each half, kept 4 px clear of the centre, must be more than 10% inked.
    assertTrue(ink(0, 0, w / 2 - 4, h * 2 / 3) > 0.1 && ink(w / 2 + 4, 0, w, h * 2 / 3) > 0.1);
    // Turned to portrait the two panels stack: in the turned frame the first panel is on the right.
    has(draw("{\"mode\":\"double\",\"orientation\":\"portrait\",\"game1\":\"ssq\",\"game2\":\"fc3d\",\"chart2\":\"sum\"}"),
        "双色球基本走势图", "福彩3D · 和值走势");
    assertTrue(ink(w * 2 / 3, 0, w, h) > 0.1 && ink(w / 4, 0, w / 2, h) > 0.05);
    draw("{\"orientation\":\"portrait270\"}");
    assertTrue(ink(0, 0, w / 3, h) > 0.05);
    draw("{\"left\":160,\"top\":100,\"right\":40,\"bottom\":40}");
    // With insets of 160 left and 100 top, those margins must stay entirely white.
    assertEquals(0, ink(0, 0, 160, h), 0);
    assertEquals(0, ink(0, 0, w, 100), 0);
    assertTrue(ink(160, 100, w, h) > 0.1);
    show("{\"rows\":10}", false);
    // maxPage with 10 rows must be larger than with rows set to 0.
    int tenRows = board().maxPage();
    show("{\"rows\":0}", false);
    assertTrue(tenRows > board().maxPage());
    // Texts shaped like a date and time are removed, since the clock may change between draws.
    String shown = draw("{\"omission\":\"show\"}").replaceAll("\n[0-9-]+ [0-9:]+\n", "\n");
    Bitmap showing = shot;
    // Hiding omission must drop more than 500 characters of drawn text.
    assertTrue(draw("{\"omission\":\"hide\"}").length() < shown.length() - 500);
    // The layer mode draws the same texts as show apart from its title suffix, yet its pixels must
    // differ.
    assertEquals(shown, draw("{\"omission\":\"layer\"}").replace(" · 遗漏分层", "").replaceAll("\n[0-9-]+ [0-9:]+\n", "\n"));
    assertFalse(showing.sameAs(shot));
    // With calibration on, the pixels at (1, 1) and (w - 2, h - 2) must take the frame colour.
    show("{}", true);
    draw();
    assertEquals(Color.rgb(23, 218, 237), shot.getPixel(1, 1));
    assertEquals(Color.rgb(23, 218, 237), shot.getPixel(w - 2, h - 2));
  }

  @Test
  public void footerShowsSalesPrizesAndNotices() throws Exception {
    start("{\"game1\":\"ssq\"}");
    Feed.Game ssq = HistoryDisplay.chartGame(game("ssq"));
    String texts = draw();
    has(texts, "演示数据，不代表真实开奖结果", SalesText.prefix(ssq) + SalesText.finance(ssq.latest, false));
    // The prize page turns every 6 s of wall time, so the previous tick is also accepted in case
    // the page turned between the draw and this check.
    assertTrue(texts.contains(SalesText.prefix(ssq) + SalesText.prize(ssq.latest, false, System.currentTimeMillis() / 6000))
        || texts.contains(SalesText.prefix(ssq) + SalesText.prize(ssq.latest, false, System.currentTimeMillis() / 6000 - 1)));
    activity.finish();
    // A cached real feed synced ten minutes ago from a source that no longer answers is stale.
    String endpoint = "http://localhost:9/lottery.json";
    prefs().putString("endpoint", endpoint).putString("cacheEndpoint", endpoint)
        .putString("cache", new String(Files.readAllBytes(new File("stubs/data/feed.json").toPath()), "UTF-8"))
        .putLong("lastSuccess", System.currentTimeMillis() - 600_000).commit();
    start("{\"game1\":\"ssq\"}");
    texts = draw();
    has(texts, "未更新 · 数据同步 ", " · 请核对开奖日期", SalesText.prefix(HistoryDisplay.chartGame(game("ssq"))));
    assertFalse(texts.contains("演示数据"));
    // The bottom 20 rows of the left half must not be blank.
    assertNotEquals(0, ink(0, shot.getHeight() - 20, shot.getWidth() / 2, shot.getHeight()), 0);
  }
}
