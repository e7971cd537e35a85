/*
 * Supplies row colours for a striped table: even rows are white and odd rows light blue, numbers
 * get a darker shade, and trend cells use a special palette first, then an alternate-block
 * palette, then the plain stripe.
 */
package cn.solrinex.display;

import android.graphics.Color;

final class RecordAppearance {
    static int background(int row) {
        return (row & 1) == 0 ? Color.WHITE : Color.rgb(230, 239, 248);
    }

    static int number(int row) {
        if ((row & 1) == 0) {
            return Color.rgb(32, 42, 55);
        }
        return Color.rgb(22, 65, 105);
    }

    static int trendBackground(int row, boolean alternateBlock, boolean special) {
        if (special) {
            return (row & 1) == 0 ? Color.rgb(246, 247, 253) : Color.rgb(230, 234, 247);
        }
        if (alternateBlock) {
            return (row & 1) == 0 ? Color.rgb(238, 246, 247) : Color.rgb(220, 233, 240);
        }
        return background(row);
    }
}
