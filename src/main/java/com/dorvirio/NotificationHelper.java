/*
 * Shows a notice that opens the app when tapped, but only while no reported process has foreground
 * importance. Each notice uses id 0, so a new one replaces the previous one instead of stacking.
 */
package com.dorvirio;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;

public class NotificationHelper {
    private int getNotificationIcon(Context context) {
        // Prefers a drawable named "icon_light". getIdentifier returns 0 when it is absent, and
        // the app icon is used instead.
        int iconId = context.getResources().getIdentifier("icon_light", "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }
        return iconId;
    }

    private Context context;

    NotificationHelper(Context context) {
        this.context = context;
    }

    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();
        // A null process list counts as not in the foreground, so the notice is shown.
        if (null != procInfos) {
            for (Iterator<ActivityManager.RunningAppProcessInfo> it = procInfos
                    .iterator(); it.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo processInfo = it.next();

                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * The parameter order is message then title, and the callers pass them that way. Either may be
     * null when the texts were never stored.
     */
    public void showNotification(String message, String title) {
        if (!isAppInForeground()) {
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(getNotificationIcon(context)).setContentTitle(title)
                            .setContentText(message);

            final String packageName = context.getApplicationContext().getPackageName();
            final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and refreshes its
            // extras on each notice.
            PendingIntent intent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setContentIntent(intent);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0, notification.getNotification());
        }
    }
}
