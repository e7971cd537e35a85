package cn.solrinex.display;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/** The start screen: the app's name, upright for the configured orientation, fading in. */
final class SplashView extends View {
  private final DisplayConfig config;
  private final Runnable firstFrame;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean started;
  private long start;

  SplashView(Activity activity, DisplayConfig config, Runnable firstFrame) {
    super(activity);
    this.config = config;
    this.firstFrame = firstFrame;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  boolean started() { return started; }

  /** Milliseconds since the first frame on the uptime clock, 0 before it. */
  long elapsed() { return started ? SystemClock.uptimeMillis() - start : 0; }

  @Override protected void onDraw(Canvas canvas) {
    if (!started) {
      started = true;
      start = SystemClock.uptimeMillis();
      // Posted, so the callback runs after this frame is done.
      post(firstFrame);
    }
    canvas.drawColor(Color.WHITE);
    ScreenLayout screen = new ScreenLayout(getWidth(), getHeight(), config);
    canvas.save();
    // The same turns as TvBoard.onDraw.
    if (screen.rotation == 90) { canvas.translate(getWidth(), 0); canvas.rotate(90); }
    else if (screen.rotation == -90) { canvas.translate(0, getHeight()); canvas.rotate(-90); }
    else if (screen.rotation == 180) { canvas.translate(getWidth(), getHeight()); canvas.rotate(180); }
    canvas.translate(screen.left + screen.availableWidth / 2, screen.top + screen.availableHeight / 2);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(Math.min(screen.availableWidth, screen.availableHeight) * 0.18f);
    paint.setColor(Color.rgb(31, 41, 55));
    long elapsed = elapsed();
    paint.setAlpha(Math.round(255 * ConnectionRecovery.splashOpacity(elapsed)));
    canvas.drawText("彩映", 0, -(paint.ascent() + paint.descent()) / 2, paint);
    canvas.restore();
    // Keep drawing until the 650 ms fade is complete.
    if (elapsed < 650) invalidate();
  }
}
