/*
 * Drives the widget's temperature text from the shared WidgetState. Increment and decrement
 * actions step the setpoint within bounds taken from preferences, show the new setpoint, and hold
 * back measured-temperature redraws for two seconds through a delayed AdjustEndTask. At other
 * times updateMeasuredTemperature shows the measured value and, when it differs from the setpoint,
 * the target in smaller text. Each change is written to WidgetState and broadcast as an app widget
 * update to every WidgetProvider instance.
 */
package com.syvalio.roomunitapplication.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;

public class TemperatureWidget {
   private static final Double DEFAULT_TEMPERATURE_MIN = 10D;
   private static final Double DEFAULT_TEMPERATURE_MAX = 30D;
   private static final int ACTIVE_COLOR = Color.argb(255, 255, 255, 255);
   /**
    * An alpha of 77 of 255 makes this white about 30% opaque; it is used for the unit symbols.
    */
   private static final int DIMMED_COLOR = Color.argb(77, 255, 255, 255);
   private final WidgetRefreshCallback callback;
   // state
   private Context context;
   private int largeTextSize;
   private int smallTextSize;
   private Double maxTemperature = DEFAULT_TEMPERATURE_MAX;
   private Double minTemperature = DEFAULT_TEMPERATURE_MIN;
   // set this when we're adjusting the temperature
   boolean adjusting = false;
   /**
    * Handler() binds to the looper of the thread that builds the widget, so construction needs a
    * thread with a looper, and AdjustEndTask runs on that thread.
    */
   final Handler handler = new Handler();
   private Runnable adjustEndTask = new AdjustEndTask(this);
   // SharedPreferences holds its listeners weakly, so the widget keeps this one
   private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

   public TemperatureWidget(Context context, WidgetRefreshCallback callback) {
      this.callback = callback;
      this.context = context;
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      // scaledDensity includes the user's font scale; at 2.0, 30 sp gives 60 px and 12 sp gives 24
      // px, truncated to int.
      largeTextSize = (int) (30 * dm.scaledDensity);
      smallTextSize = (int) (12 * dm.scaledDensity);
      // Bounds are read once here; edits made later arrive through the listener registered next.
      loadPreferences();
      registerPreferenceListener();
   }

   final void onPreferenceChanged(SharedPreferences sharedPreferences,
                       String key) {
      // Keys are compared ignoring case, and any other key is ignored. A non-numeric stored string
      // makes parseDouble throw NumberFormatException.
      if ("setTemperatureMin".equalsIgnoreCase(key)) {
         minTemperature = Double.parseDouble(sharedPreferences.getString(key, DEFAULT_TEMPERATURE_MIN.toString()));
      }
      else if ("setTemperatureMax".equalsIgnoreCase(key)) {
         maxTemperature = Double.parseDouble(sharedPreferences.getString(key, DEFAULT_TEMPERATURE_MAX.toString()));
      }
   }

   /**
    * register a preference listener we can use to dealing with updates.
    */
   private void registerPreferenceListener() {
      preferenceListener = new PreferenceChangeListener(this);
      SharedPreferences prefs = context.getSharedPreferences("room_unit_widget",
               Context.MODE_PRIVATE);
      prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
   }
   
   /**
    * load and update the preferences
    */
   private void loadPreferences() {
      SharedPreferences prefs = context.getSharedPreferences("room_unit_widget",
               Context.MODE_PRIVATE);
      // Reusing the change handler means a missing key falls back to the defaults 10 and 30.
      onPreferenceChanged(prefs, "setTemperatureMin");
      onPreferenceChanged(prefs, "setTemperatureMax");
   }
   
   private boolean hasPendingChange() {
      // True only when both values exist and differ. Double.equals compares exact values, so 21.0
      // against 21.5 counts as pending and 21.0 against 21.0 does not.
      return WidgetState.getSetpoint() != null && WidgetState.getCurrentTemperature() != null &&
               !WidgetState.getSetpoint().equals(WidgetState.getCurrentTemperature());
   }

   private void broadcastUpdate() {
      Intent intent = new Intent(context, WidgetProvider.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      // Without a WidgetState context the intent is never sent, so no widget is redrawn.
      if (WidgetState.getContext() != null) {
         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetState.getContext());
         ComponentName voidProvider = new ComponentName(WidgetState.getContext(),
                  WidgetProvider.class);
         int[] allWidgetIds = appWidgetManager.getAppWidgetIds(voidProvider);
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
         context.sendBroadcast(intent);
      }
   }

