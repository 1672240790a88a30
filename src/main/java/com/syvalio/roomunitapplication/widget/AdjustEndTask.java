/*
 * Ends a setpoint adjustment by clearing the widget's adjusting flag, then redrawing the measured
 * temperature it had held back.
 */
package com.syvalio.roomunitapplication.widget;

class AdjustEndTask implements Runnable {
   final TemperatureWidget widget;
   
   AdjustEndTask(TemperatureWidget widget) {
      this.widget = widget;
   }
   
   @Override
   public void run() {
      widget.adjusting = false;
      widget.updateMeasuredTemperature();
   }
}
