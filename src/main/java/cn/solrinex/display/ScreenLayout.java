package cn.solrinex.display;

/**
 * The board's geometry for a view of w x h pixels. Lengths named available*, left and top are
 * device pixels in the rotated frame; width, height, footerHeight and panel* are layout units.
 */
final class ScreenLayout {
  final int rotation;
  final float left, top, availableWidth, availableHeight, scale, width, height;
  final float footerHeight, panelWidth, panelHeight;
  final boolean portrait;

  ScreenLayout(int w, int h, DisplayConfig c) {
    w = Math.max(1, w);
    h = Math.max(1, h);
    // "portrait" turns a landscape view by 90 degrees. A view that is already portrait counts as
    // that turn done, so every setting there is 90 degrees less.
    int r = c.orientation.equals("portrait") ? 90 : c.orientation.equals("portrait270") ? -90 : 0;
    if (h > w && !c.orientation.equals("auto")) r = r == -90 ? 180 : r - 90;
    rotation = r;
    boolean turned = rotation == 90 || rotation == -90;
    left = c.left;
    top = c.top;
    availableWidth = Math.max(1, (turned ? h : w) - c.left - c.right);
    availableHeight = Math.max(1, (turned ? w : h) - c.top - c.bottom);
    portrait = availableHeight > availableWidth;
    // 1280x720 reference, long side against 1280: 1920x1080 gives 1.5 either way round.
    scale = portrait ? Math.min(availableWidth / 720f, availableHeight / 1280f)
        : Math.min(availableWidth / 1280f, availableHeight / 720f);
    width = availableWidth / scale;
    height = availableHeight / scale;
    boolean posters = poster(c.game1) && (!c.mode.equals("double") || poster(c.game2));
    // TvBoard's footer: the info line's baseline sits 25 + 20 per sales line above the bottom,
    // plus 15 for its 11-unit text; all sizes grow by 1 / scale below scale 1.
    int lines = Math.max(1, SalesText.ids(c).size() * 2) - 1;
    footerHeight = posters ? 0 : Math.min(height / 2, (40 + 20 * lines) * Math.max(1f, 1f / scale));
    // Double mode splits with a gap of 4 units, stacked when portrait, as TvBoard draws it.
    float body = height - footerHeight, gap = 4;
    boolean split = c.mode.equals("double");
    panelWidth = split && !portrait ? (width - gap) / 2 : width;
    panelHeight = split && portrait ? (body - gap) / 2 : body;
  }

  private static boolean poster(String id) {
    Catalog item = Catalog.get(id);
    return item != null && item.kind.equals("poster");
  }

  /** True for a panel too small for the full sports table, in device pixels. */
  static boolean compact(float widthPx, float heightPx) {
    return widthPx < 480 || heightPx < 320;
  }
}
