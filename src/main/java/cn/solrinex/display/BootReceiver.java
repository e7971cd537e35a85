/*
 * Handles the boot-completed broadcast. When the "boot" preference is on, it starts MainActivity
 * in a new task with a boot-launch extra and logs each step; otherwise it only logs the skip.
 */
package cn.solrinex.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
  static final String EXTRA_BOOT_LAUNCH = "cn.solrinex.display.BOOT_LAUNCH";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action or a null intent is ignored before logging is set up.
    if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      return;
    }
    boolean enabled = context.getSharedPreferences("display", Context.MODE_PRIVATE).getBoolean("boot", false);
    // The stored endpoint is handed to AppLog before init, so it is registered before any log line
    // is written.
    AppLog.protectEndpoint(context.getSharedPreferences("display", Context.MODE_PRIVATE).getString("endpoint", ""));
    String version = "unknown";
    // If the lookup fails for any reason, the header keeps "unknown".
    try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (Exception ignored) { }
    AppLog.init(new File(context.getFilesDir(), "logs"), "version=" + version + " sdk=" + Build.VERSION.SDK_INT + " boot receiver");
    AppLog.info("boot.received", "enabled=" + enabled + " uptime_ms=" + SystemClock.elapsedRealtime());
    if (!enabled) {
      AppLog.info("boot.skipped", "disabled");
      return;
    }
    AppLog.info("boot.launch.requested", "");
    try {
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context, and the
      // extra lets MainActivity tell a boot launch from a normal one.
      context.startActivity(new Intent(context, MainActivity.class)
          .putExtra(EXTRA_BOOT_LAUNCH, true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      // startActivity returning only means the request was accepted, hence the wording of the log
      // entry.
      AppLog.info("boot.launch.dispatched", "request returned; activity visibility not confirmed");
    } catch (RuntimeException error) {
      AppLog.error("boot.launch.failed", error);
    }
  }
}
