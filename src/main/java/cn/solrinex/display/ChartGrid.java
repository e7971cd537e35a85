package cn.solrinex.display;

import android.graphics.Canvas;
import android.graphics.Paint;

final class ChartGrid {
  // Draws a horizontal or vertical line snapped to whole device pixels, at least one pixel wide.
  static void line(Canvas canvas, Paint paint, float left, float top, float right, float bottom, int color, float scale, float width) {
    // Width is in logical units. For example, width 1 at scale 2.75 rounds to 3 pixels, which is
    // about 1.09 logical units.
    float physical = Math.max(1, Math.round(width * scale));
    float logical = physical / scale;
    paint.setColor(color);
    // Equal x coordinates mean a vertical line, centred on x with its edge rounded to a device
    // pixel.
    if (left == right) {
      float snapped = Math.round((left - logical / 2f) * scale) / scale;
      canvas.drawRect(snapped, top, snapped + logical, bottom, paint);
    } else {
      float snapped = Math.round((top - logical / 2f) * scale) / scale;
      canvas.drawRect(left, snapped, right, snapped + logical, paint);
    }
  }
}
