package com.syvalio.roomunitapplication.widget;

import java.util.Locale;

/**
 * Units the widget can show; the stored preference "celsius" selects CELSIUS.
 */
enum TemperatureUnit {
   CELSIUS("°C", "--", 0.5);

   /**
    * Shown after each value.
    */
   final String symbol;
   /**
    * Shown while no value is known.
    */
   final String placeholder;
   /**
    * One "+" or "-" tap moves the setpoint by this much.
    */
   final double step;

   TemperatureUnit(String symbol, String placeholder, double step) {
      this.symbol = symbol;
      this.placeholder = placeholder;
      this.step = step;
   }

   /**
    * One decimal, e.g. 21.5 becomes "21.5".
    */
   String format(double temperature) {
      return String.format(Locale.US, "%.1f", temperature);
   }

   /**
    * The nearest multiple of the step, e.g. 21.3 becomes 21.5.
    */
   double roundToStep(double value) {
      return Math.round(value / step) * step;
   }

   /**
    * The temperature in degrees Celsius, as the room unit holds it.
    */
   Double toTemperature(double value) {
      return value;
   }
}
