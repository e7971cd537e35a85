/*
 * Builds the dark-themed views for the licence screens and dialogs from one fixed palette. Every
 * dimension goes through px, and every text size through font, of a LicenseUiLayout built from the
 * display's pixel width, height and density, so all pieces scale together. The builders create new
 * views on the stored context, and title, brand and action also attach them to a parent they are
 * given.
 */
package cn.solrinex.display;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared appearance and scale metrics for the licence screens and dialogs. */
final class LicenseAppearance {
  static final int BACK = Color.rgb(8, 16, 30), CARD = Color.rgb(16, 29, 47),
      TEXT = Color.rgb(241, 246, 252), MUTED = Color.rgb(160, 181, 204),
      ACCENT = Color.rgb(79, 208, 217);

  final Context context;
  final DisplayMetrics metrics;
  final LicenseUiLayout layout;
  final float scale;

  LicenseAppearance(Context context) {
    this.context = context;
    metrics = context.getResources().getDisplayMetrics();
    // The layout is given width, height and density as plain values, once, at construction.
    layout = new LicenseUiLayout(metrics.widthPixels, metrics.heightPixels, metrics.density);
    scale = layout.scale;
  }

  int px(float value) { return layout.px(value); }

  /**
   * Shared by cards and every button state: 18-unit corners and a 1-unit outline, both scaled.
   */
  GradientDrawable surface(int fill, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(px(18));
    shape.setStroke(px(1), stroke);
    return shape;
  }

  LinearLayout card() {
    LinearLayout card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(px(28), px(22), px(28), px(22));
    card.setBackgroundDrawable(surface(CARD, Color.rgb(37, 63, 83)));
    return card;
  }

  TextView text(String value, float size, int color) {
    TextView text = new TextView(context);
    text.setText(value);
    text.setTextColor(color);
    text.setTextSize(layout.font(size));
    text.setGravity(Gravity.CENTER);
    text.setPadding(0, px(5), 0, px(5));
    text.setIncludeFontPadding(false);
    return text;
  }

  TextView title(LinearLayout parent, String value) {
    TextView text = text(value, 28, TEXT);
    text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    parent.addView(text);
    return text;
  }

  void brand(LinearLayout parent) {
    ImageView icon = new ImageView(context);
    // The icon is found at run time by the drawable name icon in the app's own package.
    int resource = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
    icon.setImageResource(resource);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    parent.addView(icon, new LinearLayout.LayoutParams(px(56), px(56)));
    parent.addView(text("彩映", 14, ACCENT));
  }

  Button button(String value, boolean primary) {
    Button button = new Button(context);
    button.setText(value);
    button.setTextSize(layout.font(17));
    button.setTextColor(TEXT);
    button.setPadding(px(12), 0, px(12), 0);
    // Both minimum heights are cleared so the 48-unit height given in action decides the size.
    button.setMinimumHeight(0);
    button.setMinHeight(0);
    button.setFocusable(true);
    StateListDrawable state = new StateListDrawable();
    // Focused and pressed share the highlighted surface; the empty state set, added last, is the
    // fallback, because a StateListDrawable uses the first entry that matches.
    state.addState(new int[] { android.R.attr.state_focused }, surface(Color.rgb(24, 87, 103), ACCENT));
    state.addState(new int[] { android.R.attr.state_pressed }, surface(Color.rgb(24, 87, 103), ACCENT));
    // Primary buttons get a different fill and stroke from secondary ones.
    state.addState(new int[0], surface(primary ? Color.rgb(24, 63, 79) : Color.rgb(23, 39, 59),
        primary ? Color.rgb(44, 122, 143) : Color.rgb(49, 69, 90)));
    button.setBackgroundDrawable(state);
    return button;
  }

  void action(LinearLayout parent, Button button) {
    // Each action takes the parent's full width, a fixed 48-unit height and 10 units of space
    // above it.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(48));
    params.topMargin = px(10);
    parent.addView(button, params);
  }

  ScrollView scroll(LinearLayout content) {
    ScrollView scroll = new ScrollView(context);
    // Short content keeps its own height instead of stretching to fill the scroll view.
    scroll.setFillViewport(false);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return scroll;
  }

  /** Sizes dialogs to the card width on a transparent, unanimated window. */
  void window(AlertDialog dialog) {
    Window window = dialog.getWindow();
    if (window == null) return;
    // Colour 0 is fully transparent, leaving the card's rounded surface as the visible shape.
    window.setBackgroundDrawable(new ColorDrawable(0));
    window.setWindowAnimations(0);
    // Width comes from layout.cardWidth, and height follows the content.
    window.setLayout(layout.cardWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
  }

  static void update(TextView text, String value) {
    // setText runs only when the text differs; a null view is ignored.
    if (text != null && !text.getText().toString().equals(value)) text.setText(value);
  }
}
