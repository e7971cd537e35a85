/*
 * Draws a white table of statistic values, one row per draw, across a 1280×720 logical canvas,
 * with a compact one-line readout instead when the panel is short. `draw` scales the canvas, and
 * `drawPaper` works in those logical units. It pages the draws through `HistoryWindow` and
 * computes each row's values with `ChartStats` from that draw and the one before it. Values appear
 * either as per-group number cells or as text beside dotted, connected curves. The shared `paint`
 * object is restyled before every shape or text, so the order of setter calls matters.
 */
package cn.solrinex.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Full-screen paper table for 期号 × 实际统计值。 */
final class StatisticChart {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int ink = Color.rgb(31, 41, 55);
    private final int muted = Color.rgb(91, 101, 114);
    private final int[] accents = {Color.rgb(35, 87, 164), Color.rgb(185, 65, 25), Color.rgb(112, 60, 156), Color.rgb(25, 117, 72)};

    /**
     * Row capacity for a body height already in logical units; `HistoryWindow.capacity` decides
     * the count from the fixed 108 and 28 figures and the requested rows.
     */
    static int rows(float bodyHeight, int requestedRows) {
        return HistoryWindow.capacity(bodyHeight, 108f, 28f, requestedRows);
    }

    static int rows(float width, float height, int requestedRows) {
        // The unit never drops below 1, so small screens are not scaled down. For example,
        // 1920×1080 gives 1.5 and a logical height of 720, while 960×540 stays at 1 with height
        // 540.
        float unit = Math.max(1, Math.min(width / 1280f, height / 720f));
        return rows(height / unit, requestedRows);
    }

