/*
 * Computes the pixel geometry of a chart from the view size. It scales by a unit taken against a
 * 1280×720 reference, reserves strips for the title, note, header and stats, and splits the
 * remaining body into rows. The constructor fixes every value once, and rowHeight later divides
 * that body among the rows.
 */
package cn.solrinex.display;

final class ChartLayout {
    final float width;
    final float height;
    final float unit;
    final float left;
    final float title;
    final float note;
    final boolean cards;
    final boolean normalPortrait;
    final int bands;
    final int columnsPerBand;
    final float head;
    final float stats;
    final float body;
    final float minimum;
    final int rows;

    ChartLayout(float width, float height, float maxLeft, int columns, int cellColumns,
                int requestedRows, boolean compactRequested) {
        this(width, height, maxLeft, columns, cellColumns, requestedRows, compactRequested, false);
    }

    ChartLayout(float width, float height, float maxLeft, int columns, int cellColumns,
                int requestedRows, boolean compactRequested, boolean kl8) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // The unit never drops below 1, so small screens keep reference sizes; for example,
        // 2560×1080 gives min(2, 1.5) = 1.5.
        unit = Math.max(1, Math.min(this.width / 1280f, this.height / 720f));
        left = Math.min(this.width * 0.48f, maxLeft);
        title = 46f * unit;
        note = 22f * unit;
        // A kl8 chart falls back to cards when it is narrower than 480 units or shorter
        // than 174 units.
        cards = compactRequested || (kl8 && (this.width < 480f * unit || this.height < 174f * unit));
        normalPortrait = kl8 && !cards && this.height > this.width;
        bands = 1;
        // A kl8 chart in card mode always lays out 20 columns per band, whatever columns was
        // passed.
        columnsPerBand = Math.max(1, (kl8 && cards) ? 20 : columns);
        head = (kl8 && cards ? 24f : 34f) * unit;
        stats = cards ? 0f : 28f * unit;
        body = Math.max(1, this.height - title - note - head - stats);
        minimum = (normalPortrait ? 24f : (kl8 ? 44f : 24f)) * unit;
        // The row count fits the body at the minimum row height; for example, a body of 500 with a
        // minimum of 24 gives 20 rows.
        int maximum = Math.max(1, (int) (body / minimum));
        // A requested row count of 0 means "as many as fit"; any other request is clamped to the
        // range 1..maximum, so asking for 30 above gives 20.
        rows = requestedRows == 0 ? maximum : Math.max(1, Math.min(requestedRows, maximum));
    }

    float rowHeight(int visibleRows) {
        float natural = body / Math.max(1, rows);
        // A portrait kl8 chart caps each row at 26 units and leaves the spare body height unused
        // rather than stretching the rows.
        return normalPortrait ? Math.min(natural, 26f * unit) : natural;
    }
}
