/*
 * Pages a record list: capacity fits whole slots into the free height, with 0 meaning uncapped,
 * and the constructor maps a clamped page to a column and a record range counted back from the
 * end.
 */
package cn.solrinex.display;

final class HistoryWindow {
  final int pages, page, column, end, start;

  static int capacity(float listHeight, float reservedHeight, float slotHeight,
      int configuredMaximum) {
    int available = Math.max(1, (int) ((listHeight - reservedHeight) / slotHeight));
    return configuredMaximum == 0 ? available : Math.max(1, Math.min(configuredMaximum, available));
  }

  HistoryWindow(int recordCount, int recordsPerColumn, int columnCount, int requestedPage) {
    int rowsPerColumn = Math.max(1, recordsPerColumn);
    int columns = Math.max(1, columnCount);
    // 25 records, 10 per column and 2 columns give 6 pages; page 3 is column 1, with start 5 and
    // end 15.
    pages = Math.max(1, (recordCount + rowsPerColumn - 1) / rowsPerColumn) * columns;
    page = Math.max(0, Math.min(requestedPage, pages - 1));
    column = page % columns;
    end = Math.max(0, recordCount - page / columns * rowsPerColumn);
    start = Math.max(0, end - rowsPerColumn);
  }
}
