/*
 * Splits the screen into header, footer and a grid of equal cells for eight items. It picks one
 * column, or two for landscape screens at least 600 wide, and sizes ball diameters to fit the
 * cell.
 */
package cn.solrinex.display;

/** 今日推荐页标签的布局 */
final class TodayLayout {
    final float unit, pad, header, footer, gap, cellWidth, cellHeight, diameter;
    final int columns, rows, capacity, pages;

    TodayLayout(float width, float height) {
        unit = Math.max(0.8f, Math.min(width / 1280f, height / 720f));
        pad = 22f * unit;
        header = 92f * unit;
        footer = 26f * unit;
        gap = 18f * unit;
        columns = width >= 600f && width > height ? 2 : 1;
        // On 1280×720 the available height is 580, and 580 / 132 gives 4 rows, so capacity is 8
        // and there is one page. The diameter is min(58, 55.6, 39.5) = 39.5.
        rows = Math.max(1, Math.min(8 / columns,
                (int) ((height - header - footer - pad) / (132f * unit))));
        capacity = columns * rows;
        pages = (8 + capacity - 1) / capacity;
        cellWidth = (width - 2f * pad - gap * (columns - 1)) / columns;
        cellHeight = (height - header - footer - pad) / rows;
        diameter = Math.max(4f, Math.min(58f * unit,
                Math.min((cellWidth - 26f * unit - 27f * unit) / 10f, (cellHeight - 66f * unit) / 2f)));
    }
}
