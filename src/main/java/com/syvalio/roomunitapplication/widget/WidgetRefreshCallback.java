package com.syvalio.roomunitapplication.widget;

/**
 * Invoked on each setpoint step, after the set temperature text is rebuilt and broadcast.
 */
interface WidgetRefreshCallback {
   /**
    * Called after the set temperature display has changed.
    */
   void refresh();
}
