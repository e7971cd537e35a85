/*
 * Draws a lottery and sports display board as a single Android view, using data and settings
 * supplied by the Model it is given. onDraw builds a ScreenLayout, rotates, clips and scales the
 * canvas, and then calls panel once or twice. panel picks a drawer by catalog kind: posters,
 * combined draws, sports tables, summary, analytic or dense charts. onDraw then adds the footer,
 * the stale strip and the calibration overlay. maxPage repeats the same choice of drawer to find
 * the highest page index, so the two must change together. All text helpers share one Paint and
 * set its typeface, size and colour on every call.
 */
package cn.solrinex.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class TvBoard extends View {
    /**
     * Callbacks the view reads on each draw. page is a single zero-based index applied to both
     * panels, and synced is the last sync time in epoch milliseconds, where 0 or less means never
     * synced.
     */
    interface Model {
        DisplayConfig config();
        Feed feed();
        String status();
        int page();
        long synced();
        /**
         * A view that never synced is not stale. Otherwise data older than DataFreshness.STALE_MS
         * (3 minutes) counts as stale.
         */
        default boolean stale() { return synced() > 0 && System.currentTimeMillis() - synced() > DataFreshness.STALE_MS; }
        void settings();
        void refresh();
    }

    private final Model model;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final DenseChart dense = new DenseChart();
    private final CompactBoard compact = new CompactBoard();
    private final StatisticChart statistics = new StatisticChart();
    private final FrequencyChart summaries = new FrequencyChart();
    private final PosterBoard posters;
    /**
     * Scale of the latest onDraw, copied from ScreenLayout.scale. It stays 1 until the first draw,
     * and fit, the panel drawers and the calibration bars divide by it to convert device pixels to
     * layout units.
     */
    private float pixels = 1;
    private boolean calibration = false;
    private final int ink     = Color.rgb( 31,  41,  55);
    private final int muted   = Color.rgb( 91, 101, 114);
    private final int red     = Color.rgb(216,  48,  73);
    private final int blue    = Color.rgb( 40, 104, 205);

    TvBoard(Context c, Model m) {
        super(c);
        model = m;
        posters = new PosterBoard(c);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    void setCalibration(boolean on) { calibration = on; invalidate(); }

    /**
     * Returns the zero-based index of the last page over all visible panels, or 0 when there is no
     * feed. Each branch follows the drawer that panel would pick for the same game, so the page
     * count matches what is actually drawn.
     */
    int maxPage() {
        Feed f = model.feed(); if (f == null) return 0;
        DisplayConfig c = model.config();
        ScreenLayout screen = new ScreenLayout(getWidth(), getHeight(), c);
        float h = screen.panelHeight;
        int lastPage = 0;
        // Runs once in single mode and twice when mode is "double", reading game2, chart2 and
        // section2 on the second pass.
        for (int p = 0; p < (c.mode.equals("double") ? 2 : 1); p++) {
            String id = p == 0 ? c.game1 : c.game2;
            String chart = p == 0 ? c.chart1 : c.chart2;
            Catalog cat = Catalog.get(id); Feed.Game game = f.get(id);
            int rows = c.rows;
            // Swaps in the same chart game that panel draws for balls and digits, so pages are
            // counted on displayable draws only.
            if (cat.kind.equals("balls") || cat.kind.equals("digits")) game = HistoryDisplay.chartGame(game);
            if (cat.kind.equals("poster")) {
                // Only the "drawposter" poster is paged, and its page count is worked out from the
                // panel size in device pixels.
                if (id.equals("drawposter")) lastPage = Math.max(lastPage, PosterBoard.pages(screen.panelWidth * screen.scale, h * screen.scale) - 1);
                continue;
            }
            if (cat.kind.equals("combined")) {
                Feed.Game digital = CombinedDraws.from(f).game;
                // The history draws plus the latest one are paged. With no latest combined draw,
                // this panel adds nothing.
                if (digital.latest != null) lastPage = Math.max(lastPage, DenseChart.pages(
                        CombinedDraws.SPEC, chart, 0, digital.history.size() + 1,
                        screen.panelWidth, h, screen.scale, c.rows) - 1);
            } else if (ChartFormats.summary(chart) && game != null && game.latest != null) {
                int section = p == 0 ? c.section1 : c.section2;
                // Summary charts page over the number range of the selected section. For example,
                // a range of 1 to 35 with 10 rows per page gives 34 / 10 = 3, which is pages 0 to
                // 3.
                lastPage = Math.max(lastPage, (cat.max(section) - cat.min(section))
                        / FrequencyChart.rows(screen.panelWidth * screen.scale, h * screen.scale));
            } else if (cat.kind.equals("sports")) {
                int matches = 0;
                if (game != null) matches = game.matches.size();
                else if (id.equals("sports")) for (String sport : new String[]{"football", "basketball"}) {
                    Feed.Game sportGame = f.get(sport); if (sportGame != null) matches += sportGame.matches.size(); }
                // Compact screens, judged in device pixels, use the compact board's own row
                // capacity. Otherwise rows are fitted in layout units the same way sports does it.
                rows = ScreenLayout.compact(screen.panelWidth * screen.scale, h * screen.scale) ? CompactBoard.sportsRows(h * screen.scale, rows) : sportsRows(h, rows);
                // For example, 25 matches at 10 rows per page gives (25 - 1) / 10 = 2. A capacity
                // of 0 rows adds nothing.
                if (rows != 0) lastPage = Math.max(lastPage, Math.max(0, (matches - 1) / rows));
            } else if (game != null && game.latest != null) {
                // The latest draw counts as one row on top of the history, which is why one is
                // added.
                int total = game.history.size() + 1;
                if (ChartFormats.analytic(chart)) rows = StatisticChart.rows(screen.panelWidth * screen.scale, h * screen.scale, rows);
                else {
                    lastPage = Math.max(lastPage, DenseChart.pages(cat, chart, p == 0 ? c.section1 : c.section2, total,
                            screen.panelWidth, h, screen.scale, rows) - 1);
                    continue;
                }
                if (rows != 0) lastPage = Math.max(lastPage, Math.max(0, (total - 1) / rows));
            }
        }
        return lastPage;
    }

    private void text(Canvas canvas, String s, float x, float y, float size, int color, boolean bold) {
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size); paint.setColor(color);
        canvas.drawText(s, x, y, paint);
    }

    /**
     * Shrinks the text one unit at a time until it fits or reaches the floor. If it is still too
     * wide, it drops trailing characters and adds an ellipsis. When not even the ellipsis fits,
     * only the ellipsis is drawn.
     */
    private void fit(Canvas canvas, String s, float x, float y, float size, float maxWidth,
                     int color, boolean bold) {
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        // The floor is 10 layout units, or 10 / pixels when the scale is below 1, so text never
        // drops below 10 device pixels. For example, at scale 0.5 the floor is 20 units, unless
        // the requested size is already smaller.
        float minimum = Math.min(size, Math.max(10f, 10f / pixels));
        while (paint.measureText(s) > maxWidth && size > minimum) {
            size = Math.max(minimum, size - 1f);
            paint.setTextSize(size);
        }
        String output = s;
        if (paint.measureText(output) > maxWidth) {
            while (output.length() > 0 && paint.measureText(output + "…") > maxWidth)
                output = output.substring(0, output.length() - 1);
            output += "…";
        }
        text(canvas, output, x, y, size, color, bold);
    }
    private void box(Canvas canvas, float x, float y, float w, float h, int color) {
        paint.setColor(color); canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /**
     * Rotation is applied around the full view first. After that, the origin moves to the layout's
     * offset, drawing is clipped to the available area, and the canvas is scaled. From then on all
     * drawing uses layout units of screen.width by screen.height.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        DisplayConfig c = model.config();
        ScreenLayout screen = new ScreenLayout(getWidth(), getHeight(), c);
        boolean portrait = screen.portrait; pixels = screen.scale;
        float displayWidth = getWidth(), displayHeight = getHeight();
        canvas.save();
        // Rotating by 90 degrees turns the content off the left edge, so the origin is first moved
        // to the top-right corner to keep it in view. The other two branches move it to the
        // matching corner for -90 and 180 degrees.
        if (screen.rotation == 90) { canvas.translate(displayWidth, 0); canvas.rotate(90); }
        else if (screen.rotation == -90) { canvas.translate(0, displayHeight); canvas.rotate(-90); }
        else if (screen.rotation == 180) { canvas.translate(displayWidth, displayHeight); canvas.rotate(180); }
        float width = screen.width, height = screen.height;
        canvas.translate(screen.left, screen.top);
        canvas.clipRect(0, 0, screen.availableWidth, screen.availableHeight);
        canvas.scale(screen.scale, screen.scale);
        // The panels share the height above the footer, with a 4-unit gap between them in double
        // mode.
        float gap = 4, panelHeight = height - screen.footerHeight;
        if (c.mode.equals("double")) {
            if (portrait) {
                // In portrait the panels are stacked. For example, with a panelHeight of 1000 each
                // panel is 498 high, and the second one covers 502 to 1000.
                float half = (panelHeight - gap) / 2;
                panel(canvas, 0, 0, width, half, c.game1, c.chart1, c.section1);
                panel(canvas, 0, (panelHeight + gap) / 2, width, half, c.game2, c.chart2, c.section2);
            } else {
                float half = (width - gap) / 2;
                panel(canvas, 0, 0, half, panelHeight, c.game1, c.chart1, c.section1);
                panel(canvas, (width + gap) / 2, 0, half, panelHeight, c.game2, c.chart2, c.section2);
            }
        } else panel(canvas, 0, 0, width, panelHeight, c.game1, c.chart1, c.section1);

        // This unit is at least one layout unit. When the scale is below 1 it grows to 1 / pixels,
        // so the footer and strips never come out smaller than one device pixel per unit.
        float unit = Math.max(1f, 1f / pixels);
        if (screen.footerHeight > 0) {
            box(canvas, 0, height - screen.footerHeight, width, screen.footerHeight, Color.WHITE);
            Feed footerFeed = model.feed(); boolean staleData = model.stale();
            boolean historyReference = HistoryDisplay.secondary(c.game1)
                    || (c.mode.equals("double") && HistoryDisplay.secondary(c.game2));
            // Order of precedence: no feed, then demo, then the normal notice. A stale prefix is
            // added only for real feeds, otherwise a history-reference prefix is added. A real,
            // synced feed is then rewritten to show its sync time, and a stale feed replaces the
            // body with a request to check the draw date.
            String footer = footerFeed == null ? "暂无开奖数据"
                    : footerFeed.demo ? "演示数据，不代表真实开奖结果" : "表格数据仅供参考，开奖及奖金以发行机构公告为准";
            if (footerFeed != null && !footerFeed.demo && staleData) footer = "未更新 · " + footer;
            else if (historyReference) footer = "历史参考 · " + footer;
            if (footerFeed != null && !footerFeed.demo && model.synced() > 0) {
                SimpleDateFormat sync = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                // The sync time is shown in Beijing time whatever the device zone is, while the
                // clock below uses the device's default zone.
                sync.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                footer = (staleData ? "未更新 · " : "") + "数据同步 "
                        + sync.format(new Date(model.synced())) + " · "
                        + (staleData ? "请核对开奖日期" : footer);
            }
            // Narrow screens drop the clock and give the notice almost the full width. Wider ones
            // keep 200 units on the right for the clock, which is drawn at width - 155.
            boolean narrow = screen.availableWidth < 700;
            float statusX = 7 * unit;
            List<String> salesIds = SalesText.ids(c);
            // With n sales games there are 2n - 1 lines above the bottom line, and 0 when there
            // are none. For example, with two games footerLines is 3, so the sales lines sit at
            // 65, 45, 25 and 5 units above the bottom and the notice sits at 85.
            int footerLines = Math.max(1, salesIds.size() * 2) - 1;
            float infoY = height - (25 + footerLines * 20) * unit;
            fit(canvas, footer, statusX, infoY, 11 * unit, width - (narrow ? 14 * unit : 200),
                    footerFeed != null && footerFeed.demo || staleData ? Color.rgb(171, 39, 34) : Color.rgb(58, 78, 100), false);
            if (!narrow) {
                SimpleDateFormat clock = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
                text(canvas, clock.format(new Date()), width - 155, infoY, 12, Color.rgb(58, 78, 100), false);
            }
            for (int i = 0; i < salesIds.size(); i++) for (int col = 0; col < 2; col++) {
                float sy = height - (5 + ((footerLines - i * 2 - col) * 20)) * unit;
                salesFooter(canvas, footerFeed, salesIds.get(i), col, statusX, sy, 11 * unit, width - statusX * 2);
            }
        }
        // Poster layouts have no footer, so a stale poster panel gets its own warning strip along
        // the bottom.
        if (screen.footerHeight == 0 && model.stale()
                && (c.game1.equals("drawposter") || c.mode.equals("double") && c.game2.equals("drawposter"))) {
            float stripHeight = 32 * unit;
            box(canvas, 0, height - stripHeight, width, stripHeight, Color.rgb(255, 245, 230));
            fit(canvas, "未更新 · 当前为缓存或历史资料，请核对开奖日期",
                    7 * unit, height - 10 * unit, 12 * unit, width - 14 * unit,
                    Color.rgb(171, 39, 34), true);
        }
        if (calibration) {
            // Each edge bar is 3 device pixels thick at any scale. The dark banner is 55 units
            // high, but no more than a third of the height.
            int cyan = Color.rgb(23, 218, 237); float bar = 3 / pixels;
            box(canvas, 0, 0, width, bar, cyan); box(canvas, 0, height - bar, width, bar, cyan);
            box(canvas, 0, 0, bar, height, cyan); box(canvas, width - bar, 0, bar, height, cyan);
            float panelMax = Math.min(55 * unit, height / 3);
            box(canvas, bar, bar, width - 2 * bar, panelMax, Color.rgb(9, 24, 43));
            fit(canvas, "边缘校准 · 四边完整可见后，在手机确认保存",
                    10 * unit, panelMax * .65f, 16 * unit, width - 20 * unit, cyan, true);
        }
        canvas.restore();
    }

    /**
     * Column 0 shows financial figures and column 1 shows the prize line. Each one is tried first
     * in full and then in short form. If a finance line with a pool is still too wide, it
     * alternates between sales and pool. If the prize line is still too wide, the game name is
     * dropped. tick changes every 6 seconds, which paces the alternation. Nothing is drawn without
     * a latest draw.
     */
    private void salesFooter(Canvas canvas, Feed f, String id, int col, float x,
                             float y, float size, float width) {
        // A null feed or a game with no chart draw leaves this line empty.
        Feed.Game g = f == null ? null : HistoryDisplay.chartGame(f.get(id));
        if (g == null || g.latest == null) return;
        Feed.Draw d = g.latest; long tick = System.currentTimeMillis() / 6000;
        String name = SalesText.prefix(g);
        String line = name + (col == 0 ? SalesText.finance(d, false) : SalesText.prize(d, false, tick));
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(size);
        if (paint.measureText(line) > width)
            line = name + (col == 0 ? SalesText.finance(d, true) : SalesText.prize(d, true, tick));
        if (col == 0 && d.pool != null && paint.measureText(line) > width)
            line = name + (tick % 2 == 0 ? "销售额：" + SalesText.amount(d.sales, true)
                    : "开奖后累计奖池：" + SalesText.amount(d.pool, true));
        // This measure uses the bold size that was set above, so it judges the same line that fit
        // will then draw.
        fit(canvas, col == 1 && paint.measureText(line) > width
                        ? SalesText.prize(d, true, tick) : line,
                x, y, size, width, Color.rgb(58, 78, 100), true);
    }

    /**
     * Clips and moves the canvas to the panel's rectangle, so every drawer works in local
     * coordinates from 0,0. Each early return restores the canvas to match the save on the first
     * line.
     */
    private void panel(Canvas canvas, float x, float y, float width, float height, String id,
                       String chart, int section) {
        canvas.save(); canvas.clipRect(x, y, x + width, y + height); canvas.translate(x, y);
        box(canvas, 0, 0, width, height, Color.WHITE);
        Catalog cat = Catalog.get(id);
        if (cat.kind.equals("poster")) {
            posters.draw(canvas, width, height, id, model.feed(), pixels, model.page(), model.config(), chart);
            canvas.restore(); return;
        }
        String title = cat.name, state = cat.state;
        fit(canvas, title, 16, 31, 24, width - 32, ink, true);
        if (!state.equals("")) fit(canvas, state, 16, 53, 14, width - 32, Color.rgb(255, 194, 88), false);
        Feed feed = model.feed(); Feed.Game game = feed == null ? null : feed.get(id);
        if (cat.kind.equals("balls") || cat.kind.equals("digits")) {
            // A disputed latest draw is withheld until a displayable chart game is available.
            boolean refreshingDispute = game != null && game.latest != null
                    && game.latest.verification.equals("disputed");
            game = HistoryDisplay.chartGame(game);
            // The update message appears only when the original latest draw was disputed and
            // nothing drawable is left. Otherwise drawing goes on with the chart game.
            if (refreshingDispute && (game == null || game.latest == null)) {
                fit(canvas, "开奖信息正在更新", 16, 100f, 18, width - 32, muted, false);
                canvas.restore();
                return;
            }
        }
        if (cat.kind.equals("combined")) {
            combined(canvas, width, height, feed, chart); canvas.restore(); return;
        }
        if (cat.kind.equals("sports")) {
            sports(canvas, width, height, id, feed); canvas.restore(); return;
        }
        if (game != null && game.latest != null && ChartFormats.summary(chart)) {
            // Summary and analytic charts are laid out in device pixels, so the scale is undone
            // and the panel size is multiplied by pixels. The dense chart below takes layout units
            // plus the scale instead.
            canvas.scale(1 / pixels, 1 / pixels);
            summaries.draw(canvas, game, cat, chart, section, model.page(), width * pixels,
                    height * pixels);
            canvas.restore();
            return;
        }
        if (game != null && game.latest != null && ChartFormats.analytic(chart)) {
            canvas.scale(1 / pixels, 1 / pixels);
            statistics.draw(canvas, game, cat, chart, model.page(), model.config().rows,
                    width * pixels, height * pixels);
            canvas.restore();
            return;
        }
        if (game != null && game.latest != null) {
            dense.draw(canvas, game, cat, model.config(), chart, model.page(), width, height, pixels, section);
            canvas.restore();
            return;
        }
        text(canvas, "此彩种尚无数据", 16, 110, 25, muted, false);
        text(canvas, "请接入包含该彩种的数据接口", 16, 149, 18, muted, false);
        canvas.restore();
    }

    private static int sportsRows(float h, int selected) {
        // The table header and the bottom summary bar are reserved before fitting rows.
        return HistoryWindow.capacity(h, 86f + 18f, 26f, selected);
    }

    /**
     * Draws a paged fixture and result table. For the "sports" id it uses the merged game when
     * there is one, and otherwise joins football and basketball. Matches are sorted before paging,
     * and compact screens hand off to the compact board in device pixels.
     */
    private void sports(Canvas canvas, float W, float H, String id, Feed f) {
        Catalog cat = Catalog.get(id);
        int ink = Color.rgb(28, 42, 58), red = Color.rgb(185, 39, 45), rule = Color.rgb(172, 188, 202);
        box(canvas, 0, 0, W, H, Color.WHITE);
        box(canvas, 0, 0, W, 27, Color.rgb(237, 242, 246));
        fit(canvas, cat.name + "赛事预告与赛果", 8, 20, 17, W - 16, red, true);
        List<Feed.Match> list = new ArrayList<>();
        if (f != null) {
            if (id.equals("sports")) {
                Feed.Game merged = f.get(id);
                if (merged != null) list.addAll(merged.matches);
                else for (String sport : new String[]{"football", "basketball"}) {
                    Feed.Game g = f.get(sport); if (g != null) list.addAll(g.matches); }
            } else {
                Feed.Game single = f.get(id);
                if (single != null) list.addAll(single.matches);
            }
        }
        MatchStatus.sort(list);
        if (ScreenLayout.compact(W * pixels, H * pixels)) {
            canvas.scale(1 / pixels, 1 / pixels);
            compact.sports(canvas, cat, list, W * pixels, H * pixels, model.page(), model.config().rows,
                    HistoryDisplay.sportsMessage(f, id, model.status()));
            return;
        }
        int rows = sportsRows(H, model.config().rows), p = model.page() * rows;
        // A page index past the end of the list falls back to the first page rather than showing
        // an empty table.
        if (p >= list.size()) p = 0;
        fit(canvas, "开赛时间为北京时间 · 第" + (p / rows + 1) + "页", 8, 42, 11, W - 16, ink, false);
        // These are column edges as fractions of the width, eight edges for seven columns. Each
        // cell is inset 4 units on both sides.
        float[] nodes = {0f, .10f, .22f, .43f, .65f, .81f, .91f, 1f};
        String[] title = {"场次", "赛事", "开赛时间", "主队", "客队", "比分", "状态"};
        box(canvas, 0, 46, W, 30, Color.rgb(237, 242, 246));
        for (int c = 0; c < 7; c++) {
            fit(canvas, title[c], W * nodes[c] + 4, 66, 12, W * (nodes[c + 1] - nodes[c]) - 8,
                    ink, true);
        }
        // The 104 units reserved here are the 76-unit title and header area plus the 28-unit
        // summary bar, the same 86 + 18 used in sportsRows. For example, with H at 504 and 10
        // rows, each row is 40 units and the body ends at 476.
        float rowHeight = (H - 104f) / rows, bodyBottom = 76f + rows * rowHeight;
        for (int r = 0; r < rows; r++) {
            float rowY = 76 + r * rowHeight; box(canvas, 0, rowY, W, rowHeight, r % 2 == 0 ? Color.WHITE : Color.rgb(245, 248, 251));
            int index = p + r; if (index >= list.size()) continue;
            Feed.Match m = list.get(index);
            String[] cells = {m.code, m.league, m.time, m.home, m.away, m.score, MatchStatus.chinese(m.status)};
            // The score column is drawn in red and bold. The font is at most 14, or 54% of the row
            // height if that is smaller.
            for (int c = 0; c < 7; c++) fit(canvas, cells[c], W * nodes[c] + 4, rowY + rowHeight * .64f,
                    Math.min(14, rowHeight * .54f), W * (nodes[c + 1] - nodes[c]) - 8,
                    c == 5 ? red : ink, c == 5);
        }
        for (int r = 0; r <= rows; r++)
            ChartGrid.line(canvas, paint, 0, 76 + r * rowHeight, W, 76 + r * rowHeight, rule, pixels, 1);
        for (float n : nodes) ChartGrid.line(canvas, paint, W * n, 46, W * n, bodyBottom, rule, pixels, 1);
        box(canvas, 0, bodyBottom, W, 28, Color.rgb(227, 234, 239));
        fit(canvas, "已载入 " + list.size() + " 场 · 赛程与赛果以数据源为准", 8, bodyBottom + 19, 11, W - 16, ink, false);
        // With no matches, a status message is written over the empty table.
        if (list.size() == 0) fit(canvas, HistoryDisplay.sportsMessage(f, id, model.status()), 8, 100, 15, W - 16, ink, false);
    }

    private void combined(Canvas canvas, float width, float height, Feed feed, String chart) {
        CombinedDraws.Result combo = CombinedDraws.from(feed);
        // When combined draws conflict, a replacement catalog entry carries a notice telling the
        // dense chart to withhold the draws. Only basic1 and basic2 are passed on, and any other
        // chart becomes basic1.
        Catalog digital = combo.conflicts == 0 ? CombinedDraws.SPEC
                : new Catalog("pl35", CombinedDraws.SPEC.name, "digits", 5,
                9, 0, "有期次数据待核对，暂不显示");
        if (combo.game.latest != null)
            dense.draw(canvas, combo.game, digital, model.config(),
                    chart.equals("basic2") ? "basic2" : "basic1", model.page(), width, height, pixels);
        else {
            box(canvas, 0, 0, width, height, Color.WHITE);
            text(canvas, combo.conflicts > 0 ? "排列3/排列5数据待核对" : "排列3/排列5 · 暂无数据",
                    8, 27, 17, Color.rgb(28, 42, 58), true);
        }
    }

    /**
     * Any completed tap opens settings. The view consumes every event, because it has to take the
     * down event in order to receive the up event.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) model.settings();
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Logs the pixel size, rotation, scale and compact state for each new non-empty size.
        if (w > 0 && h > 0) {
            ScreenLayout layout = new ScreenLayout(w, h, model.config());
            AppLog.info("display.size", "pixels=" + w + "x" + h + " rotation=" + layout.rotation
                    + " scale=" + layout.scale + " compact="
                    + ScreenLayout.compact(layout.panelWidth * layout.scale, layout.panelHeight * layout.scale));
        }
    }
}
