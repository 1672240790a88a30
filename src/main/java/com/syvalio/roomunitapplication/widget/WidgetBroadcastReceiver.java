/*
 * Routes broadcasts sent by the widget and the alarm. Button and update actions are forwarded to
 * AppWidgetService, an open-app action launches the app, and a temperature action is rebroadcast
 * to WidgetProvider. Each broadcast first stores its context in WidgetState.
 */
package com.syvalio.roomunitapplication.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WidgetBroadcastReceiver extends BroadcastReceiver {

  /**
   * Sets the action on the given intent and returns that same instance; the context is not used.
   */
  private Intent withAction(Context context, Intent intent, String action) {
    intent.setAction(action);
    return intent;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    WidgetState.setContext(context);
    final String action = intent.getAction();
    final Intent mIntent = new Intent(context, AppWidgetService.class);
    Logger.debug("Intent received: " + action);

    // Increment and decrement pass through to the service under the same action name.
    if (action.equals("ru.widget.increment.action")) {
      mIntent.setAction("ru.widget.increment.action");
      context.startService(mIntent);
    } else if (action.equals("ru.widget.decrement.action")) {
      mIntent.setAction("ru.widget.decrement.action");
      context.startService(mIntent);
    } else if (action.equals("ru.widget.update.action") || action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
      Logger.verbose("Received update action.");
      mIntent.setAction("ru.widget.update.action");
      context.startService(mIntent);
    } else if (action.equals("ru.widget.open.app.action")) {
      final String packageName = context.getApplicationContext().getPackageName();
      final Intent mmIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      context.startActivity(mmIntent);
    } else if (action.equals("ru.update.temperature.action")) {
      final Intent updateWidget = new Intent(context, WidgetProvider.class);
      final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
      final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
      updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      updateWidget.putExtra("temperature", intent.getStringExtra("temperature"));
      context.sendBroadcast(updateWidget);
    } else {
      Logger.warn(String.format("No predefined action available, just send it to the service, action=%s", action));
      // Any other action, including tap-to-refresh and click-update, reaches the service
      // unchanged.
      context.startService(withAction(context, mIntent, action));
    }
  }
}