    private void box(Canvas canvas, float x, float y, float width, float height, int color) {
        if (width <= 0 || height <= 0) return;
        paint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    private void text(Canvas canvas, String value, float x, float baseline, float size,
                      float maxWidth, int color) {
        // Text that starts with a digit or '≥' is drawn bold; any other text, including an empty
        // string, uses the default face.
        paint.setTypeface(value.length() > 0 && (Character.isDigit(value.charAt(0)) || value.charAt(0) == '≥') ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        paint.setColor(color);
        // Trims one trailing character at a time until the text fits `maxWidth`. A non-positive
        // width trims it to an empty string rather than overflowing.
        while (value.length() > 0 && paint.measureText(value) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        canvas.drawText(value, x, baseline, paint);
    }

    void draw(Canvas canvas, Feed.Game game, Catalog catalog, String mode, int index,
              int requestedRows, float width, float height) {
        float unit = Math.max(1, Math.min(width / 1280f, height / 720f));
        canvas.save();
        // Scale the whole canvas to the 1280×720 base so larger screens never shrink the table.
        canvas.scale(unit, unit);
        drawPaper(canvas, game, catalog, mode, index, requestedRows, width / unit, height / unit, unit);
        canvas.restore();
    }

    private void drawPaper(Canvas canvas, Feed.Game game, Catalog catalog, String mode, int index,
                           int requestedRows, float width, float height, float unit) {
        box(canvas, 0, 0, width, height, Color.WHITE);
        String title = catalog.name + (ArchiveDisplay.discontinued(catalog.id) ? " · 历史" : "") + " · " + ChartFormats.label(mode);
        float titleSize = Math.max(12f, Math.min(21f, width / 18f));
        text(canvas, title, 10f, 24f, titleSize, width - 20f, ink);
        text(canvas, ChartStats.definition(catalog, mode), 10f, 45f, 12f, width - 20f, muted);
        // Below 145 logical units there is no room for header rows plus a table.
        if (height < 145f) {
            // A short panel receives only a compact current readout.
            List<Feed.Draw> draws = new ArrayList<>();
            draws.add(game.latest);
            draws.addAll(game.history);
            // Here index 0 is the latest draw, and the next list entry is the earlier draw used as
            // `previous`. An index past the end falls back to the last entry.
            int draw = Math.min(index, draws.size() - 1);
            Feed.Draw current = draws.get(draw);
            Feed.Draw previous = draw + 1 < draws.size() ? draws.get(draw + 1) : null;
            int[] values = ChartStats.calculate(catalog, current, previous, mode);
            String summary = ChartStats.format(mode, values);
            text(canvas, current.period + " · " + summary, 10f, Math.min(height - 8f, 78f),
                    14f, width - 20f, accents[0]);
            return;
        }

        List<Feed.Draw> draws = new ArrayList<>(game.history);
        draws.add(0, game.latest);
        // The list starts with `latest` followed by `history`. Reversing it puts `latest` last, so
        // table rows read top to bottom toward the latest draw.
        Collections.reverse(draws);
        int capacity = rows(height, requestedRows);
        HistoryWindow window = new HistoryWindow(draws.size(), capacity, 1, index);
        int page = window.page, first = window.start, end = window.end, count = end - first;
        String base = ChartStats.base(mode);
        // The "tail" and "zone" bases show one number per group in a wide cell strip. Every other
        // base shows a text summary plus curves.
        boolean detail = base.equals("tail") || base.equals("zone");
        float valuesX = Math.min(116f, width * 0.32f);
        // On a 1280 width, `valuesX` is min(116, 409.6) = 116. Detail mode then gets 1280 − 116 −
        // 20 = 1144 units, and summary mode gets min(170, 396.8) = 170, which puts `tableX` at
        // 296.
        float valuesWidth = detail ? width - valuesX - 20f : Math.min(170f, width * 0.31f);
        float tableX = valuesX + valuesWidth + 10f;
        float tableRight = width - 10f;
        // Keep 期号 a narrow index column and leave the rest of the width to statistics.
        float periodSize = 18f;
        float periodRight = valuesX - 10f;
        text(canvas, "期号", 10f, 67f, periodSize, periodRight, muted);
        if (detail) {
            // This group count has to match the divider count computed again further down, or the
            // headers and dividers drift apart.
            int groups = base.equals("tail") ? 10 : catalog.id.equals("kl8") ? 4 : 3;
            float groupWidth = valuesWidth / groups;
            for (int group = 0; group < groups; group++) {
                String label = base.equals("tail") ? String.valueOf(group) : "区" + (group + 1);
                float groupX = valuesX + group * groupWidth + 3f;
                text(canvas, label, groupX, 67f, Math.min(12f, groupWidth * 0.65f),
                        groupWidth - 3f, muted);
            }
        } else {
            text(canvas, "实际统计值", valuesX, 67f, 12f, valuesWidth, muted);
        }
        if (!detail) {
            String rule = "0—" + ChartStats.maximum(catalog, mode) + " · " +
                    (base.equals("parity") ? "蓝=奇 / 橙=偶" : base.equals("size") ? "蓝=大 / 橙=小" :
                            base.equals("mod3") ? "蓝=0路 / 橙=1路 / 紫=2路" : base.equals("form") ? "0豹子 / 1组三 / 2组六" : "蓝色连线为统计值");
            text(canvas, rule, tableX, 67f, 12f, tableRight - tableX, muted);
        }
        // Rows share the space below the 74-unit header minus 30 units. Height comes from the full
        // capacity, not the page's row count, so a short last page leaves empty ruled rows.
        float rowHeight = Math.max(1f, (height - 104f) / rows(height, requestedRows));
        // There is one curve slot per accent color. Each slot remembers its last point so
        // consecutive rows can be joined.
        float[] previousX = new float[4], previousY = new float[4];
        boolean[] hasPrevious = new boolean[4];
        // Clamped to at least 1 so the x-position division below cannot divide by zero.
        int maximum = Math.max(1, ChartStats.maximum(catalog, mode));
        for (int draw = first; draw < end; draw++) {
            int row = draw - first;
            float top = 74f + row * rowHeight;
            box(canvas, 0, top, width, rowHeight, row % 2 == 0 ? Color.WHITE : Color.rgb(246, 247, 249));
            String periodText = draws.get(draw).period;
            float textBase = top + rowHeight * 0.68f;
            text(canvas, periodText, 10f, textBase, 18f, valuesX - 14f, ink);
            // Rows run oldest to newest, so the previous draw is the row above.
            Feed.Draw previous = draw > 0 ? draws.get(draw - 1) : null;
            int[] stats = ChartStats.calculate(catalog, draws.get(draw), previous, mode);
            if (detail && stats != null) {
                float cell = valuesWidth / stats.length;
                for (int cellIndex = 0; cellIndex < stats.length; cellIndex++) {
                    float x = valuesX + cellIndex * cell + 3f;
                    text(canvas, String.valueOf(stats[cellIndex]), x, textBase, 14f, cell - 3f,
                            stats[cellIndex] > 0 ? accents[0] : muted);
                }
            } else {
                text(canvas, ChartStats.format(mode, stats), valuesX, textBase, 14f,
                        valuesWidth - 4f, accents[0]);
                if (stats == null) {
                    // A row without values breaks every curve, so the next valid row starts new
                    // segments instead of connecting across the gap.
                    Arrays.fill(hasPrevious, false);
                } else {
                    // At most four series are plotted, one per accent, even if `stats` holds more
                    // values.
                    for (int value = 0; value < stats.length && value < accents.length; value++) {
                        float curveWidth = Math.max(1f, width - tableX - 20f);
                        // The value is mapped linearly from 0 to `maximum` across the curve width.
                        // With `tableX` at 296 on a 1280 width, the curve width is 964, so 5 out
                        // of 10 lands at x = 296 + 482 = 778.
                        float x = tableX + stats[value] * curveWidth / maximum;
                        float y = top + rowHeight / 2f;
                        paint.setColor(accents[value]);
                        paint.setStrokeWidth(1.3f);
                        if (hasPrevious[value]) canvas.drawLine(previousX[value], previousY[value], x, y, paint);
                        canvas.drawCircle(x, y, 2.5f, paint);
                        previousX[value] = x;
                        previousY[value] = y;
                        hasPrevious[value] = true;
                        // The label sits 5 units right of its point but is clamped so it stays
                        // within the right edge.
                        text(canvas, String.valueOf(stats[value]), Math.min(width - 22f, x + 5f),
                                y - 3f, 11f, 22f, accents[value]);
                    }
                }
            }
        }
        paint.setColor(Color.rgb(159, 173, 188));
        paint.setStrokeWidth(1f);
        // Draws capacity + 1 horizontal rules, bounding every row slot including empty ones.
        for (int row = 0; row <= rows(height, requestedRows); row++) ChartGrid.line(canvas,
                paint, 0, 74f + row * rowHeight, width, 74f + row * rowHeight,
                Color.rgb(159, 173, 188), unit, 1f);
        ChartGrid.line(canvas, paint, valuesX - 5f, 52f, valuesX - 5f, 74f + rows(height, requestedRows) * rowHeight,
                Color.rgb(159, 173, 188), unit, 1f);
        if (detail) {
            int groups = base.equals("tail") ? 10 : catalog.id.equals("kl8") ? 4 : 3;
            for (int group = 1; group < groups; group++) {
                float x = valuesX + group * valuesWidth / groups;
                ChartGrid.line(canvas, paint, x, 52f, x, 74f + rows(height, requestedRows) * rowHeight,
                        Color.rgb(159, 173, 188), unit, 1f);
            }
        }
        // Pages are shown one-based, and `count` is the number of rows actually on this page.
        text(canvas, "第" + (page + 1) + "页 · 本页" + count + "期 · 仅统计已载入数据",
                10f, height - 12f, 11f, width - 20f, muted);
    }
}
