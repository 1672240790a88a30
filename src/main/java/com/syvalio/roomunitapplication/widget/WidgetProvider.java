/*
 * Drives the home-screen widget's lifecycle. When the first widget is added, it starts a repeating
 * alarm that sends an update broadcast to WidgetBroadcastReceiver every 60 seconds, records
 * "widget_active" in the "room_unit_widget" preferences and triggers an update at once. Removing
 * the last widget cancels that alarm and clears the flag. onUpdate binds the layout's buttons to
 * broadcast PendingIntents and fills in the text and visibilities from WidgetState.
 */
package com.syvalio.roomunitapplication.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
  private final int updateIntervalMillis = 60000;

  /**
   * Looks resources up by name at runtime. getIdentifier returns 0 when nothing matches, which is
   * turned into a RuntimeException naming the missing resource.
   */
  private static int getResourceId(Context context, ResourceType type, String name) {
    final String packageName = context.getApplicationContext().getPackageName();
    final Resources res = context.getApplicationContext().getResources();
    final int resourceId = res.getIdentifier(name, type.resourceName, packageName);
    if (resourceId == 0) {
      throw new RuntimeException("Resource '" + packageName + ":" + type.resourceName + "/" + name + "' not found");
    }
    return resourceId;
  }

  /**
   * The appWidgetId is not placed on the intent. Identical actions and request codes therefore
   * give every widget the same PendingIntent, and FLAG_UPDATE_CURRENT reuses it.
   */
  private PendingIntent createBroadcastIntent(Context context, String action, int requestCode, int appWidgetId) {
    Intent intent = new Intent(context, WidgetBroadcastReceiver.class);
    intent.setAction(action);
    return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private Intent withAction(Context context, Intent intent, String action) {
    intent.setAction(action);
    return intent;
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    Logger.debug("Widget deleted.");
    super.onDeleted(context, appWidgetIds);
    // Each deleted widget's entries are removed from the shared WidgetState list.
    for (int appWidgetId : appWidgetIds) {
      WidgetState.removeEntries(appWidgetId);
    }
  }

  @Override
  public void onDisabled(Context context) {
    Logger.verbose("Widget disabled, stop Alarm Manager.");
    // Must match the pending intent scheduled in onEnabled so the alarm is actually cancelled
    final PendingIntent pendingUpdate = PendingIntent.getBroadcast(context,
          1648,
          withAction(context, new Intent(context, WidgetBroadcastReceiver.class), "ru.widget.update.action"),
          PendingIntent.FLAG_UPDATE_CURRENT);
    final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarms.cancel(pendingUpdate);
    // Also cancels the PendingIntent itself, so nothing holding it can fire it afterwards.
    pendingUpdate.cancel();
    // Marks the widget as inactive in the same preferences file the service reads its destination
    // from.
    final SharedPreferences.Editor editor = context.getSharedPreferences("room_unit_widget", Context.MODE_PRIVATE).edit();
    editor.putBoolean("widget_active", false);
    editor.apply();
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    Logger.verbose("Widget enabled, start Alarm Manager.");
    final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    final PendingIntent pendingUpdate = PendingIntent.getBroadcast(context,
          1648,
          withAction(context, new Intent(context, WidgetBroadcastReceiver.class), "ru.widget.update.action"),
          PendingIntent.FLAG_UPDATE_CURRENT);
    // The first alarm fires one interval (60 seconds) from now and then repeats at that interval;
    // RTC does not wake a sleeping device.
    final Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MILLISECOND, updateIntervalMillis);
    alarms.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), updateIntervalMillis, pendingUpdate);
    final SharedPreferences.Editor editor = context.getSharedPreferences("room_unit_widget", Context.MODE_PRIVATE).edit();
    editor.putBoolean("widget_active", true);
    editor.apply();
    // Sends an immediate update so the widget fills in without waiting for the first alarm.
    final Intent updateIntent = new Intent(context, WidgetBroadcastReceiver.class);
    updateIntent.setAction("ru.widget.update.action");
    context.sendBroadcast(updateIntent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Logger.debug(String.format(Locale.getDefault(), "Widget update, %d needs to be updated.", appWidgetIds.length));

    // One RemoteViews instance is configured and pushed for each id in turn; its click targets and
    // values are the same for every widget.
    final RemoteViews widget = new RemoteViews(context.getPackageName(), getResourceId(context, ResourceType.LAYOUT, "widget_layout"));
    for (int appWidgetId : appWidgetIds) {
      WidgetState.addEntry(appWidgetId, getResourceId(context, ResourceType.LAYOUT, "widget_layout"));

      // Request codes 1 to 5 together with distinct actions keep the five click targets as
      // separate PendingIntents.
      final PendingIntent incrementButtonPendingIntent = createBroadcastIntent(context, "ru.widget.increment.action", 1, appWidgetId);
      widget.setOnClickPendingIntent(getResourceId(context, ResourceType.ID, "btn_plus"), incrementButtonPendingIntent);

      final PendingIntent decrementButtonPendingIntent = createBroadcastIntent(context, "ru.widget.decrement.action", 2, appWidgetId);
      widget.setOnClickPendingIntent(getResourceId(context, ResourceType.ID, "btn_min"), decrementButtonPendingIntent);

      final PendingIntent openApp = createBroadcastIntent(context, "ru.widget.open.app.action", 3, appWidgetId);
      widget.setOnClickPendingIntent(getResourceId(context, ResourceType.ID, "icon"), openApp);

      final PendingIntent tempView = createBroadcastIntent(context, "ru.widget.click.update.action", 4, appWidgetId);
      widget.setOnClickPendingIntent(getResourceId(context, ResourceType.ID, "txt_temp"), tempView);

      final PendingIntent tapToRefreshPendingIntent = createBroadcastIntent(context, "ru.widget.tap.to.refresh", 5, appWidgetId);
      widget.setOnClickPendingIntent(getResourceId(context, ResourceType.ID, "tap_to_refresh"), tapToRefreshPendingIntent);

      // Shows whatever text the service last stored. It may be null before the first reading.
      widget.setTextViewText(getResourceId(context, ResourceType.ID, "txt_temp"), WidgetState.getTemperatureText());

      widget.setViewVisibility(getResourceId(context, ResourceType.ID, "tap_to_refresh"), WidgetState.getTapToRefreshVisibility());
      widget.setViewVisibility(getResourceId(context, ResourceType.ID, "progressBar"), WidgetState.getProgressBarVisibility());

      appWidgetManager.updateAppWidget(appWidgetId, widget);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
}
