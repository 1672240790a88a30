/*
 * Forwards every preference change to the widget's onPreferenceChanged, which reacts only to the
 * min and max setpoint keys.
 */
package com.syvalio.roomunitapplication.widget;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
   final TemperatureWidget widget;
   
   PreferenceChangeListener(TemperatureWidget widget) {
      this.widget = widget;
   }
   
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      widget.onPreferenceChanged(sharedPreferences, key);
   }
}
