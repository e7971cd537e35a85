package cn.solrinex.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The host's side of a run, shared by the start and the tests: time, keys, buttons, screens. */
final class Host {
  /** The activity whose window the host draws, as a display does, whenever it is invalidated. */
  private static Activity screen;
  private static Canvas canvas;

  static MainActivity create() {
    HostPackages.install(RuntimeEnvironment.getApplication());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    screen = activity;
    return activity;
  }

  /** Saves a display config as the phone page does, so the start-up migrations leave it as given. */
  static void saveConfig(String json) {
    RuntimeEnvironment.getApplication().getSharedPreferences("display", 0).edit()
        .putString("displayConfig", json).putInt("trendDisplayRevision", 1)
        .putInt("historyFillRevision", 2).putInt("posterFillRevision", 1).commit();
  }

  /** Creates MainActivity and runs its main looper until the splash has handed over. */
  static MainActivity start() throws InterruptedException {
    return passSplash(create());
  }

  static MainActivity passSplash(MainActivity activity) throws InterruptedException {
    until(() -> activity.splash == null, 15000);
    return activity;
  }

  /** Runs the main looper in real time until done holds, for at most ms; whether it holds. */
  static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
    for (int waited = 0; waited < ms && !done.getAsBoolean(); waited += 100) pump(100);
    return done.getAsBoolean();
  }

  /** Runs the main looper for ms of real time, its clock following the wall clock. */
  static void pump(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    long last = System.currentTimeMillis();
    while (System.currentTimeMillis() < end) {
      Thread.sleep(20);
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      frame();
    }
  }

  private static void frame() {
    View decor = screen == null ? null : screen.getWindow().getDecorView();
    if (decor == null || !decor.isDirty() || decor.getWidth() <= 0) return;
    if (canvas == null || canvas.getWidth() != decor.getWidth() || canvas.getHeight() != decor.getHeight()) {
      canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
    }
    decor.draw(canvas);
  }

  /** What the board of this activity draws from. */
  static TvBoard.Model model(MainActivity activity) {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "board"), "model");
  }

  /** How many times the diagnostic log holds this event. */
  static int logged(String event) {
    return AppLog.snapshot().split(event, -1).length - 1;
  }

  /** The top dialog that is showing, or null. */
  static Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing()) return shown.get(i);
    }
    return null;
  }

  /** The top window's root view: the top dialog, else the activity. */
  static View top(Activity activity) {
    Dialog dialog = dialog();
    return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
  }

  static void key(Activity activity, int code) {
    View top = top(activity);
    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** Presses the shown, clickable text view with this label in the top window; false if none. */
  static boolean click(Activity activity, String label) {
    View button = find(top(activity), label);
    return button != null && button.performClick();
  }

  static View find(View view, String label) {
    if (view.isShown() && view.isClickable() && view instanceof TextView
        && label.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The first view of this type in the view's tree, or null. */
  static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Every text shown in the view's tree, joined by newlines. */
  static String texts(View view) {
    StringBuilder out = new StringBuilder();
    if (view.isShown() && view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
    }
    return out.toString();
  }

  static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  static void save(View view, File file) throws Exception {
    if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
    try (FileOutputStream stream = new FileOutputStream(file)) {
      draw(view).compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("screen: " + file);
  }
}