   private void startAdjustment() {
      updateSetTemperatureDisplay();
      callback.refresh();
      // we set this flag on so we don't update before we should
      adjusting = true;
      // Removing the pending task first restarts the window: taps at 0 s and 1.5 s end adjusting
      // at 3.5 s, not 2 s.
      handler.removeCallbacks(adjustEndTask);
      handler.postDelayed(adjustEndTask, 2000L);
   }

   private String getTemperatureUnit() {
      SharedPreferences prefs = context.getSharedPreferences("room_unit_widget",
               Context.MODE_PRIVATE);
      return prefs.getString("preferedTemperatureUnit", "celsius");
   }

   public void updateSetTemperatureDisplay() {
      // refresh the unit from the preferences
      WidgetState.setUnit(getTemperatureUnit());
      SpannedTextBuilder builder = new SpannedTextBuilder(this)
               .appendStyled(WidgetState.getSetpointText(), 
                        new ForegroundColorSpan(ACTIVE_COLOR), 
                        new AbsoluteSizeSpan(largeTextSize))
               .appendStyled(WidgetState.getUnitSymbol(), 
                        new ForegroundColorSpan(DIMMED_COLOR), 
                        new AbsoluteSizeSpan(largeTextSize));
      Logger.debug("Updating display temperature to: " + builder.getText().toString());
      WidgetState.setTemperatureText(builder.getText());
      broadcastUpdate();
   }
   
   public void setDisplayState(int stateVisibility) {
      WidgetState.setTapToRefreshVisibility(stateVisibility);
      // The tap-to-refresh label and the progress bar exclude each other, so showing one hides the
      // other. setStatus(GONE) does not call back into setDisplayState, so the pair never
      // recurses.
      if (stateVisibility == View.VISIBLE) {
         setStatus(View.GONE);
      }
      broadcastUpdate();
   }

   public void onAction(String action) {
      Double setpoint = WidgetState.getSetpoint();
      // The bound is checked on the value before the step, so at or above the max nothing changes.
      // A null setpoint or an unknown action does nothing.
      if (setpoint != null && action.equals("ru.widget.increment.action")
               && setpoint < maxTemperature) {
         WidgetState.increaseSetpoint();
         startAdjustment();
      }
      else if (setpoint != null && action.equals("ru.widget.decrement.action")
               && setpoint > minTemperature) {
         WidgetState.decreaseSetpoint();
         startAdjustment();
      }
   }

   public void updateMeasuredTemperature() {
      // A skipped call is not remembered; the redraw comes from AdjustEndTask calling this method
      // again after clearing the flag.
      if (adjusting == true) {
         // don't change anything while we're adjusting the temperature, it leaves that to the end
         // task to clear.
         return;
      }
      Logger.debug("Updating the temperature, measured: " + WidgetState.getCurrentTemperatureText() 
               + " set: " + WidgetState.getSetpointText());
      WidgetState.setUnit(getTemperatureUnit());
      SpannedTextBuilder builder = new SpannedTextBuilder(this)
               .appendStyled(WidgetState.getCurrentTemperatureText(), 
                        new ForegroundColorSpan(ACTIVE_COLOR), 
                        new AbsoluteSizeSpan(largeTextSize))
               .appendStyled(WidgetState.getUnitSymbol(), 
                        new ForegroundColorSpan(DIMMED_COLOR), 
                        new AbsoluteSizeSpan(largeTextSize));
      // For example, measured 21 and setpoint 22 show 21 with its unit in large text, followed by
      // "→" and 22 with its unit in small text.
      if (hasPendingChange()) {
         builder.appendStyled("→" + WidgetState.getSetpointText(), 
                        new ForegroundColorSpan(ACTIVE_COLOR), 
                        new AbsoluteSizeSpan(smallTextSize))
                        .appendStyled(WidgetState.getUnitSymbol(), 
                           new ForegroundColorSpan(DIMMED_COLOR), 
                           new AbsoluteSizeSpan(smallTextSize));
      }
      WidgetState.setTemperatureText(builder.getText());
      broadcastUpdate();
   }

   public void setStatus(int state) {
      WidgetState.setProgressBarVisibility(state);
      // Showing progress hides the tap-to-refresh label; hiding progress leaves that label as it
      // was.
      if (state == View.VISIBLE) {
         setDisplayState(View.GONE);
      }
      broadcastUpdate();
   }
}
