package com.syvalio.roomunitapplication.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

/**
 * Holds process-wide static widget state: setpoint, current temperature, display unit, rendered
 * text, indicator visibilities, the last broadcast context and a list of GridCell entries per
 * widget. AppWidgetService writes it, and WidgetProvider and the widget renderer read it. Values
 * live only as long as the process and start as null, or as 0 for the visibilities.
 */
public class WidgetState {
  static ArrayList entries = new ArrayList();
  private static SpannableStringBuilder temperatureText;
  private static Double setpoint;
  private static Double currentTemperature;
  /**
   * Defaults to 0, which equals View.VISIBLE, until a setter runs; the same holds for
   * tapToRefreshVisibility.
   */
  private static int progressBarVisibility;
  private static int tapToRefreshVisibility;
  private static TemperatureUnit unit = TemperatureUnit.CELSIUS;

  private static Context context;

  /**
   * Matches are collected first and removed in a second pass, because removing from the list while
   * iterating it throws ConcurrentModificationException.
   */
  public static void removeEntries(int app_widget_id) {
    ArrayList tempEntries = new ArrayList();
    for (Object o : entries) {
      GridCell entry = (GridCell) o;
      if (entry.appWidgetId == app_widget_id) {
        tempEntries.add(entry);
      }
    }
    for (Object o : tempEntries) {
      GridCell entry = (GridCell) o;
      entries.remove(entry);
    }

  }

  public static void addEntry(int app_widget_id, int layoutId) {
    GridCell gridCell = new GridCell(app_widget_id, layoutId);
    // The duplicate check relies on GridCell's equals; a fresh instance is added only when none
    // matches.
    if (!entries.contains(gridCell)) {
      entries.add(new GridCell(app_widget_id, layoutId));
    }
  }


  public static void setContext(Context contextToSet) {
    context = contextToSet;
  }

  public static void setTemperatureText(SpannableStringBuilder temperatureText) {
    WidgetState.temperatureText = temperatureText;
  }

  public static void setSetpoint(Double setpoint) {
    WidgetState.setpoint = setpoint;
  }

  /**
   * The name is upper-cased before lookup, and any name that is not a constant falls back to
   * Celsius.
   */
  public static void setUnit(String requestedUnit) {
    try {
      unit = TemperatureUnit.valueOf(requestedUnit.toUpperCase());
    } catch (IllegalArgumentException argumentException) {
      unit = TemperatureUnit.CELSIUS;
    }
  }

  public static boolean hasTemperatures() {
    // Both values are required before a +/- tap can be applied; otherwise the service queues the
    // tap.
    return setpoint != null && currentTemperature != null;
  }

  public static Double getSetpoint() {
    return setpoint;
  }

  public static void setProgressBarVisibility(int newProgressBarVisibility) {
    progressBarVisibility = newProgressBarVisibility;
  }

  public static void setCurrentTemperature(Double currentTemperature) {
    WidgetState.currentTemperature = currentTemperature;

  }

  public static Double getCurrentTemperature() {
    return currentTemperature;
  }

  public static void setTapToRefreshVisibility(int newTapRefreshVisibility) {
    tapToRefreshVisibility = newTapRefreshVisibility;
  }

  public static String getCurrentTemperatureText() {
    return currentTemperature != null ? unit.format(currentTemperature) : unit.placeholder;
  }

  public static String getSetpointText() {
    return setpoint != null ? unit.format(setpoint) : unit.placeholder;
  }

  public static String getUnitSymbol() {
    return unit.symbol;
  }

  /**
   * Steps by the unit's step, snaps to that step and converts back through the unit. The setpoint
   * must be non-null, since it is unboxed for the addition.
   */
  public static void increaseSetpoint() {
    setpoint = unit.toTemperature(unit.roundToStep(setpoint + unit.step));
  }

  public static void decreaseSetpoint() {
    setpoint = unit.toTemperature(unit.roundToStep(setpoint - unit.step));
  }

  public static SpannableStringBuilder getTemperatureText() {
    return temperatureText;
  }

  public static int getProgressBarVisibility() {
    return progressBarVisibility;
  }

  public static int getTapToRefreshVisibility() {
    return tapToRefreshVisibility;
  }

  public static Context getContext() {
    return context;
  }
}
