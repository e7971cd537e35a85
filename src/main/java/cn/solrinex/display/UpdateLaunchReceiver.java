/*
 * Reacts only to the broadcast sent when this app's own package is replaced. It starts the log,
 * and on API 29 and above it posts a tap-to-open notification. It then asks the system to start
 * `MainActivity` directly. The two steps are independent: a failure in the notification block is
 * logged and does not stop the launch attempt.
 */
package cn.solrinex.display;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;

/** Notifies and relaunches the app after its package is replaced. */
public class UpdateLaunchReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        AppLog.init(new File(context.getFilesDir(), "logs"), "update replacement sdk=" + android.os.Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 29)
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel class, `createNotificationChannel` and `setChannelId` are reached
                // through reflection, so any lookup or invocation failure ends in the catch below
                // and skips the notification.
                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance("caiying-update", "应用更新", NotificationManager.IMPORTANCE_DEFAULT);
                manager.getClass().getMethod("createNotificationChannel", channelClass).invoke(manager, channel);
                // The same number, 37, serves as the request code and the notification id. A later
                // update replaces the earlier notification instead of stacking a new one.
                PendingIntent pending = PendingIntent.getActivity(context, 37,
                        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // `getIdentifier` returns 0 when no drawable with that name exists, and the
                // builder receives that value unchanged.
                int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
                Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon)
                        .setContentTitle("彩映已更新").setContentText("点击打开应用").setContentIntent(pending).setAutoCancel(true);
                builder.getClass().getMethod("setChannelId", String.class).invoke(builder, "caiying-update");
                manager.notify(37, builder.getNotification());
            } catch (Exception error) { AppLog.error("update.launch.notification.failed", error); }
        try {
            // This only files the start request. The platform may still keep the activity from
            // coming to the foreground, which is why the log entry says visibility is not
            // confirmed.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            AppLog.info("update.launch.dispatched", "request returned; foreground visibility not confirmed");
        } catch (RuntimeException error) { AppLog.error("update.launch.failed", error); }
    }
}
