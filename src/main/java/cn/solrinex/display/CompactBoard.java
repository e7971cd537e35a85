/*
 * Draws small-screen boards onto an Android Canvas. The lottery board shows a title, the latest
 * draw as coloured balls and a paged history list; the sports board shows paged match cards. The
 * static helpers columns, listTop, rows and sportsRows repeat the same geometry the drawing code
 * uses, so a caller can learn how many rows fit on a page before drawing. A single Paint is
 * reconfigured by each drawing step.
 */
package cn.solrinex.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

final class CompactBoard {
    /**
     * This Paint is shared by every drawing call on the instance, and each step sets its colour,
     * typeface and size before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // Keep the portrait layout deterministic: header, balls, list.
    static int columns(float width) {
        // Allows 26 px per ball column after 24 px of margins, clamped to 1..10; for example, a
        // width of 200 gives 176 / 26 = 6 columns.
        return Math.max(1, Math.min(10, (int) ((width - 24f) / 26f)));
    }

    static float listTop(float width, float height, int ballCount) {
        // Ceiling division; 7 balls in 6 columns take 2 lines.
        int lines = (ballCount + columns(width) - 1) / columns(width);
        // The ball area starts at y = 58 and is limited to 30% of the height, with a floor of 18.
        // For example, 2 lines on a height of 300 give min(64, 90) = 64, a label at 122 and a list
        // top at 144.
        float labelY = 58f + Math.min(lines * 32f, Math.max(18f, height * 0.30f));
        return labelY + 22f;
    }

    static int rows(float width, float height, int ballCount, int limit) {
        // Rows are 28 px apart with an 8 px bottom margin. A limit of 0 gives 0 rows here, unlike
        // sportsRows.
        int available = (int) ((height - listTop(width, height, ballCount) - 8f) / 28f);
        return Math.max(0, Math.min(limit, available));
    }

    static int sportsRows(float height, int limit) {
        int available = (int) ((height - 60f) / 54f);
        // Each match card takes 54 px below a 60 px header, and a limit of 0 means no cap; for
        // example, a height of 300 gives 4 rows.
        if (limit != 0) available = Math.min(limit, available);
        return Math.max(0, available);
    }

    private void text(Canvas canvas, String value, float x, float y,
                      float size, float width, int color, boolean bold) {
        if (width <= 0f) return;
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        // Trailing characters are cut one at a time until the text fits, which can leave an empty
        // string.
        while (value.length() > 0 && paint.measureText(value) > width) {
            value = value.substring(0, value.length() - 1);
        }
        canvas.drawText(value, x, y, paint);
    }

    private void box(Canvas canvas, float x, float y, float w, float h, int color) {
        paint.setColor(color);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    void lottery(Canvas canvas, Feed.Game data, Catalog catalog,
                 float width, float height, int page, int rowLimit) {
        int ink = Color.rgb(31, 41, 55);
        int muted = Color.rgb(91, 101, 114);
        box(canvas, 0f, 0f, width, height, Color.WHITE);
        String title = catalog.name + (catalog.state.length() > 0
                ? " · " + catalog.state : "");
        text(canvas, title, 12f, 23f, Math.max(12f, Math.min(18f, width / 18f)),
                width - 24f, ink, true);
        if (data == null || data.latest == null) {
            text(canvas, "暂无开奖数据", 12f, 52f, 13f, width - 24f, muted, false);
            return;
        }

        Feed.Draw latest = data.latest;
        text(canvas, "第 " + latest.period + " 期 · " + latest.time,
                12f, 44f, 11f, width - 24f, muted, false);
        int columns = columns(width);
        int ballRows = (latest.numbers.size() + columns - 1) / columns;
        // Uses the same formula as listTop, so the history list starts just below the balls.
        float ballAreaHeight = Math.min(ballRows * 32f, Math.max(18f, height * 0.30f));
        float cellWidth = (width - 24f) / columns;
        // The radius is at most 12, at most 37% of the cell width, and small enough that ballRows
        // rows of 2.6 radii each fit the area.
        float ballRadius = Math.min(12f, Math.min(cellWidth * 0.37f,
                ballAreaHeight / (Math.max(1, ballRows) * 2.6f)));
        for (int i = 0; i < latest.numbers.size(); i++) {
            float cx = 12f + cellWidth * (i % columns + 0.5f);
            float cy = 58f + ballAreaHeight * (i / columns + 0.5f) / ballRows;
            // colors runs parallel to numbers; "blue" gives a blue ball and any other value gives
            // red.
            paint.setColor(latest.colors.get(i).equals("blue")
                    ? Color.rgb(36, 128, 229) : Color.rgb(220, 61, 83));
            canvas.drawCircle(cx, cy, ballRadius, paint);
            String item = latest.numbers.get(i);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.max(7f, ballRadius * 0.95f));
            paint.setColor(Color.WHITE);
            // Centres the label horizontally by its measured width and vertically by offsetting
            // the baseline by half of ascent plus descent.
            canvas.drawText(item, cx - paint.measureText(item) / 2f,
                    cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        float listTop = listTop(width, height, latest.numbers.size());
        int visibleRows = rows(width, height, latest.numbers.size(), rowLimit);
        // When no history row fits, the history label is skipped as well.
        if (visibleRows == 0) return;
        text(canvas, "开奖历史 · 第" + (page + 1) + "页", 12f, listTop - 5f,
                11f, width - 24f, muted, false);
        List<Feed.Draw> rows = new ArrayList<>();
        rows.add(latest);
        rows.addAll(data.history);
        int firstRow = page * visibleRows;
        // A page past the end wraps to the first rows, while the label above still shows the
        // requested page number.
        if (firstRow >= rows.size()) firstRow = 0;
        for (int i = 0; i < visibleRows && firstRow + i < rows.size(); i++) {
            Feed.Draw row = rows.get(firstRow + i);
            float rowY = listTop + i * 28f;
            box(canvas, 8f, rowY, width - 16f, 26f, Color.rgb(245, 248, 251));
            // The period takes the left 27% of the row and the space-joined numbers take the rest.
            text(canvas, row.period, 12f, rowY + 18f, 11f, width * 0.27f - 14f,
                    ink, false);
            StringBuilder balls = new StringBuilder();
            for (String ball : row.numbers) balls.append(ball).append(' ');
            text(canvas, balls.toString(), width * 0.27f, rowY + 18f,
                    11f, width * 0.73f - 12f, ink, true);
        }
    }

    void sports(Canvas canvas, Catalog catalog, List<Feed.Match> matches,
                float width, float height, int page, int rowLimit) {
        sports(canvas, catalog, matches, width, height, page, rowLimit, "暂无赛事数据");
    }

    void sports(Canvas canvas, Catalog catalog, List<Feed.Match> matches,
                float width, float height, int page, int rowLimit, String empty) {
        int ink = Color.rgb(31, 41, 55);
        int muted = Color.rgb(91, 101, 114);
        box(canvas, 0f, 0f, width, height, Color.WHITE);
        text(canvas, catalog.name, 12f, 23f, Math.max(12f, Math.min(18f, width / 18f)),
                width - 24f, ink, true);
        text(canvas, "赛事预告与赛果 · 北京时间 · 第" + (page + 1) + "页",
                12f, 44f, 11f, width - 24f, muted, false);
        // The page stride is at least 1, even when no card fits and limit is 0.
        int limit = sportsRows(height, rowLimit), rows = Math.max(1, limit);
        int first = rows * page;
        // As in lottery, a page past the end wraps back to the first match.
        if (first >= matches.size()) first = 0;
        for (int i = 0; i < limit && first + i < matches.size(); i++) {
            Feed.Match row = matches.get(first + i);
            float rowY = 54f + i * 54f;
            box(canvas, 8f, rowY, width - 16f, 50f, Color.rgb(245, 248, 251));
            text(canvas, row.code + " " + row.league + " " + row.time,
                    12f, rowY + 14f, 10f, width - 24f, muted, false);
            text(canvas, row.home + "  对  " + row.away, 12f, rowY + 31f,
                    12f, width - 24f, ink, true);
            text(canvas, row.score + "  " + MatchStatus.chinese(row.status),
                    12f, rowY + 45f, 10f, width - 24f, Color.rgb(185, 39, 45), false);
        }
        // The empty message is drawn below the header in place of the cards.
        if (matches.size() == 0) {
            text(canvas, empty, 12f, 72f, 12f, width - 24f, muted, false);
        }
    }
}
