/*
 * Scales the license QR page from a design drawn for a 720-dp-high screen. The constructor clamps
 * inputs and fixes a scale factor; the other methods turn design sizes into pixels and cap the
 * card and QR code to the screen.
 */
package cn.solrinex.display;

/** 授权二维码页面的尺寸计算。 */
final class LicenseUiLayout {
    final int width;
    final int height;
    final float density;
    final float scale;

    LicenseUiLayout(int rawWidth, int rawHeight, float rawDensity) {
        width = Math.max(1, rawWidth);
        height = Math.max(1, rawHeight);
        // Example: height 1440 at density 2 gives scale 1.0; 2160 at density 2 reaches the 1.5
        // cap.
        density = Math.max(0.5f, rawDensity);
        // 以 720 高度为设计基准缩放。
        scale = Math.max(0.55f, Math.min(1.5f, height / (density * 720f)));
    }

    /**
     * Example: 10 at density 2 and scale 1 gives 20 px.
     */
    int px(float dpAt720Height) {
        return Math.max(1, Math.round(dpAt720Height * density * scale));
    }

    float font(float dpAt720Height) {
        // Fonts shrink less than layout, by at most 0.85, and never below 14 (large) or 10
        // (small).
        float floor = dpAt720Height >= 16f ? 14f : 10f;
        return Math.max(floor, dpAt720Height * Math.max(0.85f, scale));
    }

    int fontPx(float dpAt720Height) {
        return Math.round(font(dpAt720Height) * density);
    }

    int cardWidth() {
        return Math.max(1, Math.min(width - px(32f), px(640f)));
    }

    int qrSize() {
        int fitWidth = Math.round(width * 0.55f);
        int fitHeight = Math.round(height * 0.32f);
        // Example: 1080×1920 at density 3 gives scale 0.889, px(224)=597, width fit 594, height
        // fit 614, so 594.
        return Math.max(1, Math.min(px(224f), Math.min(fitWidth, fitHeight)));
    }
}
