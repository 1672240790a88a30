/*
 * On any broadcast it receives, zeroes the service's send and retry counters and asks it for a
 * fresh update, ignoring the intent's contents.
 */
package com.syvalio.roomunitapplication.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceResetReceiver extends BroadcastReceiver {
   final AppWidgetService service;
   
   ServiceResetReceiver(AppWidgetService service) {
      super();
      this.service = service;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      // someone tried to reset us.
      service.sendCount.set(0);
      service.retryCount.set(0);
      service.requestUpdate();
   }
}
